/*
 * Base map screen that reports no route display, turns degree coordinates into the map's integer
 * points and shows or dismisses one progress dialog kept in a field. showBusy and cancelBusy are
 * meant to be used in pairs, because a second showBusy overwrites the stored reference.
 */
package com.ixvefen.widget;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.ixvefen.analytic.AnalyticMapActivity;
import com.google.android.maps.GeoPoint;

public class BaseMapActivity extends AnalyticMapActivity {

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Scales degrees to millionths and truncates toward zero; for example, 12.5 and -0.25 become
     * 12500000 and -250000.
     */
    protected GeoPoint geoPoint(double lat, double lon) {
        return new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
    }

    protected void showBusy(String mBusyMessage) {
        mProgressDialog = ProgressDialog.show(this, null, mBusyMessage);
    }

    /**
     * Clearing the field after dismissing makes a repeated call, or a call with nothing shown, do
     * nothing.
     */
    protected void cancelBusy() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}

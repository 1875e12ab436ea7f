package com.ixvefen.analytic;

import android.app.Activity;

/**
 * Common base of the map screens. The maps are MapFragments, so a plain Activity is enough.
 */
public class AnalyticMapActivity extends Activity {

    /**
     * No screen shows route information.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
}

package com.ixvefen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

public class UiUtil {

    public static void showToast(Context context, int textId) {
        showToast(context, context.getString(textId), false);
    }

    public static void showToast(Context context, int textId, boolean longDuration) {
        showToast(context, context.getString(textId), longDuration);
    }

    public static void showToast(Context context, String text) {
        showToast(context, text, false);
    }

    /**
     * Safe from any thread: off the main thread the toast is posted to the main looper.
     */
    public static void showToast(Context context, final String text, boolean longDuration) {
        final Toaster toaster = new Toaster(context);
        final int length = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toaster.toast(text, length);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    toaster.toast(text, length);
                }
            });
        }
    }

    /**
     * dp to px for the context's display, rounded to the nearest pixel.
     */
    public static int convertUnits(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Alert with an OK button only; title may be null.
     */
    public static void showSimpleAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

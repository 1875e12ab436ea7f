/*
 * Shows Android toasts through a stored context and is shared through the static setInstance and
 * getInstance pair. getInstance returns null until setInstance has run.
 */
package com.ixvefen.util;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
    private Context applicationContext;

    private static Toaster instance;

    public Toaster(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static Toaster getInstance() {
        return instance;
    }

    public static void setInstance(Toaster instance) {
        Toaster.instance = instance;
    }

    /**
     * length goes straight to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG. The id overload looks up its text through the stored context.
     */
    public void toast(final int toastTextId, final int length) {
        Toast.makeText(applicationContext, toastTextId, length).show();
    }

    public void toast(final String toastText, final int length) {
        Toast.makeText(applicationContext, toastText, length).show();
    }
}

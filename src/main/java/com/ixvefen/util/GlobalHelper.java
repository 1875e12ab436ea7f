package com.ixvefen.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class GlobalHelper {

    /**
     * Hides the soft keyboard shown for the view's window.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

/*
 * Reports the display's pixel height and width from the resources' DisplayMetrics. It also derives
 * a content height by subtracting 420 units, converted through UiUtil.convertUnits, from the
 * display height.
 */
package com.ixvefen.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Simple utility class
 */
public class WindowSizeUtil {

    public static int getDislayHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int getDislayWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getMessageViewContentHeight(Context context) {
        int heightPx = WindowSizeUtil.getDislayHeight(context);
        // If convertUnits turns 420 into 630 pixels on a display 1280 pixels high, the result is
        // 650. A display shorter than the converted value gives a negative result.
        int authorViewHeightPx = UiUtil.convertUnits(context, 420);
        return heightPx - authorViewHeightPx;
    }

}

/*
 * Hands out three Typeface objects. Each is created on the first call from a platform family name
 * and a style, then kept in a static field, so later calls return that same instance for the life
 * of the process. None of the getters reads the Context it is passed.
 */
package com.ixvefen.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Roboto faces through the platform's sans-serif families, created once and shared.
 */
public class FontUtil {

    private static Typeface robotoRegular;
    private static Typeface robotoLight;
    private static Typeface robotoBold;

    public static Typeface getRobotoRegular(Context context) {
        if (robotoRegular == null) {
            robotoRegular = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return robotoRegular;
    }

    public static Typeface getRobotoLight(Context context) {
        if (robotoLight == null) {
            robotoLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return robotoLight;
    }

    public static Typeface getRobotoBold(Context context) {
        if (robotoBold == null) {
            robotoBold = Typeface.create("sans-serif", Typeface.BOLD);
        }
        return robotoBold;
    }
}

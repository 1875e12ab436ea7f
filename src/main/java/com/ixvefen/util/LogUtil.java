package com.ixvefen.util;

import android.content.Context;
import android.util.Log;

/**
 * Thin wrapper over android.util.Log; safe on any thread. The Context overloads serve callers
 * that have one at hand and do not use it.
 */
public class LogUtil {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void log(Context context, String tag, String message) {
        log(tag, message);
    }

    public static void log(Context context, String tag, String message, Throwable throwable) {
        log(tag, message, throwable);
    }
}

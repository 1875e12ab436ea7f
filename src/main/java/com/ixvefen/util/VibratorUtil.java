/*
 * Reads the VIBRATE flag from the default shared preferences, counting a missing value as on. When
 * the flag is on, it vibrates for the duration given by the vibration_length integer resource.
 */
package com.ixvefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.ixvefen.R;

/**
 * Class handles device vibration according to user preferences
 */

public class VibratorUtil {
    public static final String VIBRATE = "VIBRATE";

    public static void vibrate(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean(VIBRATE, true)) {
            int dots = context.getResources().getInteger(R.integer.vibration_length);
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The int value is widened to the long milliseconds that vibrate expects. The call
            // needs the android.permission.VIBRATE permission.
            vibrator.vibrate(dots);
        }
    }
}

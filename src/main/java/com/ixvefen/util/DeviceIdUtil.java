package com.ixvefen.util;

import android.content.Context;
import android.provider.Settings.Secure;

public class DeviceIdUtil {

    /**
     * this method returns the unique android id of the user phone
     **/
    public static String getUniqueDeviceId(Context context) {
        return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
    }
}

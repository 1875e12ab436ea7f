/*
 * Forwards URI-to-path lookups to StorageUtil, so both entry points give the same result.
 */
package com.ixvefen.util;

import android.content.Context;
import android.net.Uri;

public class ContentUtil {

    /**
     * Same as StorageUtil.getRealPathFromURI.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        return StorageUtil.getRealPathFromURI(context, uri);
    }
}

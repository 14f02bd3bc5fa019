/*
 * Reports external storage as writable only when its state is MEDIA_MOUNTED, and not when it is
 * mounted read-only.
 */
package com.mellazo.roqyah.aldusty;

import android.os.Environment;

public class StorageHelper {

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

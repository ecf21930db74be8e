// Stand-in for the device's game services: writes what it is asked to the log.
package com.huawei.hms.utils;

import android.content.Context;
import android.util.Log;

public class ResourceLoaderUtil {
    public static void setmContext(Context context) {
        Log.i("ResourceLoaderUtil", "setmContext " + context);
    }
}

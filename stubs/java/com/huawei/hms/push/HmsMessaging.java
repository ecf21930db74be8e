// Stand-in for the device's game services (push): writes what it is asked to the log.
package com.huawei.hms.push;

import android.content.Context;
import android.util.Log;

public class HmsMessaging {
    public static HmsMessaging getInstance(Context context) {
        return new HmsMessaging();
    }

    public void setAutoInitEnabled(boolean enabled) {
        Log.i("HmsMessaging", "setAutoInitEnabled " + enabled);
    }
}

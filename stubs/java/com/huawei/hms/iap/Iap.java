// Stand-in for the device's game services (in-app billing): it answers unpaid until a test's own call sets it paid.
package com.huawei.hms.iap;

import android.app.Activity;

import java.security.PrivateKey;

public class Iap {
    static PrivateKey paidKey;

    public static IapClient getIapClient(Activity activity) {
        return new IapClient(activity);
    }

    /** Answers purchases as paid, signed with this key; null answers unpaid again. For tests only. */
    public static void setPaid(PrivateKey key) {
        paidKey = key;
    }
}

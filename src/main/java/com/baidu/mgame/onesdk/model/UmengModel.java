/*
 * Lazily created singleton that sets UMConfigure logging from debugMode and initializes it as a
 * phone device with the given app key and channel.
 */
package com.baidu.mgame.onesdk.model;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

/**
 * 友盟统计
 */
public class UmengModel {
    private static UmengModel mInstance;

    public static synchronized UmengModel getInstance() {
        if (mInstance == null)
            mInstance = new UmengModel();
        return mInstance;
    }

    public void initUmeng(Context context, String appKey, String channel, boolean debugMode) {
        UMConfigure.setLogEnabled(debugMode);
        UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}

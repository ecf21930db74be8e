/*
 * Wraps android.util.Log so that debug, info, warning and error output appears only while
 * Config.debugMode or isOpenLogCos is true; log_release always writes at info level.
 */
package com.baidu.mgame.onesdk.utils;

import android.util.Log;

import com.baidu.mgame.onesdk.Config;

/**
 * 调试日志只在 Config.debugMode 或服务端日志开关打开时输出；log_release 总是输出
 */
public class LogUtils {
    private static final String TAG = "OneSDK";
    /** 服务端 isOpenLogCos 的开关 */
    public static boolean isOpenLogCos = false;

    /**
     * Read on every call, so flipping either flag takes effect from the next message.
     */
    private static boolean isOn() {
        return Config.debugMode || isOpenLogCos;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isOn()) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isOn()) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isOn()) Log.w(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (isOn()) Log.e(tag, msg);
    }

    public static void log_release(String tag, String msg) {
        Log.i(tag, msg);
    }
}

/*
 * Installs, once per process, a default uncaught-exception handler that logs each crash's stack
 * with the latest uid and appId, then passes the exception to whichever handler was installed
 * before.
 */
package com.baidu.mgame.onesdk.crash;

import android.util.Log;

import com.baidu.mgame.onesdk.utils.LogUtils;

/**
 * 崩溃记录：登录后记下 uid 与 appId，未捕获的异常连同二者写入日志，再交给原来的处理器
 */
public class CrashManager {
    private static String uid;
    private static String appId;
    private static boolean installed = false;

    /**
     * Each call updates uid and appId, so a crash logs whatever was set last; synchronized so two
     * calls can't both install.
     */
    public static synchronized void Config(String uid, String appId) {
        CrashManager.uid = uid;
        CrashManager.appId = appId;
        if (installed) return;
        installed = true;
        final Thread.UncaughtExceptionHandler earlier = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                LogUtils.log_release("Crash", "uid=" + CrashManager.uid + " appId=" + CrashManager.appId + "\n"
                        + Log.getStackTraceString(e));
                // With no earlier handler, the crash is only logged.
                if (earlier != null) earlier.uncaughtException(thread, e);
            }
        });
    }
}

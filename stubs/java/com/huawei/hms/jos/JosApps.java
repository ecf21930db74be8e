// Stand-in for the device's game services and of the app store's update check. The store has
// no update unless a test's own call gave it one.
package com.huawei.hms.jos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.updatesdk.service.appmgr.bean.ApkUpgradeInfo;
import com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack;

public class JosApps {
    public static JosAppsClient getJosAppsClient(Activity activity) {
        return new JosAppsClient();
    }

    public static AppUpdateClient getAppUpdateClient(Context context) {
        return new AppUpdateClient();
    }

    public static class AppUpdateClient {
        private static ApkUpgradeInfo update;

        /** Gives the store an update to offer; null takes it back. For tests only. */
        public static void setUpdate(ApkUpgradeInfo info) {
            update = info;
        }

        public void checkAppUpdate(Context context, CheckUpdateCallBack callBack) {
            // Status 7: an update is found; 3: none.
            Intent intent = new Intent().putExtra("status", update == null ? 3 : 7);
            if (update != null) intent.putExtra("updatesdk_update_info", update);
            callBack.onUpdateInfo(intent);
        }

        public void showUpdateDialog(Context context, ApkUpgradeInfo info, boolean isOnlyDownload) {
            Log.i("AppUpdateClient", "showUpdateDialog " + info);
        }
    }
}

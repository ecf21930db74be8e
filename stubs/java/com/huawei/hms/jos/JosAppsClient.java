// Stand-in for the device's game services: their init, which succeeds.
package com.huawei.hms.jos;

import android.util.Log;

import com.huawei.hmf.tasks.Task;

public class JosAppsClient {
    public Task<Void> init(AppParams appParams) {
        Log.i("JosAppsClient", "init");
        return Task.success(null);
    }
}

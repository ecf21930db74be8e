// Stand-in for the device's game services: the parameters of the game services' init.
package com.huawei.hms.jos;

import com.huawei.hms.support.account.request.AccountAuthParams;

public class AppParams {
    private final AccountAuthParams authParams;
    private AntiAddictionCallback antiAddictionCallback;

    public AppParams(AccountAuthParams authParams) {
        this.authParams = authParams;
    }

    public void setAntiAddictionCallback(AntiAddictionCallback antiAddictionCallback) {
        this.antiAddictionCallback = antiAddictionCallback;
    }
}

// Stand-in for the device's game services (sign-in): the sign-in service and the reading of
// the sign-in screen's reply.
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.client.Status;

public class AccountAuthManager {
    private static Context context;

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        context = activity.getApplicationContext();
        return new AccountAuthService(context);
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        String accountId = data.getStringExtra("accountId");
        if (accountId == null) {
            return Task.failure(new ApiException(new Status(data.getIntExtra("errorCode", -1), null)));
        }
        AccountAuthService.remember(context, accountId);
        // The returned account is empty, unlike the real one, which carries the signed-in
        // account's details.
        return Task.success(new AuthAccount());
    }
}

// Stand-in for the device's game services (sign-in): remembers the signed-in account on the
// device; silent sign-in succeeds with it and fails while nobody has signed in.
package com.huawei.hms.support.account.service;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.api.client.Status;

public class AccountAuthService {
    public static final int NOT_SIGNED_IN = 2002;
    private final Context context;

    public AccountAuthService(Context context) {
        this.context = context;
    }

    public static String signedInAccount(Context context) {
        return context.getSharedPreferences("hms_account", Context.MODE_PRIVATE).getString("accountId", null);
    }

    public static void remember(Context context, String accountId) {
        context.getSharedPreferences("hms_account", Context.MODE_PRIVATE).edit().putString("accountId", accountId).apply();
    }

    public Task<AuthAccount> silentSignIn() {
        if (signedInAccount(context) == null) return Task.failure(new ApiException(new Status(NOT_SIGNED_IN, null)));
        return Task.success(new AuthAccount());
    }

    /** The sign-in screen: its reply has the string extra accountId, or the int extra errorCode. */
    public Intent getSignInIntent() {
        return new Intent("com.huawei.hms.account.SIGN_IN");
    }

    public Task<Void> signOut() {
        remember(context, null);
        return Task.success(null);
    }
}

// Stand-in for the device's game services (sign-in): a signed-in account.
package com.huawei.hms.support.account.result;

public class AuthAccount {
}

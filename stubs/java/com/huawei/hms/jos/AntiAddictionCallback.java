// Stand-in for the device's game services: told when the player must stop playing.
package com.huawei.hms.jos;

public interface AntiAddictionCallback {
    void onExit();
}

/*
 * Lists the permissions, reading phone state as required and writing external storage as optional,
 * each as a new one-element immutable list.
 */
package com.baidu.mgame.onesdk;

import android.Manifest;

import java.util.Collections;
import java.util.List;

/**
 * 必备权限与可选权限
 */
public class PermissionNameList {
    public static List<String> getMustList() {
        return Collections.singletonList(Manifest.permission.READ_PHONE_STATE);
    }

    public static List<String> getNormalList() {
        return Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}

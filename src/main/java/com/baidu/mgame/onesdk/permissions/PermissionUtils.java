/*
 * Keeps the activity and both permission lists in static fields and loops until every required
 * permission is granted. checkPermission records the lists and reports whether the required ones
 * are held, requestPermission asks for whatever is missing, and the result handler either notifies
 * success or opens the app's settings page, whose return asks again. Optional permissions are
 * requested but never block success.
 */
package com.baidu.mgame.onesdk.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限申请：必备权限全部授予才继续，否则打开应用设置页，返回后再次申请
 */
public class PermissionUtils {
    /**
     * The two request codes tell the permission dialog's result apart from the settings page's
     * return.
     */
    private static final int REQUEST_PERMISSION_CODE = 1001;
    private static final int SETTINGS_CODE = 1002;

    private static PermissionUtils mInstance;
    /**
     * Replaced by every getInstance call; all static methods act on the latest activity.
     */
    private static Activity activity;
    private static List<String> mustList = new ArrayList<>();
    private static List<String> normalList = new ArrayList<>();

    public interface OnRequestResultNotifyListener {
        void notifySuccess();
    }

    public static synchronized PermissionUtils getInstance(Activity activity) {
        PermissionUtils.activity = activity;
        if (mInstance == null)
            mInstance = new PermissionUtils();
        return mInstance;
    }

    /**
     * 记下两组权限
     *
     * @return 必备权限是否已全部授予
     */
    public static boolean checkPermission(List<String> must, List<String> normal) {
        mustList = must;
        normalList = normal;
        // Only the required list decides: phone state granted with storage denied answers true.
        return missing(mustList).isEmpty();
    }

    private static List<String> missing(List<String> permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /**
     * 申请两组中尚未授予的权限
     */
    public static void requestPermission() {
        // Required names come before optional ones, so with both missing the request holds two
        // names.
        List<String> permissions = missing(mustList);
        permissions.addAll(missing(normalList));
        activity.requestPermissions(permissions.toArray(new String[0]), REQUEST_PERMISSION_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  OnRequestResultNotifyListener listener) {
        if (requestCode != REQUEST_PERMISSION_CODE) return;
        // grantResults is ignored and the grants are read again, so the activity's current state
        // is what counts.
        if (missing(mustList).isEmpty()) {
            listener.notifySuccess();
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, SETTINGS_CODE);
        }
    }

    /**
     * 从设置页返回后再次申请
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored: any return from the settings page asks again.
        if (requestCode == SETTINGS_CODE) requestPermission();
    }
}

/*
 * Checks Android runtime permissions and asks the user for any that are missing. The array-based
 * methods hand requests to a shared PermissionsManager instance, and the activity's permission
 * result handler must pass each result to notifyPermissionsChange so that manager receives it.
 * checkStorage and checkRecording ask the Activity directly instead. When a permission is missing
 * they return false at once, and the user's answer arrives later in the activity's result callback
 * under the chosen request code.
 */
package com.zz.utils.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * desc：   申请权限工具类
 */

public class PermissionsUtils {
    /**
     * These request codes are passed to Activity.requestPermissions. checkStorage falls back to
     * ALBUM (3) and checkRecording falls back to RECORD (5).
     */
    public final static int REQ_PERMISSION_CAMERA = 2;
    public final static int REQ_PERMISSION_ALBUM = 3;
    public final static int REQ_PERMISSION_AUDIO = 4;
    public final static int REQ_PERMISSION_RECORD =5;

    /**
     * 判断指定权限，是否都授予
     */
    public static boolean checkPermissionsAllGrant(Context context,String[] permissions) {
        boolean isPermissionsGrant = true;
        for (String permission : permissions) {
            // The loop stops at the first permission that is not granted, and an empty array
            // yields true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                isPermissionsGrant = false;
                break;
            }
        }
        return isPermissionsGrant;
    }

    /**
     * 请求指定权限
     */
    public static void requestPermissions(Activity context,String[] permissions) {
        requestPermissions(context, permissions, null);
    }

    /**
     * 请求指定权限
     * @param action 授予或拒绝后回调
     */
    public static void requestPermissions(Activity context,String[] permissions,PermissionsResultAction action) {
        // The action may be null, because the two-argument overload passes null.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(context, permissions, action);
    }

    /**
     * 必须在请求权限授予回调中，调用notifyPermissionsChange
     */
    public static void notifyPermissionsChange(String[] permission,int[] results) {
        PermissionsManager.getInstance().notifyPermissionsChange(permission,results);
    }

    /**
     * 检查手机储存权限
     *
     * @return 是否有手机储存权限
     */
    public static boolean checkStorage(Activity context,int requestCode) {
        boolean granted = true;
        // Below API 23, permissions are granted at install time, so the method returns true
        // without making a request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                int REQUEST_CODE;
                // A requestCode of 0 is replaced by REQ_PERMISSION_ALBUM, so
                // checkStorage(activity, 0) makes its request with code 3.
                if (requestCode == 0) {
                    REQUEST_CODE = REQ_PERMISSION_ALBUM;
                } else {
                    REQUEST_CODE = requestCode;
                }

                context.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        }
        // A false result means a request was started, not that the user refused it.
        return granted;
    }
    /**
     * 检查手机录音权限
     *
     * @return 是否有手机录音权限
     */
    public static boolean checkRecording(Activity context,int requestCode) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                granted = false;
                int REQUEST_CODE;
                // Likewise, checkRecording(activity, 0) makes its request with code 5.
                if (requestCode == 0) {
                    REQUEST_CODE = REQ_PERMISSION_RECORD;
                } else {
                    REQUEST_CODE = requestCode;
                }
                context.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},  REQUEST_CODE);
            }
        }
        return granted;
    }
}

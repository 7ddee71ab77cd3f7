package com.zz.utils.permissions;

/**
 * 权限请求结果回调, run on the thread that delivers the permission result (the main thread).
 */
public abstract class PermissionsResultAction {

    /** Every requested permission is granted. */
    public abstract void onGranted();

    /** The given permission was refused; no further callback follows for this request. */
    public abstract void onDenied(String permission);
}

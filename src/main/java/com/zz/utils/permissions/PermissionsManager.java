/*
 * Asks Android for runtime permissions and calls an action back once its permissions are settled.
 * A request keeps only the permissions not yet granted, records the action with that set in a list
 * guarded by the instance lock, and asks with request code 1. The activity's permission result
 * must then be passed to notifyPermissionsChange. That method shrinks each recorded set and, after
 * releasing the lock, runs onGranted or onDenied for every action that is settled.
 */
package com.zz.utils.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 权限请求管理 (singleton). Asks only for the permissions still missing and keeps each action
 * until the activity's result, which must be passed on through {@link #notifyPermissionsChange}.
 */
public class PermissionsManager {
    /**
     * notifyPermissionsChange matches results by permission name, not by this code.
     */
    private static final int REQUEST_CODE = 1;
    private static PermissionsManager instance;

    /** Actions waiting for a result, each with the permissions it still waits for. */
    private final List<Pending> pendingActions = new ArrayList<>();

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    private PermissionsManager() {
    }

    /**
     * Requests the permissions not yet granted. If none is missing, action.onGranted() runs at
     * once. action may be null.
     */
    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, PermissionsResultAction action) {
        // A set, so a permission listed twice is checked and asked for once.
        Set<String> missing = new HashSet<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, onGranted runs at once on the calling thread and no request is
        // made.
        if (missing.isEmpty()) {
            if (action != null) {
                action.onGranted();
            }
            return;
        }
        // A null action is not recorded, but the missing permissions are still requested.
        if (action != null) {
            synchronized (this) {
                // Each entry owns its set, which notifyPermissionsChange shrinks as grants arrive.
                pendingActions.add(new Pending(action, new HashSet<>(missing)));
            }
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Dispatches a permission result to the waiting actions: a refused permission calls
     * onDenied and drops the action; an action whose permissions are all granted gets onGranted.
     */
    public void notifyPermissionsChange(String[] permissions, int[] results) {
        // Callbacks run after the bookkeeping, so an action may start a new request.
        List<Runnable> callbacks = new ArrayList<>();
        synchronized (this) {
            // Only the pairs present in both arrays are read.
            int count = Math.min(permissions.length, results.length);
            Iterator<Pending> it = pendingActions.iterator();
            while (it.hasNext()) {
                final Pending pending = it.next();
                String denied = null;
                // One result can settle several entries that wait for the same permission. Take an
                // entry waiting for CAMERA and RECORD_AUDIO: if CAMERA is granted and RECORD_AUDIO
                // refused, it gets onDenied(RECORD_AUDIO) and is dropped; if only CAMERA is
                // reported, it stays and waits for RECORD_AUDIO.
                for (int i = 0; i < count && denied == null; i++) {
                    if (pending.waiting.contains(permissions[i])) {
                        if (results[i] == PackageManager.PERMISSION_GRANTED) {
                            pending.waiting.remove(permissions[i]);
                        } else {
                            denied = permissions[i];
                        }
                    }
                }
                if (denied != null) {
                    it.remove();
                    final String permission = denied;
                    callbacks.add(() -> pending.action.onDenied(permission));
                } else if (pending.waiting.isEmpty()) {
                    it.remove();
                    callbacks.add(pending.action::onGranted);
                }
            }
        }
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    /**
     * One waiting action with the permissions it still needs.
     */
    private static class Pending {
        final PermissionsResultAction action;
        final Set<String> waiting;

        Pending(PermissionsResultAction action, Set<String> waiting) {
            this.action = action;
            this.waiting = waiting;
        }
    }
}

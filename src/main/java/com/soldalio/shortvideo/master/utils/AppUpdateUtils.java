/*
 * Asks the server for the latest build, caches the version code it reports and offers a download
 * dialog. checkUpdate sends AppUpdateRequest. A successful response first writes the version code
 * into ConfigUtils, then posts to the main thread to compare it with BuildConfig.VERSION_CODE and
 * show either the dialog or, when asked, a toast. Failures, including an unsuccessful response, go
 * through onError. isNewVersion reads only the cached code, so it reflects the last successful
 * check and sends no request.
 */
package com.soldalio.shortvideo.master.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.soldalio.shortvideo.master.BuildConfig;
import com.soldalio.shortvideo.master.web.request.AppUpdateRequest;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.response.AppUpdateResponse;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.zz.ui.dialog.OnButtonClickListener;
import com.zz.ui.dialog.TipsDialog;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.ConfigUtils;
import com.zz.utils.DLog;

/**
 * 检查更新: 服务器上的最新版本号保存在 ConfigUtils("new_version_code"), isNewVersion 只读这个缓存
 */
public class AppUpdateUtils {

    private static final String TAG = "AppUpdateUtils";
    private static final String KEY_NEW_VERSION_CODE = "new_version_code";

    private final Context mContext;
    /**
     * Bound to the main looper so that results from the request callback can be shown on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AppUpdateUtils(Context context) {
        this.mContext = context;
    }

    /**
     * @param showTips 已是最新版本或检查失败时是否提示(用户主动点击时为true)
     */
    public void checkUpdate(final boolean showTips) {
        new AppUpdateRequest(mContext).request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                final AppUpdateResponse updateResponse = (AppUpdateResponse) response;
                // An unsuccessful response is routed into onError with the server message, so
                // logging and the optional failure toast are shared with transport errors.
                if (!updateResponse.isSuccess()) {
                    onError(new Exception(updateResponse.getMsg()));
                    return;
                }
                // Cached before the UI decision, so isNewVersion sees the new code even when no
                // dialog appears or the activity is finishing.
                ConfigUtils.setLong(mContext, KEY_NEW_VERSION_CODE, updateResponse.versionCode);
                // 回调在子线程, 切回UI线程显示
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Needs both a higher code and a download URL. For example, server 12
                        // against build 10 shows the dialog, while 10 against 10, or 12 with an
                        // empty url, falls through to the optional toast.
                        if (updateResponse.versionCode > BuildConfig.VERSION_CODE && !TextUtils.isEmpty(updateResponse.url)) {
                            showUpdateDialog(updateResponse);
                        } else if (showTips) {
                            ToastUtils.show(mContext, "已是最新版本");
                        }
                    }
                });
            }

            @Override
            public void onError(Exception exception) {
                DLog.e(TAG, "checkUpdate: " + exception);
                if (showTips) {
                    ToastUtils.show(mContext, "检查更新失败");
                }
            }
        });
    }

    private void showUpdateDialog(final AppUpdateResponse updateResponse) {
        // No dialog is shown for a finishing activity; the version code has already been cached.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
            return;
        }
        TipsDialog dialog = new TipsDialog(mContext, new OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
            }

            @Override
            public void onRightButtonClick() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateResponse.url));
                    // Needed when mContext is not an Activity, because starting an activity from
                    // another context requires a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.show(mContext, "无法打开下载地址");
                }
            }
        });
        // A null versionName becomes "" so the message never reads "null". The description goes on
        // a second line only when it is present.
        String message = "发现新版本 " + (updateResponse.versionName == null ? "" : updateResponse.versionName);
        if (!TextUtils.isEmpty(updateResponse.desc)) {
            message += "\n" + updateResponse.desc;
        }
        dialog.setMessage(message);
        dialog.setLeftButtonName("取消");
        dialog.setRightButtonName("立即更新");
        dialog.show();
    }

    /**
     * 同步判断: 已缓存的服务器版本号是否比当前版本新
     */
    public static boolean isNewVersion(Context context) {
        // Reads only the cache written by checkUpdate. Before any successful check, the result
        // depends on what ConfigUtils returns for a missing key.
        return ConfigUtils.getLong(context, KEY_NEW_VERSION_CODE) > BuildConfig.VERSION_CODE;
    }
}

/*
 * Downloads one URL to a local file: callers set url, folder, file name and listener through the
 * setters, then call startDownload, which checks them and hands the work to a new thread running
 * run. run streams the response into a .tmp file beside the target, posts percent steps, then
 * checks completeness and renames. The volatile cancelled flag and connection field are shared
 * between that thread and cancel(), called from another thread to stop the transfer. Every result
 * goes back through post to the main thread.
 */
package com.zz.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载工具类: an HTTP GET on a worker thread into savePath/fileName. The data goes to a
 * ".tmp" file that is renamed only when complete, so a partial file never counts as
 * downloaded. Every listener callback runs on the main thread.
 */
public class DownloadUtils {
    private static final String TAG = "DownloadUtils";
    private static final int TIMEOUT_MS = 15000;

    /**
     * One main-thread Handler shared by every instance.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String savePath;
    private String fileName;
    private String downloadUrl;
    private DownloadListener downloadListener;
    private volatile boolean cancelled;
    /**
     * Set while a request is open so cancel() can disconnect it and end a read that is waiting on
     * the network.
     */
    private volatile HttpURLConnection connection;

    /** The context is not needed by the transfer itself. */
    public DownloadUtils(Context context) {
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDownloadurl(String url) {
        this.downloadUrl = url;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Starts the download and returns at once. A missing url, folder or file name is reported
     * through onError.
     */
    public void startDownload() {
        // Clears a cancel left from an earlier run so the same instance can be started again.
        cancelled = false;
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(savePath) || TextUtils.isEmpty(fileName)) {
            // Even this early error reaches the listener through the main thread, after
            // startDownload has returned.
            post(() -> downloadListener.onError());
            return;
        }
        // The URL and target are fixed here, so setters called during the download do not change
        // it; the listener, however, is read when each callback runs.
        final String url = downloadUrl;
        final File target = new File(savePath, fileName);
        // Each call starts its own thread, and parallel calls on one instance share the cancelled
        // flag and the connection field.
        new Thread(() -> run(url, target), TAG).start();
    }

    /**
     * Stops a running download; its temporary file is deleted and onCancel fires.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void run(String url, File target) {
        // The .tmp sits in the same folder as the target, so the final rename stays within one
        // folder.
        File tmp = new File(target.getAbsolutePath() + ".tmp");
        try {
            File dir = target.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            // Catches a cancel that came before the request went out; getResponseCode below is
            // where the connection is actually made.
            if (cancelled) {
                throw new IOException("cancelled");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // -1 when the server sends no length; then nothing is posted during the copy and the
            // completeness check below is skipped.
            long total = conn.getContentLengthLong();
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // Posted only when the whole percent changes: for total 10000, the first
                        // 8192-byte read posts 81 and the last 1808 bytes post 100.
                        final int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            post(() -> downloadListener.progress(percent));
                        }
                    }
                }
            } finally {
                // Runs on success and failure alike, so cancel() cannot reach a connection after
                // the copy has ended.
                conn.disconnect();
                connection = null;
            }
            // A cancel that lands after the last read but before the rename still ends in onCancel
            // with no file kept.
            if (cancelled) {
                throw new IOException("cancelled");
            }
            // A stream that ends early against a known length counts as a failure, not a finished
            // file.
            if (total > 0 && done != total) {
                throw new IOException("incomplete: " + done + "/" + total);
            }
            // An older file of the same name is removed before the .tmp takes its place.
            if (target.exists()) {
                target.delete();
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot rename to " + target);
            }
            // With a known length, a complete copy already posted 100 in the loop, so this covers
            // an unknown length, where lastPercent is still -1.
            if (lastPercent != 100) {
                post(() -> downloadListener.progress(100));
            }
            final String path = target.getAbsolutePath();
            post(() -> downloadListener.onDownloaded(path));
        } catch (Exception e) {
            // Any partial .tmp is removed; the flag, not the exception type, chooses between
            // onCancel and onError, since a disconnect from cancel() arrives as an ordinary
            // IOException.
            tmp.delete();
            if (cancelled) {
                DLog.d(TAG, "cancelled: " + url);
                post(() -> downloadListener.onCancel());
            } else {
                DLog.e(TAG, "download failed: " + e);
                post(() -> downloadListener.onError());
            }
        }
    }

    /** Runs the callback on the main thread if a listener is set. */
    private void post(Runnable callback) {
        // The listener is checked on the main thread when the callback runs, so setting it to null
        // drops callbacks already queued.
        MAIN.post(() -> {
            if (downloadListener != null) {
                callback.run();
            }
        });
    }

    public interface DownloadListener {
        void onError();

        void onCancel();

        /** @param percent 0..100 */
        void progress(int percent);

        /** @param path absolute path of the finished file, new File(savePath, fileName) */
        void onDownloaded(String path);
    }
}

package com.coder.ffmpeg.call;

/**
 * Stand-in for the FFmpegCommand library's callback (com.coder.ffmpeg, no registry serves it).
 * FFmpegCommand delivers every call on the main thread.
 */
public interface IFFmpegCallBack {

    void onStart();

    /** Percent of the input duration done, 0..100. */
    void onProgress(int progress);

    void onComplete();

    void onCancel();

    void onError(Throwable throwable);
}

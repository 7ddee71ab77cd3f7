package com.coder.ffmpeg.jni;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.coder.ffmpeg.call.IFFmpegCallBack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the FFmpegCommand library's runner (com.coder.ffmpeg, no registry serves it). Instead
 * of a bundled native ffmpeg it runs the system's /usr/bin/ffmpeg in a child process. Progress is
 * "time=" of ffmpeg's log against the input duration ("Duration:" of the first input; for a concat
 * list, the sum of its files as ffprobe reads them). Callbacks are posted to the main thread.
 */
public class FFmpegCommand {
    private static final String TAG = "FFmpegCommand";
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final String FFPROBE = "/usr/bin/ffprobe";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern LIST_ENTRY = Pattern.compile("^\\s*file\\s+'(.*)'\\s*$");
    /** Processes still running; exit() empties it, which is how a worker tells a cancel. */
    private static final Set<Process> RUNNING = new HashSet<>();

    /** Runs cmd ("ffmpeg" first, or the bare arguments) on a worker thread. */
    public static void runAsync(final String[] cmd, final IFFmpegCallBack callBack) {
        new Thread(() -> run(cmd, callBack), TAG).start();
    }

    /** Stops every running command; each reports onCancel. */
    public static void exit() {
        synchronized (RUNNING) {
            for (Process process : RUNNING) {
                process.destroy();
            }
            RUNNING.clear();
        }
    }

    private static void run(String[] cmd, IFFmpegCallBack callBack) {
        List<String> args = new ArrayList<>(Arrays.asList(cmd));
        if (!args.isEmpty() && "ffmpeg".equals(args.get(0))) {
            args.remove(0);
        }
        args.add(0, "-nostdin");
        args.add(0, FFMPEG);
        // onStart is posted before the child process starts, so a missing /usr/bin/ffmpeg shows up
        // as onStart followed by onError; the library runs its own bundled native ffmpeg and needs
        // no such binary.
        post(callBack::onStart);
        Process process;
        try {
            process = new ProcessBuilder(args).redirectErrorStream(true).start();
        } catch (IOException e) {
            post(() -> callBack.onError(e));
            return;
        }
        synchronized (RUNNING) {
            RUNNING.add(process);
        }
        long totalMs = concatDurationMs(args);
        int lastPercent = -1;
        String lastLine = "";
        try (Reader reader = new InputStreamReader(process.getInputStream())) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                // ffmpeg ends its progress lines with '\r'
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                if (line.length() == 0) continue;
                lastLine = line.toString();
                line.setLength(0);
                Matcher duration = DURATION.matcher(lastLine);
                if (totalMs <= 0 && duration.find()) {
                    totalMs = toMs(duration);
                }
                Matcher time = TIME.matcher(lastLine);
                if (totalMs > 0 && time.find()) {
                    final int percent = (int) Math.min(100, toMs(time) * 100 / totalMs);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        post(() -> callBack.onProgress(percent));
                    }
                }
            }
        } catch (IOException e) {
            // exit() closes the stream of a cancelled command; anything else is worth a note.
            synchronized (RUNNING) {
                if (RUNNING.contains(process)) Log.w(TAG, "reading ffmpeg output: " + e);
            }
        }
        int code;
        try {
            code = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            code = -1;
        }
        boolean cancelled;
        synchronized (RUNNING) {
            cancelled = !RUNNING.remove(process);
        }
        if (cancelled) {
            post(callBack::onCancel);
        } else if (code == 0) {
            post(callBack::onComplete);
        } else {
            final String message = "ffmpeg exited with " + code + ": " + lastLine;
            post(() -> callBack.onError(new RuntimeException(message)));
        }
    }

    /** For "-f concat -i list" the sum of the listed files' durations; otherwise 0. */
    private static long concatDurationMs(List<String> args) {
        int f = args.indexOf("concat");
        int i = args.indexOf("-i");
        if (f < 1 || !"-f".equals(args.get(f - 1)) || i < f || i + 1 >= args.size()) return 0;
        File list = new File(args.get(i + 1));
        long total = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(list))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = LIST_ENTRY.matcher(line);
                if (!m.find()) continue;
                File file = new File(m.group(1));
                if (!file.isAbsolute()) file = new File(list.getParentFile(), m.group(1));
                total += probeMs(file.getPath());
            }
        } catch (IOException e) {
            Log.w(TAG, "reading concat list: " + e);
        }
        return total;
    }

    private static long probeMs(String path) {
        try {
            Process probe = new ProcessBuilder(FFPROBE, "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(probe.getInputStream()))) {
                String out = reader.readLine();
                probe.waitFor();
                return out == null ? 0 : (long) (Double.parseDouble(out.trim()) * 1000);
            }
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return 0;
        }
    }

    private static long toMs(Matcher m) {
        return (long) ((Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1000);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

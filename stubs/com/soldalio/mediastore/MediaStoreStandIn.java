/*
 * Stand-in for the device's media library: the MediaStore provider (authority "media") that a
 * phone's media scanner keeps. It serves Video/Images/Audio "media" tables and single rows
 * (content://media/<volume>/<video|images|audio>/media[/<id>]) from the files found under the
 * folder named by the system property "mediastore.dir" (default: the external storage folder)
 * and in the public DCIM folder (where the app saves its works and asks for a scan),
 * sorted into kinds by extension. Duration of video and audio is read with /usr/bin/ffprobe.
 * Tests register it for the authority "media"; it is not in the manifest.
 */
package com.soldalio.mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {

    private static final String FFPROBE = "/usr/bin/ffprobe";
    private static final String[] VIDEO_EXT = {"mp4", "3gp", "mkv", "webm", "mov", "avi", "m4v", "ts"};
    private static final String[] IMAGE_EXT = {"jpg", "jpeg", "png", "webp", "bmp", "gif"};
    private static final String[] AUDIO_EXT = {"mp3", "m4a", "aac", "wav", "ogg", "flac", "amr"};
    private static final String[] DEFAULT_COLUMNS = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.MIME_TYPE};

    /** Durations already probed, keyed by path and modification time. */
    private static final Map<String, Long> DURATIONS = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = kindOf(uri);
        if (kind == null) {
            return null;
        }
        // the only selection understood is "_data=?" (one file by path); others are not evaluated
        Long id = idOf(uri);
        String path = selection != null && selectionArgs != null && selectionArgs.length == 1
                && selection.replace(" ", "").equals(MediaStore.MediaColumns.DATA + "=?") ? selectionArgs[0] : null;
        List<File> files = new ArrayList<>();
        collect(kind, files);
        // Only the word DESC is read and rows always sort by modification time, then path, while
        // MediaStore sorts by the columns named in sortOrder.
        final boolean desc = sortOrder != null && sortOrder.toUpperCase(Locale.ROOT).contains("DESC");
        Collections.sort(files, (a, b) -> {
            int c = Long.compare(a.lastModified(), b.lastModified());
            if (c == 0) {
                c = a.getPath().compareTo(b.getPath());
            }
            return desc ? -c : c;
        });
        String[] columns = projection != null ? projection : DEFAULT_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File file : files) {
            if ((id != null && id != idOf(file)) || (path != null && !path.equals(file.getAbsolutePath()))) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], file, kind);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String kind = kindOf(uri);
        Long id = idOf(uri);
        if (kind != null && id != null) {
            List<File> files = new ArrayList<>();
            collect(kind, files);
            for (File file : files) {
                if (idOf(file) == id) {
                    // The mode is ignored and the file always opens read-only, while MediaStore
                    // can open its own items for writing.
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        String kind = kindOf(uri);
        return kind == null ? null : ("images".equals(kind) ? "image" : kind) + "/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned, while MediaStore inserts a row and returns its
        // content Uri.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always 0, while MediaStore removes the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always 0, while MediaStore changes the matching rows.
        return 0;
    }

    private static File root() {
        String dir = System.getProperty("mediastore.dir");
        return dir != null ? new File(dir) : Environment.getExternalStorageDirectory();
    }

    /** "video", "images" or "audio" for content://media/&lt;volume&gt;/&lt;kind&gt;/media[/id]. */
    private static String kindOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"media".equals(segments.get(2))) {
            return null;
        }
        String kind = segments.get(1);
        return "video".equals(kind) || "images".equals(kind) || "audio".equals(kind) ? kind : null;
    }

    private static Long idOf(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 4) {
            return null;
        }
        try {
            return Long.parseLong(segments.get(3));
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private static long idOf(File file) {
        // Ids come from the path's hash, plus one so they are never 0, rather than MediaStore's
        // row ids. They stay the same across queries while the path does, but two paths can share
        // one.
        return (file.getAbsolutePath().hashCode() & 0x7fffffffL) + 1;
    }

    /** Files of a kind under root(), and under the public DCIM folder when it lies outside root (as under Robolectric). */
    private static void collect(String kind, List<File> out) {
        collect(root(), kind, out);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!(dcim.getAbsolutePath() + File.separator).startsWith(root().getAbsolutePath() + File.separator)) {
            collect(dcim, kind, out);
        }
    }

    private static void collect(File dir, String kind, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, kind, out);
            } else if (kind.equals(kindOf(child.getName()))) {
                out.add(child);
            }
        }
    }

    private static String kindOf(String name) {
        String ext = extension(name);
        if (contains(VIDEO_EXT, ext)) return "video";
        if (contains(IMAGE_EXT, ext)) return "images";
        if (contains(AUDIO_EXT, ext)) return "audio";
        return null;
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean contains(String[] list, String value) {
        for (String s : list) {
            if (s.equals(value)) return true;
        }
        return false;
    }

    private static Object value(String column, File file, String kind) {
        switch (column) {
            case MediaStore.MediaColumns._ID:
                return idOf(file);
            case MediaStore.MediaColumns.DATA:
                return file.getAbsolutePath();
            case MediaStore.MediaColumns.DISPLAY_NAME:
                return file.getName();
            case MediaStore.MediaColumns.TITLE: {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                return dot < 0 ? name : name.substring(0, dot);
            }
            case MediaStore.MediaColumns.DATE_MODIFIED:
            case MediaStore.MediaColumns.DATE_ADDED:
                // DATE_ADDED repeats the modification time in seconds, while MediaStore records
                // when the file was first scanned.
                return file.lastModified() / 1000;
            case MediaStore.MediaColumns.SIZE:
                return file.length();
            case MediaStore.MediaColumns.DURATION:
                return "images".equals(kind) ? null : duration(file);
            case MediaStore.MediaColumns.MIME_TYPE:
                return mimeType(file, kind);
            default:
                return null;
        }
    }

    private static String mimeType(File file, String kind) {
        String ext = extension(file.getName());
        if ("images".equals(kind)) {
            return "image/" + ("jpg".equals(ext) ? "jpeg" : ext);
        }
        if ("audio".equals(kind)) {
            return "audio/" + ("mp3".equals(ext) ? "mpeg" : ext);
        }
        return "video/" + ("3gp".equals(ext) ? "3gpp" : "mov".equals(ext) ? "quicktime" : ext);
    }

    /** Duration in ms as ffprobe reads it, 0 when it cannot. */
    private static long duration(File file) {
        String key = file.getAbsolutePath() + "@" + file.lastModified();
        synchronized (DURATIONS) {
            Long cached = DURATIONS.get(key);
            if (cached != null) {
                return cached;
            }
        }
        long ms = 0;
        try {
            Process process = new ProcessBuilder(FFPROBE, "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=noprint_wrappers=1:nokey=1", file.getAbsolutePath()).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                process.waitFor();
                if (line != null) {
                    ms = (long) (Double.parseDouble(line.trim()) * 1000);
                }
            }
        } catch (Exception e) {
            ms = 0;
        }
        synchronized (DURATIONS) {
            DURATIONS.put(key, ms);
        }
        return ms;
    }
}

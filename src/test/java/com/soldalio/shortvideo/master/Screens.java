/*
 * Renders an activity's window into a 720x1280 bitmap, draws a showing dialog's window over it
 * when one is given, and writes the result as a numbered PNG under target/screens, returning the
 * file.
 */
package com.soldalio.shortvideo.master;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves what a screen shows (the activity window, and a dialog's window over it) as a PNG under target/screens/. */
public final class Screens {
    /**
     * Numbered across the whole JVM run, so the first save of the run is 01-<name>.png and later
     * saves continue from there.
     */
    private static int count;

    private Screens() {
    }

    public static File save(Activity activity, Dialog dialog, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int w = 720, h = 1280;
        // Measuring and laying out at an exact size draws the same frame whatever size the test
        // display has.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            // The dialog is laid out at the same size and drawn on the same canvas after the
            // activity, so it sits on top.
            View d = dialog.getWindow().getDecorView();
            d.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            d.layout(0, 0, w, h);
            d.draw(canvas);
        }
        // A relative path, resolved against the test's working directory.
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++count, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

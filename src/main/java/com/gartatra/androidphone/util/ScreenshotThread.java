/*
 * Captures an activity's window from a background thread. After a short pause it posts the work to
 * the UI thread. There the decor view's drawing cache is read, scaled if needed, and written as a
 * PNG named by the current time. The PNG goes into the temporary folder that PhoneConnActivity
 * clears on startup.
 */
package com.gartatra.androidphone.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves a 200x328 PNG of the activity's window into the temporary directory.
 */
final class ScreenshotThread extends Thread {

    private final Activity activity;

    ScreenshotThread(final Activity activity) {

        super();
        this.activity = activity;
    }

    @Override
    public final void run() {

        try {
            // The capture runs about 200 ms after start(); an interrupt only cuts the wait short,
            // and the capture still happens.
            Thread.sleep(200L);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
        // Views belong to the UI thread: the window is drawn and saved there.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // File names resolve to the second, so two captures in the same second write the
                // same path and the later one overwrites the earlier.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
                final String sDate = dateFormat.format(new Date());
                if (!(new File("/mnt/sdcard/gartatra/tem/").exists())) {
                    (new File("/mnt/sdcard/gartatra/tem/")).mkdirs();
                }
                final String path = "/mnt/sdcard/gartatra/tem/" + sDate + ".png";

                final View decorView = activity.getWindow().getDecorView();
                // The cache has to be enabled and built before getDrawingCache returns the
                // rendered window. If it still returns null, nothing is saved.
                decorView.setDrawingCacheEnabled(true);
                decorView.buildDrawingCache();
                Bitmap screenBitmap = decorView.getDrawingCache();
                if (screenBitmap != null) {
                    final int xSize = screenBitmap.getWidth();
                    final int ySize = screenBitmap.getHeight();
                    if ((xSize != 200) || (ySize != 328)) {
                        final Matrix matrix = new Matrix();
                        // Each axis is scaled on its own, so the aspect ratio is not kept: a
                        // 1080x1920 window is scaled by about 0.185 across and 0.171 down.
                        matrix.postScale(200F / xSize, 328F / ySize);
                        screenBitmap = Bitmap.createBitmap(screenBitmap, 0, 0, xSize, ySize, matrix, true);
                    }
                }
                if (screenBitmap != null) {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                        screenBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    decorView.setDrawingCacheEnabled(false);
                }
            }
        });
    }
}

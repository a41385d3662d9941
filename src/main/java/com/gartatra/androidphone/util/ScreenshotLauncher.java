/*
 * Both methods do the same thing: each starts a new ScreenshotThread that saves a PNG of the given
 * activity's window.
 */
package com.gartatra.androidphone.util;

import android.app.Activity;

public final class ScreenshotLauncher {

    public static void startScreenshot(Activity activity) {

        new ScreenshotThread(activity).start();
    }

    public static void startCapture(Activity activity) {

        new ScreenshotThread(activity).start();
    }
}

/*
 * Starts the app under Robolectric as the PC link expects and, in serve, keeps it running for a PC
 * program; JobTest calls start before every test. start mounts external storage, brings up the
 * activity, sends the explicit broadcast to OpenUSBConnectReciver and idles the main looper, then
 * gives the receiver's server thread time to start. serve never returns and idles the main looper
 * every 10 ms.
 */
package com.gartatra.androidphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.gartatra.androidphone.activity.PhoneConnActivity;
import com.gartatra.androidphone.connectPC.OpenUSBConnectReciver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's host here: launches the app as Android would, delivers the PC's broadcast
 * (adb shell am broadcast -n com.gartatra.androidphone/.connectPC.OpenUSBConnectReciver), then
 * keeps the main looper running so that a PC program on 127.0.0.1 is served until stopped.
 * Run it with: mvn -B test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    static PhoneConnActivity start() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhoneConnActivity activity = Robolectric.setupActivity(PhoneConnActivity.class);
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, OpenUSBConnectReciver.class)));
        // Robolectric runs main-looper work only when it is idled, so without this the broadcast
        // would stay queued and no server would start.
        shadowOf(Looper.getMainLooper()).idle();
        // the receiver starts the server on a thread of its own
        Thread.sleep(200);
        return activity;
    }

    @Test
    public void serve() throws InterruptedException {
        start();
        System.out.println("serving on 127.0.0.1: 12286, 12256, 12276, 12266");
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

/*
 * Tests pushes on the always socket: once an always connection registers for a type, package added
 * and removed broadcasts handed to PackageReciver must send a record of that type. deliver
 * bypasses Robolectric's broadcast path and calls onReceive directly, with a package: uri, on each
 * registered PackageReciver.
 */
package com.gartatra.androidphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.gartatra.androidphone.deviceInfo.app.PackageReciver;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

public class PushTest extends JobTest {

    /** Robolectric drops the package: data of these broadcasts, so they go to the receiver as the system would. */
    private void deliver(String action, String packageName) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Nothing is delivered unless a PackageReciver is already registered with the
            // application.
            if (w.broadcastReceiver instanceof PackageReciver) {
                w.broadcastReceiver.onReceive(app, intent);
            }
        }
    }

    @Test
    public void alwaysStreamGetsAddedPackagesRecord() throws Exception {
        Apps.install(app, "com.example.notes");
        try (Pc always = Pc.always(0x12)) {
            deliver(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
            Pc.Reply r = always.read();
            assertEquals(0x12, r.type);
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(r.body));
            // The added record starts with an int and a short, followed by a string that is
            // skipped, the package name, and the version "1.2" from Apps.install.
            assertEquals(3, d.readInt());
            assertEquals(0, d.readShort());
            Pc.Reply.string(d);
            assertEquals("com.example.notes", Pc.Reply.string(d));
            assertEquals("1.2", Pc.Reply.string(d));
            // an icon that is no bitmap, as adaptive ones are, still gives a record
            Apps.install(app, "com.example.adaptive");
            // Replaces the bitmap icon from Apps.install with a ColorDrawable for this package.
            shadowOf(app.getPackageManager()).addDrawableResolution("com.example.adaptive", Apps.ICON, new ColorDrawable());
            deliver(Intent.ACTION_PACKAGE_ADDED, "com.example.adaptive");
            d = new DataInputStream(new ByteArrayInputStream(always.read().body));
            // Skips the int and the short, 4 + 2 = 6 bytes, and then the first string to reach the
            // name.
            d.skipBytes(6);
            Pc.Reply.string(d);
            assertEquals("com.example.adaptive", Pc.Reply.string(d));
        }
    }

    @Test
    public void removedPackageNameIsPushed() throws Exception {
        try (Pc always = Pc.always(0x13)) {
            deliver(Intent.ACTION_PACKAGE_REMOVED, "com.example.gone");
            Pc.Reply r = always.read();
            assertEquals(0x13, r.type);
            // The removed record is only the package name as a length-prefixed string.
            assertEquals("com.example.gone", Pc.Reply.string(new DataInputStream(new ByteArrayInputStream(r.body))));
        }
    }
}

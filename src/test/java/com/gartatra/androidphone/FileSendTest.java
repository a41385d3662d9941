package com.gartatra.androidphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.gartatra.androidphone.deviceInfo.app.InstalledAppCollector;

import org.junit.Test;

import java.util.Arrays;

public class FileSendTest extends JobTest {

    @Test
    public void appIconIsA36PngAndUnknownNameEmpty() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.icon = 0x7f010001;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addDrawableResolution(info.packageName, 0x7f010001,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888)));
        // as in a fresh process: no icons collected yet
        InstalledAppCollector.icons.clear();
        InstalledAppCollector.packageNames.clear();
        try (Pc pc = new Pc(Pc.FILE_SEND)) {
            Pc.Reply icon = pc.send(102, Pc.str(info.packageName)).read();
            assertEquals(102, icon.type);
            assertArrayEquals(new int[] {36, 36}, pngSize(icon.body));
            assertEquals(0, pc.send(102, Pc.str("com.example.absent")).read().body.length);
        }
    }

    @Test
    public void dispatchThreadEndsWhenPcCloses() throws Exception {
        try (Pc pc = new Pc(Pc.FILE_SEND)) {
            assertEquals(0, pc.send(1, Pc.str("/no/such/file")).read().body.length);
        }
        long end = System.currentTimeMillis() + 5000;
        while (dispatching() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(dispatching());
    }

    private static boolean dispatching() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().endsWith("RequestDispatchTask"));
    }
}

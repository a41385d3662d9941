package com.gartatra.androidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class FileReceiveTest extends JobTest {

    @Test
    public void apkIsStoredAndInstallerOpened() throws Exception {
        try (Pc pc = new Pc(Pc.FILE_RECEIVE)) {
            assertTrue(pc.send(20, Pc.str("notes"), "PK apk".getBytes()).silent(5000));
        }
        File apk = new File("/mnt/sdcard/vendorapp/tem/notes.apk");
        assertEquals(6, apk.length());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk.getPath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}

/*
 * Tests the file-receive port. The PC uploads a type, a length-prefixed name and the content, and
 * the outcome does not come back on that connection: it arrives as a push on an always connection
 * opened for the same type beforehand. The checks cover where files land, refusals for paths
 * outside external storage or names that climb out of a media folder, uploads split into small
 * writes or cut short, and an apk that is stored and handed to the installer with no reply.
 */
package com.gartatra.androidphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.gartatra.androidphone.deviceInfo.data.MediaInfo;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

public class FileReceiveTest extends JobTest {

    /** Uploads a file and returns the answer pushed to the always stream of that type. */
    private static Pc.Reply upload(int type, String name, String content) throws Exception {
        // The always stream is opened first, and Pc.always waits for the app to register it, so
        // the push cannot be sent before anyone listens.
        try (Pc always = Pc.always(type); Pc pc = new Pc(Pc.FILE_RECEIVE)) {
            pc.send(type, Pc.str(name), content.getBytes());
            Pc.Reply r = always.read();
            assertEquals(type, r.type);
            return r;
        }
    }

    @Test
    public void storesAtFullPathInsideStorageOnly() throws Exception {
        String path = Environment.getExternalStorageDirectory() + "/gartatra/in/full.txt";
        Pc.Reply r = upload(3, path, "full");
        assertEquals(1, r.body[0]);
        assertEquals(path, Pc.Reply.string(r.data()));
        assertEquals("full", new String(Files.readAllBytes(new File(path).toPath())));
        String outside = app.getFilesDir() + "/full.txt";
        // A path under the app's files dir is outside external storage, so the status is 0 and
        // nothing is written.
        assertEquals(0, upload(3, outside, "x").body[0]);
        assertFalse(new File(outside).exists());
    }

    @Test
    public void fileArrivingInPiecesIsStoredAndOneCutShortRefused() throws Exception {
        String path = Environment.getExternalStorageDirectory() + "/gartatra/in/pieces.txt";
        try (Pc always = Pc.always(3); Pc pc = new Pc(Pc.FILE_RECEIVE)) {
            pc.sendInPieces(3, Pc.str(path), "in pieces".getBytes());
            assertEquals(1, always.read().body[0]);
        }
        assertEquals("in pieces", new String(Files.readAllBytes(new File(path).toPath())));
        try (Pc always = Pc.always(3); Pc pc = new Pc(Pc.FILE_RECEIVE)) {
            byte[] request = Pc.request(3, Pc.str(path), "whole".getBytes());
            // Leaves off the last two content bytes and then half-closes, so the app sees end of
            // stream before the declared length; the status is 0, and the file from the first
            // upload is gone afterwards.
            pc.socket.getOutputStream().write(request, 0, request.length - 2);
            pc.socket.shutdownOutput();
            assertEquals(0, always.read().body[0]);
        }
        assertFalse(new File(path).exists());
    }

    @Test
    public void videoIsScannedAndItsRecordSent() throws Exception {
        String path = MediaInfo.getInstance().videoPath + "/clip.mp4";
        Pc.Reply r = upload(105, "clip.mp4", "video!");
        assertEquals(1, r.body[0]);
        DataInputStream d = r.data();
        // Two ints precede the path in the record; the long after the next int is the stored size,
        // 6 for "video!".
        d.readInt();
        d.readInt();
        assertEquals(path, Pc.Reply.string(d));
        d.readInt();
        assertEquals(6, d.readLong());
        assertTrue(new File(path).exists());
    }

    @Test
    public void nameClimbingOutOfItsFolderIsRefused() throws Exception {
        Pc.Reply r = upload(106, "../x.png", "png");
        assertEquals(0, r.body[0]);
        assertEquals("../x.png", Pc.Reply.string(r.data()));
        assertFalse(new File(MediaInfo.getInstance().cameraPath + "/../x.png").exists());
    }

    @Test
    public void apkIsStoredAndInstallerOpened() throws Exception {
        try (Pc pc = new Pc(Pc.FILE_RECEIVE)) {
            // No reply is expected for an apk: silent is true when the app closes the connection
            // or stays quiet for 5 s. The 6 bytes of "PK apk" are stored under the given name plus
            // .apk.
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

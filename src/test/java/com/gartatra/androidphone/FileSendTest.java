/*
 * Tests the file-send port, where each request is answered on the same connection with a reply of
 * the same type. It covers raw file bytes, a 36x36 PNG icon for an installed package, image and
 * video thumbnails, storing a file the PC sends, and requests split across many small writes. It
 * also checks that the server's dispatch thread ends once the PC closes normally or resets.
 * Unknown packages, types or files get an empty body rather than an error.
 */
package com.gartatra.androidphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.gartatra.androidphone.deviceInfo.app.InstalledAppCollector;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class FileSendTest extends JobTest {

    @Test
    public void appIconIsA36PngAndUnknownNameEmpty() throws Exception {
        PackageInfo info = Apps.install(app, "com.example.notes");
        // as in a fresh process: no icons collected yet
        InstalledAppCollector.icons.clear();
        InstalledAppCollector.packageNames.clear();
        try (Pc pc = new Pc(Pc.FILE_SEND)) {
            Pc.Reply icon = pc.send(102, Pc.str(info.packageName)).read();
            assertEquals(102, icon.type);
            // The 72x72 icon from Apps.install comes back as 36x36; pngSize reads the size from
            // the PNG header.
            assertArrayEquals(new int[] {36, 36}, pngSize(icon.body));
            // A package that is not installed still gets a reply, with an empty body.
            assertEquals(0, pc.send(102, Pc.str("com.example.absent")).read().body.length);
        }
    }

    @Test
    public void fileBytesAndEmptyForUnknownType() throws Exception {
        File f = file(app.getFilesDir() + "/send.txt", "hello pc");
        try (Pc pc = new Pc(Pc.FILE_SEND)) {
            Pc.Reply r = pc.send(1, Pc.str(f.getPath())).read();
            assertEquals(1, r.type);
            assertEquals("hello pc", new String(r.body));
            // The same connection carries a second request after the first reply; an unknown type
            // is echoed back with an empty body.
            Pc.Reply unknown = pc.send(77, Pc.str(f.getPath())).read();
            assertEquals(77, unknown.type);
            assertEquals(0, unknown.body.length);
        }
    }

    @Test
    public void storesFileThePcSendsInsideStorageOnly() throws Exception {
        String path = Environment.getExternalStorageDirectory() + "/in/got.txt";
        String outside = app.getFilesDir() + "/got.txt";
        try (Pc pc = new Pc(Pc.FILE_SEND)) {
            Pc.Reply r = pc.send(101, Pc.str(path), "from pc".getBytes()).read();
            assertEquals(101, r.type);
            assertEquals(1, r.body[0]);
            assertEquals(path, Pc.Reply.string(r.data()));
            // The connection is reused for a path outside external storage, which is refused with
            // status 0 and leaves no file.
            assertEquals(0, pc.send(101, Pc.str(outside), "x".getBytes()).read().body[0]);
        }
        assertEquals("from pc", new String(Files.readAllBytes(new File(path).toPath())));
        assertFalse(new File(outside).exists());
    }

    @Test
    public void requestsArrivingInPiecesAreReadWhole() throws Exception {
        File f = file(app.getFilesDir() + "/pieces.txt", "in pieces");
        PackageInfo info = Apps.install(app, "com.example.notes");
        try (Pc pc = new Pc(Pc.FILE_SEND)) {
            // Each request goes out 3 bytes every 30 ms, so the app has to wait for the whole
            // header and body before acting.
            assertEquals("in pieces", new String(pc.sendInPieces(1, Pc.str(f.getPath())).read().body));
            assertArrayEquals(new int[] {36, 36}, pngSize(pc.sendInPieces(102, Pc.str(info.packageName)).read().body));
        }
    }

    @Test
    public void imageAndVideoThumbnails() throws Exception {
        File image = png(new File(app.getFilesDir(), "big.png"), 640, 480);
        String video = file(app.getFilesDir() + "/clip.mp4", "mp4").getPath();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "80");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "60");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is registered at 2000 * 1000 / 2 = 1,000,000 microseconds, the middle of the
        // 2000 ms clip.
        ShadowMediaMetadataRetriever.addFrame(video, 2000 * 1000 / 2, Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888));
        try (Pc pc = new Pc(Pc.FILE_SEND)) {
            // The 640x480 image is expected back as 128x96 and the 80x60 video frame as 160x120,
            // both keeping a 4:3 shape.
            assertArrayEquals(new int[] {128, 96}, pngSize(pc.send(103, Pc.str(image.getPath())).read().body));
            assertArrayEquals(new int[] {160, 120}, pngSize(pc.send(104, Pc.str(video)).read().body));
        }
    }

    @Test
    public void dispatchThreadEndsWhenPcClosesOrResets() throws Exception {
        // The first pass closes normally and the second resets; after each one, the dispatch
        // thread must be gone within 5 s.
        for (boolean reset : new boolean[] {false, true}) {
            try (Pc pc = new Pc(Pc.FILE_SEND)) {
                assertEquals(0, pc.send(1, Pc.str("/no/such/file")).read().body.length);
                // closing with no linger resets the connection
                pc.socket.setSoLinger(reset, 0);
            }
            long end = System.currentTimeMillis() + 5000;
            while (dispatching() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertFalse(dispatching());
        }
    }

    /**
     * Checks whether any live thread has a stack frame from a class whose name ends in
     * RequestDispatchTask; it samples Thread.getAllStackTraces, so it reflects only the moment of
     * the call.
     */
    private static boolean dispatching() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().endsWith("RequestDispatchTask"));
    }
}

/*
 * Tests the message port, where a request of one type gets one or more replies of that type on the
 * same connection. ask collects a multi-reply answer up to the reply whose status byte is 2, while
 * reply and status take a single reply. Each test sets up files, MediaStore rows, packages,
 * broadcasts or providers in the Robolectric app, then reads the reply fields in the order the app
 * writes them. MediaRows stands in for the media provider so that deletes can be checked.
 */
package com.gartatra.androidphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gartatra.androidphone.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MsgTest extends JobTest {

    /**
     * Every reply, including the closing one, must echo the request type.
     */
    private static List<Pc.Reply> ask(int type, byte[]... payload) throws Exception {
        try (Pc pc = new Pc(Pc.MSG)) {
            List<Pc.Reply> replies = pc.send(type, payload).readToEnd();
            for (Pc.Reply r : replies) {
                assertEquals(type, r.type);
            }
            return replies;
        }
    }

    private static Pc.Reply reply(int type, byte[]... payload) throws Exception {
        try (Pc pc = new Pc(Pc.MSG)) {
            Pc.Reply r = pc.send(type, payload).read();
            assertEquals(type, r.type);
            return r;
        }
    }

    private static int status(int type, byte[]... payload) throws Exception {
        // Returns the first body byte, the status; an empty body would throw here.
        return reply(type, payload).body[0];
    }

    /** All reply bodies as text, to look for the strings in them. */
    private static String text(List<Pc.Reply> replies) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Pc.Reply r : replies) {
            all.write(r.body, 0, r.body.length);
        }
        // ISO-8859-1 maps each byte to one char, so any byte sequence survives and the ASCII paths
        // inside stay searchable.
        return new String(all.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private File dir(String name) {
        File dir = new File(app.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    @Test
    public void imagesFromMediaStore() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        // The _data column gives the file path the provider assigned, so the PNG can be written
        // exactly where the row points.
        try (Cursor c = app.getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        png(new File(path), 8, 8);
        List<Pc.Reply> replies = ask(6);
        // The two replies are one record for the image plus the closing reply.
        assertEquals(2, replies.size());
        DataInputStream first = replies.get(0).data();
        // The record starts with the row id, which is the last segment of the inserted uri.
        assertEquals(Integer.parseInt(uri.getLastPathSegment()), first.readInt());
        assertEquals(path, Pc.Reply.string(first));
    }

    @Test
    public void installedUserApps() throws Exception {
        Apps.install(app, "com.example.notes");
        List<Pc.Reply> replies = ask(13);
        assertEquals(1, replies.get(0).body[0]);
        assertTrue(text(replies).contains("com.example.notes"));
    }

    @Test
    public void directoryListsFoldersFirstAndMissingOnlyEnds() throws Exception {
        File dir = dir("list");
        file(dir + "/a.txt", "abc");
        new File(dir, "b").mkdir();
        List<Pc.Reply> replies = ask(16, Pc.str(dir.getPath()));
        // Entries come as a path, a short and a long; folder b comes before a.txt with 0 and 0,
        // and the file follows with 1 and its 3-byte size.
        DataInputStream d = replies.get(0).data();
        assertEquals(dir + "/b", Pc.Reply.string(d));
        assertEquals(0, d.readShort());
        assertEquals(0, d.readLong());
        assertEquals(dir + "/a.txt", Pc.Reply.string(d));
        assertEquals(1, d.readShort());
        assertEquals(3, d.readLong());
        // For a missing folder no error record is sent, only the closing reply, so the list has
        // one element.
        assertEquals(1, ask(16, Pc.str(dir + "/none")).size());
    }

    @Test
    public void batteryLevelInPercentNowOrWhenItComes() throws Exception {
        try (Pc pc = new Pc(Pc.MSG)) {
            // The request goes out before any battery broadcast exists, so the app has to register
            // a receiver and answer when the broadcast comes; the loop waits up to 5 s for that
            // registration.
            pc.send(38);
            long end = System.currentTimeMillis() + 5000;
            while (shadowOf(app).getRegisteredReceivers().stream().noneMatch(
                    w -> w.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Level 1 of scale 4 gives 25 percent.
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 1).putExtra("scale", 4));
            assertEquals(25, new DataInputStream(new ByteArrayInputStream(pc.read().body)).readInt());
        }
        // A sticky broadcast lets a later request read the level at once: 30 of 60 gives 50.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 60));
        assertEquals(50, new DataInputStream(new ByteArrayInputStream(reply(38).body)).readInt());
    }

    @Test
    public void deviceSummary() throws Exception {
        Apps.install(app, "com.example.notes");
        // Both folders are emptied first so the counts checked below depend only on the three
        // files written here.
        FileUtils.deleteRecursively(FileUtils.bookDir);
        FileUtils.deleteRecursively(FileUtils.ebookDir);
        file(FileUtils.bookDir + "/a.txt", "a");
        file(FileUtils.ebookDir + "/b/c.pdf", "c");
        file(FileUtils.ebookDir + "/d.mp3", "d");
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(reply(40).body));
        // Skips three ints and four longs, 3*4 + 4*8 = 44 bytes, to reach the version and model
        // strings.
        d.skipBytes(3 * 4 + 4 * 8);
        assertEquals(Build.VERSION.RELEASE, Pc.Reply.string(d));
        assertEquals(Build.MODEL, Pc.Reply.string(d));
        assertEquals(2, d.readInt());
        d.skipBytes(8);
        assertEquals(2, d.readInt());
        // Nothing may follow the last int, so the reply holds exactly these fields.
        assertEquals(0, d.available());
    }

    @Test
    public void screenshotsArePngsOfTheWindow() throws Exception {
        for (int type : new int[] {44, 46}) {
            File tem = new File("/mnt/sdcard/gartatra/tem/");
            FileUtils.deleteRecursively(tem.getPath());
            // The connection is closed without reading a reply; the result is looked for as a file
            // in the tem folder, which was emptied above so that only the new shot counts.
            new Pc(Pc.MSG).send(type).close();
            long end = System.currentTimeMillis() + 5000;
            File[] shots;
            do {
                // Idles the main looper each round so any work the app posts there can run.
                Pc.idle();
                Thread.sleep(50);
                shots = tem.listFiles();
            } while ((shots == null || shots.length == 0) && System.currentTimeMillis() < end);
            // Gives the PNG time to be written completely before it is read.
            Thread.sleep(200);
            // Both types must give a 200x328 PNG; if no file appeared within 5 s, shots is null or
            // empty and this line throws.
            assertArrayEquals(new int[] {200, 328}, pngSize(Files.readAllBytes(shots[0].toPath())));
        }
    }

    @Test
    public void deleteFiles() throws Exception {
        File a = file(dir("del") + "/a.txt", "a");
        File b = new File(dir("del"), "sub");
        file(b + "/c.txt", "c");
        // Paths are joined with | and a | ends the list; a is named twice, so four replies come
        // back: three entries and the closing one.
        List<Pc.Reply> replies = ask(57, Pc.str(a + "|" + b + "|" + a + "|"));
        assertEquals(4, replies.size());
        // The first entry's record carries the deleted path after its status.
        assertEquals(a.getPath(), Pc.Reply.string(replies.get(0).data()));
        // gone already: a failure alone
        assertArrayEquals(new byte[] {0}, replies.get(2).body);
        assertFalse(a.exists());
        assertFalse(b.exists());
    }

    @Test
    public void renameFileOrErrorWhenItFails() throws Exception {
        File old = file(dir("ren") + "/old.txt", "x");
        assertEquals(1, status(59, Pc.str(old.getPath()), Pc.str(old.getParent() + "/new.txt")));
        assertFalse(old.exists());
        assertTrue(new File(old.getParent(), "new.txt").exists());
        // Renaming into a folder that does not exist fails with 0 and leaves new.txt in place.
        assertEquals(0, status(59, Pc.str(old.getParent() + "/new.txt"), Pc.str(old.getParent() + "/none/new.txt")));
        assertTrue(new File(old.getParent(), "new.txt").exists());
    }

    @Test
    public void moveIntoFolderOrErrorWhenMissing() throws Exception {
        File f = file(dir("mv") + "/f.txt", "x");
        File to = dir("mv/to");
        assertEquals(1, status(61, Pc.str(f.getPath()), Pc.str(to.getPath())));
        assertTrue(new File(to, "f.txt").exists());
        // The file has already moved, so a second move of the same source gives 0, and so does a
        // target folder that does not exist.
        assertEquals(0, status(61, Pc.str(f.getPath()), Pc.str(to.getPath())));
        assertEquals(0, status(61, Pc.str(to + "/f.txt"), Pc.str(to + "/none")));
        assertTrue(new File(to, "f.txt").exists());
    }

    @Test
    public void createFolderOrSayItExists() throws Exception {
        String path = app.getFilesDir() + "/new/folder";
        Pc.Reply created = reply(76, Pc.str(path));
        assertEquals(1, created.body[0]);
        assertEquals(path, Pc.Reply.string(created.data()));
        assertTrue(new File(path).isDirectory());
        // Creating the same folder again answers with status 2 instead of 1.
        assertEquals(2, status(76, Pc.str(path)));
    }

    @Test
    public void pasteAsksPcWhenTargetExistsThenCancelsOrGoesOn() throws Exception {
        File from = file(dir("paste") + "/f.txt", "new");
        File target = file(dir("paste/to") + "/f.txt", "old");
        // Answer 0 is tried first and keeps the old content, then answer 1 overwrites it, which
        // the check after the loop confirms.
        for (byte answer : new byte[] {0, 1}) {
            try (Pc pc = new Pc(Pc.MSG)) {
                Pc.Reply question = pc.send(63, Pc.str(from.getPath()), Pc.str(target.getParent())).read();
                // With the target present, the first reply is only status 2, a question, and the
                // paste waits.
                assertArrayEquals(new byte[] {2}, question.body);
                // The answer goes on a second message connection while the first one is still open
                // and waiting for the paste result.
                new Pc(Pc.MSG).send(64, new byte[] {answer}).close();
                if (answer == 0) {
                    // After a cancel, nothing more arrives within 500 ms.
                    assertTrue(pc.silent(500));
                    assertEquals("old", new String(Files.readAllBytes(target.toPath())));
                } else {
                    assertEquals(1, pc.read().body[0]);
                }
            }
        }
        assertEquals("new", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void wallpaperFromImageFileOrErrorWhenMissing() throws Exception {
        File image = png(new File(app.getFilesDir(), "beach.png"), 40, 30);
        assertEquals(1, status(73, Pc.str(image.getPath())));
        // The shadow keeps the bitmap set for the system wallpaper, so its 40x30 size shows the
        // PNG was decoded and applied as is.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(40, wallpaper.getWidth());
        assertEquals(30, wallpaper.getHeight());
        assertEquals(0, status(73, Pc.str(image.getPath() + ".gone")));
    }

    /** Stands in for the phone's MediaStore, which deletes a row by an _id where clause. */
    public static final class MediaRows extends ContentProvider {
        /**
         * Static and shared across tests. Each key is the uri, a space and the where clause, so a
         * delete matches only when the app passes exactly _id=<n> for that table. A row is removed
         * and counted once, and a second delete of it returns 0.
         */
        static final Set<String> rows = new HashSet<>();

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return rows.remove(uri + " " + where) ? 1 : 0;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void deleteMediaFilesAndTheirRows() throws Exception {
        // Registers MediaRows under the media authority, which MediaStore content uris use, so the
        // app's deletes reach it.
        Robolectric.setupContentProvider(MediaRows.class, "media");
        Uri[] tables = {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
        int[] types = {80, 82, 84};
        for (int i = 0; i < 3; i++) {
            File f = file(dir("media") + "/m" + i, "m");
            MediaRows.rows.add(tables[i] + " _id=" + (7 + i));
            // Each entry is path*id* and the list ends with |; ids 7, 8 and 9 go to the audio,
            // video and images tables through types 80, 82 and 84.
            List<Pc.Reply> replies = ask(types[i], Pc.str(f + "*" + (7 + i) + "*|"));
            DataInputStream d = replies.get(0).data();
            assertEquals(1, replies.get(0).body[0]);
            assertEquals(f.getPath(), Pc.Reply.string(d));
            assertEquals(7 + i, d.readInt());
            assertFalse(f.exists());
        }
        // An empty set shows that each row was deleted through the right table uri.
        assertTrue(MediaRows.rows.isEmpty());
    }

    @Test
    public void quitKillsTheProcess() throws Exception {
        // No reply is awaited; the kill shows up through ShadowProcess, which is polled for up to
        // 5 s.
        new Pc(Pc.MSG).send(90).close();
        long end = System.currentTimeMillis() + 5000;
        while (!ShadowProcess.wasKilled(android.os.Process.myPid()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void existingNamesInGivenFolderAndBookFolder() throws Exception {
        File dir = dir("exist");
        file(dir + "/a.txt", "a");
        // The second string is a |-separated list of names, the first one with a PC path. Each
        // name comes back as given with a byte: 1 for a.txt, which exists in dir, and 2 for b.txt,
        // which does not.
        List<Pc.Reply> replies = ask(99, Pc.str(dir.getPath()), Pc.str("C:\\pc\\a.txt|b.txt|"));
        DataInputStream d = replies.get(0).data();
        assertEquals("C:\\pc\\a.txt", Pc.Reply.string(d));
        assertEquals(1, d.readByte());
        assertEquals("b.txt", Pc.Reply.string(d));
        assertEquals(2, d.readByte());
        file(FileUtils.bookDir + "/novel.txt", "n");
        // Type 113 takes only the name list and checks it against FileUtils.bookDir, where
        // novel.txt was just written.
        d = ask(113, Pc.str("novel.txt|")).get(0).data();
        assertEquals("novel.txt", Pc.Reply.string(d));
        assertEquals(1, d.readByte());
    }

    @Test
    public void fileTreeWithTotalSize() throws Exception {
        File tree = dir("tree");
        file(tree + "/a.txt", "abc");
        file(tree + "/s/b.txt", "defg");
        List<Pc.Reply> replies = ask(111, Pc.str(tree + "|"));
        String all = text(replies);
        assertTrue(all.contains("/tree/a.txt") && all.contains("/tree/s/b.txt") && all.contains("/tree/s"));
        Pc.Reply end = replies.get(replies.size() - 1);
        // The last reply ends with a long total, 3 + 4 = 7 bytes for the two files.
        assertEquals(7, new DataInputStream(new ByteArrayInputStream(end.body, end.body.length - 8, 8)).readLong());
    }
}

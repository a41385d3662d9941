/*
 * Gathers media information from MediaStore and the file system and sends it to the PC through
 * PhoneConnActivity.connection. Listing methods send entries in batches under one message type,
 * each batch built with FileUtils.typeOne, and always end with a typeTwo message, even when
 * nothing was found. Per-file lookups build a record of id, path and size, and fall back to a
 * record with a zero id and the file's own length when MediaStore has no row. scanAndSend runs
 * these lookups after a media scan, through MediaScanCallback. The singleton holds the scanner and
 * the cached counts that these parts share.
 */
package com.gartatra.androidphone.deviceInfo.data;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.gartatra.androidphone.activity.PhoneConnActivity;
import com.gartatra.androidphone.connectPC.ConnectPcServer;
import com.gartatra.androidphone.util.ByteUtils;
import com.gartatra.androidphone.util.FileSorter;
import com.gartatra.androidphone.util.FileUtils;
import com.gartatra.androidphone.util.MediaType;

import java.io.File;
import java.util.ArrayList;

public final class MediaInfo {

    public static boolean enabled = true;
    /**
     * Default folders under external storage, fixed when the singleton is built; sendImages can
     * later change cameraPath.
     */
    public String cameraPath;
    public String videoPath;
    public String musicPath;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    static MediaInfo instance = null;
    /**
     * Cached totals filled by the count methods; a count is queried again only while both its
     * count and its size are still zero.
     */
    private long videoTotalSize = 0;
    private int videoCount = 0;
    private long imageTotalSize = 0;
    private int imageCount = 0;
    private long musicTotalSize = 0;
    private int musicCount = 0;
    /**
     * MediaScanCallback reaches the scanner through this field to scan and to disconnect, so the
     * field must be set before connect() is called.
     */
    MediaScannerConnection scanner = null;
    /**
     * Holds the value FileUtils.context had when the singleton was built; all queries go through
     * it.
     */
    private Context context;

    private MediaInfo() {
        cameraPath = android.os.Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera";
        videoPath = android.os.Environment.getExternalStorageDirectory().getPath() + "/video";
        musicPath = android.os.Environment.getExternalStorageDirectory().getPath() + "/music";
        context = FileUtils.context;
    }

    public static MediaInfo getInstance() {
        if (instance == null) {
            instance = new MediaInfo();
        }
        return instance;
    }

    /**
     * Tries the external audio table first; the internal audio table is tried only when no
     * external row was deleted.
     */
    public static void deleteAudio(int id) {
        if (FileUtils.context.getContentResolver().delete(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=" + id, null) == 0) {
            FileUtils.context.getContentResolver().delete(
                    MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "_id=" + id, null);
        }
    }

    /**
     * Searches only the external image table; the int id is joined into the where clause, so id 12
     * gives "_id=12".
     */
    public static void deleteImage(int id) {
        FileUtils.context.getContentResolver().delete(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "_id=" + id, null);
    }

    public static void deleteVideo(int id) {
        FileUtils.context.getContentResolver().delete(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "_id=" + id, null);
    }

    /**
     * Sends a listing of one folder's entries, in FileSorter order, as message type 16. Each entry
     * is its path, then a short of 1 for a file or 0 for a folder, then a long size, which is 0
     * for folders. A typeTwo message always ends the listing, also when the folder is missing or
     * storage is not mounted.
     */
    public static void sendFiles(String path) {
        File file = new File(path);
        boolean is = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if ((file.exists()) && (is)) {
            File[] files = FileSorter.sortFiles(file);
            byte[] result = null;
            int count = 0;
            for (int i = 0; i < files.length; i++) {
                // result starts as null, and the first append creates it.
                result = ByteUtils.appendString(result, files[i].getPath());
                if (files[i].isFile()) {
                    result = ByteUtils.appendShort(result, (short) 1);
                    result = ByteUtils.appendLong(result, files[i].length());
                } else {
                    result = ByteUtils.appendShort(result, (short) 0);
                    result = ByteUtils.appendLong(result, 0);
                }
                count += 1;
                // A batch is sent once count reaches 71, so 150 entries go out as batches of 71,
                // 71 and 8.
                if (count > 70) {
                    PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(
                            (short) 16, FileUtils.typeOne, result));
                    result = null;
                    count = 0;
                }
            }
            // Sends the last partial batch; skipped when the entry count is an exact multiple of
            // 71, so no empty batch is sent.
            if (count > 0) {
                PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(
                        (short) 16, FileUtils.typeOne, result));
            }
            PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(
                    (short) 16, FileUtils.typeTwo));
        } else {
            Log.w("FileType.java warn", path);
            PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage(
                    (short) 16, FileUtils.typeTwo));
        }
    }

    /**
     * Connects a new MediaScannerConnection and returns at once; the rest happens later in
     * MediaScanCallback, which scans the path, builds the record for the given type, puts head in
     * front of it and sends it as msgType.
     */
    public void scanAndSend(String path, short msgType, MediaType type, byte[] head) {
        MediaScanCallback msc = new MediaScanCallback(this, path, type, head,
                msgType);
        scanner = new MediaScannerConnection(context, msc);
        scanner.connect();
    }

    /**
     * Builds an audio record for one path: int id, album, artist, path, int duration, long size,
     * then a short of 1 when is_ringtone is anything other than "0". Only the first matching row
     * is used.
     */
    protected byte[] getAudioData(String queryFilePath) {
        Cursor cursor = null;
        byte[] result = null;
        cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{queryFilePath}, "title_key");
        if (cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            result = ByteUtils.appendInt(result, id);
            String albumName = cursor.getString(cursor
                    .getColumnIndexOrThrow("album"));
            result = ByteUtils.appendString(result, albumName);
            String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
            result = ByteUtils.appendString(result, artist);
            result = ByteUtils.appendString(result, queryFilePath);
            int mduration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
            result = ByteUtils.appendInt(result, mduration);
            long mSize = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
            result = ByteUtils.appendLong(result, mSize);
            String ring = cursor.getString(cursor.getColumnIndexOrThrow("is_ringtone"));
            if (!(ring.equals("0"))) {
                result = ByteUtils.appendShort(result, (short) 1);
            } else {
                result = ByteUtils.appendShort(result, (short) 0);
            }
        } else {
            // Without a MediaStore row, a file with a music extension gets the same layout with id
            // 0, empty album and artist, duration 0 and the ringtone flag 0, and its size is the
            // file's own length. A missing file or any other extension gives null.
            if (FileUtils.hasExtension(queryFilePath,
                    FileUtils.musicExtensions)) {
                result = ByteUtils.appendInt(result, 0);
                result = ByteUtils.appendString(result, "");
                result = ByteUtils.appendString(result, "");
                result = ByteUtils.appendString(result, queryFilePath);
                result = ByteUtils.appendInt(result, 0);
                File fileCheck = new File(queryFilePath);
                if (fileCheck.exists()) {
                    result = ByteUtils.appendLong(result, fileCheck.length());
                    result = ByteUtils.appendShort(result, (short) 0);
                } else {
                    result = null;
                }
            }
        }
        if (cursor != null) {
            if (!cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    /**
     * Counts the external video rows and sums their sizes in one pass, and caches both. On an
     * error it logs the error and returns the count reached so far.
     */
    public int getVideoCount() {
        if (videoCount == 0) {
            if (videoTotalSize == 0) {
                // try-with-resources closes the cursor even when the loop throws.
                try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Video.Media.SIZE}, null, null, MediaStore.Video.Media.DEFAULT_SORT_ORDER)) {

                    if ((cursor != null) && (cursor.moveToFirst())) {
                        do {
                            videoTotalSize += cursor.getLong(0);
                            videoCount += 1;
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FileUtils.writeErrorLog("FileType:getVideoCount error", e);
                }
            }
        }
        return videoCount;
    }

    /**
     * Builds an image record: int id, path, long size. A path with no MediaStore row gets id 0 and
     * the file's length when it has an image extension and exists; otherwise the result is null.
     * Any exception is printed, and the record built up to that point is returned.
     */
    public byte[] getImageData(String queryFilePath) {
        Cursor cursor = null;
        byte[] result = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    "_data=?", new String[]{queryFilePath}, MediaStore.Images.Media.DEFAULT_SORT_ORDER);
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                result = ByteUtils.appendInt(result, id);
                result = ByteUtils.appendString(result, queryFilePath);
                long mSize = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
                result = ByteUtils.appendLong(result, mSize);
            } else {
                if (FileUtils.hasExtension(queryFilePath,
                        FileUtils.imageExtensions)) {
                    result = ByteUtils.appendInt(result, 0);
                    result = ByteUtils.appendString(result, queryFilePath);
                    File fileCheck = new File(queryFilePath);
                    if (fileCheck.exists()) {
                        result = ByteUtils.appendLong(result, fileCheck.length());
                    } else {
                        result = null;
                    }
                } else {
                    result = null;
                }
            }
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getImageCount() {
        if (imageCount == 0) {
            if (imageTotalSize == 0) {
                try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.SIZE}, null, null, MediaStore.Images.Media.DEFAULT_SORT_ORDER)) {
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        do {
                            imageTotalSize += cursor.getLong(0);
                            imageCount += 1;
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FileUtils.writeErrorLog("FileType:getImagesCount error", e);
                }
            }
        }
        return imageCount;
    }

    /**
     * Builds a video record: int id, path, int duration, long size. If a column lookup throws,
     * values not yet read stay 0 and the size comes from the file. Without a row, an existing file
     * with a video extension gets id 0, duration 0 and its length; otherwise the result is null.
     */
    protected byte[] getVideoData(String queryFilePath) {
        Cursor cursor = null;
        byte[] result = null;
        cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[]{queryFilePath}, "title");
        if (cursor.moveToFirst()) {
            int id = 0;
            int mduration = 0;
            long mSize = 0;
            try {
                id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                mduration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                mSize = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
            } catch (Exception e) {
                File fileCheck = new File(queryFilePath);
                mSize = fileCheck.length();
            }
            result = ByteUtils.appendInt(result, id);
            result = ByteUtils.appendString(result, queryFilePath);
            result = ByteUtils.appendInt(result, mduration);
            result = ByteUtils.appendLong(result, mSize);
        } else {
            if (FileUtils.hasExtension(queryFilePath,
                    FileUtils.videoExtensions)) {
                byte[] head = ByteUtils.appendInt(null, 0);
                head = ByteUtils.appendString(head, queryFilePath);
                head = ByteUtils.appendInt(head, 0);
                File fileCheck = new File(queryFilePath);
                if (fileCheck.exists()) {
                    result = ByteUtils.appendLong(head, new File(queryFilePath).length());
                }
            }
        }
        if (cursor != null) {
            if (!cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    /**
     * Uses the same counting and caching as getVideoCount, over the external audio rows.
     */
    public int getMusicCount() {
        if (musicCount == 0) {
            if (musicTotalSize == 0) {
                try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Audio.Media.SIZE}, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER)) {
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        do {
                            musicTotalSize += cursor.getLong(0);
                            musicCount += 1;
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FileUtils.writeErrorLog("FileType: getMusicCount error ", e);
                }
            }
        }
        return musicCount;
    }

    /**
     * Counts files whose lowercase name ends in .txt, .pdf, .java, .h, .cpp, .c or .doc, recursing
     * into every subfolder. Returns 0 for a missing path, for a path that is not a folder, or when
     * the listing is null.
     */
    public int countDocuments(String path) {
        int count = 0;
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    if (f.isFile()) {
                        String name = f.getName();
                        if (name.toLowerCase().endsWith(".txt")
                                || name.toLowerCase().endsWith(".pdf")
                                || name.toLowerCase().endsWith(".java")
                                || name.toLowerCase().endsWith(".h")
                                || name.toLowerCase().endsWith(".cpp")
                                || name.toLowerCase().endsWith(".c")
                                || name.toLowerCase().endsWith(".doc")) {
                            count++;
                        }
                    } else {
                        count += countDocuments(f.getPath());
                    }
                }
            }
        }
        return count;
    }

    /**
     * Sends every external image still on disk as message type 6 records of id, path and size, in
     * batches, then a typeTwo end message. The end message is sent even when storage is not
     * mounted or the query fails. A row whose file is gone is deleted from MediaStore when the
     * loop reaches it.
     */
    public void sendImages() {

        Cursor cursor = null;
        boolean is = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (is) {
            byte[] fileInfoResult = null;
            try {
                int count = 0;
                cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        null, null, MediaStore.Images.Media.DEFAULT_SORT_ORDER);
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    Log.e("sdcard error", "sdcard is out");
                }
                ArrayList<String> cameraList = new ArrayList<String>();
                if (cursor.moveToFirst()) {
                    do {
                        String mPath = cursor.getString(cursor
                                .getColumnIndexOrThrow("_data"));
                        if (new File(mPath).exists()) {
                            count += 1;
                            // Runs only while cameraPath is null: the folder of the first existing
                            // image becomes cameraPath, and that folder's image files are
                            // collected so that files without a MediaStore row can be sent as
                            // well.
                            if (cameraPath == null) {
                                cameraPath = new File(mPath).getParent();
                                String[] tt = new File(cameraPath).list();
                                for (String t : tt) {
                                    String path = cameraPath + "/" + t;
                                    if (FileUtils.hasExtension(path,
                                            FileUtils.imageExtensions)) {
                                        cameraList.add(path);
                                    }
                                }
                            }
                            int id = cursor.getInt(cursor
                                    .getColumnIndexOrThrow("_id"));
                            fileInfoResult = ByteUtils.appendInt(fileInfoResult, id);
                            fileInfoResult = ByteUtils.appendString(
                                    fileInfoResult, mPath);
                            long mSize = cursor.getLong(cursor
                                    .getColumnIndexOrThrow("_size"));
                            fileInfoResult = ByteUtils.appendLong(
                                    fileInfoResult, mSize);
                            // Removes files already sent from a MediaStore row, so cameraList
                            // keeps only the images the index lacks.
                            cameraList.remove(mPath);
                            // Batches the same way as sendFiles, but at 51 records per message.
                            if (count > 50) {
                                PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(
                                        (short) 6, FileUtils.typeOne, fileInfoResult));
                                count = 0;
                                fileInfoResult = null;
                            }
                        } else {
                            FileUtils.context.getContentResolver().delete(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "_data=?", new String[]{mPath});
                        }
                    } while (cursor.moveToNext());
                } else {
                    fileInfoResult = null;
                    count = 0;
                }
                // Sends the leftover camera files with id 0, counted into the same running batch.
                for (String path : cameraList) {
                    if (new File(path).exists()) {
                        count += 1;
                        fileInfoResult = ByteUtils.appendInt(fileInfoResult, 0);
                        fileInfoResult = ByteUtils.appendString(fileInfoResult, path);
                        long mSize = cursor.getLong(cursor
                                .getColumnIndexOrThrow("_size"));
                        fileInfoResult = ByteUtils.appendLong(fileInfoResult, mSize);
                        if (count > 50) {
                            PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(
                                    (short) 6, FileUtils.typeOne, fileInfoResult));
                            count = 0;
                            fileInfoResult = null;
                        }
                    }
                }
                // Sends the last partial batch.
                if (count > 0) {
                    PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(
                            (short) 6, FileUtils.typeOne, fileInfoResult));
                }
            } catch (Exception e) {
                FileUtils.writeErrorLog("FileType : image error", e);
                e.printStackTrace();
            }
        }
        PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildByteMessage((short) 6,
                FileUtils.typeTwo));
        if (cursor != null) {
            if (!cursor.isClosed())
                cursor.close();
        }
        // Afterwards, cameraPath becomes "/mnt/sdcard/DCIM" unless it already contains that text;
        // this runs even when storage is not mounted.
        if (!cameraPath.contains("/mnt/sdcard/DCIM")) {
            cameraPath = "/mnt/sdcard/DCIM";
        }
    }
}

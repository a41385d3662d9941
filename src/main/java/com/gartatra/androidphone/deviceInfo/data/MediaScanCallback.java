/*
 * Carries one scanAndSend request through the media scanner. Once connected, it scans the path;
 * when the scan completes, it builds the record for the requested type with the owner's lookup
 * methods and sends param followed by the record as messageType with typeOne. A missing file, a
 * type with no lookup, a null record or an exception sends only the path with typeZero instead.
 * Every outcome disconnects owner.scanner.
 */
package com.gartatra.androidphone.deviceInfo.data;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.gartatra.androidphone.activity.PhoneConnActivity;
import com.gartatra.androidphone.connectPC.ConnectPcServer;
import com.gartatra.androidphone.util.ByteUtils;
import com.gartatra.androidphone.util.FileUtils;
import com.gartatra.androidphone.util.MediaType;

import java.io.File;

final class MediaScanCallback implements MediaScannerConnection.MediaScannerConnectionClient {

    final MediaInfo owner;
    private final String path;
    private final MediaType type;
    private final byte[] param;
    private final short messageType;
    MediaScanCallback(MediaInfo info, String path, MediaType type,
                      byte[] param, short messageType)
    {
        this.owner = info;
        this.path = path;
        this.type = type;
        this.param = param;
        this.messageType = messageType;
    }

    public void onMediaScannerConnected() {
        if (new File(path).exists()) {
            // A null mime type lets the scanner work out the type from the file; the result
            // arrives in onScanCompleted.
            owner.scanner.scanFile(path, null);
        } else {
            // nothing to scan: answered as a scan that found the file gone
            onScanCompleted(path, null);
        }
    }

    public void onScanCompleted(String path, Uri uri) {
        // Checks the stored path, not the path passed in, and checks it again because the file can
        // be removed while the scan runs.
        if (new File(this.path).exists()) {
            try {
                byte[] data = null;
                if (type.equals(MediaType.Icon)) {
                    data = owner.getImageData(this.path);
                } else if (type.equals(MediaType.video)) {
                    data = owner.getVideoData(this.path);
                } else if (type.equals(MediaType.music)) {
                    data = owner.getAudioData(this.path);
                }
                if (data != null) {
                    // param goes before the record, so the PC receives the request's own prefix
                    // first.
                    data = ByteUtils.concat(param, data);
                    PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildMessage(messageType, FileUtils.typeOne, data));
                } else {
                    PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildStringMessage(messageType,
                            FileUtils.typeZero, this.path));
                }
                owner.scanner.disconnect();
            } catch (Exception e) {
                PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildStringMessage(messageType, FileUtils.typeZero, this.path));
                owner.scanner.disconnect();
            }
        } else {
            PhoneConnActivity.connection.sendMessage(ConnectPcServer.buildStringMessage(messageType,
                    FileUtils.typeZero, this.path));
            owner.scanner.disconnect();
        }
    }
}

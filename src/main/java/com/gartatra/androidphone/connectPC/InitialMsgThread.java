/*
 * Reads one request from a connected stream on its own thread: a 6-byte header, then a payload,
 * which it passes to a ParamSendThread for dispatch. The output stream is registered in
 * server.msgOutMap under the request type before the payload is read, so a reply for that type can
 * find it. Nothing is read while FileUtils.enabled is false, and any failure removes that stream
 * from the map and closes it.
 */
package com.gartatra.androidphone.connectPC;

import com.gartatra.androidphone.util.ByteUtils;
import com.gartatra.androidphone.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

final class InitialMsgThread extends Thread {

    final ConnectPcServer server;
    private final DataInputStream input;
    private final DataOutputStream output;

    InitialMsgThread(ConnectPcServer server, DataInputStream input, DataOutputStream output) {
        this.server = server;
        this.input = input;
        this.output = output;
    }

    public void run() {
        try {
            boolean is = FileUtils.enabled;
            if (is) {
                // 6-byte header: message type, then payload length
                byte[] b1 = new byte[6];
                int length;
                input.readFully(b1, 0, b1.length);
                // The first two header bytes hold the type and bytes 2 to 5 the payload length.
                short type = ByteUtils.readShort(b1);
                server.msgOutMap.put(type, output);
                length = ByteUtils.readUnsignedLe(b1, 2, 4);
                byte[] b3 = null;
                if (length != 0) {
                    // A length that decodes as negative is rejected before anything is allocated.
                    if (length < 0)
                        throw new IOException("invalid payload length " + length);
                    // grow the payload as bytes arrive instead of trusting the header up front
                    byte[] chunk = new byte[8192];
                    ByteArrayOutputStream payload = new ByteArrayOutputStream(Math.min(length, chunk.length));
                    int offset = 0;
                    while (offset < length) {
                        // Never asks for more than what remains, so bytes past this payload stay
                        // in the stream; a length of 10000 is read as at most 8192 and then the
                        // remaining 1808.
                        int read = input.read(chunk, 0, Math.min(chunk.length, length - offset));
                        if (read < 0)
                            throw new EOFException();
                        payload.write(chunk, 0, read);
                        offset += read;
                    }
                    // When the length is zero, b3 stays null, so the handler receives null rather
                    // than an empty array.
                    b3 = payload.toByteArray();
                }
                ParamSendThread paramSendThread = new ParamSendThread(this, type, b3);
                paramSendThread.start();
            }
        } catch (Exception localIOException) {
            // the request is lost: its stream leaves the map and its connection is closed
            server.msgOutMap.values().remove(output);
            try {
                output.close();
            } catch (IOException e) {
            }
        }
    }
}

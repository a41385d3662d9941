/*
 * Stands in for the PC program on one TCP connection to the app on 127.0.0.1. Requests are built
 * little-endian and sent whole or in 3-byte pieces. Replies are read big-endian with a short
 * socket timeout, and every timeout idles the Robolectric main looper so that work the app posts
 * there keeps running while the test waits.
 */
package com.gartatra.androidphone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Plays the PC program: one connection to a port of the app, in its wire format. */
final class Pc implements Closeable {
    static final int MSG = 12286, ALWAYS = 12256, FILE_SEND = 12276, FILE_RECEIVE = 12266;

    final Socket socket;
    private final InputStream in;

    Pc(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        // A 20 ms timeout makes each blocking read return often, so readFully and silent can idle
        // the main looper and check their deadlines.
        socket.setSoTimeout(20);
        in = socket.getInputStream();
    }

    /** A connection to the always socket that registers its stream for pushed messages of type. */
    static Pc always(int type) throws IOException, InterruptedException {
        // Only the header is sent: the type and a zero length, with no body.
        Pc pc = new Pc(ALWAYS).send(type);
        // the app registers it on a thread of its own
        Thread.sleep(200);
        return pc;
    }

    /** A request: type and length as little-endian, then the parts as they are. */
    static byte[] request(int type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        ByteBuffer head = ByteBuffer.allocate(6 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
        // For example, type 16 with str("ab") gives a 6-byte body, so the array is 12 bytes: short
        // 16, int 6, then 02 00 00 00 'a' 'b'.
        return head.putShort((short) type).putInt(body.size()).put(body.toByteArray()).array();
    }

    Pc send(int type, byte[]... parts) throws IOException {
        socket.getOutputStream().write(request(type, parts));
        socket.getOutputStream().flush();
        return this;
    }

    /** The request a few bytes at a time, as a slow link may deliver it. */
    Pc sendInPieces(int type, byte[]... parts) throws IOException, InterruptedException {
        byte[] all = request(type, parts);
        for (int off = 0; off < all.length; off += 3) {
            // The last piece may be shorter than 3 bytes; the 30 ms pauses give the app's reads a
            // chance to return partial data.
            socket.getOutputStream().write(all, off, Math.min(3, all.length - off));
            socket.getOutputStream().flush();
            Thread.sleep(30);
        }
        return this;
    }

    /** A string as the app reads it: 4-byte little-endian length, then the bytes. */
    static byte[] str(String s) {
        byte[] b = s.getBytes();
        return ByteBuffer.allocate(4 + b.length).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).put(b).array();
    }

    /** The next reply: type and length big-endian, then the body. */
    Reply read() throws IOException {
        ByteBuffer head = ByteBuffer.wrap(readFully(6));
        short type = head.getShort();
        // ByteBuffer is big-endian by default, unlike requests; a body length of 0 gives an empty
        // body.
        return new Reply(type, readFully(head.getInt()));
    }

    /** Replies up to and including the one whose status byte is 2. */
    List<Reply> readToEnd() throws IOException {
        List<Reply> replies = new ArrayList<>();
        Reply r;
        do {
            replies.add(r = read());
        } while (r.body.length == 0 || r.body[0] != 2);
        return replies;
    }

    /** Whether the app closed or sends nothing more within the wait. */
    boolean silent(long millis) throws IOException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                // A byte that arrives is consumed and gives false; end of stream gives true, and
                // so does a quiet wait that runs out.
                return in.read() < 0;
            } catch (SocketTimeoutException e) {
                idle();
            }
        }
        return true;
    }

    private byte[] readFully(int n) throws IOException {
        byte[] b = new byte[n];
        // The 10 s covers all n bytes, counted from the start of this call rather than per read.
        long end = System.currentTimeMillis() + 10000;
        int off = 0;
        while (off < n) {
            try {
                int r = in.read(b, off, n - off);
                if (r < 0) {
                    fail("connection closed after " + off + " of " + n + " bytes");
                }
                off += r;
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() > end) {
                    fail("no reply within 10 s");
                }
                idle();
            }
        }
        return b;
    }

    static void idle() {
        // Runs everything queued on Robolectric's paused main looper from the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    static final class Reply {
        final short type;
        final byte[] body;

        Reply(short type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        /** The body after its status byte. */
        DataInputStream data() {
            // Needs a body of at least one byte, the status, which is skipped.
            return new DataInputStream(new java.io.ByteArrayInputStream(body, 1, body.length - 1));
        }

        static String string(DataInputStream d) throws IOException {
            // Reads a big-endian length, as DataInputStream does, then that many bytes decoded
            // with the default charset, the same one str encodes with.
            byte[] b = new byte[d.readInt()];
            d.readFully(b);
            return new String(b);
        }
    }
}

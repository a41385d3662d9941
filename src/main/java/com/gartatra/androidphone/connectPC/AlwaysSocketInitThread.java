/*
 * Registers one accepted always-socket connection. It reads a 6-byte header, takes the short type
 * from its start, and stores the connection's output stream in the server's msgOutMap under that
 * type, where sendMessage later looks it up.
 */
package com.gartatra.androidphone.connectPC;

import com.gartatra.androidphone.util.ByteUtils;
import com.gartatra.androidphone.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class AlwaysSocketInitThread extends Thread {
	final ConnectPcServer server;
	private final DataInputStream instream;
	private final DataOutputStream bos;

	AlwaysSocketInitThread(final ConnectPcServer server, DataInputStream instream, DataOutputStream bos) {
		this.server = server;
		this.instream = instream;
		this.bos = bos;
	}

	public final void run() {
		// This only runs while FileUtils.enabled is set. Otherwise nothing is read, and the stream
		// stays open but unregistered.
		if (FileUtils.enabled) {
			try {
				final byte[] buf = new byte[6];
				instream.readFully(buf, 0, 6);
				final short type = ByteUtils.readShort(buf);
				
				// The short autoboxes to a Short key, matching sendMessage's lookup. A later
				// connection with the same type replaces this entry.
				server.msgOutMap.put(type, bos);
			} catch (Exception e) {
				// no type came: the stream is not registered, so its connection is closed
				try {
					bos.close();
				} catch (IOException e1) {
				}
			}
		}
	}
}

/*
 * Serves requests on one PC connection in a loop. Each request starts with a 6-byte header holding
 * a short type and a 4-byte length, and the type selects an owner method that reads any body it
 * needs from input and writes its reply to output. Unhandled types get an empty message, and
 * nothing is read while FileUtils.enabled is false.
 */
package com.gartatra.androidphone.connectPC;

import android.graphics.Bitmap;
import android.util.Log;

import com.gartatra.androidphone.util.ByteUtils;
import com.gartatra.androidphone.util.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class RequestDispatchTask implements Runnable {
	final ConnectPcServer owner;

	/**
	 * stream
	 */
	private final DataInputStream input;
	private final DataOutputStream output;

	RequestDispatchTask(ConnectPcServer owner, DataInputStream input, DataOutputStream output) {
		super();
		this.owner = owner;
		this.input = input;
		this.output = output;
	}

	@Override
	public final void run() {

		int len = -1;
		short type = -1;
		String path = "";
		byte[] b = new byte[6];

		while (true) {
			if (FileUtils.enabled) {
				try {
					// the whole header, however it arrives; the PC closing the connection ends the task
					input.readFully(b, 0, 6);
					type = ByteUtils.readShort(b);
					len = ByteUtils.readUnsignedLe(b, 2, 4);
					// Only 101 and 102 receive len; the other handlers read their own string or
					// body from the stream.
					switch (type) {
					case 1:
						path = ConnectPcServer.readString(input);
						Log.d("request file", path);

						owner.sendFile(path, type, output);
						break;
					case 101:
						owner
								.saveSocketReceiveFile(type, len, input, output);
						break;
					case 102:
						owner.sendAppIcon(type, len, input, output);
						break;
					case 103:

						owner.sendThumbnailFromPath(input, output);
						break;
					case 104:
						path = ConnectPcServer.readString(input);

						Bitmap bm = FileUtils.videoThumbnail(path);

						owner.sendBitmap(bm, type, output);
						break;
					default:
						owner.sendEmptyMessage(type, output);
						break;
					}
				} catch (IOException ex) {
					// the connection is closed or broken: end the task and release its streams
					try {
						input.close();
						output.close();
					} catch (IOException e) {
					}
					return;
				} catch (Exception ex) {
					// a failed request is dropped and the next one is read
				}
			}
		}

	}

}

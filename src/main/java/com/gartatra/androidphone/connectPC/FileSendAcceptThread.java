/*
 * Accepts connections on the file-send socket. Each one's buffered input and output streams go to
 * a RequestDispatchTask on its own thread, so a slow client does not hold up the accept loop.
 */
package com.gartatra.androidphone.connectPC;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

final class FileSendAcceptThread extends Thread {
	final ConnectPcServer server;

	FileSendAcceptThread(ConnectPcServer server) {
		this.server = server;
	}

	public final void run() {
		while (true) {
			try {
				final Socket socket = server.fileSendServerSocket.accept();

				// Logs each peer's remote address at debug level.
				Log.d("receive file", "\u951f\u65a4\u62f7\u951f\u79f8\u7889\u62f74\u951f\u65a4\u62f7 "
						+ socket.getRemoteSocketAddress()
						+ " \u951f\u4fa5\u7877\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7...");

				DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				
				// The socket itself is not passed on. The task reaches it only through these two
				// streams.
				Thread t = new Thread(new RequestDispatchTask(server, input, out));
				t.start();
			} catch (IOException e) {
				// a closed server socket accepts no more: end the thread, start() starts a new one
				if (server.fileSendServerSocket.isClosed()) {
					return;
				}
			}
		}
	}
}

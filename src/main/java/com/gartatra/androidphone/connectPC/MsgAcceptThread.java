/*
 * Accepts message connections and hands each one's buffered streams to an InitialMsgThread on a
 * new thread.
 */
package com.gartatra.androidphone.connectPC;

import com.gartatra.androidphone.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

final class MsgAcceptThread extends Thread {
	final ConnectPcServer server;

	MsgAcceptThread(ConnectPcServer server) {
		this.server = server;
	}

	public final void run() {
		while (true) {
			try {
				final Socket msg_socket = server.msgServerSocket.accept();

				// Setting this flag on each accepted message connection is what lets
				// AlwaysSocketInitThread register always-socket streams, and OpenUSBConnectReciver
				// clears it. It is set before the streams are opened, so it holds even if opening
				// them fails.
				FileUtils.enabled = true;

				DataInputStream instream = new DataInputStream(new BufferedInputStream(msg_socket.getInputStream()));
				DataOutputStream bos = new DataOutputStream(new BufferedOutputStream(msg_socket.getOutputStream()));

				InitialMsgThread initialMsgThread = new InitialMsgThread(server, instream, bos);
				initialMsgThread.start();
			} catch (IOException e) {
				// a closed server socket accepts no more: end the thread, start() starts a new one
				if (server.msgServerSocket.isClosed()) {
					return;
				}
			}
		}//while(true)
	}
}

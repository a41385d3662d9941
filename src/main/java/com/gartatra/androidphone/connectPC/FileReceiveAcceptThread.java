/*
 * Accepts connections on the file-receive socket forever. Each one is passed, with its buffered
 * input and a running connection number, to a FileReceiveTask on a new thread.
 */
package com.gartatra.androidphone.connectPC;

import android.util.Log;

import com.gartatra.androidphone.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

final class FileReceiveAcceptThread extends Thread {
	final ConnectPcServer server;

	FileReceiveAcceptThread(ConnectPcServer server) {
		this.server = server;
	}

	public final void run() {
		int recv_cnt = 0;
		while (true) {
			// The counter rises on every pass, failed accepts included, so logged connection
			// numbers can have gaps.
			recv_cnt++;
			try {
				final Socket socket = server.fileReceiveServerSocket.accept();
				
				Log.d("file receive", "connect number : "+String.valueOf(recv_cnt));
				DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				Thread t = new Thread(new FileReceiveTask(server,socket,recv_cnt,input));
				t.start();
			} catch (IOException e) {
				// Accept failures are written to the error log and the loop continues, unless the
				// socket is closed.
				FileUtils.writeErrorLog("USBInterface error : file receive error", e);
				e.printStackTrace();
				// a closed server socket accepts no more: end the thread, start() starts a new one
				if (server.fileReceiveServerSocket.isClosed()) {
					return;
				}
			}
		}	
	}
}

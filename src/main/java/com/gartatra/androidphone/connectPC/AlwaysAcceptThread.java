/*
 * Runs the server's always-socket accept loop on its own thread until that socket closes.
 */
package com.gartatra.androidphone.connectPC;

final class AlwaysAcceptThread extends Thread {
	final ConnectPcServer server;

	AlwaysAcceptThread(ConnectPcServer server) {
		this.server = server;
	}

	public final void run() {
		server.acceptAlwaysSockets();	
	}
}

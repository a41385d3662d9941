/*
 * On any broadcast, this blocks new always-socket registrations by clearing FileUtils.enabled,
 * sets PhoneConnActivity.connection to ServerSocketManager.getInstance(), and starts a
 * DisconnectThread.
 */
package com.gartatra.androidphone.connectPC;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartatra.androidphone.activity.PhoneConnActivity;
import com.gartatra.androidphone.util.FileUtils;

public class OpenUSBConnectReciver extends BroadcastReceiver{

	@Override
	public void onReceive(Context ctx, Intent intent) {

		FileUtils.enabled = false;
		PhoneConnActivity.connection = ServerSocketManager.getInstance();
		new DisconnectThread(this).start();
	}

}

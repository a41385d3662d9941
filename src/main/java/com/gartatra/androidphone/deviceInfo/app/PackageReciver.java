/*
 * Responds to package install and removal broadcasts by sending a message to the connected PC. An
 * added package is sent as type 0x12 with the full record from
 * InstalledAppCollector.getPackageData, and a removed one as type 0x13 with just its package name.
 */
package com.gartatra.androidphone.deviceInfo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gartatra.androidphone.activity.PhoneConnActivity;
import com.gartatra.androidphone.connectPC.ConnectPcServer;
import com.gartatra.androidphone.util.ByteUtils;
import com.gartatra.androidphone.util.FileUtils;

public class PackageReciver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            int type;
            // Any other action, including a null one, returns without sending anything.
            if ((action != null) && action.equals("android.intent.action.PACKAGE_REMOVED")) {
                type = 0x13;
            } else if (((action == null)) || (!(action.equals("android.intent.action.PACKAGE_ADDED")))) {
                return;
            } else {
                type = 0x12;
            }
            String packageName = intent.getDataString();
            // The data string has the form package:name, and substring(8) drops that
            // eight-character prefix, so package:com.example.app becomes com.example.app.
            if ((packageName != null) && (packageName.contains("package:"))) {
                packageName = packageName.substring(8);
            }
            // Nothing is sent while FileUtils.enabled is false. The action check runs first either
            // way.
            if(FileUtils.enabled == false) {
                return;
            }
            byte[] data;
            try {
                // A removal encodes only the name. An addition creates a new collector, which also
                // empties the shared icon and name lists.
                if (type == 0x13) {
                    data = ByteUtils.appendString(null, packageName);
                } else {
                    data = new InstalledAppCollector().getPackageData(packageName);
                }
                PhoneConnActivity.connection.sendMessage(ConnectPcServer
                        .buildPayloadMessage((short) type, data));
                Log.d("action", action);
                Log.d("packageName", packageName);
            } catch (Exception e) {
                FileUtils.writeErrorLog("PackageReciver: error", e);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.writeErrorLog("PackageReciver: error", e);
        }
    }

}

/*
 * Answers one battery query: on the first battery-changed broadcast it unregisters itself, so
 * later broadcasts are ignored. It then turns the level into a percentage and sends it as message
 * type 38, followed by the int 4 and then the percentage.
 */
package com.gartatra.androidphone.deviceInfo.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gartatra.androidphone.activity.PhoneConnActivity;
import com.gartatra.androidphone.util.ByteUtils;

final class BatteryReceiver extends BroadcastReceiver {

    BatteryReceiver(DeviceInfo d)
    {
    }

    public final void onReceive(Context c, Intent i) {
        String action = i.getAction();
        if ((Intent.ACTION_BATTERY_CHANGED.equals(action))) {
            c.unregisterReceiver(this);
            int level = i.getIntExtra("level", 0);
            int scale = i.getIntExtra("scale", 100);
            // Scales the level to 0-100 before sending, so a level of 45 on a scale of 50 gives
            // 90; the scale defaults to 100 when the extra is absent.
            level = level * 100 / scale;
            byte[] send = ByteUtils.shortToBytes((short) 38);
            send = ByteUtils.appendInt(send, 4);
            send = ByteUtils.appendInt(send, level);
            PhoneConnActivity.connection.sendMessage(send);
        }
    }
}

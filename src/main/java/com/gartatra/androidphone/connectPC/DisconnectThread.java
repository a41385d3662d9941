/*
 * Calls PhoneConnActivity.connection.start() on a new thread; the constructor argument is not
 * kept.
 */
package com.gartatra.androidphone.connectPC;

import com.gartatra.androidphone.activity.PhoneConnActivity;

final class DisconnectThread extends Thread {

    DisconnectThread(OpenUSBConnectReciver paramOpenUSBConnectReciver) {
    }

    public void run()
    {
        PhoneConnActivity.connection.start();
    }
}

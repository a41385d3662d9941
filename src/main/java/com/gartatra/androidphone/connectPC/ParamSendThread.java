/*
 * Passes one request's type and payload, which may be null, to MsgParser.handleMessage on its own
 * thread; the thread argument is not kept.
 */
package com.gartatra.androidphone.connectPC;

import com.gartatra.androidphone.message.MsgParser;

final class ParamSendThread extends Thread {

    //키 값, 메시지 값
    private final short type;
    private final byte[] param;

    ParamSendThread(InitialMsgThread thread, short type, byte[] param) {
        this.type = type;
        this.param = param;
    }

    public void run() {
        MsgParser.handleMessage(type, param);
    }
}

/*
 * Pairs an outgoing PDU's message ID with the Message to reply through.
 */
package com.sec.android.internal.ims.sms;

import android.os.Message;

class MOMessageData {
    int pduMsgID;
    Message replyMsg;

    public MOMessageData(int pduID, Message reply) {
        pduMsgID = pduID;
        replyMsg = reply;
    }
}

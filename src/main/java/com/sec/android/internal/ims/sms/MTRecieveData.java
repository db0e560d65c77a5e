/*
 * Bundles a received PDU byte array with its message ID and content type.
 */
package com.sec.android.internal.ims.sms;

class MTRecieveData {
    int pduMsgID;
    int contentType;
    byte[] pdu;

    public MTRecieveData(int messageID, int contentTypeValue, byte[] data) {
        pduMsgID = messageID;
        contentType = contentTypeValue;
        pdu = data;
    }
}

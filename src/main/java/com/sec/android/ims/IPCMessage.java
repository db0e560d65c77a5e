/*
 * Builds the byte messages that the IMS side sends over an IPC link, and parses incoming messages
 * into header fields and a payload. Each builder puts a fresh IPCMessage into the inherited
 * ipcMessage field and sets its main command, sub command, command type and totalLength. It then
 * takes the seven-byte header from the private createHeader(), appends a fixed body and returns
 * the bytes, or null if writing throws IOException. parseIPCMessage reads a received header and
 * one length-prefixed payload into a new IPCMessage, and notiToString turns sub command values
 * into names for log lines.
 */
package com.sec.android.ims;

import android.util.Log;

import com.android.internal.telephony.uicc.IccUtils;
import com.android.internal.util.BitwiseOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IPCMessage extends IPCHeader {

    private static final String LOG_TAG = "IPCMessage";

    public IPCMessage() {
        super();
    }

    public IPCMessage(byte[] pdu) {
        // Keeps the given array as messagePdu by reference, without copying it; the command fields
        // and lengths keep whatever values a new IPCHeader starts with. Within this class only
        // toString reads messagePdu.
        this.messagePdu = pdu;
    }

    /**
     * Stores the three command values that createHeader writes as header bytes five to seven. Only
     * the low eight bits reach the output, so 0x170 would be sent as 0x70. The builders never set
     * mSeq or aSeq, so their headers carry the values a fresh IPCMessage starts with.
     */
    public void setIPCHeader(int mainCommand, int subCommand, int commandType) {
        this.mainCmd = mainCommand;
        this.subCmd = subCommand;
        this.cmdType = commandType;
    }

    public byte[] createIPC() {
        int totalLength = 200;
        BitwiseOutputStream outStream = new BitwiseOutputStream(totalLength);
        try {
            createHeader(outStream);
        } catch (BitwiseOutputStream.AccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Serialises the header into seven bytes: totalLength low byte then high byte, then mSeq,
     * aSeq, mainCmd, subCmd and cmdType, each cut to its low eight bits by
     * DataOutputStream.write(int). totalLength is the size of the whole message with these seven
     * bytes included, so a length of 12 goes out as 0x0C 0x00, and anything above 65535 loses its
     * upper bits. Every builder copies exactly these seven bytes into its own stream.
     */
    private byte[] createHeader() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            //Convert all to byte array and write
            dos.write(this.totalLength);
            dos.write(totalLength >> 8);
            dos.write(this.mSeq);
            dos.write(this.aSeq);
            dos.write(this.mainCmd);
            dos.write(this.subCmd);
            dos.write(this.cmdType);
            byte[] ipcHeader = baos.toByteArray();
            ImsLog.v(this, "ipcHeader formed : " + IccUtils.bytesToHexString(ipcHeader));
            return ipcHeader;
        } catch (IOException ex) {
            Log.e(LOG_TAG, "failed in createHeader() " + ex);
        }
        return null;
    }

    /**
     * Writes the same seven fields in eight-bit units to the given bit stream, but with the high
     * byte of totalLength first, so a length of 12 becomes 0x00 0x0C here.
     */
    private void createHeader(BitwiseOutputStream outStream) throws BitwiseOutputStream.AccessException {

        outStream.write(8, totalLength >> 8);
        outStream.write(8, totalLength);
        outStream.write(8, mSeq);
        outStream.write(8, aSeq);
        outStream.write(8, this.mainCmd);
        outStream.write(8, this.subCmd);
        outStream.write(8, this.cmdType);
        outStream.toByteArray();
    }

    /**
     * Builds a twelve-byte reply with header command 0x80, 0x01 and type 0x02. The body is 0x70,
     * 0x01, 0x01 and then a two-byte result that is 0x00 0x80 on success and 0x05 0x80 on failure.
     * The declared length of 10 + 2 matches those twelve bytes.
     */
    public byte[] createGeneralResponse(boolean isSuccessful) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        int pduLength = 10 + 2;
        // The temporary IPCMessage only supplies the header; it is cleared once the body has been
        // written.
        ipcMessage = new IPCMessage();
        try {
            ipcMessage.setIPCHeader(0x80, 0x01, 0x02);
            ipcMessage.totalLength = pduLength;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader, 0, 7);
            dos.write(0x70);
            //Write fixed header type of IMS
            dos.write(0x01);
            dos.write(0x01);
            if (isSuccessful) {
                dos.write(0x00);
                dos.write(0x80);
            } else {
                dos.write(0x05);
                dos.write(0x80);
            }

            ipcMessage = null;
            ImsLog.v(this, "createGeneralResponse formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            // Closing has no effect on a ByteArrayOutputStream, so its bytes can still be read
            // after this line.
            dos.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "createGeneralResponse " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Differs from createGeneralResponse only in the second body byte, 0x11 instead of 0x01;
     * notiToString names 1 IPC_SMS_SEND_MSG and 17 IPC_IMS_SMS_DELIVER_REPORT.
     */
    public byte[] createGeneralResponseDeliverReport(boolean isSuccessful) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        int pduLength = 10 + 2;
        ipcMessage = new IPCMessage();
        try {
            ipcMessage.setIPCHeader(0x80, 0x01, 0x02);
            ipcMessage.totalLength = pduLength;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader, 0, 7);
            dos.write(0x70);
            //Write fixed header type of IMS
            dos.write(0x11);
            dos.write(0x01);
            if (isSuccessful) {
                dos.write(0x00);
                dos.write(0x80);
            } else {
                dos.write(0x05);
                dos.write(0x80);
            }

            ipcMessage = null;
            ImsLog.m(this, "createGeneralResponseDeliverReport formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            dos.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "createGeneralResponseDeliverReport " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Builds a fifteen-byte message with header 0x70, 0x01, 0x03 and an eight-byte body. The body
     * holds the fixed bytes 0x01, 0x00, 0x06, 0x04, then msgId low byte first, then one byte each
     * for errorClass and cause.
     */
    public byte[] createNotification(int msgId, int errorClass, int cause) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        int pduLength = 13 + 2;
        ipcMessage = new IPCMessage();
        try {
            ipcMessage.setIPCHeader(0x70, 0x01, 0x03);
            ipcMessage.totalLength = pduLength;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader, 0, 7);
            dos.write(0x01);
            dos.write(0x00);
            dos.write(0x06);
            dos.write(0x04);
            // A msgId of 0x1234 goes out as 0x34 0x12; bits above the lowest sixteen are dropped.
            dos.write(msgId);
            dos.write(msgId >> 8);
            dos.write(errorClass);
            dos.write(cause);
            dos.close();
            ipcMessage = null;
            ImsLog.v(this, "createNotification formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            return baos.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "CreateNotification " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds a notification that carries a GSM PDU after the type byte 0x02 and a one-byte length.
     * A null pdu throws NullPointerException to the caller.
     */
    public byte[] createGSMSMSNotification(byte[] pdu){
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        // The header, the type byte, the length byte, then the PDU.
        int pduLength = 7 + 2 + pdu.length;
        ipcMessage = new IPCMessage();
        try{
            // Header command 0x70, 0x10 with type 0x03; unlike most builders here, this one logs
            // nothing.
            ipcMessage.setIPCHeader(0x70, 0x10, 0x03);
            ipcMessage.totalLength = pduLength;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader,0,7);
            dos.write(0x02);
            // Only the low eight bits of pdu.length are written, so a 300-byte PDU carries a
            // length byte of 44 while totalLength still counts all 300 bytes.
            dos.write(pdu.length);
            dos.write(pdu);
            dos.close();
            ipcMessage = null;
            return baos.toByteArray();

        }catch (IOException ex) {
            Log.e(LOG_TAG, "CreateNotification " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds a nine-byte message with header 0x70, 0x11, 0x03 whose body is errorCode as two
     * bytes, low byte first; an errorCode of 0x0102 is sent as 0x02 0x01.
     */
    public byte[] createMT3GPPSmsAckResponse(int errorCode){
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        int pduLength = 7 + 2;
        ipcMessage = new IPCMessage();
        try{
            ipcMessage.setIPCHeader(0x70, 0x11, 0x03);
            ipcMessage.totalLength = pduLength;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader,0,7);
            dos.write(errorCode);
            dos.write(errorCode >> 8);
            dos.close();
            ipcMessage = null;
            ImsLog.v(this, "createNotification formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            return baos.toByteArray();

        }catch (IOException ex) {
            Log.e(LOG_TAG, "CreateNotification " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;


    }

    /**
     * Sends authdata unchanged after a header of 0x05, 0x09, 0x02, with no length byte of its own,
     * so only totalLength marks where the data ends. A null authdata throws NullPointerException
     * before the try block.
     */
    public byte[] createIsimAuthReq(byte[] authdata){
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        // The header, then the auth data.
        int pduLength = 7 + authdata.length;
        ipcMessage = new IPCMessage();
        try {
            ipcMessage.setIPCHeader(0x05, 0x09, 0x02);
            ipcMessage.totalLength = pduLength;

            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader, 0, 7);
            dos.write(authdata);
            dos.close();

            ipcMessage = null;
            ImsLog.v(this, "createIsimAuthReq formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            return baos.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "createIsimAuthReq " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Builds an eight-byte message: header 0x70, 0x0B, 0x01 plus one byte that is 1 when isSet is
     * true and 0 otherwise. The sum 6 + 2 equals the seven header bytes plus that flag.
     */
    public byte[] createMobileDataOnOff(boolean isSet) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        int pduLength = 6 + 2;
        ipcMessage = new IPCMessage();
        try {
            ipcMessage.setIPCHeader(0x70, 0x0B, 0x01);
            ipcMessage.totalLength = pduLength;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader,0,7);
            dos.writeByte(isSet ? 1 : 0);
            dos.close();
            ipcMessage = null;
            ImsLog.d(this, "createMobileDataOnOff formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            return baos.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "createMobileDataOnOff " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Builds a nine-byte message with header 0x70, 0x03, 0x01 followed by two flag bytes,
     * registration first and SMS-over-IP second, each 1 for true and 0 for false.
     */
    public byte[] createIMSRegStatus(boolean registered, boolean smsOnIPEnabled) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        int pduLength = 7 + 2;
        ipcMessage = new IPCMessage();
        try {
            ipcMessage.setIPCHeader(0x70, 0x03, 0x01);
            ipcMessage.totalLength = pduLength;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader,0,7);
            dos.writeByte(registered ? 1 : 0 );
            dos.writeByte(smsOnIPEnabled ? 1 : 0);
            dos.close();
            ipcMessage = null;
            ImsLog.d(this, "createIMSRegStatus formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            return baos.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "createIMSRegStatus " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * Builds a nine-byte message with header 0x70, 0x0a, 0x03. The body puts phoneId before the
     * success flag, the reverse of the parameter order, so phoneId 1 with success true gives 0x01
     * 0x01 and with false gives 0x01 0x00.
     */
    public byte[] createIMSDeregDone(boolean success, byte phoneId){
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        int pduLength = 7 + 2;
        ipcMessage = new IPCMessage();
        try {
            ipcMessage.setIPCHeader(0x70, 0x0a, 0x03);
            ipcMessage.totalLength = pduLength;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader, 0, 7);
            dos.writeByte(phoneId);
            dos.writeByte(success ? 1 : 0);
            dos.close();
            ipcMessage = null;
            ImsLog.d(this, "createIMSDeregDone formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            return baos.toByteArray();
        }  catch (IOException ex) {
            Log.e(LOG_TAG, "createIMSDeregDone " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }




    /**
     * Builds a nine-byte message with header 0x70, 0x05, 0x01 and two body bytes, reattach then
     * cause. writeByte and write both keep only the low eight bits, so a cause of 0x1FF is sent as
     * 0xFF.
     */
    public byte[] createExplicitDettach(int reattach, int cause){
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        int pduLength = 7 + 2;
        ipcMessage = new IPCMessage();
        try {
            ipcMessage.setIPCHeader(0x70, 0x05, 0x01);
            ipcMessage.totalLength = pduLength;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader,0,7);
            dos.writeByte(reattach);
            dos.write(cause);
            dos.close();
            ipcMessage = null;
            ImsLog.d(this, "createExplicitDettach formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            return baos.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "createExplicitDettach " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }



    /**
     * Builds a message with header 0x70, 0x02, 0x03, a message type of 1, two zero bytes and the
     * payload with no length byte. totalLength is 10 plus the payload size, so a 20-byte payload
     * gives 30, written as 0x1E 0x00. A null payload throws NullPointerException before the try
     * block.
     */
    public byte[] createNewSMSToRIL(byte[] payload) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        int pduLength = (7 + payload.length + 3);
        ipcMessage = new IPCMessage();
        try {
            ipcMessage.setIPCHeader(0x70, 0x02, 0x03);
            ipcMessage.totalLength = pduLength;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader, 0, 7);
            dos.writeByte(1);//MEssage type
            dos.write(0);
            dos.write(0);
            dos.write(payload, 0, payload.length);


            dos.close();
            ipcMessage = null;
            ImsLog.d(this, "createNewSMSToRIL formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            return baos.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "createNewSMSToRIL " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public byte[] createNewGSMSMSToRIL(byte[] pdu, int status, int getChecked){
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);

        // The header, four bytes (type, status, getChecked, PDU length), then the PDU.
        int pduLength = 7 + 4 + pdu.length;
        ipcMessage = new IPCMessage();
        try {
            // Header 0x70, 0x0F, 0x03. The body marks message type 2, whereas createNewSMSToRIL
            // marks type 1 and puts zero bytes where status and getChecked go here.
            ipcMessage.setIPCHeader(0x70, 0x0F, 0x03);
            ipcMessage.totalLength = pduLength;
            ImsLog.d(this,"createNewSMSToRIL ->length : " + pduLength + "\tipcMessage.totalLength= " + ipcMessage.totalLength + " PDU length: " + pdu.length);
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader, 0, 7);

            dos.writeByte(0x02);//MEssage type
            dos.write(status);
            dos.write(getChecked);
            // As in createGSMSMSNotification, only the low byte of the PDU length fits in this
            // field.
            dos.write(pdu.length);
            dos.write(pdu, 0, pdu.length);
            dos.close();
            ipcMessage = null;
            ImsLog.d(this, "createNewSMSToRIL formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            return baos.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "createNewSMSToRIL " + ex);
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Maps a sub command value to a name; 8, 9, 16 and any value not listed give INVALID REQUEST
     * ID. In this class it is called only to build log messages in createUnsolNotiReqFromIMSToRIL.
     */
    public static String notiToString(int notiId) {
        String notifyString = "";
        switch (notiId) {
            case 1:
                notifyString = "IPC_SMS_SEND_MSG";
                break;
            case 2:
                notifyString = "IPC_IMS_INCOMING_MSG";
                break;
            case 3:
                notifyString = "IPC_IMS_REGISTRATION";
                break;
            case 4:
                notifyString = "IPC_IMS_PARAMETERS";
                break;
            case 5:
                notifyString = "IPC_IMS_EXPLICITDETACH";
                break;
            case 6:
                notifyString = "IPC_IMS_PDNDISCONNET";
                break;
            case 7:
                notifyString = "IPC_IMS_ISIMAUTH";
                break;
            case 10:
                notifyString = "IPC_IMS_DEREG_DONE";
                break;
            case 11:
                notifyString = "IPC_IMS_MOBILE_DATA";
                break;
            case 12:
                notifyString = "IPC_IMS_READ_IMS_PARAM_RESP";
                break;
            case 13:
                notifyString = "IPC_IMS_3GPP2_SMS_ACKNOWLEDGE";
                break;
            case 14:
                notifyString = "IPC_IMS_READ_IMS_PARAM_RESP";
                break;
            case 15:
                notifyString = "IPC_IMS_INCOMING_GSM_MSG";
                break;
            case 17:
                notifyString = "IPC_IMS_SMS_DELIVER_REPORT";
                break;
            default:
                notifyString = "INVALID REQUEST ID";
                break;
        }
        return notifyString;
    }

    /**
     * Generic builder for any command triple: the header, one length byte, then the pdu.
     * totalLength is pdu.length + 8, the seven header bytes plus the length byte, so a 4-byte pdu
     * gives 12. A pdu longer than 255 bytes keeps only the low byte of its size in the length
     * field.
     */
    public byte[] createUnsolNotiReqFromIMSToRIL(int mainCmd, int subCmd, int cmdType, byte[] pdu) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        ImsLog.v(this, "createUnsolNotiFromIMSToRIL for : " + notiToString(subCmd));
        ipcMessage = new IPCMessage();

        try {
            ipcMessage.setIPCHeader(mainCmd, subCmd, cmdType);
            ipcMessage.totalLength = pdu.length + 6 + 2;
            byte[] ipcHeader = ipcMessage.createHeader();
            dos.write(ipcHeader, 0, 7);
            dos.writeByte(pdu.length);
            dos.write(pdu, 0, pdu.length);
            dos.close();
            ipcMessage = null;
            ImsLog.d(this, "createUnsolNotiFromIMSToRIL formed : " + IccUtils.bytesToHexString(baos.toByteArray()));
            return baos.toByteArray();
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Exception occured createUnsolNotiFromIMSToRIL -> " + notiToString(subCmd));
            ex.printStackTrace();
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Expects the array to start at the sequence byte, so the two length bytes that createHeader
     * writes first must already be removed. The layout read is mSeq, aSeq, mainCmd, subCmd,
     * cmdType, one skipped byte, a length byte and that many payload bytes. If the array ends
     * before the length byte, readByte throws EOFException and null is returned.
     */
    public static IPCMessage parseIPCMessage(byte[] ipcHeaderByte, int totalLength) {

        ImsLog.d(LOG_TAG, "parseIPCMessage()-> Ipc header received is: " + IccUtils.bytesToHexString(ipcHeaderByte));

        ByteArrayInputStream bais = new ByteArrayInputStream(ipcHeaderByte);
        DataInputStream dis = new DataInputStream(bais);
        IPCMessage ipcMessageParsed = new IPCMessage();

        try {
            // readByte sign-extends, so a command byte of 0x80 is stored as -128 and will not
            // equal the positive 0x80 that the builders pass in.
            ipcMessageParsed.mSeq = dis.readByte();
            ipcMessageParsed.aSeq = dis.readByte();
            ipcMessageParsed.mainCmd = dis.readByte();
            ipcMessageParsed.subCmd = dis.readByte();
            ipcMessageParsed.cmdType = dis.readByte();
            int offset = 5;

            // skip one byte before the payload length
            dis.readByte();
            int messageLength = dis.readByte();
            // Masking makes the length unsigned: a byte of 0xC8 gives 200 rather than -56.
            int pdulength = ((messageLength) & 0xFF);
            ImsLog.v(LOG_TAG, "pdulength is " + pdulength + " offset is " + offset + "actual length is " );
            //For MT
            if (pdulength > 0) {
                ipcMessageParsed.ipcPayload = new byte[pdulength];
                // This read copies at most what remains in the array and does not fail when fewer
                // than pdulength bytes are left, so a short input leaves the tail of ipcPayload as
                // zeros.
                dis.read(ipcMessageParsed.ipcPayload, 0, pdulength);

            } else {
                // With a zero length byte, ipcPayload is not assigned and keeps whatever the new
                // IPCMessage holds.
                ImsLog.e(LOG_TAG, " no PDU data");
            }
            dis.close();

        } catch (IOException ex) {
            Log.e(LOG_TAG, "createFromPdu: conversion from byte array to object failed: " + ex);
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any read failure discards the partly filled object so that the caller gets null.
            ipcMessageParsed = null;
        }
        return ipcMessageParsed;
    }

    /**
     * Swaps the two lowest bytes and drops everything above them: 0x1234 gives lower 0x34 and
     * upper 0x1200, so Dest = 0x3400 + 0x12 = 0x3412.
     */
    private static int toLittleEndian(int Source) {
        ImsLog.v(LOG_TAG, " toLittleEndian " + Source);

        int lower = Source & 0xFF;
        int upper = Source & 0xFF00;
        int Dest = ((lower << 8) & 0xFF00) + ((upper >> 8) & 0xFF);

        ImsLog.v(LOG_TAG, " lower is " + lower + " upper is " + upper + " Dest is " + Dest);

        return Dest;
    }

    /**
     * Joins the header fields into one line. messagePdu is concatenated as an array, so it prints
     * as its type and hash rather than its bytes, and the parsed ipcPayload is not shown.
     */
    @Override
    public String toString() {
        String ipcHead = "{ totallength = " + totalLength;
        String length = "{ length = " + messageLength;
        String seq = ", messageSequence = " + mSeq;
        String transactionSeq = ", aSeq = " + aSeq;
        String main_cmd = ", mainCmd =" + mainCmd;
        String sub_cmd = ", subCmd = " + subCmd;
        String cmd_type = ", cmdType = " + cmdType;
        String data = ", pdu is = " + messagePdu;
        return "IPCData received is  " + ipcHead + length + seq + transactionSeq + main_cmd + sub_cmd + cmd_type + data + " }";
    }
}

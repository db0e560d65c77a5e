package com.sec.android.internal.ims.sms;

import com.android.internal.telephony.uicc.IccUtils;
import com.android.internal.util.BitwiseInputStream;
import com.android.internal.util.BitwiseOutputStream;
import com.android.internal.util.HexDump;
import com.sec.android.ims.ImsLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SmsPduConversion {

    /**
     * 3GPP2 SMS Parameter Id definition
     */
    public static final String LOG_TAG = "SmsPduConversion";

    public static final int PARAM_ID_TELESERVICE = 0;

    public static final int PARAM_LENGTH_TELESERVICE = 2;

    public static final int PARAM_ID_SERVICE_CATEGORY = 1;

    public static final int PARAM_ID_ORIGINATING_ADDRESS = 2;

    public static final int PARAM_ID_DESTINATION_ADDRESS = 4;

    public static final int PARAM_ID_BEARER_REPLY_OPTION = 6;

    public static final int PARAM_ID_CAUSE_CODES = 7;

    public static final int PARAM_ID_BEARER_DATA = 8;

    /**
     * Temporary variables
     */
    private int mTeleServiceid;

    private int mServiceCategory;

    private byte[] mAddressByte;

    private int mSMSErrorClass = 0;

    private int mDigitMode;

    private int mNumberMode;

    private int mNetworktype;

    private int mNumberPlan;

    private int mNoOfAddressDigit;

    private int mSMSCauseCode = 0;

    private byte[] mBearerData;

    private int mServicePresent = 0;

    private int mBearerDataLength = 0;

    private int mMessageType;

    private int mBearerReplyOptionValue = 1;

    private String mDestAddress = null;

    private byte[] mSMSCPdu;

    private String mContentType;

    private byte numberMode;

    private int msgID;

    /**
     * Definition for Messages send and received
     */
    public static final int EVENT_SEND_MO_SMS_TO_STACK = 1;

    public static final int EVENT_SEND_MO_SMS_ACK_TO_RIL = 2;

    public static final int EVENT_SEND_MT_SMS_TO_RIL = 3;

    /**
     * This method takes the MO SMS received from RIL and converts that into Imsa format
     *
     * @param moSMSPdu
     */
    public byte[] convertMO3GPP2SmsRilPduToImsPdu(byte[] moSMSPdu) {
        // Output layout: message type 0, teleservice parameter (id 0, length 2, value as two
        // big-endian bytes), destination address parameter (id 4), then bearer data parameter (id
        // 8, one length byte, data). Returns null if an IOException is caught, or if the PDU has
        // no destination digits or no bearer data.
        byte[] bs = null;
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        baos = new ByteArrayOutputStream(100);
        dos = new DataOutputStream(baos);
        try {
            /**
             * Parse MO SMS received from RIL.
             */
            parseMOSmsOver1XRTT(moSMSPdu);
            if (mAddressByte == null || mBearerData == null) {
                return null;
            }

            /**
             * Write SMS PDU to Output stream in the following order
             */
            // Message Type
            dos.write(0);
            // Teleservice parameter id
            dos.write(PARAM_ID_TELESERVICE);
            // Teleservice parameter length
            dos.write(PARAM_LENGTH_TELESERVICE);
            // Teleservice ID
            dos.writeChar(mTeleServiceid);
            // Destination Address
            dos.write(encodeCdmaAddress(PARAM_ID_DESTINATION_ADDRESS));
            // Bearer data
            dos.write(PARAM_ID_BEARER_DATA);
            // write keeps only the low 8 bits, so this length byte is correct only for bearer data
            // up to 255 bytes. parseMOSmsOver1XRTT masks it to 0..255.
            dos.write(mBearerDataLength);
            dos.write(mBearerData);

            if (mBearerDataLength != 0) {
                byte[] messageIdentifier = new byte[20];
                ByteArrayInputStream bais = new ByteArrayInputStream(mBearerData);
                DataInputStream dis = new DataInputStream(bais);
                // Only the first five bearer-data bytes are copied: subparameter id, length, and
                // the three bytes holding message type and id. The rest of messageIdentifier stays zero.
                dis.read(messageIdentifier, 0, 5);
                dis.close();
                BitwiseInputStream inStream = new BitwiseInputStream(messageIdentifier);
                try {
                    decodeMessageId(inStream);
                } catch (BitwiseInputStream.AccessException e) {
                    e.printStackTrace();
                }
            }
            dos.close();
            ImsLog.v(this, "convertMO3GPP2SmsRilPduToImsPdu ->After conversion: PDU= "
                    + IccUtils.bytesToHexString(baos.toByteArray()));
            ImsLog.v(this, "convertMO3GPP2SmsRilPduToImsPdu ->After conversion:Destination address= "
                    + IccUtils.bytesToHexString(mAddressByte));
            bs = baos.toByteArray();
        } catch (IOException ex) {
            ImsLog.e(this, "createFromPdu: conversion from byte array to object failed: " + ex);
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bs;
    }

    /**
     * Originating or destination address encoding
     */
    private byte[] encodeCdmaAddress(int paramIdDestinationAddress) {
        // Bit layout: id 8, length 8, digit mode 1, number mode 1, network type 3 (8-bit mode
        // only), number plan 4 (8-bit mode with number mode 0 only), digit count 8, then 4 bits
        // per DTMF digit or 8 otherwise. getAddressParameterLength must count with the same rules.
        BitwiseOutputStream bos = new BitwiseOutputStream(50);
        try {
            bos.write(8, paramIdDestinationAddress);
            int addressParameterLength = getAddressParameterLength();
            bos.write(8, addressParameterLength);
            bos.write(1, mDigitMode);
            bos.write(1, mNumberMode);
            if (mDigitMode == 1) {
                bos.write(3, mNetworktype);
            }
            if (mDigitMode == 1 && mNumberMode == 0) {
                bos.write(4, mNumberPlan);
            }
            bos.write(8, mNoOfAddressDigit);
            int bit = 8;
            if (mDigitMode == 0) { // DTMF mode

                bit = 4;
            }
            for (int index = 0; index < mNoOfAddressDigit; index++) {
                // Each stored byte is written as it came from RIL: a DTMF code, or a character in
                // 8-bit mode.
                bos.write(bit, mAddressByte[index]);
            }
            ImsLog.e(this, "address parameter value with id " + paramIdDestinationAddress + " is :"
                    + HexDump.toHexString(bos.toByteArray()));
        } catch (BitwiseOutputStream.AccessException e) {
            ImsLog.e(this, "bitwise exception is thrown");
            e.printStackTrace();
            return null;
        }
        return bos.toByteArray();

    }

    /**
     * This method takes the MT SMS received from Ims service and converts in to Rilsms format
     */
    public byte[] convertMT3GPP2SmsImsPduToRilPdu(byte[] bytes) {
        // RIL layout: teleservice, service-present flag and service category as 4-byte big-endian
        // ints. Then digit mode, number mode, network type, number plan and digit count as one
        // byte each, followed by the digit bytes, three zero subaddress bytes, one bearer length
        // byte and the bearer data. Fields absent from the input keep values from earlier calls on
        // this instance.
        byte[] bs = null;
        /**
         * Parse SMS PDU received from Imsa.
         */
        parseMTSmsOverIms(bytes);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            /**
             * Write SMS PDU to Output stream in the following order
             */
            // Service Id
            dos.writeInt(mTeleServiceid);
            dos.writeInt(mServicePresent);
            dos.writeInt(mServiceCategory);
            // Originating address
            dos.write(mDigitMode);
            dos.write(mNumberMode);
            dos.write(mNetworktype);
            dos.write(mNumberPlan);
            dos.write(mNoOfAddressDigit);
            dos.write(mAddressByte);
            // Subaddress
            dos.write(0);
            dos.write(0);
            dos.write(0);
            // Bearer Data
            dos.write(mBearerDataLength);
            dos.write(mBearerData);
            dos.close();
            bs = baos.toByteArray();
        } catch (IOException ex) {
            ImsLog.e(this, "createFromPdu: conversion from byte array to object failed: " + ex);
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bs;
    }

    /**
     * This method parse the byte array and formats into proper 3gppSms fields.
     *
     * @param bytes
     */
    public void parseMTSmsOverIms(byte[] bytes) {
        // A one-byte message type, then id-length-value parameters. i counts bytes consumed.
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        int i = 0;
        int pduLength = bytes.length;
        int paramId;
        int paramLen;
        try {
            mMessageType = dis.read();
            i++;
            while (i < pduLength) {
                paramId = dis.read();
                i++;
                paramLen = dis.read();
                i++;
                // read returns -1 at end of stream, so a negative id or length means the input
                // ended mid-header. A length past the remaining bytes stops parsing instead of
                // reading beyond the end.
                if (paramId < 0 || paramLen < 0 || paramLen > pduLength - i) {
                    ImsLog.e(this, "parseMTSmsOverIms: malformed parameter id=" + paramId + " len=" + paramLen);
                    break;
                }
                switch (paramId) {
                    case PARAM_ID_TELESERVICE: {
                        /**
                         * Get teleserviceID here
                         */
                        mTeleServiceid = dis.readChar();
                        break;
                    }
                    case PARAM_ID_ORIGINATING_ADDRESS:
                        byte[] address = new byte[paramLen];
                        dis.read(address);
                        parseCdmaAddress(address);
                        break;
                    case PARAM_ID_SERVICE_CATEGORY:
                        mServiceCategory = dis.readChar();
                        break;
                    case PARAM_ID_BEARER_REPLY_OPTION: {
                        mBearerReplyOptionValue = dis.read();
                        // Shift right to discard the 2 low reserved bits
                        mBearerReplyOptionValue = mBearerReplyOptionValue >>> 2;
                        break;
                    }
                    case PARAM_ID_BEARER_DATA: {
                        mBearerDataLength = paramLen;
                        mBearerData = new byte[mBearerDataLength];
                        dis.read(mBearerData, 0, mBearerDataLength);
                        ImsLog.e(this, "bearer data received : " + HexDump.toHexString(mBearerData));
                        break;
                    }
                    default:
                        dis.skipBytes(paramLen);
                        break;
                }
                i = i + paramLen;
            }
        } catch (IOException ex) {
            ImsLog.e(this, "createFromPdu: conversion from byte array to object failed: " + ex);
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This method parse address and formats into proper 3GPP2 SMS format.
     *
     * @param readCdmaAddr
     */
    private void parseCdmaAddress(byte[] readCdmaAddr) {
        // Field order matches encodeCdmaAddress without its id and length bytes, which the
        // caller's parameter loop already consumed. On short input the exception is logged and
        // fields keep whatever was read.
        BitwiseInputStream bis = new BitwiseInputStream(readCdmaAddr);
        try {
            mDigitMode = bis.read(1);
            mNumberMode = bis.read(1);
            int numberOfBits = 8;
            if (mDigitMode == 0) { // DTMF mode

                numberOfBits = 4;
            }
            if (mDigitMode == 1) { // 8bit mode
                mNetworktype = bis.read(3);
            }
            if (mDigitMode == 1 && mNumberMode == 0) {
                mNumberPlan = bis.read(4);
            }
            mNoOfAddressDigit = bis.read(8);
            mAddressByte = new byte[mNoOfAddressDigit];
            for (int i = 0; i < mNoOfAddressDigit; i++) {
                // 48 is added to each digit code. Example: DTMF code 5 becomes '5'; code 10
                // becomes 58 (':'), mapped to '0' below.
                mAddressByte[i] = (byte) (bis.read(numberOfBits) + 48);
                if (mAddressByte[i] == 58) { // DTMF '0'
                    mAddressByte[i] = 48;
                }

            }
            setAddressBytes(mAddressByte);
            ImsLog.e(this, "address received :" + new String(mAddressByte));
        } catch (BitwiseInputStream.AccessException e) {
            ImsLog.e(this, "bitwiseinputstream exception is thrown");
        }
    }

    public void setDestinationAddress(String dest) {
        ImsLog.v(this, "dest address :" + dest);
        mDestAddress = dest;
    }

    public String getDestinationAddress() {
        return mDestAddress;
    }

    /**
     * After receiving the MO SMS, parsing the same to extract relevant info require by source stack.
     *
     * @param moPdu
     */
    public void parseMOSmsOver1XRTT(byte[] moPdu) {
        // Layout read: 2 skipped bytes, teleservice low byte then high byte, a 4-byte big-endian
        // service category, five one-byte address fields, the digits, a subaddress (two bytes, a
        // count, then that many bytes), one length byte and the bearer data.
        ImsLog.v(this, "parseMOSmsOver1XRTT ->PDU :" + IccUtils.bytesToHexString(moPdu));
        /**
         * Converting PDU to Object
         */
        ByteArrayInputStream bais = new ByteArrayInputStream(moPdu);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.skipBytes(2);
            int lowerByteTeleserviceId = dis.read();
            mTeleServiceid = dis.read();
            // Low byte first: input bytes 02 10 give 0x1002.
            mTeleServiceid = (mTeleServiceid << 8) | lowerByteTeleserviceId;
            ImsLog.v(this, "lowerByteTeleserviceId : " + lowerByteTeleserviceId);
            ImsLog.v(this, "teleservice : " + mTeleServiceid);

            mServiceCategory = dis.readInt();
            mDigitMode = dis.readByte();
            mNumberMode = dis.readByte();
            mNetworktype = dis.readByte();
            mNumberPlan = dis.readByte();
            // readByte is signed, so digits are read only for counts 1 to 127. Otherwise
            // mDestAddress is left unchanged.
            mNoOfAddressDigit = dis.readByte();

            if (mNoOfAddressDigit > 0) {
                mAddressByte = new byte[mNoOfAddressDigit];
                byte[] temp = new byte[mNoOfAddressDigit];

                for (int index = 0; index < mNoOfAddressDigit; index++) {
                    mAddressByte[index] = dis.readByte();
                    // mAddressByte keeps the raw digit codes. Only the string form of DTMF codes
                    // gets +48 and the code-10-to-'0' mapping; 8-bit mode digits are characters.
                    temp[index] = (byte) (mDigitMode == 1 ? mAddressByte[index] : mAddressByte[index] + 48);
                    if (temp[index] == 58) { // DTMF '0'
                        temp[index] = 48;
                    }
                }

                setDestinationAddress(new String(temp));
                ImsLog.e(this, "address received :" + new String(temp));
            }

            dis.readByte();
            dis.readByte();

            int count = dis.readByte();
            for (int index = 0; index < count; index++) {
                dis.readByte();
            }

            // Masked so lengths 128..255 do not read as negative.
            mBearerDataLength = (dis.readByte() & 0xFF);
            ImsLog.d(this, "bearer data length :" + mBearerDataLength);
            if (mBearerDataLength > 0) {
                mBearerData = new byte[mBearerDataLength];
                dis.read(mBearerData, 0, mBearerDataLength);
            }
        } catch (IOException ex) {
            ImsLog.e(this, "createFromPdu: conversion from byte array to object failed: " + ex);
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private int getAddressParameterLength() {
        // Counts the bits encodeCdmaAddress writes after the id and length bytes and rounds up to
        // whole bytes. Example: DTMF with 10 digits is 1+1+8+40 = 50 bits, so 7 bytes. 8-bit mode,
        // number mode 0 and 10 digits is 1+1+3+4+8+80 = 97 bits, so 13 bytes.
        int noOfBits = 0;
        int addrParamLen = 0;
        noOfBits = noOfBits + 1 + 1;
        if (mDigitMode == 1) {
            noOfBits = noOfBits + 3;
        }
        if (mDigitMode == 1 && mNumberMode == 0) {
            noOfBits = noOfBits + 4;
        }
        noOfBits = noOfBits + 8;

        int bit = 8;
        if (mDigitMode == 0) { // DTMF mode

            bit = 4;
        }
        // Uses the array length, not mNoOfAddressDigit, so the two must agree.
        noOfBits = noOfBits + (mAddressByte.length * bit);
        if (noOfBits % 8 == 0) {
            addrParamLen = noOfBits / 8;
        } else {
            addrParamLen = (noOfBits / 8) + 1;
        }
        return addrParamLen;
    }

    /**
     * Reads an MO SMS as RIL gives it: the SMSC address (a length octet, the type of address and
     * BCD digits; length 0 for none), then the SMS-SUBMIT TPDU. The SMSC is kept with its length
     * octet first for getSmscAddr(), and the TP destination address for getDestinationAddress(),
     * with "+" before an international number.
     */
    public void parse3GPPMOSms(byte[] bytes) {
        int smscLength = bytes[0] & 0xFF;
        if (smscLength > 0) {
            mSMSCPdu = new byte[smscLength + 1];
            System.arraycopy(bytes, 0, mSMSCPdu, 0, smscLength + 1);
        }
        // TP-MTI and flags, then TP-MR, then TP-DA: digit count, type of address, BCD digits
        int pos = smscLength + 1 + 2;
        int digits = bytes[pos++] & 0xFF;
        int toa = bytes[pos++] & 0xFF;
        StringBuilder address = new StringBuilder();
        if ((toa & 0x70) == 0x10) {
            address.append('+');
        }
        for (int i = 0; i < digits; i++) {
            int octet = bytes[pos + i / 2] & 0xFF;
            int digit = (i % 2 == 0) ? (octet & 0x0F) : (octet >> 4);
            address.append("0123456789*#abc".charAt(digit));
        }
        setDestinationAddress(address.toString());
    }

    public byte[] getAddressBytes() {
        return mAddressByte;
    }

    /**
     * @param mAddByte
     */
    public void setAddressBytes(byte[] mAddByte) {
        this.mAddressByte = mAddByte;
    }

    public int getMsgID() {
        return msgID;
    }

    public void setMsgID(int msgID) {
        this.msgID = msgID;
    }

    public byte[] get3GPP2SmsAckPdu(int msgRef, int sipResponseCode) {
        byte[] respSmsPdu = new byte[3];

        respSmsPdu[0] = (byte) msgRef;
        // 200 and 202 clear both values. 4xx sets class 2 and 500..600 sets class 3, but the cause
        // changes only for 408 (5) and 500 (13). Other codes in those ranges keep the previous
        // cause, and codes outside every range keep both values.
        if (sipResponseCode == 200 || sipResponseCode == 202) {
            mSMSErrorClass = 0;
            mSMSCauseCode = 0;
        } else if (sipResponseCode >= 400 && sipResponseCode <= 499) {
            mSMSErrorClass = 2;

            switch (sipResponseCode) {

                case 408:

                    mSMSCauseCode = 5;

                    break;

                default:

                    break;

            }

        } else if (sipResponseCode >= 500 && sipResponseCode <= 600) {
            mSMSErrorClass = 3;

            switch (sipResponseCode) {

                case 500:

                    mSMSCauseCode = 13;

                    break;

                default:

                    break;

            }

        }
        respSmsPdu[1] = (byte) mSMSErrorClass;
        respSmsPdu[2] = (byte) mSMSCauseCode;
        return respSmsPdu;
    }

    public byte[] getSmscAddr() {
        return mSMSCPdu;
    }

    /**
     * Needs at least five bytes, or indexing throws ArrayIndexOutOfBoundsException. Returns 0 for
     * a message type outside 0..2, 1 when the first parameter is a teleservice whose value, read
     * high byte first as convertMO3GPP2SmsRilPduToImsPdu writes it, is 0x1002 or 0x1005, and 2
     * otherwise.
     */
    public static int isValid3GPP2SmsPdu(byte[] smsPdu) {
        // Message Type
        if (smsPdu[0] < 0 || smsPdu[0] > 2)
            return 0;
        if (smsPdu[1] != PARAM_ID_TELESERVICE)
            return 2;
        int teleService = smsPdu[3] << 8;
        teleService |= smsPdu[4];
        if ((teleService == 0x1002) || (teleService == 0x1005))
            return 1;
        else
            return 2;
    }

    /**
     * Reads the message identifier subparameter: 8-bit id, 8-bit length in bytes, then a 4-bit
     * message type, a 16-bit message id and 4 more bits. Example: 00 03 20 01 23 gives 24 bits,
     * type 2 and id 0x0012 (18), and the final bits 0011 are skipped. A length under 3 bytes
     * leaves msgID unchanged.
     */
    private void decodeMessageId(BitwiseInputStream inStream) throws BitwiseInputStream.AccessException {
        int fieldLengthBits = 0;
        boolean ret = true;
        inStream.skip(8);
        fieldLengthBits = 8 * inStream.read(8);

        if (fieldLengthBits >= 24) {
            fieldLengthBits -= 24;
            inStream.read(4); /* read msg type */
            msgID = inStream.read(8); /* read msg id */
            msgID = msgID << 8;
            msgID |= inStream.read(8);
            inStream.skip(4);
            ImsLog.d(this, " MessageId is : " + msgID);
            setMsgID(msgID);
            ImsLog.d(this, " MessageId is : " + getMsgID());

            if (!ret || fieldLengthBits > 0)
                ImsLog.d(this, "MESSAGE_IDENTIFIER decode " + (ret ? "succeeded" : "failed")
                        + " (extra bits = " + fieldLengthBits + ")");

            // Skips any bytes declared beyond the first three.
            inStream.skip(fieldLengthBits);
        }
    }

}

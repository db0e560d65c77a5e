/*
 * Encodes and decodes relay-protocol PDUs. Static decoders turn received RP-DATA, RP-ACK and
 * RP-ERROR bytes into RPMessage objects, and encoders build RP-DATA, RP-ACK, RP-ERROR and SMMA
 * byte arrays. Decoders read byte 1 as the message reference and reject malformed input with
 * RLException carrying an RPErrorCause code. RP-ACK and RP-ERROR decoding compare the reference
 * with the shared SmsRLInterface.MoTransactionInfo.message_ref, so that value must be set for the
 * pending transfer before a reply is decoded. Encoders write single bytes with
 * ByteArrayOutputStream.write(int), which keeps only the low eight bits of each value.
 */
package com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer;

import android.util.Log;

import com.android.internal.telephony.uicc.IccUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The class is used to decode/encode the RP type messages.
 */
public class RPMessage {

    private byte message_type;
    private byte[] sca;
    private int message_reference;
    /**
     * Filled by decodeRPData as a length-prefixed copy of the address: element 0 is the address
     * length and the address bytes follow it.
     */
    public byte[] ServiceCentre;
    /**
     * error_cause and diagnostic_field are set by decodeRPError from raw signed bytes, so a byte
     * of 0x80 or above comes out negative. diagnostic_field stays 0 when no diagnostic is present.
     */
    public int error_cause;
    public int diagnostic_field;
    public int error_code;
    public byte[] userData;
    public int tp_messageRef;
    public byte[] ackPdu;
    public String gateway_Address;

    private static final String TAG = "RelayLayer";

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // The byte is widened to int before the lookup, so the key is the signed value of
        // message_type.
        buffer.append("Message Type : " + RPConstants.msg_type.get((int) message_type) + "\n");
        buffer.append("Message Reference : " + Integer.toHexString(message_reference) + "\n");

        if (ServiceCentre != null) {
            buffer.append("Service Centre : " + IccUtils.bytesToHexString(ServiceCentre) + "\n");
        }
        if (userData != null) {
            buffer.append("User Data : " + IccUtils.bytesToHexString(userData) + "\n");
        }
        return buffer.toString();
    }

    public RPMessage(byte messageType) {
        message_type = messageType;
    }

    // Returns the message type i.e RP-Data,RP-Ack,RP-Error
    public byte getMessage_type() {
        return message_type;
    }
    //Returns the message reference

    public int getMessage_reference() {
        return message_reference;
    }
    //Sets the message reference

    public void setMessage_reference(int referenceNumber) {
        message_reference = referenceNumber;
    }
    // Returns the message type from the byte array

    public int getRpMessageType(byte mti) {
        // The instance is not used. For example, mti 0xF9 gives 0xF9 & 0x07 = 1, so the upper five
        // bits never affect the result.
        return mti & 0x07;
    }
    //Function to decode RP-Data 3gpp 24.011

    public static RPMessage decodeRPData(byte[] data) throws RLException {
        // The layout read is: byte 0 (not examined), byte 1 reference, byte 2 originator address
        // length, the address, a destination length byte, a user data length byte, then the user
        // data. Each failed check throws cause 96.
        RPMessage RpData = new RPMessage(RPConstants.N_MS_RP_DATA);

        if (data == null || data.length < 3) {
            Log.d(TAG, "Invalid Rpdu Length");
            throw new RLException(RPErrorCause.RP_CAUSE_INVALID_MANDATORY_INFORMATION, 0);
        }
        RpData.message_reference = data[1] & 0xFF;
        Log.d(TAG, "Decoded RP-Data message reference :" + Integer.toHexString(RpData.message_reference));
        // data[2] is a signed byte, so a length of 0x80 or more comes out negative and fails the
        // lower bound, as do 0 and 1.
        int oaLength = data[2];

        if (oaLength < 2 || oaLength > 11) {
            Log.d(TAG, "Invaild OA Length");
            throw new RLException(RPErrorCause.RP_CAUSE_INVALID_MANDATORY_INFORMATION, 0);
        }
        int pos = 3;
        // There must be room for oaLength address bytes plus the two length bytes after them. For
        // example, 10 bytes of data with oaLength 3 leave 7 bytes from pos 3, which is enough for
        // 3 + 2.
        if (data.length - pos < oaLength + 2) {
            Log.d(TAG, "Invalid Rpdu Length");
            throw new RLException(RPErrorCause.RP_CAUSE_INVALID_MANDATORY_INFORMATION, 0);
        }
        // For oaLength 3 the copy is {3, a1, a2, a3}: one byte longer than the address so the
        // length can lead it.
        byte[] OA = new byte[oaLength + 1];

        OA[0] = (byte) oaLength;
        System.arraycopy(data, pos, OA, 1, oaLength);
        RpData.ServiceCentre = OA;
        pos += oaLength; // Move to "DA length"

        int daLength = data[pos];

        // A non-zero destination length is only logged. pos still advances by one byte, so the
        // next byte is read as the user data length.
        if (daLength != 0) {
            Log.d(TAG, "Invalid DA length");
        }

        pos++; // Read "User data length"

        Log.d(TAG, "OA is " + IccUtils.bytesToHexString(OA) + " OA done now its DA" + pos + "data is " + data[pos]);
        // The mask keeps the length in 0..255, so a byte such as 0x98 reads as 152 rather than as
        // a negative count.
        int user_data_length = (0xFF & data[pos++]);

        Log.d(TAG, "User Data Length" + user_data_length);
        // Trace with 10 bytes of data and oaLength 3: pos reaches 8, a length of 2 passes 2 <= 10
        // - 8, and bytes 8 and 9 become userData. Trailing bytes beyond the declared length are
        // ignored, and a length of 0 yields an empty array.
        if (user_data_length > RPConstants.RP_USER_DATA_TPDU_LENGTH
                || user_data_length > data.length - pos) {
            Log.d(TAG, "Invalid Rpdu Length");
            throw new RLException(RPErrorCause.RP_CAUSE_INVALID_MANDATORY_INFORMATION, 0);
        }
        byte[] user_data = new byte[user_data_length];
        //Copy the user data
        System.arraycopy(data, pos, user_data, 0, user_data_length);
        RpData.userData = user_data;
        return RpData;
    }
    //Function to decode RP-ack 3gpp 24.011

    public static RPMessage decodeRPAck(byte[] data) throws RLException {
        RPMessage RpAck = new RPMessage(RPConstants.N_MS_RP_ACK);

        if (data == null || data.length < 2) {
            Log.d(TAG, "Invalid Rpdu Length");
            throw new RLException(RPErrorCause.RP_CAUSE_INVALID_MANDATORY_INFORMATION, 0);
        }
        RpAck.message_reference = data[1] & 0xFF;
        Log.d(TAG, "Message reference for ack is " + Integer.toHexString(RpAck.message_reference));
        // A reply carrying any other reference than the pending transfer's is refused with cause
        // 81, and the raw reference byte goes into the exception.
        if (RpAck.message_reference != SmsRLInterface.MoTransactionInfo.message_ref) {
            Log.d(TAG, "Invalid reference number");
            throw new RLException(RPErrorCause.RP_CAUSE_INVALID_SM_TRANSFER_REF_VALUE, data[1]);
        }
        // data[1] is rp-umr byte

        if (data.length > 2) {
            int pos = 2; // Rp-user-data going to be 3rd byte
            // RP-User-Data IEI is 0x41
            switch (data[pos] & 0xff) {
                case RPConstants.UserDataIEI:
                    Log.d(TAG, "User data IEI is present");
                    pos++;
                    if (pos >= data.length) {
                        Log.d(TAG, "Invalid Tpdu length in Rp-ack");
                        break;
                    }
                    int tpdu_length = 0xff & data[pos++];
                    Log.d(TAG, "User data length" + tpdu_length);
                    byte[] user_data = new byte[tpdu_length];
                    // Accepts 1 up to one less than RP_USER_DATA_TPDU_LENGTH, and only if that
                    // many bytes remain. Otherwise userData stays null and the ACK is still
                    // returned, so a bad user data element never makes this decoder throw.
                    if (tpdu_length > 0 && tpdu_length < RPConstants.RP_USER_DATA_TPDU_LENGTH
                            && tpdu_length <= data.length - pos) {
                        System.arraycopy(data, pos, user_data, 0, tpdu_length);
                        RpAck.userData = user_data;
                    } else {
                        Log.d(TAG, "Invalid Tpdu length in Rp-ack");
                    }
                    break;
                default:
                    // Other IEIs are only logged
                    if ((data[pos] & 0x80) == 0x80) {
                        Log.d(TAG, "User Data is of type Type1 or Type2 IEI");
                    } else {
                        Log.d(TAG, "User Data is of type Type4 IEI");
                    }
            }
        }

        return RpAck;
    }
    //Function to decode RP-Error 3gpp 24.011

    public static RPMessage decodeRPError(byte[] data) throws RLException {
        RPMessage RpError = new RPMessage(RPConstants.N_MS_RP_ERROR);
        int pos = 1;

        if (data == null || data.length < 2) {
            throw new RLException(RPErrorCause.RP_CAUSE_INVALID_MANDATORY_INFORMATION, 0);
        }
        RpError.message_reference = data[pos++] & 0xFF;
        // Unlike decodeRPAck, a reference mismatch here returns null instead of throwing, so
        // callers must check for null before reading fields.
        if ((SmsRLInterface.MoTransactionInfo.message_ref != RpError.message_reference)) {
            Log.d(TAG, "Rp-error no assoicated with current transactions");
            RpError = null;
        } else {
            if (data.length - pos < 2) {
                throw new RLException(RPErrorCause.RP_CAUSE_INVALID_MANDATORY_INFORMATION, 0);
            }
            int cause_length = data[pos++];

            RpError.error_cause = data[pos++];
            // A cause length of 1 means cause only, and 2 adds a diagnostic byte. Any other
            // length, including 0 or a negative byte, throws cause 96. For example, {type, ref,
            // 0x02, 0x2A, 0x05} gives error_cause 42 and diagnostic_field 5.
            switch (cause_length - 1) {
                case 0:
                    break;
                case 1:
                    if (pos >= data.length) {
                        throw new RLException(RPErrorCause.RP_CAUSE_INVALID_MANDATORY_INFORMATION, 0);
                    }
                    RpError.diagnostic_field = data[pos++];
                    Log.d(TAG, "diagnostic value =" + RpError.diagnostic_field);
                    break;
                default:
                    throw new RLException(RPErrorCause.RP_CAUSE_INVALID_MANDATORY_INFORMATION, 0);
            }
            if (pos < data.length) {
                // RP-User-Data IEI is 0x41
                switch (data[pos] & 0xff) {
                    case RPConstants.UserDataIEI:
                        pos++;
                        if (pos >= data.length) {
                            RpError.userData = null;
                            break;
                        }
                        int tpdu_length = 0xff & data[pos++];
                        byte[] user_data = new byte[tpdu_length];

                        // The user data must fill the rest of the PDU exactly, and no
                        // RP_USER_DATA_TPDU_LENGTH bound applies here. A mismatch leaves userData
                        // null instead of throwing.
                        if (data.length - pos == tpdu_length) {
                            System.arraycopy(data, pos, user_data, 0, tpdu_length);
                            RpError.userData = user_data;
                        } else {
                            RpError.userData = null;
                        }
                        break;
                    default:
                        // Other IEIs are only logged
                        if ((data[pos] & 0x80) == 0x80) {
                            Log.d(TAG, "User Data is of type Type1 or Type2 IEI");
                        } else {
                            Log.d(TAG, "User Data is of type Type4 IEI");
                        }
                }
            }
        }

        return RpError;
    }

    /**
     * Reads no instance fields. For example, reference 0x105, smsc {3, a, b, c} and two data bytes
     * give {MS_N_RP_DATA, 0x05, 0x00, 3, a, b, c, 0x02, d1, d2}. smsc is written as given, with no
     * length byte added, and the 0x00 sits where decodeRPData reads the originator address length.
     */
    public byte[] encodeRpDataPdu(byte[] smsc, byte[] UserData, int reference) {
        byte[] RpData = null;

        Log.d(TAG, "SMSC = " + IccUtils.bytesToHexString(smsc));
        Log.d(TAG, "UserData =" + IccUtils.bytesToHexString(UserData));
        ByteArrayOutputStream Rpdu = new ByteArrayOutputStream();
        try {
            Rpdu.write(RPConstants.MS_N_RP_DATA);
            Rpdu.write(reference & 0xff);
            Rpdu.write(0x00);
            Rpdu.write(smsc);
            // write(int) keeps only the low eight bits, so this length field can represent only 0
            // to 255.
            Rpdu.write(UserData.length);
            Rpdu.write(UserData);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // flush and close have no effect on a ByteArrayOutputStream. toByteArray returns a
            // copy of the bytes written so far.
            Rpdu.flush();
            RpData = Rpdu.toByteArray();
            Log.d(TAG, IccUtils.bytesToHexString(RpData));
            Rpdu.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return RpData;
    }

    /**
     * The reference is reduced to its low byte. With null UserData the result is just
     * {MS_N_RP_ACK, reference}. Otherwise UserDataIEI, a length byte and the data follow, which is
     * the form decodeRPAck reads.
     */
    public static byte[] encodeRpAckPdu(int MtMessageReferenceNumber, byte[] UserData) {
        byte[] RpAck = null;
        ByteArrayOutputStream Rpdu = new ByteArrayOutputStream();

        Rpdu.write(RPConstants.MS_N_RP_ACK);
        Rpdu.write(MtMessageReferenceNumber);
        if (UserData == null) {
            Log.e(TAG, "No UserData in Rpack");
        } else {
            Rpdu.write(RPConstants.UserDataIEI);
            Rpdu.write(UserData.length);
            try {
                Rpdu.write(UserData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            Rpdu.flush();
            RpAck = Rpdu.toByteArray();
            Log.d(TAG, IccUtils.bytesToHexString(RpAck));
            Rpdu.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return RpAck;
    }

    public static byte[] encodeRpErrorPdu(int MtMessageReferenceNumber, int Cause, byte[] UserData, int diagnostic) {
        byte[] RpError = null;
        ByteArrayOutputStream Rpdu = new ByteArrayOutputStream();

        Rpdu.write(RPConstants.MS_N_RP_ERROR);
        Rpdu.write(MtMessageReferenceNumber);
        // A diagnostic of 0 means none: cause length 1 and the cause only. Any other value gives
        // length 2 and is appended, so a diagnostic of exactly 0 cannot be encoded. For example,
        // reference 7, cause 22, diagnostic 0 and no user data yield {MS_N_RP_ERROR, 7, 1, 22}.
        if (diagnostic == 0) {
            Rpdu.write(0x01);
            Rpdu.write(Cause);
        } else {
            Rpdu.write(0x02);
            Rpdu.write(Cause);
            Rpdu.write(diagnostic);
        }
        if (UserData == null) {
            Log.e(TAG, "No UserData in RpError");
        } else {
            Rpdu.write(RPConstants.UserDataIEI);
            Rpdu.write(UserData.length);
            try {
                Rpdu.write(UserData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            Rpdu.flush();
            RpError = Rpdu.toByteArray();
            Log.d(TAG, IccUtils.bytesToHexString(RpError));
            Rpdu.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return RpError;
    }

    /**
     * The result is two bytes: MS_N_RP_SMMA and the low byte of reference. No instance field is
     * read.
     */
    public byte[] encodeRpSmmaPdu(int reference) {
        byte[] RpSmma = null;
        ByteArrayOutputStream Rpdu = new ByteArrayOutputStream();

        Rpdu.write(RPConstants.MS_N_RP_SMMA);
        Rpdu.write(reference & 0xff);
        try {
            Rpdu.flush();
            RpSmma = Rpdu.toByteArray();
            Log.d(TAG, IccUtils.bytesToHexString(RpSmma));
            Rpdu.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return RpSmma;
    }

    private static Object syncObj = new Object();
}

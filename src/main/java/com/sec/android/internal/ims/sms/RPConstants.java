/*
 * Gathers the integer and byte codes that the RP layer code shares. These are the events passed
 * between the SMS module, the RP state machine and its sender and receiver, the state machine's
 * states, MNSMS and RL primitive codes, RP message type bytes, size limits, user data header
 * identifiers and TP-Protocol-Identifier values. The groups reuse numbers: 3 is both
 * EVENT_SEND_DELIVER_REPORT and WAIT_TO_SEND_RP_ACK, and 1 and 2 also serve as IEI codes. So a
 * code means something only together with the field that holds it. A static block fills three
 * maps, cmd, msg_type and state, that turn some codes back into their constant names. A code never
 * put into a map looks up as null.
 */
package com.sec.android.internal.ims.sms;

import java.util.HashMap;

public class RPConstants {
    // Sent by the SMS module to the RPSend state machine
    // Send SMS Submit to the RPSM and let RP add the RP Data header and
    // send it to the reliable layer
    public static final int EVENT_SEND_SMS_SUBMIT = 0;
    // Send RP Data with SMS Deliver Report added to the RP Header
    public static final int EVENT_SEND_DELIVER_REPORT = 3;

    // Sent by the RP Receiver state Machine to the RPSM
    // Send RP Ack received from the remote site
    public static final int EVENT_RECEIVE_RP_ACK = 101;
    // Send RP Error received from the remote site
    public static final int EVENT_RECEIVE_RP_ERROR = 102;
    /**
     * Timer expiry events follow the two receive events, so 101 to 105 run without a gap. All
     * three are named in the cmd map below.
     */
    public static final int EVENT_TIMER_TR1M = 103;
    public static final int EVENT_TIMER_TR2M = 104;
    public static final int EVENT_TIMER_TRAM = 105;

    // Events sent by the RPSM to the RPSender State Machine
    public static final int EVENT_SEND_RP_DATA = 96;

    /**
     * The RP acknowledgement, error and SMMA send requests follow EVENT_SEND_RP_DATA in the 96 to
     * 99 block. SMMA is the only one of the four that the cmd map does not name.
     */
    public static final int EVENT_SEND_RP_ACK = 97;
    public static final int EVENT_SEND_RP_ERROR = 98;
    public static final int EVENT_SEND_RP_SMMA = 99;

    /**
     * Placed between the send block (96 to 99) and the receive ACK and ERROR events (101, 102), so
     * 96 to 105 form one contiguous range.
     */
    public static final int EVENT_RECEIVE_RP_DATA = 100;

    /**
     * Codes 1, 2 and 4 fill in around the SMS-module codes 0 and 3 above. None of these five codes
     * is named in the cmd map.
     */
    public static final int EVENT_RECEIVE_SMS_SUBMIT_REPORT = 1;
    public static final int EVENT_RECEIVE_SMS_DELIVER = 2;
    public static final int EVENT_RECEIVE_STATUS_REPORT = 4;

    /**
     * EVENT_NEW_SMS is named in the cmd map, and EVENT_SEND_RPDATA_DECODE_ERROR is not.
     */
    public static final int EVENT_NEW_SMS = 144;
    public static final int EVENT_SEND_RPDATA_DECODE_ERROR = 145;

    // IEI Constants
    public static final int IEI_CP_USER_DATA = 1;
    public static final int IEI_CP_CAUSE = 2;

    // The RPSM States
    // The IDLE state represents the absence of an active RP Layer message
    // transfer
    public static final int IDLE = 0;
    // The RP Sender waits for RP ACK
    public static final int WAIT_FOR_RP_ACK = 1;
    /**
     * Value 2 is skipped, so the states are 0, 1, 3, 4 and 5. The state map names all five.
     */
    public static final int WAIT_TO_SEND_RP_ACK = 3;
    // Waiting for the timer expiry before the next retransmission attempt
    public static final int WAIT_FOR_RETRANS_TIMER = 4;
    // Waiting for the CP Ack from the relay layer after an RP message was sent
    public static final int WAIT_FOR_CP_ACK = 5;

    /**
     * The error classes are 0x10 (16) and 0x11 (17), well above the 0 to 5 state values.
     */
    public static final int PERMANENT_ERROR = 0x10;
    public static final int TEMPORARY_ERROR = 0x11;

    /**
     * Requests take 0 to 3 and indications start at 128 (0x80). So bit 0x80 marks an indication:
     * MNSMS_ERROR_IND is 0x80 | 2 = 130, and MNSMS_CPACK_IND is 0x80 | 3 = 131.
     */
    public static final int MNSMS_EST_REQ = 0;
    public static final int MNSMS_DATA_REQ = 1;
    public static final int MNSMS_ABORT_REQ = 2;
    public static final int MNSMS_REL_REQ = 3;
    public static final int MNSMS_EST_IND = 128;
    public static final int MNSMS_DATA_IND = 129;
    public static final int MNSMS_ERROR_IND = 130;
    public static final int MNSMS_CPACK_IND = 131;

    /**
     * Lookup tables filled once by the static block; each maps a code to the name of its constant.
     */
    static HashMap<Integer, String> cmd = new HashMap();
    static HashMap<Integer, String> msg_type = new HashMap();
    // TP-Validity-Period format values
    public static final int VALIDITY_NONE = 0;
    /**
     * The four validity formats take 0 to 3 in order.
     */
    public static final int VALIDITY_ENHANCED = 1;
    public static final int VALIDITY_RELATIVE = 2;
    public static final int VALIDITY_ABSOLUTE = 3;
    /**
     * Filled with every RP state value by the static block.
     */
    static HashMap<Integer, String> state = new HashMap();
    public static final byte UserDataIEI = (byte)0x41;
    /**
     * RL primitives: requests are 4 and 7, indications 6 and 5. Unlike the MNSMS codes, no bit
     * separates a request from an indication.
     */
    public static final int RL_DATA_REQ = 4;
    public static final int RL_DATA_IND = 6;
    public static final int RL_REPORT_IND = 5;
    public static final int RL_REPORT_REQ = 7;
    /**
     * Even values are the MS_N types and odd values the N_MS types. So bit 0 gives the direction,
     * and value >> 1 gives the kind: 0 data, 1 ack, 2 error, 3 SMMA. For example, N_MS_RP_ERROR is
     * 5: 5 & 1 = 1 and 5 >> 1 = 2.
     */
    public static final byte MS_N_RP_DATA = (byte)0x00;
    public static final byte N_MS_RP_DATA = (byte)0x01;
    public static final byte MS_N_RP_ACK = (byte)0x02;
    public static final byte N_MS_RP_ACK = (byte)0x03;
    public static final byte MS_N_RP_ERROR = (byte)0x04;
    public static final byte N_MS_RP_ERROR = (byte)0x05;
    public static final byte MS_N_RP_SMMA = (byte) 0x06;
    /**
     * 255 is the largest value that one unsigned length byte can hold.
     */
    public static final int MAX_RPDU_SIZE = 255;

    public static final int TPDU_SIZE = 164;
    public static final int RP_USER_DATA_TPDU_LENGTH = 232;
    /**
     * 160 seven-bit characters pack into 160 * 7 / 8 = 140 octets, the same space as the 140
     * eight-bit limit below.
     */
    public static final int SMS_UDL_MAX_7_BIT = 160;
    public static final int SMS_UDL_MAX_8_BIT = 140;
    public static final int SIM_SMS_MAX = 176;

    static {
        // Ten event codes get names here: the RP send, receive, timer and new-SMS events.
        cmd.put(RPConstants.EVENT_SEND_RP_DATA, "EVENT_SEND_RP_DATA");
        cmd.put(RPConstants.EVENT_SEND_RP_ACK, "EVENT_SEND_RP_ACK");
        cmd.put(RPConstants.EVENT_SEND_RP_ERROR, "EVENT_SEND_RP_ERROR");
        cmd.put(RPConstants.EVENT_RECEIVE_RP_DATA, "EVENT_RECEIVE_RP_DATA");
        cmd.put(RPConstants.EVENT_RECEIVE_RP_ACK, "EVENT_RECEIVE_RP_ACK");
        cmd.put(RPConstants.EVENT_RECEIVE_RP_ERROR, "EVENT_RECEIVE_RP_ERROR");
        cmd.put(RPConstants.EVENT_TIMER_TR1M, "EVENT_TIMER_TR1M");
        cmd.put(RPConstants.EVENT_TIMER_TR2M, "EVENT_TIMER_TR2M");
        cmd.put(RPConstants.EVENT_TIMER_TRAM, "EVENT_TIMER_TRAM");
        cmd.put(RPConstants.EVENT_NEW_SMS, "EVENT_NEW_SMS");

        // The int cast lets each byte box to an Integer key, which the map's key type requires.
        // All seven values lie in 0 to 6, so widening keeps each value unchanged.
        msg_type.put((int) RPConstants.MS_N_RP_DATA, "MS_N_RP_DATA");
        msg_type.put((int) RPConstants.N_MS_RP_DATA, "N_MS_RP_DATA");
        msg_type.put((int) RPConstants.MS_N_RP_ACK, "MS_N_RP_ACK");
        msg_type.put((int) RPConstants.N_MS_RP_ACK, "N_MS_RP_ACK");
        msg_type.put((int) RPConstants.MS_N_RP_ERROR, "MS_N_RP_ERROR");
        msg_type.put((int) RPConstants.N_MS_RP_ERROR, "N_MS_RP_ERROR");
        msg_type.put((int) RPConstants.MS_N_RP_SMMA, "MS_N_RP_SMMA");

        // Every RP state declared above gets its name here.
        state.put(RPConstants.IDLE, "IDLE");
        state.put(RPConstants.WAIT_FOR_RP_ACK, "WAIT_FOR_RP_ACK");
        state.put(RPConstants.WAIT_TO_SEND_RP_ACK, "WAIT_TO_SEND_RP_ACK");
        state.put(RPConstants.WAIT_FOR_RETRANS_TIMER, "WAIT_FOR_RETRANS_TIMER");
        state.put(RPConstants.WAIT_FOR_CP_ACK, "WAIT_FOR_CP_ACK");

    }

    // User data header information element identifiers
    public static final int UDH_SPECIAL_SM = 0x01;
    /**
     * The identifiers are not in value order: UDH_CONCAT_8 is 0x00, below UDH_SPECIAL_SM at 0x01.
     * UDH_OTHER, 0xFFFF, lies beyond one byte, so it equals no single-byte identifier read from a
     * header.
     */
    public static final int UDH_PORT_8 = 0x04;
    public static final int UDH_PORT_16 = 0x05;
    public static final int UDH_SMSC_CONTROL = 0x06;
    public static final int UDH_SOURCE = 0x07;
    // TODO: Concat is 8 bit
    public static final int UDH_CONCAT_8 = 0x00;
    // TODO: Concat is 16 bit
    public static final int UDH_CONCAT_16 = 0x08;
    public static final int UDH_WCMP = 0x09;
    public static final int UDH_TEXT_FORMATING = 0x0A;
    public static final int UDH_PRE_DEF_SOUND = 0x0B;
    public static final int UDH_USER_DEF_SOUND = 0x0C;
    public static final int UDH_PRE_DEF_ANIM = 0x0D;
    public static final int UDH_LARGE_ANIM = 0x0E;
    public static final int UDH_SMALL_ANIM = 0x0F;
    public static final int UDH_LARGE_PICTURE = 0x10;
    public static final int UDH_SMALL_PICTURE = 0x11;
    public static final int UDH_VAR_PICTURE = 0x12;
    public static final int UDH_USER_PROMPT = 0x13;
    public static final int UDH_EXTENDED_OBJECT = 0x14;
    public static final int UDH_NAT_LANG_SS = 0x24;
    public static final int UDH_NAT_LANG_LS = 0x25;
    // RFC822 e-mail header
    public static final int UDH_RFC822 = 0x20;
    // other/not supported
    public static final int UDH_OTHER = 0xFFFF;

    // TP-Protocol-Identifier values
    public static final int PID_DEFAULT = 0x00;
    /**
     * Values 0x20 through 0x3f, including the reserved ones, form one unbroken block of 32 codes.
     */
    public static final int PID_IMPLICIT = 0x20;
    public static final int PID_TELEX = 0x21;
    public static final int PID_G3_FAX = 0x22;
    public static final int PID_G4_FAX = 0x23;
    public static final int PID_VOICE_PHONE = 0x24;
    public static final int PID_ERMES = 0x25;
    public static final int PID_NAT_PAGING = 0x26;
    public static final int PID_VIDEOTEX = 0x27;
    public static final int PID_TELETEX_UNSPEC = 0x28;
    public static final int PID_TELETEX_PSPDN = 0x29;
    public static final int PID_TELETEX_CSPDN = 0x2a;
    public static final int PID_TELETEX_PSTN = 0x2b;
    public static final int PID_TELETEX_ISDN = 0x2c;
    public static final int PID_UCI = 0x2d;
    public static final int PID_RESERVED_0x2e = 0x2e;
    public static final int PID_RESERVED_0x2f = 0x2f;
    public static final int PID_MSG_HANDLING = 0x30;
    public static final int PID_X400 = 0x31;
    public static final int PID_INTERNET_EMAIL = 0x32;
    public static final int PID_RESERVED_0x33 = 0x33;
    public static final int PID_RESERVED_0x34 = 0x34;
    public static final int PID_RESERVED_0x35 = 0x35;
    public static final int PID_RESERVED_0x36 = 0x36;
    public static final int PID_RESERVED_0x37 = 0x37;
    public static final int PID_SC_SPECIFIC_1 = 0x38;
    public static final int PID_SC_SPECIFIC_2 = 0x39;
    public static final int PID_SC_SPECIFIC_3 = 0x3a;
    public static final int PID_SC_SPECIFIC_4 = 0x3b;
    public static final int PID_SC_SPECIFIC_5 = 0x3c;
    public static final int PID_SC_SPECIFIC_6 = 0x3d;
    public static final int PID_SC_SPECIFIC_7 = 0x3e;
    public static final int PID_GSM_UMTS = 0x3f;
    /**
     * 0x40 to 0x47 are eight consecutive codes, and PID_REPLACE_SM_n equals 0x40 + n. For example,
     * PID_REPLACE_SM_7 is 0x47.
     */
    public static final int PID_SM_TYPE_0 = 0x40;
    public static final int PID_REPLACE_SM_1 = 0x41;
    public static final int PID_REPLACE_SM_2 = 0x42;
    public static final int PID_REPLACE_SM_3 = 0x43;
    public static final int PID_REPLACE_SM_4 = 0x44;
    public static final int PID_REPLACE_SM_5 = 0x45;
    public static final int PID_REPLACE_SM_6 = 0x46;
    public static final int PID_REPLACE_SM_7 = 0x47;
    public static final int PID_EMS = 0x5E;
    public static final int PID_RETURN_CALL = 0x5f;
    public static final int PID_ANSI136_R_DATA = 0x7c;
    public static final int PID_ME_DATA_DOWNLOAD = 0x7d;
    public static final int PID_ME_DEPERSONALIZE = 0x7e;
    public static final int PID_SIM_DATA_DOWNLOAD = 0x7f;
    /**
     * 0x10000000 (268435456) is far above any one-byte value, so no identifier read from a PDU
     * byte equals it.
     */
    public static final int PID_E_MAX32 = 0x10000000;
}

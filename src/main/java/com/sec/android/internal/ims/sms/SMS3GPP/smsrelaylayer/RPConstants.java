package com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer;

import java.util.HashMap;

/**
 * Protocol values for the relay layer, shared by the state machine, the message coder and log
 * formatting.
 */
public class RPConstants {
    public static final int NO_ERROR = 0x00;
    /**
     * The temporary and permanent codes differ only in the lowest bit.
     */
    public static final int TEMPORARY_ERROR = 0x11;
    public static final int PERMANENT_ERROR = 0x10;

    /* States of the RL layer */

    /**
     * No transaction in progress.
     */
    public static final int IDLE = 0;

    /**
     * Waiting for ACK from the SMSC. This can either be the ACK corresponding to MS-RP-DATA sent
     * previously OR the ACK corresponding to MS-RP-SMMA.
     */
    public static final int WAIT_FOR_RP_ACK = 1;

    /**
     * Waiting to send RP-ACK.
     */
    public static final int WAIT_TO_SEND_RP_ACK = 3;

    /**
     * Waiting for the retransmission timer.
     */
    public static final int WAIT_FOR_RETRANS_TIMER = 4;

    /**
     * Value 2 is not assigned to any state.
     */
    public static final int WAIT_FOR_CP_ACK = 5;


    /**
     * Request primitives use 0 to 3, and indications start at 128 with the high bit set, so the
     * two groups never overlap.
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
     * In each RP message type pair the lowest bit is set for network to MS and clear for MS to
     * network. The values are RP message type octets, so they must not be renumbered.
     */
    public static final byte N_MS_RP_DATA = 0x01; /* Network to MS */
    public static final byte MS_N_RP_DATA = 0x00; /* MS to Network */

    public static final byte N_MS_RP_ACK = 0x03; /* Network to MS */
    public static final byte MS_N_RP_ACK = 0X02; /* MS to Network */

    public static final byte N_MS_RP_ERROR = 0x05; /* Network to MS */
    public static final byte MS_N_RP_ERROR = 0X04; /* MS to Network */

    public static final byte MS_N_RP_SMMA = 0X06; /* MS to Network Msg type for SMMA */

    public static final byte UserDataIEI = 0x41;

    /**
     * These values overlap the MNSMS primitives and the RL states, so compare them only within
     * their own context.
     */
    public static final int EVENT_SEND_SMS_SUBMIT = 0;
    public static final int EVENT_RECEIVE_SMS_SUBMIT_REPORT = 1;
    public static final int EVENT_RECEIVE_SMS_DELIVER = 2;
    public static final int EVENT_SEND_DELIVER_REPORT = 3;
    public static final int EVENT_RECEIVE_STATUS_REPORT = 4;

    /**
     * Relay layer events use 0x60 to 0x69 and 0x90 to 0x91, which keeps them apart from the
     * smaller event and primitive values above.
     */
    public static final int EVENT_SEND_RP_DATA = 0x60;
    public static final int EVENT_SEND_RP_ACK = 0x61;
    public static final int EVENT_SEND_RP_ERROR = 0x62;
    public static final int EVENT_SEND_RP_SMMA = 0x63;
    public static final int EVENT_RECEIVE_RP_DATA = 0x64;
    public static final int EVENT_RECEIVE_RP_ACK = 0x65;
    public static final int EVENT_RECEIVE_RP_ERROR = 0x66;
    public static final int EVENT_TIMER_TR1M = 0x67;
    public static final int EVENT_TIMER_TR2M = 0x68;
    public static final int EVENT_TIMER_TRAM = 0x69;
    public static final int EVENT_NEW_SMS = 0x90;
    public static final int EVENT_SEND_RPDATA_DECODE_ERROR = 0x91;

    /**
     * Name tables for logging. HashMap.get returns null for any value without an entry.
     */
    static HashMap<Integer, String> cmd = new HashMap<Integer, String>();
    static HashMap<Integer, String> msg_type = new HashMap<Integer, String>();
    static HashMap<Integer, String> state = new HashMap<Integer, String>();

    /* Relay layer primitives */
    public static final int RL_DATA_REQ = 4;
    /**
     * Relay layer primitives continue from 4, after the MNSMS requests.
     */
    public static final int RL_REPORT_IND = 5;
    public static final int RL_DATA_IND = 6;
    public static final int RL_REPORT_REQ = 7;

    /* Used for Logging purposes */
    static {
        // Filled once when the class loads.
        cmd.put(EVENT_SEND_RP_DATA, "EVENT_SEND_RP_DATA");
        cmd.put(EVENT_SEND_RP_ACK, "EVENT_SEND_RP_ACK");
        cmd.put(EVENT_SEND_RP_ERROR, "EVENT_SEND_RP_ERROR");
        cmd.put(EVENT_RECEIVE_RP_DATA, "EVENT_RECEIVE_RP_DATA");
        cmd.put(EVENT_RECEIVE_RP_ACK, "EVENT_RECEIVE_RP_ACK");
        cmd.put(EVENT_RECEIVE_RP_ERROR, "EVENT_RECEIVE_RP_ERROR");
        cmd.put(EVENT_TIMER_TR1M, "EVENT_TIMER_TR1M");
        cmd.put(EVENT_TIMER_TR2M, "EVENT_TIMER_TR2M");
        cmd.put(EVENT_TIMER_TRAM, "EVENT_TIMER_TRAM");
        cmd.put(EVENT_NEW_SMS, "EVENT_NEW_SMS");

        // The int cast is needed because the key type is Integer: a byte would box to Byte and not
        // match. Lookups must likewise pass an int, since get with a Byte finds nothing.
        msg_type.put((int) MS_N_RP_DATA, "MS_N_RP_DATA");
        msg_type.put((int) N_MS_RP_DATA, "N_MS_RP_DATA");
        msg_type.put((int) MS_N_RP_ACK, "MS_N_RP_ACK");
        msg_type.put((int) N_MS_RP_ACK, "N_MS_RP_ACK");
        msg_type.put((int) MS_N_RP_ERROR, "MS_N_RP_ERROR");
        msg_type.put((int) N_MS_RP_ERROR, "N_MS_RP_ERROR");
        msg_type.put((int) MS_N_RP_SMMA, "MS_N_RP_SMMA");

        // Only states with a constant above have a name here.
        state.put(IDLE, "IDLE");
        state.put(WAIT_FOR_RP_ACK, "WAIT_FOR_RP_ACK");
        state.put(WAIT_TO_SEND_RP_ACK, "WAIT_TO_SEND_RP_ACK");
        state.put(WAIT_FOR_RETRANS_TIMER, "WAIT_FOR_RETRANS_TIMER");
        state.put(WAIT_FOR_CP_ACK, "WAIT_FOR_CP_ACK");

    }

    /**
     * Start of values used by Short Message Transfer layer
     */

    /**
     * Maximum TPDU size.
     */
    public static final int TPDU_SIZE = 164;

    /**
     * Maximum RP-Layer UserData size.
     */
    public static final int RP_USER_DATA_TPDU_LENGTH = 232;

    /**
     * Maximum SMS size in the SIM SMS storage area.
     */
    public static final int SIM_SMS_MAX = 176;

    /**
     * UserData Maximum length in case of 7 bit encoding.
     */
    public static final int SMS_UDL_MAX_7_BIT = 160;

    /**
     * UserData Maximum length in case of 8 bit encoding.
     */
    public static final int SMS_UDL_MAX_8_BIT = 140;

    /* Information Element Identifiers for RP-DATA */
    public static final int IEI_CP_USER_DATA = 0x01;
    public static final int IEI_CP_CAUSE = 0x02;

    /**
     * Used in case the protocol is not specified explicitly.
     */
    public static final int PID_DEFAULT = 0x00;

    /* SM-Specific Protocol Identifiers */
    public static final int PID_IMPLICIT = 0x20;
    /**
     * Values run contiguously from 0x20 to 0x37, including the reserved entries.
     */
    public static final int PID_TELEX = 0x21;
    public static final int PID_G3_FAX = 0x22;
    public static final int PID_G4_FAX = 0x23;
    public static final int PID_VOICE_PHONE = 0x24;
    public static final int PID_ERMES = 0x25;
    public static final int PID_NAT_PAGING = 0x26;
    public static final int PID_VIDEOTEX = 0x27;
    public static final int PID_TELETEX_UNSPEC = 0x28;
    public static final int PID_TELETEX_PSPDN = 0x29;
    public static final int PID_TELETEX_CSPDN = 0x2A;
    public static final int PID_TELETEX_PSTN = 0x2B;
    public static final int PID_TELETEX_ISDN = 0x2C;
    public static final int PID_UCI = 0x2D;
    public static final int PID_RESERVED_0x2e = 0x2E;
    public static final int PID_RESERVED_0x2f = 0x2F;
    public static final int PID_MSG_HANDLING = 0x30;
    public static final int PID_X400 = 0x31;
    public static final int PID_INTERNET_EMAIL = 0x32;
    public static final int PID_RESERVED_0x33 = 0x33;
    public static final int PID_RESERVED_0x34 = 0x34;
    public static final int PID_RESERVED_0x35 = 0x35;
    public static final int PID_RESERVED_0x36 = 0x36;
    public static final int PID_RESERVED_0x37 = 0x37;

    /**
     * SM TYPE 0 messages.
     */
    public static final int PID_SM_TYPE_0 = 0x40;

    /**
     * Replace Short messages.
     */
    public static final int PID_REPLACE_SM_1 = 0x41;
    /**
     * Replace type n is 0x40 + n, so types 1 to 7 cover 0x41 to 0x47.
     */
    public static final int PID_REPLACE_SM_2 = 0x42;
    public static final int PID_REPLACE_SM_3 = 0x43;
    public static final int PID_REPLACE_SM_4 = 0x44;
    public static final int PID_REPLACE_SM_5 = 0x45;
    public static final int PID_REPLACE_SM_6 = 0x46;
    public static final int PID_REPLACE_SM_7 = 0x47;

    /**
     * Return call message.
     */
    public static final int PID_RETURN_CALL = 0x5F;
    /**
     * Used in case of EMS Protocol Identifiers.
     */
    public static final int PID_EMS = 0x5E;

    /* SC specific Protocol Identifiers */
    public static final int PID_SC_SPECIFIC_1 = 0x38;
    /**
     * SC specific type n is 0x37 + n, so 1 to 7 cover 0x38 to 0x3E, just below PID_GSM_UMTS at
     * 0x3F.
     */
    public static final int PID_SC_SPECIFIC_2 = 0x39;
    public static final int PID_SC_SPECIFIC_3 = 0x3A;
    public static final int PID_SC_SPECIFIC_4 = 0x3B;
    public static final int PID_SC_SPECIFIC_5 = 0x3C;
    public static final int PID_SC_SPECIFIC_6 = 0x3D;
    public static final int PID_SC_SPECIFIC_7 = 0x3E;

    /* GSM/UMTS mobile station specific Id */
    public static final int PID_GSM_UMTS = 0x3F;

    /* ANSI-136 R-DATA Id */
    public static final int PID_ANSI136_R_DATA = 0x7c;

    /* Data download Id's */
    public static final int PID_ME_DATA_DOWNLOAD = 0x7D;
    /**
     * The data download values occupy the top of the 7-bit range, 0x7D to 0x7F.
     */
    public static final int PID_ME_DEPERSONALIZE = 0x7E;
    public static final int PID_SIM_DATA_DOWNLOAD = 0x7F;
    public static final int PID_E_MAX32 = 0x10000000;

    /* SIM elementary files for SMS parameters and status. */
    public static final int EF_SMSP = 0x6F42;
    /**
     * The SMS parameter and status files have adjacent identifiers.
     */
    public static final int EF_SMSS = 0x6F43;

    /**
     * value of the user data header IE for concatenation of short messages with 16 bit reference
     * number.
     */
    public static final int UDH_CONCAT_16 = 0x08;

    /**
     * value of the user data header IE for concatenation of short messages with 8 bit reference
     * number.
     */
    public static final int UDH_CONCAT_8 = 0x00;

    /**
     * User data header IE value for Special SM Message Indication.
     */
    public static final int UDH_SPECIAL_SM = 0x01;

    /**
     * User data header IE value for Ports addressing, 8 bit address.
     */
    public static final int UDH_PORT_8 = 0x04;

    /**
     * User data header IE value for Ports addressing, 16 bit address.
     */
    public static final int UDH_PORT_16 = 0x05;

    /**
     * User data header IE value for SMSC Control parameters.
     */
    public static final int UDH_SMSC_CONTROL = 0x06;

    /**
     * User data header IE value for Source indication.
     */
    public static final int UDH_SOURCE = 0x07;

    /**
     * User data header IE value for Wireless Control Message Protocol.
     */
    public static final int UDH_WCMP = 0x09;

    /**
     * User data header IE value for Text formatting.
     */
    public static final int UDH_TEXT_FORMATING = 0x0A;

    /**
     * User data header IE value for Predefined sound.
     */
    public static final int UDH_PRE_DEF_SOUND = 0x0B;

    /**
     * User data header IE value for User defined Sound (iMelody Max file).
     */
    public static final int UDH_USER_DEF_SOUND = 0x0C;

    /**
     * User data header IE value for Predefined Animation.
     */
    public static final int UDH_PRE_DEF_ANIM = 0x0D;

    /**
     * User data header IE value for Large Animation.
     */
    public static final int UDH_LARGE_ANIM = 0x0E;

    /**
     * User data header IE value for Small Animation.
     */
    public static final int UDH_SMALL_ANIM = 0x0F;

    /**
     * User data header IE value for Large Picture.
     */
    public static final int UDH_LARGE_PICTURE = 0x10;

    /**
     * User data header IE value for Small Picture.
     */
    public static final int UDH_SMALL_PICTURE = 0x11;

    /**
     * User data header IE value for Variable Size picture.
     */
    public static final int UDH_VAR_PICTURE = 0x12;

    /**
     * User data header IE value For User Prompt indicator.
     */
    public static final int UDH_USER_PROMPT = 0x13;

    /**
     * User data header IE value for Extended object.
     */
    public static final int UDH_EXTENDED_OBJECT = 0x14;

    /**
     * User data header IE value for RFC 822 E-Mail Header.
     */
    public static final int UDH_RFC822 = 0x20;

    /**
     * User data header IE value for National Language Single Shift.
     */
    public static final int UDH_NAT_LANG_SS = 0x24;

    /**
     * User data header IE value for National Language Locking Shift.
     */
    public static final int UDH_NAT_LANG_LS = 0x25;

    /**
     * User data header IE value not currently DEFINED.
     */
    public static final int UDH_OTHER = 0xFFFF;

    /**
     * Maximum RPDU size.
     */
    public static final int MAX_RPDU_SIZE = 0xFF;

    /**
     * Validity period formats.
     */
    public static final int VALIDITY_NONE = 0;
    /**
     * These are the two-bit TP validity period format codes, so the numbers must stay as they are.
     * The declaration order differs from the numeric order.
     */
    public static final int VALIDITY_RELATIVE = 2;
    public static final int VALIDITY_ENHANCED = 1;
    public static final int VALIDITY_ABSOLUTE = 3;
}

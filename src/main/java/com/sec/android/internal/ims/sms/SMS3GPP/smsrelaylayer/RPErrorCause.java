/*
 * Numeric cause codes for the short message relay layer, plus two lookup tables built once when
 * the class is initialized. The codes fall into four groups: RP causes, shorter aliases with
 * identical values, two internal severity levels and TP failure causes. Each alias is assigned
 * from an RP constant, so MEMORY_CAPACITY_EXCEEDED and RP_CAUSE_MEMORY_EXCEEDED are both 22 and
 * compare equal. The static block fills smma_error_types, which classes a cause as permanent or
 * temporary, and error_strings, which gives a printable name. Both tables are keyed by the cause
 * value, so either name of a cause finds the same entry.
 */
package com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer;

import java.util.HashMap;

/**
 * The class describes the possible error codes of RPErrorCause. This includes the reasons to the failure of the RP-DATA along with the RP-MO and RP-MT type errors.
 */
public class RPErrorCause {
    // /RP CAUSE
    // RP-MT cause
    public static final int RP_CAUSE_UNASSIGNED_NUMBER = 1;
    /**
     * Declaration order does not follow numeric order; for example 17 is declared after 30. Each
     * constant is an independent code and should be tested on its own, not as part of a range.
     */
    public static final int RP_CAUSE_OPERATOR_DETERMINED_BARRING = 8;
    public static final int RP_CAUSE_CALL_BARRED = 10;
    public static final int RP_CAUSE_RESERVED_11 = 11;
    public static final int RP_CAUSE_SM_REJECTED = 21;
    public static final int RP_CAUSE_MEMORY_EXCEEDED = 22;
    public static final int RP_CAUSE_UNIDENTIFIED_SUBSCRIBER = 28;
    public static final int RP_CAUSE_FACILITY_REJECTED = 29;
    public static final int RP_CAUSE_UNKNOWN_SUBSCRIBER = 30;
    /**
     * NETWORK_FAILURE (17) has no alias below and no entry in either table, so a lookup of 17 in
     * error_strings or smma_error_types returns null.
     */
    public static final int RP_CAUSE_NETWORK_FAILURE = 17;
    public static final int RP_CAUSE_REQUESTED_FACILITY_NOT_IMPLEMENTED = 69;
    public static final int RP_CAUSE_REQUESTED_FACILITY_NOT_SUBSCRIBED = 50;
    public static final int RP_CAUSE_TEMPORARY_FAILURE = 41;
    public static final int RP_CAUSE_CONGESTION = 42;
    public static final int RP_CAUSE_RESOURCES_UNAVAILABLE_UNSPECIFIED = 47;
    public static final int RP_CAUSE_DESTINATION_OUT_OF_ORDER = 27;
    public static final int RP_CAUSE_NETWORK_OUT_OF_ORDER = 38;

    /**
     * Protocol-level causes run from 81 to 127. Every value from 95 to 127 is classed as permanent
     * in smma_error_types, while 81 only has a name in error_strings.
     */
    public static final int RP_CAUSE_INVALID_SM_TRANSFER_REF_VALUE = 81;
    public static final int RP_CAUSE_SEMANTICALLY_INCORRECT_MESSAGE = 95;
    public static final int RP_CAUSE_INVALID_MANDATORY_INFORMATION = 96;
    public static final int RP_CAUSE_MESSAGE_TYPE_NON_EXISTENT = 97;
    public static final int RP_CAUSE_MESSAGE_TYPE_NOT_COMPATIBLE = 98;
    public static final int RP_CAUSE_IE_NON_EXISTENT_OR_NOT_IMPLEMENTED = 99;
    public static final int RP_CAUSE_PROTOCOL_ERROR_UNSPECIFIED = 111;
    public static final int RP_CAUSE_INTERWORKING_UNSPECIFIED = 127;


    // Additional MS cause
    public static final int MEMORY_CAPACITY_EXCEEDED = RP_CAUSE_MEMORY_EXCEEDED;

    // /Network cause
    public static final int UNASSIGNED_NUMBER = RP_CAUSE_UNASSIGNED_NUMBER;
    /**
     * Each alias is a compile-time constant equal to its RP_CAUSE_ counterpart, so changing an RP
     * value above changes the alias with no further edits.
     */
    public static final int OPERATOR_DETERMINED_BARRING = RP_CAUSE_OPERATOR_DETERMINED_BARRING;
    public static final int CALL_BARRED = RP_CAUSE_CALL_BARRED;
    /**
     * Value 11 still gets an entry in error_strings, so a lookup for it prints "RESERVED" rather
     * than null.
     */
    public static final int RESERVED = RP_CAUSE_RESERVED_11;
    public static final int SHORT_MESSAGE_TRANSFER_REJECTED = RP_CAUSE_SM_REJECTED;

    public static final int UNIDENTIFIED_SUBSCRIBER = RP_CAUSE_UNIDENTIFIED_SUBSCRIBER;
    public static final int FACILITY_REJECTED = RP_CAUSE_FACILITY_REJECTED;
    public static final int UNKNOWN_SUBSCRIBER = RP_CAUSE_UNKNOWN_SUBSCRIBER;
    public static final int REQUESTED_FACILITY_NOT_IMPLEMENTED = RP_CAUSE_REQUESTED_FACILITY_NOT_IMPLEMENTED;
    public static final int REQUESTED_FACILITY_NOT_SUBSCRIBED = RP_CAUSE_REQUESTED_FACILITY_NOT_SUBSCRIBED;
    public static final int TEMPORARY_FAILURE = RP_CAUSE_TEMPORARY_FAILURE;
    public static final int CONGESTION = RP_CAUSE_CONGESTION;
    public static final int RESOURCE_UNAVAILABLE_OR_UNSPECIFIED = RP_CAUSE_RESOURCES_UNAVAILABLE_UNSPECIFIED;
    public static final int DESTINATION_OUT_OF_ORDER = RP_CAUSE_DESTINATION_OUT_OF_ORDER;
    public static final int NETWORK_OUT_OF_ORDER = RP_CAUSE_NETWORK_OUT_OF_ORDER;

    public static final int INVALID_SHORT_MESSAGE_TRANSFER_REFERENCE_VALUE = RP_CAUSE_INVALID_SM_TRANSFER_REF_VALUE;

    public static final int SEMANTICALLY_INCORRECT_MESSAGE = RP_CAUSE_SEMANTICALLY_INCORRECT_MESSAGE;
    public static final int INVALID_MANDATORY_INFORMATION = RP_CAUSE_INVALID_MANDATORY_INFORMATION;
    public static final int MESSAGE_TYPE_NON_EXISTANT_OR_NOT_IMPLEMENTED = RP_CAUSE_MESSAGE_TYPE_NON_EXISTENT;
    public static final int MESSAGE_NOT_COMPATIBLE_WITH_SHORT_MESSAGE_PROTOCOL_STATE = RP_CAUSE_MESSAGE_TYPE_NOT_COMPATIBLE;
    public static final int INFORMATION_ELEMENT_NON_EXISTANT_OR_NOT_IMPLEMENTED = RP_CAUSE_IE_NON_EXISTENT_OR_NOT_IMPLEMENTED;
    public static final int PROTOCOL_ERROR_OR_UNSPECIFIED = RP_CAUSE_PROTOCOL_ERROR_UNSPECIFIED;
    public static final int INTERWORKING_OR_UNSPECIFIED = RP_CAUSE_INTERWORKING_UNSPECIFIED;
    // RP cause
    static final int PERMANENT_ERROR = 1;
    /**
     * These are severity levels stored as values in smma_error_types, not cause codes.
     * PERMANENT_ERROR shares the number 1 with UNASSIGNED_NUMBER, so the two must not be compared
     * across roles. They are package-private, unlike the public causes.
     */
    static final int TEMPORARY_ERROR = 2;

    //TP cause
    public static final int TP_CAUSE_SC_BUSY = 192;
    /**
     * The decimal TP causes occupy 192 to 213 and 255. No TP cause is a key in either table, so
     * none can be named or classified through them.
     */
    public static final int TP_CAUSE_NO_SC_SUBSCRIPTION = 193;
    public static final int TP_CAUSE_SC_FAILURE = 194;
    public static final int TP_CAUSE_INVALID_SME_ADDRESS = 195;
    public static final int TP_CAUSE_DESTINATION_SME_BARRED = 196;
    public static final int TP_CAUSE_REJECTED_DUPLICATE_SM = 197;
    public static final int TP_CAUSE_VPF_NOT_SUPPORTED = 198;
    public static final int TP_CAUSE_VP_NOT_SUPPORTED = 199;
    public static final int TP_CAUSE_SIM_FULL = 208;
    public static final int TP_CAUSE_NO_SM_STORAGE_IN_SIM = 209;
    public static final int TP_CAUSE_ERROR_IN_MS = 210;
    public static final int TP_CAUSE_MEMORY_FULL = 211;
    public static final int TP_CAUSE_SAT_BUSY = 212;
    public static final int TP_CAUSE_SIM_DATA_DOWNLOAD_ERROR = 213;

    public static final int TP_CAUSE_UNSPECIFIED_ERROR = 255;

    /**
     * These hex values lie between 0x80 (128) and 0xB0 (176), below the decimal block that starts
     * at 192, so every TP cause fits in one unsigned byte.
     */
    public static final int TP_CAUSE_TPDU_NOT_SUPPORTED = 0xb0;
    public static final int TP_CAUSE_CANNOT_PERFORM_COMMAND = 0xa0;
    public static final int TP_CAUSE_CANNOT_REPLACE_SM = 0x82;
    public static final int TP_CAUSE_TELEMATIC_NOT_SUPPORTED = 0x80;
    public static final int TP_CAUSE_COMMAND_NOT_SUPPORTED = 0xa1;
    public static final int TP_CAUSE_SM_TYPE0_NOT_SUPPORTED = 0x81;

    /**
     * 0x8F, 0x9F and 0xAF are 143, 159 and 175, each the last value of the 0x80, 0x90 and 0xA0
     * groups that the neighbouring constants belong to.
     */
    public static final int TP_CAUSE_UNSPECIFIED_PID_ERROR = 0x8f;
    public static final int TP_CAUSE_UNSPECIFIED_DCS_ERROR = 0x9f;
    public static final int TP_CAUSE_UNSPECIFIED_CMD_ERROR = 0xaf;

    public static final int TP_CAUSE_ALPHABET_NOT_SUPPORTED = 0x90;
    public static final int TP_CAUSE_MSG_CLASS_NOT_SUPPORTED = 0x91;
    /**
     * Maps a cause to PERMANENT_ERROR or TEMPORARY_ERROR. The static block puts 13 entries: four
     * temporary (38, 41, 42, 47) and nine permanent. get returns null for any cause not listed,
     * such as 22 or 81, so callers must handle a missing classification.
     */
    static HashMap<Integer, Integer> smma_error_types = new HashMap<Integer, Integer>(13);
    /**
     * Assigned inside the static block rather than at its declaration. It ends up with 24 names,
     * one per distinct cause value, and returns null for codes without an entry, including 17 and
     * every TP cause.
     */
    static HashMap<Integer, String> error_strings;

    static {
        // Static initializers run in textual order during class initialization, so
        // smma_error_types already exists here. Every put uses a distinct key, so no entry
        // overwrites another.
        smma_error_types.put(RPErrorCause.UNKNOWN_SUBSCRIBER, PERMANENT_ERROR);
        smma_error_types.put(RPErrorCause.NETWORK_OUT_OF_ORDER, TEMPORARY_ERROR);
        smma_error_types.put(RPErrorCause.TEMPORARY_FAILURE, TEMPORARY_ERROR);
        smma_error_types.put(RPErrorCause.CONGESTION, TEMPORARY_ERROR);
        smma_error_types.put(RPErrorCause.RESOURCE_UNAVAILABLE_OR_UNSPECIFIED, TEMPORARY_ERROR);
        smma_error_types.put(RPErrorCause.REQUESTED_FACILITY_NOT_IMPLEMENTED, PERMANENT_ERROR);
        smma_error_types.put(RPErrorCause.SEMANTICALLY_INCORRECT_MESSAGE, PERMANENT_ERROR);
        smma_error_types.put(RPErrorCause.INVALID_MANDATORY_INFORMATION, PERMANENT_ERROR);
        smma_error_types.put(RPErrorCause.MESSAGE_TYPE_NON_EXISTANT_OR_NOT_IMPLEMENTED, PERMANENT_ERROR);
        smma_error_types.put(RPErrorCause.MESSAGE_NOT_COMPATIBLE_WITH_SHORT_MESSAGE_PROTOCOL_STATE, PERMANENT_ERROR);
        smma_error_types.put(RPErrorCause.INFORMATION_ELEMENT_NON_EXISTANT_OR_NOT_IMPLEMENTED, PERMANENT_ERROR);
        smma_error_types.put(RPErrorCause.PROTOCOL_ERROR_OR_UNSPECIFIED, PERMANENT_ERROR);
        smma_error_types.put(RPErrorCause.INTERWORKING_OR_UNSPECIFIED, PERMANENT_ERROR);
        // Every key put below is a distinct value, so each put adds an entry; for example
        // MEMORY_CAPACITY_EXCEEDED (22) is not a repeat of any earlier key.
        error_strings = new HashMap<Integer, String>();
        error_strings.put(RPErrorCause.UNASSIGNED_NUMBER, "UNASSIGNED_NUMBER");
        error_strings.put(RPErrorCause.OPERATOR_DETERMINED_BARRING, "OPERATOR_DETERMINED_BARRING");
        error_strings.put(RPErrorCause.CALL_BARRED, "CALL_BARRED");
        error_strings.put(RPErrorCause.RESERVED, "RESERVED");
        error_strings.put(RPErrorCause.SHORT_MESSAGE_TRANSFER_REJECTED, "SHORT_MESSAGE_TRANSFER_REJECTED");
        error_strings.put(RPErrorCause.DESTINATION_OUT_OF_ORDER, "DESTINATION_OUT_OF_ORDER");
        error_strings.put(RPErrorCause.UNIDENTIFIED_SUBSCRIBER, "UNIDENTIFIED_SUBSCRIBER");
        error_strings.put(RPErrorCause.FACILITY_REJECTED, "FACILITY_REJECTED");
        error_strings.put(RPErrorCause.UNKNOWN_SUBSCRIBER, "UNKNOWN_SUBSCRIBER");
        error_strings.put(RPErrorCause.NETWORK_OUT_OF_ORDER, "NETWORK_OUT_OF_ORDER");
        error_strings.put(RPErrorCause.TEMPORARY_FAILURE, "TEMPORARY_FAILURE");
        error_strings.put(RPErrorCause.CONGESTION, "CONGESTION");
        error_strings.put(RPErrorCause.RESOURCE_UNAVAILABLE_OR_UNSPECIFIED, "RESOURCE_UNAVAILABLE_OR_UNSPECIFIED");
        error_strings.put(RPErrorCause.REQUESTED_FACILITY_NOT_SUBSCRIBED, "REQUESTED_FACILITY_NOT_SUBSCRIBED");
        error_strings.put(RPErrorCause.REQUESTED_FACILITY_NOT_IMPLEMENTED, "REQUESTED_FACILITY_NOT_IMPLEMENTED");
        error_strings.put(RPErrorCause.INVALID_SHORT_MESSAGE_TRANSFER_REFERENCE_VALUE, "INVALID_SHORT_MESSAGE_TRANSFER_REFERENCE_VALUE");
        error_strings.put(RPErrorCause.SEMANTICALLY_INCORRECT_MESSAGE, "SEMANTICALLY_INCORRECT_MESSAGE");
        error_strings.put(RPErrorCause.INVALID_MANDATORY_INFORMATION, "INVALID_MANDATORY_INFORMATION");
        error_strings.put(RPErrorCause.MESSAGE_TYPE_NON_EXISTANT_OR_NOT_IMPLEMENTED, "MESSAGE_TYPE_NON_EXISTANT_OR_NOT_IMPLEMENTED");
        error_strings.put(RPErrorCause.MESSAGE_NOT_COMPATIBLE_WITH_SHORT_MESSAGE_PROTOCOL_STATE, "MESSAGE_NOT_COMPATIBLE_WITH_SHORT_MESSAGE_PROTOCOL_STATE");
        error_strings.put(RPErrorCause.INFORMATION_ELEMENT_NON_EXISTANT_OR_NOT_IMPLEMENTED, "INFORMATION_ELEMENT_NON_EXISTANT_OR_NOT_IMPLEMENTED");
        error_strings.put(RPErrorCause.PROTOCOL_ERROR_OR_UNSPECIFIED, "PROTOCOL_ERROR_OR_UNSPECIFIED");
        error_strings.put(RPErrorCause.INTERWORKING_OR_UNSPECIFIED, "INTERWORKING_OR_UNSPECIFIED");
        // A lookup of 22 yields "MEMORY_CAPACITY_EXCEEDED" whichever of the two constants holding
        // 22 the caller used.
        error_strings.put(RPErrorCause.MEMORY_CAPACITY_EXCEEDED, "MEMORY_CAPACITY_EXCEEDED");
    }
}

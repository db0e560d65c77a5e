package com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer;

import android.os.Message;

/**
 * Container for the RL Transaction happening in the Relay Layer.
 *
 */

public class RLTransactionInfo {

    /**
     * Refer RPConstants, it states various RL states.
     */
    int state;

    /**
     * Reference number sent as part of the RP-Data message and ACKed as part of RP-ACK message.
     * Acts as identifier between source & destination protocol entities.
     */
    int message_ref;

    /**
     * True if the current transaction is SMMA.
     */
    boolean smma_transaction;

    boolean retrans_flag;

    boolean mtf_flag;
    /**
     * Short message identifier of the transaction.
     */
    int short_message_identifier;

    /**
     * Reply message of the transaction.
     */
    Message reply;

    /**
     * Current RP-Message sent as part of RP-DATA/RP-SMMA transaction.
     */
    RPMessage message;

    /**
     * Resets to state 0, which equals RPConstants.IDLE. Both identifiers are set to 0xFF, a value
     * getReferenceNumber never returns because its range is 0 to 254.
     */
    public void InitRlInfo() {
        state = RPConstants.IDLE;
        smma_transaction = false;
        retrans_flag = false;
        mtf_flag = false;
        message_ref = 0xFF;
        short_message_identifier = 0xFF;
        reply = null;
        message = null;
    }

    /**
     * Only state, reference and the SMMA and retransmission flags are reported.
     */
    @Override
    public String toString() {
        String outString = "State:" + state + "\n";
        String msg_ref = "Message Reference:" + message_ref + "\n";
        String flags = "SMMA Transaction:" + smma_transaction + " Retransmission Flag:"
                + retrans_flag;

        return outString + msg_ref + flags;
    }
}

/*
 * Serializes mobile-originated SMS and SMMA requests so the relay layer works on one at a time,
 * and hands each outcome back to the IMS dispatcher. Callers enqueue through sendSMS or sendSMMA,
 * and a request goes to the relay layer at once only when it reports no transaction in progress.
 * The head of the list is the request being worked on. When the relay layer posts
 * EVENT_SEND_SMS_COMPLETE, handleMessage forwards the acknowledgement, drops the head and starts
 * the new head. getInstance keeps one shared instance and its queue.
 */
package com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sec.android.internal.ims.sms.SmsImsDispatcher;

import java.util.LinkedList;

/**
 * Built with Handler's implicit no-argument constructor, so completions run on the Looper of the
 * thread that first creates the instance, and that thread needs a Looper.
 */
public class RLMessageQueue extends Handler {
    private static final String TAG = "RelayLayer";
    private SmsRLInterface mRL;
    private static RLMessageQueue rlMessageQueue = null;
    /**
     * The head entry stays in the list until its completion arrives, which is how handleMessage
     * knows what to remove before starting the next one.
     */
    private LinkedList<QueueObject> MosendingQueue = null;
    private Context mcontext = null;
    public static final int TYPE_SMS = 1;
    public static final int TYPE_SMMA = 2;

    public static final int EVENT_SEND_SMS_COMPLETE = 768;

    /**
     * One pending request; for SMMA smscPdu and pdu are null and the SMSC address travels in
     * mdestinationAddress.
     */
    protected class QueueObject {
        int msgtype = 0;
        byte[] smscPdu = null;
        byte[] pdu = null;
        Message result = null;
        String mdestinationAddress = null;

        public QueueObject(int msg_type, byte[] smscPDU, byte[] pdu, Message result,
                String mdestinationAddress) {
            this.msgtype = msg_type;
            this.smscPdu = smscPDU;
            this.pdu = pdu;
            this.result = result;
            this.mdestinationAddress = mdestinationAddress;
        }

        @Override
        public String toString() {
            // Arrays are concatenated by reference, so the log shows the array type and identity
            // hash, not the bytes.
            String outString = "Type:" + msgtype + "\n";
            String smscString = "SmscPdu: " + smscPdu + "\n";
            String pdustring = "Pdu: " + pdu + "\n";

            return outString + smscString + pdustring;
        }
    }

    public RLMessageQueue(Context context) {
        mcontext = context;
        mRL = SmsRLInterface.getInstance(context);
        // Registration makes the relay layer report finished sends to this handler as
        // EVENT_SEND_SMS_COMPLETE, which is what moves the queue forward.
        mRL.setOnSMSSendComplete(this, EVENT_SEND_SMS_COMPLETE, null);
        MosendingQueue = new LinkedList<QueueObject>();
    }

    /**
     * Synchronized so two first callers cannot create two queues; once created, later calls ignore
     * their context argument.
     */
    public static synchronized RLMessageQueue getInstance(Context context) {
        if (rlMessageQueue == null) {
            rlMessageQueue =  new RLMessageQueue(context);
        }
        return rlMessageQueue;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d(TAG, "In Handle Message of Message Queue");
        switch (msg.what) {
            case EVENT_SEND_SMS_COMPLETE:
            {
                // The relay layer's RPMessage arrives in AsyncResult.result; a null result skips
                // the RIL notice but still advances the queue, so later requests are not held up.
                AsyncResult ar = (AsyncResult)msg.obj;
                RPMessage message = (RPMessage) ar.result;
                if (message != null) {
                    sendMOSmsAckToRIL(message.ackPdu, message.tp_messageRef, message.error_cause,
                            message.error_code);
                } else {
                    Log.d(TAG, "null rp mesg,so can not send noti to RIL");
                }
                if (MosendingQueue.isEmpty()) {
                    Log.d(TAG, "No MO Messages to send.");
                } else {
                    // Removes the finished head; the new head, if there is one, is sent according
                    // to its type.
                    MosendingQueue.removeFirst();
                    if (MosendingQueue.isEmpty() == false) {
                        Log.d(TAG, "sending Next message in Queue");
                        if (MosendingQueue.getFirst().msgtype == TYPE_SMS) {
                            Log.d(TAG, "Sending Next Message of type RP-DATA");
                            mRL.sendSMS(MosendingQueue.getFirst().smscPdu,
                                    MosendingQueue.getFirst().pdu, MosendingQueue.getFirst().result,
                                    MosendingQueue.getFirst().mdestinationAddress);
                        } else if (MosendingQueue.getFirst().msgtype == TYPE_SMMA) {
                            Log.d(TAG, "Sending Next Message of type RP-SMMA");
                            mRL.sendSMMA(MosendingQueue.getFirst().mdestinationAddress,
                                    MosendingQueue.getFirst().result);
                        }
                    }
                }
                break;
            }


            default:
                Log.d(TAG, "default value");
                break;
        }

    }

    public void sendSMS(byte[] smscPDU, byte[] pdu, Message result, String destinationAddress) {
        // Appended before the check so the completion handler later finds this entry at the head
        // and removes it.
        MosendingQueue.add(new QueueObject(TYPE_SMS, smscPDU, pdu, result, destinationAddress));

        if (mRL.isMoTransactionInProgress()) {
            // if Relay Layer Transaction in progress , Add to Queue and wait for
            // it to finish.
            Log.d(TAG, "RL Transaction in progress. Add to Queue and Wait");
        } else {
            /* If no RL transaction currently is in progress,Send SMS now */
            Log.d(TAG, "Send SMS Request now");
            // Sends whatever is at the head; when the queue was empty, that is the entry just
            // added.
            mRL.sendSMS(MosendingQueue.getFirst().smscPdu, MosendingQueue.getFirst().pdu,
                    MosendingQueue.getFirst().result, MosendingQueue.getFirst().mdestinationAddress);
        }
    }

    public void sendSMMA(String smscPDU, Message result) {
        // Placed at the front, behind the request in progress if there is one, so it goes out
        // ahead of any waiting SMS. The lock is read once, so the place and the send agree.
        boolean inProgress = mRL.isMoTransactionInProgress();
        // Example: with [SMS-A running, SMS-B waiting] the SMMA goes to index 1, giving [A, SMMA,
        // B]; with the relay layer idle it goes to index 0 and is sent now.
        MosendingQueue.add(inProgress ? 1 : 0, new QueueObject(TYPE_SMMA, null, null, result, smscPDU));
        if (inProgress) {
            // if Relay Layer Transaction in progress , Add to Queue and wait for
            // it to finish.
            Log.d(TAG, "RL Transaction in progress. Add to Queue and Wait");
        } else {
            /* If no RL transaction Currently is in progress,Send SMMA request now */
            mRL.sendSMMA(smscPDU, result);
        }
    }

    /**
     * Logs each entry from head to tail without changing the queue.
     */
    public void DisplayQueue() {
        for (int i = 0; i < MosendingQueue.size(); i++) {
            Log.d(TAG, MosendingQueue.get(i).toString());
        }
    }

    /*
     * Send Ack message received for sending Mobile originated SMS to RIL.
     */
    public void sendMOSmsAckToRIL(byte[] ackPdu, int messageRef, int errorCause, int errorCode) {
        // Example: a 4-byte ackPdu gives a 7-byte array with the ack at 0–3 and reference, cause
        // and TP cause at 4–6; a null ackPdu gives just those 3 bytes at 0–2. Each cast keeps only
        // the low 8 bits, so a reference of 256 is sent as 0.
        byte data[];
        int byteCount = 0;

        if (ackPdu != null) {
            data = new byte[ackPdu.length + 3];
            System.arraycopy(ackPdu, 0, data, 0, ackPdu.length);
            byteCount += ackPdu.length;
        } else {
            data = new byte[3];
        }

        // Message Identifier
        data[byteCount++] = (byte) messageRef;
        // Error cause
        data[byteCount++] = (byte) errorCause;
        // TP cause
        data[byteCount++] = (byte) errorCode;

        // notify about SMS Submit Complete
        Message msgsubmit = SmsImsDispatcher.getInstance(mcontext).obtainMessage(SmsImsDispatcher.EVENT_SEND_MO_3GPP_SMS_ACK, data);
        // The dispatcher's handler receives the array as obj under EVENT_SEND_MO_3GPP_SMS_ACK.
        msgsubmit.sendToTarget();
    }
}

/*
 * Runs the SMS relay layer over IMS as a single Handler that keeps one mobile-originated (MO) and
 * one mobile-terminated (MT) transaction record, each with a state. Outgoing calls (sendSMS,
 * sendSMMA, acknowledgeLastIncomingGsmSms) encode RP PDUs and pass them to ImsSMSInterface, with a
 * reply Message that comes back to handleMessage when sending is done. Incoming PDUs arrive as
 * EVENT_NEW_SMS, go through parsePdu, and are delivered to SmsImsDispatcher. Every event, whether
 * a send result, a received PDU or an expired timer, goes through UpdateRltransaction, which picks
 * a per-state handler from the current state. Finished MO transactions release the MO flag and
 * notify the send-complete registrant.
 */
package com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.Registrant;
import android.telephony.SmsMessage;
import android.util.Log;

import com.android.internal.telephony.uicc.IccUtils;
import com.android.internal.util.HexDump;
import com.sec.android.internal.ims.IMSServiceStub;
import com.sec.android.internal.ims.sms.ImsSMSInterface;
import com.sec.android.internal.ims.sms.SMS3GPP.storage.SmsUSIMInterfaceManager;
import com.sec.android.internal.ims.sms.SmsImsDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * All timers are delayed messages posted to this Handler, with the transaction's RPMessage as obj.
 * removeMessages(what, obj) matches that obj by identity, so timers can only be cancelled through
 * the same instance that started them, which is MoTransactionInfo.message or
 * MtTransactionInfo.message.
 */
public class SmsRLInterface extends Handler {

    private static final String TAG = "RelayLayer";

    /**
     * Time in milliseconds to wait for the network's RP-ACK or RP-ERROR to an MO RP-DATA or
     * RP-SMMA; on expiry EVENT_TIMER_TR1M is handled in WAIT_FOR_RP_ACK.
     */
    private static final long TR1M = 45000;

    /**
     * Delay in milliseconds before an RP-SMMA is sent a second time, after its first TR1M expiry
     * or a temporary RP-ERROR.
     */
    private static final long TRAM = 35000;
    /**
     * Time in milliseconds the MT transaction waits for acknowledgeLastIncomingGsmSms before it
     * returns to IDLE on its own.
     */
    private static final long TR2M = 20000;
    public static final String PDAMemoryStatus = "PdaMemoryStatus";
    public static final String SIMMemoryStatus = "SimMemoryStatus";

    public Registrant mSMSRegistrant = null;
    public Registrant mSmsStatusRegistrant;
    public Registrant mSmsSendComplete;

    public ImsSMSInterface mRLIms;
    private Context mcontext = null;

    private static boolean LOGD = false;

    private static String CONTENT_HEADER_TYPE = "application/vnd.3gpp.sms";

    /**
     * Both transaction records are static and shared by every instance; the constructor replaces
     * them and the lock object each time it runs.
     */
    private static SmsRLInterface smsRLInterface = null;
    private static Object moTransactionLock = null;
    public static RLTransactionInfo MoTransactionInfo = null;
    public static RLTransactionInfo MtTransactionInfo = null;
    /**
     * Supplies the next MO message reference when a transaction starts.
     */
    public ManageRlSharedPref shpref = null;
    /**
     * Set from the P-asserted ID of each incoming PDU, kept as a hex string of its bytes. It is
     * later used as the address for decode-error replies and as a fallback for acknowledgements.
     */
    public String origAddr = null;
    /**
     * True from getMoTransactionLock until clearMoTransactionLock; it is read and written only
     * while moTransactionLock is held.
     */
    private boolean isMoTransactionInProgress = false;

    /**
     * Lazily creates the single shared instance. The method is synchronized, so two first callers
     * cannot build two handlers.
     */
    public static synchronized SmsRLInterface getInstance(Context context) {
        if (smsRLInterface == null) {
            smsRLInterface = new SmsRLInterface(context);
        }
        return smsRLInterface;
    }

    /**
     * The handler runs on the Looper of the thread that calls this, and every delayed timer and
     * send reply comes back on that thread.
     */
    public SmsRLInterface(Context context) {
        mcontext = context;
        moTransactionLock = new Object();
        mRLIms = ImsSMSInterface.getInstance(context);
        this.shpref = new ManageRlSharedPref(context);
        // Incoming IMS SMS payloads come back to this handler as EVENT_NEW_SMS with an AsyncResult
        // whose result is the raw byte array.
        this.mRLIms.setOnNew3GPPSMS(this, RPConstants.EVENT_NEW_SMS, null);
        MoTransactionInfo = new RLTransactionInfo();
        MtTransactionInfo = new RLTransactionInfo();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.samsung.intent.action.IMSRegInfo");
    }

    /**
     * Builds a 3GPP SMS by joining the service-centre bytes and the user-data TPDU into one
     * buffer, then parsing it. Both arrays must be non-null, because write(byte[]) throws
     * NullPointerException on null and only IOException is caught.
     */
    private SmsMessage createDeliverPdu(RPMessage RPxx) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            buffer.write(RPxx.ServiceCentre);
            buffer.write(RPxx.userData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // createFromPdu returns null for bytes it cannot parse, so callers check the result before
        // using it.
        SmsMessage msg = SmsMessage.createFromPdu(buffer.toByteArray(), "3gpp");
        try {
            buffer.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            buffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Handles events while the MO transaction waits for the network's answer. Every branch that
     * ends the transaction first sets ackPdu, error_cause and error_code on
     * MoTransactionInfo.message and then calls clearMoTransactionLock, so the send-complete
     * registrant sees the final result. Returns false only for events this state does not expect.
     */
    private boolean processWaitForAckMessages(int what, RPMessage Rpxx, Exception ex) {
        RPMessage message = null;
        Log.d(TAG, "Processing Waiting for Ack Messages");
        boolean result;
        switch (what) {
            // A send result for an SMMA takes the same path as a TR1M expiry.
            case RPConstants.EVENT_SEND_RP_SMMA:
            case RPConstants.EVENT_TIMER_TR1M: // TR1M timer expired
            {
                Log.d(TAG, "TR1M Timer expired for mesage id" + Rpxx.getMessage_reference());
                result = true;
                // An RP-DATA transaction ends at once. An SMMA transaction ends when TR1M expires
                // again after its retransmission; the first time, TRAM starts.
                if (!MoTransactionInfo.smma_transaction || MoTransactionInfo.retrans_flag)
                {
                    MoTransactionInfo.retrans_flag = false;
                    MoTransactionInfo.state = RPConstants.IDLE;
                    message = MoTransactionInfo.message;
                    if (ex == null) {
                        Log.d(TAG, "Sending Retry Error on timer Expiry");
                    }
                    message.ackPdu = null;
                    message.error_cause = RPErrorCause.RP_CAUSE_NETWORK_FAILURE;
                    message.error_code = RPConstants.TEMPORARY_ERROR;
                    clearMoTransactionLock(message);

                } else {
                    Log.d(TAG, "TR1M expired for the SMMA Transation.set TRAM");
                    MoTransactionInfo.retrans_flag = true;
                    MoTransactionInfo.state = RPConstants.WAIT_FOR_RETRANS_TIMER;

                    // The TRAM timer carries the same RPMessage instance, so RP-ACK and RP-ERROR
                    // handling can remove it with removeMessages.
                    Message timer_expiry_smma = obtainMessage(RPConstants.EVENT_TIMER_TRAM, MoTransactionInfo.message);
                    Log.d(TAG, "Add TRAM message to queue");
                    sendMessageDelayed(timer_expiry_smma, TRAM);
                }
                break;
            }
            // Reply from ImsSMSInterface for the RP-DATA send. It ends the transaction only when
            // the send failed; on success the state stays WAIT_FOR_RP_ACK and TR1M keeps running.
            case RPConstants.EVENT_SEND_RP_DATA: {
                result = true;
                if (ex != null) // do nothing if message is successfully sent.
                {
                    Log.d(TAG, "Error sending the Message At IMS layer");
                    // Rpxx here is the userObj of the send reply, which is the instance sendSMS
                    // stored as MoTransactionInfo.message. That is why it matches the TR1M timer
                    // queued in processIdleStateMessages.
                    removeMessages(RPConstants.EVENT_TIMER_TR1M, Rpxx);
                    message = MoTransactionInfo.message;
                    MoTransactionInfo.state = RPConstants.IDLE;

                    message.ackPdu = null;
                    message.error_cause = RPErrorCause.RP_CAUSE_NETWORK_FAILURE;
                    message.error_code = RPConstants.TEMPORARY_ERROR;
                    clearMoTransactionLock(message);
                } else {
                    Log.d(TAG, "Successfully sent RP-Data to Network");
                }
                break;
            }
            // The network accepted the MO message. Both MO timers are cancelled so that a late
            // expiry cannot end an already closed transaction a second time.
            case RPConstants.EVENT_RECEIVE_RP_ACK: {
                message = MoTransactionInfo.message;
                Log.d(TAG, "Received Rp-Ack with reference number" + Rpxx.getMessage_reference());
                Log.d(TAG, "tp message ref in RP ACK:" + message.tp_messageRef);
                removeMessages(RPConstants.EVENT_TIMER_TR1M, message);
                removeMessages(RPConstants.EVENT_TIMER_TRAM, message);
                MoTransactionInfo.retrans_flag = false;
                MoTransactionInfo.state = RPConstants.IDLE;
                result = true;
                message.ackPdu = null;
                message.error_cause = 0;
                message.error_code = 0;
                clearMoTransactionLock(message);
                // After the registrant is notified, a copy of the sent message may be queued for
                // the USIM. writeSmsToUSIM skips it when the setting is off or when there is no
                // user data, which is the case for an SMMA.
                writeSmsToUSIM(message, 5);
                break;
            }
            case RPConstants.EVENT_RECEIVE_RP_ERROR: {
                // 16 = permanent error, 17 = temporary error
                int error_type = RPConstants.PERMANENT_ERROR;
                message = MoTransactionInfo.message;
                Log.d(TAG, "tp message ref in RP ACK:" + message.tp_messageRef);

                Log.d(TAG, "Error cause:" + Rpxx.error_cause);
                // Only the listed causes stay permanent. The four named temporary causes and any
                // cause not listed here both lead to TEMPORARY_ERROR.
                switch (Rpxx.error_cause) {
                    case RPErrorCause.UNKNOWN_SUBSCRIBER:
                    case RPErrorCause.REQUESTED_FACILITY_NOT_IMPLEMENTED:
                    case RPErrorCause.SEMANTICALLY_INCORRECT_MESSAGE:
                    case RPErrorCause.INVALID_MANDATORY_INFORMATION:
                    case RPErrorCause.MESSAGE_TYPE_NON_EXISTANT_OR_NOT_IMPLEMENTED:
                    case RPErrorCause.MESSAGE_NOT_COMPATIBLE_WITH_SHORT_MESSAGE_PROTOCOL_STATE:
                    case RPErrorCause.INFORMATION_ELEMENT_NON_EXISTANT_OR_NOT_IMPLEMENTED:
                    case RPErrorCause.PROTOCOL_ERROR_OR_UNSPECIFIED:
                    case RPErrorCause.INTERWORKING_OR_UNSPECIFIED:
                        break;
                    case RPErrorCause.NETWORK_OUT_OF_ORDER:
                    case RPErrorCause.TEMPORARY_FAILURE:
                    case RPErrorCause.CONGESTION:
                    case RPErrorCause.RESOURCE_UNAVAILABLE_OR_UNSPECIFIED:
                        error_type = RPConstants.TEMPORARY_ERROR;
                        break;
                    default:
                        error_type = RPConstants.TEMPORARY_ERROR;
                }

                // The state is first set to IDLE. The temporary-error branch for an SMMA that has
                // not yet been retransmitted then changes it to WAIT_FOR_RETRANS_TIMER so that
                // TRAM is handled.
                MoTransactionInfo.state = RPConstants.IDLE;
                if (error_type == RPConstants.PERMANENT_ERROR) {
                    removeMessages(RPConstants.EVENT_TIMER_TR1M, message);
                    if (MoTransactionInfo.smma_transaction) {
                        removeMessages(RPConstants.EVENT_TIMER_TRAM, message);
                        MoTransactionInfo.retrans_flag = false;
                    }
                } else if (error_type == RPConstants.TEMPORARY_ERROR)

                {
                    // A temporary error on an SMMA is retried once. On the first error TRAM is
                    // queued; on an error after the retransmission only the timer is removed.
                    if (MoTransactionInfo.smma_transaction) {
                        if (MoTransactionInfo.retrans_flag) {
                            removeMessages(RPConstants.EVENT_TIMER_TR1M, message);
                            MoTransactionInfo.retrans_flag = false;
                        } else {
                            removeMessages(RPConstants.EVENT_TIMER_TR1M, message);

                            removeMessages(RPConstants.EVENT_TIMER_TRAM, message);

                            MoTransactionInfo.retrans_flag = true;
                            MoTransactionInfo.state = RPConstants.WAIT_FOR_RETRANS_TIMER;

                            Message timer_expiry_smma = obtainMessage(RPConstants.EVENT_TIMER_TRAM, message);
                            Log.d(TAG, "Add TRAM message to queue");
                            sendMessageDelayed(timer_expiry_smma, TRAM);
                        }
                    } else {
                        Log.d(TAG, "RP-Data Tansaction");
                        removeMessages(RPConstants.EVENT_TIMER_TR1M, message);
                    }
                }
                // The lock is released and the registrant notified in every RP-ERROR case,
                // including the one that has just queued an SMMA retransmission.
                result = true;
                message.ackPdu = null;
                message.error_code = error_type;
                clearMoTransactionLock(message);
                writeSmsToUSIM(message, 7);
                break;
            }

            default: {
                Log.d(TAG, "Invalid state in processWaitForAckMessages . Remove  all Mo timers");
                removeMessages(RPConstants.EVENT_TIMER_TR1M);
                result = false;
            }
        }
        return result;
    }

    /**
     * Starts new transactions from IDLE. The MO cases assign a fresh reference and start TR1M. The
     * RP-DATA case from the network starts the MT transaction, delivers the SMS upward and starts
     * TR2M.
     */
    private boolean processIdleStateMessages(int trigger, RPMessage Rpxx, Exception ex) {
        boolean result = false;
        Log.d(TAG, "Processing Idle State Message");
        switch (trigger) {
            // sendSMS calls this before it encodes the PDU, because the message reference written
            // into the RP-DATA is assigned here.
            case RPConstants.EVENT_SEND_RP_DATA:
                Log.d(TAG, "sending Mo Data request to IMS");
                MoTransactionInfo.state = RPConstants.WAIT_FOR_RP_ACK; // mark as RP-Data transaction and
                                             // MoRp Active
                // grab a new refrence id and store in the MoTransactionInfo.
                MoTransactionInfo.message_ref = shpref.getReferenceNumber();
                MoTransactionInfo.smma_transaction = false; // this is not an
                                                            // SMMA message
                MoTransactionInfo.retrans_flag = false; // Not a retransmission.
                                                        // MT layer has sent the
                                                        // fresh data.
                // fill the message refrence and save the message in Mo
                // Transaction info
                Rpxx.setMessage_reference(MoTransactionInfo.message_ref);
                MoTransactionInfo.message = Rpxx;
                // The timer obj is the same instance stored in MoTransactionInfo.message, which
                // later removeMessages calls depend on.
                Message timer_expiry = obtainMessage(RPConstants.EVENT_TIMER_TR1M, Rpxx);
                sendMessageDelayed(timer_expiry, TR1M);
                result = true;
                break;

            // Reached from parsePdu only when MtTransactionInfo.state is IDLE. If any other
            // handler answers false, parsePdu throws an RLException and an RP-ERROR is sent back.
            case RPConstants.EVENT_RECEIVE_RP_DATA: // RP-Data received from network in idle state
                Log.d(TAG, "New SMS Received from network");
                MtTransactionInfo.state = RPConstants.WAIT_TO_SEND_RP_ACK; // acknowledge with network
                MtTransactionInfo.message_ref = Rpxx.getMessage_reference();
                MtTransactionInfo.smma_transaction = false; // no need to set
                                                            // this for MT
                                                            // Transaction but
                                                            // anyway setting it
                MtTransactionInfo.retrans_flag = false; // no need to set this
                                                        // for MT Transaction
                                                        // but anyway setting it
                MtTransactionInfo.message = Rpxx;
                Log.d(TAG, "Mt Transaction Info:" + MtTransactionInfo);

                SmsMessage msg = createDeliverPdu(Rpxx);

                // This Message is built without a target; sendMessageDelayed on this handler sets
                // the target to this handler.
                Message mt_timer_expiry = new Message();
                mt_timer_expiry.what = RPConstants.EVENT_TIMER_TR2M;
                mt_timer_expiry.obj = Rpxx;

                // The low two bits of the first TPDU byte decide the type passed to the
                // dispatcher. Example: first byte 0x04 gives 0, mapped to 1; 0x06 gives 2, kept as
                // 2; values 1 and 3 also map to 1.
                int message_type = Rpxx.userData[0] & 3;
                if (message_type == 0
                        || message_type == 3
                        || message_type == 1) {
                    message_type = 1;
                } else if (message_type == 2) {
                    message_type = 2;
                } else
                    Log.d(TAG, "unknown tpdu mti,exiting ");

                Log.d(TAG, " Message type ,tp-mti :" + message_type);
                if (msg != null) {
                    sendMTSmsEventToRIL(msg, message_type);
                } else
                    Log.d(TAG, " tl message is null,can not send to ril ");
                // TR2M starts even when the SMS could not be parsed or delivered, so the MT
                // transaction still returns to IDLE after 20 s without an acknowledgement.
                sendMessageDelayed(mt_timer_expiry, TR2M);

                result = true;
                break;
            // Send result for an RP-ERROR that arrives while the MT record is already IDLE, for
            // example after TR2M has fired. The record is reset only if the send succeeded.
            case RPConstants.EVENT_SEND_RP_ERROR:
                if (ex == null) {
                    MtTransactionInfo.InitRlInfo();
                } else {
                    Log.d(TAG, "Sending RP-Error to network failed.");
                }
                break;

            // Same steps as RP-DATA except that smma_transaction is set. That flag is what makes
            // the TR1M and RP-ERROR handlers schedule one TRAM retransmission.
            case RPConstants.EVENT_SEND_RP_SMMA:
                Log.d(TAG, "sending Mo SMMA request to IMS");
                MoTransactionInfo.state = RPConstants.WAIT_FOR_RP_ACK; // mark MoRp Active
                // grab a new refrence id and store in the MoTransactionInfo.
                MoTransactionInfo.message_ref = shpref.getReferenceNumber();
                MoTransactionInfo.smma_transaction = true; // this is an SMMA
                                                           // message
                MoTransactionInfo.retrans_flag = false; // Not a retransmission.
                                                        // MT layer has sent the
                                                        // fresh data.
                // fill the message refrence and save the message in Mo
                // Transaction info
                Rpxx.setMessage_reference(MoTransactionInfo.message_ref);
                MoTransactionInfo.message = Rpxx;
                Message timer_expiry_smma = obtainMessage(RPConstants.EVENT_TIMER_TR1M, Rpxx);
                sendMessageDelayed(timer_expiry_smma, TR1M);
                result = true;
                break;

            default:
                Log.d(TAG, "Default in Idle state.Nothing to Do here");
                result = false;
        }
        return result;
    }

    /**
     * Only a TRAM expiry is expected here. Any other event removes pending TRAM timers and leaves
     * the state as it is.
     */
    private boolean processWaitForRetransTimer(int what, RPMessage Rpxx, Exception ex) {
        Log.d(TAG, "Processing waiting for retransmission timer state");
        boolean result = true;
        switch (what) {
            case RPConstants.EVENT_TIMER_TRAM:
                RPMessage message = MoTransactionInfo.message;
                MoTransactionInfo.state = RPConstants.WAIT_FOR_RP_ACK;
                // The RP-SMMA goes to the network again, and TR1M starts anew.
                byte[] data = message.encodeRpSmmaPdu(message.getMessage_reference());
                // The retransmission reuses the stored reference and the gateway_Address that
                // sendSMMA saved. The reply is tagged EVENT_SEND_RP_SMMA like the first send.
                mRLIms.sendImsSms(data, message.gateway_Address, obtainMessage(RPConstants.EVENT_SEND_RP_SMMA, message),
                        CONTENT_HEADER_TYPE, message.getMessage_reference());
                Message timer_expiry_smma = obtainMessage(RPConstants.EVENT_TIMER_TR1M, message);
                Log.d(TAG, "Add TRAM message to queue");
                // retrans_flag is already true at this point, so when this TR1M expires
                // processWaitForAckMessages ends the transaction instead of retrying again.
                sendMessageDelayed(timer_expiry_smma, TR1M);

                result = true;
                break;
            default:
                Log.d(TAG, "Default value in processWaitForRetransTimer.Remove imers");
                removeMessages(RPConstants.EVENT_TIMER_TRAM);
        }
        return result;
    }

    /**
     * Handles the MT transaction after the SMS has been passed upward. A successful RP-ACK or
     * RP-ERROR send, or a TR2M expiry, returns it to IDLE and resets the record. A failed send
     * leaves the state unchanged, so TR2M can still close it.
     */
    private boolean processSendAckMessages(int what, RPMessage Rpxx, Exception ex) {
        boolean result = false;
        Log.d(TAG, "Processing waiting to send ack messages state");
        switch (what) {
            case RPConstants.EVENT_SEND_RP_ACK: {
                if (ex == null) {
                    MtTransactionInfo.state = RPConstants.IDLE;
                    Log.d(TAG,
                            "Successfully sent Rp-Ack to Network with reference "
                                    + Integer.toHexString(Rpxx.getMessage_reference()));
                    MtTransactionInfo.InitRlInfo();
                } else {
                    Log.d(TAG, "Check if need to inform TP layer about this");
                }
                break;
            }
            case RPConstants.EVENT_SEND_RP_ERROR:
                if (ex == null) {
                    MtTransactionInfo.state = RPConstants.IDLE;
                    Log.d(TAG, "successfully RP-error to Network with reference "
                            + Integer.toHexString(Rpxx.getMessage_reference()));
                    MtTransactionInfo.InitRlInfo();
                } else {
                    Log.d(TAG, "Check if need to inform TP layer about this");
                }
                break;
            // TR2M expiry means no acknowledgement was sent in time; the record is reset and no
            // answer goes to the network.
            case RPConstants.EVENT_TIMER_TR2M:
                Log.d(TAG, "Rp ack timer expired with  with reference "
                        + Integer.toHexString(Rpxx.getMessage_reference()));
                MtTransactionInfo.state = RPConstants.IDLE;
                MtTransactionInfo.InitRlInfo();
                result = true;
                break;

            default:
                Log.d(TAG, "Default value in processSendAckMessages.Remove all Mt timers");
                removeMessages(RPConstants.EVENT_TIMER_TR2M);
        }
        return result;
    }

    /**
     * Answers an undecodable or unexpected incoming PDU with an RP-ERROR that carries the
     * exception's cause and diagnostic. The PDU goes to origAddr, which is the P-asserted ID of
     * the PDU just received.
     */
    private void handleRpDecodeError(RLException ex, int reference) {
        Log.d(TAG, "Entering handleRpduDecodeError");
        RPMessage msg = new RPMessage(RPConstants.MS_N_RP_ERROR);
        msg.setMessage_reference(reference);
        msg.error_cause = ex.getError_cause();

        Message reply = obtainMessage(RPConstants.EVENT_SEND_RPDATA_DECODE_ERROR, msg);

        // No user data is included. The send result comes back as EVENT_SEND_RPDATA_DECODE_ERROR,
        // which handleMessage only logs, so no transaction state changes.
        byte[] data = RPMessage.encodeRpErrorPdu(reference, ex.getError_cause(), null,
                ex.getdiagnostic_info());
        // Send Error pdu to Network.
        mRLIms.sendImsSms(data, origAddr, reply, CONTENT_HEADER_TYPE, reference);

        Log.d(TAG, "Exiting handleRpduDecodeError");
    }

    /**
     * Decodes an RP PDU from the network and feeds it to the matching transaction: RP-DATA to the
     * MT record, RP-ACK and RP-ERROR to the MO record. Throws RLException when the type is unknown
     * or RP-DATA is refused, and the caller turns that into an RP-ERROR reply. Returns null when
     * decodeRPError returns null.
     */
    public RPMessage parsePdu(byte[] data, String orig_Addr) throws RLException {
        RPMessage Rpdu;
        // The low three bits of the first byte select the PDU type.
        byte mti = (byte) (data[0] & 7);

        Log.d(TAG, "Parse Pdu:Mti =" + mti);
        switch (mti) {
            case RPConstants.N_MS_RP_DATA: {
                Log.d(TAG, "Received RP Data from Network");
                // The MT record is reset before decoding. Whether the following
                // UpdateRltransaction accepts the PDU then depends on the state that InitRlInfo
                // leaves.
                MtTransactionInfo.InitRlInfo();
                Rpdu = RPMessage.decodeRPData(data);

                Rpdu.gateway_Address = orig_Addr;

                // A false result, meaning the PDU is not valid in the current MT state, becomes an
                // RLException with a type-not-compatible cause.
                if (!UpdateRltransaction(MtTransactionInfo.state, RPConstants.EVENT_RECEIVE_RP_DATA, Rpdu, null)) {
                    throw new RLException(RPErrorCause.RP_CAUSE_MESSAGE_TYPE_NOT_COMPATIBLE, 0);
                }
                break;
            }
            case RPConstants.N_MS_RP_ACK: {
                Log.d(TAG, "Received RP Ack from Network");
                Rpdu = RPMessage.decodeRPAck(data);

                // The result of the update is not used; an RP-ACK received in any MO state never
                // raises an exception here.
                UpdateRltransaction(MoTransactionInfo.state, RPConstants.EVENT_RECEIVE_RP_ACK, Rpdu, null);
                boolean result = false;
                if (result) {
                    Log.d(TAG, "received message in Invalid state");
                    throw new RLException(RPErrorCause.RP_CAUSE_MESSAGE_TYPE_NOT_COMPATIBLE, 0);
                }
                break;
            }
            case RPConstants.N_MS_RP_ERROR: {
                Log.d(TAG, "Received RP Error from Network");
                Rpdu = RPMessage.decodeRPError(data);

                // An RP-ERROR that cannot be handled in the current MO state is only logged; no
                // reply is sent.
                if (Rpdu != null) {
                    if (!UpdateRltransaction(MoTransactionInfo.state, RPConstants.EVENT_RECEIVE_RP_ERROR, Rpdu,
                            null)) {
                        Log.d(TAG, "RP-Error received in invalid state");
                    }
                }
                break;

            }
            default:
                Log.d(TAG, "Unknown pdu type from network");
                throw new RLException(RPErrorCause.RP_CAUSE_MESSAGE_TYPE_NON_EXISTENT, 0);
        }
        return Rpdu;
    }

    /**
     * Single entry point for timers, send results and incoming PDUs. It first takes an RPMessage
     * or a raw PDU out of msg.obj and stops if it found neither. It then sends the event to
     * UpdateRltransaction, using the MO or MT state depending on the event.
     */
    @Override
    public void handleMessage(Message msg) {

        String str;
        RPMessage message = null;
        Exception ex = null;
        byte[] pdu = null;
        Log.d(TAG,
                "-----------------------------------------------------------------------------------------------------------");

        Log.d(TAG, "In Handle Message" + msg);

        if (msg == null) {
            Log.d(TAG, "message is null");
            return;
        } else {
            if (LOGD) {
                Log.d(TAG,
                        "What : " + msg.what + " " + RPConstants.cmd.get(Integer.valueOf(msg.what)));
            }
        }

        // Timer messages carry the RPMessage directly as obj.
        if (msg.obj instanceof RPMessage) { // check for the instance of
                                            // RPMessage
            Log.d(TAG, "RP Message instance");
            message = (RPMessage) msg.obj;

        } else if (msg.obj instanceof AsyncResult) // check for the instance of
                                                   // AsyncResult
        {
            // Send results come back as AsyncResult. The exception is kept and given to the state
            // handlers, which treat non-null as a failed send.
            ex = (Exception) ((AsyncResult) msg.obj).exception;
            Log.d(TAG, "Async result instance");
            // For these four events the userObj is the RPMessage given to obtainMessage when the
            // send was requested. Other AsyncResult events except EVENT_NEW_SMS leave message null
            // and stop at the null check below.
            if (msg.what == RPConstants.EVENT_SEND_RP_DATA
                    || msg.what == RPConstants.EVENT_SEND_RP_ACK
                    || msg.what == RPConstants.EVENT_SEND_RP_ERROR
                    || msg.what == RPConstants.EVENT_SEND_RPDATA_DECODE_ERROR) {
                message = (RPMessage) ((AsyncResult) msg.obj).userObj;

            } else if (msg.what == RPConstants.EVENT_NEW_SMS) {
                Log.d(TAG, "Received New SMS from Network");

                // P-asserted ID + RP PDU.
                byte[] temppdu = (byte[]) (((AsyncResult) msg.obj).result);
                // Payload layout: one length byte N, then N bytes of P-asserted ID, then the RP
                // PDU.
                if (temppdu == null || temppdu.length < 1) {
                    Log.e(TAG, "Empty payload received. Ignore the message.");
                    return;
                }
                int pcscflength = temppdu[0] & 0xff;
                Log.d(TAG, "pcscflength =" + pcscflength);
                // Rejects a length byte that claims more bytes than remain. Example: a 5-byte
                // payload whose first byte is 7 is dropped, because only 4 bytes follow it.
                if (pcscflength > temppdu.length - 1) {
                    Log.e(TAG, "Invalid P-asserted ID length. Ignore the message.");
                    return;
                }
                if (pcscflength > 0) {
                    byte[] GatewayAddr = new byte[pcscflength];
                    System.arraycopy(temppdu, 1, GatewayAddr, 0, pcscflength);
                    Log.d(TAG, "Gateway Address: " + IccUtils.bytesToHexString(GatewayAddr));
                    origAddr = IccUtils.bytesToHexString(GatewayAddr);
                    // Example: a 10-byte payload with length byte 4 gives a gateway address from
                    // bytes 1 to 4 and a PDU of 10 - 4 - 1 = 5 bytes starting at index 5.
                    pdu = new byte[temppdu.length - pcscflength - 1];
                    System
                            .arraycopy(temppdu, pcscflength + 1, pdu, 0, temppdu.length
                                    - pcscflength - 1);
                    Log.d(TAG, "PDU: " + IccUtils.bytesToHexString(pdu));
                } else {
                    Log.d(TAG, "No P-asserted ID Received");
                    // With N = 0, origAddr keeps the value from the previous PDU, and the PDU is
                    // everything after the length byte.
                    pdu = new byte[temppdu.length - pcscflength - 1];
                    System
                            .arraycopy(temppdu, pcscflength + 1, pdu, 0, temppdu.length
                                    - pcscflength - 1);
                    Log.d(TAG, "PDU: " + IccUtils.bytesToHexString(pdu));
                }
            }
        }
        if (message != null) {
            Log.d(TAG, message.toString());
        } else if (pdu != null) {
            str = IccUtils.bytesToHexString(pdu);
            Log.d(TAG, str);
        } else {
            Log.d(TAG, "Message string is null.Probably received new PDU from Network");
            return;
        }
        // Send results for RP-ACK and RP-ERROR, and TR2M expiry, are matched against the MT record
        // and use MtTransactionInfo.message instead of the object that came in the Message. TRAM
        // expiry does the same with the MO record.
        switch (msg.what) {
            case RPConstants.EVENT_SEND_RP_DATA:
                UpdateRltransaction(MoTransactionInfo.state, msg.what, message, ex);
                break;
            // Send results for RP-ERROR and RP-ACK share the MT state's handler;
            // processSendAckMessages tells them apart by the event.
            case RPConstants.EVENT_SEND_RP_ERROR: // message sent when
                     // send_done is done
            case RPConstants.EVENT_SEND_RP_ACK: {
                UpdateRltransaction(MtTransactionInfo.state, msg.what, MtTransactionInfo.message,
                        ex);
                break;
            }
            case RPConstants.EVENT_TIMER_TR1M: {
                UpdateRltransaction(MoTransactionInfo.state, msg.what, message, ex);
                break;
            }
            case RPConstants.EVENT_SEND_RP_SMMA: {
                UpdateRltransaction(MoTransactionInfo.state, msg.what, message, ex);
                break;
            }
            case RPConstants.EVENT_SEND_RPDATA_DECODE_ERROR: {
                Log.d(TAG, "Send RP-error to network when failed to decode RPDU data.");
                break;
            }
            case RPConstants.EVENT_TIMER_TR2M:
                UpdateRltransaction(MtTransactionInfo.state, msg.what, MtTransactionInfo.message,
                        ex);
                break;
            case RPConstants.EVENT_TIMER_TRAM:
                Log.d(TAG, "handling TRAM timer expiry");
                UpdateRltransaction(MoTransactionInfo.state, msg.what, MoTransactionInfo.message,
                        ex);
                break;
            case RPConstants.EVENT_NEW_SMS: {

                // At least two bytes are needed, because the error path below reads pdu[1] as the
                // reference.
                if (pdu.length < 2) {
                    Log.e(TAG, "No Minimum Bytes. Ignore the message.");
                    return;
                }
                try {
                    parsePdu(pdu, origAddr);
                } catch (RLException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Caught RLException: " + e.toString());
                    // The error reply's reference depends on the PDU type. A failed RP-DATA reuses
                    // the network's reference byte, and a failed RP-ACK or RP-ERROR uses the
                    // current MO reference. Example: pdu starting 0x01 0x2A with type bits giving
                    // RP-DATA is answered with reference 0x2A.
                    byte rpmi = (byte) (pdu[0] & 7);
                    int reference = pdu[1] & 0xff;
                    if (rpmi == RPConstants.N_MS_RP_DATA) {
                        handleRpDecodeError(e, reference);
                        return;
                    }
                    if (rpmi == RPConstants.N_MS_RP_ACK || rpmi == RPConstants.N_MS_RP_ERROR) {
                        handleRpDecodeError(e, MoTransactionInfo.message_ref);
                        return;
                    }
                    handleRpDecodeError(e, reference);
                    return;
                }
                break;
            }
            default:
                Log.d(TAG, "Unknown state");
        }
        Log.d(TAG,
                "-----------------------------------------------------------------------------------------------------------");
    }

    /**
     * Sends a trigger to the handler for the given state and returns its result. false means the
     * trigger is not accepted in that state. Callers pass the MO or MT record's state; sendSMS
     * passes IDLE directly.
     */
    public boolean UpdateRltransaction(int state, int trigger, RPMessage Rpxx, Exception ex) {
        boolean result = false;
        switch (state) {
            case RPConstants.IDLE: // idle state
            {
                result = processIdleStateMessages(trigger, Rpxx, ex);
                break;
            }
            case RPConstants.WAIT_FOR_RP_ACK: // wait for ack from
            // network state
            {
                result = processWaitForAckMessages(trigger, Rpxx, ex);
                break;
            }

            case RPConstants.WAIT_FOR_RETRANS_TIMER: // wait for TRAM
            // time out
            // expiry
            // elapsed.
            {
                result = processWaitForRetransTimer(trigger, Rpxx, ex);
                break;
            }

            case RPConstants.WAIT_TO_SEND_RP_ACK:// wait for ack send
            // done
            {
                result = processSendAckMessages(trigger, Rpxx, ex);
                break;
            }

            // Returns false without acting, so an RP-DATA arriving in this state would be refused
            // by parsePdu.
            case RPConstants.WAIT_FOR_CP_ACK:// not used.
            {
                break;
            }

            // For a state that has no case, every queued MO and MT timer is removed.
            default:
                Log.d(TAG, "Invalid state. Remove all Queued MO and MT Timer messages");
                removeMessages(RPConstants.EVENT_TIMER_TR1M);
                removeMessages(RPConstants.EVENT_TIMER_TR2M);
                removeMessages(RPConstants.EVENT_TIMER_TRAM);

        }
        return result;
    }

    /**
     * Each set call replaces the previous Registrant. The unset methods call clear() without a
     * null check, so the matching set must have been called first.
     */
    public void setOnNewSMS(Handler h, int what, Object obj) {
        mSMSRegistrant = new Registrant(h, what, obj);
    }

    public void unSetOnNewSMS() {
        Log.d(TAG, "unset called from no where have to figure this out ");
    }

    public void setOnSmsStatus(Handler h, int what, Object obj) {
        mSmsStatusRegistrant = new Registrant(h, what, obj);
    }

    public void unSetOnSmsStatus() {
        mSmsStatusRegistrant.clear();
    }

    public void setOnSMSSendComplete(Handler h, int what, Object obj) {
        // Must be set before any MO transaction finishes, because clearMoTransactionLock notifies
        // this registrant without checking for null.
        mSmsSendComplete = new Registrant(h, what, obj);
    }

    public void unsetOnSMSSendComplete() {
        mSmsSendComplete.clear();
    }

    /**
     * Starts an MO RP-DATA transaction. It sets the MO flag, resets the MO record and assigns a
     * reference through the IDLE handler, which also starts TR1M. It then encodes the PDU and
     * hands it to IMS. The result Message is stored in MoTransactionInfo.reply.
     */
    public void sendSMS(byte[] smscPDU, byte[] pdu, Message result, String destinationAddress) {
        // This only sets the flag and returns; it does not wait for a transaction already in
        // progress, and the reset below overwrites that transaction's record.
        getMoTransactionLock();
        Log.d(TAG, "Sending SMS to Network ");

        if (MoTransactionInfo.state != RPConstants.IDLE) {
            Log.d(TAG, "Previous transaction was not closed cleanly");
        }
        MoTransactionInfo.InitRlInfo();
        RPMessage rpData = new RPMessage(RPConstants.MS_N_RP_DATA);
        rpData.userData = pdu;
        rpData.ServiceCentre = smscPDU;
        // Copies the TPDU's second byte, which is logged later as the TP message reference; pdu
        // must hold at least two bytes or this line throws.
        rpData.tp_messageRef = rpData.userData[1];

        // Without an explicit SMSC PDU, the address string stored by SmsUSIMInterfaceManager is
        // used as its bytes.
        if (rpData.ServiceCentre == null) {
            rpData.ServiceCentre = getSCAddress().getBytes();
        }
        Log.d(TAG, "service center set to " + rpData.ServiceCentre.toString());
        MoTransactionInfo.reply = result;
        // IDLE is passed directly, so the idle handler runs whatever state the record was left in.
        UpdateRltransaction(RPConstants.IDLE, RPConstants.EVENT_SEND_RP_DATA, rpData, null);

        Message reply = obtainMessage(RPConstants.EVENT_SEND_RP_DATA, rpData);

        byte[] data = rpData.encodeRpDataPdu(rpData.ServiceCentre, rpData.userData,
                rpData.getMessage_reference());

        // send the message to network
        mRLIms.sendImsSms(data, destinationAddress,
                reply, CONTENT_HEADER_TYPE, rpData.getMessage_reference());
    }

    /**
     * Answers the current MT message with an RP-ACK on success or an RP-ERROR otherwise, both
     * using the stored MT reference. TR2M is cancelled first, and the send result returns as
     * EVENT_SEND_RP_ACK or EVENT_SEND_RP_ERROR for processSendAckMessages.
     */
    public void acknowledgeLastIncomingGsmSms(boolean success, int cause_code, byte[] UserData) {
        int error_cause = 1;
        Log.d(TAG, "Acknowledge Last message with value " + success + " with reference Number = "
                + Integer.toHexString(MtTransactionInfo.message_ref));
        RPMessage Rpxx = MtTransactionInfo.message;
        // Must happen before the send, so TR2M cannot reset the record while the acknowledgement
        // is in flight.
        removeMessages(RPConstants.EVENT_TIMER_TR2M, Rpxx);
        // The address starts as a fixed default, is replaced by origAddr when one was received,
        // and is replaced again by the SMS's originating address whenever that can be read and
        // differs.
        String address = "tel:555000000000";
        if (origAddr != null) {
            Log.d(TAG, "origAddr RLlayer: " + origAddr);
            if (origAddr.startsWith("+")) {
                address = "tel:" + origAddr.substring(1);
            } else {
                address = "tel:" + origAddr;
            }
        }
        String OAddress = null;
        SmsMessage msg = null;

        try {
            msg = createDeliverPdu(Rpxx);
            // If the stored message cannot be parsed, the method returns with TR2M already removed
            // and no acknowledgement sent.
            if (msg == null) {
                Log.d(TAG, "msg is null");
                return;
            }
            OAddress = msg.getOriginatingAddress();
        } catch (Exception e) {
            Log.d(TAG, "exception thrown createFromPdu");
        }

        if (OAddress != null) {
            Log.d(TAG, "origAddr from Telephony: " + OAddress);
            // Example: an originating address "+15551234" becomes "tel:15551234"; a leading plus
            // is always dropped before the comparison.
            if (OAddress.startsWith("+"))
                OAddress = "tel:" + OAddress.substring(1);
            else
                OAddress = "tel:" + OAddress;
            if (OAddress.equalsIgnoreCase(address)) {
                Log.d(TAG, "both the addresses are same");
            } else
                address = OAddress;
        }
        Log.d(TAG, "Final address sending out is : " + address);
        if (success) {
            Message msg1 = obtainMessage(RPConstants.EVENT_SEND_RP_ACK, Rpxx);
            byte[] data = RPMessage
                    .encodeRpAckPdu(MtTransactionInfo.message_ref, UserData);
            // send the message to network
            mRLIms.acknowledgeLastIncomingGSMSms(data, address,
                    msg1, CONTENT_HEADER_TYPE, MtTransactionInfo.message_ref);
        } else {
            // Cause code 3 from the caller is sent to the network as RP_CAUSE_MEMORY_EXCEEDED;
            // every other cause code is sent unchanged.
            if (cause_code == 3) {
                error_cause = RPErrorCause.RP_CAUSE_MEMORY_EXCEEDED;
                cause_code = error_cause;
            }

            Message msg1 = obtainMessage(RPConstants.EVENT_SEND_RP_ERROR, Rpxx);
            byte[] data = RPMessage
                    .encodeRpErrorPdu(MtTransactionInfo.message_ref, cause_code, UserData, 0);
            // send the message to network
            mRLIms.acknowledgeLastIncomingGSMSms(data, address,
                    msg1, CONTENT_HEADER_TYPE, MtTransactionInfo.message_ref);
        }
    }

    /**
     * Starts an MO RP-SMMA transaction unless checkMemoryStatus reports both memories full, in
     * which case nothing is sent and response is never used.
     */
    public void sendSMMA(String SCAddr, Message response) {

        if (shpref.checkMemoryStatus()) {
            Log.d(TAG, "Both PDA and SIM Memory is full.Cannot send SMMA Now.");
        } else {
            if (SCAddr == null)
                SCAddr = getSCAddress();
            getMoTransactionLock();
            Log.d(TAG, "Sending SMMA request to Network");

            MoTransactionInfo.InitRlInfo();
            MoTransactionInfo.reply = response;
            RPMessage RpSmma = new RPMessage(RPConstants.MS_N_RP_SMMA);
            RpSmma.gateway_Address = SCAddr;   // kept for the retransmission
            // The PDU is sent only if the handler for the current MO state accepts the trigger.
            // Because InitRlInfo ran just before, that depends on the state it leaves.
            if (UpdateRltransaction(MoTransactionInfo.state, RPConstants.EVENT_SEND_RP_SMMA, RpSmma, null)) {
                Message reply = obtainMessage(RPConstants.EVENT_SEND_RP_SMMA, RpSmma);
                byte[] data = RpSmma.encodeRpSmmaPdu(RpSmma.getMessage_reference());
                mRLIms.sendImsSms(data, SCAddr, reply, CONTENT_HEADER_TYPE,
                        RpSmma.getMessage_reference());
            }
        }
    }

    /**
     * Passes the deliver PDU to SmsImsDispatcher with arg1 as the message type and arg2 as the
     * UICC storage flag from isStoreSmsToUICC.
     */
    public void sendMTSmsEventToRIL(SmsMessage msg, int message_type) {
        int storageFlag = isStoreSmsToUICC(msg);
        byte[] SmsDeliverPdu = msg.getPdu();
        if (SmsDeliverPdu != null) {
            Log.d(TAG, " sms deliver pdu " + HexDump.toHexString(SmsDeliverPdu));
            Message mesg = SmsImsDispatcher.getInstance(mcontext).obtainMessage(
                    SmsImsDispatcher.EVENT_SEND_MT_3GPP_SMS, message_type, storageFlag,
                    SmsDeliverPdu);
            mesg.sendToTarget();
        } else {
            Log.d(TAG, "sms deliver pdu is null");

        }
    }

    /**
     * Returns 1 only when the SMS is class 2 and the setting string equals "true"; null or any
     * other setting value gives 0.
     */
    public int isStoreSmsToUICC(SmsMessage msg) {
        int storageFlag = 0;
        String uiccFlag = null;

        uiccFlag = (String) IMSServiceStub.getInstance(mcontext).readSmsSetting("sms_storage_to_uicc");
        boolean isWriteToUicc = "true".equals(uiccFlag);

        Log.d(TAG, "message class :" + msg.getMessageClass());
        Log.d(TAG, " protocol identifier : " + msg.getProtocolIdentifier());

        if (msg.getMessageClass() == SmsMessage.MessageClass.CLASS_2 && isWriteToUicc) {
            storageFlag = 1;
        } else {
            Log.d(TAG, "message class is not 2 or write to uicc option is disabled");
        }
        Log.d(TAG, "storageFlag value " + storageFlag);
        return storageFlag;
    }

    /**
     * Queues a sent MO message for storage on the USIM. The record is an int status, the TPDU
     * without its SMSC prefix, the ServiceCentre bytes and a trailing int 0xFF. It is skipped for
     * SMMA, for TPDUs with a user-data header and for TPDUs over 140 bytes.
     */
    public void writeSmsToUSIM(RPMessage rpxx, int status) {

        SmsMessage msg = null;
        boolean hasUserDataHeader = false;
        String uiccFlag = null;

        uiccFlag = (String) IMSServiceStub.getInstance(mcontext).readSmsSetting("sms_storage_to_uicc");

        // The setting is read as a string and dereferenced directly; any value ending in "false"
        // disables storage.
        if (uiccFlag.endsWith("false")) {
            Log.d(TAG, "unable to store sms to USIM as Write to UICC option is disabled");
            return;
        }
        if (rpxx.userData == null) {
            Log.d(TAG, "no message to store to USIM");   // an RP-SMMA
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            dos.writeInt(status);

            msg = createDeliverPdu(rpxx);
            if (msg == null) {
                Log.d(TAG, "null msg object");
                return;
            }
            byte[] pdu = msg.getPdu();
            if (pdu == null || pdu.length < 1) {
                Log.d(TAG, "empty pdu,can not save to USIM");
                return;
            }
            // The first byte of the full PDU is the length of the SMSC prefix that follows it.
            int sca_length = pdu[0] & 0xff;

            // Example: a 30-byte PDU with sca_length 7 leaves 30 - 7 - 1 = 22 TPDU bytes, which
            // passes; a prefix that uses up the whole PDU is rejected.
            if (pdu.length - sca_length - 1 < 1) {
                Log.d(TAG, "invalid SCA length,can not save to USIM");
                return;
            }
            byte[] pduWithoutSCA = Arrays.copyOfRange(pdu, sca_length + 1, pdu.length);

            // Bit 0x40 of the first TPDU byte is the user-data-header indicator; messages with a
            // header are not stored.
            if ((pduWithoutSCA[0] & 0x40) == 0x40) {
                hasUserDataHeader = true;
            }

            if (hasUserDataHeader) {
                Log.d(TAG, "EMS can not be stored to USIM");
                return;
            }

            if (pduWithoutSCA.length > 140) {
                Log.d(TAG, "Max size of psu is reached,can not save to USIM");
                return;
            }
            dos.write(pduWithoutSCA);
            dos.write(rpxx.ServiceCentre);
            dos.writeInt(0xFF);
            SmsUSIMInterfaceManager.getInstance(mcontext).addMessageToSave(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getSCAddress() {
        return SmsUSIMInterfaceManager.SCAddress;
    }

    /**
     * Reports whether an MO RP-DATA or SMMA has started and not yet reached
     * clearMoTransactionLock.
     */
    public boolean isMoTransactionInProgress() {
        synchronized (moTransactionLock) {
            return isMoTransactionInProgress;
        }
    }

    /**
     * Always returns true; it marks an MO transaction as in progress and never blocks.
     */
    private boolean getMoTransactionLock() {

        synchronized (moTransactionLock) {
            Log.d(TAG, "Setting Mo transaction Lock");
            isMoTransactionInProgress = true;
            return true;
        }
    }

    /**
     * Ends an MO transaction for callers. Callers set the RPMessage's result fields before
     * calling, because the registrant receives that same object as the AsyncResult result.
     */
    private boolean clearMoTransactionLock(RPMessage rpxx) {
        synchronized (moTransactionLock) {
            Log.d(TAG, "Releasing Transaction Lock");
            isMoTransactionInProgress = false;
            mSmsSendComplete.notifyRegistrant(new AsyncResult(null, rpxx, null));
            return true;
        }

    }

    /**
     * Cancels every MO and MT timer. The transaction states and the MO flag are left as they are,
     * so no timer will move them back to IDLE.
     */
    public void resetRLSmsRetryTimers() {
        Log.d(TAG, "IMS is deregistered so reset RL timers");
        removeMessages(RPConstants.EVENT_TIMER_TR1M);
        removeMessages(RPConstants.EVENT_TIMER_TR2M);
        removeMessages(RPConstants.EVENT_TIMER_TRAM);
    }

}

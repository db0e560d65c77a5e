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

public class SmsRLInterface extends Handler {

    private static final String TAG = "RelayLayer";

    private static final long TR1M = 45000;

    private static final long TRAM = 35000;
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

    private static SmsRLInterface smsRLInterface = null;
    private static Object obj = null;
    public static RLTransactionInfo MoTransactionInfo = null;
    public static RLTransactionInfo MtTransactionInfo = null;
    public ManageRlSharedPref shpref = null;
    public String origAddr = null;
    private boolean isMoTransactionInProgress = false;

    public static synchronized SmsRLInterface getInstance(Context context) {
        if (smsRLInterface == null) {
            smsRLInterface = new SmsRLInterface(context);
        }
        return smsRLInterface;
    }

    public SmsRLInterface(Context context) {
        mcontext = context;
        obj = new Object();
        mRLIms = ImsSMSInterface.getInstance(context);
        this.shpref = new ManageRlSharedPref(context);
        this.mRLIms.setOnNew3GPPSMS(this, 144, null);
        MoTransactionInfo = new RLTransactionInfo();
        MtTransactionInfo = new RLTransactionInfo();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.samsung.intent.action.IMSRegInfo");
    }

    private SmsMessage createDeliverPdu(RPMessage RPxx) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            buffer.write(RPxx.ServiceCentre);
            buffer.write(RPxx.userData);
        } catch (IOException e) {
            e.printStackTrace();
        }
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

    private boolean processWaitForAckMessages(int what, RPMessage Rpxx, Exception ex) {
        RPMessage message = null;
        Log.d(TAG, "Processing Waiting for Ack Messages");
        boolean result;
        switch (what) {
            case 99:
            case 103: // TR1M timer expired
            {
                Log.d(TAG, "TR1M Timer expired for mesage id" + Rpxx.getMessage_reference());
                result = true;
                if (!MoTransactionInfo.smma_transaction) // if this was not a
                                                         // MoSMMA transaction.
                {
                    MoTransactionInfo.retrans_flag = false;
                    MoTransactionInfo.state = 0;
                    Message reply = MoTransactionInfo.reply;
                    message = MoTransactionInfo.message;
                    if (ex == null) {
                        Log.d(TAG, "Sending Retry Error on timer Expiry");
                    }
                    message.ackPdu = null;
                    message.error_cause = 17;
                    message.error_code = 17;
                    clearMoTransactionLock(message);

                } else {
                    if (MoTransactionInfo.retrans_flag) {
                        MoTransactionInfo.retrans_flag = false;
                        MoTransactionInfo.state = 0;
                        // TR1M expired again after the retransmission: the SMMA failed, and the
                        // transaction ends.
                        message = MoTransactionInfo.message;
                        message.error_cause = 17;
                        message.error_code = 17;
                        clearMoTransactionLock(message);
                    } else {
                        Log.d(TAG, "TR1M expired for the SMMA Transation.set TRAM");
                        MoTransactionInfo.retrans_flag = true;
                        MoTransactionInfo.state = 4;

                        Message timer_expiry_smma = null;
                        timer_expiry_smma = obtainMessage(105, MoTransactionInfo.message);
                        Log.d(TAG, "Add TRAM message to queue");
                        sendMessageDelayed(timer_expiry_smma, TRAM);
                    }
                }
                break;
            }
            case 96: {
                result = true;
                if (ex != null) // do nothing if message is successfully sent.
                {
                    Log.d(TAG, "Error sending the Message At IMS layer");
                    removeMessages(103, Rpxx);
                    message = MoTransactionInfo.message;
                    MoTransactionInfo.state = 0;

                    message.ackPdu = null;
                    message.error_cause = 17;
                    message.error_code = 17;
                    clearMoTransactionLock(message);
                } else {
                    Log.d(TAG, "Successfully sent RP-Data to Network");
                }
                break;
            }
            case 101: {
                message = MoTransactionInfo.message;
                Message reply = MoTransactionInfo.reply;
                Log.d(TAG, "Received Rp-Ack with reference number" + Rpxx.getMessage_reference());
                Log.d(TAG, "tp message ref in RP ACK:" + message.tp_messageRef);
                removeMessages(103, message);
                if (Rpxx.userData != null) {
                    String strUser = IccUtils.bytesToHexString(Rpxx.userData);
                }
                removeMessages(105, message);
                MoTransactionInfo.retrans_flag = false;
                MoTransactionInfo.state = 0;
                result = true;
                message.ackPdu = null;
                message.error_cause = 0;
                message.error_code = 0;
                clearMoTransactionLock(message);
                writeSmsToUSIM(message, 5);
                break;
            }
            case 102: {
                // 16 = permanent error, 17 = temporary error
                int error_type = 16;
                message = MoTransactionInfo.message;
                Message reply = MoTransactionInfo.reply;
                Log.d(TAG, "tp message ref in RP ACK:" + message.tp_messageRef);

                if (Rpxx.userData != null) {
                    String strUser = IccUtils.bytesToHexString(Rpxx.userData);
                }
                Log.d(TAG, "Error cause:" + Rpxx.error_cause);
                switch (Rpxx.error_cause) {
                    case 30:
                    case 69:
                    case 95:
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                    case 111:
                    case 127:
                        break;
                    case 38:
                    case 41:
                    case 42:
                    case 47:
                        error_type = 17;
                        break;
                    default:
                        error_type = 17;
                }

                MoTransactionInfo.state = 0;
                if (error_type == 16) {
                    removeMessages(103, message);
                    if (MoTransactionInfo.smma_transaction) {
                        removeMessages(105, message);
                        MoTransactionInfo.retrans_flag = false;
                    }
                } else if (error_type == 17)

                {
                    if (MoTransactionInfo.smma_transaction) {
                        if (MoTransactionInfo.retrans_flag) {
                            removeMessages(103, message);
                            MoTransactionInfo.retrans_flag = false;
                        } else {
                            removeMessages(103, message);

                            removeMessages(105, message);

                            MoTransactionInfo.retrans_flag = true;
                            MoTransactionInfo.state = 4;

                            Message timer_expiry_smma = null;
                            timer_expiry_smma = obtainMessage(105, message);
                            Log.d(TAG, "Add TRAM message to queue");
                            sendMessageDelayed(timer_expiry_smma, TRAM);
                        }
                    } else {
                        Log.d(TAG, "RP-Data Tansaction");
                        removeMessages(103, message);
                    }
                }
                result = true;
                message.ackPdu = null;
                message.error_code = error_type;
                clearMoTransactionLock(message);
                writeSmsToUSIM(message, 7);
                break;
            }

            default: {
                Log.d(TAG, "Invalid state in processWaitForAckMessages . Remove  all Mo timers");
                removeMessages(103);
                result = false;
            }
        }
        return result;
    }

    private boolean processIdleStateMessages(int trigger, RPMessage Rpxx, Exception ex) {
        boolean result = false;
        Log.d(TAG, "Processing Idle State Message");
        switch (trigger) {
            case 96:
                Log.d(TAG, "sending Mo Data request to IMS");
                MoTransactionInfo.state = 1; // mark as RP-Data transaction and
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
                Message timer_expiry = obtainMessage(103, Rpxx);
                sendMessageDelayed(timer_expiry, TR1M);
                result = true;
                break;

            case 100: // RP-Data received from network in idle state
                Log.d(TAG, "New SMS Received from network");
                MtTransactionInfo.state = 3; // acknowledge with network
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

                Message mt_timer_expiry = new Message();
                mt_timer_expiry.what = 104;
                mt_timer_expiry.obj = Rpxx;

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
                sendMessageDelayed(mt_timer_expiry, TR2M);

                result = true;
                break;
            case 98:
                if (ex == null) {
                    MtTransactionInfo.InitRlInfo();
                } else {
                    Log.d(TAG, "Sending RP-Error to network failed.");
                }
                break;

            case 99:
                Log.d(TAG, "sending Mo SMMA request to IMS");
                MoTransactionInfo.state = 1; // mark MoRp Active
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
                Message timer_expiry_smma = obtainMessage(103, Rpxx);
                sendMessageDelayed(timer_expiry_smma, TR1M);
                result = true;
                break;

            default:
                Log.d(TAG, "Default in Idle state.Nothing to Do here");
                result = false;
        }
        return result;
    }

    private boolean processWaitForRetransTimer(int what, RPMessage Rpxx, Exception ex) {
        Log.d(TAG, "Processing waiting for retransmission timer state");
        boolean result = true;
        switch (what) {
            case 105:
                RPMessage message = MoTransactionInfo.message;
                Message reply = MoTransactionInfo.reply;
                MoTransactionInfo.state = 1;
                // The RP-SMMA goes to the network again, and TR1M starts anew.
                byte[] data = message.encodeRpSmmaPdu(message.getMessage_reference());
                mRLIms.sendImsSms(data, message.gateway_Address, obtainMessage(99, message),
                        CONTENT_HEADER_TYPE, message.getMessage_reference());
                Message timer_expiry_smma = obtainMessage(103, message);
                Log.d(TAG, "Add TRAM message to queue");
                sendMessageDelayed(timer_expiry_smma, TR1M);

                result = true;
                break;
            default:
                Log.d(TAG, "Default value in processWaitForRetransTimer.Remove imers");
                removeMessages(105);
        }
        return result;
    }

    private boolean processSendAckMessages(int what, RPMessage Rpxx, Exception ex) {
        boolean result = false;
        Log.d(TAG, "Processing waiting to send ack messages state");
        switch (what) {
            case 97: {
                if (ex == null) {
                    MtTransactionInfo.state = 0;
                    Log.d(TAG,
                            "Successfully sent Rp-Ack to Network with reference "
                                    + Integer.toHexString(Rpxx.getMessage_reference()));
                    MtTransactionInfo.InitRlInfo();
                } else {
                    Log.d(TAG, "Check if need to inform TP layer about this");
                }
                break;
            }
            case 98:
                if (ex == null) {
                    MtTransactionInfo.state = 0;
                    Log.d(TAG, "successfully RP-error to Network with reference "
                            + Integer.toHexString(Rpxx.getMessage_reference()));
                    MtTransactionInfo.InitRlInfo();
                } else {
                    Log.d(TAG, "Check if need to inform TP layer about this");
                }
                break;
            case 104:
                Log.d(TAG, "Rp ack timer expired with  with reference "
                        + Integer.toHexString(Rpxx.getMessage_reference()));
                MtTransactionInfo.state = 0;
                MtTransactionInfo.InitRlInfo();
                result = true;
                break;

            default:
                Log.d(TAG, "Default value in processSendAckMessages.Remove all Mt timers");
                removeMessages(104);
        }
        return result;
    }

    private void handleRpDecodeError(RLException ex, int reference) {
        Log.d(TAG, "Entering handleRpduDecodeError");
        RPMessage msg = new RPMessage((byte) 4);
        msg.setMessage_reference(reference);
        msg.error_cause = ex.getError_cause();

        Message reply = obtainMessage(145, msg);

        byte[] data = RPMessage.encodeRpErrorPdu(reference, ex.getError_cause(), null,
                ex.getdiagnostic_info());
        // Send Error pdu to Network.
        mRLIms.sendImsSms(data, origAddr, reply, CONTENT_HEADER_TYPE, reference);

        Log.d(TAG, "Exiting handleRpduDecodeError");
    }

    public RPMessage parsePdu(byte[] data, String orig_Addr) throws RLException {
        RPMessage Rpdu;
        byte mti = (byte) (data[0] & 7);

        Log.d(TAG, "Parse Pdu:Mti =" + mti);
        switch (mti) {
            case 1: {
                Log.d(TAG, "Received RP Data from Network");
                MtTransactionInfo.InitRlInfo();
                Rpdu = RPMessage.decodeRPData(data);

                Rpdu.gateway_Address = orig_Addr;

                if (!UpdateRltransaction(MtTransactionInfo.state, 100, Rpdu, null)) {
                    throw new RLException(98, 0);
                }
                break;
            }
            case 3: {
                Log.d(TAG, "Received RP Ack from Network");
                Rpdu = RPMessage.decodeRPAck(data);

                UpdateRltransaction(MoTransactionInfo.state, 101, Rpdu, null);
                boolean result = false;
                if (result) {
                    Log.d(TAG, "received message in Invalid state");
                    throw new RLException(98, 0);
                }
                break;
            }
            case 5: {
                Log.d(TAG, "Received RP Error from Network");
                Rpdu = RPMessage.decodeRPError(data);

                if (Rpdu != null) {
                    if (!UpdateRltransaction(MoTransactionInfo.state, 102, Rpdu,
                            null)) {
                        Log.d(TAG, "RP-Error received in invalid state");
                    }
                }
                break;

            }
            default:
                Log.d(TAG, "Unknown pdu type from network");
                throw new RLException(97, 0);
        }
        return Rpdu;
    }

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
                        "What : " + msg.what + " " + (String) RPConstants.cmd.get(Integer.valueOf(msg.what)));
            }
        }

        if (msg.obj instanceof RPMessage) { // check for the instance of
                                            // RPMessage
            Log.d(TAG, "RP Message instance");
            message = (RPMessage) msg.obj;

        } else if (msg.obj instanceof AsyncResult) // check for the instance of
                                                   // AsyncResult
        {
            ex = (Exception) ((AsyncResult) msg.obj).exception;
            Log.d(TAG, "Async result instance");
            if (msg.what == 96
                    || msg.what == 97
                    || msg.what == 98
                    || msg.what == 145) {
                message = (RPMessage) ((AsyncResult) msg.obj).userObj;

            } else if (msg.what == 144) {
                Log.d(TAG, "Received New SMS from Network");

                // P-asserted ID + RP PDU.
                byte[] temppdu = (byte[]) (((AsyncResult) msg.obj).result);
                temppdu = (byte[]) temppdu;
                if (temppdu == null || temppdu.length < 1) {
                    Log.e(TAG, "Empty payload received. Ignore the message.");
                    return;
                }
                int pcscflength = temppdu[0] & 0xff;
                Log.d(TAG, "pcscflength =" + pcscflength);
                if (pcscflength > temppdu.length - 1) {
                    Log.e(TAG, "Invalid P-asserted ID length. Ignore the message.");
                    return;
                }
                if (pcscflength > 0) {
                    byte[] GatewayAddr = new byte[pcscflength];
                    System.arraycopy(temppdu, 1, GatewayAddr, 0, pcscflength);
                    Log.d(TAG, "Gateway Address: " + IccUtils.bytesToHexString(GatewayAddr));
                    origAddr = IccUtils.bytesToHexString(GatewayAddr);
                    pdu = new byte[temppdu.length - pcscflength - 1];
                    System
                            .arraycopy(temppdu, pcscflength + 1, pdu, 0, temppdu.length
                                    - pcscflength - 1);
                    Log.d(TAG, "PDU: " + IccUtils.bytesToHexString(pdu));
                } else {
                    Log.d(TAG, "No P-asserted ID Received");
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
        switch (msg.what) {
            case 96:
                UpdateRltransaction(MoTransactionInfo.state, msg.what, message, ex);
                break;
            case 98: // message sent when
                     // send_done is done
            case 97: {
                UpdateRltransaction(MtTransactionInfo.state, msg.what, MtTransactionInfo.message,
                        ex);
                break;
            }
            case 103: {
                UpdateRltransaction(MoTransactionInfo.state, msg.what, message, ex);
                break;
            }
            case 99: {
                UpdateRltransaction(MoTransactionInfo.state, msg.what, message, ex);
                break;
            }
            case 145: {
                Log.d(TAG, "Send RP-error to network when failed to decode RPDU data.");
                break;
            }
            case 104:
                UpdateRltransaction(MtTransactionInfo.state, msg.what, MtTransactionInfo.message,
                        ex);
                break;
            case 105:
                Log.d(TAG, "handling TRAM timer expiry");
                UpdateRltransaction(MoTransactionInfo.state, msg.what, MoTransactionInfo.message,
                        ex);
                break;
            case 144: {

                if (pdu.length < 2) {
                    Log.e(TAG, "No Minimum Bytes. Ignore the message.");
                    return;
                }
                try {
                    parsePdu(pdu, origAddr);
                } catch (RLException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Caught RLException: " + e.toString());
                    byte rpmi = (byte) (pdu[0] & 7);
                    int reference = pdu[1] & 0xff;
                    if (rpmi == 1) {
                        handleRpDecodeError(e, reference);
                        return;
                    }
                    if (rpmi == 3 || rpmi == 5) {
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

    public boolean UpdateRltransaction(int state, int trigger, RPMessage Rpxx, Exception ex) {
        boolean result = false;
        switch (state) {
            case 0: // idle state
            {
                result = processIdleStateMessages(trigger, Rpxx, ex);
                break;
            }
            case 1: // wait for ack from
            // network state
            {
                result = processWaitForAckMessages(trigger, Rpxx, ex);
                break;
            }

            case 4: // wait for TRAM
            // time out
            // expiry
            // elapsed.
            {
                result = processWaitForRetransTimer(trigger, Rpxx, ex);
                break;
            }

            case 3:// wait for ack send
            // done
            {
                result = processSendAckMessages(trigger, Rpxx, ex);
                break;
            }

            case 5:// not used.
            {
                break;
            }

            default:
                Log.d(TAG, "Invalid state. Remove all Queued MO and MT Timer messages");
                removeMessages(103);
                removeMessages(104);
                removeMessages(105);

        }
        return result;
    }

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
        mSmsSendComplete = new Registrant(h, what, obj);
    }

    public void unsetOnSMSSendComplete() {
        mSmsSendComplete.clear();
    }

    public void sendSMS(byte[] smscPDU, byte[] pdu, Message result, String destinationAddress) {
        getMoTransactionLock();
        Log.d(TAG, "Sending SMS to Network ");

        if (MoTransactionInfo.state != 0) {
            Log.d(TAG, "Previous transaction was not closed cleanly");
        }
        MoTransactionInfo.InitRlInfo();
        RPMessage rpData = new RPMessage((byte) 0);
        rpData.userData = pdu;
        rpData.ServiceCentre = smscPDU;
        rpData.tp_messageRef = rpData.userData[1];

        if (rpData.ServiceCentre == null) {
            rpData.ServiceCentre = getSCAddress().getBytes();
        }
        Log.d(TAG, "service center set to " + rpData.ServiceCentre.toString());
        MoTransactionInfo.reply = result;
        UpdateRltransaction(0, 96, rpData, null);

        Message reply = obtainMessage(96, rpData);

        byte[] data = rpData.encodeRpDataPdu(rpData.ServiceCentre, rpData.userData,
                rpData.getMessage_reference());

        // send the message to network
        mRLIms.sendImsSms(data, destinationAddress,
                reply, CONTENT_HEADER_TYPE, rpData.getMessage_reference());
    }

    public void acknowledgeLastIncomingGsmSms(boolean success, int cause_code, byte[] UserData) {
        int error_cause = 1;
        Log.d(TAG, "Acknowledge Last message with value " + success + " with reference Number = "
                + Integer.toHexString(MtTransactionInfo.message_ref));
        RPMessage Rpxx = MtTransactionInfo.message;
        removeMessages(104, Rpxx);
        String address = "tel:555000000000";
        if (origAddr != null) {
            Log.d(TAG, "origAddr RLlayer: " + origAddr);
            if (origAddr.startsWith("+")) {
                address = new String("tel:" + origAddr.substring(1));
            } else {
                address = new String("tel:" + origAddr);
            }
        }
        String OAddress = null;
        SmsMessage msg = null;

        try {
            msg = createDeliverPdu(Rpxx);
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
            if (OAddress.startsWith("+"))
                OAddress = new String("tel:" + OAddress.substring(1));
            else
                OAddress = new String("tel:" + OAddress);
            if (OAddress.equalsIgnoreCase(address)) {
                Log.d(TAG, "both the addresses are same");
            } else
                address = OAddress;
        }
        Log.d(TAG, "Final address sending out is : " + address);
        if (success == true) {
            Message msg1 = obtainMessage(97, Rpxx);
            byte[] data = RPMessage
                    .encodeRpAckPdu(MtTransactionInfo.message_ref, UserData);
            // send the message to network
            mRLIms.acknowledgeLastIncomingGSMSms(data, address,
                    msg1, CONTENT_HEADER_TYPE, MtTransactionInfo.message_ref);
        } else {
            if (cause_code == 3) {
                error_cause = 22;
                cause_code = error_cause;
            }

            Message msg1 = obtainMessage(98, Rpxx);
            byte[] data = RPMessage
                    .encodeRpErrorPdu(MtTransactionInfo.message_ref, cause_code, UserData, 0);
            // send the message to network
            mRLIms.acknowledgeLastIncomingGSMSms(data, address,
                    msg1, CONTENT_HEADER_TYPE, MtTransactionInfo.message_ref);
        }
    }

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
            RPMessage RpSmma = new RPMessage((byte) 6);
            RpSmma.gateway_Address = SCAddr;   // kept for the retransmission
            if (UpdateRltransaction(MoTransactionInfo.state, 99, RpSmma, null)) {
                Message reply = obtainMessage(99, RpSmma);
                byte[] data = RpSmma.encodeRpSmmaPdu(RpSmma.getMessage_reference());
                mRLIms.sendImsSms(data, SCAddr, reply, CONTENT_HEADER_TYPE,
                        RpSmma.getMessage_reference());
            }
        }
    }

    public void sendMTSmsEventToRIL(SmsMessage msg, int message_type) {
        int storageFlag = isStoreSmsToUICC(msg);
        byte[] SmsDeliverPdu = msg.getPdu();
        if (SmsDeliverPdu != null) {
            Log.d(TAG, " sms deliver pdu " + HexDump.toHexString(SmsDeliverPdu));
            Message mesg = SmsImsDispatcher.getInstance(mcontext).obtainMessage(
                    18, message_type, storageFlag,
                    SmsDeliverPdu);
            mesg.sendToTarget();
        } else {
            Log.d(TAG, "sms deliver pdu is null");

        }
    }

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

    public void writeSmsToUSIM(RPMessage rpxx, int status) {

        SmsMessage msg = null;
        boolean hasUserDataHeader = false;
        String uiccFlag = null;

        uiccFlag = (String) IMSServiceStub.getInstance(mcontext).readSmsSetting("sms_storage_to_uicc");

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
            int sca_length = pdu[0] & 0xff;

            if (pdu.length - sca_length - 1 < 1) {
                Log.d(TAG, "invalid SCA length,can not save to USIM");
                return;
            }
            byte[] pduWithoutSCA = Arrays.copyOfRange(pdu, sca_length + 1, pdu.length);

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

    public boolean isMoTransactionInProgress() {
        synchronized (obj) {
            return isMoTransactionInProgress;
        }
    }

    private boolean getMoTransactionLock() {

        synchronized (obj) {
            Log.d(TAG, "Setting Mo transaction Lock");
            isMoTransactionInProgress = true;
            return true;
        }
    }

    private boolean clearMoTransactionLock(RPMessage rpxx) {
        synchronized (obj) {
            Log.d(TAG, "Releasing Transaction Lock");
            isMoTransactionInProgress = false;
            mSmsSendComplete.notifyRegistrant(new AsyncResult(null, rpxx, null));
            return true;
        }

    }

    public void resetRLSmsRetryTimers() {
        Log.d(TAG, "IMS is deregistered so reset RL timers");
        removeMessages(103);
        removeMessages(104);
        removeMessages(105);
    }

}

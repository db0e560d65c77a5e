package com.sec.android.internal.ims.sms;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.Registrant;

import com.sec.android.ims.ImsLog;
import com.sec.android.internal.ims.IMSServiceStub;
import com.sec.android.internal.ims.external.NativeInterface;
import com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer.SmsRLInterface;

import java.util.ArrayList;

/**
 * SMS over IMS between the IMS stack and the framework: relays the stack's events (registration
 * results, new SMS, SMS results, ISIM challenges) to RIL through SmsImsDispatcher, the relay
 * layer and IMSServiceStub, and hands outgoing SMS and acknowledgements to the stack.
 */
public class ImsSMSInterface {

    /** Stack events of the SMS application (appType 5) besides the registration results. */
    public static final int EVENT_NEW_SMS = 11;
    public static final int EVENT_SMS_RESULT = 12;
    public static final int EVENT_ISIM_AUTH_CHALLENGE = 13;

    /** Content type of a new SMS, in arg2 of EVENT_NEW_SMS. */
    public static final int CONTENT_TYPE_3GPP2 = 1;
    public static final int CONTENT_TYPE_3GPP = 2;

    /** ISIM challenge kind, in arg1 of EVENT_ISIM_AUTH_CHALLENGE. */
    public static final int ISIM_AUTH_REGISTER = 0;
    public static final int ISIM_AUTH_DEREGISTER = 1;

    public static final int EVENT_ACK_LAST_INCOMING_SMS = 103;
    public static final int EVENT_ISIM_RESPONSE = 44;

    private static ImsSMSInterface sInstance = null;
    private Context mContext;
    private Registrant mNew3GPPSmsRegistrant;
    /** Outgoing messages waiting for the stack's result, by message id. */
    private final ArrayList<MOMessageData> mPendingMO = new ArrayList<MOMessageData>();
    /** The last incoming 3GPP2 SMS, acknowledged to the stack once RIL acknowledges it. */
    private MTRecieveData mLastIncoming;

    public Handler mtSMSHandler;
    public Handler isimInterfaceHandler;

    private ImsSMSInterface(Context context) {
        mContext = context;
        mtSMSHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == EVENT_ACK_LAST_INCOMING_SMS) {
                    acknowledgeLastIncoming3GPP2Sms();
                }
            }
        };
        isimInterfaceHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == EVENT_ISIM_RESPONSE) {
                    AsyncResult ar = (AsyncResult) msg.obj;
                    byte[] isimResponse = (byte[]) ar.result;
                    if ("REGISTER".equalsIgnoreCase((String) ar.userObj)) {
                        IMSServiceStub.getInstance(null).registerWithISIMResponse(null, isimResponse);
                    } else {
                        IMSServiceStub.getInstance(null).unregisterWithISIMResponse(null, isimResponse);
                    }
                }
            }
        };
    }

    public static synchronized ImsSMSInterface getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImsSMSInterface(context);
        }
        return sInstance;
    }

    public void handleEvent(int appType, int eventType, int arg1, int arg2, byte[] data) {
        ImsLog.d(this, "handleEvent appType " + appType + " eventType " + eventType + " arg1 " + arg1 + " arg2 " + arg2);
        IMSServiceStub stub = IMSServiceStub.getInstance(null);
        switch (eventType) {
            case 102:
            case 116:
                stub.clearResetTimer();
                stub.resetMaxcount();
                sendRegistrationStatus(stub.isRegistered());
                break;
            case 104:
            case 109:
                sendRegistrationStatus(stub.isRegistered());
                break;
            case 106:
            case 107:
                // 106 confirms the deregistration, 107 reports that it did not happen.
                SmsRLInterface.getInstance(mContext).resetRLSmsRetryTimers();
                sendRegistrationStatus(stub.isRegistered());
                dispatch(SmsImsDispatcher.EVENT_SEND_IMS_DEREGISTER_DONE,
                        new AsyncResult(Boolean.valueOf(eventType == 106), null, null));
                break;
            case EVENT_NEW_SMS:
                onNewSms(arg1, arg2, data);
                break;
            case EVENT_SMS_RESULT:
                onSmsResult(arg1, arg2);
                break;
            case EVENT_ISIM_AUTH_CHALLENGE:
                String regType = (arg1 == ISIM_AUTH_DEREGISTER) ? "DEREGISTER" : "REGISTER";
                dispatch(SmsImsDispatcher.EVENT_SEND_ISIM_AUTHENTICATION_REQ_TO_RIL,
                        new AsyncResult(regType, data, null));
                break;
            default:
                ImsLog.v(this, "event not for SMS: " + eventType);
                break;
        }
    }

    private void sendRegistrationStatus(boolean registered) {
        boolean smsOverIp = "true".equalsIgnoreCase(
                (String) IMSServiceStub.getInstance(null).readSmsSetting("IsSmsOverIms"));
        dispatch(SmsImsDispatcher.EVENT_SEND_IMS_REGISTRATION_STATUS,
                new AsyncResult(Boolean.valueOf(registered), Boolean.valueOf(smsOverIp), null));
    }

    private void dispatch(int what, Object obj) {
        SmsImsDispatcher dispatcher = SmsImsDispatcher.getInstance(mContext);
        dispatcher.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * arg1 is the stack's message id and arg2 the content type. A 3GPP payload is the
     * P-Asserted-Identity length and bytes, then the RP PDU.
     */
    private void onNewSms(int messageId, int contentType, byte[] data) {
        if (data == null) {
            ImsLog.e(this, "new SMS without payload");
            return;
        }
        if (contentType == CONTENT_TYPE_3GPP) {
            if (mNew3GPPSmsRegistrant != null) {
                mNew3GPPSmsRegistrant.notifyRegistrant(new AsyncResult(null, data, null));
            }
            return;
        }
        byte[] rilPdu = new SmsPduConversion().convertMT3GPP2SmsImsPduToRilPdu(data);
        synchronized (this) {
            mLastIncoming = new MTRecieveData(messageId, contentType, data);
        }
        SmsImsDispatcher.getInstance(mContext).sendIncomingSMS(rilPdu, contentType);
    }

    /**
     * arg1 is the message id given to the stack with the SMS and arg2 the SIP response code.
     */
    private void onSmsResult(int messageId, int sipCode) {
        MOMessageData sent = null;
        synchronized (mPendingMO) {
            for (int i = 0; i < mPendingMO.size(); i++) {
                if (mPendingMO.get(i).pduMsgID == messageId) {
                    sent = mPendingMO.remove(i);
                    break;
                }
            }
        }
        if (sent == null) {
            ImsLog.e(this, "no SMS waiting for the result of message " + messageId);
            return;
        }
        if (sent.replyMsg.getTarget() instanceof SmsImsDispatcher) {
            byte[] ack = new SmsPduConversion().get3GPP2SmsAckPdu(messageId, sipCode);
            AsyncResult.forMessage(sent.replyMsg, new SmsResponse(messageId, ack[1], ack[2]), null);
        } else {
            Exception failure = (sipCode >= 200 && sipCode < 300) ? null
                    : new Exception("SIP response " + sipCode);
            AsyncResult.forMessage(sent.replyMsg, null, failure);
        }
        sent.replyMsg.sendToTarget();
    }

    /**
     * Hands an SMS to the stack. The stack answers with EVENT_SMS_RESULT for messageId.
     */
    public void sendImsSms(byte[] pdu, String toAddress, Message reply, String contentType, int messageId) {
        ImsLog.d(this, "sendImsSms " + contentType + " to " + toAddress + " id " + messageId);
        synchronized (mPendingMO) {
            mPendingMO.add(new MOMessageData(messageId, reply));
        }
        NativeInterface.getInstance().sendSMS(toAddress, pdu, messageId, null);
    }

    /**
     * Sends the relay layer's RP-ACK or RP-ERROR for the last 3GPP SMS to the network.
     */
    public void acknowledgeLastIncomingGSMSms(byte[] pdu, String address, Message reply, String contentType, int reference) {
        sendImsSms(pdu, address, reply, contentType, reference);
    }

    private void acknowledgeLastIncoming3GPP2Sms() {
        MTRecieveData last;
        synchronized (this) {
            last = mLastIncoming;
            mLastIncoming = null;
        }
        if (last == null) {
            ImsLog.e(this, "no incoming SMS to acknowledge");
            return;
        }
        NativeInterface.getInstance().sendSMSResponse(last.pduMsgID, 200, "OK");
    }

    public void setOnNew3GPPSMS(Handler h, int what, Object obj) {
        mNew3GPPSmsRegistrant = new Registrant(h, what, obj);
    }

    public void setMobileDataOnOff(boolean enable) {
        dispatch(SmsImsDispatcher.EVENT_SEND_MOBILEDATA_ON_OFF,
                new AsyncResult(Boolean.valueOf(enable), null, null));
    }

    /**
     * The IMS PDN goes away (RIL's PDN disconnect, shutdown, changed settings): deregister first.
     */
    public void unregisterImsOnImsPdnDetach() {
        ImsLog.m(this, "deregister on IMS PDN detach");
        IMSServiceStub.getInstance(null).unregister();
    }
}

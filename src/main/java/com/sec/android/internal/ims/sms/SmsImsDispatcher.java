/*
 * A single shared Android Handler that relays SMS and IMS control traffic between an
 * IMSCommandsInterface built on IIL and the IMS-side interfaces. The constructor registers this
 * handler for 3GPP2 MO SMS, MT SMS acks, ISIM responses and IMS PDN disconnects, so those
 * callbacks arrive as messages. handleMessage routes each message by its what code: outgoing SMS
 * goes to ImsSMSInterface or RLMessageQueue, and their results come back as further messages that
 * leave through the interface's toRIL methods. Two fields carry state from one message to a later
 * one. isIsimReqForReg is set by an ISIM authentication request and read when the response
 * arrives. target_modem is set on PDN disconnect and sent with the deregister-done report.
 */
package com.sec.android.internal.ims.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.telephony.uicc.IccUtils;
import com.sec.android.ims.IIL;
import com.sec.android.ims.IMSCommandsInterface;
import com.sec.android.ims.ImsLog;
import com.sec.android.internal.ims.SmsImsSettings;
import com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer.RLMessageQueue;
import com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer.SmsRLInterface;

import java.util.Arrays;

public class SmsImsDispatcher extends Handler {
    private static final String LOG_TAG = "IMS/SmsImsDispatcher";
    /**
     * The one shared instance, created on the first getInstance call.
     */
    private static SmsImsDispatcher smsImsDispatcher = null;
    private Context mContext;
    IMSCommandsInterface mIm;
    private ImsSMSInterface mIms;
    private SmsRLInterface mRLIms;
    private RLMessageQueue mRLMsgQueue;

    private static int TARGET_MODEM_LTE = 0;
    private static int TARGET_MODEM_CDMA = 1;
    /**
     * Holds byte 0 of the last IMS PDN disconnect payload until EVENT_SEND_IMS_DEREGISTER_DONE
     * passes it to RIL. It stays 0 if no disconnect came first.
     */
    private byte target_modem;
    /**
     * Set by each REGISTER or DEREGISTER authentication request and read by the next ISIM
     * response. It starts false, so a response with no earlier request is tagged DEREGISTER.
     */
    private boolean isIsimReqForReg = false;

    // Handler message codes
    public static final int EVENT_SEND_MO_SMS_TO_STACK = 1;
    public static final int EVENT_SEND_MO_SMS_ACK_TO_RIL = 2;
    public static final int EVENT_SEND_MT_SMS_TO_RIL = 3;
    public static final int EVENT_SEND_LAST_INCOMINS_SMS_ACK_TO_STACK = 4;
    public static final int EVENT_SEND_ISIM_AUTHENTICATION_REQ_TO_RIL = 5;
    public static final int EVENT_SEND_ISIM_RESPONSE_TO_STACK = 6;
    public static final int EVENT_SEND_DEREGISTER_IMS = 7;
    public static final int EVENT_SEND_IMS_REGISTRATION_STATUS = 8;
    public static final int EVENT_SEND_EXPLICIT_DETTACH_REQUEST = 9;
    public static final int EVENT_SEND_IMS_DEREGISTER_DONE = 10;
    public static final int EVENT_SEND_MOBILEDATA_ON_OFF = 11;
    public static final int EVENT_SEND_IMS_SETTING_READ_REQUEST = 12;
    public static final int EVENT_SEND_IMS_SETTING_READ_REQUEST_RESPONSE = 13;
    public static final int EVENT_SEND_IMS_SETTINGS_WRITE_REQUEST = 14;
    public static final int EVENT_SEND_SMS_OVER_IP_INDICATION_CHANGE_NOTI = 15;
    public static final int EVENT_SEND_IMS_SETTINGS_WRITE_REQUEST_RESPONSE = 16;
    public static final int EVENT_SEND_IMS_SOCKET_CONNECTED = 17;

    public static final int EVENT_SEND_MT_3GPP_SMS = 18;
    public static final int EVENT_SEND_MT_3GPP_SMS_ACK = 19;
    public static final int EVENT_SEND_MO_3GPP_SMS = 20;
    public static final int EVENT_SEND_MO_3GPP_SMS_ACK = 21;
    public static final int EVENT_SEND_MT_3GPP_SMS_ACK_RESPONCE_TO_RIL = 22;

    private Message isimHandlerMsg;

    /**
     * The Handler superclass constructor binds to the looper of the calling thread, so every case
     * below runs there, one message at a time. Each setOn call gives the interface this handler
     * and an event code, which the interface then uses for its callbacks.
     */
    public SmsImsDispatcher(Context context) {
        ImsLog.d(this, "instantiaing SmsImsDispatcher");
        mContext = context;
        mIm = new IIL(context);
        mIms = ImsSMSInterface.getInstance(mContext);
        mIm.setOnMO3GPP2SMS(this, EVENT_SEND_MO_SMS_TO_STACK, null);
        mIm.setOnMT3GPP2SMSAck(this, EVENT_SEND_LAST_INCOMINS_SMS_ACK_TO_STACK, null);
        mIm.setOnISIMResponce(this, EVENT_SEND_ISIM_RESPONSE_TO_STACK, null);
        mIm.setOnImsPdnDisconnect(this, EVENT_SEND_DEREGISTER_IMS, null);
        mRLMsgQueue = RLMessageQueue.getInstance(mContext);
        mRLIms = SmsRLInterface.getInstance(mContext);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The context from the
     * first call is kept, and later contexts are ignored.
     */
    public static synchronized SmsImsDispatcher getInstance(Context context) {
        ImsLog.v(LOG_TAG, "Entering SmsImsDispatcher getInstance()");
        if (smsImsDispatcher == null) {
            smsImsDispatcher = new SmsImsDispatcher(context);
        }

        return smsImsDispatcher;
    }

    public IMSCommandsInterface getIILInstance() {
        return mIm;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_SEND_MO_SMS_TO_STACK:
                // The content type is set to the 3GPP2 value here, so both checks below take their
                // true branch.
                String contentType = "application/vnd.3gpp2.sms";
                if (contentType.equalsIgnoreCase("application/vnd.3gpp2.sms")) {
                    SmsPduConversion spc = new SmsPduConversion();
                    byte[] pdu = (byte[]) msg.obj;
                    if (contentType.equalsIgnoreCase("application/vnd.3gpp2.sms")) {
                        // After conversion, the same converter supplies the destination address
                        // and message ID used below.
                        pdu = spc.convertMO3GPP2SmsRilPduToImsPdu(pdu);
                        String toAddress = spc.getDestinationAddress();

                        // A null PDU or address drops the message, and no reply reaches RIL.
                        if (toAddress == null || pdu == null) {
                            Log.e(LOG_TAG,
                                    "null pdu or dest address value,  address " + toAddress);
                            break;
                        }

                        ImsLog.d(this, " to address is :" + toAddress);
                        // The IMS side answers on this message, and the
                        // EVENT_SEND_MO_SMS_ACK_TO_RIL case reads its AsyncResult result as an
                        // SmsResponse.
                        Message reply = obtainMessage(EVENT_SEND_MO_SMS_ACK_TO_RIL);
                        mIms.sendImsSms(pdu, toAddress, reply, contentType, spc.getMsgID());
                    } else {
                        ImsLog.d(this, " message format is 3gpp");
                    }
                }

                break;

            case EVENT_SEND_MO_SMS_ACK_TO_RIL:
                ImsLog.m(this, " Hanlding EVENT_SEND_MO_SMS_ACK_TO_RIL");
                AsyncResult ar = (AsyncResult) msg.obj;
                // When the result is null, nothing is reported to RIL.
                if (ar.result != null) {
                    SmsResponse smsResponse = (SmsResponse) ar.result;
                    mIm.toRILSMSNotification(smsResponse.messageRef, smsResponse.errorCode,
                            smsResponse.errorCause);
                }
                break;

            case EVENT_SEND_MT_SMS_TO_RIL:
                ImsLog.m(this, " Hanlding EVENT_SEND_MT_SMS_TO_RIL");
                // The PDU is the AsyncResult result that sendIncomingSMS put there.
                ar = (AsyncResult) msg.obj;
                byte[] pdu = (byte[]) ar.result;

                mIm.toRILIncomingSMS(pdu);
                break;

            case EVENT_SEND_LAST_INCOMINS_SMS_ACK_TO_STACK:
                pdu = (byte[]) msg.obj;
                // Queues an ack event on ImsSMSInterface's MT SMS handler; that handler does the
                // acknowledging.
                Message mesg = mIms.mtSMSHandler.obtainMessage(ImsSMSInterface.EVENT_ACK_LAST_INCOMING_SMS);
                mesg.sendToTarget();

                break;

            case EVENT_SEND_ISIM_AUTHENTICATION_REQ_TO_RIL:
                ImsLog.d(this, " Hanlding EVENT_SEND_ISIM_AUTHENTICATION_REQ_TO_RIL");
                ar = (AsyncResult) msg.obj;
                pdu = (byte[]) ar.result;

                // A null userObj makes equalsIgnoreCase throw NullPointerException. A type other
                // than REGISTER or DEREGISTER leaves the flag as it was.
                String regType = (String) ar.userObj;
                if (regType.equalsIgnoreCase("REGISTER")) {
                    isIsimReqForReg = true;
                } else if (regType.equalsIgnoreCase("DEREGISTER")) {
                    isIsimReqForReg = false;
                }

                mIm.toRILISIMAuthentication(pdu);
                break;

            case EVENT_SEND_ISIM_RESPONSE_TO_STACK:
                ImsLog.d(this, " Hanlding EVENT_SEND_ISIM_RESPONSE_TO_STACK");
                pdu = (byte[]) msg.obj;
                String eventType;

                // The response alone does not say which request it answers, so the flag from the
                // last request decides the tag.
                if (isIsimReqForReg) {
                    eventType = "REGISTER";
                } else {
                    eventType = "DEREGISTER";
                }
                // The event type travels as userObj and the PDU as result, for the ISIM handler to
                // read.
                ar = new AsyncResult(eventType, pdu, null);
                Message msg1 = mIms.isimInterfaceHandler.obtainMessage(ImsSMSInterface.EVENT_ISIM_RESPONSE, ar);
                msg1.sendToTarget();
                break;

            case EVENT_SEND_DEREGISTER_IMS:
                pdu = (byte[]) msg.obj;
                // Only byte 0 is kept. An empty array throws ArrayIndexOutOfBoundsException here.
                target_modem = pdu[0];
                mIms.unregisterImsOnImsPdnDetach();
                break;

            case EVENT_SEND_IMS_REGISTRATION_STATUS:
                ImsLog.m(this, " EVENT_SEND_IMS_REGISTRATION_STATUS");
                ar = (AsyncResult) msg.obj;

                // userObj carries the registration flag and result carries the SMS-over-IP flag.
                // Each must be a Boolean, or the cast throws.
                boolean status = ((Boolean) ar.userObj).booleanValue();
                boolean smsOverIP = ((Boolean) ar.result).booleanValue();

                mIm.toRILIMSRegistration(status, smsOverIP);
                break;

            case EVENT_SEND_EXPLICIT_DETTACH_REQUEST:
                ImsLog.m(this, " EVENT_SEND_EXPLICIT_DETTACH_REQUEST");
                ar = (AsyncResult) msg.obj;

                // userObj carries the reattach flag and result the reason. Both must be Integer.
                int ReattachRequired = ((Integer) ar.userObj).intValue();
                int reason = ((Integer) ar.result).intValue();

                mIm.toRILExplicitDetach(ReattachRequired, reason);
                break;

            case EVENT_SEND_IMS_DEREGISTER_DONE:
                ImsLog.m(this, " EVENT_SEND_IMS_DEREGISTER_DONE");
                ar = (AsyncResult) msg.obj;

                boolean imsRegistered = ((Boolean) ar.userObj).booleanValue();

                // Sends the modem byte saved by the last EVENT_SEND_DEREGISTER_IMS.
                mIm.toRILIMSDeRegisterDone(imsRegistered, target_modem);

                break;

            case EVENT_SEND_MOBILEDATA_ON_OFF:
                ImsLog.m(this, " EVENT_SEND_MOBILEDATA_ON_OFF");
                ar = (AsyncResult) msg.obj;
                boolean onOff = ((Boolean) ar.userObj).booleanValue();
                mIm.toRILMobileDataOnOff(onOff);
                break;

            case EVENT_SEND_IMS_SETTING_READ_REQUEST:
                ImsLog.m(this, " EVENT_SEND_IMS_SETTING_READ_REQUEST");
                pdu = (byte[]) msg.obj;
                if (pdu != null) {
                    SmsImsSettings.getInstance(mContext).parseIsimReadRequestAndSendResponse(pdu);
                } else {
                    ImsLog.m(this, " null ipc read ims setting data");
                }
                break;

            case EVENT_SEND_IMS_SETTING_READ_REQUEST_RESPONSE:
                ImsLog.m(this, " EVENT_SEND_IMS_SETTING_REQUEST_RESPONSE");
                pdu = (byte[]) msg.obj;
                if (pdu != null) {
                    mIm.toRILImsSettingReadResponse(pdu);
                } else {
                    ImsLog.m(this, " null ipc data for read response");
                }
                break;

            case EVENT_SEND_IMS_SETTINGS_WRITE_REQUEST:
                ImsLog.m(this, " EVENT_SEND_IMS_SETTINGS_WRITE_REQUEST");
                pdu = (byte[]) msg.obj;
                if (pdu != null) {
                    SmsImsSettings.getInstance(mContext).writeImsSettingRequest(pdu);
                } else {
                    ImsLog.m(this, " null ipc read ims setting data");
                }
                break;

            case EVENT_SEND_IMS_SETTINGS_WRITE_REQUEST_RESPONSE:
                ImsLog.m(this, " EVENT_SEND_IMS_SETTING_REQUEST_RESPONSE");
                pdu = (byte[]) msg.obj;
                if (pdu != null) {
                    mIm.toRILImsSettingWriteResponse(pdu);
                } else {
                    ImsLog.m(this, " null ipc data for read response");
                }
                break;

            case EVENT_SEND_SMS_OVER_IP_INDICATION_CHANGE_NOTI:
                // The status travels in arg1 as a plain int, with no AsyncResult wrapper.
                int status1 = msg.arg1;
                ImsLog.m(this, " EVENT_SEND_SMS_OVER_IP_INDICATION_CHANGE_NOTI  status :" + status1);
                mIm.toRILSmsOverIPChangeNoti(status1);
                break;

            case EVENT_SEND_MT_3GPP_SMS_ACK_RESPONCE_TO_RIL:
                int ack = msg.arg1;
                ImsLog.m(this, " EVENT_SEND_MT_3GPP_SMS_ACK_RESPONCE_TO_RIL  status :" + ack);
                mIm.toRILMT3GPPSmsAckResponse(ack);
                break;

            case EVENT_SEND_IMS_SOCKET_CONNECTED:
                // A missing mobile_data setting counts as 1 (on), so RIL is told data is on unless
                // the setting holds another value.
                boolean state = Settings.Secure.getInt(
                        mContext.getContentResolver(), "mobile_data", 1) == 1;
                ImsLog.v(this, "mobile data : " + state);
                mIm.toRILMobileDataOnOff(state);
                break;

            case EVENT_SEND_MT_3GPP_SMS:
                ImsLog.m(this, " EVENT_SEND_MT_3GPP_SMS");
                pdu = (byte[]) msg.obj;
                // arg1 carries the message type and arg2 the storage flag, both passed to RIL
                // unchanged.
                int messageType = msg.arg1;
                int storageFlag = msg.arg2;
                if (pdu != null) {
                    mIm.toRILIncomingGSMSMS(pdu, messageType, storageFlag);
                } else {
                    ImsLog.d(this, " SMS 3gpp TL pdu is null");
                }
                break;

            case EVENT_SEND_MT_3GPP_SMS_ACK:
                ImsLog.m(this, " EVENT_SEND_MT_3GPP_SMS_ACK ");
                byte[] res = (byte[]) msg.obj;
                // Payload layout: byte 0 is the ack flag (1 means true), byte 1 the data length,
                // byte 2 the buffer size to allocate, and the data starts at byte 3. A payload
                // shorter than two bytes is ignored, and no ack is sent.
                if (res != null && res.length >= 2) {
                    pdu = null;
                    // These checks keep the copy in bounds. For example, {1, 2, 4, x, y} passes,
                    // since 2 <= 5 - 3, and gives pdu {x, y, 0, 0}. Bytes are signed, so a length
                    // above 127 reads negative and fails the first test. Then pdu stays null, but
                    // res[1] is still passed on.
                    if (res[1] > 0 && res.length >= 3 && res[2] >= res[1]
                            && res[1] <= res.length - 3) {
                        pdu = new byte[res[2]];
                        System.arraycopy(res, 3, pdu, 0, res[1]);
                    }
                    mRLIms.acknowledgeLastIncomingGsmSms(res[0] == 1, res[1], pdu);
                }
                break;

            case EVENT_SEND_MO_3GPP_SMS:
                ImsLog.d(this, " EVENT_SEND_MO_3GPP_SMS ");
                byte[] moPdu = (byte[]) msg.obj;
                ImsLog.d(this, "mo 3gpp message to send");
                // The payload holds hex text, which is turned into binary before parsing; for
                // example, the text 07 becomes one byte of value 7.
                moPdu = IccUtils.hexStringToBytes(new String(moPdu));
                SmsPduConversion spc2 = new SmsPduConversion();
                // Parsing fills in the SMSC and destination addresses read below.
                spc2.parse3GPPMOSms(moPdu);

                Message result = obtainMessage(EVENT_SEND_MO_3GPP_SMS_ACK);
                // The relay layer answers on EVENT_SEND_MO_3GPP_SMS_ACK, whose byte array is
                // handed to RIL unchanged. It takes the TPDU alone, without the SMSC before it.
                byte[] tpdu = Arrays.copyOfRange(moPdu, (moPdu[0] & 0xFF) + 1, moPdu.length);
                mRLMsgQueue.sendSMS(spc2.getSmscAddr(), tpdu, result, spc2.getDestinationAddress());
                break;

            case EVENT_SEND_MO_3GPP_SMS_ACK:
                ImsLog.d(this, " EVENT_SEND_MO_3GPP_SMS_ACK ");
                moPdu = (byte[]) msg.obj;
                // The relay layer's result bytes go to RIL as they are.
                mIm.toRILGSMSMSNotification(moPdu);
                break;
        }
    }

    /**
     * Wraps the PDU in an AsyncResult so the EVENT_SEND_MT_SMS_TO_RIL case finds it in result.
     * contentType travels in arg1.
     */
    public void sendIncomingSMS(byte[] pdu, int contentType) {
        Message msg = obtainMessage(EVENT_SEND_MT_SMS_TO_RIL, contentType, 0,
                new AsyncResult(null, pdu, null));
        msg.sendToTarget();
    }

    /**
     * Goes to RIL at once on the caller's thread, not through this handler's queue as
     * EVENT_SEND_IMS_REGISTRATION_STATUS does.
     */
    public void updateIMSInfo(int type, boolean regi, boolean sms_over_ip) {
        mIm.toRILIMSRegistration(regi, sms_over_ip);
    }

    private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
}

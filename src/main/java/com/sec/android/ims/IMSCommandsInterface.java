package com.sec.android.ims;

import android.os.Handler;

/**
 * The requests the IMS framework sends to RIL, and the registrations for what RIL sends back.
 */
public interface IMSCommandsInterface {

    void setOnMO3GPP2SMS(Handler h, int what, Object obj);

    void setOnMT3GPP2SMSAck(Handler h, int what, Object obj);

    void setOnImsPdnDisconnect(Handler h, int what, Object obj);

    void setOnISIMResponce(Handler h, int what, Object obj);

    void toRILIncomingSMS(byte[] pdu);

    void toRILExplicitDetach(int isReattach, int reason);

    void toRILIMSRegistration(boolean regi, boolean sms_over_ip);

    void toRILIMSDeRegisterDone(boolean regi, byte modem_index);

    void toRILSMSNotification(int msgID, int error, int cause);

    void toRILMobileDataOnOff(boolean onOff);

    void toRILISIMAuthentication(byte[] isimNoncePdu);

    void toRILImsSettingReadResponse(byte[] data);

    void toRILImsSettingWriteResponse(byte[] data);

    void toRILSmsOverIPChangeNoti(int status);

    void toRILIncomingGSMSMS(byte[] pdu, int message_type, int storageFlag);

    void toRILGSMSMSNotification(byte[] ackpdu);

    void toRILMT3GPPSmsAckResponse(int response);
}

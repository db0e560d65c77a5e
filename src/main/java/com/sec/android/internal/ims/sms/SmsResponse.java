package com.sec.android.internal.ims.sms;

/**
 * The result of one outgoing 3GPP2 SMS as RIL is told it: the message id, the error class and
 * the cause.
 */
public class SmsResponse {
    int messageRef;
    int errorCode;
    int errorCause;

    public SmsResponse(int messageRef, int errorCode, int errorCause) {
        this.messageRef = messageRef;
        this.errorCode = errorCode;
        this.errorCause = errorCause;
    }
}

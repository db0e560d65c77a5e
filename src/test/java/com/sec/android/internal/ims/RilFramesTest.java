/*
 * Checks IIL's side of the "imsd" socket protocol against the Ril double. Incoming frames must get
 * their answer frames, settings must be readable and writable over the socket, and
 * SmsImsDispatcher events must become outgoing frames. Frames are compared as whole hex strings,
 * so each test depends on the exact bytes and on frames arriving in the order they are awaited.
 */
package com.sec.android.internal.ims;

import static org.junit.Assert.assertEquals;

import android.os.AsyncResult;
import android.os.Message;

import com.sec.android.internal.ims.sms.SmsImsDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frames from the RIL into IIL, settings from the RIL, frames to the RIL. */
@RunWith(RobolectricTestRunner.class)
public class RilFramesTest extends ImsTestSupport {

    /**
     * The two answers differ only in the byte after 0x70, which echoes the request's sub command:
     * 01 for sub 1, 11 for sub 17.
     */
    private static final String GENERAL_OK = "0c0000008001027001010080";
    private static final String DELIVER_REPORT_OK = "0c0000008001027011010080";

    @Test
    public void framesAreAnsweredAndBadLengthReconnects() throws Exception {
        boot();
        ril.send(17, 1, (byte) 1);
        ril.expect(DELIVER_REPORT_OK);

        // With no payload, the same answer comes back with 05 where a well-formed request gets 00,
        // for both sub 1 and sub 17.
        ril.send(1, 1);   // no payload
        ril.expect("0c0000008001027001010580");
        ril.send(17, 1);  // no payload
        ril.expect("0c0000008001027011010580");

        // Because expectNone always waits the full 500 ms, a late answer would still be caught.
        ril.send(99, 1, (byte) 1);   // unknown sub command: no answer
        ril.expectNone(0x80, 1);

        // A declared length of 1 is below the 2-byte minimum, so IIL is expected to drop the
        // socket and reconnect. awaitConnection(2) waits for the new connection, and the next
        // exchange shows it works.
        ril.sendRaw(new byte[] {1, 0});   // a length below 2 drops the connection
        ril.awaitConnection(2);
        ril.send(17, 1, (byte) 1);
        ril.expect(DELIVER_REPORT_OK);
    }

    @Test
    public void settingsReadAndWriteFromRil() throws Exception {
        boot();
        // Reading setting 9 produces two frames: the general answer first, then a 0x70/0x0c frame
        // ending in the value 01.
        ril.send(4, 1, (byte) 1, (byte) 9);   // read smsformat
        ril.expect(GENERAL_OK);
        ril.expect("0d000000700c0105010901" + "0100");

        ril.send(4, 1, (byte) 2, (byte) 4, (byte) 1, (byte) 5);   // write SipT1Timer = 5
        ril.expect("0c000000700e010402040100");
        assertEquals("5", IMSServiceStub.getInstance(null).readSmsSetting("SipT1Timer"));

        // A write without its value is answered with 00 instead of 01 in the last byte and leaves
        // the stored 5 untouched.
        ril.send(4, 1, (byte) 2, (byte) 4);   // write without a value
        ril.expect("0c000000700e010402040000");
        assertEquals("5", IMSServiceStub.getInstance(null).readSmsSetting("SipT1Timer"));

        ril.send(4, 1, (byte) 2, (byte) 12, (byte) 1, (byte) 1);   // write of an unknown setting
        ril.expect("0c000000700e0104020c0000");

        SmsImsSettings settings = SmsImsSettings.getInstance(null);
        // Queued reads are answered in order. Setting 12 produces nothing, so the only 0x70/0x0c
        // frame answers setting 9, and expectNone confirms that no second one follows.
        settings.addReadRequest(new byte[] {1, 12});   // unknown setting: no answer
        settings.addReadRequest(new byte[] {1, 9});
        ril.expect("0d000000700c0105010901" + "0100");
        ril.expectNone(0x70, 0x0c);
    }

    /**
     * Posts straight to the dispatcher's handler. The frame appears only once the main looper
     * runs, which Ril.await does while it polls.
     */
    private void dispatch(int what, int arg1, Object obj) {
        SmsImsDispatcher dispatcher = SmsImsDispatcher.getInstance(null);
        Message msg = dispatcher.obtainMessage(what, arg1, 0, obj);
        msg.sendToTarget();
    }

    @Test
    public void dispatcherEventsBecomeRilFrames() throws Exception {
        boot();
        // Waiting for the connection first ensures the dispatched events have a socket to be
        // written to.
        ril.awaitConnection(1);
        dispatch(SmsImsDispatcher.EVENT_SEND_IMS_REGISTRATION_STATUS, 0,
                new AsyncResult(Boolean.TRUE, Boolean.FALSE, null));
        ril.expect("090000007003010100");
        dispatch(SmsImsDispatcher.EVENT_SEND_EXPLICIT_DETTACH_REQUEST, 0, new AsyncResult(1, 3, null));
        ril.expect("090000007005010103");
        dispatch(SmsImsDispatcher.EVENT_SEND_IMS_DEREGISTER_DONE, 0, new AsyncResult(Boolean.TRUE, null, null));
        ril.expect("09000000700a030001");
        dispatch(SmsImsDispatcher.EVENT_SEND_MOBILEDATA_ON_OFF, 0, new AsyncResult(Boolean.FALSE, null, null));
        ril.expect("08000000700b0100");
        dispatch(SmsImsDispatcher.EVENT_SEND_SMS_OVER_IP_INDICATION_CHANGE_NOTI, 1, null);
        ril.expect("090000007004010101");
        dispatch(SmsImsDispatcher.EVENT_SEND_IMS_SOCKET_CONNECTED, 0, null);
        ril.expect("08000000700b0101");
        dispatch(SmsImsDispatcher.EVENT_SEND_MT_3GPP_SMS_ACK_RESPONCE_TO_RIL, 0x0203, null);
        ril.expect("090000007011030302");
    }
}

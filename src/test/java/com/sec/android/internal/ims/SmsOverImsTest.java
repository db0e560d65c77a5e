/*
 * Exercises SMS over IMS from end to end. Mobile-originated 3GPP2 and 3GPP messages enter from the
 * Ril double or SmsImsDispatcher and must appear in the stack log. Network messages injected with
 * stackEvent must reach the RIL as frames, and acknowledgements and relay-layer timers are checked
 * along the way. The relay layer runs one mobile-originated transaction at a time, so several
 * tests queue a second SMS or RP-SMMA and check that it leaves only after an RP-ACK or a timer
 * ends the first. Main-looper time is advanced with idleFor to drive the TR1M and TRAM timers.
 */
package com.sec.android.internal.ims;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.internal.telephony.uicc.IccUtils;
import com.sec.android.internal.ims.sms.ImsSMSInterface;
import com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer.RLMessageQueue;
import com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer.RPConstants;
import com.sec.android.internal.ims.sms.SMS3GPP.smsrelaylayer.SmsRLInterface;
import com.sec.android.internal.ims.sms.SMS3GPP.storage.SmsUSIMInterfaceManager;
import com.sec.android.internal.ims.sms.SmsImsDispatcher;
import com.sec.android.internal.ims.sms.SmsPduConversion;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** SMS in both formats, both ways, between the RIL and the IMS stack. */
@RunWith(RobolectricTestRunner.class)
public class SmsOverImsTest extends ImsTestSupport {

    private static final int NEW_SMS = ImsSMSInterface.EVENT_NEW_SMS;
    /**
     * Tests build the RP originator address as "07" plus SMSC without its first byte, while the
     * RIL frames carry SMSC whole.
     */
    private static final String SMSC = "0791515521030" + "0F0";
    /** SMS-DELIVER from 5551234567, "hi". */
    private static final String DELIVER = "040A81551532547600006221612100000002E834";
    /** SMS-SUBMIT with TP-MR 7 to 5551234567, "hi". */
    private static final String SUBMIT = "01070A8155153254760000" + "02E834";

    private static byte[] bytes(String hex) {
        return IccUtils.hexStringToBytes(hex);
    }

    /** A 3GPP SMS from the network: no P-Asserted-Identity, then the RP PDU. */
    private static void fromNetwork(String rpPdu) throws Exception {
        // The "00" prefix is the empty P-Asserted-Identity from the Javadoc; arg1 is 0 and the
        // content type selects 3GPP handling.
        stackEvent(NEW_SMS, 0, ImsSMSInterface.CONTENT_TYPE_3GPP, bytes("00" + rpPdu));
    }

    @Test
    public void mo3gpp2SmsGoesToStackAndResultBackToRil() throws Exception {
        registered();
        String address = "0000000A" + "0A" + "05050501020304050607" + "000000";
        // no destination digits, then no bearer data: general response only, dropped before the stack
        ril.send(1, 1, bytes("0000" + "0210" + "00000000" + "0000000000" + "000000" + "05" + "0003200030"));
        ril.expect("0c0000008001027001010080");
        ril.send(1, 1, bytes("0000" + "0210" + "00000000" + address + "00"));
        ril.expect("0c0000008001027001010080");

        // With a destination and bearer data present, the request reaches the stack. The bearer
        // data, length 09, appears unchanged in the logged PDU after the 08 parameter byte, and
        // the stack's answer returns as a 0x70/0x01 frame.
        ril.send(1, 1, bytes("0000" + "0210" + "00000000" + address + "09" + "000320012301021020"));
        ril.expect("0c0000008001027001010080");
        waitForStack("send SMS id 18 to 5551234567 (smsc (null)): 0000021002040702955448D159C0"
                + "0809000320012301021020");
        ril.expect("0f0000007001030100060412000000");
        // Only this third request reaches the stack. The first two get the general answer but are
        // dropped.
        assertEquals(1, stackLines("send SMS id"));
        assertEquals(1, SmsPduConversion.isValid3GPP2SmsPdu(bytes("0000021002")));

        // 8-bit mode: the digits are characters, and go out as they are
        ril.send(1, 1, bytes("0000" + "0210" + "00000000" + "0100" + "0001" + "0A" + "35353531323334353637"
                + "000000" + "09" + "000320012301021020"));
        waitForStack("send SMS id 18 to 5551234567 (smsc (null)): 0000021002"
                + "040D80851A9A9A9899199A1A9B1B80" + "0809000320012301021020");
    }

    @Test
    public void sipResultsGiveErrorClassAndCause() {
        SmsPduConversion spc = new SmsPduConversion();
        // A SIP status maps to message id, error class and cause. 408 and 404 both give class 2
        // cause 5, 500 gives class 3 cause 13, and 202 gives 0 and 0.
        assertArrayEquals(new byte[] {18, 2, 5}, spc.get3GPP2SmsAckPdu(18, 408));
        assertArrayEquals("other 4xx keep the cause", new byte[] {18, 2, 5}, spc.get3GPP2SmsAckPdu(18, 404));
        assertArrayEquals(new byte[] {18, 3, 13}, spc.get3GPP2SmsAckPdu(18, 500));
        assertArrayEquals(new byte[] {18, 0, 0}, spc.get3GPP2SmsAckPdu(18, 202));
    }

    @Test
    public void mt3gpp2SmsGoesToRilAndItsAckToStack() throws Exception {
        registered();
        // arg1 7 is the message id. The RIL's acknowledgement with payload 0 must then appear in
        // the stack log as "200 OK" for message 7.
        stackEvent(NEW_SMS, 7, ImsSMSInterface.CONTENT_TYPE_3GPP2,
                bytes("00" + "00021002" + "020300C48C" + "03020000" + "08050003100070"));

        ril.expect("27000000700203" + "010000" + "00001002" + "00000000" + "00000000" + "0000000003"
                + "313233" + "000000" + "05" + "0003100070");
        ril.send(13, 1, (byte) 0);
        waitForStack("SMS response 200 OK for message 7");
    }

    @Test
    public void mt3gppSmsGoesToRilAndDeliveryReportToNetwork() throws Exception {
        registered();
        // The network's RP-DATA carries reference 05. The RIL's report with payload 1, 0, 0 makes
        // IIL send the RP-ACK "0205" with that same reference.
        fromNetwork("0105" + "07" + SMSC.substring(2) + "00" + "14" + DELIVER);

        ril.expect("2700000070" + "0F03" + "0201001C" + SMSC + DELIVER);
        ril.send(17, 1, (byte) 1, (byte) 0, (byte) 0);
        waitForStack("send SMS id 5 to tel:5551234567 (smsc (null)): 0205");
        waitForStackAnswers();   // the RP-ACK's result ends the transaction

        // a class 2 (SIM) message is flagged for the UICC only while the setting allows it
        String deliverClass2 = DELIVER.replace("0000622", "00F2622");
        fromNetwork("0106" + "07" + SMSC.substring(2) + "00" + "14" + deliverClass2);
        ril.expect("2700000070" + "0F03" + "0201001C" + SMSC + deliverClass2);
        ril.send(17, 1, (byte) 1, (byte) 0, (byte) 0);
        waitForStack("): 0206");
        waitForStackAnswers();
        IMSServiceStub.getInstance(null).updateSmsSetting(app, "sms_storage_to_uicc", "true");
        fromNetwork("0107" + "07" + SMSC.substring(2) + "00" + "14" + deliverClass2);
        ril.expect("2700000070" + "0F03" + "0201011C" + SMSC + deliverClass2);
    }

    @Test
    public void undecodableRpPduIsAnsweredWithRpError() throws Exception {
        registered();
        // A truncated RP-DATA with reference 06 is answered to the network with an RP-ERROR and
        // never reaches the RIL.
        fromNetwork("0106" + "01" + "91" + "00" + "00");

        waitForStack("send SMS id 6 to (null) (smsc (null)): 04060160");
        ril.expectNone(0x70, 0x0F);
    }

    private void sendMo3gpp() {
        sendMo3gpp(SUBMIT);
    }

    private void sendMo3gpp(String submit) {
        // The message object is the hex text itself converted to bytes, SMSC followed by the
        // SUBMIT, not the decoded binary.
        SmsImsDispatcher dispatcher = SmsImsDispatcher.getInstance(null);
        dispatcher.obtainMessage(SmsImsDispatcher.EVENT_SEND_MO_3GPP_SMS, (SMSC + submit).getBytes())
                .sendToTarget();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mo3gppSmsGoesAsRpDataAndRpAckEndsIt() throws Exception {
        registered();
        sendMo3gpp();
        // The second send queues behind the first transaction, so only one "send SMS id" line
        // appears until an RP-ACK arrives.
        sendMo3gpp();   // waits for the first

        waitForStack("send SMS id 1 to 5551234567 (smsc (null)): 000100" + SMSC + "0E" + SUBMIT);
        ril.expectNone(0x70, 0x10);
        assertEquals(1, stackLines("send SMS id"));

        IMSServiceStub.getInstance(null).updateSmsSetting(app, "sms_storage_to_uicc", "true");
        // The RP-ACK for reference 1 ends the first transaction: the RIL gets a 0x70/0x10 result
        // ending 0000. Because storage to the UICC is enabled, the submitted message is queued for
        // the USIM, and the queued second SMS goes out with reference 2.
        fromNetwork("0301");   // RP-ACK
        ril.expect("0c000000701003" + "0203070000");
        List<byte[]> toUsim = (List<byte[]>) getField(SmsUSIMInterfaceManager.getInstance(null), "mSmsUSIMQueue");
        assertEquals("00000005" + SUBMIT + SMSC + "000000FF",
                IccUtils.bytesToHexString(toUsim.get(toUsim.size() - 1)));
        waitForStack("send SMS id 2 to 5551234567 (smsc (null)): 000200" + SMSC + "0E" + SUBMIT);

        fromNetwork("0309");   // RP-ACK with another reference: RP-ERROR back, transaction goes on
        waitForStack("send SMS id 2 to (null) (smsc (null)): 0402025109");
        ril.expectNone(0x70, 0x10);

        // With no matching RP-ACK, TR1M expires after 45 s, and the RIL gets the result ending
        // 1111 instead of 0000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));   // TR1M
        ril.expect("0c000000701003" + "0203071111");

        // a message with a user data header is not stored to the USIM
        int stored = toUsim.size();
        sendMo3gpp("41070A8155153254760004" + "08" + "0500030002016869");
        waitForStack("send SMS id 3 to 5551234567");
        fromNetwork("0303");
        ril.expect("0c000000701003" + "0203070000");
        // The queue size is unchanged even though storage to the UICC is still enabled.
        assertEquals(stored, toUsim.size());
    }

    @Test
    public void smmaGoesToTheStackAsRpSmmaAndItsRpAckSendsTheQueuedSms() throws Exception {
        registered();
        RLMessageQueue.getInstance(null).sendSMMA(null, null);
        waitForStack("): 0601");
        sendMo3gpp();   // waits for the RP-SMMA
        idleMain();
        assertEquals(1, stackLines("send SMS id"));

        IMSServiceStub.getInstance(null).updateSmsSetting(app, "sms_storage_to_uicc", "true");
        // The RP-SMMA ends with reference 1, which releases the waiting SMS as reference 2.
        fromNetwork("0301");   // RP-ACK for the RP-SMMA: nothing to store to the USIM
        waitForStack("send SMS id 2 to 5551234567 (smsc (null)): 000200" + SMSC + "0E" + SUBMIT);

        RLMessageQueue.getInstance(null).sendSMMA(null, null);   // waits for the SMS in progress
        fromNetwork("0302");   // RP-ACK for the SMS
        waitForStack("): 0603");
        // The second RP-SMMA goes out as reference 3, giving three sends in all.
        assertEquals(3, stackLines("send SMS id"));   // the SMS is not sent again
    }

    @Test
    public void unansweredRpSmmaIsSentAgainWhenTramExpiresThenEnds() throws Exception {
        registered();
        RLMessageQueue.getInstance(null).sendSMMA(null, null);
        waitForStack("): 0601");

        // TR1M (45 s) and then TRAM (35 s) resend the RP-SMMA. After another TR1M the RIL gets the
        // 1111 result with 00 where the SMS results above carry 07, and no mobile-originated
        // transaction remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));   // TR1M
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));   // TRAM
        waitFor("RP-SMMA sent again", () -> stackLines("): 0601") == 2);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));   // TR1M again
        ril.expect("0c000000701003" + "0203001111");
        assertFalse(SmsRLInterface.getInstance(null).isMoTransactionInProgress());
    }

    @Test
    public void rpErrorWithTemporaryCauseForRpSmmaStartsTram() throws Exception {
        registered();
        RLMessageQueue.getInstance(null).sendSMMA(null, null);
        waitForStack("): 0601");

        fromNetwork("0501" + "01" + "29");   // RP-ERROR, cause 41 (temporary failure)
        idleMain();
        // For an RP-SMMA, a temporary cause starts TRAM instead of failing the transaction at
        // once.
        assertTrue(SmsRLInterface.getInstance(null).hasMessages(RPConstants.EVENT_TIMER_TRAM));
    }
}

package com.sec.android.internal.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.AccessNetworkConstants;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.sec.android.ims.ImsConstants;
import com.sec.android.internal.ims.rpm.RPMInterface;
import com.sec.android.internal.ims.sms.ImsSMSInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Deregistration, ISIM authentication, the IMS network, settings, mobile data. */
@RunWith(RobolectricTestRunner.class)
public class ImsNetworkTest extends ImsTestSupport {

    private static final String DEREGISTERED = "090000007003010000";

    @Test
    public void pdnDisconnectFromRilDeregistersAndReportsDone() throws Exception {
        IMSServiceStub stub = registered();
        ril.expect("090000007003010100");   // registered, SMS over IMS off
        ril.send(6, 1, (byte) 1);

        waitForStack("power off");
        ril.expect(DEREGISTERED);
        ril.expect("09000000700a030101");
        assertFalse(stub.isRegistered());
    }

    @Test
    public void unregisterAndShutdownReachTheStack() throws Exception {
        IMSServiceStub stub = registered();
        stub.unregister();
        waitForStack("power off");
        ril.expect("09000000700a030001");

        stub.init(MSISDN);
        waitFor("registered again", stub::isRegistered);
        waitForStackAnswers();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idleMain();
        waitFor("second power off", () -> stackLines("power off") == 2);
    }

    @Test
    public void isimChallengeGoesToRilAndAnswerToStackSecondPowersOff() throws Exception {
        IMSServiceStub stub = registered();
        // holding the stub's class lock keeps the stack's answers (they ask getInstance) back,
        // so the second challenge comes before any registration resets the count
        synchronized (IMSServiceStub.class) {
            stackEvent(ImsSMSInterface.EVENT_ISIM_AUTH_CHALLENGE, ImsSMSInterface.ISIM_AUTH_REGISTER, 0,
                    new byte[] {0x11, 0x22});
            ril.expect("0a000000700701021122");
            ril.send(7, 2, (byte) 0x33);
            waitForStack("ISIM answer of 1 bytes for register");

            stackEvent(ImsSMSInterface.EVENT_ISIM_AUTH_CHALLENGE, ImsSMSInterface.ISIM_AUTH_REGISTER, 0,
                    new byte[] {0x44});
            ril.expect("09000000700701" + "0144");
            ril.send(7, 1, (byte) 0x55);   // not an answer: ignored
            ril.send(7, 2, (byte) 0x55);
            waitForStack("power off");
            assertEquals(1, stackLines("ISIM answer"));
            drain(managerHandler(stub));
            assertFalse(IMSServiceStub.isStackInitdone);
        }

        stackEvent(ImsSMSInterface.EVENT_ISIM_AUTH_CHALLENGE, ImsSMSInterface.ISIM_AUTH_DEREGISTER, 0,
                new byte[] {0x66});
        ril.expect("09000000700701" + "0166");
        IMSServiceStub.isStackInitdone = true;
        ril.send(7, 2, (byte) 0x77);
        waitForStack("ISIM answer of 1 bytes for deregister");
    }

    private void imsNetworkBroadcast(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE_IMS, 0, true, state);
        setImsNetwork(state);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        app.sendBroadcast(intent);
        idleMain();
    }

    @Test
    public void imsNetworkConnectedRegistersAndLossClearsAndRetries() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        boot();
        IMSServiceStub stub = IMSServiceStub.getInstance(null);

        imsNetworkBroadcast(NetworkInfo.State.CONNECTED);
        waitFor("registered", stub::isRegistered);
        waitForStackAnswers();

        imsNetworkBroadcast(NetworkInfo.State.DISCONNECTED);
        waitForStack("network loss");
        assertEquals(IMSServiceStub.STATE_NONE, stub.getCurrentState());
        assertTrue(RPMInterface.getInstance().startUsingnetworkHandler.hasMessages(RPMInterface.EVENT_RETRY_IMS_PDN));
    }

    @Test
    public void lteInServiceAsksForImsNetworkWithBackOff() throws Exception {
        boot();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        state.addNetworkRegistrationInfo(new NetworkRegistrationInfo.Builder()
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE).build());
        shadowOf(tm).setServiceState(state);
        idleMain();

        RPMInterface rpm = RPMInterface.getInstance();
        for (int seconds : new int[] {5, 10, 15}) {
            assertTrue("retry after " + seconds + " s",
                    rpm.startUsingnetworkHandler.hasMessages(RPMInterface.EVENT_RETRY_IMS_PDN));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        }
        assertFalse(rpm.startUsingnetworkHandler.hasMessages(RPMInterface.EVENT_RETRY_IMS_PDN));
        assertEquals(5000, getField(rpm, "pollingTime"));
    }

    private void setting(String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put("value", value);
        app.getContentResolver().update(ImsConstants.IMSSettings.CONTENT_URI, cv, "name = ?", new String[] {name});
        idleMain();
    }

    @Test
    public void changedSettingsReachStackAndReRegister() throws Exception {
        registered();
        setting("SipT1Timer", "5");

        waitForStack("SIP timers T1=5 T2=16 TF=30");
        waitForStack("power off");
        ril.expect("09000000700a030101");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor("re-registration", () -> stackLines("register with P-CSCF") == 2);
    }

    @Test
    public void smsOverImsAloneTellsRil() throws Exception {
        registered();
        setting("IsSmsOverIms", "true");

        ril.expect("090000007004010101");
        assertEquals(0, stackLines("power off"));
    }

    @Test
    public void mobileDataChangeTellsRil() throws Exception {
        boot();
        ril.awaitConnection(1);
        Settings.Secure.putInt(app.getContentResolver(), "mobile_data", 0);
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor("mobile_data"), null);
        idleMain();

        ril.expect("08000000700b0100");
    }
}

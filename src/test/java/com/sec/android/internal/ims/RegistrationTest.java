/*
 * Drives the IMS service through boot, SIM load and the stack's registration events inside
 * Robolectric. Each test then checks the stack log, the stored SMS settings, system properties,
 * the latest registration-info broadcast and the manager handler's pending messages. The tests
 * rely on helpers inherited from ImsTestSupport to push work through the main looper and to wait
 * for the stack thread. Every test starts from boot() or registered() and reaches the shared stub
 * through getInstance(null).
 */
package com.sec.android.internal.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemProperties;

import com.sec.android.internal.ims.rpm.RPMInterface;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/** SIM loaded, the stack's registration results, soft reset, timers, phone state. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends ImsTestSupport {

    private static final String REG_INFO = "com.android.samsung.intent.action.IMSRegInfo";
    private static final String REG_INFO_EXTRA = "com.android.samsung.IMSRegInfo";

    /**
     * Scans the sent broadcasts newest first, so only the latest registration-info intent counts.
     * Returns null when no such intent was sent and when the latest one lacks the extra, so
     * callers can tell a missing verdict from an explicit false.
     */
    private Boolean lastRegInfo() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (REG_INFO.equals(sent.get(i).getAction())) {
                return sent.get(i).hasExtra(REG_INFO_EXTRA)
                        ? sent.get(i).getBooleanExtra(REG_INFO_EXTRA, false) : null;
            }
        }
        return null;
    }

    @Test
    public void simLoadedInitialisesStackInGlobalModeAndRegisters() throws Exception {
        boot();
        simLoaded(MSISDN);
        IMSServiceStub stub = IMSServiceStub.getInstance(null);

        // The log is read only after the stack reports its register request, so the init,
        // content-type and timer lines written before it are already there.
        waitForStack("network event: register with P-CSCF 2001:db8::10 2001:db8::11 2001:db8::12");
        String log = stackLog();
        assertTrue(log, log.contains("init domain=ims.example msisdn=" + IMPU_MSISDN + " imsi=" + IMPU_IMSI
                + " impi=310150123456789@ims.example (global mode)"));
        assertTrue(log.contains("content type application/vnd.3gpp2.sms"));
        assertTrue(log.contains("SIP timers T1=3 T2=16 TF=30"));
        assertEquals(IMPU_MSISDN, stub.readSmsSetting("msisdnimpu"));
        assertEquals(IMPU_IMSI, stub.readSmsSetting("imsiimpu"));
        assertEquals("ims.example", stub.readSmsSetting("HomeDomainName"));

        // Registration is reported asynchronously. waitForStackAnswers then lets the stack's
        // pending answers reach the stub before the state, the mode property and the broadcast are
        // asserted.
        waitFor("registered", stub::isRegistered);
        waitForStackAnswers();
        assertEquals(IMSServiceStub.REG_COMPLETE, stub.getCurrentState());
        assertEquals("GLOBAL", SystemProperties.get("persist.sys.ims.mode"));
        assertEquals(Boolean.TRUE, lastRegInfo());
        // Once registration completes, no message 12 (the reset timer, per the assertion text) may
        // be left on the manager handler.
        assertFalse("reset timer cleared", managerHandler(stub).hasMessages(12));
    }

    @Test
    public void simWithoutMsisdnImpuRegistersInLimitedMode() throws Exception {
        // The ISIM gives an IMSI-based IMPU but no MSISDN one, and the SIM number is "000000". The
        // stack is therefore expected to start in limited mode and to store "none" as msisdnimpu.
        com.sec.android.ims.stubs.ShadowIsimTelephonyManager.setIsim(
                new String[] {IMPU_IMSI, null}, "310150123456789@ims.example", "ims.example");
        boot();
        simLoaded("000000");

        waitForStack("(limited mode)");
        waitFor("registered", IMSServiceStub.getInstance(null)::isRegistered);
        assertEquals("LIMITED", SystemProperties.get("persist.sys.ims.mode"));
        assertEquals("none", IMSServiceStub.getInstance(null).readSmsSetting("msisdnimpu"));
    }

    @Test
    public void noRegistrationWithoutImsNetworkOrRoutablePcscf() throws Exception {
        // With the IMS network disconnected, SIM load still initialises the stack, as the SIP
        // timers line shows, but the manager stays in STATE_NONE.
        setImsNetwork(android.net.NetworkInfo.State.DISCONNECTED);
        boot();
        simLoaded(MSISDN);
        IMSServiceStub stub = IMSServiceStub.getInstance(null);
        waitForStack("SIP timers");
        drain(managerHandler(stub));
        assertEquals(IMSServiceStub.STATE_NONE, stub.getCurrentState());

        setImsNetwork(android.net.NetworkInfo.State.CONNECTED);
        // Every P-CSCF property is set to the loopback address "::1". This checks that an explicit
        // register on a connected network still sends no network event and leaves the state
        // unchanged.
        for (int i = 0; i < 3; i++) {
            SystemProperties.set("net.rmnet0.ipv6.pcscf" + i, "::1");
        }
        stub.register((String[]) null);
        drain(managerHandler(stub));
        assertFalse(stackLog().contains("network event"));
        assertEquals(IMSServiceStub.STATE_NONE, stub.getCurrentState());
    }

    @Test
    public void laterInitRegistersTheIsimRefreshWay() throws Exception {
        IMSServiceStub stub = registered();
        // A second init on an already registered stub takes the "register on IMS init" path rather
        // than a fresh stack init.
        stub.init(MSISDN);

        waitForStack("register on IMS init, domain ims.example msisdn " + IMPU_MSISDN);
    }

    @Test
    public void registrationResultsSetStateAndBroadcast() throws Exception {
        IMSServiceStub stub = registered();

        // The events must come in this order, because each assertion depends on the state left by
        // the one before. 104 drops registration and broadcasts false, 107 restores it, and 106
        // drops it again and resets the state to STATE_NONE.
        stackEvent(104, 0, 0, null);
        assertFalse(stub.isRegistered());
        assertEquals(Boolean.FALSE, lastRegInfo());

        stackEvent(107, 0, 0, null);
        assertTrue(stub.isRegistered());

        stackEvent(106, 0, 0, null);
        assertFalse(stub.isRegistered());
        assertEquals(IMSServiceStub.STATE_NONE, stub.getCurrentState());
        assertEquals(Boolean.FALSE, lastRegInfo());

        // The true broadcast after event 116 is asserted only with persist.radio.imsregnoti set to
        // "1". Event 116 also leaves the stub registered in LIMITED mode.
        SystemProperties.set("persist.radio.imsregnoti", "1");
        stackEvent(116, 0, 0, null);
        assertTrue(stub.isRegistered());
        assertEquals("LIMITED", SystemProperties.get("persist.sys.ims.mode"));
        assertEquals(Boolean.TRUE, lastRegInfo());
    }

    @Test
    public void unfinishedRegistrationSoftResetsAtMostFiveTimes() throws Exception {
        boot();
        IMSServiceStub stub = IMSServiceStub.getInstance(null);
        Handler manager = managerHandler(stub);
        // holding the stub's class lock keeps the stack's answer (it asks getInstance) from landing
        synchronized (IMSServiceStub.class) {
            simLoaded(MSISDN);
            waitFor("registration in progress", stub::isRegisterInProgress);
            // Moving the clock 70 s past the start of registration lets the
            // unfinished-registration timer fire. That soft-resets the stack, clears
            // isStackInitdone and returns the state to STATE_NONE.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(70));
            waitForStack("soft reset");
            drain(manager);
            assertEquals(IMSServiceStub.STATE_NONE, stub.getCurrentState());
            assertFalse(IMSServiceStub.isStackInitdone);
            // Three more seconds of main-looper time let RPMInterface react to the reset; its
            // pollingTime is then expected to be 10000.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals("RPMInterface retries the IMS network", 10000,
                    getField(RPMInterface.getInstance(), "pollingTime"));

            // One soft reset is already logged, so five more timer messages would make six if all
            // were honoured. The expected count of five shows that the last one is refused.
            for (int i = 0; i < 5; i++) {
                manager.sendEmptyMessage(12);
                drain(manager);
            }
            assertEquals(5, stackLines("soft reset"));
        }
    }

    @Test
    public void stackTimersGoThroughAlarmManagerAndBack() throws Exception {
        registered();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The stack's re-registration timer shows up as an AlarmManager alarm. Firing its
        // PendingIntent by hand and idling the main looper delivers "timer 1 expired" back to the
        // stack.
        waitFor("re-registration alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Counting these lines before the alarm fires lets the later wait spot a new
        // re-registration, however many came before.
        int registrations = stackLines("answers event 102");

        alarm.operation.send();
        idleMain();

        waitForStack("timer 1 expired");
        waitFor("re-registration", () -> stackLines("answers event 102") > registrations);

        waitFor("next alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Callback 20 is given 60000 and id 2, then callback 21 is given ids 1 and 2. Afterwards
        // AlarmManager must hold no alarm at all, covering both the re-registration alarm and
        // anything callback 20 set.
        stackCallback(20, 60000, 2);
        stackCallback(21, 0, 1);
        stackCallback(21, 0, 2);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void phoneStateReachesStackOnlyOnceInitialised() throws Exception {
        boot();
        IMSServiceStub stub = IMSServiceStub.getInstance(null);
        // The stack is not initialised yet, so this phone state is expected to be dropped.
        // Draining the manager handler gives it every chance to be passed on before the log is
        // checked.
        stub.setPhoneSate(7);
        drain(managerHandler(stub));
        assertFalse(stackLog().contains("phone state 7"));

        registered();
        stub.setPhoneSate(2);
        waitForStack("phone state 2");
    }
}

package com.sec.android.internal.ims;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemProperties;

import com.sec.android.ims.stubs.ShadowIsimTelephonyManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: does the device's part for the IMS framework under Robolectric and keeps it running
 * beside the RIL stand-in and the IMS stack stand-in. Settings are system properties (README).
 */
@RunWith(RobolectricTestRunner.class)
public class ImsStart {

    public static void main(String[] args) {
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        System.exit(junit.run(ImsStart.class).wasSuccessful() ? 0 : 1);
    }

    private static String setting(String name, String fallback) {
        String value = System.getProperty(name, "");
        return value.isEmpty() ? fallback : value;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String msisdn = setting("ims.msisdn", "5551234567");
        String imsi = setting("ims.imsi", "310150123456789");
        String domain = setting("ims.domain", "ims.example");
        SystemProperties.set("persist.radio.imsfwloglevel", setting("ims.log.level", "1"));
        SystemProperties.set("persist.radio.imsregrequired", "1");
        SystemProperties.set("net.rmnet0.ipv6.pcscf0", setting("ims.pcscf", "2001:db8::10"));
        SystemProperties.set("net.rmnet0.ipv6.pcscf1", "::");
        SystemProperties.set("net.rmnet0.ipv6.pcscf2", "::");

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_IMS");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_IMS, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE_IMS, 0, true,
                NetworkInfo.State.CONNECTED));
        ShadowIsimTelephonyManager.setIsim(new String[] {"sip:" + imsi + "@" + domain,
                "sip:+1" + msisdn + "@" + domain}, imsi + "@" + domain, domain);
        ShadowIsimTelephonyManager.setMsisdn(msisdn);

        Service service = ImsTestSupport.boot(app);
        if (service == null) {
            throw new IllegalStateException("IMSReceiver started no service");
        }
        service.onBind(new Intent("com.sec.android.internal.ims.IMSService"));
        ImsTestSupport.simLoaded(app, msisdn);

        keepRunning(Long.parseLong(setting("ims.run.seconds", "0")), app);
    }

    /** Runs the loopers in step with real time, firing due alarms, until stdin closes or time is up. */
    private static void keepRunning(long seconds, Application app) throws Exception {
        boolean[] stdinOpen = {true};
        Thread stdin = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                    // only its end counts
                }
            } catch (java.io.IOException ignored) {
            }
            stdinOpen[0] = false;
        });
        stdin.setDaemon(true);
        stdin.start();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end && (seconds > 0 || stdinOpen[0])) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowAlarmManager.ScheduledAlarm due = shadowOf(alarms).peekNextScheduledAlarm();
            if (due != null && due.triggerAtTime <= System.currentTimeMillis()) {
                shadowOf(alarms).getNextScheduledAlarm().operation.send();
            }
        }
    }
}

/*
 * Bridges Java and a native IMS stack loaded from libims_jni. Public methods forward setup,
 * network, registration, SMS and configuration requests to native functions. The native side calls
 * back into two private static methods. postImsEventFromNative records registration state for
 * application type 5, then relays every event to IMSServiceStub with its payload turned into
 * bytes. callbackImsFunctionFromNative lets the stack start and stop one-shot wall-clock alarms
 * keyed by timer id, and alarmExpiryCallback hands an expired id back. setNativeContext and
 * getInstance must both run before the stack asks for an alarm, because the alarm path reads
 * sContext and sMe.
 */
package com.sec.android.internal.ims.external;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.util.Log;

import com.android.internal.util.HexDump;
import com.sec.android.ims.ImsLog;
import com.sec.android.internal.ims.IMSServiceStub;
import com.sec.android.internal.ims.sms.ImsSMSInterface;

import java.util.HashSet;
import java.util.Set;

/**
 *
 * @class NativeInterface
 * @brief this class provides interface for IMS <-->
 *        external(I/F).
 */
public class NativeInterface {

    private static final String LOG_TAG = "NativeInterface";
    /**
     * Set by the constructor, so it stays null until getInstance first runs; the native alarm
     * callback dereferences it without a check.
     */
    private static NativeInterface sMe = null;
    private static Context sContext;
    // The timer ids whose alarms are set and not yet cancelled.
    private Set<Integer> alarmSet;
    /**
     * Lazily created singleton; once built it refers to the same object as sMe.
     */
    private static NativeInterface nativeInterface;
    static {
        // An Error while loading is caught and logged, so the class still initializes; any native
        // method called afterwards then throws UnsatisfiedLinkError.
        try {
            ImsLog.d(LOG_TAG, "Before loading libims_jni.so");
            System.loadLibrary("ims_jni");
            ImsLog.m(LOG_TAG, "Success --> Loaded libims_jni.so");
        } catch (Error e) {
            Log.e(LOG_TAG, "Error loading libims_jni.so library");
            e.printStackTrace();
        }

    }
    /**
     * Must be called before the stack starts or stops an alarm, since handleAlarmEvents builds its
     * intents and looks up AlarmManager through this context.
     */
    public static void setNativeContext(Context mContext){
        sContext = mContext;
    }

    /**
     * sMe and alarmSet are assigned before native setup, so both are ready if the stack calls back
     * while setting up.
     */
    private NativeInterface() {
        sMe = this;
        this.alarmSet = new HashSet<Integer>();
        native_IMS_native_setup(this);
    }

    /**
     * @return NativeInterface instance
     */
    public static NativeInterface getImsNative() {
        // Returns null if getInstance has not yet been called; unlike getInstance it never creates
        // the instance.
        return sMe;
    }

    /**
     * @return NativeInterface instance
     */
    public synchronized static NativeInterface getInstance() {
        // Synchronized on the class, so concurrent first calls create only one instance and run
        // native setup once.
        if (nativeInterface == null) {
            nativeInterface = new NativeInterface();
        }
        return nativeInterface;
    }

    /**
     * This method initializes IMS stack.
     *
     * @return true if successful
     */
    public boolean initImsFramework(String sipDomain, String sipPubMsisdnUri, String sipPubImsiUri, String sipPriUri) {
        ImsLog.d(this, "initImsFramework: Entered");
        int res = native_XAN_IMS_Framework_Init(sipDomain,sipPubMsisdnUri,sipPubImsiUri,sipPriUri);
        // Only a native result of exactly 1 counts as success; 0 or -1, for example, yield false.
        return (res == 1);
    }

    /**
     * De initialize the IMS stack
     *
     * @return true if successful
     */
    public boolean deinitImsFramework() {
        ImsLog.d(this, "deinitImsFramework: Entered");
        native_XAN_IMS_Framework_Deinit();
        // The native result is ignored, so this reports true in every case, as do the other
        // boolean wrappers below.
        return true;
    }

    /**
     * This method handles IMS specific Network events
     */
    public boolean onNetworkEvent(String[] pcscfAddr) {
        String pcscfAddr0 = null;
        String pcscfAddr1 = null;
        String pcscfAddr2 = null;
        ImsLog.d(this, "onNetworkEvent: Entered");

        // A null array means no P-CSCF is known, so nothing is sent to the stack and false is
        // returned.
        if (pcscfAddr == null) {
            ImsLog.e(this, " No pcscf address present. Dont go for registration");
            return false;
        }

        // The array must hold at least three entries, or indexing throws
        // ArrayIndexOutOfBoundsException; a null entry is passed to the stack as null.
        if (pcscfAddr[0] != null) {
            pcscfAddr0 = pcscfAddr[0];
        } else {
            ImsLog.d(this, " No pcscfAddr0 address present");
        }

        if (pcscfAddr[1] != null) {
            pcscfAddr1 = pcscfAddr[1];
        } else {
            ImsLog.d(this, " No pcscfAddr1 address present");
        }

        if (pcscfAddr[2] != null) {
            pcscfAddr2 = pcscfAddr[2];
        } else {
            ImsLog.d(this, " No pcscfAddr2 address present");
        }

        native_XAN_IMS_Handle_NetworkEvent(pcscfAddr0, pcscfAddr1, pcscfAddr2);
        return true;
    }

    public boolean unRegister() {
        ImsLog.v(this, "unRegister: Entered");
        native_XAN_IMS_Unregister_JNI();
        return true;
    }

    public boolean onNetworkEvent(byte[] isimResponse, int eventType) {
        ImsLog.v(this, "onNetworkEvent: Entered");
        // The length is read from the array itself, so a null response throws NullPointerException
        // before any native code runs.
        native_XAN_IMS_Handle_NetworkEvent_ISIM_Response(isimResponse, isimResponse.length, eventType);
        return true;
    }

    /**
     * This method handles IMS specific Network Loss events
     *
     */
    public boolean onNetworkLossEvt() {
        ImsLog.v(this, "onNetworkLossEvt: Entered");
        native_XAN_IMS_Handle_NetworkEventLoss();
        return true;
    }

    /**
     * Re-registers with the IMS stack after a SIM refresh.
     * The P-CSCF addresses passed to the stack are placeholders.
     */
    public boolean register_on_sim_refresh(String[] pcscfAddr, String domain, String imsi, String imei, String realmFilterFile) {
        ImsLog.v(this, "register_on_sim_refresh: Entered");

        String pcscfAddr0 = "dummy";
        String pcscfAddr1 = "dummy";
        String pcscfAddr2 = "dummy";

        native_Xan_Register_On_IMS_Init(pcscfAddr0, pcscfAddr1, pcscfAddr2,
                domain, imsi, imei, realmFilterFile);

        return true;
    }

    /**
     * This method handles Wifi Network Events
     * @return int
     */
    public int WifiSvcEvent(int Wifi_nw_state,int Ipaddr) {
        ImsLog.d(this, "WifiSvcEvent: Wifi_nw_state: "+Wifi_nw_state+" Ipaddr: "+Ipaddr);
        // Returns the native result unchanged, unlike the boolean wrappers.
        return native_XAN_IMS_WifiSvcEvt(Wifi_nw_state,Ipaddr);
    }

    public int sendSMS(String remoteNo, byte[] msg, int type,
            String smsc_number) {
        return native_XAN_IMS_SendSMS(remoteNo, msg, type, smsc_number);
    }

    public int sendSMSResponse(int messageID, int responseCode,
            String reasonText) {
        return native_XAN_IMS_SendSMSResponse(messageID, responseCode,
                reasonText);
    }

    public void setContentType(String xan_ims_content_type) {
        native_XAN_Set_Content_Type(xan_ims_content_type);
    }
    public void setPhoneState(int state) {
        native_XAN_IMS_Phone_State_Change(state);
    }

    public void setPortNumber(int portno) {
        native_XAN_IMS_Set_Port(portno);
    }

    public void onPowerOff() {
        ImsLog.d(this, "onPowerOff: Entered");
        native_XAN_IMS_Framework_Poweroff();
    }

    public void softReset() {
        ImsLog.m(this, "softReset: Entered");
        native_XAN_IMS_Framework_softReset();
    }

    public void setSMSoverIMSflag(int value) {
        ImsLog.v(this, "setSMSoverIMSflag Entered");
        native_XAN_IMS_set_SMS_Over_IMS_flag(value);
    }

    public void setSipTimers(int timer_T1, int timer_T2, int timer_TF) {
        native_XAN_Set_SIP_Timers_JNI(timer_T1, timer_T2, timer_TF);
    }

    /**
     * IMS EVENT RECEIVER
     *
     * This method is invoked by the native code to deliver events from the
     * IMS stack. Registration state changes of the SMS application are
     * recorded before the event is relayed to IMSServiceStub.
     *
     * @param appType
     *            application the event belongs to
     * @param eventType
     *            indicates the event occurred
     * @param arg1
     *            first argument related to event
     * @param arg2
     *            second argument related to event
     * @param obj
     *            object related to event
     */
    @SuppressWarnings("unused")
        private static void postImsEventFromNative(int appType, int eventType, int arg1,
                int arg2, Object obj) {
            ImsLog.d(LOG_TAG, ">>>>>>>>>>>>> " + "CALL BACK EVENT FROM IMS STACK, code: ");
            ImsLog.v(LOG_TAG, "appType: " + appType);
            ImsLog.v(LOG_TAG, "eventType: " + eventType);
            ImsLog.v(LOG_TAG, "arg1: " + arg1);
            ImsLog.v(LOG_TAG, "arg2: " + arg2);
            ImsLog.v(LOG_TAG, ">>>>>>>>>>> " + "End callback info.");

            // Only application type 5 updates registration state here; events for every
            // application type still reach handleEvent below.
            switch (appType) {
                case 5:
                // SMS EVENT RECEIVED FROM IMS FRAMEWORK
                switch (eventType) {

                    // Both success events store the registration mode in a persistent system
                    // property before marking IMSServiceStub registered; 102 stores GLOBAL and 116
                    // stores LIMITED.
                    case 102:
                    case 116:
                        {
                            if (eventType == 102) {
                                ImsLog.d(LOG_TAG, "IMS Registered in Global Mode");
                                SystemProperties.set("persist.sys.ims.mode", "GLOBAL");
                            }
                            else if (eventType == 116) {
                                ImsLog.d(LOG_TAG, "IMS Registered in LIMITED Mode");
                                SystemProperties.set("persist.sys.ims.mode", "LIMITED");
                            }
                            else {
                                SystemProperties.set("persist.sys.ims.mode", "NONE");
                            }

                            IMSServiceStub.getInstance(null).setRegistered(true);
                        }
                        break;

                    // Failure and timeout are handled alike and both clear the registered flag.
                    case 104:
                    case 109:
                        ImsLog.d(LOG_TAG, "IMS Registration failed or Timed out");
                        IMSServiceStub.getInstance(null).setRegistered(false);
                        break;

                    case 106:
                        ImsLog.d(LOG_TAG, "IMS is deregistered");
                        IMSServiceStub.getInstance(null).setDeRegistered(true);
                        break;

                    case 107:
                        ImsLog.d(LOG_TAG, "IMS is not DeRegistered");
                        IMSServiceStub.getInstance(null).setDeRegistered(false);
                        break;
                    // Only logs here; the event itself reaches IMSServiceStub through handleEvent
                    // like any other.
                    case ImsSMSInterface.EVENT_NEW_SMS:
                                    ImsLog.d(LOG_TAG,"Received new SMS.set the MT Radio type to true");

                        break;

                }
                break;
            }

            // The payload is turned into bytes: a String is encoded with the platform default
            // charset, a byte array passes through, and any other object, including null, becomes
            // null data.
            try {
                byte[] data = null;
                if (obj instanceof String)
                {
                    ImsLog.v(LOG_TAG, "got string");
                    data = ((String) obj).getBytes();
                }else if (obj instanceof byte[])
                {
                    ImsLog.v(LOG_TAG, "got byte[]");
                    data = (byte[])obj;
                    ImsLog.v(LOG_TAG, "  pdu format  recieved at ims framework is   : "
                            +HexDump.toHexString(data));
                    ImsLog.v(LOG_TAG, "byte[] length: "
                            + data.length);
                }
                IMSServiceStub.getInstance(null).handleEvent(appType, eventType, arg1, arg2, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    @SuppressWarnings("unused")
        private static void callbackImsFunctionFromNative(int func_type,
                int arg1, int arg2, Object obj) {
        // 20 starts an alarm, 21 stops it
        switch (func_type) {
            // arg1 carries the duration in milliseconds and arg2 the timer id; obj is ignored, and
            // any other func_type value does nothing.
            case 20:
            case 21:
                sMe.handleAlarmEvents(func_type, arg1, arg2);
                break;
        }
    }

    private void handleAlarmEvents(int func_type, int duration, int timerId) {
        switch (func_type) {
            case 20:
                // The timer id is the PendingIntent request code, so each timer gets its own
                // PendingIntent, and starting the same id again replaces its earlier alarm.
                Intent intent = new Intent(sContext,
                        OnetimeAlarmReceiver.class);
                intent.putExtra("com.samsung.ims.framework.tid", timerId);
                AlarmManager am = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
                PendingIntent sender = PendingIntent.getBroadcast(sContext, timerId, intent, 0);
                // RTC_WAKEUP fires at a wall-clock time and wakes the device; with a duration of
                // 5000 the alarm is due five seconds from now.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + duration, sender);
                alarmSet.add(timerId);
                break;
            case 21:
                // Cancellation only happens when this timer's alarm has been started since its
                // last cancel.
                if (alarmSet.contains(timerId)) {
                    // The rebuilt intent lacks the timer-id extra, which still matches because
                    // PendingIntent matching ignores extras; the component and the request code
                    // locate the alarm set earlier.
                    intent = new Intent(sContext, OnetimeAlarmReceiver.class);
                    am = (AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE);
                    sender = PendingIntent.getBroadcast(sContext, timerId, intent, 0);
                    am.cancel(sender);
                    alarmSet.remove(timerId);
                }
                break;
        }
    }

    public void alarmExpiryCallback(int timerId) {
        // Hands an expired timer id back to the native stack; alarmSet is left unchanged.
        native_xan_timer_expiry_cb(timerId);
    }

    public native void initProc();

    private static native int native_IMS_native_setup(Object imsNativeInterface_this);
    private static native int native_XAN_IMS_Framework_Init(String sipDomain, String sipPubMsisdnUri, String sipPubImsiUri, String sipPriUri);
    private static native int native_XAN_IMS_Framework_Deinit();
    private native int native_XAN_IMS_Framework_softReset();
    private static native int native_XAN_IMS_Handle_NetworkEvent(String pcsfAddr0, String pcsfAddr1, String pcsfAddr2);
    private static native int native_XAN_IMS_Handle_NetworkEvent_ISIM_Response(byte[] isim_response, int response_length, int eventType);
    private native int native_XAN_IMS_Framework_Poweroff();
    private static native int native_XAN_IMS_Handle_NetworkEventLoss();
    private native int native_XAN_IMS_SendSMS(String remoteNo, byte[] msg, int type, String smsc);
    private native int native_XAN_IMS_SendSMSResponse(int messageID,
            int responseCode, String reasonText);
    private native void native_XAN_IMS_Phone_State_Change(int state);
    private native int native_XAN_IMS_Set_Port(int portno);
    private native void native_XAN_Set_Content_Type(String ContentType);

    private static native int native_Xan_Register_On_IMS_Init(String pcsfAddr0, String pcsfAddr1, String pcsfAddr2,
                                                              String domain,
                                                              String imsi,
                                                              String imei,
                                                              String realmfilterfile);
    private native int native_XAN_IMS_set_SMS_Over_IMS_flag(int value);
    private native void native_XAN_Set_SIP_Timers_JNI(int timer_T1, int timer_T2, int timer_TF);
    private native static int native_xan_timer_expiry_cb(int alarmId);
    private static native int native_XAN_IMS_Unregister_JNI();
    private static native int native_XAN_IMS_WifiSvcEvt(int Wifi_nw_state,int Ipaddr);
}

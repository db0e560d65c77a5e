/*
 * Keeps the device's IMS registration in step with the SIM, the network and a settings content
 * provider, and drives a native IMS stack through NativeInterface. Public calls such as init,
 * register, unregister and onPowerOff only post event codes to ManagerHandler, which runs on a
 * looper thread started by the constructor and does the real work one message at a time. That
 * handler reads identities from TelephonyManager, compares them with rows in the settings provider
 * and writes changes back. It then initializes the stack, finds routable P-CSCF addresses and asks
 * the stack to register, arming a 70 second soft-reset timer. Static fields such as current_state,
 * registered, isStackInitdone, isIMSServiceInitPrev and userUnauthorisedCount carry state between
 * events. Two content observers react to SMS settings and mobile data changes; a settings change
 * can trigger a deregister followed by a delayed re-register.
 */
package com.sec.android.internal.ims;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.uicc.IccUtils;
import com.android.internal.util.HexDump;
import com.sec.android.ims.ImsConstants;
import com.sec.android.ims.ImsLog;
import com.sec.android.internal.ims.external.NativeInterface;
import com.sec.android.internal.ims.rpm.RPMInterface;
import com.sec.android.internal.ims.sms.ImsSMSInterface;
import com.sec.android.internal.ims.sms.SmsImsDispatcher;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * One shared instance is handed out by getInstance; its constructor starts the handler thread and
 * the observers, so callers should go through getInstance rather than construct it again.
 */
public class IMSServiceStub {

    // Context
    private static IMSServiceStub imsServiceStub = null;
    private Context mContext;
    /**
     * Assigned on the ServiceSender thread once its looper is prepared, not in the constructor, so
     * it can still be null just after construction; every method that posts to it checks for null
     * and only logs when it is missing.
     */
    ManagerHandler mHandler;
    TelephonyManager tmgr;
    private static final String LOG_TAG = "IMSServiceStub";

    // Event List
    private static final int EVENT_INIT = 0;
    /**
     * Message codes that ManagerHandler.handleMessage switches on;
     * EVENT_REGISTER_WITH_AUTHENTICATION and EVENT_DEREGISTER_WITH_AUTHENTICATION are posted at
     * the front of the queue so a SIM authentication response jumps ahead of waiting events.
     */
    private static final int EVENT_REGISTER = 1;
    private static final int EVENT_REGISTER_WITH_AUTHENTICATION = 2;
    private static final int EVENT_DEREGISTER = 3;
    private static final int EVENT_DEREGISTER_WITH_AUTHENTICATION = 4;
    private static final int EVENT_POWER_OFF = 5;
    private static final int EVENT_SMSOVERIPINDICATION = 6;
    private static final int EVENT_SIM_REFRESH = 7;
    private static final int EVENT_REGISTER_ON_ISIM_REFRESH = 8;
    /**
     * Public so that callers can recognise the code; setPhoneSate posts it with the phone state in
     * arg1.
     */
    public static final int EVENT_PHONE_STATE = 11;
    /**
     * Set to true each time registerWithISIMResponse_handler forwards a SIM response to the stack;
     * within this class it is only logged.
     */
    private static boolean isAuthenticationFailed = false;
    /* Modes of IMS */
    private static final int MODE_NONE = 0;
    /**
     * Bit set by readISIMParameters when any stored identity changed; initialize treats a status
     * of exactly 1 as global mode.
     */
    private static final int GLOBAL_MODE = 1;
    /**
     * Value 16, set when no valid MSISDN-based IMPU exists. Because the modes are ORed together, a
     * status of 17 (limited plus a changed IMSI IMPU) still counts as limited, since initialize
     * tests status >= 16 first.
     */
    private static final int LIMITED_MODE = 1 << 4;  // used for MSISDN notavailable case

    private static boolean invalidParametersRead = false;
	private static int currentPhoneState=0;
	
    /**
     * Registration states kept in current_state; their numeric order is relied on, as ">
     * STATE_NONE && < DEREG_INPROGRESS" picks out REG_INPROGRESS and REG_COMPLETE, and ">
     * REG_COMPLETE" picks out the two deregistration states.
     */
    public static final int STATE_NONE = 0;
    public static final int REG_INPROGRESS = 1;
    public static final int REG_COMPLETE = 2;
    public static final int DEREG_INPROGRESS = 3;
    public static final int DEREG_COMPLETE = 4;
    /**
     * Shared across the service; written only through the synchronized setCurrentState, while
     * readers such as the handler and isRegisterInProgress read it directly.
     */
    private static int current_state = STATE_NONE;

    public static final int EVENT_DEREGISTER_DONE_TIMEOUT = 9;
    public static final int EVENT_ALARM_EXPIRY_TIMEOUT = 10;
    public static final int DEREGISTER_DONE_TIMEOUT = 2000;

    /**
     * Target for the deregister request sent by onImsSmsParameterChange; taken from
     * SmsImsDispatcher.getInstance in the constructor.
     */
    private SmsImsDispatcher mSmsImsDispatcher;

    /* Service */
    ServiceSender mServiceSender;
    Thread mServiceSenderThread;
    private static int portno = 5060;

    // SMS
    private SmsSettingsObserver mSmsSettingsObserver = null;
    /**
     * Holds "3GPP2" or "3GPP" once an initialize method has run; the settings observer only treats
     * a format as changed after this is non-null.
     */
    public static String mSmsFormat;

    // ISIM
    public static String impuMsisdnBased = null;
    /**
     * Identities read from the SIM by readISIMValues; impuImsiBased comes from impu[0], and
     * impuMsisdnBased from impu[1] after validateMSISDN accepts it.
     */
    public static String impuImsiBased = null;
    public static String impuTelBased = null;
    /**
     * Home domain from the SIM, or a provider value pushed in through setDomainName when the
     * settings observer sees a new domain.
     */
    public static String domain = null;

    /**
     * Raw IMPU list from TelephonyManager.getIsimImpu; only overwritten when that call returns
     * non-null, so an earlier list survives a failed read.
     */
    public static String [] impu = null;
    public static String impi = null;

    // IMSI
    public static String imsi = null;

    /**
     * SIP timer values read from the provider; they stay 0 until an initialize method or the
     * observer reads them, and are only sent to the stack when all three are positive.
     */
    public static int mSmsSipTimerT1 = 0;
    public static int mSmsSipTimerT2 = 0;
    public static int mSmsSipTimerTF = 0;
    /**
     * Last known state of the IsSmsOverIms setting; the observer compares a fresh read with it to
     * notice an on or off edge.
     */
    private static boolean smsOverIPIndication = false;
    /**
     * P-CSCF port read from the provider at construction; the observer compares against it and
     * pushes any new value to the stack.
     */
    private int mPcscfPortNo;
	/**
	 * Ten-zero placeholder until init(String) supplies a number; readISIMValues uses it in place
	 * of a placeholder MSISDN from TelephonyManager.
	 */
	private static String isim_msisdn = "0000000000";
	/**
	 * True while the stack reports registration; onImsPdnConnected only collects P-CSCF addresses
	 * while this is false.
	 */
	private static boolean registered = false;
	/**
	 * Chooses the path taken by init(). Traced: at 0 the first init() raises it to 1 and posts
	 * EVENT_INIT; the next init() raises it to 2 and posts EVENT_REGISTER_ON_ISIM_REFRESH, whose
	 * handler sets it back to 1, so later init() calls keep choosing the refresh path until
	 * clearIMSFW or a power-off path resets it to 0.
	 */
	private static int  isIMSServiceInitPrev = 0;
    /**
     * True only after initImsFramework returned true; cleared by deinit, clearIMSFW and the forced
     * power-off paths, and checked before most native calls.
     */
    public static boolean isStackInitdone = false;
    private MobileDataObserver mMobileDataObserver = null;
    /**
     * Counts authentication challenges; when it reaches 2 the handler powers the stack off and
     * resets it, and setRegistered(true) or setDeRegistered(true) sets it back to 0.
     */
    private static int userUnauthorisedCount = 0;
    /**
     * Either "ISIM" or "OTA". In "OTA" mode readISIMParameters stops writing SIM values over
     * stored identities and the domain, and constructMsisdnToUse builds the MSISDN IMPU from the
     * line number.
     */
    private static String whichDomainNow = "ISIM";
    /**
     * Set by onImsSmsParameterChange before it asks for deregistration, and exposed through the
     * static accessors below.
     */
    private static boolean isSmsSettingChangedToDetach = false;
    private static final int EVENT_IMSFW_RESTART = 12;
    /**
     * Number of soft resets done by EVENT_IMSFW_RESTART; capped at 5 and only cleared by
     * resetMaxcount.
     */
    private int maxSoftReset = 0;
    /**
     * Filled by the ISIM refresh event with the current MSISDN IMPU or "000000"; readISIMValues
     * declares a local of the same name and so does not touch this field.
     */
    String impuMsisdnBased_temp = null;
	private static final String IMS_REGISTRATION_MESSAGE = "IMS Regsitered";
	
  private static final String IMS_UP = "IMS Registered";
  private static final String IMS_DOWN = "IMS De-Registered";
	
    /**
     * Instance flag separate from the setDeRegistered parameter of the same name; setDeRegistered
     * uses only its parameter.
     */
    private boolean deRegistered = false;
    int imsIcon = R.drawable.ims_reg_icon;
    /**
     * Only changed through setDeregisterTimeOut, which clearIMSFW calls with false.
     */
    private boolean deregisterTimeOut = false;

    // Constructor
    public IMSServiceStub(Context context) {
        // Any exception in the steps below is caught and logged, so construction ends with only
        // the fields set before the failure; for example a missing pcscfportno row makes
        // readSmsSetting return null and Integer.valueOf throw, so neither observer is created.
        mContext = context;
        try {
            NativeInterface.setNativeContext(context);
            // Service
            mServiceSender = new ServiceSender();
            // The handler thread is started first; mHandler is assigned asynchronously inside it,
            // so requests made immediately afterwards may find it still null.
            mServiceSenderThread = new Thread(mServiceSender, "IMSManager");
            mServiceSenderThread.start();

            // RPM Interface.
    		RPMInterface.getInstance().init(mContext,this);

            // SMS Setting
            mSmsImsDispatcher = SmsImsDispatcher.getInstance(mContext);

            // readSmsSetting returns a String or null; comparing against the literal with
            // equalsIgnoreCase turns null into false instead of throwing.
            String SMSOverIP = (String) readSmsSetting("IsSmsOverIms");
            if ("true".equalsIgnoreCase(SMSOverIP)) {
                smsOverIPIndication = true;
            } else {
                smsOverIPIndication = false;
            }
            // P-CSCF port number
		mPcscfPortNo = Integer.valueOf((String) readSmsSetting("pcscfportno"));

            // Mobile Data Observer
            mMobileDataObserver = new MobileDataObserver();
            // Watches the mobile_data secure setting and forwards changes to the SMS interface.
            mMobileDataObserver.register();
            // new Handler() binds to the looper of the thread running this constructor, so
            // SmsSettingsObserver.onChange is delivered on that thread rather than on the
            // IMSManager thread.
            mSmsSettingsObserver = new SmsSettingsObserver(new Handler());
            ImsLog.d(this, "sms over ip flag " + SMSOverIP + " p-cscf port no" + mPcscfPortNo);
            
        } catch (Exception e) {
            ImsLog.e(this," Exception is thrwon while instantiating imsserviceStub");
            e.printStackTrace();
        }
    }

    /**
     * Lazy singleton guarded by the class lock; a null context never creates the instance, so it
     * returns the existing one or null.
     */
    public static synchronized IMSServiceStub getInstance(Context context) {

        ImsLog.v(LOG_TAG, "Entering IMSServiceStub getInstance ");

        if (context != null) {
            if (imsServiceStub == null) {
                imsServiceStub = new IMSServiceStub(context);
            }
        }

      return imsServiceStub;
    }

	/**
	 * Returns MsisdnImpu when every character is a letter, digit, '@', '+', ':' or '.' and the
	 * last ten characters of its user part equal the last ten of Msisdn; otherwise null. A null
	 * Msisdn skips the check and returns MsisdnImpu unchanged.
	 */
	public String validateMSISDN(String MsisdnImpu,String Msisdn)
        {
             ImsLog.v(this, "Validating MSISDN:" + "MsisdnImpu[" + MsisdnImpu + "]" + " Msisdn[" + Msisdn + "]");
              int i;
              boolean result = false;
              if(MsisdnImpu == null)
                 return null;

              if(Msisdn == null)
                 return MsisdnImpu;

              // Any other character, such as a space or '-', returns null at once; a letter
              // anywhere is accepted as long as the rest also pass.
              for (i=0; i<MsisdnImpu.length(); i++) {
                   char c = MsisdnImpu.charAt(i);
                   if ((c >= '0' && c <= '9') || (c >= 'A' && c <='Z') ||  (c >= 'a' && c <='z') || (c == '@')|| (c == '+') || (c == ':') || (c == '.')) {
                       result = true;
                   }
                   else {
                       MsisdnImpu = null;
                       return MsisdnImpu;
                   }
              }

              // Only reached with result still false when the string is empty, because the loop
              // never ran; an empty IMPU is rejected.
              if (result == false) {
                  MsisdnImpu = null;
                  return MsisdnImpu;
              }
            String isdn = null;
            try {
                // Takes the last ten characters of the MSISDN; one shorter than ten throws here,
                // is caught, and leaves isdn null so the comparison below fails and null is
                // returned.
                isdn = Msisdn.substring (Msisdn.length()-10, Msisdn.length());
            } catch(Exception e) {
                e.printStackTrace();
            }

            String msisdn_isim = null;
            String[] temp = MsisdnImpu.split("@");
            if (temp[0] != null) {
                msisdn_isim = temp[0].substring (temp[0].length()-10, temp[0].length());
            }
              ImsLog.v(this, "isdn:" + isdn + "msisdn_isim:" + msisdn_isim);

              // Case-insensitive match keeps the IMPU; the empty branch means a match leaves
              // MsisdnImpu as it is.
              if( msisdn_isim != null && msisdn_isim.equalsIgnoreCase(isdn) ) {
              } else {
                 MsisdnImpu = null;
              }
              return MsisdnImpu;
        }

	/**
	 * Posts the state in arg1 to the handler, which passes it to the stack only once
	 * isStackInitdone is true.
	 */
	public void setPhoneSate(int state){
		ImsLog.m(this, "NETWORK_TYPE_EHRPD state : " + state);
		if (mHandler != null) {
			Message message = mHandler.obtainMessage(EVENT_PHONE_STATE,state, 0, null);
			mHandler.sendMessage(message);
		} else {
			ImsLog.e(this,"mHandler is not initilize");
		}
	}

    /**
     * Text form of current_state for logs; any value outside 0 to 4 gives "INVALID STATE".
     */
    public static String stateToString(int currentState) {
        switch (currentState) {
            case STATE_NONE :
                return "STATE_NONE";
            case REG_INPROGRESS :
                return "REG_INPROGRESS";
            case REG_COMPLETE :
                return "REG_COMPLETE";
            case DEREG_INPROGRESS :
                return "DEREG_INPROGRESS";
            case DEREG_COMPLETE:
                return "DEREG_COMPLETE";
        }
        return "INVALID STATE";
    }

    /**
     * Refreshes the static identity fields from TelephonyManager, overwriting each only when the
     * getter returns non-null, then recomputes impuMsisdnBased through validateMSISDN. It must run
     * before readISIMParameters compares identities, and it is the one place impuMsisdnBased is
     * cleared to null.
     */
    public void readISIMValues() {

        String MSISDN = null;
        String MDN = null;
        String impuMsisdnBased_temp = null;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if(tm.getSubscriberId() != null)
                imsi = tm.getSubscriberId();

        if(tm.getIsimDomain() != null)
           domain = tm.getIsimDomain().trim();

        if(tm.getIsimImpu() != null)
           impu = tm.getIsimImpu();

        if(tm.getIsimImpi() != null)
           impi = tm.getIsimImpi().trim();

	    // impu[0] is taken as the IMSI-based identity and impu[1] below as the MSISDN-based one,
	    // which goes through validation before use.
	    if(impu != null && impu[0] != null)
           impuImsiBased = impu[0].trim();

	    if(impu != null && impu[1] != null)
           impuMsisdnBased_temp = impu[1].trim();

        if (tm != null) {
                MSISDN =  tm.getMsisdn();
        }
        if (tm.getLine1Number() != null) {
                MDN = tm.getLine1Number();
        }
        ImsLog.v(this, "MDN : " + MDN);

	    ImsLog.v(this, "MSISDN before isimrefresh:" + MSISDN);

		// When TelephonyManager reports the ten-zero placeholder but init() supplied a real
		// number, that number is used for validation; a null MSISDN compares false here and stays
		// null.
		if (("0000000000".equalsIgnoreCase(MSISDN)) && !("0000000000".equalsIgnoreCase(isim_msisdn))) {
                 MSISDN = isim_msisdn;
             }
		ImsLog.d(this, "MSISDN After isimrefresh:" + MSISDN);

	    // Result may be null, which readISIMParameters reads as limited mode.
	    impuMsisdnBased = validateMSISDN(impuMsisdnBased_temp,MSISDN);

	    ImsLog.d(this,"impuMsisdnBased value after validation:" + impuMsisdnBased);
	    if(impuMsisdnBased != null )
	        impuMsisdnBased = impuMsisdnBased.trim();

	    // Moves the counter from 0 to 1 when identities are read before any init(), so the next
	    // init() takes the ISIM refresh path.
	    if(isIMSServiceInitPrev ==0)
	    {
	        ImsLog.d(this,"register came without init  so isIMSServiceInitPrev=" + isIMSServiceInitPrev);
	        isIMSServiceInitPrev ++;
	    }
        ImsLog.d(this, "DOMAIN: " + domain);
        ImsLog.d (this, "IMPI: " + impi);
        ImsLog.d(this, "IMSI IMPU:[" + impuImsiBased + "]");
        ImsLog.d(this, "MSISDN IMPU:[" + impuMsisdnBased + "]");
        ImsLog.d(this, "TEL IMPU:[" + impuTelBased + "]");
    }

    /**
     * Reads stored identities from the provider, refreshes SIM values through readISIMValues,
     * writes back whatever differs, and returns a bit mask: 0 for no change, GLOBAL_MODE (1) for a
     * changed identity, and a value of 16 or more when no MSISDN IMPU is available.
     */
    public int readISIMParameters()
    {
        int isIsimParametersUpdated = 0;

        String msisdn_impu = null;
        String imsi_impu = null;
        String tel_impu = null;
        String db_impi = null;
        String db_domain = null;

        try {
            // A missing row makes toString throw on null; the catch leaves this and every later
            // stored value null, so the checks below treat all of them as not stored.
            msisdn_impu = readSmsSetting("msisdnimpu").toString();
            imsi_impu = readSmsSetting("imsiimpu").toString();
            tel_impu = readSmsSetting("telimpu").toString();
            db_impi = readSmsSetting("impi").toString();
            db_domain = readSmsSetting("HomeDomainName").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must follow the provider reads so the comparisons below set fresh SIM values against
        // stored ones.
        readISIMValues();

        if (null != impuMsisdnBased)
        impuMsisdnBased.trim();

        // No usable MSISDN IMPU: limited mode. Storing "none" makes the next valid read count as a
        // change.
        if ((null == impuMsisdnBased) || (" ".equalsIgnoreCase(impuMsisdnBased)) || ("".equalsIgnoreCase(impuMsisdnBased))) {
            isIsimParametersUpdated |= LIMITED_MODE;
            // invalidate the stored parameter
            updateSmsSetting(mContext, "msisdnimpu", "none");
            ImsLog.v(this, "MSISDN:" + "LIMITED Mode");
        } else if (((null != impuMsisdnBased) && ((null == msisdn_impu) || ("none".equalsIgnoreCase(msisdn_impu))) ||
                ((null != impuMsisdnBased) && (null != msisdn_impu) && (!impuMsisdnBased.equalsIgnoreCase(msisdn_impu))) ||
                ((null != impuMsisdnBased) && (impuMsisdnBased.equalsIgnoreCase(msisdn_impu)) && (!isRegistered()) && (!isStackInitdone)))) {
            // Global mode when the stored value is absent or "none", differs, or matches but the
            // service is neither registered nor initialized, so identical values still force
            // initialization after a reset.
            isIsimParametersUpdated |= GLOBAL_MODE;
            // store this parameter properly
            if (whichDomainNow.equalsIgnoreCase("ISIM")) {
                // Only stored while the domain comes from the SIM; in "OTA" mode the provider
                // keeps its value.
                updateSmsSetting(mContext, "msisdnimpu", impuMsisdnBased.trim());
            }
            ImsLog.v(this, "MSISDN:" + "GLOBAL Mode");
        } else {
            isIsimParametersUpdated |= MODE_NONE;    // no change
        }

        // Same three conditions for the IMSI-based IMPU; its bit is ORed in, so limited plus
        // changed IMSI gives 17.
        if (((null != impuImsiBased) && ((null == imsi_impu) || ("none".equalsIgnoreCase(imsi_impu))) ||
                ((null != impuImsiBased) && (null != imsi_impu) && (!impuImsiBased.equalsIgnoreCase(imsi_impu))) ||
                ((null != impuImsiBased) && (impuImsiBased.equalsIgnoreCase(imsi_impu)) && (!isRegistered()) && (!isStackInitdone)))) {
            isIsimParametersUpdated |= GLOBAL_MODE;
            // store this parameter properly
            if (whichDomainNow.equalsIgnoreCase("ISIM")) {
                updateSmsSetting(mContext, "imsiimpu", impuImsiBased.trim());
            }
            ImsLog.v(this, "IMSI:" + "GLOBAL Mode");
        } else {
            isIsimParametersUpdated |= MODE_NONE;    // no change
        }

        // Primary Identity : IMPU
        if ((null != impuTelBased) && (null == tel_impu) || ((null != impuTelBased) && (null != tel_impu) && (!impuTelBased.equalsIgnoreCase(tel_impu)))) {
            // Stored whenever the TEL IMPU is set and differs from or is missing in the provider;
            // it does not affect the returned mode.
            updateSmsSetting(mContext, "telimpu", impuTelBased.trim());
            ImsLog.v(this, "impuTelBased updated to DB");
        }

        // Primary Identity : IMPI
        if (((null != impi) && (null == db_impi)) || ((null != impi) && (null != db_impi) && (!impi.equalsIgnoreCase(db_impi)))) {
            // IMPI is written back on change but also leaves the returned mode alone.
            updateSmsSetting(mContext, "impi", impi.trim());
            ImsLog.v(this, "impi updated to DB");
        }

        // Domain
        ImsLog.v(LOG_TAG,"readISIMParameters () whichDomainNow : "+whichDomainNow);
        if (null != db_domain) {
            ImsLog.v(LOG_TAG,"readISIMParameters () db_domain : "+db_domain);
        }
        // Domain is only written back in "ISIM" mode, so a domain set over the air through the
        // provider is not replaced by the SIM value.
        if ((((null != domain) && (null == db_domain)) || ((null != domain) && (null != db_domain) && (!domain.equalsIgnoreCase(db_domain))))
            && (whichDomainNow.equalsIgnoreCase("ISIM"))) {
            updateSmsSetting(mContext, "HomeDomainName", domain.trim());
            ImsLog.v(LOG_TAG,"readISIMParameters (): updated with  : "+domain.trim());
        }

        // to register in particular mode
        if (isIsimParametersUpdated >= LIMITED_MODE) {
            // MSISDN is not there, start in LIMITED MODE
            ImsLog.d(this, "MSISDN unavailable.Move to Limited Mode");
        } else if (isIsimParametersUpdated == GLOBAL_MODE) {
            // Some parameter had changed; start IMS in global mode
            ImsLog.d(this, "REGISTER in Global Mode");
        } else {
            ImsLog.d(this, "New Values are Not available or duplicate SIM ready event received");
        }

        // Callers pass this to initialize, or use 0 to spot a duplicate request; example: a first
        // start with a new SIM and an empty provider gives 1.
        return isIsimParametersUpdated;
    }

    /**
     * Called by the settings observer with the provider domain; readISIMValues may overwrite it
     * again from the SIM.
     */
    public void setDomainName(String domainName)
    {
        domain = domainName;
    }

    public void setwhichDomainNow(String now)
    {
        whichDomainNow = now;
    }

    public static void setSmsSettingChangedToDetach(boolean value) {
        ImsLog.v(LOG_TAG,"isSmsSettingChangedToDetach : "+value);
        isSmsSettingChangedToDetach = value;
    }

    public static boolean getSmsSettingChangedToDetach() {
        return isSmsSettingChangedToDetach;
    }

    public String constructMsisdnToUse(String db_value)
    {
        if ((whichDomainNow.equalsIgnoreCase("OTA")) && (null != db_value)) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if ((null != tm) && (tm.getLine1Number() != null)) {
                String MSISDN = tm.getLine1Number();
                impuMsisdnBased = "sip:+1" + MSISDN + "@" + db_value;
                return impuMsisdnBased;
            }
        }
        return impuMsisdnBased;
    }

    /**
     * Initializes the native stack for a status from readISIMParameters, then sets the SMS content
     * type and SIP timers and records the outcome in isStackInitdone. A status of 0 or below does
     * nothing and returns false.
     */
    public boolean initialize(int status) {
        String contentType;
        boolean result = false;
        if (status > 0) {
            ImsLog.v(this, "Initializing with status value : " + status);
            // The provider domain is what reaches the stack, not the static domain field; a
            // missing row throws from toString to the caller.
            String db_domain = readSmsSetting("HomeDomainName").toString();
            if (status >= LIMITED_MODE) {
                ImsLog.e(this,"Registering for Limited Mode functionality");
                // Limited mode uses a placeholder MSISDN
                if (null != db_domain) {
                    // Limited mode passes "000000" as the MSISDN identity, since no validated
                    // MSISDN IMPU exists.
                    result = NativeInterface.getInstance().initImsFramework(db_domain, "000000", impuImsiBased, impi);
                } else {
                    ImsLog.e(this,"Domain name is null. So cant initialize stack now");
                    return result;
                }
            } else if (status == GLOBAL_MODE) {
                ImsLog.m(this,"Registering in Global Mode");
                if (null != db_domain) {
                    // Global mode passes the IMPU from constructMsisdnToUse, which differs from
                    // impuMsisdnBased only in "OTA" mode.
                    String toStackMsisdn = constructMsisdnToUse(db_domain);
                    result = NativeInterface.getInstance().initImsFramework(db_domain, toStackMsisdn, impuImsiBased, impi);
                } else {
                    ImsLog.e(this,"Domain name is null. So cant initialize stack now");
                    return result;
                }
            } else {
                // A status from 2 to 15 skips initImsFramework; result stays false, and the line
                // below setting isStackInitdone then clears it even if the stack was up.
                ImsLog.e(this,"Duplicated event for Init");
            }
            // "3GPP2" in any case selects the 3GPP2 SMS content type; any other stored value
            // selects 3GPP.
            String value = readSmsSetting("smsformat").toString();
            ImsLog.v(this, " SMS Format value: " + value);
            if ("3GPP2".equalsIgnoreCase(value)) {
                contentType = "application/vnd.3gpp2.sms";
                mSmsFormat = "3GPP2";
            } else {
                contentType = "application/vnd.3gpp.sms";
                mSmsFormat = "3GPP";
            }
            NativeInterface.getInstance().setContentType(contentType);
            try {
                try {
                    // A non-numeric value stops at that timer, leaving it and later timers at
                    // their previous values; other failures, such as a missing row, are caught by
                    // the outer try.
                    mSmsSipTimerT1 = Integer.valueOf(readSmsSetting("SipT1Timer").toString());
                    mSmsSipTimerT2 = Integer.valueOf(readSmsSetting("SipT2Timer").toString());
                    mSmsSipTimerTF = Integer.valueOf(readSmsSetting("SipTFTimer").toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                ImsLog.v(this, "T1: " + mSmsSipTimerT1 + "T2: " + mSmsSipTimerT2 + "TF: " + mSmsSipTimerTF);

                // All three must be positive; example T1 500, T2 4000, TF 32000 are sent, while
                // any zero means nothing is sent.
                if (mSmsSipTimerT1 > 0 && mSmsSipTimerT2 > 0 && mSmsSipTimerTF > 0) {
                    NativeInterface.getInstance().setSipTimers(mSmsSipTimerT1, mSmsSipTimerT2, mSmsSipTimerTF);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Later handler events and observer pushes are gated on this flag.
            isStackInitdone = result;
            ImsLog.m(this, "Initializing with isStackInitdone value : " + isStackInitdone);
        }
        return result;
    }

    /**
     * Reapplies the SMS content type and SIP timers from the provider and initializes the stack
     * only if it is not already up. It returns true whether or not initImsFramework succeeded, and
     * false only on the null-domain branch.
     */
    public boolean initialize_on_isim_refresh() {
        boolean result = false;
        ImsLog.v(this, "Initializing the stack");
        String contentType;

        // A missing smsformat row throws from toString to the caller, before any stack call.
        String value = readSmsSetting("smsformat").toString();
        ImsLog.v(this, " SMS Format value: " + value);
        if ("3GPP2".equalsIgnoreCase(value)) {
            contentType = "application/vnd.3gpp2.sms";
            mSmsFormat = "3GPP2";
        } else {
            contentType = "application/vnd.3gpp.sms";
            mSmsFormat = "3GPP";
        }
        NativeInterface.getInstance().setContentType(contentType);

        try {
            try {
                mSmsSipTimerT1 = Integer.valueOf(readSmsSetting("SipT1Timer").toString());
                mSmsSipTimerT2 = Integer.valueOf(readSmsSetting("SipT2Timer").toString());
                mSmsSipTimerTF = Integer.valueOf(readSmsSetting("SipTFTimer").toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            ImsLog.v(this, "T1: " + mSmsSipTimerT1 + "T2: " + mSmsSipTimerT2
                + "TF: " + mSmsSipTimerTF);

            if (mSmsSipTimerT1 > 0 && mSmsSipTimerT2 > 0 && mSmsSipTimerTF > 0) {
                NativeInterface.getInstance().setSipTimers(mSmsSipTimerT1,
                        mSmsSipTimerT2,
                        mSmsSipTimerTF);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String db_domain = readSmsSetting("HomeDomainName").toString();
        // Only initialize the stack here if it has not been initialized yet
        if (!isStackInitdone) {
            // With the stack already initialized this step is skipped, so a refresh only reapplies
            // content type and timers.
            ImsLog.m(this,"Initializing the stack on Isim refresh");
            if (null != db_domain) {
                String toStackMsisdn = constructMsisdnToUse(db_domain);
                result = NativeInterface.getInstance().initImsFramework(db_domain, toStackMsisdn, impuImsiBased, impi);
            } else {
                ImsLog.e(this,"Domain name is null. So cant initialize stack now");
                return result;
            }
            isStackInitdone = result;
        }
        return true;
    }

    /**
     * Records the caller's MSISDN for readISIMValues, then posts EVENT_INIT or
     * EVENT_REGISTER_ON_ISIM_REFRESH according to isIMSServiceInitPrev; the whole request is
     * dropped while a registration is in progress.
     */
    public void init(String Msisdn) {
        ImsLog.m(this, "Send request to initialize the stack");
        ImsLog.v(this, "Msisdn Received :" + Msisdn);
        // A null argument keeps the previous value, which starts as the ten-zero placeholder.
        if (Msisdn != null)
            isim_msisdn = Msisdn.trim();
        ImsLog.v(this, "isim_msisdn Received :" + isim_msisdn);
        if (current_state != REG_INPROGRESS) {
            if (isIMSServiceInitPrev == 1) {
                isIMSServiceInitPrev++;
                if (mHandler != null) {
                    Message message = mHandler.obtainMessage(EVENT_REGISTER_ON_ISIM_REFRESH);
                    mHandler.sendMessage(message);
                } else {
                    ImsLog.e(this,"mHandler is not initilize");
                }
            } else {
                isIMSServiceInitPrev++;
                if (mHandler != null) {
                    Message message = mHandler.obtainMessage(EVENT_INIT);
                    mHandler.sendMessage(message);
                } else {
                    ImsLog.e(this,"mHandler is not initilize");
                }
            }
        }
    }

    /**
     * While the IMS mobile network is connected and not registered, reads up to three P-CSCF
     * addresses, asks for a host route to each usable one, and returns a three-slot array of
     * routed addresses. It returns null when no connectivity service or IMS network info exists,
     * when already registered or not connected, or when all three are rejected.
     */
    public String[] onImsPdnConnected() throws UnknownHostException {

        String pcscfAddr = null;
        String[] pcscfAddrArray = new String[3];
        boolean successToRoute = false;
        int noOfInValidPcscfAddrs = 0;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo imsInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_IMS);
            if (imsInfo != null) {

               NetworkInfo.State state = imsInfo.getState();
               ImsLog.m(this, "state is------->" + state + " registered------->" + registered);

               // Collection happens only while unregistered; a connected but registered state
               // falls through to the final null.
               if (state == NetworkInfo.State.CONNECTED && !registered) {
                   ImsLog.d(this, "In connected state and not registered. So get P-CSCF adrress array from n/w interfaces ");
                   for(int i=0;i<3;i++ )
                   {
                      pcscfAddr = getPcscfAddresses(i);
                      ImsLog.v(this, "pcscf addr-" + i + ": " + pcscfAddr);
                      // getCompressedAddress turns a null property into "::1", so this break is
                      // reached only if that changes.
                      if( pcscfAddr == null )
                         break;

                      successToRoute = false;
                      boolean invalidPcscf = isInvalidPcscf(pcscfAddr);
                      // numericToInetAddress parses an address literal without a DNS lookup.
                      InetAddress hostAddress = NetworkUtils.numericToInetAddress(pcscfAddr);
                      if (!invalidPcscf) {
                          successToRoute = cm.requestRouteToHostAddress(ConnectivityManager.TYPE_MOBILE_IMS, hostAddress);
                      }
                      ImsLog.v(this, "requestRouteToIpv6Host of pcscf addr-" + i + ": " + successToRoute);
                      ImsLog.v(this, "isInvalidPcscf of pcscf addr-" + invalidPcscf);
                      // Rejected slots stay null in the array but are counted; example: slot 0 is
                      // "::1" and slots 1 and 2 route, giving {null, a, b} with a count of 1.
                      if ( !invalidPcscf && successToRoute ) {
                          pcscfAddrArray[i] = pcscfAddr;
                      } else {
                          noOfInValidPcscfAddrs++;
                      }
                   }
                   ImsLog.m(this, "noOfInValidPcscfAddrs = " + noOfInValidPcscfAddrs);
                   // if all pcscf addrs are invalid return null
                   if (noOfInValidPcscfAddrs == 3) {
                       ImsLog.e(this,"Failed to add Route to host");
                       return null;
                   } else {
                       return pcscfAddrArray;
                   }
               }
            } else {
                ImsLog.m(this,"No network info for TYPE_MOBILE_IMS ");
                return null;
            }
        } else {
            ImsLog.m(this,"No connectivity service");
            return null;
        }
        return null;
    }

    /**
     * Unregisters through the stack and clears the local state and initialization flag; unlike
     * clearIMSFW it sends no broadcast and leaves the counters alone.
     */
    public void deinit() {
        ImsLog.d(this,"Deinitialize the stack");
        NativeInterface.getInstance().unRegister();
        setCurrentState(STATE_NONE);
        isStackInitdone = false;
    }

    /**
     * Cancels the pending 70 second EVENT_IMSFW_RESTART so no soft reset fires after registration
     * stops.
     */
    public void clearResetTimer() {
        ImsLog.d(this,"clearResetTimer");
		if (mHandler != null) {
			mHandler.removeMessages(EVENT_IMSFW_RESTART);
		} else {
			ImsLog.e(this,"mHandler is not initilize");
		}
    }
    
    /**
     * Lets soft resets start again; EVENT_IMSFW_RESTART alone never clears the count.
     */
    public void resetMaxcount() {
        maxSoftReset = 0;
    }

    /**
     * Resets the native stack, clears local state (which also broadcasts deregistration), then
     * asks the RPM handler to retry the IMS PDN three seconds later.
     */
    private void softReset(){
        ImsLog.m(this, "######### IMSFramework resets the stack ##########");
        NativeInterface.getInstance().softReset();
        clearIMSFW();
        if (RPMInterface.getInstance() != null) {
            Message softRestmsg = RPMInterface.getInstance().startUsingnetworkHandler.obtainMessage(
                    RPMInterface.EVENT_RETRY_IMS_PDN);
            // The retry goes to the RPM handler three seconds after the native reset.
            RPMInterface.getInstance().startUsingnetworkHandler.sendMessageDelayed(softRestmsg, 3000);
        }
    }

    /**
     * Collapses zero groups with a regex; Java prints IPv6 in full form, so "fe80:0:0:0:0:0:0:1"
     * becomes "fe80::1", "0:0:0:0:0:0:0:1" becomes "::1" and all zeros become "::". A null input
     * returns "::1", which isInvalidPcscf rejects.
     */
    public String getCompressedAddress(String longAddress) throws UnknownHostException {
        if (longAddress == null) {
            return "::1";
        }
        return Inet6Address.getByName(longAddress).getHostAddress().replaceFirst("(^|:)(0+(:|$)){2,8}", "::");
    }

    /**
     * Indexes 0 to 2 map to the three pcscf system properties of rmnet0; any other index returns
     * null.
     */
    public String getPcscfAddresses(int index) throws UnknownHostException {
        String s = null;
        if( index < 0 || index > 2 )
        return s;
        switch (index) {
            case 0:
                s = getCompressedAddress(SystemProperties.get("net.rmnet0.ipv6.pcscf0"));
                break;
            case 1:
                s = getCompressedAddress(SystemProperties.get("net.rmnet0.ipv6.pcscf1"));
                break;
            case 2:
                s = getCompressedAddress(SystemProperties.get("net.rmnet0.ipv6.pcscf2"));
                break;
        }
        return s;
    }

    /**
     * Rejects loopback "::1" and unspecified "::", matching the compressed forms from
     * getCompressedAddress; null is not rejected here.
     */
    public boolean isInvalidPcscf(String pcscfAddr) {
        if ("::1".equalsIgnoreCase(pcscfAddr) || "::".equalsIgnoreCase(pcscfAddr)) {
            return true;
        }
        return false;
    }

    /**
     * True when at least one of the three addresses is neither loopback nor unspecified; routes
     * are not checked here, unlike onImsPdnConnected.
     */
    public boolean validatePcscfArray() throws UnknownHostException {
        int noOfValidPcscfAddrs = 0;
        for(int i=0;i<3;i++ )
        {
            String pcscfAddr = getPcscfAddresses(i);
            if (!isInvalidPcscf(pcscfAddr)) {
               noOfValidPcscfAddrs++;
            }
        }
        if ( noOfValidPcscfAddrs > 0 ) {
            return true;
        }
        return false;
    }

    /**
     * The argument is only logged; the handler reads the P-CSCF addresses itself through
     * onImsPdnConnected.
     */
    public void register(String pcscfAddr) {
        ImsLog.v(this, "Send request to register for IMS with p-cscf :" + pcscfAddr);
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(EVENT_REGISTER);
            mHandler.sendMessage(message);
        } else {
            ImsLog.e(this,"mHandler is not initilize");
        }
    }

    /**
     * Same as the single-address form; the array is ignored and the handler collects addresses
     * again.
     */
    public void register(String[] pcscfAddr) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(EVENT_REGISTER);
            mHandler.sendMessage(message);
        } else {
            ImsLog.e(this,"mHandler is not initilize");
        }
    }

    /**
     * Runs on the handler thread from EVENT_REGISTER and hands the routed addresses to the stack;
     * the caller then marks REG_INPROGRESS.
     */
    public void register_handler(String[] pcscfAddr) {
        ImsLog.m(this,"Triggering IMS register");
        NativeInterface.getInstance().onNetworkEvent(pcscfAddr);
        ImsLog.v(this, "Exiting IMSService -> register");
    }
	
	    public void register_isim_handler(String[] pcscfAddr, String impuMsisdnBased_temp) {
        ImsLog.d(this,"Entering register_isim_handler");
        NativeInterface.getInstance().onNetworkEvent(pcscfAddr);
        ImsLog.v(this, "Exiting IMSService -> register");
	    }
	
    /**
     * Posted at the front of the queue so the SIM authentication response reaches the stack before
     * any waiting register or deregister event.
     */
    public void registerWithISIMResponse(String pcscfAddr, byte[] isimResponse) {
        ImsLog.v(this, "registerWithISIMResponse-> ISIM response "+IccUtils.bytesToHexString(isimResponse));
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(EVENT_REGISTER_WITH_AUTHENTICATION, isimResponse);
            mHandler.sendMessageAtFrontOfQueue(message);
        } else {
            ImsLog.e(this,"mHandler is not initilize");
        }
    }

    /**
     * Also posted at the front of the queue for the same ordering reason as the register variant.
     */
    public void unregisterWithISIMResponse(String pcscfAddr,byte [] isimResponse) {
        ImsLog.v(this, "unregisterWithISIMResponse-> ISIM response "+IccUtils.bytesToHexString(isimResponse));
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(EVENT_DEREGISTER_WITH_AUTHENTICATION,isimResponse);
            mHandler.sendMessageAtFrontOfQueue(message);
        } else {
            ImsLog.e(this,"mHandler is not initilize");
        }
    }

    /**
     * Flag 1 tells the stack this response belongs to a deregistration; the register variant
     * passes 0.
     */
    public void unregisterWithISIMResponse_handler(byte[] isimResponse) {
        ImsLog.d(this,"Entering unregisterWithISIMResponse_handler");
        if(isimResponse != null) {
            ImsLog.v(this, "isimResponse: "+HexDump.toHexString(isimResponse));
        }
        if(isStackInitdone) {
            NativeInterface.getInstance().onNetworkEvent(isimResponse, 1);
        } else {
            ImsLog.d(this,"Sorry, Stack not initialised, cant go for registration");
        }

        ImsLog.v(this, "Exiting IMSService -> register isimResponse");
    }

    /**
     * Flag 0 marks a registration challenge; the stack is only called when initialized, but the
     * flag is still set.
     */
    public void registerWithISIMResponse_handler(byte[] isimResponse) {
        ImsLog.d(this,"Entering registerWithISIMResponse_handler");
        if(isimResponse != null) {
            ImsLog.d(this, "isimResponse: "+HexDump.toHexString(isimResponse));
        }
        if(isStackInitdone) {
            NativeInterface.getInstance().onNetworkEvent(isimResponse, 0);
        } else {
            ImsLog.e(this,"Sorry, Stack not initialised, cant go for registration");
        }
        isAuthenticationFailed = true;
        ImsLog.d(this, "isAuthenticationFailed:"+isAuthenticationFailed);
        ImsLog.v(this, "Exiting IMSService -> register isimResponse");
    }

    /**
     * Cancels the restart timer first so a soft reset cannot start while deregistration runs.
     */
    public void unregister() {
        ImsLog.v(this, "Send request to unregister");
        clearResetTimer();
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(EVENT_DEREGISTER);
            mHandler.sendMessage(message);
        } else {
            ImsLog.e(this,"mHandler is not initilize");
        }
    }

    /**
     * Deregistration is requested through the stack's onPowerOff, with state DEREG_INPROGRESS;
     * setDeRegistered later moves it to DEREG_COMPLETE and STATE_NONE.
     */
    public void unregister_handler() {
        ImsLog.m(this,"Triggering IMS Deregistration");
        if (isStackInitdone) {
            setCurrentState(DEREG_INPROGRESS);
            NativeInterface.getInstance().onPowerOff();
        } else {
            ImsLog.e(this,"Sorry, Stack not initialised, cant go for unregistration");
        }
    }

    /**
     * Queued rather than run here, so it takes effect after events already waiting.
     */
    public void onPowerOff() {
        ImsLog.v(this, "onPoweroff");
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(EVENT_POWER_OFF);
            mHandler.sendMessage(message);
        } else {
            ImsLog.e(this,"mHandler is not initilize");
        }
    }

    /**
     * Broadcasts deregistration, resets counters, the init flag and state, and cancels the restart
     * timer; with isIMSServiceInitPrev at 0 the next init() posts EVENT_INIT again.
     */
    public void clearIMSFW() {
        setDeRegistered(true);
        isIMSServiceInitPrev = 0;
        userUnauthorisedCount = 0;
        isStackInitdone = false;
        setCurrentState(STATE_NONE);
        setDeregisterTimeOut(false);
        clearResetTimer();
    }

    /**
     * Only clears local state, and only when the stack was initialized; no stack call is made
     * here.
     */
    public void onPowerOff_handler() {
        ImsLog.m(this, " onPowerOff_handler()");
        if (isStackInitdone) {
            ImsLog.m(this, "Triggering IMS PowerOff");
            clearIMSFW();
        }
    }

    /**
     * Passes the alarm id in arg1 so the stack's alarmExpiryCallback runs on the handler thread.
     */
    public void setAlarmTime(int aTid) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage(EVENT_ALARM_EXPIRY_TIMEOUT, aTid, 0, null);
            mHandler.sendMessage(message);
        } else {
            ImsLog.e(this,"mHandler is not initilize");
        }
    }

    /**
     * Synchronized writes, but readers such as isRegistered read the field without the lock.
     */
    public synchronized void setRegiState(boolean state) {
        registered = state;
    }

    public synchronized void setCurrentState(int state) {
        current_state = state;
    }

    public boolean isRegistered(){
        return registered;
    }

	public boolean isDeregisterTimeOut(){
        return deregisterTimeOut;
    }

     public String getCurrentStatetoString(){
        return stateToString(current_state);
    }

    /**
     * True only in REG_INPROGRESS; REG_COMPLETE gives false.
     */
    public boolean isRegisterInProgress(){
        ImsLog.v(this,"[IMS Regi] current state : " + stateToString(current_state));
        if (current_state == REG_INPROGRESS) {
            return true;
        } else {
            return false;
        }
    }

    public void setDeregisterTimeOut(boolean value){
       deregisterTimeOut = value;
    }


	public int getCurrentState(){
        return current_state;
    }


	/**
	 * Posts and at once cancels notification 101, so no entry stays in the notification shade;
	 * regStatus is passed as the ticker text.
	 */
	public void showNotification(String regStatus,String title,String detail) {
        Integer notificationId = 101;
        Notification n = new Notification(imsIcon, regStatus,0);
        n.setLatestEventInfo(mContext, title, detail, PendingIntent.getActivity(mContext, 0, null, Intent.FLAG_ACTIVITY_NEW_TASK));
        ((NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, n);
        ((NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);

    }

    /**
     * Records the registration flag; on true it also resets the challenge counter and sets
     * REG_COMPLETE, while on false current_state is left unchanged. Either way it broadcasts the
     * IMSRegInfo action with a boolean extra, and shows a notification when
     * persist.radio.imsregnoti is "1".
     */
    public void setRegistered(boolean registered) {
        setRegiState(registered);
        if (registered) {
            userUnauthorisedCount = 0;
            setCurrentState(REG_COMPLETE);
        }
        String isRegNotiShow = SystemProperties.get("persist.radio.imsregnoti", "0");

        Intent intent = new Intent();
        intent.setAction("com.android.samsung.intent.action.IMSRegInfo");
        if (registered) {
            intent.putExtra("com.android.samsung.IMSRegInfo", true);

            if (isRegNotiShow != null && isRegNotiShow.equals("1")) {
                ImsLog.v(this, "isRegNotiShow: " + isRegNotiShow + " Show IMS registration status");
                showNotification(IMS_UP,IMS_REGISTRATION_MESSAGE,"YES");
            } else {
                ImsLog.v(this, "isRegNotiShow " + isRegNotiShow + " DO not Show IMS registration status");
            }
        } else {
            intent.putExtra("com.android.samsung.IMSRegInfo", false);

            if (isRegNotiShow != null && isRegNotiShow.equals("1")) {
                ImsLog.v(this, "isRegNotiShow: " + isRegNotiShow + " Show IMS registration status");
                showNotification(IMS_DOWN,IMS_REGISTRATION_MESSAGE,"NO");
            } else {
                ImsLog.v(this, "isRegNotiShow " + isRegNotiShow + " DO not Show IMS registration status");
            }
       }
       mContext.sendBroadcast(intent);
    }

    /**
     * Moves any deregistration state to DEREG_COMPLETE, then, when deRegistered is true, clears
     * the registration flag and resets to STATE_NONE. Example: from DEREG_INPROGRESS (3) it goes 3
     * to 4 to 0. With false it marks the service registered without changing state.
     */
    public void setDeRegistered(boolean deRegistered) {
        if (deRegistered) {
            userUnauthorisedCount = 0;
        }
        if (current_state > REG_COMPLETE) {
            ImsLog.v(this, "Unregistration is complete");
            setCurrentState(DEREG_COMPLETE);
        }

        // Check for register notification
        String isRegNotiShow = SystemProperties.get("persist.radio.imsregnoti", "0");

        // For IMS registration broadcast - start
        Intent intent = new Intent();
        intent.setAction("com.android.samsung.intent.action.IMSRegInfo");
        // The extra is only added when true, so a false call broadcasts the action with no extra.
        if (deRegistered)
            intent.putExtra("com.android.samsung.IMSRegInfo", false);

        mContext.sendBroadcast(intent);
        // For IMS registration broadcast - end
        if (deRegistered) {
            setRegiState(false);
            setCurrentState(STATE_NONE);
            if (isRegNotiShow != null && isRegNotiShow.equals("1")) {
                ImsLog.v(this, "isRegNotiShow: " + isRegNotiShow + " Show IMS registration status");
               showNotification(IMS_DOWN,IMS_REGISTRATION_MESSAGE,"NO");
            } else {
                ImsLog.v(this, "isRegNotiShow " + isRegNotiShow + " DO not Show IMS registration status");
            }
        } else {
            setRegiState(true);
            if (isRegNotiShow != null && isRegNotiShow.equals("1")) {
                ImsLog.v(this, "isRegNotiShow: " + isRegNotiShow + " Show IMS registration status");
               showNotification(IMS_UP,IMS_REGISTRATION_MESSAGE,"YES");	
            } else {
                ImsLog.v(this, "isRegNotiShow " + isRegNotiShow + " DO not Show IMS registration status");
            }
        }
    }

    // HANDLER EVENTS
    public void handleEvent(int appType, int eventType, int arg1, int arg2, byte[] data) {
        // Forwards raw events from the stack to the SMS interface without handling them here.
        ImsSMSInterface imsSMSInterface = ImsSMSInterface.getInstance(mContext);
        imsSMSInterface.handleEvent(appType, eventType, arg1, arg2, data);
    }

    // SMS Changes
    public Object readSmsSetting(String setting_uri) {

        // Looks up one provider row by name and returns its value column as a String. It returns
        // null when no row exists or any exception occurs. A NULL column still becomes the text
        // "null" through String.valueOf, so Integer.valueOf on it later throws
        // NumberFormatException.
        Cursor cur = null;

        ImsLog.v(this, "inside readSmsSetting");
        try {
            ContentResolver cr = mContext.getApplicationContext().getContentResolver();
            cur = cr.query(ImsConstants.IMSSettings.CONTENT_URI, new String[] {
                    "name", "value"
            }, "name = ?", new String[] {
                    setting_uri
            }, null);

            int cursorCount = cur.getCount();
            ImsLog.v(this, "cursor count : " + cursorCount);
            // The cursor is closed in finally on every path, including the early returns.
            if (cursorCount > 0) {
                cur.moveToFirst();
                ImsLog.v(this, "getString(1)::- " + cur.getString(1));
                return String.valueOf(cur.getString(1));
            } else {
                ImsLog.e(this,"Cursor cur getCount < 0");
                return null;
            }
        } catch (NullPointerException e) {
            ImsLog.e(this,"Exception in Cursor cur");
            return null;
        } catch (Exception e) {
            ImsLog.e(this,"Exception thrown");
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return null;
    }

    /**
     * Updates an existing row by name and never inserts, so a missing row stays missing; the value
     * is stored as text, e.g. the int 5060 becomes "5060", and failures are only logged.
     */
    public void updateSmsSetting(Context context, String setting_uri, Object value) {
        try {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("value", value.toString());
            cr.update(ImsConstants.IMSSettings.CONTENT_URI, cv, "name = ?", new String[] {
                    setting_uri
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to any change under the IMS settings URI by re-reading every SMS-related setting and
     * comparing it with the cached values. Changes in timers, format, port or domain mark
     * isSmsSettingChanged, which leads to onImsSmsParameterChange at the end of onChange.
     */
    private class SmsSettingsObserver extends ContentObserver {

        Message mesg = null;
        boolean mSmsOverIPIndicationParam = false;
        /**
         * Carries "something changed in this pass"; cleared before onImsSmsParameterChange runs so
         * the next pass starts fresh.
         */
        boolean isSmsSettingChanged = false;
        ContentResolver cr = null;
        String contentType = null;
        int TimerT1;
        int TimerT2;
        int TimerTF;
        String SmsFormat;
        String domainName;

        public SmsSettingsObserver(Handler handler) {
            super(handler);
            ImsLog.v(this, "Setting the Content Observer for Content Type");
            ContentResolver cr = mContext.getContentResolver();
            // notifyForDescendants is false, so only changes reported on this exact URI reach
            // onChange.
            cr.registerContentObserver(ImsConstants.IMSSettings.CONTENT_URI, false, this);

        }

        /**
         * Any missing row or non-numeric value throws and the outer catch ends the whole pass, so
         * the checks after it are skipped for that change.
         */
        @Override
        public void onChange(boolean selfChange) {
            ImsLog.v(this, "SMS parameters changed");
            try {

                TimerT1 = Integer.valueOf(readSmsSetting("SipT1Timer").toString());
                TimerT2 = Integer.valueOf(readSmsSetting("SipT2Timer").toString());
                TimerTF = Integer.valueOf(readSmsSetting("SipTFTimer").toString());
                SmsFormat = readSmsSetting("smsformat").toString();
                domainName = readSmsSetting("HomeDomainName").toString();
                ImsLog.v(this, "T1: " + mSmsSipTimerT1 + "T2: " + mSmsSipTimerT2 + "TF: " + mSmsSipTimerTF);
                if (TimerT1 != mSmsSipTimerT1 || TimerT2 != mSmsSipTimerT2
                        || TimerTF != mSmsSipTimerTF) {

                    ImsLog.d(this, "SIP timer values has changed");
                    mSmsSipTimerT1 = TimerT1;
                    mSmsSipTimerT2 = TimerT2;
                    mSmsSipTimerTF = TimerTF;
                    // Cached values are updated even when the stack is down, but only an
                    // initialized stack gets them pushed here.
                    if (isStackInitdone) {
                        NativeInterface.getInstance().setSipTimers(mSmsSipTimerT1, mSmsSipTimerT2, mSmsSipTimerTF);
                    }
                    isSmsSettingChanged = true;
                }

                ImsLog.v(this, "Content type changed to " + SmsFormat);
                // A null mSmsFormat means no initialize has run yet, so a format read before then
                // is not treated as a change.
                if (null != mSmsFormat && !mSmsFormat.equalsIgnoreCase(SmsFormat)) {
                    mSmsFormat = SmsFormat;
                    if ("3GPP2".equalsIgnoreCase(mSmsFormat)) {
                        contentType = "application/vnd.3gpp2.sms";
                    } else {
                        contentType = "application/vnd.3gpp.sms";
                    }
                    if (isStackInitdone) {
                        NativeInterface.getInstance().setContentType(contentType);
                    }
                    isSmsSettingChanged = true;
                }
                int pcscfPortNo = Integer.valueOf(readSmsSetting("pcscfportno").toString());
                if (pcscfPortNo != mPcscfPortNo) {
                    ImsLog.v(this,"P-cscf port no has been changed from "+mPcscfPortNo +" to "+ pcscfPortNo);
                    mPcscfPortNo = pcscfPortNo;
                    // Writes back the same port value, then pushes it to the stack whether or not
                    // the stack is initialized.
                    updateSmsSetting (mContext,"pcscfportno", pcscfPortNo);
                    NativeInterface.getInstance().setPortNumber(pcscfPortNo);
                    isSmsSettingChanged = true;
                }

                // The static domain starts null, so the first non-null provider domain counts as a
                // change; switching to "OTA" stops readISIMParameters from writing SIM values over
                // the provider.
                if (null != domainName && !domainName.equalsIgnoreCase(domain)) {
                    setDomainName(domainName);
                    setwhichDomainNow ("OTA");
                    isSmsSettingChanged = true;
                }

                String temp = (String) readSmsSetting("IsSmsOverIms");
                if ("true".equalsIgnoreCase(temp)) {
                    mSmsOverIPIndicationParam = true;
                } else {
                    mSmsOverIPIndicationParam = false;
                }

                // Only an off to on edge counts; a repeated "true" leaves the state alone and
                // sends nothing.
                if (smsOverIPIndication == false && mSmsOverIPIndicationParam == true) {

                    ImsLog.m(this, "SMS over IMS has been enabled now");
                    smsOverIPIndication = true;
                    // The plain on/off message (arg1 1 or 0) is sent only when nothing
                    // else changed in this pass. Otherwise onImsSmsParameterChange() below handles
                    // detach and re-register.
                    if (!isSmsSettingChanged) {
                    mesg = SmsImsDispatcher.getInstance(mContext)
                                .obtainMessage(SmsImsDispatcher.EVENT_SEND_SMS_OVER_IP_INDICATION_CHANGE_NOTI, 1, 0, null);
                    SmsImsDispatcher.getInstance(mContext).sendMessage(mesg);
                }

                } else if (smsOverIPIndication == true && mSmsOverIPIndicationParam == false) {
                    ImsLog.m(this, "SMS over IMS has been disabled now");
                    smsOverIPIndication = false;
                    if (!isSmsSettingChanged) {
                    mesg = SmsImsDispatcher.getInstance(mContext)
                                .obtainMessage(SmsImsDispatcher.EVENT_SEND_SMS_OVER_IP_INDICATION_CHANGE_NOTI, 0, 0, null);
                    SmsImsDispatcher.getInstance(mContext).sendMessage(mesg);
                }
                }

                // Cleared before the call so a later pass with no changes does not deregister
                // again.
                if (isSmsSettingChanged) {
                    isSmsSettingChanged = false;
                    onImsSmsParameterChange();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Marks the detach flag and, when registering or registered (state 1 or 2), asks the SMS
     * dispatcher to deregister with a one-byte payload of 1. It then posts EVENT_REGISTER 4
     * seconds later on a Handler bound to the calling thread's looper, so registration is retried
     * even when no deregistration was sent.
     */
    public void onImsSmsParameterChange() {
        byte [] temp = new byte[1];
        temp[0] = 1;

        setSmsSettingChangedToDetach(true);
        ImsLog.m(this, "onImsSmsParameterChange()");

        if (current_state > STATE_NONE && current_state < DEREG_INPROGRESS) {
            Message msg = mSmsImsDispatcher.obtainMessage(SmsImsDispatcher.EVENT_SEND_DEREGISTER_IMS, temp);
            mSmsImsDispatcher.sendMessage(msg);
        }

        // Re-register after a delay
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
               if (mHandler != null) {
                    Message message = mHandler.obtainMessage(EVENT_REGISTER);
                    mHandler.sendMessage(message);
               } else {
                   ImsLog.e(this, "mHandler is not initilize");
               }
            }
        }, 4000L);
    }


    /**
     * Runs on the IMSManager looper thread created by ServiceSender, so events are processed one
     * at a time; each message's exceptions are caught and logged so the loop keeps running.
     */
    private final class ManagerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                ImsLog.d(this, "msg received is null");
                return;
            }
            ImsLog.v(this, "----------------------------------------------");
            int result = 0;
            try {
                ImsLog.d(this, "Handling event : ["+ eventName(msg.what) + "]");
                switch (msg.what) {
                    // Reads identities, initializes the stack, and queues EVENT_REGISTER when
                    // routable P-CSCF addresses exist.
                    case EVENT_INIT: {
                        ImsLog.d(this,"Initialize the stack");
                            // A status of 0 passes to initialize, which then does nothing and
                            // returns false, so no registration is queued.
                            int status = readISIMParameters();
                            String db_domain = readSmsSetting("HomeDomainName").toString();
                            if (null != db_domain) {
                                boolean response = initialize(status);
                                if (response) {
                                    String[] pcscfAddr = onImsPdnConnected();
                                    if (null == pcscfAddr) {
                                        ImsLog.e(this, "NO PCSCF Addr or LOOP ADDR detected. Do not trigger for register now");
                                        return;
                                    } else {
                                        // Queued rather than called directly, so registration runs
                                        // after the current message and after anything already
                                        // waiting.
                                        Message mesg = obtainMessage(EVENT_REGISTER);
                                        sendMessage(mesg);
                                    }
                                }
                            } else {
                                ImsLog.e(this,"can not intialize as domain is null");
                                return;
                            }
                        break;
                    }

                    case EVENT_REGISTER: {
                        // Two failed authentications block registration; the stack is powered off
                        // and counters reset only if it was initialized, otherwise the request is
                        // just dropped.
                        if (userUnauthorisedCount >= 2) {
                            ImsLog.e(this, "User Has been Invalidated twice. ");
                            if (isStackInitdone) {
                                NativeInterface.getInstance().onPowerOff();
                                isStackInitdone = false;
                                setRegiState(false);
                                isIMSServiceInitPrev = 0;
                                userUnauthorisedCount = 0;
                                setCurrentState(STATE_NONE);
                            }
                            return;
                        }
                        String[] pcscfAddr = onImsPdnConnected();
                        if (null == pcscfAddr) {
                            ImsLog.e(this, "NO PCSCF Addr or LOOP ADDR detected");
                            return;
                        } else {
                            ImsLog.d(this, "Send request to register for IMS with p-cscf :" + pcscfAddr[0]);
                            ImsLog.d(this, "Send request to register for IMS with p-cscf :" + pcscfAddr[1]);
                            ImsLog.d(this, "Send request to register for IMS with p-cscf :" + pcscfAddr[2]);

                            // Already in progress: a second register is dropped.
                            if (current_state == REG_INPROGRESS) {
                                ImsLog.m(this, "Registration in progress. ");
                                return;
                            } else {
                                // Re-reading identities here also writes changes back to the
                                // provider before the stack is used.
                                result = readISIMParameters();
                                if (result > 0) {
                                    if (current_state == REG_INPROGRESS) {
                                        ImsLog.d(this, "Registration in progress. ");
                                        return;
                                    }
                                } else if ((result == 0) && ((current_state == REG_INPROGRESS) || (isRegistered()))) {
                                    // duplicate registration request
                                    ImsLog.e(this,"Duplicate registration request.");
                                    return;
                                }

                                // Check whether stack is initialized or not.
                                // if not, init with the parameters.
                                if (!isStackInitdone) {
                                    // With no changes detected and the stack down, the mode is
                                    // picked from impuMsisdnBased alone: a usable value gives
                                    // global mode, otherwise limited.
                                    ImsLog.e(this,"Stack Initialization is not yet complete");
                                    if (result == 0) {
                                        if ((impuMsisdnBased != null) && (!"".equalsIgnoreCase(impuMsisdnBased)) && !(" ".equalsIgnoreCase(impuMsisdnBased))) {
                                            // An MSISDN is available, so start in global mode
                                            result = GLOBAL_MODE;
                                        } else {
                                            // no MSISDN available
                                            result = LIMITED_MODE;
                                        }
                                    }
                                    // Checks the static domain field rather than the provider;
                                    // initialize's return value is not checked, and
                                    // register_handler runs next either way.
                                    if (domain != null) {
                                        initialize(result);
                                    } else {
                                        ImsLog.e(this,"can not intialize as domain is null");
                                        return;
                                    }
                                } else {
                                    ImsLog.e(this,"Stack is already registered with current values.Go and Register");
                                }

                                // Write register with either infomation
                                register_handler(pcscfAddr);
                                // Set after the request is handed to the stack;
                                // setRegistered(true) later moves it to REG_COMPLETE.
                                setCurrentState(REG_INPROGRESS);
                                // Soft reset the stack if registration is not finished within 70 seconds
                                timeoutMessage =  obtainMessage(EVENT_IMSFW_RESTART);
                                // Fires EVENT_IMSFW_RESTART after 70 seconds unless
                                // clearResetTimer cancels it first.
                                sendMessageDelayed(timeoutMessage, 70*1000);
                                break;
                            }
                        }
                    }
                    // Each challenge raises the counter; example: the first challenge gives 1 and
                    // is forwarded, and the second gives 2, powers the stack off, resets state and
                    // counters, and sets persist.sys.ims.reg to false.
                    case EVENT_REGISTER_WITH_AUTHENTICATION: {
                        userUnauthorisedCount++;
                        if (userUnauthorisedCount >= 2) {
                            ImsLog.e(this, "User Has been Invalidated twice.Return ");
                            NativeInterface.getInstance().onPowerOff();
                            setCurrentState(STATE_NONE);
                            isStackInitdone = false;
                            isIMSServiceInitPrev = 0;
                            userUnauthorisedCount = 0;
                            SystemProperties.set("persist.sys.ims.reg", "false");
                            return;
                        }
                        byte[] isimResponse = (byte[]) msg.obj;
                        registerWithISIMResponse_handler(isimResponse);
                        break;
                    }
                    case EVENT_DEREGISTER: {
                        ImsLog.v(this, "Deregister from the Network");
                        // Only REG_INPROGRESS or REG_COMPLETE can start deregistration; other
                        // states drop the request.
                        if (current_state > STATE_NONE && current_state < DEREG_INPROGRESS) {
                            unregister_handler();
                        } else {
                            ImsLog.m(this,"Deregistration is in progress or Deregister triggered already.");
                            return;
                        }
                        break;
                    }
                    case EVENT_DEREGISTER_WITH_AUTHENTICATION: {
                        ImsLog.v(this, "Deregister with ISIM Authentication");
                        byte[] isimResponse = (byte[]) msg.obj;
                        unregisterWithISIMResponse_handler(isimResponse);
                        // The property is set to false after the response is handed to the stack,
                        // whether or not the stack was initialized.
                        SystemProperties.set("persist.sys.ims.reg", "false");
                        break;
                    }
                    case EVENT_POWER_OFF: {
                        ImsLog.v(this, "Power off the device");
                        onPowerOff_handler();
                        break;
                    }
                    // Alarm id comes from arg1 as set by setAlarmTime.
                    case EVENT_ALARM_EXPIRY_TIMEOUT: {
                        aTid = msg.arg1;
                        ImsLog.v(this, "EVENT_ALARM_EXPIRY_TIMEOUT : " + aTid);
                        NativeInterface.getInstance().alarmExpiryCallback(aTid);
                        break;
                    }
		case EVENT_PHONE_STATE: {
			// Phone state from arg1; dropped when the stack is not yet initialized.
			state = msg.arg1;
			ImsLog.v(this, "EVENT_PHONE_STATE : " + state);			
			if (isStackInitdone) {
                            NativeInterface.getInstance().setPhoneState(state);
                        } else {
                            ImsLog.d(this,"stack is not initialized yet");
			}

                        break;
                    }
                    // Forces "ISIM" mode, re-reads identities, reinitializes the stack if needed,
                    // and registers through the stack's refresh call with the identities passed
                    // directly. pcscfAddr may be null here and is passed on as it is.
                    case EVENT_REGISTER_ON_ISIM_REFRESH: {
                        if (userUnauthorisedCount >= 2) {
                            ImsLog.e(this, "User Has been Invalidated twice. ");
                            if (isStackInitdone) {
                                NativeInterface.getInstance().onPowerOff();
                                isStackInitdone = false;
                                isIMSServiceInitPrev = 0;
                                userUnauthorisedCount = 0;
                                setCurrentState(STATE_NONE);
                                SystemProperties.set("persist.sys.ims.reg", "false");
                            }
                            return;
                        }
                        String[] pcscfAddr = onImsPdnConnected();
                        setwhichDomainNow ("ISIM");
                        result = readISIMParameters();
                        // Keep a copy of the MSISDN based IMPU for the refresh registration
                        if (null != impuMsisdnBased) {
                            impuMsisdnBased_temp = impuMsisdnBased;
                        } else {
                            // Same "000000" placeholder that initialize uses for limited mode.
                            impuMsisdnBased_temp = "000000";
                        }
                        initialize_on_isim_refresh();
						NativeInterface.getInstance().register_on_sim_refresh(pcscfAddr, domain, impuMsisdnBased_temp, impuImsiBased, impi);
						// Puts the counter back to 1 so the next init() again chooses the refresh
						// path.
						isIMSServiceInitPrev = 1;
                    	break;
                    }
                    case EVENT_SMSOVERIPINDICATION: {
                    	// No action for this code.
                    	break;
                    }
                    case EVENT_IMSFW_RESTART: {
                        // At most five soft resets; example: the sixth timer expiry only logs,
                        // until resetMaxcount sets the count back to 0.
                        if (maxSoftReset < 5) {
                            ImsLog.m(this, "soft reset : " + maxSoftReset);
                            softReset();
                            maxSoftReset++;
                        } else {
                            ImsLog.m(this, "The count of softReset reached maximum");
                        }
                        break;
                       }
                    default: {
                        ImsLog.e(this,"Invalid event in IMSSerivicereceived");
                        break;
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }
            ImsLog.v(this, "-----------------------------------------------------------------------------");

        }

        /**
         * aTid and state are written by the alarm and phone-state cases before use; timeoutMessage
         * holds the latest restart message.
         */
        int aTid ;
        String [] pcscfAddr ;
        boolean response ;
        int state = 0 ;
        String regStatus = null ;
        Message timeoutMessage ;
    };

    /**
     * Names for logging; codes without a case, such as EVENT_IMSFW_RESTART (12), print as "INVALID
     * COMMAND".
     */
    public static String eventName(int type) {
        switch (type) {
            case EVENT_INIT :
                return "EVENT_INIT";
            case EVENT_REGISTER :
                return "EVENT_REGISTER";
            case EVENT_REGISTER_WITH_AUTHENTICATION :
                return "EVENT_REGISTER_WITH_AUTHENTICATION";
            case EVENT_DEREGISTER :
                return "EVENT_DEREGISTER";
            case EVENT_DEREGISTER_WITH_AUTHENTICATION :
                return "EVENT_DEREGISTER_WITH_AUTHENTICATION";
            case EVENT_POWER_OFF :
                return "EVENT_POWER_OFF";
            case EVENT_SMSOVERIPINDICATION:
                return "EVENT_SMSOVERIPINDICATION";
            case EVENT_SIM_REFRESH:
                return "EVENT_SIM_REFRESH";
            case EVENT_REGISTER_ON_ISIM_REFRESH:
                return "EVENT_REGISTER_ON_ISIM_REFRESH";
            case EVENT_DEREGISTER_DONE_TIMEOUT:
                return "EVENT_DEREGISTER_DONE_TIMEOUT";
            case EVENT_ALARM_EXPIRY_TIMEOUT:
                return "EVENT_ALARM_EXPIRY_TIMEOUT";
            case EVENT_PHONE_STATE:
    		return "EVENT_PHONE_STATE";
        }
        return "INVALID COMMAND";
    }


    /**
     * Reports the mobile data switch to the SMS interface whenever the secure setting changes.
     */
    private class MobileDataObserver extends ContentObserver {
        public MobileDataObserver() {
            super(new Handler());
        }

        public void register() {
            ContentResolver cr = mContext.getContentResolver();
            // Registers the outer field, which the constructor has already set to this same object
            // before calling register.
            cr.registerContentObserver(Settings.Secure.getUriFor("mobile_data"), false, mMobileDataObserver);
        }

        public void unRegister() {
            ContentResolver cr = mContext.getContentResolver();
            cr.unregisterContentObserver(mMobileDataObserver);
        }

        @Override
        public void onChange(boolean selfChange) {
            boolean enable = false;
            // A missing setting defaults to 1, which counts as enabled.
            enable = (Settings.Secure.getInt(mContext.getContentResolver(), "mobile_data",1) == 1);
            ImsSMSInterface imsSMSInterface = ImsSMSInterface.getInstance(mContext);
            ImsLog.v(this, "mobile data : " + enable);
            imsSMSInterface.setMobileDataOnOff(enable);
        }
    };

    /**
     * Gives ManagerHandler its own looper thread, named "IMSManager" by the constructor.
     */
    class ServiceSender implements Runnable {

        public ServiceSender() {
            ImsLog.m(this, "IMS ServiceSender");
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Looper.loop blocks for the thread's life; if it ever returned, a second
                    // Looper.prepare on this thread would throw and end up in the catch below.
                    Looper.prepare();
                    // Publishes the handler to the other threads; until this runs, mHandler is
                    // null.
                    mHandler = new ManagerHandler();
                    Looper.loop();
                }
            } catch (Throwable tr) {
                Log.e(LOG_TAG, "Uncaught exception", tr);
            }
        }
    }

}

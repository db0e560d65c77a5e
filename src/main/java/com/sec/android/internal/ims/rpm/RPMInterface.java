/*
 * Brings up the IMS network and starts IMS registration, on LTE or eHRPD only, from radio and
 * connectivity events. init stores the context and stub and registers two receivers and a phone
 * state listener; every callback dereferences those fields. When service is gained and IMS is
 * idle, callStartUsingNetworkFeatureForIMS requests the network and schedules retries on
 * startUsingnetworkHandler with a growing delay. A broadcast reporting the IMS network connected
 * triggers registration, and one reporting it lost cleans up and schedules a retry. pollingTime
 * and the pending retry message are shared by all these paths.
 */
package com.sec.android.internal.ims.rpm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.sec.android.ims.ImsLog;
import com.sec.android.internal.ims.IMSServiceStub;
import com.sec.android.internal.ims.external.NativeInterface;
import com.sec.android.internal.ims.sms.ImsSMSInterface;

import java.net.UnknownHostException;

public class RPMInterface
{

    /**
     * Lazily created by getInstance; all callers share this one object and its receivers.
     */
    private static RPMInterface rpmInterface = null;
    private ConnectivityBroadcastReceiver mReceiver;
    private IMSServiceStub imsServiceStub;
    TelephonyManager tmgr;

    private Context mContext;

    /**
     * Written only by onDataActivity on eHRPD, where it suppresses repeated handling of the same
     * direction.
     */
    static int currentPhoneState = 0;
    static NetworkInfo.State prevIMSPDNState = NetworkInfo.State.UNKNOWN;
    /**
     * Static guard that keeps the receivers and listener from being registered twice; it also
     * makes unregistering without a prior registration log and return.
     */
    private static boolean isregisteredforbroadcast = false;
    private ImsSMSInterface mIms;
    /**
     * Delay in milliseconds before the next network request retry. Each retry that fires adds 5000
     * before requesting again, and once it passes 15000 retrying stops. It is reset to 5000 when
     * registration is triggered, the IMS network drops, or the radio leaves LTE/eHRPD service.
     */
    private int pollingTime = 5000;

    public static final int EVENT_RETRY_IMS_PDN = 0x01;


    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that first calls
     * getInstance.
     */
    public Handler startUsingnetworkHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case EVENT_RETRY_IMS_PDN:
                        ImsLog.m(this, "EVENT_RETRY_IMS_PDN Trigger");
                        // Grows the delay before retrying. From 5000, retries are sent after 5000,
                        // 10000 and 15000 ms; the next firing makes it 20000, and the request then
                        // gives up.
                        pollingTime = pollingTime + 5000;
                        callStartUsingNetworkFeatureForIMS();
                        break;

                    default:
                        ImsLog.e(this, "Invalid event in startUsingnetworkHandler");
                        break;
                }
            }
        };

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            ImsLog.d(this, "ConnectivityBroadcastReceiver.onReceive() action: " + action);

            // Only connectivity changes are handled here; shutdown and airplane-mode events go to
            // mShutdownReceiver.
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                return;
            }

            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Events for any network type other than the IMS mobile network are logged and
            // ignored.
            if (null != networkInfo  && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE_IMS)
            {
                int radioTech = tmgr.getNetworkType();
                if (!networkInfo.isConnected())
                {
                    // Cleanup runs only if IMS was registering or registered, because otherwise
                    // there is no stack or framework state to clear.
                    boolean registate = getRegistate();
                    ImsLog.m(this,"   TYPE_MOBILE_IMS not connected, bail : registate value "+ registate);
                    if (registate)
                    {
                        // The native stack is told of the loss only after it has finished
                        // initialising.
                        if (IMSServiceStub.isStackInitdone)
                        {
                            //when IMS PDN Disconnected explicitly clean IMS Stack & framework IMS states
                            ImsLog.m(this, "cleaning IMS stack and framework states on IMS PDN disconnected");
                            NativeInterface.getInstance().onNetworkLossEvt();
                            imsServiceStub.clearIMSFW();
                        }
                        startUsingnetworkHandler.removeMessages(EVENT_RETRY_IMS_PDN);
                    }
                    // Resetting here means a retry started by this loss begins from the shortest
                    // delay. The handler adds 5000 first, so its first request goes out after 2100
                    // ms with pollingTime at 10000.
                    pollingTime = 5000;

                    // A network that is lost but still available can be requested again, so a
                    // retry is queued; any earlier one is cancelled first, leaving at most one
                    // pending.
                    if(!networkInfo.isConnected() &&  networkInfo.isAvailable())
                    {
                        if(radioTech == TelephonyManager.NETWORK_TYPE_LTE
                                || radioTech == TelephonyManager.NETWORK_TYPE_EHRPD)
                        {
                            ImsLog.m(this, "IMS PDN can be disconnected in LTE/EHRPD "
                            + "[ IMS registeration : " + imsServiceStub.isRegistered()
                            + " State of registration : " + imsServiceStub.getCurrentStatetoString() + " ]");

                            startUsingnetworkHandler.removeMessages(EVENT_RETRY_IMS_PDN);
                            Message msg = startUsingnetworkHandler.obtainMessage(EVENT_RETRY_IMS_PDN);
                            startUsingnetworkHandler.sendMessageDelayed(msg,2100);
                        }
                    }
                    return;
                }

                // When the IMS network is connected, registration starts directly, without another
                // network request, but only if the stub is neither registered nor registering.
                if (radioTech == TelephonyManager.NETWORK_TYPE_LTE || radioTech == TelephonyManager.NETWORK_TYPE_EHRPD)
                {
                    ImsLog.m(this, "[ IMS registeration : " + imsServiceStub.isRegistered()
                            + " State of registration : " + imsServiceStub.getCurrentStatetoString() + " ]");
                    if ( !imsServiceStub.isRegistered() && !imsServiceStub.isRegisterInProgress())
                    {
                        triggeringIMSRegistration();
                        pollingTime = 5000;
                    } else
                    {
                        ImsLog.e(this, "regi in progress");
                    }
                }
                else
                {
                    ImsLog.e(this, "No sufficient condition");
                }

            } else
            {
                ImsLog.v(this, "type is not TYPE_MOBILE_IMS, bail");
            }
        }

    }


    private RPMInterface()
    {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances; init is not covered
     * by this lock.
     */
    public synchronized static RPMInterface getInstance()
    {
        if (rpmInterface == null)
        {
            rpmInterface = new RPMInterface();
        }
        return rpmInterface;
    }

    /**
     * Must be called before any event can be handled. Calling it again replaces the context and
     * stub but skips re-registration while the static flag is set.
     */
    public void init(Context context, IMSServiceStub imsService)
    {
        ImsLog.d(this, "Init RPMInterface");
        mContext = context;
        imsServiceStub = imsService;
        registerForBroadcastEvents();
    }

    public void deinit()
    {
        unregisterForBroadcastEvents();
    }

    public void registerForBroadcastEvents()
    {
        if (isregisteredforbroadcast == true)
        {
            ImsLog.d(this, "Already Registered for broadcast");
            return;
        }
        try
        {
            mReceiver = new ConnectivityBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            IntentFilter shutdownintentFilter = new IntentFilter();
            shutdownintentFilter.addAction(Intent.ACTION_SHUTDOWN);
            shutdownintentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

            // Both receivers go on the application context so they are not tied to the lifetime of
            // the context passed in.
            mContext.getApplicationContext().registerReceiver(mShutdownReceiver, shutdownintentFilter);
            mContext.getApplicationContext().registerReceiver(mReceiver, intentFilter);
            ImsLog.d(this, "Registered for radio events with ConnectivityManager");

            // Set before the TelephonyManager calls. If an exception escapes those calls, it is
            // caught and logged below and the flag stays true.
            isregisteredforbroadcast = true;

            tmgr =  (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_ACTIVITY);
            // A later listen call replaces the event mask for the same listener, so data activity
            // plus service state is what stays in effect.
            tmgr.listen(mPhoneStateListener,
                    PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_SERVICE_STATE);

        } catch (ReceiverCallNotAllowedException rEx)
        {
            ImsLog.e(this, "ReceiverCallNotAllowedException ." + rEx.toString());
            rEx.printStackTrace();
        } catch (Exception e)
        {
            ImsLog.e(this, "Exception got..." + e.toString());
            e.printStackTrace();
        }
    }

    public void unregisterForBroadcastEvents()
    {
        if (isregisteredforbroadcast == false)
        {
            ImsLog.e(this, "Already Un-Registered for broadcast");
            return;
        }

        mContext.getApplicationContext().unregisterReceiver(mReceiver);
        mContext.getApplicationContext().unregisterReceiver(mShutdownReceiver);
        isregisteredforbroadcast = false;
        // Fetches TelephonyManager again into a local, then LISTEN_NONE stops all callbacks to
        // mPhoneStateListener.
        TelephonyManager tmgr =  (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void triggeringIMSRegistration()
    {
        ImsLog.m(this, "triggeringIMSRegistration");
        // Cancels any pending network request retry, since registration is now being attempted
        // directly.
        startUsingnetworkHandler.removeMessages(EVENT_RETRY_IMS_PDN);
        if ( !imsServiceStub.isRegistered())
        {
            int retry = 30;
            String pcscf_addr_str = null;
            try
            {
                ImsLog.d(this, "Go for registration");
                // Polls the P-CSCF system property up to 30 times with a 100 ms sleep before each
                // read. The calling thread can block for about 3 seconds, and that thread may be
                // the one handling broadcasts.
                while (retry-- > 0)
                {
                    Thread.sleep(100);
                    pcscf_addr_str = SystemProperties.get("net.rmnet0.ipv6.pcscf0");
                    if (pcscf_addr_str != null && pcscf_addr_str.length() > 0)
                    {
                        ImsLog.d(this, "IMS PDN -> CONNECTED pcscf address also found go ahead and register");
                        break;
                    }
                    ImsLog.e(this, "IMS PDN -> CONNECTED but pcscf address not found");
                }
                // If no address appeared in time, registration is abandoned and nothing is
                // rescheduled here.
                if (pcscf_addr_str == null || (pcscf_addr_str.length() == 0))
                {
                    ImsLog.e(this, "No valid PCSCF address's found for registration.");
                    return;
                }
                // One of these two stub calls declares UnknownHostException; if it is thrown,
                // registration is not completed and only a log line is written.
                String[] pcscf_addrs = imsServiceStub.onImsPdnConnected();
                imsServiceStub.register(pcscf_addrs);
            } catch (InterruptedException e)
            {
                ImsLog.e(this, "interrupted");
            } catch (UnknownHostException e)
            {
                ImsLog.e(this, "PCSCf null");
            }
        } else
        {
            ImsLog.d(this, "Already IMS registered.");
        }
    }

    private boolean getRegistate()
    {
        // True only for REG_INPROGRESS and REG_COMPLETE.
        if (imsServiceStub.getCurrentState() > IMSServiceStub.STATE_NONE
                && imsServiceStub.getCurrentState() < IMSServiceStub.DEREG_INPROGRESS)
        {
            return true;
        }
        return false;
    }

    /**
     * Asks ConnectivityManager for the IMS feature on the mobile network and acts on the returned
     * code. Codes not listed fall to the default, which only logs and schedules nothing.
     */
    private void callStartUsingNetworkFeatureForIMS()
    {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        int ret = cm.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                    "enableIMS");

        ImsLog.m(this, "startUsingNetworkFeature result : " + ret);
        switch (ret)
        {
            // APN already active
            case 0:

                ImsLog.d(this, "APN_ALREADY_ACTIVE and IMS PDN -> CONNECTED");
                // With the network already up, registration starts immediately and the retry delay
                // is reset.
                triggeringIMSRegistration();
                pollingTime = 5000;
                break;
            // APN not available or request failed
            case -1:
            case 2:
            case 3:
                // Failures are retried with the current delay until it exceeds 15000; after that,
                // pending retries are cleared and the delay resets to 5000.
                if (pollingTime <= 15000)
                {
                    ImsLog.m(this, "APN_TYPE_NOT_AVAILABLE");
                    Message msg = startUsingnetworkHandler.obtainMessage(EVENT_RETRY_IMS_PDN);
                    startUsingnetworkHandler.sendMessageDelayed(msg, pollingTime);
                }
                else
                {
                    ImsLog.e(this, "startUsingNetworkFeature was failed 3 times");
                    startUsingnetworkHandler.removeMessages(EVENT_RETRY_IMS_PDN);
                    pollingTime = 5000;
                }
                break;
            // APN request started
            case 1:
                // A started request is polled the same way. Each retry re-issues the request, and
                // a later return of 0 leads to registration.
                if (pollingTime <= 15000)
                {
                    ImsLog.d(this, "APN_REQUEST_STARTED");
                    Message msg = startUsingnetworkHandler.obtainMessage(EVENT_RETRY_IMS_PDN);
                    startUsingnetworkHandler.sendMessageDelayed(msg, pollingTime);
                }
                else
                {
                    ImsLog.e(this, "startUsingNetworkFeature was failed 3 times");
                    startUsingnetworkHandler.removeMessages(EVENT_RETRY_IMS_PDN);
                    pollingTime = 5000;
                }
                break;
            default:
                ImsLog.m(this, "Unknown Error ");
        }

    }

    private BroadcastReceiver mShutdownReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only shutdown triggers deregistration. Airplane-mode broadcasts reach this receiver
            // too but take no action.
            if (action.equals(Intent.ACTION_SHUTDOWN))
            {
                ImsLog.m(this, "mShutdownReceiver - ACTION_SHUTDOWN intent received! Try De-rergistering IMS now. ");
                ImsSMSInterface.getInstance(mContext).unregisterImsOnImsPdnDetach();
            }
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener()
    {
        // Reads the network type from tmgr, which registerForBroadcastEvents sets before starting
        // the listener.
        public void onDataActivity(int direction)
        {
                ImsLog.v(this, "dataactivity : " + direction);
                int datatype = tmgr.getNetworkType();

                if (datatype == TelephonyManager.NETWORK_TYPE_EHRPD)
                {
                    if (currentPhoneState == direction)
                    {
                        return;
                    }
                    currentPhoneState = direction;
                }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {
            ImsLog.m(this, " onServiceStateChanged -> RadioTechnology: "
                    + serviceState.getRilDataRadioTechnology() + " state : " + serviceState.getState()
                    + " [ IMS registeration : " + imsServiceStub.isRegistered()
                    + " State of registration : " + imsServiceStub.getCurrentStatetoString() + " ]");
            // Leaving LTE/eHRPD cancels any pending retry and resets the delay, so a later return
            // to service starts fresh.
            if ((serviceState.getRilDataRadioTechnology() != TelephonyManager.NETWORK_TYPE_LTE)
                    && (serviceState.getRilDataRadioTechnology() != TelephonyManager.NETWORK_TYPE_EHRPD))
            {
                ImsLog.d(this, "None - LTE/EHRPD");
                ImsLog.d(this, "Remvoing IMS APN request retry event,resetting polling timer to initial 5sec value");
                startUsingnetworkHandler.removeMessages(EVENT_RETRY_IMS_PDN);
                pollingTime = 5000;
            }else
            {
                if(serviceState.getState() == ServiceState.STATE_IN_SERVICE)
                {
                    // Only an idle stub starts a new network request. Resetting the delay and
                    // cancelling the old retry first keeps just one retry chain running.
                    if ( !imsServiceStub.isRegistered()&& !imsServiceStub.isRegisterInProgress())
                    {
                        pollingTime = 5000;
                        startUsingnetworkHandler.removeMessages(EVENT_RETRY_IMS_PDN);
                        callStartUsingNetworkFeatureForIMS();
                    } else
                    {
                        ImsLog.d(this, "LTE/EHRPD is In Service");
                    }
                }else
                {
                    ImsLog.d(this, "LTE/EHPRD OUT OF SERVICE");
                    ImsLog.d(this, "Remvoing IMS APN request retry event,resetting polling timer to initial 5sec value");
                    // Losing service on LTE/eHRPD stops retries in the same way as leaving those
                    // technologies.
                    startUsingnetworkHandler.removeMessages(EVENT_RETRY_IMS_PDN);
                    pollingTime = 5000;
                }
            }
        }
    };
}

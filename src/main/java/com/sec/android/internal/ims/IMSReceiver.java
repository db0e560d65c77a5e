/*
 * Reacts to two system broadcasts by starting IMS work, but only when the persistent property
 * persist.radio.imsregrequired reads "1". On boot it starts the IMS service by its action string.
 * On a SIM state change whose "ss" extra is "LOADED", it initialises the IMSServiceStub singleton
 * with the number carried in the "reason" extra. Any other property value, including the default
 * "0" used when the property is unset, only logs.
 */
package com.sec.android.internal.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemProperties;

import com.sec.android.ims.ImsLog;

public class IMSReceiver extends BroadcastReceiver {
	
	private static final String LOG_TAG = "IMSReceiver";
	public static final String INTENT_KEY_LOCKED_REASON = "reason";
	static NetworkInfo.State prevIMSPDNState = NetworkInfo.State.UNKNOWN;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			ImsLog.m(this, ">>>> BROADCAST Event - ACTION_BOOT_COMPLETED");
			// The property is read again on every broadcast, so a changed value applies from the
			// next event on.
			String isRegistrationSupportReq = SystemProperties.get("persist.radio.imsregrequired", "0");
			if( isRegistrationSupportReq != null && isRegistrationSupportReq.equals("1") )
			{
				ImsLog.m(this, "ACTION_BOOT_COMPLETED -> isRegistrationSupportReq: "+ isRegistrationSupportReq+ " Trigget for IMS registration");
				this.startIMSService(context);
			}
			else
			{
				ImsLog.m(this, "ACTION_BOOT_COMPLETED-> isRegistrationSupportReq: "+ isRegistrationSupportReq+ " DO not trigget for IMS registration");
			}

		}
		else if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) 
		{
			String MSISDN = null;
			// Events whose "ss" extra is absent or anything other than "LOADED" fall through with
			// no action.
			String key = intent.getStringExtra("ss");
			/*
			 * Once the SIM is loaded, the MSISDN is taken from the "reason" extra
			 */
			if ("LOADED".equals(key)) {
				
				Bundle data = intent.getExtras();
				// The number is looked up under INTENT_KEY_LOCKED_REASON; Bundle.getString returns
				// null when that key is missing, and that null is what init then receives.
				MSISDN = data.getString(INTENT_KEY_LOCKED_REASON);
				ImsLog.m(this,"ACTION_SIM_STATE_CHANGED : SIM is ready. MSISDN:" + MSISDN);
				String isRegistrationSupportReq = SystemProperties.get("persist.radio.imsregrequired", "0");
				if( isRegistrationSupportReq != null && isRegistrationSupportReq.equals("1") )
				{
					ImsLog.d(this, "ACTION_SIM_STATE_CHANGED-> isRegistrationSupportReq: "+ isRegistrationSupportReq+ " Trigget for IMS registration");
					
					IMSServiceStub.getInstance(context).init(MSISDN);
				}
				else
				{
					ImsLog.d(this, "ACTION_SIM_STATE_CHANGED-> isRegistrationSupportReq: "+ isRegistrationSupportReq+ " DO not trigget for IMS registration");
				}
			}
		} 


	}
	
	/*
	 * Starts the IMS Service on device boot up
	 */
	private void startIMSService(Context context) {
		// The service is addressed only by action string, as an implicit intent.
		Intent imsService = new Intent(
				"com.sec.android.internal.ims.IMSService");
		context.startService(imsService);
	}

}

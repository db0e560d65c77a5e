/*
 * Keeps raw SMS messages in a FIFO queue and writes them to the USIM one at a time. The message at
 * the head is the one being written, and onSavingSmsToUSIMDone removes it and starts the next. A
 * service-centre address from onSCAdressReceived goes into a static field.
 */
package com.sec.android.internal.ims.sms.SMS3GPP.storage;

import android.content.Context;

import com.sec.android.ims.ImsLog;

import java.util.ArrayList;

public class SmsUSIMInterfaceManager {

	private static String LOG_TAG = "SmsUSIMInterfaceManager";
	public static String SCAddress;
	private Context mContext;
	private static SmsUSIMInterfaceManager mSmsUSIMInterfaceManager = null;
	private ArrayList<byte[]> mSmsUSIMQueue = new ArrayList<byte[]>();

	public SmsUSIMInterfaceManager(Context context) {
		this.mContext = context;
	}
	
	/**
	 * The context is used only on the first call; later calls return the same instance.
	 */
	public static synchronized SmsUSIMInterfaceManager getInstance(Context context){
		ImsLog.v(LOG_TAG, "Entering SmsUSIMInterfaceManager getInstance()");
		if(mSmsUSIMInterfaceManager == null){
			mSmsUSIMInterfaceManager = new SmsUSIMInterfaceManager(context);
		}
		return mSmsUSIMInterfaceManager;
	}
	
	public void addMessageToSave(byte[] smsMessage) {
		synchronized(mSmsUSIMQueue){
			mSmsUSIMQueue.add(smsMessage);
			// A size of 1 means no write was in flight, so this write starts now; otherwise it
			// waits for the completion callback.
			if(mSmsUSIMQueue.size() == 1){				
				writeSmsToUSIM(smsMessage);
			}
		}
	}
	
	public void writeSmsToUSIM(byte[] SmsMessage) {
		// TO be implemented
	}
	
	public void onSavingSmsToUSIMDone(byte[] result) {
		
		 // This only logs, and the queue still advances when result[0] is not 1.
		 if(result[0] == 1){
			 ImsLog.v(LOG_TAG,"Previous message is successfully saved to USIM");
		 }
		 
		synchronized(mSmsUSIMQueue){
			// Drop the message whose write just finished, then start the next queued one
			if(mSmsUSIMQueue.size() > 0){
				mSmsUSIMQueue.remove(0);
			}
			if(mSmsUSIMQueue.size() > 0){
				byte[] nextsm = mSmsUSIMQueue.get(0);
				writeSmsToUSIM(nextsm);
			}
		}
	}
	
	public void requestForSCAdress() {
	}
	
	public void onSCAdressReceived(String SCAdress){
		// The field is static, so every instance shares this address.
		SmsUSIMInterfaceManager.SCAddress = SCAdress;
	}
}

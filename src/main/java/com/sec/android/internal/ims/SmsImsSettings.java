/*
 * Serves read and write requests for IMS SMS settings that arrive as byte arrays. Each request's
 * numeric setting id is mapped to a setting key, which is read or updated through the
 * IMSServiceStub singleton; the answer is a byte array posted as a message to the SmsImsDispatcher
 * handler. Read requests pass through a shared queue: addReadRequest appends, and
 * processNextReadRequest, called after each request is answered or dropped, removes the head and
 * processes what follows. Write requests are handled at once. Port numbers are byte-swapped in
 * both directions.
 */
package com.sec.android.internal.ims;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.android.internal.telephony.uicc.IccUtils;
import com.sec.android.ims.ImsLog;
import com.sec.android.internal.ims.sms.SmsImsDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SmsImsSettings {
	

	/**
	 * Write responses that are sent hold mode, setting id, result and a trailing zero.
	 */
	public static final int WRITE_RESPONSE_LENGTH = 4;
	/**
	 * Ids 1 to 11 arrive in byte 1 of a request; getSettingName maps each one to the key used with
	 * IMSServiceStub.
	 */
	public static final int TEST_MODE_ID = 1;

	public static final int PCSCF_PORT_NO_ID = 2;

	public static final int PCSCF_FQDN_ID = 3;

	public static final int TIMER_T1_ID = 4;

	public static final int TIMER_T2_ID = 5;
	public static final int TIMER_TF_ID = 6;

	public static final int IMSPU_DOMAIN_ID = 7;

	public static final int HOME_DOMAIN_ID = 8;

	public static final int SMS_FORMAT_ID = 9;

	public static final int WRITE_TO_UICC_ID = 10;

	public static final int SMS_OVER_IP_INDI_ID = 11;

	/**
	 * Value-length bytes written in read responses for one-byte and four-byte values.
	 */
	public static final int PARAM_LENGTH_1BYTE = 1;

	public static final int PARAM_LENGTH_4BYTES = 4;
	
	private static String LOG_TAG = "SmsImsSettings";
	private Context mContext;
	private static SmsImsSettings mSmsImsSettings = null;

	/**
	 * Pending read requests, with the head being the one in progress; only processNextReadRequest
	 * removes entries. Access is guarded by synchronizing on the vector itself.
	 */
	private Vector<byte[]> requestQueue = new Vector<byte[]>();
	/**
	 * While false, addReadRequest processes a new request directly instead of leaving it for
	 * processNextReadRequest.
	 */
	private boolean isRequestBeingProcessed = false;
	
	private IMSServiceStub mImsServiceStub;
	
	
	/**
	 * Constructor
	 */
	public SmsImsSettings(Context context) {
		mContext = context;

	}
	
	/**
	 * Returns sms default instance
	 */
	public static synchronized SmsImsSettings getInstance(Context context) {
		ImsLog.v(LOG_TAG, "Entering SmsImsSettings getInstance()");
		
		if (mSmsImsSettings == null) {
		
			mSmsImsSettings = new SmsImsSettings(context);
		}
	
		return mSmsImsSettings;
		
	}
	
	 /**
	  * Returns the stored key for ids 1 to 11 and null for any other id, which both request
	  * handlers treat as unknown.
	  */
	 public String getSettingName(int id)
	 {
		 String settingName = null;
		 
		 switch(id)
		 {
		 	case TEST_MODE_ID:
		 		settingName = "imstestmode";
		 		break;
		 	case PCSCF_PORT_NO_ID:
		 		settingName = "pcscfportno";
		 		break;
		 	case PCSCF_FQDN_ID:
		 		settingName = "pcscfqdn";
		 		break;
		 	case TIMER_T1_ID:
		 		settingName = "SipT1Timer";
		 		break;
		 	case TIMER_T2_ID:
		 		settingName = "SipT2Timer";
		 		break;
		 	case TIMER_TF_ID:
		 		settingName = "SipTFTimer";
		 		break;
		 	case IMSPU_DOMAIN_ID:
		 		settingName = "impudomain";
		 		break;
		 	case HOME_DOMAIN_ID:
		 		settingName = "HomeDomainName";
		 		break;
		 	case SMS_FORMAT_ID:
		 		settingName = "smsformat";
		 		break;
		 	case WRITE_TO_UICC_ID:
		 		settingName = "sms_storage_to_uicc";
		 		break;
		 	case SMS_OVER_IP_INDI_ID:
		 		settingName = "IsSmsOverIms";
		 		break;
		 	
		 }
		return settingName;
		 
	 }
	 
	
	// entry point for ims settings request
	public void addReadRequest(byte[] dataArr) {

		synchronized (requestQueue) {
			requestQueue.add(dataArr);
		}
		// The request stays in the queue while it is processed directly, so the
		// processNextReadRequest call at the end of processing removes it.
		if (isRequestBeingProcessed == false) 
		{
				Log.d(LOG_TAG,"Empty requestQueue now,calling read api");
				parseIsimReadRequestAndSendResponse(dataArr);
		}
	}
	
	/**
	 * Removes the finished head, then processes the new head if there is one. The processing runs
	 * while the queue lock is held and itself calls back here, so the re-entrant monitor lets a
	 * backlog drain recursively. Example: with queue [A, B], after A is answered this removes A
	 * and processes B, and B's call removes B and finds the queue empty.
	 */
	public void processNextReadRequest()
	{
		byte[] dataArr = null;
		synchronized( requestQueue)
		{
			
			if(requestQueue.size() > 0)
			{
			    // Clearing the flag lets a later addReadRequest start processing at once when
			    // nothing is left.
			    isRequestBeingProcessed = false;
				requestQueue.remove(0);
			}
			else
			{
				Log.d(LOG_TAG,"Empty requestQueue");
			}
			
			if(requestQueue.size() > 0)
			{
				dataArr = requestQueue.get(0);
				isRequestBeingProcessed = true;
				parseIsimReadRequestAndSendResponse(dataArr);
			}
			
		}
	}
	
	/*
    * Request layout:
    * byte 0	mode,    1: read 2: write
    * byte 1	setting id
    */
	public void parseIsimReadRequestAndSendResponse(byte[] dataArr)
	{
		//parsing mode; for read mode, query the setting and send a response with mode 1.
		String value = null;
		int index = 0;
		
		// The mode byte is signed; any mode other than 1 is dropped with no response, and the
		// next queued request is taken up.
		int mode = dataArr[index++];
		
		if( mode != 1)
		{
			Log.d(LOG_TAG,"it's not the read request mode ");
			processNextReadRequest();
			return;
		}
		// The id byte is signed, so bytes 0x80 to 0xFF become negative ids with no setting key.
		int setting_id = dataArr[index++];		//  parsing the setting id
		Log.d(LOG_TAG,"id :" + setting_id);
		
		
		try {
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			String setting_name = getSettingName(setting_id);
			
			// An unknown id returns before anything is written, so no response is sent for it;
			// the next queued request is taken up.
			if(setting_name == null)
			{
				Log.d(LOG_TAG,"unknow id ");
				processNextReadRequest();
				return ;
			}
			
			
			// A successful response is mode 1, id, result 1, a length byte, then the value bytes.
			// A failed read ends right after mode, id and result 0.
			dos.write(0x01);   // read mode
			dos.write(setting_id);   // setting id

			// A null result means the read failed; any other result is cast to String.
			value = (String)IMSServiceStub.getInstance(null).readSmsSetting(setting_name);

			if( value != null)   // condition of successful read
			{
				int success_result_mode = 1;   // 1: success     0: fail.
				Log.d(LOG_TAG,"value read for  "+ setting_name +" :" + value);
				
				switch(setting_id)
				{
				case TEST_MODE_ID:				// boolean ; if the test mode is true
					dos.write(success_result_mode);
					dos.write(PARAM_LENGTH_1BYTE);
					if(value.equals("true"))
						dos.write(0x01);
					else
						dos.write(0x00);
					break;
				case PCSCF_PORT_NO_ID:			//	int  to bytes
					dos.write(success_result_mode);
					dos.write(PARAM_LENGTH_4BYTES);
					// The decimal text is byte-swapped before writeInt, which writes big-endian,
					// so the bytes go out least significant first. Example: port 5060 (0x000013C4)
					// is sent as C4 13 00 00.
					int intvalue = Integer.valueOf(value);
					int converted_value = convert_little_endian_TO_big_endian_or_vice_versa(intvalue);
					dos.writeInt(converted_value);
					break;
				case PCSCF_FQDN_ID:  		// String to bytes
				case IMSPU_DOMAIN_ID:        // string 
				case HOME_DOMAIN_ID:
					dos.write(success_result_mode);
					// The length byte is the string's char count, and write keeps only its low
					// eight bits.
					dos.write(value.length());
					dos.write(value.getBytes());
					break;
				case TIMER_T1_ID:            // 0 to 255 1 byte of cell type integer
				case TIMER_T2_ID:
				case TIMER_TF_ID:
					dos.write(success_result_mode);
					dos.write(PARAM_LENGTH_1BYTE);
					// write keeps only the low eight bits, so for example "300" is sent as 44.
					dos.write(Integer.valueOf(value));
					break;
				case SMS_FORMAT_ID:            // write here 3gpp => 01,3gpp2=>00
					dos.write(success_result_mode);
					dos.write(PARAM_LENGTH_1BYTE);
					// Any stored format other than "3gpp2" is reported as 1.
					if(value.equals("3gpp2"))
						dos.write(0x00);
					else
						dos.write(0x01);
					break;
				case WRITE_TO_UICC_ID:            // write here 00:01
				case SMS_OVER_IP_INDI_ID:
					dos.write(success_result_mode);
					dos.write(PARAM_LENGTH_1BYTE);
					if(value.equals("true"))
						dos.write(0x01);
					else
						dos.write(0x00);
					break;

				default :   // unknown setting id
					Log.d(LOG_TAG,"unknow setting id ");
					success_result_mode =0;
					dos.write(success_result_mode);     // indicating setting id is wrong.	
					
				
				}		
				
			}
			else  
			{
				dos.write(0x00);     // indicating the read failed.

			}
			Log.d(LOG_TAG,"read response data "+IccUtils.bytesToHexString(baos.toByteArray()));
			
			  // The response is posted before the next queued request is started.
			  Message msg = SmsImsDispatcher.getInstance(mContext).obtainMessage(
					  	  SmsImsDispatcher.EVENT_SEND_IMS_SETTING_READ_REQUEST_RESPONSE,
		                  baos.toByteArray());
			  msg.sendToTarget();
			  
			  processNextReadRequest();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Request layout: byte 0 mode, byte 1 setting id, byte 2 value length, then the value bytes.
	 */
	public void writeImsSettingRequest(byte[] data)
	{
		int settingId =0;
		byte[] writeResponse = new byte[WRITE_RESPONSE_LENGTH]; 
		int i = 0;
		String value = null;
		
		try {
			
	
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// DataInputStream.read returns -1 at end of data. A mode other than 2 is only logged;
			// the request is still processed and the mode is echoed back.
			int mode = dis.read();
			writeResponse[i++] = (byte)mode;
			if(mode != 2)
			{
				Log.d(LOG_TAG," Request is not in write mode ");
			}
			
			settingId = dis.read();
			
			writeResponse[i++] = (byte)settingId;
			
			String setting_name = getSettingName(settingId);
			Log.d(LOG_TAG,"setting name  : "+setting_name );
			
			int writesuccess = 0;
			int valueLength = dis.read();
			
			// A length of 0, or -1 when the array ends before byte 2, is answered at once with
			// result 0.
			if(valueLength < 1)
			{
				Log.d(LOG_TAG,"invalid setting name ");
				writeResponse[i++] = 0;
				writeResponse[i++] = 0;
				Message msg = SmsImsDispatcher.getInstance(mContext).obtainMessage(
	                     SmsImsDispatcher.EVENT_SEND_IMS_SETTINGS_WRITE_REQUEST_RESPONSE,
	                     writeResponse);
	            msg.sendToTarget();
				return;
			}
			
			if(settingId == PCSCF_PORT_NO_ID)   // the port number needs 4 bytes
			{
				// A port write with length under 4 returns without sending any response.
				if(valueLength < 4)
				{
					return ;
				}
			}
			
			
			
			switch (settingId)
			{
			case  TEST_MODE_ID:            		// boolean ; if the test mode is true
				int updatevalue = dis.read();
				if(updatevalue == 0x01)
					value = "true";
				else
					value = "false";
				break;
			case PCSCF_PORT_NO_ID:               // int
				// This undoes the read-side conversion: bytes C4 13 00 00 read big-endian give
				// 0xC4130000, which swaps back to 5060.
				int portValue = dis.readInt();
				int converted_value = convert_little_endian_TO_big_endian_or_vice_versa(portValue); 
				value = Integer.toString(converted_value);
				break;

			case PCSCF_FQDN_ID: 
			case IMSPU_DOMAIN_ID:               // String to bytes
			case HOME_DOMAIN_ID:                // string
				byte[] temp= new byte[valueLength]; 
				// Reads up to valueLength bytes; new String decodes them with the platform default
				// charset.
				dis.read(temp,0,valueLength);
				if(temp != null)
				{
					value = new String(temp);
				}
				else
					Log.d(LOG_TAG,"can not update bull value of setting "+ setting_name);
				break;

			case TIMER_T1_ID:                   // 0 to 255 1 byte of cell type integer TIMER_T2_ID and TIMER_TF_ID
			case TIMER_T2_ID:
			case TIMER_TF_ID:
				// The byte is read unsigned, so 0xFF becomes "255".
				int timerValue = dis.read();
				value = Integer.toString(timerValue);
				break;

			case SMS_FORMAT_ID:                // write here 00->3gpp2, otherwise 3gpp
				int formatValue = dis.read();
				// Only 0x00 selects "3gpp2"; any other byte, including -1 at end of data, gives
				// "3gpp".
				if(formatValue == 0x00)
					value ="3gpp2";
				else
					value ="3gpp";
				break;

			case WRITE_TO_UICC_ID:                // write here boolean
			case SMS_OVER_IP_INDI_ID:
				int flagValue = dis.read();
				if(flagValue == 0x01)
					value = "true";
				else
					value = "false";
				break;

			default:
				Log.d(LOG_TAG,"unknown id ");
				break;
			}
			
			Log.d(LOG_TAG,"setting value to be updated : "+value);
					
			// An unknown id updates nothing and is answered with result 0. Otherwise the result is
			// set to 1 once updateSmsSetting returns; an IOException instead ends the call without
			// any response.
			if(setting_name != null)
			{
				IMSServiceStub.getInstance(null).updateSmsSetting(mContext, setting_name, value);   //updatating the setting value
				writesuccess = 1;
			}
			
			writeResponse[i++] = (byte)writesuccess;
			// The trailing zero fills the fourth response byte.
			writeResponse[i++] = 0;
			Message msg = SmsImsDispatcher.getInstance(mContext).obtainMessage(
                    SmsImsDispatcher.EVENT_SEND_IMS_SETTINGS_WRITE_REQUEST_RESPONSE, writeResponse);
			msg.sendToTarget();
			
		} catch (IOException e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reverses the byte order of a 32-bit int, so applying it twice returns the input; for example
	 * 0x000013C4 becomes 0xC4130000. Masking the >> 24 result with 0xff keeps sign extension from
	 * leaking into the low byte.
	 */
	public int convert_little_endian_TO_big_endian_or_vice_versa(int le)
	{
	    return ( ((le & 0xff) << 24) | ((le & 0xff00) << 8) | ((le & 0xff0000) >> 8) | ((le >> 24) & 0xff) );
	}

}

/*
 * Bridges an IMS stack and the radio layer over the local socket "imsd" in the abstract namespace.
 * A receiver thread connects, reconnects after every drop, and reads length-prefixed messages. It
 * parses each message with IPCMessage and, by sub command, hands the payload to the
 * SmsImsDispatcher handler, often after sending a general response back. Outgoing requests are
 * built by the toRIL methods through IPCMessage and queued on a sender handler thread, which
 * writes them to the socket. The static mSocket is shared state: the receiver sets it on connect
 * and clears it on disconnect, and the sender drops anything it handles while it is null.
 */
package com.sec.android.ims;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Registrant;
import android.provider.Settings;
import android.util.Log;

import com.android.internal.telephony.uicc.IccUtils;
import com.sec.android.internal.ims.sms.SmsImsDispatcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each instance starts its own sender and receiver threads in the constructor, and no member of
 * the class stops them.
 */
public class IIL implements IMSCommandsInterface {

	static final int EVENT_SEND = 1;

	public static final String LOG_TAG = "IIL";

	static final String SOCKET_NAME_IMS = "imsd";
	static final int SOCKET_PORT = 7467;
	/**
	 * Bounds both the receive buffer and the size of any outgoing message; a larger outgoing array
	 * is logged and dropped by the sender.
	 */
	static final int RIL_MAX_COMMAND_BYTES = (8 * 1024);

	/**
	 * Wait between failed connection attempts, so the receiver retries about every four seconds
	 * until the socket can be reached.
	 */
	static final int SOCKET_OPEN_RETRY_MILLIS = 4 * 1000;

	public static final String SOCKET_NAME_IIL = "rilimsd";

	private Context mContext;
	private Registrant mMOSmsRegistrant;
	private Registrant mMTSmsAckRegistrant;
	private Registrant mImsPdnDisconnectRegistrant;

	IPCMessage ipcMessage;
	HandlerThread mSenderThread;
	IILSender mSender;
	IILReceiver mReceiver;
	Thread mReceiverThread;
	PowerManager.WakeLock mWakeLock;
	int mRequestMessagesPending;
	int mRequestMessagesWaiting;
	/**
	 * Static, so every IIL instance sees the same socket; it is non-null only while a receiver
	 * holds a live connection, and both the receiver and sender threads read it.
	 */
	private static LocalSocket mSocket;

	/**
	 * The sender is created before the receiver starts, so mSender exists before any received
	 * message triggers a reply through send.
	 */
	public IIL(Context context) {

		ImsLog.m(this, "Instantiaing IIL ");
		mContext = context;
		ipcMessage = new IPCMessage();
		mRequestMessagesPending = 0;

		mSenderThread = new HandlerThread("IILSender");
		mSenderThread.start();

		// getLooper blocks until the HandlerThread has prepared its looper, so the sender handler
		// is bound to a running thread.
		Looper looper = mSenderThread.getLooper();
		mSender = new IILSender(looper);

		mReceiver = new IILReceiver();
		mReceiverThread = new Thread(mReceiver, "IILReceiver");
		mReceiverThread.start();
	}

	public boolean isIILtoRILAlive() {
		// True only between a successful connect and the next disconnect; a message queued now can
		// still be dropped if the connection closes before the sender handles it.
		return (mSocket != null);
	}

	private void processUnsolicited(byte ipc) {

	}

	private void processSolicited(byte ipc) {

	}

	/**
	 * Queues the bytes rather than writing them, so callers on any thread return at once and all
	 * writes happen in posting order on the single sender thread.
	 */
	private void send(byte[] data) {
		Message msg;

		msg = mSender.obtainMessage(EVENT_SEND, data);
		msg.sendToTarget();
	}

	public void setOnMO3GPP2SMS(Handler h, int what, Object obj) {

		// Replaces any registrant set before, so only the latest handler is kept; the other two
		// setters below behave the same way.
		mMOSmsRegistrant = new Registrant(h, what, obj);
	}

	public void setOnMT3GPP2SMSAck(Handler h, int what, Object obj) {

		mMTSmsAckRegistrant = new Registrant(h, what, obj);
	}

	public void setOnImsPdnDisconnect(Handler h, int what, Object obj) {

		mImsPdnDisconnectRegistrant = new Registrant(h, what, obj);
	}

	public void setOnISIMResponce(Handler h, int what, Object obj) {

	}

	static final int DIR_PDA_TO_MODEM = 0;
	static final int DIR_MODEM_TO_PDA = 1;

	static final int RESPONSE_SOLICITED = 0;
	static final int RESPONSE_UNSOLICITED = 1;

	static final int IPC_VERSION_3_0 = 1;
	static final int IPC_VERSION_4_0 = 2;
	static final int IPC_VERSION_4_1 = 3;

	/**
	 * Runs on the receiver thread for each complete message; messageLength is the value
	 * readIPCMessage returned, which counts the two length bytes.
	 */
	private void processResponse(byte[] data, int messageLength) {

		ImsLog.v(this, "Entering IIL processResponse : (" + messageLength + ")");
		IPCMessage ipcmsg = IPCMessage.parseIPCMessage(data, messageLength);
		ImsLog.v(this, "In processResponse ->received data from secril " + IccUtils.bytesToHexString(data));

		if (ipcmsg.ipcPayload == null) {
			/*
			 * received one of the unsolicited message from RIL which doesn't
			 * contain any payload but need to send look for unsolicited request
			 * received and send response to RIL
			 */
			ImsLog.e(this, "Payload received is null, Return from here ");

			// A payload-less message with sub command 1 or 17 still expects an answer, so a
			// failure response of the matching kind is sent; any other sub command is dropped
			// without reply.
			if (ipcmsg.subCmd == 1) {
				toRILGeneralResponse(false);
			} else if (ipcmsg.subCmd == 17) {
				toRILGeneralResponseDeliverReport(false);
			}
			return;
		}
		ImsLog.m(this, "SUB CMD : " + IPCMessage.notiToString(ipcmsg.subCmd));
		// hand the payload to the SMS dispatcher according to the sub command
		switch (ipcmsg.subCmd) {
		// Sub commands 1 and 16 are handled alike: success is reported first, then the payload
		// goes to the stack as a mobile originated SMS.
		case 1:
			toRILGeneralResponse(true);
			Message newsms = SmsImsDispatcher.getInstance(mContext).obtainMessage(
					SmsImsDispatcher.EVENT_SEND_MO_SMS_TO_STACK, ipcmsg.ipcPayload);
			SmsImsDispatcher.getInstance(mContext).sendMessage(newsms);
			return;
		case 4: {
			// The first payload byte picks the request kind: 1 means read, and any other value,
			// such as 0 or 2, means write.
			int modeget = ipcmsg.ipcPayload[0];
			ImsLog.m(this, " mode :" + modeget);

			if (modeget == 1) {
				Message readRequest = SmsImsDispatcher.getInstance(mContext).obtainMessage(
						SmsImsDispatcher.EVENT_SEND_IMS_SETTING_READ_REQUEST, ipcmsg.ipcPayload);
				SmsImsDispatcher.getInstance(mContext).sendMessage(readRequest);

			} else {
				Message writeRequest = SmsImsDispatcher.getInstance(mContext).obtainMessage(
						SmsImsDispatcher.EVENT_SEND_IMS_SETTINGS_WRITE_REQUEST, ipcmsg.ipcPayload);
				SmsImsDispatcher.getInstance(mContext).sendMessage(writeRequest);
			}
			// A settings request gets the general response too, but is no SMS to send.
			toRILGeneralResponse(true);
			return;
		}
		case 16:
			toRILGeneralResponse(true);
			Message msg = SmsImsDispatcher.getInstance(mContext).obtainMessage(
					SmsImsDispatcher.EVENT_SEND_MO_SMS_TO_STACK, ipcmsg.ipcPayload);
			SmsImsDispatcher.getInstance(mContext).sendMessage(msg);
			return;
		// Sub commands 6 and 13 get no response from this side; only the dispatcher is told.
		case 6:
			// Sending Message to SMSIMSDispatcher
			Message pdnDisconnect = SmsImsDispatcher.getInstance(mContext).obtainMessage(
					SmsImsDispatcher.EVENT_SEND_DEREGISTER_IMS, ipcmsg.ipcPayload);
			SmsImsDispatcher.getInstance(mContext).sendMessage(pdnDisconnect);
			return;
		case 7:
			// An ISIM message is forwarded only for command type 2; any other type is dropped
			// without a reply.
			if (ipcmsg.cmdType == 2) {
				// Sending Message to SMSIMSDispatcher
				Message isimResponse = SmsImsDispatcher.getInstance(mContext).obtainMessage(
						SmsImsDispatcher.EVENT_SEND_ISIM_RESPONSE_TO_STACK, ipcmsg.ipcPayload);
				SmsImsDispatcher.getInstance(mContext).sendMessage(isimResponse);
			}
			return;
		case 13:
			Message ack_msg = SmsImsDispatcher.getInstance(mContext).obtainMessage(
					SmsImsDispatcher.EVENT_SEND_LAST_INCOMINS_SMS_ACK_TO_STACK, ipcmsg.ipcPayload);
			SmsImsDispatcher.getInstance(mContext).sendMessage(ack_msg);
			return;
		case 17:
			// The deliver report response goes out before the dispatcher sees the acknowledgement.
			toRILGeneralResponseDeliverReport(true);
			Message deliver = SmsImsDispatcher.getInstance(mContext).obtainMessage(
					SmsImsDispatcher.EVENT_SEND_MT_3GPP_SMS_ACK, ipcmsg.ipcPayload);
			SmsImsDispatcher.getInstance(mContext).sendMessage(deliver);
			return;
		default:
			Log.e(LOG_TAG, "Invalid command received from ril");
			return;
		}

	}

	/**
	 * Reads one message into buffer and returns its total length including the two length bytes,
	 * or -1 on end of stream or a length below 2 or above the buffer size. The body is read from
	 * offset 0, overwriting the length bytes, so on return buffer holds only the messageLength - 2
	 * body bytes.
	 */
	private static int readIPCMessage(InputStream is, byte[] buffer) throws IOException {

		ImsLog.m(LOG_TAG, "readIPCMessage");

		int countRead;
		int offset;
		int remaining;
		int messageLength;

		// First, read in the length of the message
		offset = 0;
		remaining = 2;
		// read may return fewer bytes than asked for, so this loops until both length bytes have
		// arrived.
		do {
			countRead = is.read(buffer, offset, remaining);

			if (countRead < 0) {
				Log.e(LOG_TAG, "Hit EOS reading message length");
				return -1;
			}
			offset += countRead;
			remaining -= countRead;
		} while (remaining > 0);

		ImsLog.v(LOG_TAG, "count read is " + countRead + " buffer read is " + IccUtils.bytesToHexString(buffer));

		// the length is two bytes, low byte first
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		@SuppressWarnings("resource")
		DataInputStream dis = new DataInputStream(bais);
		int inputSize = (dis.readByte() & 0xFF);
		int extensionSize = (dis.readByte() & 0xFF);

		// For bytes 0x0C 0x00 the length is 12 and 10 more bytes follow; for 0x10 0x01 it is 0x10
		// | 0x100 = 272.
		if (extensionSize == 0) {
			messageLength = inputSize;
		} else {
			messageLength = (inputSize | (extensionSize << 8)) & 0x0000ffff;
		}

		ImsLog.v(LOG_TAG, "message length is  " + messageLength);
		// A length of 2 means an empty body and passes; the upper bound keeps the body read inside
		// buffer.
		if (messageLength < 2 || messageLength > buffer.length) {
			Log.e(LOG_TAG, "Invalid message length " + messageLength);
			return -1;
		}
		offset = 0;
		remaining = messageLength - 2;
		// With messageLength 2, remaining is 0 and a zero-length read returns 0, so the loop runs
		// once and ends.
		do {
			countRead = is.read(buffer, offset, remaining);

			if (countRead < 0) {
				Log.e(LOG_TAG, "Hit EOS reading message.  messageLength=" + messageLength + " remaining=" + remaining);
				return -1;
			}
			offset += countRead;
			remaining -= countRead;
			ImsLog.v(LOG_TAG, "countRead is " + countRead + " offset is " + offset + "remaining is " + remaining);
		} while (remaining > 0);
		ImsLog.v(LOG_TAG, "buffer read is " + IccUtils.bytesToHexString(buffer));
		return messageLength;
	}

	/**
	 * One buffer of RIL_MAX_COMMAND_BYTES is reused for every message, and each message is
	 * processed on this thread before the next read begins.
	 */
	class IILReceiver implements Runnable {
		/**
		 * Set to 1 on the first connection and never reset, so notifySocketConnection runs once
		 * per receiver however often it reconnects.
		 */
		int mConnected = 0;
		byte[] buffer;

		IILReceiver() {
			buffer = new byte[RIL_MAX_COMMAND_BYTES];
		}

		@Override
		public void run() {
			int retryCount = 0;

			try {
				for (;;) {
					LocalSocket s = null;
					LocalSocketAddress l;

					try {
						s = new LocalSocket();
						l = new LocalSocketAddress(SOCKET_NAME_IMS, LocalSocketAddress.Namespace.ABSTRACT);
						// Connects by name in the abstract namespace; the SOCKET_PORT value
						// appears only in the log text.
						s.connect(l);
					} catch (IOException ex) {
						try {
							if (s != null) {
								s.close();
							}
						} catch (IOException ex2) {
							// ignore failure to close after failure to connect
						}

						// don't print an error message after the first time
						// or after the 8th time

						if (retryCount == 8) {
							// Attempt 0 fails without a log, attempts 1 to 7 each log, attempt 8
							// logs once more, and later attempts stay silent until a connection
							// resets the count.
							Log.e(LOG_TAG, "Couldn't find '" + SOCKET_PORT + "' socket after " + retryCount
									+ " times, continuing to retry silently");
						} else if (retryCount > 0 && retryCount < 8) {
							Log.e(LOG_TAG, "Couldn't find '" + SOCKET_PORT + "' socket; retrying after timeout");
						}

						try {
							// An interrupt only cuts this wait short; the loop still retries.
							Thread.sleep(SOCKET_OPEN_RETRY_MILLIS);
						} catch (InterruptedException er) {
						}

						retryCount++;
						continue;
					}

					// Resetting here means the silent first failure and the logged ones start over
					// after each disconnect.
					retryCount = 0;
					mSocket = s;
					ImsLog.m(LOG_TAG, "Connected to '" + SOCKET_PORT + "' socket");

					// report the mobile data state once after the first connection
					if (mConnected == 0) {
						mConnected = 1;
						notifySocketConnection();
					}

					int length = 0;
					try {
						InputStream is = mSocket.getInputStream();
						for (;;) {
							// Blocks until one whole message is read; -1 ends this connection and
							// leads to a reconnect.
							length = readIPCMessage(is, buffer);

							if (length < 0) {
								// End-of-stream reached
								break;
							}
							processResponse(buffer, length);
						}
					} catch (java.io.IOException ex) {
						Log.e(LOG_TAG, "'" + SOCKET_PORT + "' socket closed, ", ex);
					} catch (Throwable tr) {
						// Any other error from parsing or dispatch also ends only this connection,
						// since the socket is then closed and the outer loop connects again.
						Log.e(LOG_TAG, "Uncaught exception read length=" + length + ", Exception:" + tr.toString(), tr);
					}

					ImsLog.e(LOG_TAG, "Disconnected from '" + SOCKET_PORT + "' socket");

					try {
						mSocket.close();
					} catch (IOException ex) {
					}

					// Cleared after closing so the sender drops queued messages instead of writing
					// to a closed socket, and isIILtoRILAlive reports false.
					mSocket = null;
				}
			} catch (Throwable tr) {
				// Reached only if something outside the per-connection handling throws; this ends
				// the receiver thread for good.
				Log.e(LOG_TAG, "Uncaught exception ", tr);
			}
		}
	}

	/**
	 * Sends the mobile data state on a separate thread so the receiver is not held up by the 11
	 * second wait.
	 */
	private void notifySocketConnection() {

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					boolean dataState = false;
					// A missing "mobile_data" setting counts as 1, so data is reported on unless
					// the stored value is something else, such as 0.
					int mobileData = Settings.Secure.getInt(mContext.getContentResolver(),
							"mobile_data", 1);
					if (mobileData == 1)
						dataState = true;
					else
						dataState = false;
					ImsLog.v(this, "notifySocketConnection() -> mobile data : " + dataState);
					// The state is read before the wait, so a change during these 11 seconds is
					// not reported; an interrupt skips the send altogether.
					Thread.sleep(11000);
					toRILMobileDataOnOff(dataState);
				} catch (InterruptedException ex) {
				}
			}
		});
		t.start();
	}

	private byte[] send3GPP2IMS(byte pdu) {

		return null;
	}

	class IILSender extends Handler implements Runnable {
		byte[] dataLength = new byte[4];

		public IILSender(Looper looper) {
			super(looper);
		}

		@Override
		public void run() {

		}

		@Override
		public void handleMessage(Message msg) {
			LocalSocket s;
			byte[] data;

			data = (byte[]) msg.obj;

			switch (msg.what) {
			case EVENT_SEND:
				try {
					// Reads the shared socket once into a local, so a disconnect on the receiver
					// thread cannot null it between the check and the write.
					s = mSocket;
					if (s != null) {
						mRequestMessagesPending--;
						// An oversized message is thrown and caught just below, so it is logged
						// and never written; for example a 9000 byte array is dropped.
						if (data.length > IIL.RIL_MAX_COMMAND_BYTES) {
							throw new RuntimeException("Parcel larger than max bytes allowed! " + data.length);
						}
						OutputStream os = s.getOutputStream();
						// A write failure is logged and the message is lost; it is not queued
						// again.
						os.write(data);
					}
				} catch (IOException ex) {
					Log.e(LOG_TAG, "IOException ", ex);
				} catch (RuntimeException exc) {
					Log.e(LOG_TAG, "Uncaught exception ", exc);
				}

				break;
			}
		}
	}

	@Override
	public void toRILIncomingSMS(byte[] pdu) {

		try {
			byte[] newSMS = ipcMessage.createNewSMSToRIL(pdu);
			ImsLog.d(this, "SMS newSMS: " + IccUtils.bytesToHexString(newSMS));
			send(newSMS);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request >SMS newSMS:");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILExplicitDetach(int isReattach, int reason) {

		ImsLog.m(this, "IMS Request >explicitDetach  " + isReattach + "   " + reason);

		// There is no try here, so an exception from building the detach request reaches the
		// caller.
		byte[] explicitDetach = ipcMessage.createExplicitDettach(isReattach, reason);
		send(explicitDetach);
	}

	public void toRILGeneralResponse(boolean success) {

		try {
			byte[] genResponse = ipcMessage.createGeneralResponse(success);
			ImsLog.m(this, "SMS genResponse: " + IccUtils.bytesToHexString(genResponse));
			send(genResponse);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request > SMS genResponse");
			ex.printStackTrace();
		}
	}

	public void toRILGeneralResponseDeliverReport(boolean success) {

		try {
			byte[] genResponse = ipcMessage.createGeneralResponseDeliverReport(success);
			ImsLog.m(this, "SMS deliver report genResponse: " + IccUtils.bytesToHexString(genResponse));
			send(genResponse);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request > SMS genResponse");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILIMSRegistration(boolean regi, boolean sms_over_ip) {

		try {
			byte[] imsRegRequest = ipcMessage.createIMSRegStatus(regi, sms_over_ip);
			ImsLog.m(this, "toRILIMSRegistration ");
			send(imsRegRequest);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request > imsRegRequest");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILIMSDeRegisterDone(boolean regi, byte modem_index) {

		try {
			byte[] imsDeReg = ipcMessage.createIMSDeregDone(regi, modem_index);
			ImsLog.m(this, "toRILIMSDeRegisterDone ");
			send(imsDeReg);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request > imsRegRequest");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILSMSNotification(int msgID, int error, int cause) {

		try {
			byte[] notiRequest = ipcMessage.createNotification(msgID, error, cause);
			ImsLog.m(this, "SMS notiRequest: " + IccUtils.bytesToHexString(notiRequest));
			send(notiRequest);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request >SMS notiRequest");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILMobileDataOnOff(boolean onOff) {
		try {
			byte[] mobileDataIndi = ipcMessage.createMobileDataOnOff(onOff);
			ImsLog.m(this, "toRILMobileDataOnOff ");
			send(mobileDataIndi);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for Mobile Data > mobileDataIndi");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILISIMAuthentication(byte[] isimNoncePdu) {

		try {
			// This and the three notification methods below call the same builder with the same
			// first and third arguments, differing only in the second: 7 here, then 12, 14 and 4.
			byte[] notiRequest = ipcMessage.createUnsolNotiReqFromIMSToRIL(112, 7, 1, isimNoncePdu);
			ImsLog.d(this, "Isim auth req: " + IccUtils.bytesToHexString(notiRequest));
			send(notiRequest);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request >SMS notiRequest");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILImsSettingReadResponse(byte[] data) {

		try {
			byte[] notiRequest = ipcMessage.createUnsolNotiReqFromIMSToRIL(112, 12, 1, data);
			ImsLog.d(this, "setting req: " + IccUtils.bytesToHexString(notiRequest));
			send(notiRequest);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request >SMS notiRequest");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILImsSettingWriteResponse(byte[] data) {

		try {
			byte[] notiRequest = ipcMessage.createUnsolNotiReqFromIMSToRIL(112, 14, 1, data);
			ImsLog.d(this, "setting req: " + IccUtils.bytesToHexString(notiRequest));
			send(notiRequest);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request >SMS notiRequest");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILSmsOverIPChangeNoti(int status) {

		byte[] temp = new byte[1];
		// The cast keeps only the low 8 bits, so a status of 1 sends 0x01 and 257 would also send
		// 0x01.
		temp[0] = (byte) status;

		try {
			byte[] notiRequest = ipcMessage.createUnsolNotiReqFromIMSToRIL(112, 4, 1, temp);
			ImsLog.d(this, "change noti req: " + IccUtils.bytesToHexString(notiRequest));
			send(notiRequest);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request >SMS notiRequest");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILIncomingGSMSMS(byte[] pdu, int message_type, int storageFlag) {

		try {
			ImsLog.m(this, "message_type" + message_type + "and isStoreToUicc: " + storageFlag);

			byte[] newSMS = ipcMessage.createNewGSMSMSToRIL(pdu, message_type, storageFlag);
			ImsLog.d(this, "SMS newSMS: " + IccUtils.bytesToHexString(newSMS));
			send(newSMS);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request >SMS newSMS:");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILGSMSMSNotification(byte[] ackpdu) {
		try {
			byte[] notiRequest = ipcMessage.createGSMSMSNotification(ackpdu);
			ImsLog.m(this, "GSM SMS notiRequest: " + IccUtils.bytesToHexString(notiRequest));
			send(notiRequest);

		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request >SMS notiRequest");
			ex.printStackTrace();
		}
	}

	@Override
	public void toRILMT3GPPSmsAckResponse(int response) {
		try {
			byte[] notiRequest = ipcMessage.createMT3GPPSmsAckResponse(response);
			ImsLog.m(this, "toRILMT3GPPSmsAckResponse: " + IccUtils.bytesToHexString(notiRequest));
			send(notiRequest);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "Exception occured for IMS Request >toRILMT3GPPSmsAckResponse");
			ex.printStackTrace();
		}
	}
}

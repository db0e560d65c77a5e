/*
 * Binder-side implementation of IIMSService that lets clients add and remove event listeners and
 * query or change IMS SMS settings. Each query and update is forwarded to the IMSServiceStub
 * singleton, obtained with the context stored at construction. getInstance keeps one shared server
 * built from the first context passed to it, and later contexts are ignored.
 */
package com.sec.android.internal.ims;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

public class IMSServiceServer extends IIMSService.Stub {

	private static String LOG_TAG = "IMS/IMSServiceServer";
	private static IMSServiceServer mIMSServiceServer;

	/**
	 * Listeners registered through registerListener.
	 */
	private final RemoteCallbackList<IIMSEventListener> mImsListeners = new RemoteCallbackList<IIMSEventListener>();

	private Context mContext;


	public IMSServiceServer(Context context) {
		mContext = context;
	}
	
	public static synchronized IMSServiceServer getInstance(Context context) {
		Log.d(LOG_TAG, "Entering IMSServiceStub getInstance ");
		if (mIMSServiceServer == null) {

			mIMSServiceServer = new IMSServiceServer(context);
		}
		return mIMSServiceServer;
	}


	public boolean isIMSRegistered()
	{
		return IMSServiceStub.getInstance(mContext).isRegistered();
	}

	/**
	 * A null listener is skipped without error; RemoteCallbackList holds the others until they are
	 * unregistered or their process dies.
	 */
	public void registerListener(IIMSEventListener imsListener, int capability) throws RemoteException {
		Log.d(LOG_TAG, "Inside IMSService -> registerCallback, imsCallback: " + imsListener);

		if (imsListener != null) {
			mImsListeners.register(imsListener);
		}
	}

	public void unregisterListener(IIMSEventListener imsListener) throws RemoteException {

		Log.d(LOG_TAG, "Inside IMSService -> unregisterCallback, imsCallback: " + imsListener);

		if (imsListener != null) {
			mImsListeners.unregister(imsListener);

		}
	}
	
	public void updateImsSmsSetting(final String name, final String value) {
		IMSServiceStub.getInstance(mContext).updateSmsSetting(mContext, name, value);
	}


	/**
	 * For a null name this returns null without touching the stub. Otherwise the stub's result is
	 * cast to String and returned.
	 */
	public String readImsSmsSetting(final String name) {
		
		if(name != null)
			return (String)IMSServiceStub.getInstance(mContext).readSmsSetting(name);
		else
			Log.d(LOG_TAG, "Can not read the null value of setting");
		
		return null;
	}



}

/*
 * Runs the IMS framework as a bound Android service. Creation obtains the IMSServiceStub for this
 * context, and every bind returns the binder from IMSServiceServer.getInstance; destruction only
 * logs.
 */
package com.sec.android.internal.ims;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sec.android.ims.ImsLog;

public class IMSService extends Service {

    public static final boolean DEBUG = true;
    private static final String LOG_TAG = "IMS/IMSService";
    /**
     * Keeps the stub obtained at creation referenced while the service lives; onBind does not use
     * it.
     */
    private IMSServiceStub mIMSServiceStub;


    public void onCreate() {
        ImsLog.m(this, ">>> IMSFramework V1.5d 2012.07.17 ");
        ImsLog.m(this, ">>> Creating IMS Service and instantiating imsservice stub, this: " + this);

        // Obtain the IMS Service Stub instance
        mIMSServiceStub = IMSServiceStub.getInstance(this);
    }


    public IBinder onBind(Intent in) {
        ImsLog.m(this, ">>> Binding IMS Service");

        //get binder
        IBinder binder = IMSServiceServer.getInstance(this);
        ImsLog.d(this, "binder: " + binder);
        return binder;
    }


    public void onDestroy() {
        ImsLog.m(this, ">>> Destroying IMS Service");
    }
}

/*
 * Receives the one-shot alarms that NativeInterface sets and forwards each alarm's timer id to
 * IMSServiceStub.
 */
package com.sec.android.internal.ims.external;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.android.ims.ImsLog;
import com.sec.android.internal.ims.IMSServiceStub;

public class OnetimeAlarmReceiver extends BroadcastReceiver {

    private final static String LOG_TAG = "IMS-OnetimeAlarmReceiver-Java";

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra yields -1, which is still forwarded; nothing is forwarded if
        // IMSServiceStub returns no instance.
        int aTid = intent.getIntExtra("com.samsung.ims.framework.tid", -1);

        if(IMSServiceStub.getInstance(null) != null)
            IMSServiceStub.getInstance(null).setAlarmTime(aTid);
        else {
        	ImsLog.e(this, "IMSServiceStub.getInstance(null) is null");
        }
    }
}

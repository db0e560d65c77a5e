package com.sec.android.internal.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.SystemProperties;

import com.sec.android.internal.ims.rpm.RPMInterface;
import com.sec.android.internal.ims.sms.SmsImsDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Boot starts the service through the manifest, and its binder. */
@RunWith(RobolectricTestRunner.class)
public class IMSServiceTest extends ImsTestSupport {

    @Test
    public void bootStartsServiceThatJoinsTheFramework() throws Exception {
        Service service = boot();

        assertTrue(service instanceof IMSService);
        IMSServiceStub stub = IMSServiceStub.getInstance(null);
        assertNotNull(stub);
        assertTrue(managerHandler(stub).getLooper().getThread().getName().equals("IMSManager"));
        assertNotNull(SmsImsDispatcher.getInstance(null).getIILInstance());
        assertTrue(SmsImsDispatcher.getInstance(null).getIILInstance() instanceof com.sec.android.ims.IIL);
        assertNotNull(RPMInterface.getInstance().startUsingnetworkHandler);
    }

    @Test
    public void bootWithoutRegistrationRequiredStartsNothing() throws Exception {
        SystemProperties.set("persist.radio.imsregrequired", "0");

        assertNull(boot());
        assertNull(IMSServiceStub.getInstance(null));
    }

    @Test
    public void boundServiceReadsAndWritesSettingsAndKeepsListeners() throws Exception {
        Service service = boot();
        IIMSService ims = IIMSService.Stub.asInterface(
                service.onBind(new Intent("com.sec.android.internal.ims.IMSService")));

        assertFalse(ims.isIMSRegistered());
        assertEquals("3gpp2", ims.readImsSmsSetting("smsformat"));
        assertNull(ims.readImsSmsSetting(null));
        ims.updateImsSmsSetting("smsformat", "3gpp");
        assertEquals("3gpp", ims.readImsSmsSetting("smsformat"));

        IIMSEventListener listener = new IIMSEventListener.Stub() {};
        RemoteCallbackList<?> listeners = (RemoteCallbackList<?>) getField(IMSServiceServer.getInstance(null),
                "mImsListeners");
        ims.registerListener(null, 0);
        assertEquals(0, listeners.getRegisteredCallbackCount());
        ims.registerListener(listener, 1);
        assertEquals(1, listeners.getRegisteredCallbackCount());
        ims.unregisterListener(null);
        assertEquals(1, listeners.getRegisteredCallbackCount());
        ims.unregisterListener(listener);
        assertEquals(0, listeners.getRegisteredCallbackCount());
    }
}

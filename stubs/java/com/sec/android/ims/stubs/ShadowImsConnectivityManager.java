/*
 * STAND-IN for the IMS network's routing: a Robolectric shadow of ConnectivityManager that grants
 * requestRouteToHostAddress for TYPE_MOBILE_IMS while that network is connected (Robolectric
 * refuses every route). The network itself is set with Robolectric's setNetworkInfo.
 */
package com.sec.android.ims.stubs;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowImsConnectivityManager extends ShadowConnectivityManager {

    @Implementation
    protected boolean requestRouteToHostAddress(int networkType, InetAddress hostAddress) {
        NetworkInfo ims = getNetworkInfo(ConnectivityManager.TYPE_MOBILE_IMS);
        // The host address is ignored here, unlike Android, which sets up a route to that one
        // host.
        return networkType == ConnectivityManager.TYPE_MOBILE_IMS && ims != null && ims.isConnected();
    }
}

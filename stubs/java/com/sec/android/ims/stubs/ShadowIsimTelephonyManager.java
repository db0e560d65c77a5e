/*
 * STAND-IN for the SIM's ISIM records: a Robolectric shadow of TelephonyManager whose ISIM IMPU,
 * IMPI, home domain and MSISDN are the values a caller sets (Robolectric answers null for them).
 * Everything else is Robolectric's own ShadowTelephonyManager.
 */
package com.sec.android.ims.stubs;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowIsimTelephonyManager extends ShadowTelephonyManager {

    /**
     * These are static, so every TelephonyManager gives the same values whatever its subscription,
     * and no permission is checked, as Android does.
     */
    private static String[] sImpu;
    private static String sImpi;
    private static String sDomain;
    private static String sMsisdn;

    /** Sets what the ISIM holds: public identities (IMSI based first, MSISDN based second). */
    public static void setIsim(String[] impu, String impi, String domain) {
        sImpu = impu;
        sImpi = impi;
        sDomain = domain;
    }

    public static void setMsisdn(String msisdn) {
        sMsisdn = msisdn;
    }

    @Implementation
    protected String[] getIsimImpu() {
        return sImpu;
    }

    @Implementation
    protected String getIsimImpi() {
        return sImpi;
    }

    @Implementation
    protected String getIsimDomain() {
        return sDomain;
    }

    @Implementation
    protected String getMsisdn() {
        return sMsisdn;
    }
}

package com.sec.android.ims;

import android.net.Uri;

public final class ImsConstants {

    /**
     * The settings table of IMSProvider (authority "ims").
     */
    public static final class IMSSettings {
        public static final Uri CONTENT_URI = Uri.parse("content://ims/setting");
    }
}

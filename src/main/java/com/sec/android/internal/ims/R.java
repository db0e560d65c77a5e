package com.sec.android.internal.ims;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int ims_reg_icon=0x7f020001;
    }
    public static final class id {
        public static final int btnEndCall=0x7f050004;
        public static final int btnMakeCall=0x7f050003;
        public static final int btnRegister=0x7f050002;
        public static final int btnSendMMS=0x7f050006;
        public static final int btnSendSMS=0x7f050005;
        public static final int myText=0x7f050000;
        public static final int myText1=0x7f050001;
        public static final int txtVOIPStatus=0x7f050007;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int test=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
    }
}

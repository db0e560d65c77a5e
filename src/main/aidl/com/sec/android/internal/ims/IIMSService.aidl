package com.sec.android.internal.ims;

import com.sec.android.internal.ims.IIMSEventListener;

interface IIMSService {
    boolean isIMSRegistered();
    void registerListener(IIMSEventListener imsListener, int capability);
    void unregisterListener(IIMSEventListener imsListener);
    void updateImsSmsSetting(String name, String value);
    String readImsSmsSetting(String name);
}

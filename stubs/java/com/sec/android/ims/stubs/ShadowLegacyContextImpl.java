/*
 * STAND-IN for Android's rule on implicit service intents: Robolectric refuses every service
 * intent without a component or package, while Android refuses them only for apps targeting
 * Lollipop (21) or later. IMSReceiver starts IMSService by its action, as the app's target
 * (Android 4.1) allows. Everything else is Robolectric's own ShadowContextImpl.
 */
package com.sec.android.ims.stubs;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowLegacyContextImpl extends ShadowContextImpl {

    @Override
    @Implementation
    protected void validateServiceIntent(android.content.Intent service) {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Below Lollipop this does nothing, where Android still logs a warning about the implicit
        // intent.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}

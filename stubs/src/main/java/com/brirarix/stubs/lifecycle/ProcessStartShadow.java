// Stand-in for lifecycle-process's start-up hook (a manifest provider that its AAR brings): a Robolectric shadow of
// Application (registered for every Robolectric run in src/test/resources/robolectric.properties) that hooks up the
// ProcessLifecycleOwner stand-in when the app is created, so that it follows the app's activities from the start.
package com.brirarix.stubs.lifecycle;

import android.app.Application;
import androidx.lifecycle.ProcessLifecycleOwner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(value = Application.class, isInAndroidSdk = false)
public class ProcessStartShadow extends ShadowApplication {

    @Implementation
    protected void onCreate() {
        // Application.onCreate in the Android platform has an empty body; this shadow also creates
        // the ProcessLifecycleOwner instance.
        ProcessLifecycleOwner.get();
    }
}

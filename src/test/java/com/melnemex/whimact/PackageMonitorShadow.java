/*
 * Replaces the register and unregister methods of the hidden PackageMonitor with empty bodies
 * under Robolectric. Code that starts or stops watching packages then runs on without ever
 * registering anything.
 */
package com.melnemex.whimact;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's package manager can't register package monitors, which ShareActionProvider's
 * history model does; on a phone that only watches for installed apps, so here it is skipped.
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class PackageMonitorShadow {

    @Implementation
    protected void register(Context context, UserHandle user, Handler handler) {
    }

    @Implementation
    protected void unregister() {
    }
}

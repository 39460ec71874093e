/*
 * Test application that grants the app's normal permissions on its Robolectric shadow and then
 * runs the app's usual startup.
 */
package com.melnemex.whimact;

import android.Manifest;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a phone installs it: normal permissions are granted before it starts, since Parse
 * decides at start whether it may watch the network for saveEventually.
 */
public class TestWhimActApplication extends WhimActApplication {
    @Override
    public void onCreate() {
        // This has to come before super.onCreate, or the permission check has already been made
        // without it.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        super.onCreate();
    }
}

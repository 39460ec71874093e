/*
 * Runs once per process before any activity. It reads the server URL from the manifest and
 * initializes Parse with it, so every later Parse call in the app targets that server.
 */
package com.melnemex.whimact;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.parse.Parse;

/**
 * Connects Parse to the backend named in the manifest's meta-data: com.parse.APPLICATION_ID and
 * com.parse.CLIENT_KEY, read by Parse itself, and com.parse.SERVER_URL.
 */
public class WhimActApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        String serverUrl;
        try {
            ApplicationInfo info = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing key yields a null serverUrl, which is passed on to the builder unchanged.
            serverUrl = info.metaData.getString("com.parse.SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always found, so this path is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }

        Parse.initialize(new Parse.Configuration.Builder(this).server(serverUrl).build());
    }
}

/*
 * Broadcast receiver for Parse pushes. It overrides only which activity a tapped notification
 * opens and which small icon it shows, and leaves the rest to ParsePushBroadcastReceiver.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

/**
 * Shows pushes with the app's notification icon; opening one starts NotificationRedirectActivity,
 * which reads the push data and opens the matching screen.
 */
public class PushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
        return NotificationRedirectActivity.class;
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return R.drawable.ic_notify;
    }
}

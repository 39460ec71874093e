/*
 * Entry screen that records an app open with Parse analytics and routes the user onward. With no
 * cached user it goes to login. Otherwise, after a background refresh of the user, it goes to the
 * first incomplete setup step or the main screen. Every route clears the task, so this screen is
 * not left behind.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseUser;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ParseAnalytics.trackAppOpened(getIntent());

        // Notifications open NotificationRedirectActivity with the ic_notify icon through
        // PushReceiver, which the manifest declares.

        ParseUser currentUser = ParseUser.getCurrentUser();

        if (currentUser == null) {
            navigateToActivityWithFadeInAndOut(LoginActivity.class);
        } else {
            // Routing waits for the fetch callback, so the splash layout stays visible until it
            // finishes.
            currentUser.fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser currentUser, ParseException e) {
                    Class targetActivityClass;
                    if (e != null) {
                        // Offline or a failed refresh: routes on the user cached on the device.
                        currentUser = ParseUser.getCurrentUser();
                    }

                    String firstName = currentUser.getString("firstName");
                    String lastName = currentUser.getString("lastName");
                    String phoneNumber = currentUser.getString("phoneNumber");

                    // Names are checked before the phone number: a user with firstName "Ann" and
                    // an empty lastName goes to the profile screen even if a phone number is set.
                    if ((firstName == null) || (lastName == null)
                            || firstName.isEmpty() || lastName.isEmpty()) {
                        targetActivityClass = ProfileActivity.class;
                    } else if ((phoneNumber == null)|| phoneNumber.isEmpty()) {
                        targetActivityClass = SetPhoneNumberActivity.class;
                    } else {
                        targetActivityClass = MainActivity.class;
                    }

                    navigateToActivityWithFadeInAndOut(targetActivityClass);
                }
            });
        }
    }

    private void navigateToActivityWithFadeInAndOut(Class targetActivityClass) {
        Intent intent = new Intent(this, targetActivityClass);
        // NEW_TASK with CLEAR_TASK ends this splash screen along with any other activity in the
        // task, so Back from the target does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}

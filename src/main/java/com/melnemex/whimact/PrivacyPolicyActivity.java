/*
 * Activity that shows a fixed layout and closes itself when its up button is pressed.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Static content screen. Its up button only closes it.
 */
public class PrivacyPolicyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        // Only the home item is handled here and returns true. Every other item gets the
        // superclass's answer.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return  returnValue;
    }
}

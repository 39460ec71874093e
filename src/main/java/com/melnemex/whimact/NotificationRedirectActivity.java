/*
 * Handles push notification intents by reading the JSON payload stored under "com.parse.Data". It
 * opens the event wall or event detail screen for the event id in that payload, then finishes
 * itself. It processes the intent it was launched with and any later intent delivered through
 * onNewIntent.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRedirectActivity extends Activity {

    public static final String NOTIFICATION_TYPE_NEW_INVITATION = "newInvitation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_redirect);

        Intent intent = getIntent();
        parseIntentForNotification(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        parseIntentForNotification(intent);
    }

    private void parseIntentForNotification(Intent intent) {
        Bundle extras = intent.getExtras();

        // With no extras, nothing is opened and the activity just finishes.
        if (extras != null) {
            String jsonData = extras.getString("com.parse.Data");
            try {
                JSONObject notificationJsonData = new JSONObject(jsonData);
                // getString throws JSONException if "type" or "eventId" is missing; the catch then
                // shows the message and opens the main screen instead.
                String type = notificationJsonData.getString("type");
                String eventId = notificationJsonData.getString("eventId");

                // "newEventWallMessage" opens the wall screen; "newParticipant", "eventReminder"
                // and new invitations open event detail. Any other type opens nothing.
                if (eventId != null && type.equals("newEventWallMessage")) {
                    navigateToActivity(eventId, EventWallActivity.class);
                } else if (eventId != null
                        && (type.equals("newParticipant")
                        || type.equals("eventReminder")
                        || type.equals(NOTIFICATION_TYPE_NEW_INVITATION))) {
                    navigateToActivity(eventId, EventDetailActivity.class);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                navigateToMain();
            }
        }
        // Runs on every path, after any navigation has started, so this activity never stays on
        // screen.
        finish();
    }

    private void navigateToActivity(String eventId, Class targetActivityClass) {
        Intent intent = new Intent(this, targetActivityClass);

        intent.putExtra("eventId", eventId);
        // Clearing the task leaves the target as the only activity in it, so Back does not return
        // to this activity or to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void navigateToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}

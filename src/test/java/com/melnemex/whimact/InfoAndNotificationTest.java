/*
 * Tests the two text screens and how a push notification is opened. The text screens must show
 * their title and finish on Up. openNotification sends Parse's open broadcast to the one receiver
 * the manifest declares for it, and records the activities it starts through a wrapped context. It
 * then runs the redirect screen and returns what that screen starts. The tests check that each
 * notification type leads to its screen, with the event id passed along.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.UserHandle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoAndNotificationTest extends BackendTest {

    private static void assertShowsAndUpCloses(Class<? extends Activity> screen, int titleId) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertTrue(shows(activity, activity.getString(titleId)));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsAndPrivacyPolicyShowAndClose() {
        assertShowsAndUpCloses(TermsAndConditionsActivity.class, R.string.terms_and_conditions_title);
        assertShowsAndUpCloses(PrivacyPolicyActivity.class, R.string.pp_title);
    }

    /**
     * Opens a notification as Parse's push service does and returns the screen it leads to. The
     * broadcast goes to the receiver that the manifest declares for it; the context handed to it
     * records the activities it starts, which Robolectric does not record for a receiver.
     */
    private static Intent openNotification(String data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(open, 0);
        // Exactly one receiver in this package must answer the open action; none or two fails
        // here.
        assertEquals(1, receivers.size());

        List<Intent> started = new ArrayList<>();
        // Only startActivitiesAsUser is overridden, so intents the receiver starts that way are
        // collected instead of launched.
        Context context = new ContextWrapper(app) {
            @Override
            public int startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
                started.addAll(Arrays.asList(intents));
                return 0;
            }
        };
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance()).onReceive(context, open);
        // The last intent started is the one taken to lead on to the app's screen.
        Intent redirect = started.get(started.size() - 1);
        assertEquals(NotificationRedirectActivity.class.getName(), redirect.getComponent().getClassName());

        NotificationRedirectActivity activity =
                Robolectric.buildActivity(NotificationRedirectActivity.class, redirect).setup().get();
        // The redirect screen finishes right after starting its target, so the target is read from
        // its recorded starts.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void notificationOpensTheScreenOfItsType() throws Exception {
        // A wall message leads to the event wall. The other three types lead to the event detail.
        // In each case the eventId from the payload is passed on.
        Intent wall = openNotification("{\"type\":\"newEventWallMessage\",\"eventId\":\"e1\"}");
        assertEquals(EventWallActivity.class.getName(), wall.getComponent().getClassName());
        assertEquals("e1", wall.getStringExtra("eventId"));

        for (String type : new String[]{"newParticipant", "eventReminder", "newInvitation"}) {
            Intent detail = openNotification("{\"type\":\"" + type + "\",\"eventId\":\"e2\"}");
            assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("e2", detail.getStringExtra("eventId"));
        }

        // Data without a type falls back to the main screen.
        Intent main = openNotification("{\"alert\":\"no type\"}");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}

/*
 * Supplies the shared setup and helpers for Robolectric tests that run the app's activities
 * against a live Parse backend. Tests seed users, follows and events directly through the Parse
 * SDK, then build activities and call waitFor or nextStarted to pump the main looper until the
 * asynchronous Parse callbacks have landed. Each signUp makes the new user the current one, so the
 * last user created is the one that saved events and the screens act as, unless signInAgain
 * switches back. After every test, resetParse puts Parse and the screens' static navigation flags
 * back, so that one test cannot steer the next.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app's screens against the backend that server/start.sh runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
    /**
     * signUp gives every user this password, which is what lets signInAgain log a user back in
     * with nothing but its username.
     */
    static final String PASSWORD = "password1";

    /** A content provider of the phone's that the tests only query. */
    public abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // True reports that the provider started. Because query is left abstract, each
            // subclass must supply it, and the write methods below do nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Null means no row was created; delete and update likewise report 0 rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @After
    public void resetParse() {
        // JUnit runs this after every test, including a failing one, so the cleanup below is never
        // skipped.
        ParseTestReset.reset();
        // Screens ask the main screen for a tab or a reload through these statics.
        MainActivity.changeCurrentTab = -1;
        MainActivity.refreshCurrentTab = false;
        EventListFragment.forceRefresh = false;
        PastEventListFragment.forceRefresh = false;
    }

    /** Runs the main looper until the condition holds; Parse calls back through it. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 s of wall-clock time, measured from the first call.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The condition is tested before any idling, so a condition that already holds returns
            // at once, and a failure is only reported once the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // This advances the main looper's clock by 50 ms and runs the messages due in that
            // span, which is the only place Parse's main-thread callbacks get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // A real sleep gives the SDK's background threads time to finish network calls. An
                // interrupt is rethrown unchecked so that callers need not declare it.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity that the given one starts, waiting for the backend's answer. */
    static Intent nextStarted(Activity activity) {
        // The lambda cannot assign a local, so a one-element array carries the intent out of it.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so a later call sees the activity
        // started after this one.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Saves a private event created by the current user, starting the given hours from now, with
     * an invitation for each invitee as EventCreateActivity makes them.
     */
    static ParseObject saveEvent(String name, double hoursFromNow, ParseUser... invitees) throws ParseException {
        ParseObject event = new ParseObject("Event");
        // The creator is whoever is current when this is called, so the intended creator must be
        // the user signed in last.
        event.put("createdBy", ParseUser.getCurrentUser());
        event.put("name", name);
        event.put("description", "");
        // The offset is converted from hours to milliseconds. For example, 2.5 hours is 9,000,000
        // ms, and -30 places the event 30 hours in the past.
        event.put("date", new Date(System.currentTimeMillis() + (long) (hoursFromNow * 3600000)));
        event.put("location", "Lake");
        event.put("isPublic", false);
        // The synchronous save gives the event its objectId before any invitation points at it.
        event.save();
        // With no invitees, no invitations are made, and the creator gets one only if passed in
        // the list.
        for (ParseUser invitee : invitees) {
            ParseObject invitation = new ParseObject("Invitation");
            invitation.put("event", event);
            invitation.put("user", invitee);
            invitation.put("date", event.getDate("date"));
            invitation.save();
        }
        return event;
    }

    /** The last message that a stand-in in stubs/ wrote for the given recipient, or null. */
    static JSONObject lastOutboxMessage(String kind, String to) throws Exception {
        String runDir = System.getenv().getOrDefault("WHIMACT_RUN_DIR", "/tmp/whimact");
        JSONObject last = null;
        // The whole log is read, and a missing file ends in an exception. Each line is parsed as
        // one JSON object, and a later match replaces an earlier one, so the newest matching line
        // wins.
        for (String line : Files.readAllLines(Paths.get(runDir, "outbox.log"))) {
            JSONObject message = new JSONObject(line);
            if (kind.equals(message.getString("kind")) && to.equals(message.getString("to"))) {
                last = message;
            }
        }
        return last;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Makes the user follow the others, as the follow screens save it. */
    static void follow(ParseUser user, ParseUser... others) throws ParseException {
        for (ParseUser other : others) {
            // All the added users stay local until the single save below.
            user.getRelation("followings").add(other);
        }
        user.save();
    }

    /** Whether a text view on the activity's screen shows exactly the given text. */
    static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text case-insensitively and as a substring, so the loop below
        // keeps only exact matches on TextViews.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    static String newEmail() {
        // Twelve hex characters from a random UUID give each run fresh usernames, so runs against
        // the same backend do not collide.
        return "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "@example.com";
    }

    /** A user with a full profile: the first name given, "Tester" and a phone number. */
    static ParseUser user(String firstName) throws ParseException {
        return signUp(firstName, "Tester", "+41791234567");
    }

    /** Makes the given user the current one again. */
    static void signInAgain(ParseUser user) throws ParseException {
        ParseUser.logIn(user.getUsername(), PASSWORD);
    }

    /** Signs a new user up on the backend; the user becomes the current one. */
    static ParseUser signUp(String firstName, String lastName, String phoneNumber) throws ParseException {
        ParseUser user = new ParseUser();
        String email = newEmail();
        // The same generated value is used as both username and email, which is the value
        // signInAgain logs in with.
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        // A null first name leaves both name fields unset and ignores lastName.
        if (firstName != null) {
            user.put("firstName", firstName);
            user.put("lastName", lastName);
        }
        if (phoneNumber != null) {
            user.put("phoneNumber", phoneNumber);
        }
        user.signUp();
        return user;
    }
}

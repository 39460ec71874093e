/*
 * Tests event creation from start to finish: filling in EventCreateActivity's form and pickers,
 * choosing invitees in InviteesActivity, the Event validation rules, retrying after failed saves,
 * how LocationHelper picks a fix, and how the invitee pages group users. Moves between screens are
 * driven by hand: a test takes the intent that one screen started, builds the next activity from
 * it, and hands the finished screen's result back with receiveResult. Backend data is seeded with
 * BackendTest's helpers and checked afterwards by querying Parse directly.
 */
package com.melnemex.whimact;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventCreateTest extends BackendTest {

    private static void acceptPicker(Activity activity, int buttonId) {
        // The click opens a picker dialog, and pressing its positive button accepts the value it
        // was preset with rather than a chosen one.
        activity.findViewById(buttonId).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The user names that an invitee page lists, in order, and which of them are checked. */
    private static List<String> listed(InviteesActivity activity, Class<? extends ListFragment> page) {
        // Rows come out as display names, with " [x]" for checked rows and "# " before section
        // titles. Rows of any other kind are skipped.
        ListView list = pageList(activity, page);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CheckableUserItem) {
                names.add(((CheckableUserItem) item).getDisplayName() + (list.isItemChecked(i) ? " [x]" : ""));
            } else if (item instanceof UserItemTitle) {
                names.add("# " + ((UserItemTitle) item).getTitle());
            }
        }
        return names;
    }

    private static ListView pageList(InviteesActivity activity, Class<? extends ListFragment> page) {
        // Only fragments already attached to the activity are searched, so the page must have been
        // built.
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return ((ListFragment) fragment).getListView();
            }
        }
        // The failure names the page that was not found.
        throw new AssertionError(page.getSimpleName());
    }

    @Test
    public void createEventWithAPickedFriendThenOpenItsDetail() throws Exception {
        // The followed user is signed up first, so that the user signed up last is the one the
        // screens act as.
        ParseUser bob = user("Bob");
        ParseUser me = user("Ada");
        follow(me, bob);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The initiate menu item starts the create screen, and its intent is taken below to build
        // that screen by hand.
        shadowOf(main).clickMenuItem(R.id.action_initiate);
        Intent createIntent = shadowOf(main).getNextStartedActivity();
        EventCreateActivity create = Robolectric.buildActivity(EventCreateActivity.class, createIntent).setup().get();

        ((EditText) create.findViewById(R.id.nameInput)).setText("Climbing");
        ((EditText) create.findViewById(R.id.locationInput)).setText("Gym");
        ((EditText) create.findViewById(R.id.descriptionInput)).setText("Bring shoes");
        // The map button is expected to be enabled on a fresh form.
        assertTrue(create.findViewById(R.id.mapButton).isEnabled());
        acceptPicker(create, R.id.dateInput);
        acceptPicker(create, R.id.timeInput);

        // Tapping the invitee count opens InviteesActivity, whose intent is taken next.
        create.findViewById(R.id.invitedUserText).performClick();
        Intent pick = shadowOf(create).getNextStartedActivity();
        InviteesActivity invitees = Robolectric.buildActivity(InviteesActivity.class, pick).setup().get();
        ListView friends = pageList(invitees, InviteesFriendListFragment.class);
        // The friends page fills in asynchronously, so the test waits until the single followed
        // user is listed.
        waitFor(() -> listed(invitees, InviteesFriendListFragment.class).size() == 1);
        // performItemClick needs a row view, so one is taken from the adapter to check the first
        // friend.
        friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0);
        // Done finishes the picker and leaves its selection as the result, which the next line
        // passes back to the create screen.
        shadowOf(invitees).clickMenuItem(R.id.action_done);
        assertTrue(invitees.isFinishing());
        shadowOf(create).receiveResult(pick, shadowOf(invitees).getResultCode(), shadowOf(invitees).getResultIntent());
        // Only the picked friend is counted, although the creator gets an invitation too (see the
        // count of two below).
        assertEquals("1 people invited", ((Button) create.findViewById(R.id.invitedUserText)).getText().toString());

        shadowOf(create).clickMenuItem(R.id.action_submit_event);
        // The screen finishes only once the save has finished, and its result intent carries the
        // new event's id.
        waitFor(create::isFinishing);
        Intent result = shadowOf(create).getResultIntent();
        String eventId = result.getStringExtra("eventId");

        ParseObject event = ParseQuery.getQuery("Event").get(eventId);
        assertEquals("Climbing", event.getString("name"));
        assertEquals("Gym", event.getString("location"));
        assertEquals("Bring shoes", event.getString("description"));
        assertFalse(event.getBoolean("isPublic"));
        assertEquals(me.getObjectId(), event.getParseUser("createdBy").getObjectId());
        // The pickers' presets put the event 2 h 30 min ahead, that is (2*60+30)*60000 = 9,000,000
        // ms, and the 120000 ms tolerance allows two minutes of drift.
        long expected = System.currentTimeMillis() + (2 * 60 + 30) * 60000L;
        assertTrue(Math.abs(event.getDate("date").getTime() - expected) < 120000);
        List<ParseObject> invitations = ParseQuery.getQuery("Invitation").whereEqualTo("event", event).find();
        // There are two invitations, one for the picked friend and one for the creator, each
        // copying the event's date.
        assertEquals(2, invitations.size());
        for (ParseObject invitation : invitations) {
            assertEquals(event.getDate("date"), invitation.getDate("date"));
            assertTrue(Arrays.asList(me.getObjectId(), bob.getObjectId())
                    .contains(invitation.getParseUser("user").getObjectId()));
        }

        // Handing the create result back to the main screen makes it open the detail screen for
        // the new event's id.
        shadowOf(main).receiveResult(createIntent, Activity.RESULT_OK, result);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(eventId, detail.getStringExtra("eventId"));
    }

    @Test
    public void recreateTakesTheEventAndItsJoinedInviteesAndAFriendCanBePreselected() throws Exception {
        ParseUser bob = user("Bob");
        ParseUser carl = user("Carl");
        ParseUser me = user("Ada");
        // The old event lies 30 hours in the past and invites the creator and two others.
        ParseObject old = saveEvent("Picnic", -30, me, bob, carl);
        ParseObject bobsInvitation = ParseQuery.getQuery("Invitation").whereEqualTo("user", bob)
                .whereEqualTo("event", old).getFirst();
        // Only this one invitee joins, which sets up the check that recreating carries over joined
        // invitees alone.
        bobsInvitation.put("join", true);
        bobsInvitation.save();

        Intent recreate = new Intent(RuntimeEnvironment.getApplication(), EventCreateActivity.class)
                .putExtra("eventId", old.getObjectId());
        EventCreateActivity activity = Robolectric.buildActivity(EventCreateActivity.class, recreate).setup().get();
        Button invited = activity.findViewById(R.id.invitedUserText);
        // The invitee button stays disabled until the old invitations have loaded. Of the three
        // invitations, only the joined one is counted.
        waitFor(() -> invited.isEnabled() && invited.getText().toString().equals("1 people invited"));
        assertEquals("Picnic", ((EditText) activity.findViewById(R.id.nameInput)).getText().toString());
        assertEquals("Lake", ((EditText) activity.findViewById(R.id.locationInput)).getText().toString());

        invited.performClick();
        // The picker is opened with just the joined invitee's id as its preselection.
        assertEquals(Arrays.asList(bob.getObjectId()),
                shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("selectedUserIds"));

        // A single selectedUserId extra preselects one friend, and the count shows at once, with
        // no wait on the backend.
        Intent withFriend = new Intent(RuntimeEnvironment.getApplication(), EventCreateActivity.class)
                .putExtra("selectedUserId", carl.getObjectId());
        EventCreateActivity preselected = Robolectric.buildActivity(EventCreateActivity.class, withFriend).setup().get();
        assertEquals("1 people invited",
                ((Button) preselected.findViewById(R.id.invitedUserText)).getText().toString());
    }

    @Test
    public void eventRules() {
        Event event = new Event(RuntimeEnvironment.getApplication().getResources());
        Context app = RuntimeEnvironment.getApplication();

        // A fresh Event fails first on its name. Each fix below then reveals the next rule, so the
        // order of checks is name, invitees, presence of a date, and then how far ahead it is.
        assertFalse(event.isValid());
        assertEquals(app.getString(R.string.event_create_missing_name), event.validationMessage);
        event.name = "Swim";
        assertFalse(event.isValid());
        assertEquals(app.getString(R.string.event_create_missing_invitees), event.validationMessage);
        event.userIds.add("someone");
        assertFalse(event.isValid());
        assertEquals(app.getString(R.string.event_create_missing_date_time), event.validationMessage);
        // A date four minutes ahead is rejected, while six minutes passes, so the limit lies
        // between the two.
        event.date = new Date(System.currentTimeMillis() + 4 * 60000L);
        assertFalse(event.isValid());
        assertEquals(app.getString(R.string.event_create_incorrect_date_time), event.validationMessage);
        event.date = new Date(System.currentTimeMillis() + 6 * 60000L);
        assertTrue(event.isValid());

        // A public event needs no invitees.
        event.userIds.clear();
        // Clearing privacy is what makes the event public here.
        event.privacy = false;
        assertTrue(event.isValid());
    }

    @Test
    public void submitNeedsAValidEventAndPickedDateAndTime() throws Exception {
        user("Ada");
        // The placeholder id only fills the invitee rule, so that validation moves on to the date
        // and time checks.
        Intent withFriend = new Intent(RuntimeEnvironment.getApplication(), EventCreateActivity.class)
                .putExtra("selectedUserId", "someone");
        EventCreateActivity activity = Robolectric.buildActivity(EventCreateActivity.class, withFriend).setup().get();
        ((EditText) activity.findViewById(R.id.nameInput)).setText("Swim");
        // With neither picker accepted, submitting stops at the combined missing date/time
        // message.
        shadowOf(activity).clickMenuItem(R.id.action_submit_event);
        assertEquals(activity.getString(R.string.event_create_missing_date_time), ShadowToast.getTextOfLatestToast());

        // Once a time is set, the message narrows to the missing date, and the screen stays open.
        acceptPicker(activity, R.id.timeInput);
        shadowOf(activity).clickMenuItem(R.id.action_submit_event);
        assertEquals(activity.getString(R.string.event_create_missing_date), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedSavesCanBeRetriedWithoutASecondEvent() throws Exception {
        ParseUser bob = user("Bob");
        user("Ada");
        Intent withFriend = new Intent(RuntimeEnvironment.getApplication(), EventCreateActivity.class)
                .putExtra("selectedUserId", bob.getObjectId());
        EventCreateActivity activity = Robolectric.buildActivity(EventCreateActivity.class, withFriend).setup().get();
        // The action bar's menu, as a phone builds it.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The item is kept so the test can check that a failed save re-enables it.
        MenuItem save = menu.findItem(R.id.action_submit_event);
        // nanoTime makes the name unique, so the query at the end finds only events from this run.
        String name = "Retry " + System.nanoTime();
        ((EditText) activity.findViewById(R.id.nameInput)).setText(name);
        ((EditText) activity.findViewById(R.id.locationInput)).setText("Gym");
        acceptPicker(activity, R.id.dateInput);
        acceptPicker(activity, R.id.timeInput);
        // Running pending main-thread work first keeps it from mixing with the submit below.
        shadowOf(Looper.getMainLooper()).idle();
        String offline = activity.getString(R.string.check_network_connection_message);

        // The event itself is not saved; the save button comes back for another try.
        ParseTestReset.failRequestsTo("/classes/Event");
        shadowOf(activity).clickMenuItem(R.id.action_submit_event);
        // The first failure shows the network message as the only toast so far.
        waitFor(() -> ShadowToast.shownToastCount() == 1 && offline.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(save.isEnabled());

        // The event is saved but its invitations are not; trying again keeps to that one event.
        ParseTestReset.failRequestsTo("/batch");
        shadowOf(activity).clickMenuItem(R.id.action_submit_event);
        // The second failure is recognised by a second toast together with the save button
        // becoming usable again.
        waitFor(() -> ShadowToast.shownToastCount() == 2 && save.isEnabled());
        // Null stops the failures, so the third submit can finish.
        ParseTestReset.failRequestsTo(null);
        shadowOf(activity).clickMenuItem(R.id.action_submit_event);
        waitFor(activity::isFinishing);
        List<ParseObject> events = ParseQuery.getQuery("Event").whereEqualTo("name", name).find();
        // Exactly one event with this name shows that the retry reused the event stored on the
        // second attempt.
        assertEquals(1, events.size());
        // The two invitations are for the preselected friend and the creator.
        assertEquals(2, ParseQuery.getQuery("Invitation").whereEqualTo("event", events.get(0)).count());
    }

    /** A phone with network location, allowed to the app and turned on. */
    private static LocationManager networkLocationOn() {
        Context app = RuntimeEnvironment.getApplication();
        // The location features, the permissions and an enabled network provider are all set, so
        // the helper finds network location fully usable.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return locationManager;
    }

    /** A fix of the given accuracy, a few kilometres from the last one. */
    private static Location fix(int index, float accuracy) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // The latitude steps by 0.05 degrees per index, so index 0 gives 47.0 and index 3 gives
        // 47.15.
        fix.setLatitude(47 + index * 0.05);
        fix.setLongitude(8);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock and the elapsed-realtime timestamps are set to now, so the fix is
        // current by either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void nearbyLocationWaitsForABetterFixEachTimeItListens() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = networkLocationOn();
        List<Location> results = new ArrayList<>();
        LocationHelper helper = new LocationHelper(app, new LocationHelper.LocationUpdateCallback(1000, 100) {
            @Override
            public void onResult(Location location, LocationHelper.LocationException e) {
                results.add(location);
            }
        });

        // Two rounds show that the wait for a better fix starts over each time listening resumes.
        for (int round = 0; round < 2; round++) {
            helper.listenToLocationUpdate();
            // A rough fix waits 3 s for a better one, then is the one result.
            Location rough = fix(3 * round, 300);
            shadowOf(locationManager).simulateLocation(rough);
            shadowOf(Looper.getMainLooper()).idle();
            // Right after the rough fix, no new result has been given yet.
            assertEquals(round, results.size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(round + 1, results.size());
            assertEquals(rough, results.get(round));
            // A more accurate fix, at accuracy 200 against 300, arrives one second after the
            // result and adds nothing, so each listen gives a single result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(locationManager).simulateLocation(fix(3 * round + 1, 200));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(round + 1, results.size());
            // Stopping here is followed by listening again at the top of the next round.
            helper.stopListenToLocationUpdate();
        }
    }

    /** Signs up a user whose phone last saved the given place. */
    private static ParseUser userAt(String firstName, double latitude, double longitude) throws Exception {
        ParseUser user = user(firstName);
        // The saved geo point is what the nearby page's search has to find.
        user.put("location", new ParseGeoPoint(latitude, longitude));
        user.save();
        return user;
    }

    @Test
    public void inviteeListsLeaveOutSelfInvitedAndPreselectedAndFindPeopleNearby() throws Exception {
        // A place of this test's own, away from the users that other tests leave behind.
        double latitude = -60 + Math.random() * 120;
        // The random place keeps this test's nearby users apart from users left behind by earlier
        // runs.
        double longitude = -170 + Math.random() * 340;
        // Offsets of 0.002 degrees place a user near the base point, and 0.1 degrees places one
        // far from it.
        ParseUser invited = userAt("Ivy", latitude + 0.002, longitude);
        ParseUser chosen = userAt("Chris", latitude, longitude + 0.002);
        ParseUser friend = userAt("Fred", latitude - 0.002, longitude);
        ParseUser farFriend = userAt("Faye", latitude + 0.1, longitude);
        ParseUser stranger = userAt("Sam", latitude, longitude - 0.002);
        userAt("Zoe", latitude - 0.1, longitude);
        ParseUser me = user("Ada");
        // `stranger` and the last far user are not followed, so they can show up only among nearby
        // others.
        follow(me, invited, chosen, friend, farFriend);

        Context app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = networkLocationOn();

        // One user is passed as already invited and one as preselected, so both should leave the
        // friends and nearby pages for the first page.
        Intent pick = new Intent(app, InviteesActivity.class)
                .putStringArrayListExtra("invitedUserIds", new ArrayList<>(Arrays.asList(invited.getObjectId())))
                .putStringArrayListExtra("selectedUserIds", new ArrayList<>(Arrays.asList(chosen.getObjectId())));
        InviteesActivity activity = Robolectric.buildActivity(InviteesActivity.class, pick).setup().get();

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(50);
        fix.setTime(System.currentTimeMillis());
        // The fix sits exactly at the base point, which the screen saves as the current user's
        // location (checked further down).
        shadowOf(locationManager).simulateLocation(fix);

        // The first page shows two titled sections, with both users checked.
        List<String> chosenAndInvited = Arrays.asList("# " + app.getString(R.string.selected_users_sub_title),
                "Chris Tester [x]", "# " + app.getString(R.string.invited_users_sub_title), "Ivy Tester [x]");
        waitFor(() -> listed(activity, InviteesInvitedAndPreSelectedListFragment.class).equals(chosenAndInvited));
        // The loading footers are no rows to pick.
        ListView friendList = pageList(activity, InviteesFriendListFragment.class);
        // Clicking each page's last row, a loading footer, must change no selection.
        friendList.performItemClick(null, friendList.getAdapter().getCount() - 1, 0);
        ListView nearbyList = pageList(activity, InviteesOtherListFragment.class);
        nearbyList.performItemClick(null, nearbyList.getAdapter().getCount() - 1, 0);
        ListView chosenList = pageList(activity, InviteesInvitedAndPreSelectedListFragment.class);
        // Row 3 is the already-invited user, whose row is disabled so it cannot be unchecked.
        assertFalse(chosenList.getAdapter().getView(3, null, chosenList).isEnabled());

        // The friends page lists only the followed users who are neither invited nor preselected.
        waitFor(() -> listed(activity, InviteesFriendListFragment.class)
                .equals(Arrays.asList("Faye Tester", "Fred Tester")));
        // The nearby page splits the close users into followed and not followed, leaving out far,
        // invited and preselected users.
        waitFor(() -> listed(activity, InviteesOtherListFragment.class).equals(Arrays.asList(
                "# " + app.getString(R.string.nearby_friends_sub_title), "Fred Tester",
                "# " + app.getString(R.string.nearby_others_sub_title), "Sam Tester")));
        // A page whose view is made again keeps its rows and asks for no more.
        Fragment chosenPage = activity.getSupportFragmentManager().getFragments().get(0);
        assertTrue(chosenPage instanceof InviteesInvitedAndPreSelectedListFragment);
        // The number of user queries sent so far is recorded before the page's view is rebuilt.
        long queries = ParseTestReset.sentRequests().stream().filter(url -> url.endsWith("/classes/_User")).count();
        // Detaching and attaching in turn destroys the page's view and creates it again.
        activity.getSupportFragmentManager().beginTransaction().detach(chosenPage).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(chosenPage).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The count is unchanged, so rebuilding the view sent no new user query.
        assertEquals(queries, ParseTestReset.sentRequests().stream().filter(url -> url.endsWith("/classes/_User")).count());
        assertEquals(chosenAndInvited, listed(activity, InviteesInvitedAndPreSelectedListFragment.class));
        ParseGeoPoint saved = ParseUser.getQuery().get(me.getObjectId()).getParseGeoPoint("location");
        // A tolerance of 1e-6 degrees allows for rounding in the stored point.
        assertEquals(latitude, saved.getLatitude(), 1e-6);

        // Unchecking the preselected friend and picking a nearby one gives the new selection.
        chosenList.performItemClick(null, 1, 0);
        ListView nearby = pageList(activity, InviteesOtherListFragment.class);
        // Row 3 of the nearby page is the stranger, below the two titles and the nearby friend.
        nearby.performItemClick(null, 3, 0);
        activity.onBackPressed();
        // Going back returns only the new pick, with neither the unchecked user nor the
        // already-invited one.
        assertEquals(Arrays.asList(stranger.getObjectId()),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("selectedUserIds"));
    }
}

/*
 * Tests the main screen's three tabs against the backend: titles and back navigation, saving the
 * device location, and the upcoming, past and friend lists with their row actions, paging,
 * refreshes and late failures. Helpers find a page's ListView through the fragment manager, wait
 * until its adapter holds a given number of non-null rows, and render one row to read a text view.
 * Static fields on MainActivity and the list fragments carry what other screens ask of it. Tests
 * set them, then pause and resume the screen or invalidate its options menu so it acts on them.
 * Request counts come from ParseTestReset's record of sent URLs.
 */
package com.melnemex.whimact;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.Test;

import java.time.Duration;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends BackendTest {

    private static ListAdapter loadedList(MainActivity activity, int listId, int count) {
        return loadedList((ListView) activity.findViewById(listId), count);
    }

    private static ListAdapter loadedList(ListView list, int count) {
        // The adapter may still be null right after setup, so both the adapter and its row count
        // are waited on. Footer items are not counted.
        waitFor(() -> list.getAdapter() != null && rows(list.getAdapter()) == count);
        return list.getAdapter();
    }

    /** The list of the main screen's page that the given fragment class shows. */
    private static ListView pageList(MainActivity activity, Class<? extends Fragment> page) {
        // Searches every fragment the manager holds, so a page can be found even when its tab is
        // not the current one. The test fails if no fragment has that class.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError(page.getSimpleName() + " is not shown");
    }

    private static String rowText(ListView list, int position, int viewId) {
        // Builds a fresh view from the adapter instead of reading one on screen, so a row can be
        // read even if it was never laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /** Rows that show a user or an event, leaving out list footers. */
    private static int rows(ListAdapter adapter) {
        int count = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Footers such as a loading row have null items: 20 users plus a footer count as 20.
            if (adapter.getItem(i) != null) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void tabsTitlesBackAndLocation() throws Exception {
        ParseUser me = user("Ada");
        Context app = RuntimeEnvironment.getApplication();
        // Permissions and an enabled network provider are set before the screen is built, so it
        // can use the location when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(47.37);
        fix.setLongitude(8.54);
        fix.setTime(System.currentTimeMillis());
        // The test checks at the end that the screen saved this fix on the user.
        shadowOf(locationManager).simulateLocation(fix);

        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        // The three tabs are upcoming, past and friends, and each one sets the screen's title.
        assertEquals(3, tabs.getTabWidget().getTabCount());
        tabs.setCurrentTab(1);
        assertEquals(activity.getString(R.string.title_activity_past_event_list), activity.getTitle());
        tabs.setCurrentTab(2);
        assertEquals(activity.getString(R.string.title_fragment_friend_list), activity.getTitle());
        assertTrue(tabs.getTabWidget().getChildTabViewAt(2).isSelected());

        // Back from another tab returns to the first one and its app-name title. Back on the first
        // tab finishes the screen.
        activity.onBackPressed();
        assertEquals(0, tabs.getCurrentTab());
        assertEquals(activity.getString(R.string.app_name), activity.getTitle());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A screen that followed someone asks for the friends tab.
        MainActivity.changeCurrentTab = MainActivity.TAB_FRIEND_LIST;
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost againTabs = again.findViewById(android.R.id.tabhost);
        // The request is used once: the new screen opens on tab 2 and resets the field to -1.
        assertEquals(2, againTabs.getCurrentTab());
        assertEquals(-1, MainActivity.changeCurrentTab);

        waitFor(() -> {
            try {
                // Read back from the backend because the save is asynchronous. Checked exceptions
                // inside the lambda are rethrown unchecked.
                ParseGeoPoint saved = ParseUser.getQuery().get(me.getObjectId()).getParseGeoPoint("location");
                return saved != null && Math.abs(saved.getLatitude() - 47.37) < 1e-6;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void upcomingEventsJoinUnjoinAndOpen() throws Exception {
        ParseUser me = user("Ada");
        user("Bob");
        // The number is hours from now. Climbing is ahead, Breakfast has started, and Old party is
        // past, so only the first two are listed.
        ParseObject soon = saveEvent("Climbing", 2, me);
        saveEvent("Breakfast", -1, me);
        saveEvent("Old party", -5, me);
        signInAgain(me);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListAdapter list = loadedList(activity, R.id.listview, 2);
        ListView listView = activity.findViewById(R.id.listview);

        View started = list.getView(0, null, listView);
        assertEquals("Breakfast", ((TextView) started.findViewById(R.id.eventName)).getText().toString());
        assertEquals("Bob Tester", ((TextView) started.findViewById(R.id.creatorName)).getText().toString());
        // An event that has already started comes first, and its join button is disabled.
        assertTrue(!started.findViewById(R.id.joinButton).isEnabled());

        View row = list.getView(1, null, listView);
        assertEquals("Climbing", ((TextView) row.findViewById(R.id.eventName)).getText().toString());
        TextView counter = row.findViewById(R.id.counter);
        assertEquals("0", counter.getText().toString());

        // Joining through the confirm dialog raises the counter from 0 to 1 and sets join on Ada's
        // invitation. The second click below reverses both.
        row.findViewById(R.id.joinButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.event_list_joined).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", counter.getText().toString());
        assertTrue(invitationOf(me, soon).getBoolean("join"));

        row.findViewById(R.id.joinButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.event_list_unjoined).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", counter.getText().toString());
        assertTrue(!invitationOf(me, soon).getBoolean("join"));

        // The detail area opens the event detail, and the counter's container opens the
        // participants screen. Both pass the event id.
        row.findViewById(R.id.detailContainer).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(soon.getObjectId(), detail.getStringExtra("eventId"));

        ((View) counter.getParent().getParent()).performClick();
        Intent participants = shadowOf(activity).getNextStartedActivity();
        assertEquals(ParticipantsActivity.class.getName(), participants.getComponent().getClassName());
        assertEquals(soon.getObjectId(), participants.getStringExtra("eventId"));
    }

    @Test
    public void pastEventsShowJoinedOldOnesAndRecreate() throws Exception {
        ParseUser me = user("Ada");
        user("Bob");
        ParseObject lastNight = saveEvent("Last night", -5, me);
        saveEvent("Last week", -24 * 7, me);
        saveEvent("Skipped", -8, me);
        saveEvent("Hidden", -9, me);
        saveEvent("Just now", -1, me);
        signInAgain(me);
        // Every invitation is joined except Skipped's, and only Hidden's is hidden from the list.
        for (ParseObject invitation : ParseQuery.getQuery("Invitation").include("event")
                .whereEqualTo("user", me).find()) {
            String name = invitation.getParseObject("event").getString("name");
            invitation.put("join", !name.equals("Skipped"));
            invitation.put("hiddenFromList", name.equals("Hidden"));
            invitation.save();
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = pageList(activity, PastEventListFragment.class);
        // Of the five events, Just now, one hour ago, still belongs to upcoming. Skipped is not
        // joined and Hidden is hidden, which leaves two rows, newest first.
        loadedList(list, 2);
        assertEquals("Last night", rowText(list, 0, R.id.eventName));
        assertEquals("Last week", rowText(list, 1, R.id.eventName));

        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.detailContainer).performClick();
        assertEquals(lastNight.getObjectId(), shadowOf(activity).getNextStartedActivity().getStringExtra("eventId"));

        // Recreate opens the create screen with the old event's id and asks the main screen for
        // the upcoming tab.
        row.findViewById(R.id.recreateButton).performClick();
        Intent recreate = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventCreateActivity.class.getName(), recreate.getComponent().getClassName());
        assertEquals(lastNight.getObjectId(), recreate.getStringExtra("eventId"));
        assertEquals(MainActivity.TAB_EVENT_LIST, MainActivity.changeCurrentTab);
    }

    @Test
    public void friendsCreateEventWithOneAndUnfollowAnother() throws Exception {
        ParseUser carl = user("Carl");
        ParseUser bob = user("Bob");
        ParseUser me = user("Ada");
        follow(me, carl, bob);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = pageList(activity, FriendListFragment.class);
        loadedList(list, 2);
        // Bob comes before Carl even though Carl was followed first, so the rows are ordered by
        // name.
        assertEquals("Bob Tester", rowText(list, 0, R.id.displayNameTextView));
        assertEquals("Carl Tester", rowText(list, 1, R.id.displayNameTextView));

        // A click with a null view opens the friend's dialog. Item 0 creates an event with that
        // friend preselected.
        list.performItemClick(null, 0, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventCreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(bob.getObjectId(), create.getStringExtra("selectedUserId"));

        // Item 1 unfollows Carl. The list and the backend relation then both hold only Bob.
        list.performItemClick(null, 1, 1);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        waitFor(() -> activity.getString(R.string.friend_list_updated_successfully)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows(list.getAdapter()));
        List<ParseUser> followed = me.<ParseUser>getRelation("followings").getQuery().find();
        assertEquals(1, followed.size());
        assertEquals(bob.getObjectId(), followed.get(0).getObjectId());

        // Unfollowing the last friend shows the empty-list message, not the loading view.
        list.performItemClick(null, 0, 0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        loadedList(list, 0);
        View empty = (View) list.getParent();
        assertEquals(activity.getString(R.string.empty_friend_list_message),
                ((TextView) empty.findViewById(R.id.errorMessageTextView)).getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void friendsTabOpensAndRefreshesAfterAFollow() throws Exception {
        ParseUser bob = user("Bob");
        ParseUser me = user("Ada");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = pageList(activity, FriendListFragment.class);
        waitFor(() -> activity.getString(R.string.empty_friend_list_message).equals(
                ((TextView) ((View) list.getParent()).findViewById(R.id.errorMessageTextView)).getText().toString()));

        // What the follow screens do once they have saved a follow.
        follow(me, bob);
        MainActivity.changeCurrentTab = MainActivity.TAB_FRIEND_LIST;
        MainActivity.refreshCurrentTab = true;
        // On resume the screen switches to the friends tab and reloads it, so Bob shows up without
        // a manual refresh.
        controller.pause().resume();

        assertEquals(MainActivity.TAB_FRIEND_LIST, ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab());
        loadedList(list, 1);
        assertEquals("Bob Tester", rowText(list, 0, R.id.displayNameTextView));
    }

    @Test
    public void pastEventsLoadTheirNextPageAgainAfterARefresh() throws Exception {
        ParseUser me = user("Ada");
        // That is 26 joined past events, one more than the past list's first page of 25.
        for (int i = 0; i < 26; i++) {
            saveEvent("Past " + i, -5 - i, me);
        }
        List<ParseObject> invitations = ParseQuery.getQuery("Invitation").whereEqualTo("user", me).find();
        for (ParseObject invitation : invitations) {
            invitation.put("join", true);
        }
        ParseObject.saveAll(invitations);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(MainActivity.TAB_PAST_EVENT_LIST);
        ListView list = pageList(activity, PastEventListFragment.class);
        // The second round checks that a refresh resets paging, so the 26th event loads again and
        // is not taken as already loaded.
        for (int round = 0; round < 2; round++) {
            loadedList(list, 25);
            // Scrolling to the end loads the next page, before and after a refresh.
            list.setSelection(list.getAdapter().getCount() - 1);
            loadedList(list, 26);
            PastEventListFragment.forceRefresh = true;
            // Setting forceRefresh and then invalidating the options menu is how a reload is asked
            // for here.
            activity.invalidateOptionsMenu();
        }
    }

    /** Follows that many new friends, F00 onwards, as a new current user. */
    private static void friends(int count) throws Exception {
        List<ParseUser> friends = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            // %02d pads the number, so the names F00 to F40 sort in the same order they are made.
            friends.add(user(String.format("F%02d", i)));
        }
        // Ada is made after the friends, and she follows all of them.
        follow(user("Ada"), friends.toArray(new ParseUser[0]));
    }

    private static long friendQueries() {
        // Counts only the user-class queries that end in /classes/_User, which the friend list
        // sends once per page.
        return ParseTestReset.sentRequests().stream().filter(url -> url.endsWith("/classes/_User")).count();
    }

    @Test
    public void friendListLoadsPagesOfTwenty() throws Exception {
        friends(41);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 41 friends fill two pages of 20, with one friend left for a third page.
        ListView list = pageList(activity, FriendListFragment.class);
        // The first page holds 20; showing its end asks for the next one.
        loadedList(list, 40);

        // Unfollowing one while more are left: the next page still starts at the next friend.
        list.performItemClick(null, 0, 0);
        // Unfollowing F00 drops the list to 39. If the next page started at offset 40, F40 would
        // be skipped, because every friend after F00 has moved up one place.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        loadedList(list, 39);
        list.setSelection(38);
        loadedList(list, 40);
        assertEquals("F40 Tester", rowText(list, 39, R.id.displayNameTextView));
    }

    @Test
    public void friendListEndsWithAnEmptyPage() throws Exception {
        friends(20);
        friendQueries();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = pageList(activity, FriendListFragment.class);
        loadedList(list, 20);
        // The page after a full one is empty: paging stops there, and the friends stay shown.
        // The list is hidden while a page loads, so it shows again once the empty page is in.
        waitFor(() -> friendQueries() >= 2 && list.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One full page and one empty page: idling for another second shows that no third query is
        // sent.
        assertEquals(2, friendQueries());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void listsDropAFailureThatComesAfterTheScreenIsLeft() throws Exception {
        user("Ada");
        ParseTestReset.failRequestsTo("/classes/");
        ParseTestReset.holdFailures();
        // Failures are held back until the screen is destroyed, so they reach the lists after the
        // screen is gone. The test passes if nothing throws.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        ParseTestReset.release();
        // Each of the three lists tries its query five times.
        waitFor(() -> ParseTestReset.sentRequests().size() >= 15);
        // Runs whatever the late failures post to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static ParseObject invitationOf(ParseUser user, ParseObject event) throws Exception {
        // getFirst throws if the user has no invitation to that event.
        return ParseQuery.getQuery("Invitation").whereEqualTo("user", user).whereEqualTo("event", event).getFirst();
    }

    @Test
    public void emptyUpcomingListButtonsAndRefresh() throws Exception {
        ParseUser me = user("Ada");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View emptyView = activity.findViewById(R.id.emptyView);
        // With no invitations, the upcoming list shows its empty view with two buttons.
        waitFor(() -> emptyView.getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.navigateToPublicEventListButton).performClick();
        // The public-events button sends a share intent with the app's share text.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.navigateToAddFriendsButton).performClick();
        assertEquals(AddFollowingsByContactActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A new invitation shows after a refresh is asked for.
        user("Bob");
        // A new event one hour ahead, with Ada invited. It shows only after forceRefresh and a
        // menu invalidation make the list reload.
        saveEvent("Swim", 1, me);
        signInAgain(me);
        EventListFragment.forceRefresh = true;
        activity.invalidateOptionsMenu();
        loadedList(activity, R.id.listview, 1);
    }
}

/*
 * Tests the event detail screen and the screens it leads to: joining and unjoining, the wall
 * preview, the options menu by creator, time and privacy, recreating a past event, editing and
 * inviting more, posting to the wall, and the participants list. Each test seeds users, events,
 * invitations and wall messages through Parse, opens a screen with the event's id under "eventId",
 * and waits for a visible sign that loading is done. Results are checked both on screen and by
 * fetching fresh copies from the backend.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventDetailTest extends BackendTest {

    private static Intent forEvent(Class<? extends Activity> screen, ParseObject event) {
        // Every screen tested here takes the event's id under this same extra.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("eventId", event.getObjectId());
    }

    private static EventDetailActivity openDetail(ParseObject event) {
        EventDetailActivity activity =
                Robolectric.buildActivity(EventDetailActivity.class, forEvent(EventDetailActivity.class, event)).setup().get();
        // The join progress bar being gone is taken as the sign that the screen's loading has
        // finished.
        waitFor(() -> activity.findViewById(R.id.joinProgressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void postMessage(ParseObject event, String message) throws Exception {
        ParseObject wallMessage = new ParseObject("EventWallMessage");
        wallMessage.put("event", event);
        // The message is posted as whoever is current, so the caller picks the author by signing
        // in first.
        wallMessage.put("user", ParseUser.getCurrentUser());
        wallMessage.put("message", message);
        wallMessage.save();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static int serverCount(ParseObject event, String field) throws Exception {
        // A fresh fetch is needed, because counters change on the backend and not on the local
        // object.
        return ParseQuery.getQuery("Event").get(event.getObjectId()).getInt(field);
    }

    @Test
    public void detailJoinUnjoinWallPreviewAndRemove() throws Exception {
        ParseUser me = user("Ada");
        // This second sign-up makes the new user current, so the event and both messages below
        // belong to them and invite the first user.
        user("Bob");
        ParseObject event = saveEvent("Climbing", 3, me);
        postMessage(event, "First");
        postMessage(event, "Second");
        // The screens then act as the invited user rather than the creator.
        signInAgain(me);

        EventDetailActivity activity = openDetail(event);
        assertEquals("Climbing", text(activity, R.id.eventName));
        assertEquals("by Bob Tester", text(activity, R.id.userName));
        assertEquals("0", text(activity, R.id.counter));
        LinearLayout preview = activity.findViewById(R.id.latestCommentsContainer);
        // The two messages arrive asynchronously and are shown newest first.
        waitFor(() -> preview.getChildCount() == 2);
        assertEquals("Second", ((TextView) preview.getChildAt(0).findViewById(R.id.message)).getText().toString());
        assertEquals("First", ((TextView) preview.getChildAt(1).findViewById(R.id.message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.commentEmptyView).getVisibility());

        // Joining needs a confirmation, and the toast then marks that the backend has answered.
        activity.findViewById(R.id.joinButton).performClick();
        confirm();
        waitFor(() -> activity.getString(R.string.event_list_joined).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(activity, R.id.counter));
        // The server's participantsCount follows each join and unjoin.
        assertEquals(1, serverCount(event, "participantsCount"));
        activity.findViewById(R.id.joinButton).performClick();
        confirm();
        waitFor(() -> activity.getString(R.string.event_list_unjoined).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", text(activity, R.id.counter));
        assertEquals(0, serverCount(event, "participantsCount"));

        activity.findViewById(R.id.location).performClick();
        // The location click opens a geo URI that queries the event's location text.
        assertEquals("geo:0,0?q=Lake", shadowOf(activity).getNextStartedActivity().getData().toString());
        ((View) activity.findViewById(R.id.counter).getParent()).performClick();
        assertEquals(ParticipantsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.commentButton).performClick();
        assertEquals(EventWallActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Removing also asks for confirmation and then finishes with RESULT_OK.
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        confirm();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The user's invitation is kept, with hiddenFromList set on it.
        assertTrue(ParseQuery.getQuery("Invitation").whereEqualTo("user", me).whereEqualTo("event", event)
                .getFirst().getBoolean("hiddenFromList"));
    }

    private static List<Integer> menuItems(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Ids are collected in menu order, so assertMenu compares order as well as contents.
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    /** The menu, once the screen has rebuilt it for the loaded invitation. */
    private static void assertMenu(Activity activity, Integer... items) {
        // The menu is null until first built and is rebuilt once the invitation loads, so the
        // check is retried until the ids match exactly; no items means an empty menu.
        waitFor(() -> shadowOf(activity).getOptionsMenu() != null
                && menuItems(activity).equals(Arrays.asList(items)));
    }

    @Test
    public void menuByCreatorTimeAndPrivacyAndCountsFromTheServer() throws Exception {
        ParseUser me = user("Ada");
        ParseObject mine = saveEvent("Mine", 2, me);
        ParseObject minePast = saveEvent("Mine, past", -2, me);
        // Six messages are one more than the preview shows, which tests both the limit and the
        // "View all" count.
        for (int i = 0; i < 6; i++) {
            postMessage(mine, "Message " + i);
        }
        // From here on the second user creates events, one past event inviting the first user and
        // one public event with no invitations.
        user("Bob");
        ParseObject invitedPast = saveEvent("Past", -2, me);
        ParseObject open = saveEvent("Open", 2);
        open.put("isPublic", true);
        open.save();
        signInAgain(me);

        EventDetailActivity creator = openDetail(mine);
        // The creator of an upcoming event gets only the edit item.
        assertMenu(creator, R.id.action_edit);
        assertEquals("View all 6 messages", text(creator, R.id.viewAllComments));
        assertEquals(6, serverCount(mine, "wallMessagesCount"));
        LinearLayout preview = creator.findViewById(R.id.latestCommentsContainer);
        // Of six messages, the newest five are shown, so Message 0 is left out.
        waitFor(() -> preview.getChildCount() == 5);
        // The preview holds the latest five, newest first.
        assertEquals("Message 5", ((TextView) preview.getChildAt(0).findViewById(R.id.message)).getText().toString());
        assertEquals("Message 1", ((TextView) preview.getChildAt(4).findViewById(R.id.message)).getText().toString());
        shadowOf(creator).clickMenuItem(R.id.action_edit);
        assertEquals(EventEditActivity.class.getName(),
                shadowOf(creator).getNextStartedActivity().getComponent().getClassName());

        // Any past event, whether created or only invited to, offers recreate and remove.
        assertMenu(openDetail(minePast), R.id.action_recreate, R.id.action_remove);
        EventDetailActivity past = openDetail(invitedPast);
        assertMenu(past, R.id.action_recreate, R.id.action_remove);
        assertFalse(past.findViewById(R.id.joinButton).isEnabled());
        assertEquals(past.getString(R.string.event_detail_past), text(past, R.id.timer));
        // A public event the user was not invited to shows no menu items.
        assertMenu(openDetail(open));

        // Recreating opens the create screen, then the new event in place of the old one.
        shadowOf(past).clickMenuItem(R.id.action_recreate);
        Intent recreate = shadowOf(past).getNextStartedActivity();
        assertEquals(invitedPast.getObjectId(), recreate.getStringExtra("eventId"));
        // The result stands in for the create screen's answer and carries the id of the event to
        // show next.
        shadowOf(past).receiveResult(recreate, Activity.RESULT_OK, new Intent().putExtra("eventId", mine.getObjectId()));
        assertTrue(past.isFinishing());
        assertEquals(mine.getObjectId(), shadowOf(past).getNextStartedActivity().getStringExtra("eventId"));
        // Besides opening the new event, the detail screen asks the main screen to switch to the
        // event list tab.
        assertEquals(MainActivity.TAB_EVENT_LIST, MainActivity.changeCurrentTab);
    }

    @Test
    public void editEventAndInviteMore() throws Exception {
        ParseUser bob = user("Bob");
        ParseUser carl = user("Carl");
        ParseUser me = user("Ada");
        // The current user creates the event and invites themselves and one other user.
        ParseObject event = saveEvent("Climbing", 2, me, bob);

        // A phone's action bar builds the menu on the first frame, long before the screen's two
        // requests come back; under Robolectric the first layout can outlast them, so the menu is
        // built right after onCreate.
        ActivityController<EventEditActivity> controller = Robolectric.buildActivity(EventEditActivity.class,
                forEvent(EventEditActivity.class, event)).create();
        EventEditActivity activity = controller.get();
        // Opening and closing the menu builds it before the remaining lifecycle steps run.
        activity.openOptionsMenu();
        activity.closeOptionsMenu();
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> activity.findViewById(R.id.invitedUserText).isEnabled());
        assertEquals("Climbing", ((EditText) activity.findViewById(R.id.nameText)).getText().toString());
        // Only the other invitee is counted, not the creator's own invitation.
        assertEquals("1 people invited", text(activity, R.id.invitedUserText));
        assertEquals(activity.getString(R.string.event_privacy_invite_only), text(activity, R.id.privacyInput));

        ((EditText) activity.findViewById(R.id.locationText)).setText(" ");
        shadowOf(activity).clickMenuItem(R.id.action_update_event);
        assertEquals(activity.getString(R.string.event_create_missing_location), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.nameText)).setText("");
        // With the name empty as well, the name message wins, so the name is checked before the
        // location.
        shadowOf(activity).clickMenuItem(R.id.action_update_event);
        assertEquals(activity.getString(R.string.event_create_missing_name), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.invitedUserText).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // The picker receives the current invitees as already invited.
        assertEquals(Arrays.asList(bob.getObjectId()), pick.getStringArrayListExtra("invitedUserIds"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "selectedUserIds", new ArrayList<>(Arrays.asList(carl.getObjectId(), bob.getObjectId()))));
        // The returned selection replaces the count with the two ids picked.
        assertEquals("2 people invited", text(activity, R.id.invitedUserText));

        ((EditText) activity.findViewById(R.id.nameText)).setText("Bouldering ");
        ((EditText) activity.findViewById(R.id.locationText)).setText("Hall");
        shadowOf(activity).clickMenuItem(R.id.action_update_event);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        ParseObject saved = ParseQuery.getQuery("Event").get(event.getObjectId());
        assertEquals("Bouldering", saved.getString("name"));
        assertEquals("Hall", saved.getString("location"));
        List<ParseObject> invitations = ParseQuery.getQuery("Invitation").whereEqualTo("event", event).find();
        // Three invitations remain, so the already-invited user got no duplicate and only the new
        // user was added.
        assertEquals(3, invitations.size());
        ParseObject carlsInvitation = ParseQuery.getQuery("Invitation").whereEqualTo("event", event)
                .whereEqualTo("user", carl).getFirst();
        // The new invitation copies the event's date, as saveEvent's invitations do.
        assertEquals(event.getDate("date"), carlsInvitation.getDate("date"));
    }

    @Test
    public void wallShowsMessagesOldestFirstAndPosts() throws Exception {
        ParseUser me = user("Ada");
        ParseObject event = saveEvent("Climbing", 2, me);
        postMessage(event, "First");
        postMessage(event, "Second");

        EventWallActivity activity = Robolectric.buildActivity(EventWallActivity.class,
                forEvent(EventWallActivity.class, event)).setup().get();
        // The wall lists messages oldest first, the reverse of the detail preview.
        waitFor(() -> activity.getListAdapter() != null && messages(activity).equals(Arrays.asList("First", "Second")));
        // Showing the whole list asks for a next page; posting waits until no load is running.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.EventSwipeContainer);
        // Idling lets the next-page load start, and the wait until refreshing ends keeps the post
        // from being held back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !swipe.isRefreshing());

        ((EditText) activity.findViewById(R.id.messageInput)).setText("See you there");
        activity.findViewById(R.id.messageSubmit).performClick();
        waitFor(() -> messages(activity).equals(Arrays.asList("First", "Second", "See you there")));
        // The input is cleared once the post succeeds, and the screen's result is set to
        // RESULT_OK.
        assertEquals("", ((EditText) activity.findViewById(R.id.messageInput)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The server's wallMessagesCount counts the two seeded messages plus the new one.
        assertEquals(3, serverCount(event, "wallMessagesCount"));
    }

    private static List<String> messages(EventWallActivity activity) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only rows holding a ParseObject are messages, so any other rows are skipped.
            if (adapter.getItem(i) instanceof ParseObject) {
                texts.add(((ParseObject) adapter.getItem(i)).getString("message"));
            }
        }
        return texts;
    }

    @Test
    public void participantsListJoinedThenPending() throws Exception {
        ParseUser bob = user("Bob");
        ParseUser carl = user("Carl");
        ParseUser me = user("Ada");
        ParseObject event = saveEvent("Climbing", 2, me, bob, carl);
        ParseObject bobs = ParseQuery.getQuery("Invitation").whereEqualTo("event", event).whereEqualTo("user", bob).getFirst();
        // One invitee joins, which leaves the creator and the third user pending.
        bobs.put("join", true);
        bobs.save();

        ParticipantsActivity activity = Robolectric.buildActivity(ParticipantsActivity.class,
                forEvent(ParticipantsActivity.class, event)).setup().get();
        // Five rows are two section titles plus three users.
        waitFor(() -> activity.getListAdapter().getCount() == 5);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof UserItemTitle) {
                rows.add("# " + ((UserItemTitle) item).getTitle());
            } else if (item instanceof NonCheckableUserItem) {
                rows.add(((NonCheckableUserItem) item).getDisplayName());
            }
        }
        assertEquals(Arrays.asList("# Joined", "Bob Tester", "# Pending"), rows.subList(0, 3));
        // The order of the pending users is not fixed, so they are sorted before comparing.
        List<String> pending = new ArrayList<>(rows.subList(3, 5));
        Collections.sort(pending);
        assertEquals(Arrays.asList("Ada Tester", "Carl Tester"), pending);
        // Opening the list shows no alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

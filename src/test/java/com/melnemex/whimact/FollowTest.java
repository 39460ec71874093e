/*
 * Tests the two follow screens, by phone contacts and by search, and the settings links against
 * the backend through Robolectric. A fake contacts provider serves numbers from a static list,
 * which each test fills before the screen is built. The screens' lists are read back as display
 * names with a mark for checked rows. A follow is checked by querying the current user's
 * followings relation and the static tab flags on MainActivity. Each test makes new users with
 * unique numbers or family names, so that users left over from other tests or runs do not match
 * its queries.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FollowTest extends BackendTest {

    /** The phone's contacts, as the contacts provider serves them: one number per contact. */
    public static class PhoneContacts extends QueryProvider {
        /**
         * Static and shared by every test, so it must be cleared and filled before the provider is
         * registered. A number's index in this list serves as its contact's _ID, so the phone
         * lookup below can find it by position.
         */
        static final List<String> NUMBERS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A query on the contacts URI gets one row per number, all marked as having a phone
            // number. Any other URI is answered as the phone lookup for one contact.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[]{
                        ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (int i = 0; i < NUMBERS.size(); i++) {
                    contacts.addRow(new Object[]{String.valueOf(i), "1"});
                }
                return contacts;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Takes the first selection argument as the _ID from the rows above: for "1" it
            // returns NUMBERS.get(1). A non-numeric argument makes parseInt throw.
            phones.addRow(new Object[]{NUMBERS.get(Integer.parseInt(selectionArgs[0]))});
            return phones;
        }
    }

    /** A Swiss mobile number that no other test uses, as "+4179" and seven digits. */
    private static String newNumber() {
        // nextInt(9000000) gives 0 to 8999999, so the added value is 1000000 to 9999999 and always
        // has seven digits. For example, 234 gives +41791000234.
        return "+4179" + (1000000 + new Random().nextInt(9000000));
    }

    /**
     * Reads the list as a user sees it. Only CheckableUserItem rows count and other adapter items
     * are skipped. A checked row gets " [x]" after the name, so a checked Bob reads "Bob Tester
     * [x]".
     */
    private static List<String> listed(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CheckableUserItem) {
                names.add(((CheckableUserItem) adapter.getItem(i)).getDisplayName()
                        + (list.isItemChecked(i) ? " [x]" : ""));
            }
        }
        return names;
    }

    private static List<String> followedIds(ParseUser user) throws Exception {
        List<String> ids = new ArrayList<>();
        // Queries the backend for the relation's members, so the result is what the follow screen
        // saved and not the local user object.
        for (ParseUser followed : user.<ParseUser>getRelation("followings").getQuery().find()) {
            ids.add(followed.getObjectId());
        }
        return ids;
    }

    private static void assertFollowedAndFriendsTabAsked(ParseUser me, ParseUser... followed) throws Exception {
        List<String> expected = new ArrayList<>();
        for (ParseUser user : followed) {
            expected.add(user.getObjectId());
        }
        // The ids are compared as an ordered list, so several followed users must be passed in the
        // order the relation query returns them.
        assertEquals(expected, followedIds(me));
        // These are static fields that a follow screen sets for the main screen, which reads them
        // when it resumes.
        assertEquals(MainActivity.TAB_FRIEND_LIST, MainActivity.changeCurrentTab);
        assertTrue(MainActivity.refreshCurrentTab);
    }

    @Test
    public void followPeopleFromPhoneContacts() throws Exception {
        String bobsNumber = newNumber();
        String carlsNumber = newNumber();
        ParseUser bob = signUp("Bob", "Tester", bobsNumber);
        signUp("Carl", "Tester", carlsNumber);
        signUp("Dan", "Tester", newNumber());
        // Ada is made last, and she is the user whose followings are checked at the end. Dan has
        // an account but is not among the contacts.
        ParseUser me = signUp("Ada", "Tester", newNumber());

        Context app = RuntimeEnvironment.getApplication();
        // With the SIM country set to ch, Bob's number, saved without the country code, can still
        // be matched to his +41 account.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ch");
        // Cleared because the list is static and may still hold another test's numbers. As a
        // worked example, for +41791234567 the expression below gives "079 1234567" for Bob, and
        // Carl is stored as "+41 79…" with a space.
        PhoneContacts.NUMBERS.clear();
        // Bob as saved without the country code, Carl with it, and a number that is no phone's.
        PhoneContacts.NUMBERS.addAll(Arrays.asList("0" + bobsNumber.substring(3, 5) + " " + bobsNumber.substring(5),
                carlsNumber.replace("+41", "+41 "), "12"));
        // Registered under the contacts authority, so the screen's ContactsContract queries reach
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);

        AddFollowingsByContactActivity activity = Robolectric.buildActivity(AddFollowingsByContactActivity.class).setup().get();
        ListView list = activity.getListView();
        // Only the two numbers that belong to accounts match, and both start out checked. The "12"
        // entry never shows.
        waitFor(() -> listed(list).size() == 2);
        assertEquals(Arrays.asList("Bob Tester [x]", "Carl Tester [x]"), listed(list));

        // Carl is left out.
        int carl = listed(list).indexOf("Carl Tester [x]");
        // Clicking Carl's row unchecks him, so only Bob is followed when the follow action runs.
        list.performItemClick(list.getAdapter().getView(carl, null, list), carl, carl);
        shadowOf(activity).clickMenuItem(R.id.action_follow);
        // The follow completes asynchronously. The test waits until the screen either starts
        // another activity or finishes.
        waitFor(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
        assertFollowedAndFriendsTabAsked(me, bob);
    }

    private static Intent searchIntent(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .setClass(RuntimeEnvironment.getApplication(), AddFollowingsBySearchActivity.class);
    }

    private static AddFollowingsBySearchActivity search(String query) {
        // Builds the screen and runs it through setup with an ACTION_SEARCH intent.
        return searchScreen(query).get();
    }

    private static ActivityController<AddFollowingsBySearchActivity> searchScreen(String query) {
        // Returns the controller so that a later newIntent can deliver a second search to the same
        // activity.
        return Robolectric.buildActivity(AddFollowingsBySearchActivity.class, searchIntent(query)).setup();
    }

    @Test
    public void followSomeoneFoundByNameOrEmail() throws Exception {
        // Base 36 of the nano time gives a family name unique to this run, so searches find only
        // users made here.
        String family = "Zed" + Long.toString(System.nanoTime(), 36);
        ParseUser anna = signUp("Anna", family, null);
        ParseUser bert = signUp("Bert", family, null);
        ParseUser me = signUp("Ada", family, null);

        // Extra spaces, upper case and a word that matches nobody still find both family members.
        // Ada, the user doing the search, shares the family name but is not listed.
        AddFollowingsBySearchActivity byName = search("  " + family.toUpperCase() + "  nobody ");
        ListView list = byName.getListView();
        waitFor(() -> listed(list).equals(Arrays.asList("Anna " + family, "Bert " + family)));
        // Position 1 is Bert. The expected lists carry no " [x]", so search results, unlike
        // contacts, start out unchecked.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(byName).clickMenuItem(R.id.action_follow);
        // Unlike the contacts screen, this screen finishes after the follow.
        waitFor(byName::isFinishing);
        assertFollowedAndFriendsTabAsked(me, bert);

        // A full email address finds only Anna.
        ActivityController<AddFollowingsBySearchActivity> screen = searchScreen(anna.getEmail());
        AddFollowingsBySearchActivity byEmail = screen.get();
        waitFor(() -> listed(byEmail.getListView()).equals(Arrays.asList("Anna " + family)));

        // A new search from the same screen replaces the results.
        screen.newIntent(searchIntent(family));
        // The second search's results replace the first's instead of being added to them.
        waitFor(() -> listed(byEmail.getListView()).equals(Arrays.asList("Anna " + family, "Bert " + family)));

        AddFollowingsBySearchActivity none = search("nobody" + family);
        // A query that matches nobody puts the no-matches text in the error view.
        waitFor(() -> none.getString(R.string.search_no_matches_found).equals(
                ((android.widget.TextView) none.findViewById(R.id.errorMessageTextView)).getText().toString()));
    }

    @Test
    public void searchWordsMatchLiterallyAndABlankSearchEndsPaging() throws Exception {
        String unique = Long.toString(System.nanoTime(), 36);
        signUp("Dot", "Z.d" + unique, null);
        // As a pattern, "z.d" would also match Z-d and Zed. Only Dot is listed, which shows that
        // the dot is matched literally.
        signUp("Dash", "Z-d" + unique, null);
        // Forty matches fill two pages of twenty, so after both load the screen still expects
        // more.
        for (int i = 0; i < 40; i++) {
            signUp("Jar", "Zed" + unique, null);
        }
        user("Ada");

        AddFollowingsBySearchActivity dotted = search("z.d" + unique);
        waitFor(() -> listed(dotted.getListView()).equals(Arrays.asList("Dot Z.d" + unique)));

        // Two full pages leave more to load, until a blank search replaces the query.
        ActivityController<AddFollowingsBySearchActivity> screen = searchScreen("zed" + unique);
        ListView list = screen.get().getListView();
        waitFor(() -> listed(list).size() == 40);
        // The blank query arrives before the scroll to the last row, so the load that the scroll
        // would start must not run.
        screen.newIntent(searchIntent("   "));
        list.setSelection(39);
        // Once the looper is idle, the screen shows the prompt to use the search view instead of
        // another page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.get().getString(R.string.search_use_search_view),
                ((android.widget.TextView) screen.get().findViewById(R.id.errorMessageTextView)).getText().toString());
    }

    @Test
    public void settingsLinksOpenTheirScreens() throws Exception {
        signUp("Ada", "Tester", null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] links = {R.id.profileTextLink, R.id.changePhoneNumberTextLink, R.id.editStatusTextLink,
                R.id.followUserByPhoneNumberTextLink, R.id.followUserBySearchTextLink,
                R.id.termsAndConditionsTextLink, R.id.privacyPolicyTextLink};
        // Paired with links by index: each click must start the screen at the same position.
        List<Class<? extends Activity>> screens = Arrays.asList(ProfileActivity.class, SetPhoneNumberActivity.class,
                EditStatusActivity.class, AddFollowingsByContactActivity.class, AddFollowingsBySearchActivity.class,
                TermsAndConditionsActivity.class, PrivacyPolicyActivity.class);
        for (int i = 0; i < links.length; i++) {
            settings.findViewById(links[i]).performClick();
            assertEquals(screens.get(i).getName(),
                    shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

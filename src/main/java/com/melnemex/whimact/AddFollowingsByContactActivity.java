/*
 * Lets the signed-in user follow other users whose stored "phoneNumber" matches a phone number in
 * the device contacts. onCreate starts two asynchronous jobs side by side: a server refresh of the
 * current user and an AsyncTask that reads contacts and normalizes each number to a "+<country
 * code><national number>" string. Each job sets its own flag, and whichever finishes second calls
 * fetchUsersByPhoneNumbers, so the query needs both results. Matches are added to the list
 * pre-checked and their ids placed in mSelectedUserIds, which list clicks keep in step with the
 * check marks. The action-bar follow item adds every selected id to the user's "followings"
 * relation and saves it once.
 */
package com.melnemex.whimact;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddFollowingsByContactActivity extends ListActivity{
    /**
     * Set by fetchCurrentUser on success. Read by FetchContactPhoneNumberTask.onPostExecute to
     * decide whether it is the second job to finish.
     */
    private boolean mIsUserUpdated = false;
    /**
     * Mirror of mIsUserUpdated for the contacts task. If either job fails, its flag stays false
     * and the user query never runs.
     */
    private boolean mIsPhoneNumbersFetched = false;
    /**
     * Calling code for the SIM or locale region, used for numbers saved without a country code.
     * getCountryCodeForRegion yields 0 for an unknown region, and getFormattedPhoneNumber then
     * skips the default-country attempt.
     */
    private int mDefaultCountryCode;

    private ArrayList<UserItem> mUsers;
    private ProgressBarDialog mProgressBarDialog;
    private UserItemArrayAdapter mParseUserAdapter;
    /**
     * Object ids to follow. Every match is added here when results arrive, so following everyone
     * is the default until rows are unchecked.
     */
    private ArrayList<String> mSelectedUserIds;
    private View mEmptyView, mLoadingView;
    private MenuItem mDoneButton;
    private ListView mUserListView;
    private TextView mErrorMessageTextView;

    private ArrayList<String> mPhoneNumbers;
    private PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();
    private ParseUser mCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_followings_by_contact);

        mUsers = new ArrayList<UserItem>();
        mSelectedUserIds = new ArrayList<String>();

        // get country code
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM gives a lowercase ISO code while libphonenumber expects uppercase region codes.
        // With no SIM the result is empty, and the code falls back to the locale's country.
        String countryIso = manager.getSimCountryIso().toUpperCase(Locale.ROOT);
        if (countryIso.isEmpty()) {
            countryIso = Locale.getDefault().getCountry();
        }
        mDefaultCountryCode = mPhoneUtil.getCountryCodeForRegion(countryIso);

        // UI initialization
        mUserListView = getListView();
        View swipeEmptyView = findViewById(android.R.id.empty);
        mErrorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
        mEmptyView = findViewById(R.id.emptyView);
        mLoadingView = findViewById(R.id.loadingView);
        // The adapter wraps mUsers itself, so rows appended to mUsers appear after
        // notifyDataSetChanged without building a new adapter.
        mParseUserAdapter = new UserItemArrayAdapter(getListView().getContext(), R.layout.checkable_user_item, mUsers);
        mUserListView.setAdapter(mParseUserAdapter);
        mUserListView.setEmptyView(swipeEmptyView);

        // fetch current user
        fetchCurrentUser();

        // fetch phone numbers from contact list
        FetchContactPhoneNumberTask fetchContactPhoneNumberTask = new FetchContactPhoneNumberTask(this);
        // Runs concurrently with fetchCurrentUser. Neither job waits for the other; the flags do
        // the joining.
        fetchContactPhoneNumberTask.execute();

        // progress bar dialog
        mProgressBarDialog = new ProgressBarDialog(this);

        // set loading UI
        setLoading(true, null);
    }

    /**
     * Starts from the cached session user, then refreshes it from the server so that the
     * phoneNumber checked in fetchUsersByPhoneNumbers is current.
     */
    private void fetchCurrentUser() {
        mCurrentUser = ParseUser.getCurrentUser();
        mCurrentUser.fetchInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser currentUser, ParseException e) {
                if (e != null) {
                    showError(e);
                } else {
                    mCurrentUser = currentUser;
                    mIsUserUpdated = true;
                    // Only proceeds if the contacts task has already finished; otherwise that
                    // task's onPostExecute starts the query.
                    if (mIsPhoneNumbersFetched) {
                        fetchUsersByPhoneNumbers();
                    }
                }
            }
        });
    }

    /**
     * Maps Parse error codes to a toast. The text left in the error view is always
     * unknown_error_message, whatever the code. Up navigation is enabled only when another
     * activity is below this one, so the user has a way out.
     */
    private void showError(ParseException e) {
        getActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
        switch (e.getCode()) {
            case ParseException.TIMEOUT:
            case ParseException.CONNECTION_FAILED:
                Toast.makeText(this, getText(R.string.check_network_connection_message), Toast.LENGTH_LONG).show();
                break;
            case ParseException.COMMAND_UNAVAILABLE:
                Toast.makeText(this, getText(R.string.network_unstable_message), Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, getText(R.string.unknown_error_message), Toast.LENGTH_LONG).show();
                break;
        }
        setLoading(false, getString(R.string.unknown_error_message));
    }

    /**
     * Returns null for numbers that cannot be made valid; callers drop them. First it strips
     * everything but digits, e.g. "+44 20-7946 0018" becomes "442079460018". It then tries reading
     * the digits as if they begin with a country code. If that gives a number libphonenumber
     * accepts as valid, it returns "+442079460018". Otherwise it treats the digits as a national
     * number under mDefaultCountryCode.
     */
    private String getFormattedPhoneNumber(String originalPhoneNumber) {
        // remove redundant characters
        originalPhoneNumber = originalPhoneNumber.trim().replaceAll("[^\\d]+", "");

        if (!originalPhoneNumber.isEmpty()) {
            try {
                // if number contains country code
                Phonenumber.PhoneNumber number = mPhoneUtil.parse("+" + originalPhoneNumber, null);
                if (mPhoneUtil.isValidNumber(number)) {
                    return "+" + number.getCountryCode() + number.getNationalNumber();
                }
            } catch (NumberParseException e1) {
                // fall through to the default country code
            }

            // if number does not contain country code
            long number;
            try {
                // Long.parseLong also drops a leading trunk zero, so "02079460018" becomes
                // national number 2079460018. Digit strings too long for a long throw here and
                // yield null.
                number = Long.parseLong(originalPhoneNumber);
            } catch (NumberFormatException e2) {
                return null;
            }
            if (mDefaultCountryCode != 0) {
                Phonenumber.PhoneNumber numberWithDefaultCountry = new Phonenumber.PhoneNumber();
                numberWithDefaultCountry.setCountryCode(mDefaultCountryCode);
                numberWithDefaultCountry.setNationalNumber(number);
                if (mPhoneUtil.isValidNumber(numberWithDefaultCountry)) {
                    return "+" + numberWithDefaultCountry.getCountryCode() + numberWithDefaultCountry.getNationalNumber();
                }
            }
        }

        // Reached for empty input, or when neither the country-code reading nor the
        // default-country reading is valid.
        return null;
    }

    /**
     * Requires the current user to have a phoneNumber. Without one, it replaces the whole task
     * with SetPhoneNumberActivity instead of querying.
     */
    private void fetchUsersByPhoneNumbers() {
        // fetch users by phone numbers
        String phoneNumber = mCurrentUser.getString("phoneNumber");
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            if (mPhoneNumbers != null && !mPhoneNumbers.isEmpty()) {
                // create query
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                // The match is an exact string comparison. Stored user numbers must use the same
                // "+<code><national>" form that getFormattedPhoneNumber produces.
                query.whereContainedIn("phoneNumber", mPhoneNumbers);
                // don't add yourself as your own following
                query.whereNotEqualTo("objectId", mCurrentUser.getObjectId());
                // limit the number of results
                query.setLimit(1000);
                query.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(final List<ParseUser> friends, ParseException e) {
                        if (e != null) {
                            showError(e);
                        } else {
                            // The new users are appended at the end of mUsers, so they occupy the
                            // last newPeopleAdded adapter positions. For example, with mUsers
                            // empty and 3 results, the loop checks positions 0 to 2.
                            int newPeopleAdded = friends.size();
                            for (ParseUser user : friends) {
                                CheckableUserItem realUser = new CheckableUserItem(user);
                                mUsers.add(realUser);
                                mSelectedUserIds.add(realUser.getObjectId());
                            }
                            mParseUserAdapter.notifyDataSetChanged();
                            ListView userList = getListView();
                            int totalSize = mUsers.size();
                            for (int i = totalSize - newPeopleAdded; i < totalSize; i++) {
                                userList.setItemChecked(i, true);
                            }
                            getActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
                            // This message is set even when matches exist; it is the text for the
                            // no-match case.
                            setLoading(false, getString(R.string.import_no_friend_error_message));
                        }
                    }
                });
            } else {
                // No usable contact numbers, so no query is made.
                getActionBar().setDisplayHomeAsUpEnabled(!isTaskRoot());
                setLoading(false, getString(R.string.import_no_contact_error_message));
            }
        } else {
            // phone number is missing from current user
            navigateToActivity(SetPhoneNumberActivity.class);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK discards the current back stack, so the target becomes the
     * only activity and Back will not return here.
     */
    private void navigateToActivity(Class activityPage) {
        Intent intent = new Intent(this, activityPage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_followings_by_contact, menu);
        // Kept so setLoading can disable the item while loading. This method may run after the
        // first setLoading call, hence the null checks there.
        mDoneButton = menu.findItem(R.id.action_follow);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_follow:
                followUsersByIds();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * With nothing selected, it just leaves the screen. Otherwise it adds pointer-only user
     * objects (createWithoutData, no fetch) to the relation and sends all additions in a single
     * save.
     */
    private void followUsersByIds() {
        if (mSelectedUserIds.isEmpty()) {
            if (isTaskRoot()) { // no activity to return to
                navigateToActivity(MainActivity.class);
            } else { // return to the previous activity
                finish();
            }
        } else {
            mProgressBarDialog.show();

            // add followings to current user
            ParseRelation<ParseUser> relation = mCurrentUser.getRelation("followings");
            for (String userId : mSelectedUserIds) {
                ParseUser following = ParseUser.createWithoutData(ParseUser.class, userId);
                relation.add(following);
            }

            mCurrentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    mProgressBarDialog.dismiss();

                    if (e != null) { // error
                        int toastMessage = R.string.unknown_error_message;
                        // There is no default branch, so codes not listed keep
                        // unknown_error_message.
                        switch (e.getCode()) {
                            case ParseException.TIMEOUT:
                            case ParseException.CONNECTION_FAILED:
                                toastMessage = R.string.check_network_connection_message;
                                break;
                            case ParseException.COMMAND_UNAVAILABLE:
                                toastMessage = R.string.network_unstable_message;
                                break;
                        }

                        Toast.makeText(AddFollowingsByContactActivity.this, toastMessage, Toast.LENGTH_LONG).show();
                        setLoading(false, getString(R.string.unknown_error_message));
                    } else { // succeeded
                        // show success message
                        Toast.makeText(AddFollowingsByContactActivity.this, R.string.friend_list_updated_successfully, Toast.LENGTH_LONG).show();

                        // set friend tab to refresh
                        MainActivity.changeCurrentTab = MainActivity.TAB_FRIEND_LIST;
                        MainActivity.refreshCurrentTab = true;

                        if (isTaskRoot()) { // no activity to return to
                            navigateToActivity(MainActivity.class);
                        } else { // return to the previous activity
                            finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The ListView has already toggled the row's check state when this runs, so isItemChecked
        // gives the new state. remove(Object) drops one occurrence of the id.
        UserItem userItem = (UserItem) l.getItemAtPosition(position);
        if (userItem instanceof CheckableUserItem) {
            CheckableUserItem checkableUserItem = (CheckableUserItem) userItem;
            String objectId = checkableUserItem.getObjectId();
            if (l.isItemChecked(position)) {
                mSelectedUserIds.add(objectId);
            } else {
                mSelectedUserIds.remove(objectId);
            }
        }
    }

    /**
     * Toggles between the loading view and the list/empty views. A null errorMessage leaves the
     * current text in place, and leaving the loading state always re-enables the follow item.
     */
    private void setLoading(boolean isLoading, String errorMessage) {
        if (isLoading) {
            mErrorMessageTextView.setText(R.string.loading);
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mUserListView.setVisibility(View.GONE);
            if (mDoneButton != null) {
                mDoneButton.setEnabled(false);
            }
        } else {
            if (errorMessage != null) {
                mErrorMessageTextView.setText(errorMessage);
            }
            if (mDoneButton != null) {
                mDoneButton.setEnabled(true);
            }
            mUserListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds only the ContentResolver. Its result is handed to the activity in onPostExecute.
     */
    private class FetchContactPhoneNumberTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private ContentResolver mContentResolver;

        public FetchContactPhoneNumberTask(Context context) {
            mContentResolver = context.getContentResolver();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> phoneNumbers = new ArrayList<String>();

            Cursor cursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // Each contact with a phone number triggers a second query for that contact's phone
            // rows, so the cost grows with the number of contacts.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    // HAS_PHONE_NUMBER is read as a string and parsed; any value above 0 means
                    // phone rows exist.
                    int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));

                    if (hasPhoneNumber > 0) {
                        Cursor phoneCursor = mContentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contactId}, null);
                        while (phoneCursor.moveToNext()) {
                            String originalPhoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Normalized in the background thread. Unparseable numbers are
                            // skipped, and duplicates across contacts are kept, which is harmless
                            // for the contained-in query.
                            originalPhoneNumber = getFormattedPhoneNumber(originalPhoneNumber);
                            if (originalPhoneNumber != null) {
                                phoneNumbers.add(originalPhoneNumber);
                            }
                        }
                        phoneCursor.close();
                    }
                }
            }
            cursor.close();

            return phoneNumbers;
        }

        @Override
        protected void onPostExecute(ArrayList<String> phoneNumbers) {
            super.onPostExecute(phoneNumbers);
            // Runs on the UI thread, as AsyncTask does for onPostExecute. An empty list still sets
            // the flag, and fetchUsersByPhoneNumbers then shows the no-contact message.
            mPhoneNumbers = phoneNumbers;
            mIsPhoneNumbersFetched = true;
            if (mIsUserUpdated) {
                fetchUsersByPhoneNumbers();
            }
        }
    }
}

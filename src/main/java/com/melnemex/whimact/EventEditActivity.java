/*
 * Loads an existing Event by the id in the launching intent's extras and fills the form from it.
 * Once the event arrives, it queries the Invitation records for that event, leaving out the
 * current user, to show a count and to collect the invited user ids. Users picked in
 * InviteesActivity who are not already invited become unsaved Invitation objects. Saving writes
 * the trimmed name, location and description together with those invitations in one batch, sets
 * MainActivity.refreshCurrentTab and finishes with RESULT_OK. Load failures show a toast chosen by
 * Parse error code and close the screen; save failures show the toast and keep the screen open.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventEditActivity extends Activity {

    /**
     * Request code for InviteesActivity, matched in onActivityResult.
     */
    private static final int SELECT_USER = 0;

    private EditText mNameInput;
    private EditText mLocationInput;
    private EditText mDescriptionInput;
    private Button mDateText;
    private TextView mPrivacyText;
    private TextView mInvitedUserText;
    private Button mTimeText;
    private ProgressBarDialog mProgressBarDialog;
    /**
     * Starts as an id-only pointer made in onCreate, so its fields mean something only after the
     * background fetch succeeds.
     */
    private ParseObject mEvent;
    /**
     * Ids picked in the last selection that were not already invited; rebuilt on each result and
     * sent back to the picker so it can show the previous choice.
     */
    private ArrayList<String> mSelectedUserIds;
    /**
     * Object ids of the users on existing invitations, excluding the current user; stays null
     * until fetchInvitees succeeds.
     */
    private ArrayList<String> mInvitees;
    /**
     * Unsaved Invitation objects from the latest selection; null until a selection is returned,
     * then saved along with the event.
     */
    private ArrayList<ParseObject> inviteList;
    private MenuItem mSaveMenuButton;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private Resources res;
    /**
     * Read from the event's isPublic field; here it only picks the privacy label.
     */
    private boolean mIsPublic = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress feature has to be requested before setContentView; the spinner turned on
        // below stays on until the invitees load.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_event_edit);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setProgressBarIndeterminateVisibility(true);
        init();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras no event is loaded and the form stays blank.
        if (bundle != null) {
            String eventId = bundle.getString("eventId");
            // The pointer holds only the id; fetchIfNeededInBackground downloads its fields only
            // when they are not already present.
            mEvent = ParseObject.createWithoutData("Event", eventId);
            mEvent.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override public void done(ParseObject parseObject, ParseException e) {
                    if (e != null) {
                        switch (e.getCode()) {
                            case ParseException.CONNECTION_FAILED:
                            case ParseException.TIMEOUT:
                                Toast.makeText(EventEditActivity.this, getText(R.string.check_network_connection_message), Toast.LENGTH_LONG).show();
                                break;
                            // COMMAND_UNAVAILABLE gets its own message, separate from the generic
                            // one.
                            case ParseException.COMMAND_UNAVAILABLE:
                                Toast.makeText(EventEditActivity.this, getText(R.string.network_unstable_message), Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(EventEditActivity.this, getText(R.string.unknown_error_message), Toast.LENGTH_LONG).show();
                        }
                        // Any load error closes the screen, since there is nothing to edit.
                        finish();
                    } else {
                        // Invitees are queried only after the event has loaded, because the query
                        // filters on this event.
                        fetchInvitees();
                        setTextView();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_edit, menu);
        // Kept so fetchInvitees can show it and updateEvent can disable it during a save.
        mSaveMenuButton = menu.findItem(R.id.action_update_event);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean successful = true;
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_update_event:
                // updateEvent returns as soon as the background save starts; the method still
                // reports the item as handled even when validation fails.
                updateEvent();

                break;
            default:
                successful = super.onOptionsItemSelected(item);
                break;
        }
        return successful;
    }


    private void init() {
        mSelectedUserIds = new ArrayList();
        mNameInput = (EditText) findViewById(R.id.nameText);
        mLocationInput = (EditText) findViewById(R.id.locationText);
        mDescriptionInput = (EditText) findViewById(R.id.descriptionInput);
        mDateText = (Button) findViewById(R.id.dateText);
        mTimeText = (Button) findViewById(R.id.timeText);
        mPrivacyText = (TextView) findViewById(R.id.privacyInput);
        mInvitedUserText = (TextView) findViewById(R.id.invitedUserText);
        mProgressBarDialog = new ProgressBarDialog(this);
        // Dates show an English month abbreviation, the day and the year, whatever the device
        // language; times use the 24-hour clock with the device's default locale.
        dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
        timeFormat = new SimpleDateFormat("HH:mm");
        res = getResources();

    }

    private void setTextView() {
        mNameInput.setText(mEvent.getString("name"));
        mDescriptionInput.setText(mEvent.getString("description"));
        // The date and time labels both come from the single "date" field.
        mDateText.setText(dateFormat.format(mEvent.getDate("date")));
        mTimeText.setText(timeFormat.format(mEvent.getDate("date")));
        mLocationInput.setText(mEvent.getString("location"));
        mIsPublic = mEvent.getBoolean("isPublic");
        setPrivacyText();
    }

    private void setPrivacyText() {
        if (mIsPublic) {
            mPrivacyText.setText(R.string.event_privacy_everyone);
        } else {
            mPrivacyText.setText(R.string.event_privacy_invite_only);
        }
    }

    public void openMapForLocation(View view) {

        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        String location = null;
        try {
            // Encoding keeps spaces and symbols from breaking the query string; for example "Main
            // St" becomes "Main+St".
            location = URLEncoder.encode(mEvent.getString("location"), "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A geo URI at 0,0 with a q parameter asks the map app to search for the text rather than
        // show a fixed point.
        Uri mapUri = Uri.parse("geo:0,0?q=" + location);
        intent.setData(mapUri);
        startActivity(intent);
    }

    private void fetchInvitees() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Invitation");
        query.whereEqualTo("event", mEvent);
        // Leaving out the current user means the count shown covers only other people.
        query.whereNotEqualTo("user", ParseUser.getCurrentUser());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override public void done(List<ParseObject> invitedList, ParseException e) {
                if (e != null) {
                    switch (e.getCode()) {
                        case ParseException.CONNECTION_FAILED:
                        case ParseException.TIMEOUT:
                            Toast.makeText(EventEditActivity.this, getText(R.string.check_network_connection_message), Toast.LENGTH_LONG).show();
                            break;
                        case ParseException.COMMAND_UNAVAILABLE:
                            Toast.makeText(EventEditActivity.this, getText(R.string.network_unstable_message), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(EventEditActivity.this, getText(R.string.unknown_error_message), Toast.LENGTH_LONG).show();
                    }
                    finish();
                } else {
                    mInvitees = new ArrayList<String>();
                    // The {{INVITED}} placeholder in the resource string is replaced with the
                    // number of invitations found; three invitations put "3" in its place.
                    mInvitedUserText.setText(res.getString(R.string.event_people_invited).replace("{{INVITED}}", String.valueOf(invitedList.size())));
                    for (ParseObject invitation : invitedList) {
                        ParseUser user = invitation.getParseUser("user");
                        // Only the pointer's object id is needed, so the user record is never
                        // fetched.
                        mInvitees.add(user.getObjectId());
                    }
                    // Inviting and saving open up only here, once mInvitees exists for the
                    // duplicate check in onActivityResult.
                    mInvitedUserText.setEnabled(true);
                    setProgressBarIndeterminateVisibility(false);
                    mSaveMenuButton.setVisible(true);
                }

            }
        });

    }


    public void inviteButtonClick(View view) {
        Intent intent = new Intent(this, InviteesActivity.class);
        // Each extra is added only when its list is non-empty, so the picker gets no extra for an
        // empty list.
        if (null != mInvitees && !mInvitees.isEmpty()) {
            intent.putStringArrayListExtra("invitedUserIds", mInvitees);
        }
        if (!mSelectedUserIds.isEmpty()) {
            intent.putStringArrayListExtra("selectedUserIds", mSelectedUserIds);
        }
        startActivityForResult(intent, SELECT_USER);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_USER && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            ArrayList<String> selectedFriendIds = bundle.getStringArrayList("selectedUserIds");
            inviteList = new ArrayList();
            // The result is the whole new selection, so it replaces the previous one.
            mSelectedUserIds.clear();
            for (String selectedFriendId : selectedFriendIds) {
                // Users who already have an invitation are skipped, so no second Invitation is
                // built for them.
                if (!mInvitees.contains(selectedFriendId)) {
                    ParseObject invitation = new ParseObject("Invitation");
                    invitation.put("event", mEvent);
                    invitation.put("user", ParseUser.createWithoutData("_User", selectedFriendId));
                    // The invitation copies the event's date; the event list sorts invitations by
                    // this field.
                    invitation.put("date", mEvent.getDate("date"));
                    inviteList.add(invitation);
                    mSelectedUserIds.add(selectedFriendId);
                }
            }
            // The shown total is new plus existing invitations. With 2 existing invitees and 3
            // picks, one of them already invited, inviteList holds 2 and the label shows 4.
            String inviteText = res.getString(R.string.event_people_invited).replace("{{INVITED}}",  Integer.toString(inviteList.size()+ mInvitees.size()));
            mInvitedUserText.setText(inviteText);
        }
    }

    private void updateEvent() {
        if (isUpdateValid()) {
            // Disabled so a second tap cannot start another save; it is re-enabled only on
            // failure.
            mSaveMenuButton.setEnabled(false);
            mProgressBarDialog.show();
            // The event and any new invitations are gathered here so that a single
            // saveAllInBackground call writes them.
            ArrayList<ParseObject> pendingUpdateObject = new ArrayList<ParseObject>();
            String name = mNameInput.getText().toString().trim();
            String locationString = mLocationInput.getText().toString().trim();
            String description = mDescriptionInput.getText().toString().trim();
            // Trimmed values are stored. isUpdateValid has already rejected an empty name or
            // location, but the description may be empty.
            mEvent.put("description", description);
            mEvent.put("name", name);
            mEvent.put("location", locationString);
            pendingUpdateObject.add(mEvent);
            if (null != inviteList && inviteList.size() > 0) {
                pendingUpdateObject.addAll(inviteList);
            }
            ParseObject.saveAllInBackground(pendingUpdateObject, new SaveCallback() {
                @Override public void done(ParseException e) {
                    // The dialog is dismissed first, whether the save worked or failed.
                    mProgressBarDialog.dismiss();
                    if (e != null) {
                        switch (e.getCode()) {
                            case ParseException.CONNECTION_FAILED:
                            case ParseException.TIMEOUT:
                                Toast.makeText(EventEditActivity.this, getText(R.string.check_network_connection_message), Toast.LENGTH_LONG).show();
                                break;
                            case ParseException.COMMAND_UNAVAILABLE:
                                Toast.makeText(EventEditActivity.this, getText(R.string.network_unstable_message), Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(EventEditActivity.this, getText(R.string.unknown_error_message), Toast.LENGTH_LONG).show();
                        }
                        mSaveMenuButton.setEnabled(true);
                    } else {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.event_detail_updated_message), Toast.LENGTH_LONG).show();
                        // Static flag read by EventListFragment.refresh, which reloads that list
                        // when it next runs.
                        MainActivity.refreshCurrentTab = true;
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            });
        }
    }

    private boolean isUpdateValid() {
        // Returns false at the first empty required field, checking name before location, and
        // shows a short toast naming that field.
        boolean isValid = false;
        String name = mNameInput.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(EventEditActivity.this, R.string.event_create_missing_name, Toast.LENGTH_SHORT).show();
            return isValid;
        }
        String locationString = mLocationInput.getText().toString().trim();
        if (locationString.isEmpty()) {
            Toast.makeText(EventEditActivity.this, R.string.event_create_missing_location, Toast.LENGTH_SHORT).show();
            return isValid;
        }
        isValid = true;
        return isValid;
    }


}

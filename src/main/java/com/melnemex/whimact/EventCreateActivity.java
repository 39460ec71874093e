/*
 * Lets the user compose an event and store it as a Parse "Event" with matching "Invitation"
 * records. The form is either blank, prefilled from a stored Event whose id arrives as an extra,
 * or started with one preselected user id. Text fields, the date and time dialogs and the invitee
 * picker all write into the shared Event model mEvent. The two dialogs share its single date
 * value, and invitee lists return through onActivityResult, which fetchInvitees also calls
 * directly. Submitting validates, saves the Event in the background, then saves one Invitation per
 * chosen user plus the current user, and finishes with the event id and privacy flag as the
 * result.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventCreateActivity extends Activity {
    /**
     * Request code for the invitee picker; fetchInvitees also passes it when it calls
     * onActivityResult itself, so both sources of an invitee list go through the same branch.
     */
    private static final int SELECT_USER = 0;
    /**
     * Key used twice: to read the event id this screen is started with, and to return the stored
     * event's id to the caller.
     */
    public static final String ARG_EVENT_ID = "eventId";

    private EditText mNameInput;
    private EditText mDescriptionInput;
    private TextView mDateText;
    private TextView mTimeText;
    private EditText mLocationInput;
    private Button mInvitedUserText;
    /**
     * Rebuilt after each successful Event save; it holds the Invitation objects that are handed to
     * saveAllInBackground.
     */
    private ArrayList<ParseObject> invitees;
    /**
     * Form state that is validated and copied into the stored object; its date is written by both
     * the date dialog and the time dialog.
     */
    private Event mEvent;
    /**
     * Set only after the Event save succeeds, so a later submit saves that same object again
     * instead of a new one.
     */
    private ParseObject mSavedEvent;
    /**
     * Stays null until the options menu has been created, which is why most uses check it first.
     */
    private MenuItem mSaveMenuButton;
    private ProgressBarDialog mProgressBarDialog;
    private Resources res;
    private Button mMapButton;
    private DatePickerDialog mDatePicker;
    private TimePickerDialog mTimePicker;
    private boolean mFinishAfterSaved = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_create, menu);
        mSaveMenuButton = menu.findItem(R.id.action_submit_event);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        int id = item.getItemId();

        switch(id){
            case android.R.id.home:
                this.finish();
                break;
            case R.id.action_submit_event:
                this.submitForm();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public void onPause () {
        super.onPause();
        /**
         * prevent android.view.WindowLeaked: Activity... has leaked window...
         */
        if (mDatePicker != null && mDatePicker.isShowing()) {
            mDatePicker.dismiss();
        }

        if (mTimePicker != null && mTimePicker.isShowing()) {
            mTimePicker.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_create);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        this.res = getResources();
        mNameInput = (EditText) findViewById(R.id.nameInput);
        mLocationInput = (EditText) findViewById(R.id.locationInput);
        mDescriptionInput = (EditText) findViewById(R.id.descriptionInput);
        // Date and time are shown on buttons. Their text starts empty, and submitForm reads an
        // empty label as "not chosen yet".
        mDateText = (Button) findViewById(R.id.dateInput);
        mTimeText = (Button) findViewById(R.id.timeInput);
        mMapButton = (Button) findViewById(R.id.mapButton);
        mInvitedUserText = (Button) findViewById(R.id.invitedUserText);
        mProgressBarDialog = new ProgressBarDialog(EventCreateActivity.this);

        mTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimeSelector();
            }
        });

        mDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDateSelector();
            }
        });

        mMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMapForLocation(view);
            }
        });

        // Created before any listener can run, because the invitee button, the pickers and
        // submitForm all read it.
        mEvent = new Event(getResources());

        mLocationInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // the map button is only usable when a location has been entered
                if (mLocationInput.getText().length() == 0) {
                    mMapButton.setEnabled(false);
                } else {
                    mMapButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        mInvitedUserText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EventCreateActivity.this,
                        InviteesActivity.class);
                // An empty or missing list is not passed, so the picker then gets no
                // "selectedUserIds" extra at all.
                if (mEvent.userIds != null && mEvent.userIds.size() > 0) {
                    i.putStringArrayListExtra("selectedUserIds", mEvent.userIds);
                }
                EventCreateActivity.this.startActivityForResult(i, SELECT_USER);
            }

        });

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // An event id takes priority: selectedUserId is used only when no non-empty event id is
        // present.
        if (extras != null) {
            final String eventId = extras.getString(ARG_EVENT_ID);
            String selectedUserId = extras.getString("selectedUserId");
            if (eventId != null && !eventId.isEmpty()) {

                // This dialog is dismissed at the end of fetchInvitees, or on either fetch error
                // before the activity finishes.
                if (mProgressBarDialog != null) {
                    mProgressBarDialog.show();
                }

                // Only a pointer with the id; fetchIfNeededInBackground loads its fields before
                // the name, description and location are copied into the form.
                final ParseObject event = ParseObject.createWithoutData("Event", eventId);

                event.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (e != null) {
                            // COMMAND_UNAVAILABLE gets its own message. All other failures share the
                            // generic one, and the screen then closes.
                            switch (e.getCode()) {
                                case ParseException.CONNECTION_FAILED:
                                case ParseException.TIMEOUT:
                                    Toast.makeText(EventCreateActivity.this,
                                            getText(R.string.check_network_connection_message),
                                            Toast.LENGTH_LONG).show();
                                    break;
                                case ParseException.COMMAND_UNAVAILABLE:
                                    Toast.makeText(EventCreateActivity.this,
                                            getText(R.string.network_unstable_message),
                                            Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    Toast.makeText(EventCreateActivity.this,
                                            getText(R.string.unknown_error_message),
                                            Toast.LENGTH_LONG).show();
                            }

                            if (mProgressBarDialog != null) {
                                mProgressBarDialog.dismiss();
                            }
                            finish();
                            return;
                        }

                        // Starts the second load (accepted invitations) before the form fields are
                        // filled; the progress dialog stays up until that query ends.
                        fetchInvitees(event);

                        mNameInput.setText(event.getString("name"));
                        mDescriptionInput.setText(event.getString("description"));
                        mLocationInput.setText(event.getString("location"));
                    }
                });
            } else if (selectedUserId != null && !selectedUserId.isEmpty()) {
                // Adds the single preselected user to whatever list the new Event holds. If that
                // list was empty, the label then shows 1 in place of {{INVITED}}.
                mEvent.userIds.add(selectedUserId);

                String text = res.getString(R.string.event_people_invited).replace("{{INVITED}}", Integer.toString(mEvent.userIds.size()));
                mInvitedUserText.setText(text);
            }
        }
    }

    private void fetchInvitees(final ParseObject event) {
        // Disabled while loading so the picker can't be opened before the current invitees are
        // known; it is re-enabled only when the query succeeds.
        mInvitedUserText.setEnabled(false);
        mInvitedUserText.setText(res.getString(R.string.loading));

        ParseQuery<ParseObject> inviteeQuery = ParseQuery.getQuery("Invitation");
        // Matches invitations for this event with join set to true, leaving out the current user's
        // own record, because submitForm always adds the current user by itself.
        inviteeQuery.whereEqualTo("event", event);
        inviteeQuery.whereEqualTo("join", true);
        inviteeQuery.whereNotEqualTo("user", ParseUser.getCurrentUser());
        inviteeQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    switch (e.getCode()) {
                        case ParseException.CONNECTION_FAILED:
                        case ParseException.TIMEOUT:
                            Toast.makeText(EventCreateActivity.this,
                                    getText(R.string.check_network_connection_message),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case ParseException.COMMAND_UNAVAILABLE:
                            Toast.makeText(EventCreateActivity.this,
                                    getText(R.string.network_unstable_message),
                                    Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(EventCreateActivity.this,
                                    getText(R.string.unknown_error_message),
                                    Toast.LENGTH_LONG).show();
                    }

                    if (mProgressBarDialog != null) {
                        mProgressBarDialog.dismiss();
                    }
                    finish();
                    return;
                }

                mInvitedUserText.setEnabled(true);

                // Collects each invitation's user object id, in query order, into the same list
                // shape the picker returns.
                final ArrayList<String> inviteesId = new ArrayList<String>();

                for (ParseObject invitation : objects) {
                    ParseUser invitationUser = invitation.getParseUser("user");
                    inviteesId.add(invitationUser.getObjectId());
                }

                // The cast picks the Intent(String action) constructor with no action; only the
                // extra matters here.
                Intent result = new Intent((String) null);
                result.putStringArrayListExtra("selectedUserIds", inviteesId);

                // Feeding the list through onActivityResult sets mEvent.userIds and the count
                // label exactly as a picker result would.
                onActivityResult(SELECT_USER, RESULT_OK, result);

                if (mProgressBarDialog != null) {
                    mProgressBarDialog.dismiss();
                }
            }
        });
    }

    public void openDateSelector() {
        // The calendar starts either from the chosen event date or from now plus the configured
        // hour and minute offsets. With offsets of 1 and 30, a picker opened at 14:10 would start
        // on the date of 15:40. Adding can roll over to the next day near midnight.
        final Calendar currentTime = Calendar.getInstance();
        Date date = new Date();

        if (mEvent.date == null) {
            currentTime.setTime(date);
            currentTime.add(Calendar.HOUR_OF_DAY, this.res.getInteger(R.integer.event_create_default_hour_later));
            currentTime.add(Calendar.MINUTE, this.res.getInteger(R.integer.event_create_default_minute_later));
        } else {
            date = mEvent.date;
            currentTime.setTime(date);
        }

        int year = currentTime.get(Calendar.YEAR);
        int month = currentTime.get(Calendar.MONTH);
        int day = currentTime.get(Calendar.DAY_OF_MONTH);

        // The listener changes only year, month and day of the same calendar, so the time of day
        // already in it is kept. If no time was chosen yet, mEvent.date gets the default offset
        // time while the time label stays empty.
        mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                currentTime.set(Calendar.YEAR, selectedYear);
                currentTime.set(Calendar.MONTH, selectedMonth);
                currentTime.set(Calendar.DAY_OF_MONTH, selectedDay);

                mEvent.date = currentTime.getTime();
                // Abbreviated month, day without padding and four-digit year, with English month
                // names whatever the device locale is.
                SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH);
                mDateText.setText(format.format(mEvent.date));
            }
        }, year, month, day);

        mDatePicker.show();

    }

    public void openTimeSelector() {
        // Same starting logic as openDateSelector, so both dialogs open on the same moment when
        // nothing is chosen yet.
        final Calendar currentTime = Calendar.getInstance();
        Date date = new Date();

        if (mEvent.date == null) {
            currentTime.setTime(date);
            currentTime.add(Calendar.HOUR_OF_DAY, this.res.getInteger(R.integer.event_create_default_hour_later));
            currentTime.add(Calendar.MINUTE, this.res.getInteger(R.integer.event_create_default_minute_later));
        } else {
            date = mEvent.date;
            currentTime.setTime(date);
        }

        int hours = currentTime.get(Calendar.HOUR_OF_DAY);
        int minutes = currentTime.get(Calendar.MINUTE);


        // Only hour and minute are replaced, so a date already picked is kept; if none was, the
        // date part is that of the default offset time.
        mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                currentTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                currentTime.set(Calendar.MINUTE, selectedMinute);

                mEvent.date = currentTime.getTime();
                // Two-digit 24-hour text, so 9:05 is shown as "09:05", to match the 24-hour dialog
                // requested below.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                mTimeText.setText(format.format(mEvent.date));
            }
        }, hours, minutes, true);

        mTimePicker.show();
    }

    public void openMapForLocation(View v) {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);

        String encodedLocation = null;

        try {
            // URLEncoder uses form encoding, so "Main St" becomes "Main+St" in the query.
            encodedLocation = URLEncoder.encode(mLocationInput.getText().toString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A geo URI at 0,0 with a q parameter asks a maps app to search for the text instead of
        // showing fixed coordinates.
        Uri locationUri = Uri.parse("geo:0,0?q=" + encodedLocation);
        mapIntent.setData(locationUri);
        startActivity(mapIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result data is read without a null check, so any RESULT_OK for this request must
        // carry the "selectedUserIds" extra.
        if (requestCode == SELECT_USER && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();

            // Replaces the whole list rather than merging, so the picker's answer (or the fetched
            // invitations) becomes the full invitee set.
            mEvent.userIds = extras.getStringArrayList("selectedUserIds");

            String text = this.res.getString(R.string.event_people_invited).replace("{{INVITED}}", Integer.toString(mEvent.userIds.size()));
            mInvitedUserText.setText(text);
        }
    }

    public void submitForm() {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Any window token of this screen works here; the name field is just a view that is known
        // to exist.
        imm.hideSoftInputFromWindow(mNameInput.getApplicationWindowToken(), 0);

        // The texts are copied into the model first, because isValid and validationMessage work on
        // mEvent and not on the views.
        mEvent.name = mNameInput.getText().toString();
        mEvent.description = mDescriptionInput.getText().toString();
        mEvent.location = mLocationInput.getText().toString();


        // Checks run in a fixed order and only the first failure is shown: model rules, then a
        // date label, then a time label. The labels show whether each dialog was confirmed, which
        // mEvent.date alone can't tell, since either dialog sets it in full.
        if (!mEvent.isValid()) {
            Toast.makeText(this, mEvent.validationMessage, Toast.LENGTH_LONG).show();
        } else if (mDateText.getText().toString().equals("")) {
            Toast.makeText(this, R.string.event_create_missing_date, Toast.LENGTH_LONG).show();
        } else if (mTimeText.getText().toString().equals("")) {
            Toast.makeText(this, R.string.event_create_missing_time, Toast.LENGTH_LONG).show();
        } else {

            // Disabled while saving so a second tap can't start a parallel save; every failure
            // path below enables it again.
            if (mSaveMenuButton != null) {
                mSaveMenuButton.setEnabled(false);
            }

            if (mProgressBarDialog != null) {
                mProgressBarDialog.show();
            }


            // Once the event is stored, a retry after failed invitations saves it again in place
            // rather than creating a second one.
            final ParseObject event = mSavedEvent != null ? mSavedEvent : new ParseObject("Event");

            event.put("createdBy", ParseUser.getCurrentUser());
            event.put("name", mEvent.name);
            event.put("description", mEvent.description);
            event.put("date", mEvent.date);
            event.put("location", mEvent.location);
            // Stored inverted: privacy true gives isPublic false, and privacy false gives isPublic
            // true.
            event.put("isPublic", mEvent.privacy == true ? false : true);

            event.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // On failure mSavedEvent is left unchanged, so if no save has succeeded yet
                    // the next submit builds a fresh Event object.
                    if (e != null) {
                        if (mProgressBarDialog != null) {
                            mProgressBarDialog.dismiss();
                        }
                        switch (e.getCode()) {
                            case ParseException.CONNECTION_FAILED:
                            case ParseException.TIMEOUT:
                                Toast.makeText(EventCreateActivity.this,
                                        getText(R.string.check_network_connection_message),
                                        Toast.LENGTH_LONG).show();
                                break;
                            case ParseException.COMMAND_UNAVAILABLE:
                                Toast.makeText(EventCreateActivity.this,
                                        getText(R.string.network_unstable_message),
                                        Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(EventCreateActivity.this,
                                        getText(R.string.unknown_error_message),
                                        Toast.LENGTH_LONG).show();
                        }

                        // Logged in addition to the toast so the exception details are kept; the
                        // user only sees the generic category message.
                        Log.e("Event create", e.toString());
                        if (mSaveMenuButton != null) {
                            mSaveMenuButton.setEnabled(true);
                        }
                        return;
                    }

                    // Recorded before the invitations are saved, so that if they fail the retry
                    // reuses this Event.
                    mSavedEvent = event;
                    ArrayList<String> inviteList = new ArrayList<String>();
                    // Chosen users plus the current user; with two users chosen, three Invitation
                    // objects are built. The list is copied so mEvent.userIds is not changed.
                    inviteList.addAll(mEvent.userIds);
                    inviteList.add(ParseUser.getCurrentUser().getObjectId());
                    invitees = new ArrayList<ParseObject>();
                    for (String userId : inviteList) {
                        ParseObject invitation = new ParseObject("Invitation");
                        invitation.put("event", event);
                        // A pointer to the user by id; the user record is not fetched.
                        invitation.put("user", ParseUser.createWithoutData("_User", userId));
                        // Copies the event's date onto each invitation, so they carry it next to
                        // the event pointer.
                        invitation.put("date", event.getDate("date"));
                        invitees.add(invitation);
                    }

                    // All invitations go in one batch call with one callback, which dismisses the
                    // progress dialog whatever the outcome.
                    ParseObject.saveAllInBackground(invitees, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (mProgressBarDialog != null) {
                                mProgressBarDialog.dismiss();
                            }

                            // On failure the screen stays open and submit is enabled again; a
                            // retry saves mSavedEvent again and builds a new set of Invitation
                            // objects.
                            if (e != null) {
                                e.printStackTrace();
                                switch (e.getCode()) {
                                    case ParseException.CONNECTION_FAILED:
                                    case ParseException.TIMEOUT:
                                        Toast.makeText(EventCreateActivity.this,
                                                getText(R.string.check_network_connection_message),
                                                Toast.LENGTH_LONG).show();
                                        break;
                                    case ParseException.COMMAND_UNAVAILABLE:
                                        Toast.makeText(EventCreateActivity.this,
                                                getText(R.string.network_unstable_message),
                                                Toast.LENGTH_LONG).show();
                                        break;
                                    default:
                                        Toast.makeText(EventCreateActivity.this,
                                                getText(R.string.unknown_error_message),
                                                Toast.LENGTH_LONG).show();
                                }

                                if (mSaveMenuButton != null) {
                                    mSaveMenuButton.setEnabled(true);
                                }
                            } else {
                                Toast.makeText(EventCreateActivity.this, "Event created", Toast.LENGTH_LONG).show();
                                mSaveMenuButton.setEnabled(true);
                                // The caller gets the stored event's id under ARG_EVENT_ID and the
                                // privacy flag as given in mEvent.
                                Intent result = new Intent();
                                result.putExtra(ARG_EVENT_ID, event.getObjectId());
                                result.putExtra("privacy", mEvent.privacy);
                                setResult(RESULT_OK, result);

                                finish();
                            }
                        }
                    });
                }
            });
        }
    }

}

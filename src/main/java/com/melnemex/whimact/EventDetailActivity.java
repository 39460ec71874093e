/*
 * Shows one event whose id comes from the launching intent's "eventId" extra, and lets the user
 * join, leave, edit, hide or recreate it. onCreate binds the views and shows the loading panel,
 * then fetchDetail queries the Event. On success setText fills the screen and derives isCreator,
 * isPast and isPublic; these flags, plus the current user's Invitation found by a second query,
 * decide which options menu appears and how the join button behaves. Joining and leaving flip the
 * invitation's "join" flag and adjust the participant counter locally. Results from the edit, wall
 * and recreate screens restart this activity so it loads fresh data.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventDetailActivity extends Activity {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the three returning screens
     * apart by these values.
     */
    private static final int EVENT_EDIT = 0;
    private static final int EVENT_WALL = 1;
    private static final int EVENT_RECREATE = 2;

    private TextView mUserNameTextView;
    private TextView mEventNameTextView;
    private TextView mDateTimeTextView;
    private TextView mLocationTextView;
    private TextView mDescriptionTextView;
    private TextView mCounterTextView;
    private TextView mTimerTextView;
    private Button mJoinButton;
    private ProgressBar mJoinProgressBar;
    private TextView mCommentEmptyView;
    private TextView mViewAllComments;
    private LinearLayout mCommentList;
    private ScrollView mScrollView;
    private SimpleDateFormat dateFormat;
    private Button mCommentButton;

    /**
     * The views that setFont(null) restyles: the event name and the creator line.
     */
    private ArrayList<TextView> customizeFontTextViewArrayList;

    private ParseObject mEvent;
    private ParseUser mCreator;
    /**
     * Null until the Invitation query in setText returns. It then holds either the stored
     * invitation or a new unsaved one; only a stored one has an object id, which is what the
     * remove menu items check for.
     */
    private ParseObject mInvitation;
    private String eventId;
    /**
     * These three flags stay null until setText assigns them; setText runs right after mEvent is
     * assigned, and onCreateOptionsMenu reads the flags only once mEvent is non-null.
     */
    private Boolean isCreator;
    private Boolean isPast;
    private Boolean isPublic;
    private View mEmptyViewWrapper;
    private View mLoadingView;
    private View mErrorView;
    private TextView mErrorMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        init();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras there is no event id to query, so the screen closes before any fetch.
        if (extras == null) {
            this.finish();
        } else {
            eventId = extras.getString("eventId");
            fetchDetail();
        }

    }

    /**
     * Looks up the Event whose objectId matches eventId. include("createdBy") returns the
     * creator's user record in the same response, so setText can read the creator's name fields.
     */
    private void fetchDetail() {
        final Activity that = this;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Event");
        query.include("createdBy");
        query.whereEqualTo("objectId", eventId);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e != null) {
                    // Only the toast varies with the error code. The error panel below always
                    // shows the generic unknown-error text.
                    switch (e.getCode()) {
                        case ParseException.CONNECTION_FAILED:
                        case ParseException.TIMEOUT:
                            Toast.makeText(that, that.getString(R.string.check_network_connection_message), Toast.LENGTH_LONG).show();
                            break;

                        case ParseException.COMMAND_UNAVAILABLE:
                            Toast.makeText(that, that.getString(R.string.network_unstable_message), Toast.LENGTH_LONG).show();
                            break;

                        default:
                            Toast.makeText(that, that.getString(R.string.unknown_error_message), Toast.LENGTH_LONG).show();
                    }
                    setErrorMessage(that.getString(R.string.unknown_error_message));
                } else {
                    mEvent = parseObject;
                    mCreator = parseObject.getParseUser("createdBy");
                    // A null argument means "style every view in customizeFontTextViewArrayList".
                    setFont(null);
                    setText();
                    finishLoading();
                }
            }
        });
    }

    /**
     * Picks at most one menu. A creator sees edit on a future event. A non-creator sees the
     * default menu on a future public event. Anyone else gets remove, or remove plus recreate once
     * the event is past, but only when their invitation is stored. Example: a non-creator invited
     * to a future private event fails the first two tests; the third test succeeds after the
     * invitation query returns, so the remove menu appears.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mEvent != null) {
            if (isCreator && !isPast) {
                getMenuInflater().inflate(R.menu.event_detail_edit, menu);
            } else if (!isCreator && !isPast && isPublic) {
                getMenuInflater().inflate(R.menu.event_detail, menu);
            } else if (mInvitation != null && (mInvitation.getObjectId() != null)) {
                if (isPast) {
                    getMenuInflater().inflate(R.menu.event_detail_remove_recreate, menu);
                } else {
                    getMenuInflater().inflate(R.menu.event_detail_remove, menu);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An edit or a wall visit that returns RESULT_OK restarts this screen with the same
        // intent, so the event and counters are fetched again.
        if ((requestCode == EVENT_EDIT || requestCode == EVENT_WALL) && resultCode == RESULT_OK) {
            this.finish();
            this.startActivity(this.getIntent());
        } else if (requestCode == EVENT_RECREATE && resultCode == RESULT_OK) {
            // Reuses the launching intent but swaps in the id returned by the create screen, so
            // the recreated event opens instead of the old one. The MainActivity statics make the
            // main screen switch to the event list tab and reload.
            this.finish();
            Intent nextIntent = this.getIntent();

            // Expects the create screen to return its new event id under "eventId" in the result
            // data.
            Bundle extras = data.getExtras();
            String id = extras.getString("eventId");
            nextIntent.putExtra("eventId", id);

            MainActivity.changeCurrentTab = MainActivity.TAB_EVENT_LIST;
            MainActivity.refreshCurrentTab = true;

            this.startActivity(nextIntent);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // Opens the editor for this event. If it returns RESULT_OK, onActivityResult restarts
            // this screen.
            case R.id.action_edit:
                Intent intent = new Intent(this, EventEditActivity.class);
                intent.putExtra("eventId", mEvent.getObjectId());
                startActivityForResult(intent, EVENT_EDIT);

                return true;

            case R.id.action_remove:
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The progress dialog blocks the screen until the save finishes,
                                // and is dismissed in both outcomes.
                                final ProgressBarDialog progressBarDialog = new ProgressBarDialog(EventDetailActivity.this);
                                progressBarDialog.show();

                                // Removing hides the event from the user's list by flagging the
                                // invitation; neither the invitation nor the event is deleted.
                                mInvitation.put("hiddenFromList", true);
                                mInvitation.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            progressBarDialog.dismiss();
                                            Toast.makeText(EventDetailActivity.this, R.string.unknown_error_message, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(EventDetailActivity.this, R.string.event_removed_successfully, Toast.LENGTH_LONG).show();
                                            // RESULT_OK tells whichever screen started this one
                                            // that the event was removed.
                                            EventDetailActivity.this.setResult(RESULT_OK);
                                            progressBarDialog.dismiss();
                                            EventDetailActivity.this.finish();
                                        }
                                    }
                                });
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.remove_event_confirm_dialog).setPositiveButton(R.string.remove_event_confirm_positive, dialogClickListener)
                        .setNegativeButton(R.string.remove_event_confirm_negative, dialogClickListener).show();

                return true;

            case R.id.action_recreate:
                // The create screen receives the current event's id. Its result is handled by the
                // EVENT_RECREATE branch of onActivityResult.
                intent = new Intent(this, EventCreateActivity.class);
                intent.putExtra("eventId", mEvent.getObjectId());
                startActivityForResult(intent, EVENT_RECREATE);

                return true;
            case android.R.id.home:
                this.finish();

                return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Must run before fetchDetail, because the query callbacks write into every view bound here.
     * It ends by switching the screen to the loading state.
     */
    private void init() {
        mEventNameTextView = (TextView) findViewById(R.id.eventName);
        mUserNameTextView = (TextView) findViewById(R.id.userName);
        mDateTimeTextView = (TextView) findViewById(R.id.dateTime);
        mLocationTextView = (TextView) findViewById(R.id.location);
        mDescriptionTextView = (TextView) findViewById(R.id.description);
        mCounterTextView = (TextView) findViewById(R.id.counter);
        mTimerTextView = (TextView) findViewById(R.id.timer);
        mJoinButton = (Button) findViewById(R.id.joinButton);
        mJoinProgressBar = (ProgressBar) findViewById(R.id.joinProgressBar);
        mViewAllComments = (TextView) findViewById(R.id.viewAllComments);
        mCommentEmptyView = (TextView) findViewById(R.id.commentEmptyView);
        mCommentList = (LinearLayout) findViewById(R.id.latestCommentsContainer);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mCommentButton = (Button) findViewById(R.id.commentButton);

        mEmptyViewWrapper = findViewById(R.id.emptyViewWrapper);
        mLoadingView = findViewById(R.id.loadingView);
        mErrorView = findViewById(R.id.errorView);
        mErrorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);

        // A fixed 24-hour pattern with English month abbreviations, used for the date line
        // whatever the device locale.
        dateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm", Locale.ENGLISH);

        customizeFontTextViewArrayList = new ArrayList<TextView>();
        customizeFontTextViewArrayList.add(mEventNameTextView);
        customizeFontTextViewArrayList.add(mUserNameTextView);

        startLoading();
    }

    /**
     * Fills every section from mEvent and mCreator. The three flags are computed before
     * invalidateOptionsMenu so that the menu rebuild sees them. The invitation and wall-preview
     * queries started here finish later on their own.
     */
    private void setText() {
        setTitle(mEvent.getString("name"));
        mEventNameTextView.setText(mEvent.getString("name"));

        // The creator is recognised by comparing object ids, not object references.
        isCreator = mCreator.getObjectId().equals(ParseUser.getCurrentUser().getObjectId());
        isPublic = mEvent.getBoolean("isPublic");

        Date date = mEvent.getDate("date");
        // Evaluated once at load, so an event that starts while the screen is open still counts as
        // future here. showJoinConfirmDialog checks the time again.
        isPast = date.before(new Date());

        invalidateOptionsMenu();

        String creatorName;
        if (isCreator) {
            creatorName = "You";
        } else {
            creatorName = mCreator.getString("firstName") + " " + mCreator.getString("lastName");
        }

        mUserNameTextView.setText(getString(R.string.event_detail_by_whom).replace("{{name}}", creatorName));
        mDateTimeTextView.setText(dateFormat.format(mEvent.getDate("date")));

        final String location = mEvent.getString("location");
        // An empty location hides the row. A non-empty one becomes tappable and opens a map search
        // for that text.
        if (location.length() == 0) {
            mLocationTextView.setVisibility(View.GONE);
        } else {
            mLocationTextView.setText(mEvent.getString("location"));
            mLocationTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMapForLocation(v, mEvent);
                }
            });
        }

        final String eventDescription = mEvent.getString("description");
        mDescriptionTextView.setText(eventDescription);
        // The description row is hidden when the field is missing or empty.
        if (eventDescription == null || eventDescription.isEmpty()) {
            mDescriptionTextView.setVisibility(View.GONE);
        }

        // The counter starts from the stored participantsCount. Join and leave then change the
        // displayed number by one without fetching again.
        mCounterTextView.setText(Integer.toString(mEvent.getInt("participantsCount")));

        if (isPast) {
            mTimerTextView.setText(getString(R.string.event_detail_past));
        } else {
            long when = date.getTime();
            Date today = new Date();
            long now = today.getTime();
            // Relative text at minute resolution with abbreviated units, for example "in 3
            // hours"-style output, measured from now.
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(when, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
            mTimerTextView.setText(relativeTime);
        }

        // Hidden until the Invitation query below decides how the join button should behave.
        mJoinButton.setVisibility(View.GONE);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Invitation");
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("event", mEvent);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject invitation, ParseException e) {
                // getFirstInBackground reports "no match" as OBJECT_NOT_FOUND, so only other codes
                // count as a failure here. No match goes on to build a fresh invitation.
                if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    // The query failed: a join now would store a second invitation.
                    mJoinProgressBar.setVisibility(View.GONE);
                    Toast.makeText(EventDetailActivity.this, R.string.unknown_error_message, Toast.LENGTH_LONG).show();
                    return;
                }
                mJoinButton.setVisibility(View.VISIBLE);
                mJoinProgressBar.setVisibility(View.GONE);
                // When nothing matched, a new unsaved Invitation is built for this user and event.
                // It is stored only when a join is confirmed.
                if (invitation != null) {
                    mInvitation = invitation;
                    // An existing invitation with join set to true shows the joined image on the
                    // button.
                    if (invitation.getBoolean("join")) {
                        mJoinButton.setBackgroundResource(R.drawable.ic_joined);
                    }
                } else {
                    mInvitation = new ParseObject("Invitation");
                    mInvitation.put("user", ParseUser.getCurrentUser());
                    mInvitation.put("event", mEvent);
                }

                // A past event keeps the button visible but disabled, and no click listener is
                // attached.
                if (isPast) {
                    mJoinButton.setEnabled(false);
                    mJoinButton.setBackgroundResource(R.drawable.ic_join_disabled);
                } else {
                    mJoinButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showJoinConfirmDialog();
                        }
                    });
                }
                // The invitation is now known, so the menu can be rebuilt with the remove items if
                // they apply.
                invalidateOptionsMenu();
            }
        });

        // The stored message count controls the comment area. Example: 8 hides the empty text and
        // shows the "view all" link with {{count}} replaced by 8. Example: 3 hides the empty text
        // and the link, and pads the list instead.
        int commentsCount = mEvent.getInt("wallMessagesCount");
        if (commentsCount > 0) {
            mCommentEmptyView.setVisibility(View.GONE);
        }
        // More than 5 means the preview, which loads at most 5 messages, cannot show them all, so
        // the link to the full wall appears.
        if (commentsCount > 5) {
            String viewAll = getString(R.string.event_detail_view_all_comments);
            mViewAllComments.setText(viewAll.replace("{{count}}", Integer.toString(commentsCount)));
            mViewAllComments.setVisibility(View.VISIBLE);
        } else {
            mCommentList.setPadding(10, 30, 10, 0);
            mViewAllComments.setVisibility(View.GONE);
        }

        loadWallPreview();
    }

    /**
     * Loads the typeface from the assets on every call. A non-null argument styles that one view;
     * null styles the whole list.
     */
    private void setFont(TextView element) {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/roboto.ttf");
        if (element != null)
            element.setTypeface(tf);
        else {
            for (TextView textView : customizeFontTextViewArrayList)
                textView.setTypeface(tf);
        }
    }

    public void navigateToEventWall(View v) {
        // Taps before the event has loaded do nothing. A RESULT_OK from the wall screen restarts
        // this one.
        if (mEvent != null) {
            Intent intent = new Intent(this, EventWallActivity.class);
            intent.putExtra("eventId", mEvent.getObjectId());
            startActivityForResult(intent, EVENT_WALL);
        }
    }

    /**
     * Called from the join button. It checks the event time again because isPast was computed at
     * load. If the event has started since then, it disables the button and shows a toast.
     * Otherwise it asks whether to join or to leave, depending on the invitation's current join
     * flag.
     */
    private void showJoinConfirmDialog() {
        if (mEvent.getDate("date").before(new Date())) {
            mJoinButton.setEnabled(false);
            mJoinButton.setBackgroundResource(R.drawable.ic_join_disabled);
            Toast toast = Toast.makeText(this, R.string.event_list_cannot_join_time_past, Toast.LENGTH_LONG);
            toast.show();
        } else {
            if (!mInvitation.getBoolean("join")) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                mJoinButton.setVisibility(View.GONE);
                                mJoinProgressBar.setVisibility(View.VISIBLE);
                                // For an invitation built locally in setText, this save is what
                                // first stores it with the user and the event.
                                mInvitation.put("join", true);
                                // The callback restores the button in both outcomes. Only a
                                // success changes the counter and the button image.
                                mInvitation.saveEventually(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        mJoinProgressBar.setVisibility(View.GONE);
                                        mJoinButton.setVisibility(View.VISIBLE);
                                        if (e != null) {
                                            Toast.makeText(EventDetailActivity.this, R.string.unknown_error_message, Toast.LENGTH_LONG).show();
                                        } else {
                                            // Adds one to the number currently shown. The value is
                                            // parsed from the TextView, so it depends on setText
                                            // having written a plain integer there.
                                            mCounterTextView.setText(Integer.toString(Integer.parseInt(mCounterTextView.getText().toString()) + 1));
                                            mJoinButton.setBackgroundResource(R.drawable.ic_joined);
                                            Toast.makeText(EventDetailActivity.this, R.string.event_list_joined, Toast.LENGTH_LONG).show();
                                            // Tells the main screen to reload its current tab, so
                                            // its list reflects the join.
                                            MainActivity.refreshCurrentTab = true;
                                        }
                                    }
                                });
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.join_event_confirm_dialog).setPositiveButton(R.string.join_event_confirm_positive, dialogClickListener)
                        .setNegativeButton(R.string.join_event_confirm_negative, dialogClickListener).show();
            } else {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                mJoinButton.setVisibility(View.GONE);
                                mJoinProgressBar.setVisibility(View.VISIBLE);
                                // Leaving mirrors joining: the flag is set back to false on the
                                // same invitation, which is kept rather than deleted.
                                mInvitation.put("join", false);
                                mInvitation.saveEventually(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        mJoinProgressBar.setVisibility(View.GONE);
                                        mJoinButton.setVisibility(View.VISIBLE);
                                        if (e != null) {
                                            Toast.makeText(EventDetailActivity.this, R.string.unknown_error_message, Toast.LENGTH_LONG).show();
                                        } else {
                                            // Subtracts one from the displayed number and puts the
                                            // normal join image back.
                                            mCounterTextView.setText(Integer.toString(Integer.parseInt(mCounterTextView.getText().toString()) - 1));
                                            mJoinButton.setBackgroundResource(R.drawable.join_button);
                                            Toast.makeText(EventDetailActivity.this, R.string.event_list_unjoined, Toast.LENGTH_LONG).show();
                                            MainActivity.refreshCurrentTab = true;
                                        }
                                    }
                                });
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.unjoin_event_confirm_dialog).setPositiveButton(R.string.unjoin_event_confirm_positive, dialogClickListener)
                        .setNegativeButton(R.string.unjoin_event_confirm_negative, dialogClickListener).show();
            }
        }
    }

    /**
     * Opens the participants list for this event, passing the event's object id.
     */
    public void checkParticipants(View v) {
        String eventId = this.mEvent.getObjectId();
        Intent intent = new Intent(this, ParticipantsActivity.class);
        intent.putExtra("eventId", eventId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
    }

    /**
     * Fetches up to 5 wall messages for this event, newest first. include("user") brings each
     * author's record with the message, so names and avatars need no extra fetch. Rows are
     * appended in query order under the existing contents of mCommentList.
     */
    private void loadWallPreview() {
        ParseQuery<ParseObject> eventWallQuery = ParseQuery.getQuery("EventWallMessage");
        eventWallQuery.include("user");
        eventWallQuery.setLimit(5);
        eventWallQuery.whereEqualTo("event", this.mEvent);
        // Newest first, so the preview holds the latest messages.
        eventWallQuery.orderByDescending("createdAt");

        eventWallQuery.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> messages, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    // On failure the empty-state text is reused to show the error.
                    mCommentEmptyView.setText(R.string.unknown_error_message);
                    mCommentEmptyView.setVisibility(View.VISIBLE);
                } else {
                    for (final ParseObject comment : messages) {
                        View wallMessageView = getLayoutInflater().inflate(R.layout.event_wall_row, mCommentList, false);
                        TextView creatorName = (TextView) wallMessageView.findViewById(R.id.creatorName);
                        setFont(creatorName);

                        ParseObject author = comment.getParseObject("user");
                        ImageView imageView = (ImageView) wallMessageView.findViewById(R.id.avatar);
                        // Authors without an avatar file get the placeholder image. Both branches
                        // apply CircleTransform to the picture.
                        ParseFile image = author.getParseFile("avatar");
                        CircleTransform circleTransform = new CircleTransform();
                        if (image != null) {
                            String url = image.getUrl();
                            Picasso.with(EventDetailActivity.this).load(url).placeholder(R.drawable.ic_profile_placeholder).transform(circleTransform).into(imageView);
                        } else {
                            Picasso.with(EventDetailActivity.this).load(R.drawable.ic_profile_placeholder).transform(circleTransform).into(imageView);
                        }
                        TextView creatorNameTextView = (TextView) wallMessageView.findViewById(R.id.creatorName);
                        creatorNameTextView.setText(author.getString("firstName") + " " + author.getString("lastName"));
                        TextView timeTextView = (TextView) wallMessageView.findViewById(R.id.time);
                        // Relative date-time text at second resolution. Messages older than a week
                        // show an absolute date instead.
                        timeTextView.setText(DateUtils.getRelativeDateTimeString(EventDetailActivity.this, comment.getCreatedAt().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));

                        TextView text = (TextView) wallMessageView.findViewById(R.id.message);
                        text.setText(comment.getString("message"));

                        mCommentList.addView(wallMessageView);
                    }
                }
            }
        });
    }

    /**
     * Builds a geo URI with 0,0 coordinates and a q= query holding the URL-encoded location, so a
     * map app searches for the address text. Example: "Main St 5" is encoded as "Main+St+5".
     */
    private void openMapForLocation(View v, ParseObject event) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String encodedLocation = null;
        try {
            encodedLocation = URLEncoder.encode(event.getString("location"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final Uri geoUri = Uri.parse("geo:0,0?q=" + encodedLocation);
        intent.setData(geoUri);
        v.getContext().startActivity(intent);
    }

    /**
     * The screen has three states: loading, error and content. Each of these three methods sets
     * every view involved, so calling any one of them fully replaces the previous state.
     */
    private void startLoading() {
        mEmptyViewWrapper.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        mScrollView.setVisibility(View.GONE);
        mCommentButton.setVisibility(View.GONE);
    }

    /**
     * Shows the error panel with the given text. The content and the comment button stay hidden.
     */
    private void setErrorMessage(String errorMessage) {
        mErrorMessageTextView.setText(errorMessage);
        mEmptyViewWrapper.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.GONE);
        mCommentButton.setVisibility(View.GONE);
    }

    /**
     * Hides the loading and error panels and reveals the content and the comment button. It is
     * called only after setText has filled the views.
     */
    private void finishLoading() {
        mEmptyViewWrapper.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
        mCommentButton.setVisibility(View.VISIBLE);
    }
}

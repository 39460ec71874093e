/*
 * Shows the participants of one event as a paged list. onCreate wires the list, the adapter and a
 * footer wrapper, parseIntent reads the event id, and loadUsers fetches that event's Invitation
 * rows 20 at a time. Each page is appended to mUsers, which the adapter shares, with a "Joined" or
 * "Pending" heading put before the first row of each kind. The scroll listener calls loadUsers
 * again only while the state is STATE_LOAD_MORE, and mIsLoading stops a second request from
 * starting while one is still running. setErrorMessage and setLoading switch between the loading
 * view and the empty view that carries a message.
 */
package com.melnemex.whimact;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsActivity extends ListActivity {

    /**
     * mCurrentState drives both loaders. STATE_EMPTY and STATE_ERROR make getQuery return null,
     * STATE_NO_MORE makes loadUsers return at once, and only STATE_LOAD_MORE lets scrolling ask
     * for another page.
     */
    private static final int STATE_FIRST_LOAD = 1;
    private static final int STATE_LOAD_MORE = 2;
    private static final int STATE_NO_MORE = 3;
    private static final int STATE_EMPTY = 4;
    private static final int STATE_ERROR = 5;
    /**
     * Page size, used as the query limit. A page shorter than this marks the end of the data, and
     * the scroll listener also uses it as the distance from the end that starts a prefetch.
     */
    private static final int USER_PER_PAGE = 20;
    private TextView mErrorMessageTextView;
    private View mEmptyView;
    private View mLoadingView;
    private ArrayList<UserItem> mUsers;
    private UserItemArrayAdapter mUserItemArrayAdapter;
    private int mCurrentState;
    private String mEventId;
    /**
     * Count of invitations fetched so far, used as the skip of the next query. Heading rows in
     * mUsers are not counted.
     */
    private int mUserOffset = 0;
    /**
     * Set before a query starts and cleared in the null-query branch and in both branches of the
     * callback, so a later load is never blocked for good.
     */
    private boolean mIsLoading = false;
    /**
     * The wrapper is added to the list once in onCreate. Only mLoadingFooter is put into it and
     * taken out around each load, so the ListView's footers never change.
     */
    private FrameLayout mLoadingFooterWrapper;
    private View mLoadingFooter;
    private final AbsListView.OnScrollListener mUserListOnScrollListener =
            new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {

                }

                @Override
                public void onScroll(final AbsListView absListView, final int firstVisibleItemIndex,
                                     final int visibleItemCount, final int totalItemCount) {
                    if (mCurrentState != STATE_LOAD_MORE || mIsLoading) return;
                    // Example: first visible 12 and 10 visible give 22. With 41 items, 41 - 20 =
                    // 21, and 22 >= 21 starts a load.
                    final int displayedLastItem = firstVisibleItemIndex + visibleItemCount;
                    // Load the next page once the end of the list comes within a page of the screen.
                    if (displayedLastItem >= totalItemCount - USER_PER_PAGE) {
                        loadUsers();
                    }
                }
            };
    /**
     * These flags last across pages, so a heading is added at most once to the whole list and a
     * later page never repeats it.
     */
    private boolean joinedLabelAdded = false;
    private boolean pendingLabelAdded = false;

    /**
     * With no extras, mCurrentState keeps its default 0 and mEventId stays null. A missing or
     * empty id then sets STATE_EMPTY, so getQuery returns null and the empty message is shown.
     */
    private void parseIntent(final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mEventId = extras.getString("eventId");
            mCurrentState = STATE_FIRST_LOAD;
        }

        if (mEventId == null || mEventId.isEmpty()) {
            mCurrentState = STATE_EMPTY;
            setErrorMessage(new EmptyListException());
        }
    }

    /**
     * Does nothing once the last page has come or while a load is running. Otherwise it builds the
     * page query, shows the loading view and footer, and fetches in the background. The callback
     * appends rows and sets the next state.
     */
    private void loadUsers() {
        if (mCurrentState == STATE_NO_MORE || mIsLoading) {
            return;
        }
        mIsLoading = true;
        final ParseQuery<ParseObject> query = getQuery();
        // Null only in STATE_EMPTY or STATE_ERROR. The empty message is shown and the loading flag
        // is released, so no load is left marked as running.
        if (query == null) {
            setErrorMessage(new EmptyListException());
            mIsLoading = false;
            return;
        }
        setLoading(true, null);
        mLoadingFooterWrapper.addView(mLoadingFooter);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> invitations, final com.parse.ParseException e) {
                // Removed before either branch, so the footer goes away on success and on failure.
                mLoadingFooterWrapper.removeView(mLoadingFooter);
                if (e != null) { // handle errors
                    switch (e.getCode()) {
                        case ParseException.CONNECTION_FAILED:
                        case ParseException.TIMEOUT:
                            Toast.makeText(ParticipantsActivity.this,
                                    R.string.check_network_connection_message,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case ParseException.OBJECT_NOT_FOUND:
                            Toast.makeText(ParticipantsActivity.this, R.string.login_fail_message,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case ParseException.COMMAND_UNAVAILABLE:
                            Toast.makeText(ParticipantsActivity.this,
                                    R.string.network_unstable_message,
                                    Toast.LENGTH_LONG).show();
                            break;
                        case ParseException.OTHER_CAUSE:
                        default:
                            Toast.makeText(ParticipantsActivity.this,
                                    R.string.unknown_error_message,
                                    Toast.LENGTH_LONG).show();
                    }
                    // After the toast, a dialog also shows the exception's own message.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ParticipantsActivity.this);
                    builder.setMessage(e.getMessage())
                            .setTitle(R.string.auth_error_title)
                            .setPositiveButton(android.R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // STATE_ERROR makes getQuery return null from now on. setErrorMessage with a
                    // ParseException sets no text of its own.
                    mCurrentState = STATE_ERROR;
                    setErrorMessage(e);
                    mIsLoading = false;
                } else {
                    for (ParseObject invitation : invitations) {
                        UserItemTitle userItemTitle;
                        // The first joining invitation seen gets "Joined" above it, and the first
                        // non-joining one gets "Pending".
                        if (!joinedLabelAdded && invitation.getBoolean("join")) {
                            userItemTitle = new UserItemTitle("Joined");
                            mUsers.add(userItemTitle);
                            joinedLabelAdded = true;
                        } else if (!pendingLabelAdded && !invitation.getBoolean("join")) {
                            userItemTitle = new UserItemTitle("Pending");
                            mUsers.add(userItemTitle);
                            pendingLabelAdded = true;
                        }

                        // Each row wraps the invitation's user, which getQuery includes in the
                        // result.
                        NonCheckableUserItem user =
                                new NonCheckableUserItem(invitation.getParseUser("user"));
                        mUsers.add(user);
                    }

                    // Example: a full page of 20 gives STATE_LOAD_MORE and offset 20. A next page
                    // of 7 gives STATE_NO_MORE and offset 27.
                    int userCount = invitations.size();
                    if (userCount < USER_PER_PAGE) {
                        mCurrentState = STATE_NO_MORE;
                    } else {
                        mCurrentState = STATE_LOAD_MORE;
                    }
                    mUserOffset += userCount;
                    if (userCount > 0) {
                        mUserItemArrayAdapter.notifyDataSetChanged();
                    }

                    // True only if no invitation has come in any page so far. The empty message is
                    // then shown.
                    if (mUsers.isEmpty()) {
                        setErrorMessage(new EmptyListException());
                    }

                    mIsLoading = false;
                }
            }
        });
    }

    /**
     * Only EmptyListException maps to a text. Any other exception hides the loading view and shows
     * the empty view with its text unchanged. Null does nothing.
     */
    private void setErrorMessage(final Exception exception) {
        if (exception == null) {
            return;
        }

        String errorMessage = null;
        if (exception instanceof EmptyListException) {
            errorMessage = getString(R.string.empty_participant_message);
        }
        setLoading(false, errorMessage);
    }

    /**
     * Returns null in STATE_EMPTY or STATE_ERROR. Otherwise the query matches invitations whose
     * event pointer has mEventId, sorted by the join flag descending, with the user included and
     * at most 20 rows after skipping mUserOffset.
     */
    private ParseQuery<ParseObject> getQuery() {
        ParseQuery<ParseObject> query = null;
        if (mCurrentState != STATE_EMPTY && mCurrentState != STATE_ERROR) {
            query = ParseQuery.getQuery("Invitation");

            // A pointer that has only the id is enough to match the event field without fetching
            // the event.
            ParseObject event = ParseObject.createWithoutData("Event", mEventId);
            query.whereEqualTo("event", event);
            query.orderByDescending("join");
            query.include("user");
            query.setLimit(USER_PER_PAGE);
            if (mUserOffset != 0) {
                query.setSkip(mUserOffset);
            }
        }

        return query;
    }

    /**
     * The views, the adapter and the footer wrapper must exist before parseIntent and loadUsers.
     * parseIntent may call setErrorMessage, which touches the views, and loadUsers adds the footer
     * to the wrapper.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participants);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mErrorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
        mEmptyView = findViewById(R.id.emptyView);
        mLoadingView = findViewById(R.id.loadingView);
        mEmptyView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);

        mUsers = new ArrayList<UserItem>();
        ListView userListView = getListView();
        userListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // The adapter is given mUsers itself, so the callback adds to that list and then calls
        // notifyDataSetChanged to redraw.
        mUserItemArrayAdapter =
                new UserItemArrayAdapter(userListView.getContext(), R.layout.non_checkabled_user_item, mUsers);
        setListAdapter(mUserItemArrayAdapter);
        userListView.setOnScrollListener(mUserListOnScrollListener);
        mLoadingFooterWrapper = new FrameLayout(this);
        mLoadingFooter = getLayoutInflater().inflate(R.layout.list_loading_item, null, false);
        getListView().addFooterView(mLoadingFooterWrapper);

        Intent intent = getIntent();
        parseIntent(intent);
        loadUsers();

    }

    /**
     * true shows the loading view with the loading text and hides the empty view. false hides the
     * loading view and shows the empty view, replacing its text only when message is not null.
     */
    private void setLoading(final boolean loading, final String message) {
        if (loading) {
            mErrorMessageTextView.setText(R.string.loading);
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            if (message != null) {
                mErrorMessageTextView.setText(message);
            }
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, @NonNull final MenuItem item) {
        final boolean result;
        switch (item.getItemId()) {
            // The action bar's up button closes this screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        return result;
    }

    /**
     * A marker type with no members. setErrorMessage checks for it with instanceof to choose the
     * empty-participant text.
     */
    private class EmptyListException extends Exception {
    }
}

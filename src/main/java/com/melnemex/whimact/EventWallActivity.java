/*
 * Shows the message wall of one event and lets the user post to it. onCreate reads the event id
 * from the intent and fetches that Event in the background. Only when the fetch succeeds does it
 * build the paging adapter, attach it to the list and install the scroll listener; a failed fetch
 * shows a toast and closes the activity. Swipe-to-refresh, the adapter's load listener and the
 * submit button share mSwipeView's refreshing state, preLast and the loading and empty views,
 * which setLoading and setEmpty switch between. After a successful post the list reloads from the
 * first page and RESULT_OK is set for the caller.
 */
package com.melnemex.whimact;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class EventWallActivity extends ListActivity {

    private SwipeRefreshLayout mSwipeView;
    private View mLoadingView;
    private View mEmptyView;
    /**
     * Null until the event fetch succeeds, so handlers that can run before then check it first.
     */
    private ParseQueryAdapter mAdapter;
    /**
     * Pointer to the Event whose messages are shown; it is created from the intent's id and filled
     * in by the background fetch.
     */
    private ParseObject mEvent;
    private TextView mErrorMessageTextView;
    private ListView mEventWallListView;
    private EditText mMessageInput;
    /**
     * Row count at which the last next-page request was made; it is reset to 0 whenever the list
     * is cleared and reloaded.
     */
    private int preLast;
    private ImageButton mSubmitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_wall);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mEventWallListView = getListView();
        mLoadingView = findViewById(R.id.loadingView);
        mEmptyView = findViewById(R.id.emptyView);
        mErrorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);

        // The screen starts in the loading state until the event fetch callback calls setEmpty.
        setLoading();

        mSwipeView = (SwipeRefreshLayout) findViewById(R.id.EventSwipeContainer);
        // The indicator is turned on for the initial fetch, and while it is on the submit handler
        // ignores clicks.
        mSwipeView.setRefreshing(true);
        mSwipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is honoured only when the list shows its first row; otherwise the gesture
                // is cancelled and the loading view is swapped for the empty view.
                if (mEventWallListView.getFirstVisiblePosition() != 0) {
                    setEmpty(null);
                    mSwipeView.setRefreshing(false);
                } else {
                    // Before the event fetch completes there is no adapter, so the pull is
                    // ignored.
                    if (mAdapter != null) {
                        // Resetting preLast lets next-page requests start again from the reloaded
                        // row count; clear followed by loadObjects reloads from the first page.
                        preLast = 0;
                        mAdapter.clear();
                        mAdapter.loadObjects();
                    }
                }
            }
        });
        mSwipeView.setColorSchemeResources(R.color.apptheme_color,
                R.color.light_yellow,
                R.color.apptheme_color,
                R.color.light_yellow);

        Intent intent = getIntent();
        // Expects the launching intent to carry an "eventId" string extra; createWithoutData
        // builds a pointer whose fields are not yet loaded.
        String eventId = intent.getExtras().getString("eventId");
        mEvent = ParseObject.createWithoutData("Event", eventId);

        mEvent.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                // The loading view is hidden on both success and failure.
                setEmpty(null);
                if (e != null) {
                    // Connection failures and timeouts ask the user to check the network,
                    // COMMAND_UNAVAILABLE reports an unstable network, and any other code reports
                    // an unknown error.
                    switch (e.getCode()) {
                        case ParseException.CONNECTION_FAILED:
                        case ParseException.TIMEOUT:
                            Toast.makeText(EventWallActivity.this,
                                    getText(R.string.check_network_connection_message),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case ParseException.COMMAND_UNAVAILABLE:
                            Toast.makeText(EventWallActivity.this,
                                    getText(R.string.network_unstable_message),
                                    Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(EventWallActivity.this,
                                    getText(R.string.unknown_error_message),
                                    Toast.LENGTH_LONG).show();
                    }
                    setEmpty(getString(R.string.unknown_error_message));
                    // Without the event there is nothing to show, so the wall closes.
                    finish();
                } else {
                    // Pages hold 100 messages, and autoload starts the first load once the adapter
                    // is attached by setListAdapter below.
                    mAdapter = new EventWallQueryAdapter(EventWallActivity.this, getResources(), mEvent);
                    mAdapter.setObjectsPerPage(100);
                    mAdapter.setAutoload(true);
                    mAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener() {
                        @Override
                        public void onLoading() {
                            // The indicator turns on again for every load, so posting is blocked
                            // until the load finishes.
                            setLoading();
                            mSwipeView.setRefreshing(true);
                        }

                        @Override
                        public void onLoaded(List list, Exception throwable) {
                            // Messages are ordered oldest first, so the list jumps to its last row
                            // to show the newest.
                            setEmpty(null);
                            mSwipeView.setRefreshing(false);
                            scrollToBottom();
                            if (throwable != null) {
                                // The cast assumes the adapter reports its load errors as
                                // ParseException.
                                ParseException e = (ParseException) throwable;
                                e.printStackTrace();
                                switch (e.getCode()) {
                                    case ParseException.CONNECTION_FAILED:
                                    case ParseException.TIMEOUT:
                                        Toast.makeText(EventWallActivity.this,
                                                getText(R.string.check_network_connection_message),
                                                Toast.LENGTH_LONG).show();
                                        break;
                                    case ParseException.COMMAND_UNAVAILABLE:
                                        Toast.makeText(EventWallActivity.this,
                                                getText(R.string.network_unstable_message),
                                                Toast.LENGTH_LONG).show();
                                        break;
                                    default:
                                        Toast.makeText(EventWallActivity.this,
                                                getText(R.string.unknown_error_message),
                                                Toast.LENGTH_LONG).show();
                                }
                                // Whichever toast was shown, the empty view carries the generic
                                // error text.
                                setEmpty(getString(R.string.unknown_error_message));
                            }
                        }
                    });

                    setListAdapter(mAdapter);

                    mEventWallListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {
                            // The top edge of the first visible child, or 0 when the list has no
                            // children.
                            int topRowVerticalPosition =
                                    (mEventWallListView == null || mEventWallListView.getChildCount() == 0) ?
                                            0 : mEventWallListView.getChildAt(0).getTop();
                            // Swiping is allowed only while that row sits flush with the top of
                            // the list; onRefresh additionally checks that it is the first row.
                            mSwipeView.setEnabled(topRowVerticalPosition == 0);

                            // For example, with first=90, visible=10 and total=100, lastItem is
                            // 100 and equals the total, so the bottom has been reached.
                            int lastItem = firstVisibleItem + visibleItemCount;
                            if (lastItem == totalItemCount && totalItemCount != 0) {
                                // onScroll fires repeatedly at the same position. preLast makes
                                // sure a given row count requests the next page only once, until
                                // the count grows or the list reloads.
                                if (preLast != lastItem) {
                                    preLast = lastItem;
                                    // Appends the next page to the list; until it arrives the
                                    // adapter shows the row from getNextPageView.
                                    mAdapter.loadNextPage();
                                }
                            }
                        }
                    });
                }
            }
        });

        mMessageInput = (EditText) findViewById(R.id.messageInput);
        mSubmitButton = (ImageButton) findViewById(R.id.messageSubmit);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = mMessageInput.getText().toString();
                // Blank or whitespace-only text is ignored, as is any click during a load; the
                // text itself is saved untrimmed.
                if (message.trim().length() == 0 || mSwipeView.isRefreshing()) {
                    return;
                }

                //Add a new EventWallMessage object to Parse
                ParseObject eventWallMessageObj = new ParseObject("EventWallMessage");

                //Insert the event, current user, and message content
                eventWallMessageObj.put("event", mEvent);
                eventWallMessageObj.put("user", ParseUser.getCurrentUser());
                eventWallMessageObj.put("message", message);

                // Input stays disabled while the save is pending, so the same text can't be sent
                // twice.
                mMessageInput.setEnabled(false);
                mSubmitButton.setEnabled(false);

                // saveEventually queues the save when the network is unavailable, so this
                // callback, and the re-enabling of input, can come much later.
                eventWallMessageObj.saveEventually(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Input is re-enabled whether or not the save succeeded; the text is
                        // cleared only once it is saved.
                        mMessageInput.setEnabled(true);
                        mSubmitButton.setEnabled(true);

                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(EventWallActivity.this,
                                    getText(R.string.unknown_error_message),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The whole list is reloaded from the first page so the new message
                            // appears at the bottom.
                            mMessageInput.setText("");
                            if (mAdapter != null) {
                                preLast = 0;
                                mAdapter.clear();
                                mAdapter.loadObjects();
                            }

                            // Tells the caller that at least one message was posted; the result is
                            // delivered when the activity finishes.
                            setResult(RESULT_OK);
                        }
                    }
                });
            }
        });

        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the empty view focuses the input and shows the keyboard, but only if the
                // input accepts focus.
                if (mMessageInput.requestFocus()) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mMessageInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button just closes the activity; any other item goes to the default
        // handling.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Hiding the empty view also hides any error text it carries.
     */
    private void setLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * With null the empty view shows the default prompt; otherwise it shows the given message. In
     * both cases the loading view is hidden.
     */
    private void setEmpty(String message) {
        if (message != null) {
            mErrorMessageTextView.setText(message);
        } else {
            mErrorMessageTextView.setText(R.string.event_detail_write_something);
        }
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
    }

    private void scrollToBottom() {
        // Index of the last row, or -1 when the list is empty.
        int lastPos = mEventWallListView.getCount() - 1;
        mEventWallListView.setSelection(lastPos);
    }
}

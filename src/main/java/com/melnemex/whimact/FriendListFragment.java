/*
 * Shows the signed-in user's followings as a paged list, loaded from the Parse "followings"
 * relation one page at a time, and lets the user start an event with a friend or unfollow one.
 * onCreateView resets the paging state and starts the first load. loadFriends builds its query
 * through getQuery, and its background callback appends rows, advances mFriendOffset and moves
 * mCurrentState between first-load, load-more, no-more and error. The scroll listener,
 * pull-to-refresh, refresh() and the delete action all read or reset that shared state, and
 * mIsLoading keeps loadFriends to one query in flight.
 */
package com.melnemex.whimact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class FriendListFragment extends Fragment {
    /**
     * Page size: each query asks for at most this many rows, and a shorter page marks the end of
     * the list. The scroll listener also uses it as the distance from the end at which the next
     * page is fetched.
     */
    private static final int USER_PER_PAGE = 20;

    /**
     * Request code for EventCreateActivity, used by both the row dialog and the menu, so
     * onActivityResult recognises the result of either.
     */
    public static final int CREATE_EVENT_REQUEST = 0;

    /**
     * Backing list shared with the adapter. Rows are appended by loadFriends, removed one at a
     * time by the delete action and emptied by clearList, each change followed by
     * notifyDataSetChanged.
     */
    private ArrayList<UserItem> mFriends;

    // member variables
    private SwipeRefreshLayout mSwipeView;
    private ListView mFriendListView;
    /**
     * Stays attached as the list footer for the life of the view. The loading row is added to it
     * and removed from it around each query, so the list's own footers never change.
     */
    private FrameLayout mLoadingFooterWrapper;
    private View mLoadingFooter;
    private View mLoadingView;
    private View mEmptyView;
    private TextView mErrorMessageTextView;

    private UserItemArrayAdapter mUserItemArrayAdapter;

    /**
     * Set once loadFriends commits to a query and cleared on every exit of its callback, so
     * scrolling and refreshes cannot start a second query meanwhile.
     */
    private boolean mIsLoading = false;
    /**
     * Holds one of the STATE_ constants below. Only STATE_LOAD_MORE lets scrolling fetch more,
     * STATE_NO_MORE makes loadFriends return at once, and STATE_EMPTY or STATE_ERROR make getQuery
     * return null.
     */
    private int mCurrentState;

    /**
     * Number of rows already fetched from the server, used as the query skip. It is reset to 0
     * whenever the list is rebuilt.
     */
    private int mFriendOffset;

    private static final int STATE_FIRST_LOAD = 1;
    private static final int STATE_LOAD_MORE = 2;
    private static final int STATE_NO_MORE = 3;
    private static final int STATE_EMPTY = 4;
    private static final int STATE_ERROR = 5;

    /**
     * Assigned in getQuery, so it holds the signed-in user once the first load has run. The delete
     * action saves the followings change on this object.
     */
    private ParseUser mCurrentUser;

    private final AbsListView.OnScrollListener mUserListOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView listView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // onScroll fires on every scroll event, so the state and loading checks stop it from
            // asking for pages while a query runs or after the last page.
            if (mCurrentState == STATE_LOAD_MORE && !mIsLoading) {
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // Asks for the next page once the last visible position is within one page of the
                // total. For example, with 40 items and 8 visible from position 15, lastInScreen
                // is 23, which is at least 40 - 20, so loadFriends runs.
                if ((lastInScreen >= totalItemCount
                        - USER_PER_PAGE)) {
                    loadFriends();
                }
            }
        }
    };

    private void navigateToSetting() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    private void navigateToAddFollowingsBySearch() {
        Intent intent = new Intent(getActivity(), AddFollowingsBySearchActivity.class);
        startActivity(intent);
    }


    private void loadFriends() {
        // Claims the loading flag before anything else so that overlapping calls return here;
        // every later exit clears it again.
        if (mCurrentState == STATE_NO_MORE || mIsLoading) {
            return;
        } else {
            mIsLoading = true;
        }

        ParseQuery<ParseObject> query = getQuery();

        // A null query means the empty or error state, so the empty-list message is shown without
        // contacting the server and the flag is released at once.
        if (query == null) {
            setErrorMessage(new EmptyListException());
            mIsLoading = false;
        } else {
            // Shows both the swipe spinner and the footer loading row until the callback clears
            // them.
            mSwipeView.setRefreshing(true);
            setLoading(true, null);
            mLoadingFooterWrapper.addView(mLoadingFooter);


            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> friendsInParseObject, ParseException error) {
                    // The screen may have been left while the query ran; a new view loads again.
                    if (!isAdded()) {
                        mIsLoading = false;
                        return;
                    }
                    mSwipeView.setRefreshing(false);
                    mLoadingFooterWrapper.removeView(mLoadingFooter);

                    if (error != null) {
                        int toastMessageResource;
                        // Maps the Parse error code to a toast text: a connection failure or
                        // timeout, an unavailable command, an object not found (shown as a login
                        // failure), and anything else as an unknown error.
                        switch (error.getCode()) {
                            case ParseException.CONNECTION_FAILED:
                            case ParseException.TIMEOUT:
                                toastMessageResource = R.string.check_network_connection_message;
                                break;
                            case ParseException.COMMAND_UNAVAILABLE:
                                toastMessageResource = R.string.network_unstable_message;
                                break;
                            case ParseException.OBJECT_NOT_FOUND:
                                toastMessageResource = R.string.login_fail_message;
                                break;
                            default:
                                toastMessageResource = R.string.unknown_error_message;
                                break;
                        }

                        Toast.makeText(getActivity(), toastMessageResource, Toast.LENGTH_LONG).show();

                        // In STATE_ERROR getQuery returns null, so later loads only show the
                        // message until a refresh sets STATE_FIRST_LOAD again.
                        mCurrentState = STATE_ERROR;
                        setErrorMessage(error);
                        mIsLoading = false;
                        return;
                    }

                    if (!friendsInParseObject.isEmpty()) {
                        ArrayList<ParseUser> friends = new ArrayList<ParseUser>();

                        for (ParseObject friend : friendsInParseObject) {
                            // The followings relation is queried as ParseObject, so each result is
                            // cast to ParseUser before being wrapped in a row item.
                            friends.add((ParseUser) friend);
                        }

                        int friendCount = friends.size();

                        // A full page means more rows may follow. For example, with 47 followings
                        // the pages hold 20, 20 and 7 rows: the first two leave STATE_LOAD_MORE,
                        // and the third sets STATE_NO_MORE with mFriendOffset at 47.
                        if (friendCount < USER_PER_PAGE) {
                            mCurrentState = STATE_NO_MORE;
                        } else {
                            mCurrentState = STATE_LOAD_MORE;
                        }

                        mFriendOffset += friendCount;

                        if (friendCount > 0) {
                            for (ParseUser friend : friends) {
                                NonCheckableUserItem friendUserItem = new NonCheckableUserItem(friend);
                                mFriends.add(friendUserItem);
                            }
                            mUserItemArrayAdapter.notifyDataSetChanged();
                        }

                        if (mFriends.isEmpty()) {
                            setErrorMessage(new EmptyListException());
                        }
                    } else {
                        // An empty page after a full one ends paging; the rows already listed stay.
                        mCurrentState = STATE_NO_MORE;
                        if (mFriends.isEmpty()) {
                            setErrorMessage(new EmptyListException());
                        } else {
                            setLoading(false, null);
                        }
                    }

                    mIsLoading = false;
                }
            });
        }
    }

    /**
     * Builds the page query on the current user's followings relation, limited to one page and
     * skipping the rows already shown. Results are sorted by first name and then last name so that
     * successive skips walk one fixed order. Returns null in the empty and error states.
     */
    private ParseQuery<ParseObject> getQuery() {
        ParseQuery<ParseObject> query;

        if (mCurrentState == STATE_EMPTY || mCurrentState == STATE_ERROR) {
            query = null;
        } else {
            mCurrentUser = ParseUser.getCurrentUser();
            ParseRelation<ParseObject> followingRelation = mCurrentUser.getRelation("followings");
            query = followingRelation.getQuery();
            query.setLimit(USER_PER_PAGE);

            // The skip is only set after the first page; with an offset of 40 the query returns
            // rows 41 to 60 of the sorted relation.
            if (mFriendOffset != 0)
                query.setSkip(mFriendOffset);

            query.addAscendingOrder("firstName");
            query.addAscendingOrder("lastName");
        }

        return query;

    }


    /**
     * Switches the screen between the loading view and the list with its empty view. When not
     * loading, a non-null message replaces the text of the shared message view, and null keeps
     * whatever text it already held.
     */
    private void setLoading(boolean isLoading, String message) {
        if (isLoading) {
            mErrorMessageTextView.setText(R.string.loading);
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mFriendListView.setVisibility(View.GONE);
        } else {
            if (message != null) {
                mErrorMessageTextView.setText(message);
            }
            mFriendListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns an exception into the visible message: an EmptyListException gives the
     * empty-friend-list text, and any other exception gives the unknown-error text. A null
     * exception changes nothing.
     */
    private void setErrorMessage(Exception ex) {
        if (ex != null) {
            String message = (ex instanceof EmptyListException) ? getString(R.string.empty_friend_list_message)
                    : getString(R.string.unknown_error_message);
            setLoading(false, message);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every new view, since the fragment object can outlive its view and would
        // otherwise keep the old paging position.
        mCurrentState = STATE_FIRST_LOAD;
        mFriendOffset = 0;

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_friend_list, container, false);

        // Inflated without a parent so it can be attached to the footer wrapper only while a load
        // runs.
        mLoadingFooter = inflater.inflate(R.layout.list_loading_item, null, false);

        mErrorMessageTextView = (TextView) view.findViewById(R.id.errorMessageTextView);

        View emptyView = view.findViewById(android.R.id.empty);
        mEmptyView = view.findViewById(R.id.emptyView);
        mLoadingView = view.findViewById(R.id.loadingView);

        mFriendListView = (ListView) view.findViewById(android.R.id.list);

        // The wrapper is added as a footer before the adapter is set, the order older ListView
        // versions require for footers.
        mLoadingFooterWrapper = new FrameLayout(getActivity());

        mFriendListView.addFooterView(mLoadingFooterWrapper);

        // hide empty view initially as "Loading..." label will show
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);

        mSwipeView = (SwipeRefreshLayout) view.findViewById(R.id.FriendListSwipeContainer);

        mSwipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull while the list is scrolled away from the top only stops the spinner. A
                // pull at the top rebuilds the list from the first page.
                if (mFriendListView.getFirstVisiblePosition() != 0) {
                    setLoading(false, null);
                    mSwipeView.setRefreshing(false);
                } else {
                    // This clears NO_MORE or ERROR so that loadFriends queries again from
                    // offset 0.
                    mCurrentState = STATE_FIRST_LOAD;
                    mFriendOffset = 0;
                    clearList();
                    loadFriends();
                }
            }
        });

        mSwipeView.setColorSchemeResources(R.color.apptheme_color, R.color.light_yellow, R.color.apptheme_color, R.color.light_yellow);

        mFriends = new ArrayList<UserItem>();
        // The adapter shares mFriends, so every change to that list must be followed by
        // notifyDataSetChanged.
        mUserItemArrayAdapter = new UserItemArrayAdapter(mFriendListView.getContext(), R.layout.non_checkabled_user_item, mFriends);
        mFriendListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mFriendListView.setAdapter(mUserItemArrayAdapter);
        mFriendListView.setOnScrollListener(mUserListOnScrollListener);
        mFriendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // position is also the index into mFriends, because the list has no header views
                // and the footer comes after all rows.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(R.array.friends_choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index in the friends_choices array: 0 starts an event with
                        // this friend, and 1 unfollows them.
                        switch (which) {
                            // create a new event with this friend selected
                            case 0:
                                Intent intent = new Intent(getActivity(), EventCreateActivity.class);
                                // pass the friend's id to the event publishing activity
                                intent.putExtra("selectedUserId", mFriends.get(position).getObjectId());
                                startActivityForResult(intent, CREATE_EVENT_REQUEST);
                                break;
                            // delete friend in list
                            case 1:
                                final ProgressBarDialog progressBarDialog = new ProgressBarDialog(getActivity());
                                progressBarDialog.show();

                                // Removes the friend from the followings relation and saves the
                                // user. mCurrentUser was set by the first query, which runs before
                                // any row can be clicked.
                                ParseRelation<ParseUser> followingRelation = mCurrentUser.getRelation("followings");
                                ParseUser friendToBeRemoved = ParseUser.createWithoutData(ParseUser.class, mFriends.get(position).getObjectId());
                                followingRelation.remove(friendToBeRemoved);
                                mCurrentUser.saveInBackground(new SaveCallback() {
                                    public void done(ParseException e) {
                                        progressBarDialog.dismiss();

                                        if (e != null) {
                                            int toastMessageResource;
                                            switch (e.getCode()) {
                                                case ParseException.CONNECTION_FAILED:
                                                case ParseException.TIMEOUT:
                                                    toastMessageResource = R.string.check_network_connection_message;
                                                    break;
                                                case ParseException.COMMAND_UNAVAILABLE:
                                                    toastMessageResource = R.string.network_unstable_message;
                                                    break;
                                                default:
                                                    toastMessageResource = R.string.unknown_error_message;
                                                    break;
                                            }

                                            Toast.makeText(getActivity(),
                                                    toastMessageResource,
                                                    Toast.LENGTH_LONG).show();

                                            // On failure the row stays in the list, and after the
                                            // mapped toast the message view shows the
                                            // unknown-error text.
                                            setLoading(false, getString(R.string.unknown_error_message));
                                        } else {
                                            mFriends.remove(position);
                                            // One row fewer on the server, so the next page starts
                                            // one earlier.
                                            mFriendOffset--;
                                            mUserItemArrayAdapter.notifyDataSetChanged();
                                            if (mFriends.isEmpty())
                                                setErrorMessage(new EmptyListException());
                                            Toast.makeText(getActivity(),
                                                    R.string.friend_list_updated_successfully,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                break;
                        }
                    }
                });

                AlertDialog dialog = builder.create();

                dialog.show();
            }
        });

        mFriendListView.setEmptyView(emptyView);

        clearList();
        // Starts the first page load as soon as the view exists; the rows arrive later in the
        // loadFriends callback.
        loadFriends();

        return view;
    }

    /**
     * Empties the rows and redraws the list. Callers reset mCurrentState and mFriendOffset
     * themselves before loading again.
     */
    private void clearList() {
        mFriends.clear();
        mUserItemArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs a pending reload whenever the menu is built; refresh does nothing unless
        // MainActivity.refreshCurrentTab is set.
        refresh();
        //Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu);
        inflater.inflate(R.menu.friend_list, menu);


        // Fetch and store ShareActionProvider
        MenuItem item = menu.findItem(R.id.action_share);

        // A plain-text share intent carrying the share title and content strings, handed to the
        // share action's provider.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, getString(R.string.share_title ));
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_title ));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_content));

        shareIntent.setType("text/plain");

        ShareActionProvider shareActionProvider = (ShareActionProvider) item
                .getActionProvider();
        shareActionProvider.setShareIntent(shareIntent);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the callback of event publishing
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful event creation is forwarded. The host must be a MainActivity, which
        // receives the new event's id.
        if (requestCode == CREATE_EVENT_REQUEST && resultCode == getActivity().RESULT_OK) {
            String eventId = data.getStringExtra("eventId");
            ((MainActivity) getActivity()).onEventCreated(eventId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Settings and follow-friends open their screens. Initiate opens event creation with no
        // friend preselected and reports back through onActivityResult.
        switch (item.getItemId()) {
            case R.id.action_settings:
                handled = true;
                navigateToSetting();
                break;
            case R.id.action_follow_friends:
                handled = true;
                navigateToAddFollowingsBySearch();
                break;
            case R.id.action_initiate:
                handled = true;
                Intent intent = new Intent(getActivity(), EventCreateActivity.class);
                startActivityForResult(intent, CREATE_EVENT_REQUEST);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;

    }

    /**
     * Rebuilds the list from the first page only when MainActivity.refreshCurrentTab is set, then
     * clears that flag so the reload happens once per request.
     */
    public void refresh() {
        if (MainActivity.refreshCurrentTab) {
            mCurrentState = STATE_FIRST_LOAD;
            mFriendOffset = 0;
            clearList();
            loadFriends();
            MainActivity.refreshCurrentTab = false;
        }
    }
}

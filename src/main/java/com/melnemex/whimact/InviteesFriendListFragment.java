/*
 * Shows a paged, checkable list of the people the current Parse user follows, and forwards each
 * check change to the hosting activity. onCreateView starts the first query; after that, the
 * scroll listener asks for another page while the state is STATE_LOADING. Each callback appends
 * its rows, moves the offset forward and advances the loading state. mIsLoading keeps two queries
 * from running at once. A failed query, or an empty result, puts the error message in the empty
 * view and stops further paging.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the current user's "followings" relation, sorted by first then last name, in pages of
 * USER_PER_PAGE.
 * Invited and preselected users are left out. Check changes are reported to the hosting activity.
 */
public class InviteesFriendListFragment extends ListFragment {
    private static final String TAG = InviteesFriendListFragment.class.getSimpleName();
    /**
     * State before the first page arrives. STATE_LOADING means more pages may exist,
     * STATE_DONE_LOADING means a short page ended the list, and STATE_NETWORK_ERROR_LOADING is
     * also set for an empty list.
     */
    private static final int STATE_INIT_LOADING = 2;
    private static final int STATE_LOADING = 3;
    private static final int STATE_DONE_LOADING = 4;
    private static final int STATE_NETWORK_ERROR_LOADING = 5;
    private OnInviteesFragmentInteractionListener mInteractionListener;
    private ArrayList<String> mInvitedUserIds;
    private ArrayList<String> mPreSelectedUserIds;
    private View mEmptyView;
    private View mLoadingView;
    private TextView mErrorMessageTextView;
    /**
     * Count of rows fetched so far, used as the skip of the next query.
     */
    private int mUserOffset = 0;
    private int mCurrentState;
    private UserItemArrayAdapter mUserItemAdapter;
    private ArrayList<UserItem> mUserItems;
    private FrameLayout mLoadingFooterWrapper;
    private View mLoadingFooter;
    /**
     * Set while a query is in flight; onScroll fires many times per gesture and must not start a
     * second query.
     */
    private boolean mIsLoading = false;
    private final AbsListView.OnScrollListener mOnListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(final AbsListView view, int firstVisibleItemIndex, int visibleItemCount, final int totalItemCount) {
            if (!mIsLoading && mCurrentState == STATE_LOADING) {
                int lastInScreen = firstVisibleItemIndex + visibleItemCount;
                // Loading starts when the visible rows reach within one page of the end. For
                // example, with a page size of 20, 40 rows plus the footer give totalItemCount 41,
                // so a load begins once first plus visible count reaches 21.
                if (lastInScreen >= totalItemCount - Constants.USER_PER_PAGE) {
                    loadUsers();
                }
            }

        }
    };

    public static InviteesFriendListFragment newInstance(ArrayList<String> invitedUserIds, ArrayList<String> preSelectedUserIds) {
        InviteesFriendListFragment fragment = new InviteesFriendListFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putStringArrayList("invitedUserIds", invitedUserIds);
        args.putStringArrayList("selectedUserIds", preSelectedUserIds);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public InviteesFriendListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mInvitedUserIds = arguments.getStringArrayList("invitedUserIds");
            mPreSelectedUserIds = arguments.getStringArrayList("selectedUserIds");
        }
        mCurrentState = STATE_INIT_LOADING;
        mUserItems = new ArrayList<UserItem>();
        // The adapter wraps mUserItems, so appending to that list and calling notifyDataSetChanged
        // updates the rows.
        mUserItemAdapter = new UserItemArrayAdapter(getActivity(), R.layout.checkable_user_item, mUserItems);
        setListAdapter(mUserItemAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; otherwise attaching fails with a clearer
            // message.
            mInteractionListener = (OnInviteesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the detached fragment holds no reference to the activity.
        mInteractionListener = null;
    }

    private void loadUsers() {
        if (!mIsLoading) {
            ParseQuery<ParseUser> query = getQuery();
            if (query != null) {
                // The flag is set before the asynchronous call, and both result paths clear it
                // again.
                mIsLoading = true;
                setEmptyViewLoadingVisible(true);
                // The loading row goes inside the footer wrapper, so it can be shown and removed
                // without changing the list's footers.
                mLoadingFooterWrapper.addView(mLoadingFooter);
                query.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> parseUsers, ParseException exception) {
                        // The callback can arrive after the fragment has left its activity; in
                        // that case no views or resources are touched.
                        if (isAdded()) {
                            // The loading row is removed on success and on failure alike.
                            mLoadingFooterWrapper.removeAllViews();
                            if (exception != null) {
                                // Connection failures and timeouts get a network hint, an
                                // unavailable command gets an unstable-network message, and any
                                // other code gets a generic one.
                                switch (exception.getCode()) {
                                    case ParseException.CONNECTION_FAILED:
                                    case ParseException.TIMEOUT:
                                        Toast.makeText(getActivity(),
                                                getText(R.string.check_network_connection_message),
                                                Toast.LENGTH_LONG).show();
                                        break;
                                    case ParseException.COMMAND_UNAVAILABLE:
                                        Toast.makeText(getActivity(),
                                                getText(R.string.network_unstable_message),
                                                Toast.LENGTH_LONG).show();
                                        break;
                                    default:
                                        Toast.makeText(getActivity(),
                                                getText(R.string.unknown_error_message),
                                                Toast.LENGTH_LONG).show();
                                        break;
                                }

                                // This switches the state to STATE_NETWORK_ERROR_LOADING, so
                                // scrolling no longer requests pages.
                                setErrorMessage(exception);
                                mIsLoading = false;
                            } else {
                                int resultSize = parseUsers.size();
                                if (resultSize > 0) {
                                    for (ParseUser parseUser : parseUsers) {
                                        mUserItems.add(new CheckableUserItem(parseUser));
                                    }
                                    mUserItemAdapter.notifyDataSetChanged();
                                    // The offset only grows by rows actually received, so the next
                                    // skip starts right after the last row.
                                    mUserOffset += resultSize;
                                }

                                // A page shorter than the limit set in getQuery means the end
                                // of the list.
                                switch (mCurrentState) {
                                    case STATE_INIT_LOADING:
                                        if (resultSize < Constants.USER_PER_PAGE) {
                                            mCurrentState = STATE_DONE_LOADING;
                                        } else {
                                            // A full first page means more may follow. If the
                                            // total is an exact multiple of the page size, one
                                            // extra empty page is needed to reach
                                            // STATE_DONE_LOADING.
                                            mCurrentState = STATE_LOADING;
                                        }
                                        break;
                                    case STATE_LOADING:
                                        if (resultSize < Constants.USER_PER_PAGE) {
                                            mCurrentState = STATE_DONE_LOADING;
                                        }
                                        break;
                                }

                                // Reaching the end with no rows shows the empty-list message
                                // instead of a blank list.
                                if (mCurrentState == STATE_DONE_LOADING && mUserItems.isEmpty()) {
                                    setErrorMessage(new EmptyListException());
                                }
                                mIsLoading = false;
                            }
                        }
                    }
                });
            }
        }
    }

    private ParseQuery<ParseUser> getQuery() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        // The query reads the "followings" relation of the logged-in user.
        ParseRelation<ParseUser> relation = currentUser.getRelation("followings");
        ParseQuery<ParseUser> query = relation.getQuery();
        query.addAscendingOrder("firstName");
        query.addAscendingOrder("lastName");
        ArrayList<String> notContainedInUserIds = new ArrayList<String>();
        // Invited and pre-selected ids are combined and filtered out on the server, so those users
        // never appear here.
        if (mInvitedUserIds != null && !mInvitedUserIds.isEmpty()) {
            notContainedInUserIds.addAll(mInvitedUserIds);
        }
        if (mPreSelectedUserIds != null && !mPreSelectedUserIds.isEmpty()) {
            notContainedInUserIds.addAll(mPreSelectedUserIds);
        }

        if (!notContainedInUserIds.isEmpty()) {
            query.whereNotContainedIn("objectId", notContainedInUserIds);
        }
        // Only users with both name fields are returned, the same fields used for sorting.
        query.whereExists("lastName");
        query.whereExists("firstName");

        if (mUserOffset > 0) {
            // The skip is set only after the first page; the first query starts at row zero.
            query.setSkip(mUserOffset);
        }
        query.setLimit(Constants.USER_PER_PAGE);
        return query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_invitees_user_list, container, false);

        // load more users when scrolling near the end of the list
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        // The listener drives the paging described in mOnListScrollListener.
        listView.setOnScrollListener(mOnListScrollListener);

        // initialise views
        mEmptyView = rootView.findViewById(R.id.emptyView);
        mLoadingView = rootView.findViewById(R.id.loadingView);
        mErrorMessageTextView = (TextView) rootView.findViewById(R.id.errorMessageTextView);
        // Loading is shown before the first query starts.
        setEmptyViewLoadingVisible(true);
        mLoadingFooterWrapper = new FrameLayout(getActivity());
        mLoadingFooter = inflater.inflate(R.layout.list_loading_item, null, false);
        // The wrapper is added once as the footer and stays for the life of the view; loadUsers
        // only fills and empties it.
        listView.addFooterView(mLoadingFooterWrapper);

        // The first page is requested as soon as the views exist, because loadUsers needs the
        // footer views built above.
        loadUsers();
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        CheckableUserItem userItem;
        String userId;
        try {
            // A row that is not a CheckableUserItem is ignored.
            userItem = (CheckableUserItem) l.getItemAtPosition(position);
        } catch (ClassCastException e) {
            return;
        }
        // The footer wrapper row has no data item, so getItemAtPosition returns null for it.
        if (userItem == null)
            return;  // the loading footer has no item
        userId = userItem.getObjectId();
        // This reads the list's checked state after the click has toggled it, so it shows the new
        // state.
        if (l.isItemChecked(position)) {
            mInteractionListener.onFriendUserItemChecked(userId);
        } else {
            mInteractionListener.onFriendUserItemUnchecked(userId);
        }
    }

    /**
     * Shows the loading view and hides the empty view if visible,
     * otherwise hides the loading view and shows the empty view.
     */
    private void setEmptyViewLoadingVisible(boolean visible) {
        if (visible) {
            mErrorMessageTextView.setText(R.string.loading);
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the error message for the exception and shows the empty view.
     *
     * @param exception the exception that occurred
     */
    private void setErrorMessage(Exception exception) {
        // A null exception, or a fragment no longer added, leaves the views as they are.
        if (exception != null && isAdded()) {
            String errorMessage;
            if (exception instanceof EmptyListException) {
                errorMessage = getString(R.string.empty_friend_list_message);
            } else {
                errorMessage = getString(R.string.unknown_error_message);
            }

            Log.i(TAG, errorMessage, exception);
            // The state is set even for an empty list, which ends scroll paging in both cases.
            mCurrentState = STATE_NETWORK_ERROR_LOADING;
            mErrorMessageTextView.setText(errorMessage);
            setEmptyViewLoadingVisible(false);
        }
    }
}

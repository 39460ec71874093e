/*
 * Shows a checkable list of users fetched from Parse in up to two stages: pre-selected users first
 * when there are any, then invited users. loadUsers runs the query that getQuery builds for the
 * current stage. Its callback appends a section title and checked items, advances mCurrentState,
 * and calls loadUsers again until the state is complete. An error sets STATE_ERROR, which makes
 * getQuery return null and stops further loading. onCreateView must assign the views and add the
 * footer before loading starts, because loadUsers and its callback touch them. Clicks on user
 * items report the check state to the hosting activity's listener.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnInviteesFragmentInteractionListener}
 * interface.
 */
public class InviteesInvitedAndPreSelectedListFragment extends ListFragment {
    private static final String TAG = InviteesInvitedAndPreSelectedListFragment.class.getSimpleName();

    private static final String ARG_INVITED_USER_IDS = "invitedUserIds";
    private static final String ARG_PRE_SELECTED_USER_IDS = "selectedUserIds";

    /**
     * The state codes are only compared for equality, so their numeric values carry no ordering.
     */
    private static final int STATE_LOADING_INVITED_USERS = 0;
    private static final int STATE_LOADING_PRE_SELECTED_USERS = 1;
    private static final int STATE_ERROR = 5;
    private static final int STATE_COMPLETE = 4;

    /**
     * Stage flow: pre-selected, then invited, then complete. Any failure or an empty final list
     * sets the error state instead.
     */
    private int mCurrentState;

    private ParseUser mCurrentUser;
    private ArrayList<String> mInvitedUserIds;
    private ArrayList<String> mPreSelectedUserIds;
    private ArrayList<UserItem> mUserItems;
    private UserItemArrayAdapter mUserItemAdapter;
    private View mEmptyView;
    private TextView mErrorMessageTextView;
    private View mLoadingView;
    private FrameLayout mLoadingFooterWrapper;
    private View mLoadingFooter;
    /**
     * Guards against a second query while one is still running. The callback clears it on both the
     * error path and the success path.
     */
    private boolean mIsLoading = false;

    private ListView mListView;


    /**
     * Both id lists travel in the arguments Bundle, so the fragment manager can restore them when
     * it recreates the fragment through the empty constructor.
     */
    public static InviteesInvitedAndPreSelectedListFragment newInstance(
            ArrayList<String> invitedUserIds, ArrayList<String> preSelectedUserIds) {
        InviteesInvitedAndPreSelectedListFragment fragment = new InviteesInvitedAndPreSelectedListFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_INVITED_USER_IDS, invitedUserIds);
        args.putStringArrayList(ARG_PRE_SELECTED_USER_IDS, preSelectedUserIds);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public InviteesInvitedAndPreSelectedListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mInvitedUserIds = args.getStringArrayList(ARG_INVITED_USER_IDS);
            mPreSelectedUserIds = args.getStringArrayList(ARG_PRE_SELECTED_USER_IDS);
        }

        mCurrentUser = ParseUser.getCurrentUser();

        // Picks the first stage. For example, pre-selected ids [a] start at
        // STATE_LOADING_PRE_SELECTED_USERS, while null or [] start directly at the invited stage.
        if (mPreSelectedUserIds != null && !mPreSelectedUserIds.isEmpty()) {
            mCurrentState = STATE_LOADING_PRE_SELECTED_USERS;
        } else {
            mCurrentState = STATE_LOADING_INVITED_USERS;
        }

        mUserItems = new ArrayList<>();
        // The adapter is backed by mUserItems itself, so later appends followed by
        // notifyDataSetChanged show up in the list.
        mUserItemAdapter = new UserItemArrayAdapter(getActivity(),
                R.layout.checkable_user_item, mUserItems);
        setListAdapter(mUserItemAdapter);
    }

    private void loadUsers() {
        if (mIsLoading)
            return;

        ParseQuery<ParseUser> query = getQuery();

        if (query == null)
            return;

        mIsLoading = true;

        setEmptyViewLoadingVisible(true);
        // Add loading footer
        mLoadingFooterWrapper.addView(mLoadingFooter);

        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseUsers, ParseException e) {
                // Once the fragment is detached, the result is dropped so that no views or
                // resources are touched.
                if (!isAdded())
                    return;

                // Only the spinner inside the wrapper is removed, so the wrapper can stay
                // registered as the ListView footer between stages.
                mLoadingFooterWrapper.removeAllViews();   // Remove loading footer once load finished

                if (e != null) {
                    switch (e.getCode()) {
                        case ParseException.CONNECTION_FAILED:
                        case ParseException.TIMEOUT:
                            Toast.makeText(getActivity(), getText(R.string.check_network_connection_message),
                                    Toast.LENGTH_LONG).show();
                            break;
                        case ParseException.COMMAND_UNAVAILABLE:
                            Toast.makeText(getActivity(), getText(R.string.network_unstable_message),
                                    Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(getActivity(), getText(R.string.unknown_error_message),
                                    Toast.LENGTH_LONG).show();
                    }
                    // Stays in STATE_ERROR, so no later stage is queried.
                    setErrorMessage(e);
                    mIsLoading = false;
                    return;
                }

                int resultSize = parseUsers.size();

                if (resultSize > 0) {
                    // A section title is added only when the other list also has ids, so a
                    // single-section list has no header.
                    if (mCurrentState == STATE_LOADING_PRE_SELECTED_USERS &&
                            mInvitedUserIds != null && !mInvitedUserIds.isEmpty()) {
                        String title = getString(R.string.selected_users_sub_title);
                        UserItemTitle sectionTitle = new UserItemTitle(title);
                        mUserItems.add(sectionTitle);
                    } else if (mCurrentState == STATE_LOADING_INVITED_USERS &&
                            mPreSelectedUserIds != null && !mPreSelectedUserIds.isEmpty()) {
                        String title = getString(R.string.invited_users_sub_title);
                        UserItemTitle sectionTitle = new UserItemTitle(title);
                        mUserItems.add(sectionTitle);
                    }

                    for (ParseUser parseUser : parseUsers) {
                        CheckableUserItem userItem = new CheckableUserItem(parseUser);
                        // Users loaded in the invited stage are marked disabled; users from the
                        // pre-selected stage are marked enabled.
                        userItem.setEnabled(mCurrentState != STATE_LOADING_INVITED_USERS);
                        mUserItems.add(userItem);
                    }
                    mUserItemAdapter.notifyDataSetChanged();

                    // check the newly added items
                    int totalItemCount = mUserItems.size();
                    // Only the items just appended are checked, never the title. For example, with
                    // title, a and b already present and results [c] after a second title, the
                    // total is 5 and the start is 4, so only index 4 is checked.
                    int startingIndex = totalItemCount - resultSize;
                    for (int i = totalItemCount - 1; i >= startingIndex; i--) {
                        mListView.setItemChecked(i, true);
                    }
                }

                switch (mCurrentState) {
                    case STATE_LOADING_PRE_SELECTED_USERS:
                        mCurrentState = STATE_LOADING_INVITED_USERS;
                        break;
                    case STATE_LOADING_INVITED_USERS:
                        mCurrentState = STATE_COMPLETE;

                        // This runs when both stages together produced no items, which is reported
                        // as an empty search.
                        if (mUserItems.isEmpty())
                            setErrorMessage(new EmptyListException());

                        break;
                    default:
                }

                // This must be cleared before the recursive call, otherwise loadUsers would return
                // immediately and the invited stage would never load.
                mIsLoading = false;
                if (mCurrentState != STATE_COMPLETE)
                    loadUsers();
            }
        });
    }

    /**
     * Builds the query for the current stage, or null when no stage is left. The current user is
     * always excluded, only users with both first and last name are returned, results are sorted
     * by first then last name, and at most 1000 are fetched.
     */
    private ParseQuery<ParseUser> getQuery() {
        ParseQuery<ParseUser> query = ParseUser.getQuery();

        if (mCurrentState == STATE_LOADING_PRE_SELECTED_USERS) {
            // This stage is only reached when the pre-selected list is non-empty, as decided in
            // onCreate.
            query.whereContainedIn("objectId", mPreSelectedUserIds);
        } else if (mCurrentState == STATE_LOADING_INVITED_USERS) {
            query.whereContainedIn("objectId", mInvitedUserIds);
        } else {
            return null;  // complete or failed: nothing is left to load
        }

        String currentUserId = mCurrentUser.getObjectId();
        query.whereNotEqualTo("objectId", currentUserId);
        query.whereExists("lastName");
        query.whereExists("firstName");
        query.addAscendingOrder("firstName");
        query.addAscendingOrder("lastName");
        query.setLimit(1000);

        return query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invitees_user_list, container, false);

        mEmptyView = rootView.findViewById(R.id.emptyView);
        mLoadingView = rootView.findViewById(R.id.loadingView);
        mErrorMessageTextView = (TextView) rootView.findViewById(R.id.errorMessageTextView);
        // The list starts in the loading state, before any query is issued.
        setEmptyViewLoadingVisible(true);

        // The wrapper stays as the permanent footer, and the spinner view is added to it or
        // removed from it for each load.
        mLoadingFooterWrapper = new FrameLayout(getActivity());
        mLoadingFooter = inflater.inflate(R.layout.list_loading_item, null, false);

        mListView = (ListView) rootView.findViewById(android.R.id.list);
        mListView.addFooterView(mLoadingFooterWrapper);

        // Start to load users after adding the list view's footer
        loadUsers();

        return rootView;
    }

    private OnInviteesFragmentInteractionListener mInteractionListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast enforces the contract in the class comment. On failure it is rethrown with
            // a readable message.
            mInteractionListener = (OnInviteesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment keeps no reference to its former activity.
        mInteractionListener = null;
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);


        CheckableUserItem userItem;
        try {
            userItem = (CheckableUserItem) list.getItemAtPosition(position);
        } catch (ClassCastException e) {
            return; // here, most probably that the selected item is the UserItemTitle
        }

        if (userItem == null)
            return;  // the loading footer has no item

        String userId = userItem.getObjectId();

        // The user's object id is passed to the listener as checked or unchecked, according to the
        // ListView's check state at this position.
        if (list.isItemChecked(position)) {
            mInteractionListener.onPreSelectedUserItemChecked(userId);
        } else {
            mInteractionListener.onPreSelectedUserItemUnchecked(userId);
        }
    }

    /**
     * This needs the views assigned in onCreateView. Showing the loading state also resets the
     * message text to the loading string.
     */
    private void setEmptyViewLoadingVisible(boolean isVisible) {
        if (isVisible) {
            mErrorMessageTextView.setText(R.string.loading);
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        } else {
            mLoadingView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    private void setErrorMessage(Exception exception) {
        if (exception == null)
            return;  // do nothing if it is a false alarm

        if (!isAdded())
            return;  // if fragment is not attached to activity

        String errorMessage;

        // An EmptyListException maps to the no-matches message, and every other exception maps to
        // the generic error message.
        if (exception instanceof EmptyListException) {
            errorMessage = getString(R.string.search_no_matches_found);
        } else {
            errorMessage = getString(R.string.unknown_error_message);
        }

        Log.i(TAG, errorMessage, exception);

        // Setting this makes getQuery return null, which ends any further staged loading.
        mCurrentState = STATE_ERROR;
        mErrorMessageTextView.setText(errorMessage);
        setEmptyViewLoadingVisible(false);
    }

}

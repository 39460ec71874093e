/*
 * Lists nearby users that the current user can pick as invitees, loading them from Parse in pages
 * once a device location has arrived. onCreate builds a LocationHelper whose callback stores the
 * fix on the current user and calls loadUsers, and onCreateView starts listening. loadUsers first
 * pages through followed users within the search radius. It then pages through all other users in
 * that radius, leaving out the current user, invited and pre-selected ids, and the friends already
 * shown. The query callback and the scroll listener share mCurrentState, mUserOffset, mIsLoading
 * and mIsQueryingFriends, and the scroll listener asks for further pages. Clicks on user rows
 * report check changes to the host activity through OnInviteesFragmentInteractionListener.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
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
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Activities containing this fragment MUST implement the
 * {@link OnInviteesFragmentInteractionListener} interface.
 */
public class InviteesOtherListFragment extends ListFragment {
    @SuppressWarnings("unused")
    private static final String TAG = InviteesOtherListFragment.class.getSimpleName();

    /**
     * Request codes given to startActivityForResult when the settings dialog opens location
     * settings, one for each kind of location error.
     */
    private static final int ENABLE_LOCATION_SERVICE_REQUEST_CODE = 0;
    private static final int ENABLE_GPS_REQUEST_CODE = 1;
    //InviteesUserQueryMode
    private static final int MODE_LOCATION = 0;
    private static final int MODE_QUERY = 1;
    private static final int MODE_LOCATION_AND_QUERY = 2;
    private static final int MODE_NOTHING = 3;

    /**
     * Radius in kilometres passed to whereWithinKilometers around the current location.
     */
    private final static int SEARCHING_RANGE_RADIUS_IN_KM = 4;
    /**
     * Accuracy limits in metres for the location callback: a fix at or under 100 m is returned at
     * once, a fix up to 1000 m only after the helper's short wait or at timeout, and worse fixes
     * are ignored.
     */
    private static final int PREFER_LOCATION_ACCURACY = 100;
    private static final int MIN_LOCATION_ACCURACY = 1000;


    private OnInviteesFragmentInteractionListener mInteractionListener;

    private UserItemArrayAdapter mUserItemAdapter;
    private ArrayList<UserItem> mUserItems;

    /**
     * Null until the first location result; getCurrentMode reads it, so no user query is built
     * before a fix arrives.
     */
    private ParseGeoPoint mCurrentParseLocation;

    /**
     * Taken from the fragment arguments and null when no arguments or no list were given; getQuery
     * checks both for null.
     */
    private ArrayList<String> mInvitedUserIds;
    private ArrayList<String> mPreSelectedUserIds;
    /**
     * Ids of friends found in the friends phase, kept so the others phase can leave them out of
     * its results.
     */
    private ArrayList<String> mNearbyFriendIds;

    private ParseUser mCurrentUser;
    private LocationHelper mLocationHelper;

    private View mEmptyView;
    private View mLoadingView;
    private View mLoadingFooter;
    private FrameLayout mLoadingFooterWrapper;
    private TextView mErrorMessageTextView;

    /**
     * One of the MODE_ constants, recomputed at the start of each loadUsers and read by
     * setErrorMessage to choose the message.
     */
    private int mCurrentMode;
    /**
     * Paging state from Constants (FIRST_LOAD, LOAD_MORE, NO_MORE or ERROR), moved along by the
     * query callback and by setErrorMessage.
     */
    private int mCurrentState;
    /**
     * Number of users already received in the current phase, used as the skip of the next query.
     */
    private int mUserOffset;
    /**
     * Set while a query is in flight, so scrolling and the location callback can't start a second
     * one.
     */
    private boolean mIsLoading;

    /**
     * True in the first phase (followed users), false in the second (everyone else nearby).
     */
    private boolean mIsQueryingFriends;


    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment InviteesOtherListFragment.
     */
    public static InviteesOtherListFragment newInstance(
            ArrayList<String> invitedUserIds, ArrayList<String> preSelectedUserIds) {

        // Both lists travel in the arguments bundle, which the framework keeps when it recreates
        // the fragment.
        InviteesOtherListFragment fragment = new InviteesOtherListFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("invitedUserIds", invitedUserIds);
        args.putStringArrayList("selectedUserIds", preSelectedUserIds);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Starting with mIsQueryingFriends true makes the first pages come from the friends phase.
     */
    public InviteesOtherListFragment() {
        mUserOffset = 0;
        mIsLoading = false;

        mIsQueryingFriends = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(null != args) {
            mInvitedUserIds = args.getStringArrayList("invitedUserIds");
            mPreSelectedUserIds = args.getStringArrayList("selectedUserIds");
        }
        mCurrentUser = ParseUser.getCurrentUser();
        mCurrentState = Constants.STATE_FIRST_LOAD;

        mUserItems = new ArrayList<>();
        mNearbyFriendIds = new ArrayList<>();
        // The adapter wraps mUserItems itself, so items appended to that list show after
        // notifyDataSetChanged.
        mUserItemAdapter = new UserItemArrayAdapter(getActivity(), R.layout.checkable_user_item, mUserItems);
        setListAdapter(mUserItemAdapter);

        // The helper is created here but started in onCreateView, and its callback uses views
        // found there, through setErrorMessage and loadUsers.
        mLocationHelper = new LocationHelper(getActivity(),
                new LocationHelper.LocationUpdateCallback(MIN_LOCATION_ACCURACY, PREFER_LOCATION_ACCURACY) {

                    @Override
                    public void onResult(Location location, LocationHelper.LocationException e) {
                        // Any location error goes to setErrorMessage, which sets STATE_ERROR, and
                        // no user query runs.
                        if (null != e) {
                            setErrorMessage(e);
                        } else {
                            mCurrentParseLocation =
                                    new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                            // The fix is saved in the user's location field, the same field that
                            // getQuery filters on.
                            mCurrentUser.put("location", mCurrentParseLocation);
                            mCurrentUser.saveEventually();

                            // Listening stops after the first accepted fix.
                            mLocationHelper.stopListenToLocationUpdate();
                            Log.i(TAG, "Location updated " + location.getLatitude() + ", " + location.getLongitude());
                            loadUsers();
                        }
                    }
                });
    }
    /**
     * Only MODE_LOCATION or MODE_NOTHING can come out of here, depending on whether a fix has
     * arrived.
     */
    private int getCurrentMode() {
        int mode = MODE_NOTHING;
        if(null != mCurrentParseLocation) {
            mode = MODE_LOCATION;
        }
        return mode;
    }

    /**
     * Does nothing while a query is running or when getQuery returns null, that is before a fix.
     * Otherwise it shows the loading views, fetches one page in the background, appends it and
     * moves the paging state on.
     */
    private void loadUsers() {
        if (!mIsLoading) {
            mCurrentMode = getCurrentMode();
            ParseQuery<ParseUser> query = getQuery();
            if (null != query) {
                mIsLoading = true;

                setEmptyViewLoadingVisible(true);
                // The loading item is added for the length of the query and removed first thing in
                // the callback.
                mLoadingFooterWrapper.addView(mLoadingFooter);

                query.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> parseUsers, ParseException e) {
                        // Results that arrive after the fragment has been detached are dropped
                        // without touching the views.
                        if(isAdded()) {
                            mLoadingFooterWrapper.removeAllViews();
                            if (null != e) {
                                // Each of these error codes only picks which toast is shown. Every
                                // error then goes through setErrorMessage, which sets STATE_ERROR
                                // and stops further paging.
                                switch (e.getCode()) {
                                    case ParseException.CONNECTION_FAILED:
                                    case ParseException.TIMEOUT:
                                        Toast.makeText(getActivity(),
                                                getText(R.string.check_network_connection_message),
                                                Toast.LENGTH_LONG
                                        ).show();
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
                                }
                                setErrorMessage(e);
                                mIsLoading = false;
                            } else {
                                int resultSize = parseUsers.size();

                                // Section titles are added only on a phase's first non-empty page.
                                // The others title is skipped while the list is still empty, so it
                                // appears only below a friends section.
                                if(mCurrentState == Constants.STATE_FIRST_LOAD
                                        && resultSize > 0) {
                                    if(mIsQueryingFriends) {
                                        String subTitle = getString(R.string.nearby_friends_sub_title);
                                        UserItemTitle subTitleItem = new UserItemTitle(subTitle);
                                        mUserItems.add(subTitleItem);
                                    } else {
                                        if(!mUserItems.isEmpty()) {
                                            String subTitle = getString(R.string.nearby_others_sub_title);
                                            UserItemTitle subTitleItem = new UserItemTitle(subTitle);
                                            mUserItems.add(subTitleItem);
                                        }
                                    }

                                }
                                // Each user becomes a CheckableUserItem; in the friends phase its
                                // id is also recorded so the others query can leave it out.
                                if (resultSize > 0) {
                                    for (ParseUser user : parseUsers) {
                                        mUserItems.add(new CheckableUserItem(user));
                                        if(mIsQueryingFriends) {
                                            mNearbyFriendIds.add(user.getObjectId());
                                        }
                                    }
                                    mUserItemAdapter.notifyDataSetChanged();
                                    // If USER_PER_PAGE is 20, two full pages leave the offset at
                                    // 40, which getQuery passes to setSkip.
                                    mUserOffset += resultSize;
                                }
                                // A page shorter than USER_PER_PAGE means nothing is left. For
                                // example, 20 results move FIRST_LOAD to LOAD_MORE, and 7 results
                                // move it to NO_MORE.
                                switch (mCurrentState) {
                                    case Constants.STATE_FIRST_LOAD:
                                        if (resultSize < Constants.USER_PER_PAGE) {
                                            mCurrentState = Constants.STATE_NO_MORE;
                                        } else {
                                            mCurrentState = Constants.STATE_LOAD_MORE;
                                        }
                                        break;
                                    case Constants.STATE_LOAD_MORE:
                                        if (resultSize < Constants.USER_PER_PAGE) {
                                            mCurrentState = Constants.STATE_NO_MORE;
                                        }
                                        break;
                                }
                                // When a phase runs out, the friends phase hands over to the
                                // others phase: state goes back to FIRST_LOAD, the offset to 0 and
                                // the flag flips, so the recursive loadUsers below starts the
                                // others query at once. An empty list is reported only after both
                                // phases.
                                if(mCurrentState == Constants.STATE_NO_MORE) {
                                    if(mIsQueryingFriends) {
                                        mCurrentState = Constants.STATE_FIRST_LOAD;
                                        mUserOffset = 0;
                                        mIsQueryingFriends = false;
                                    } else if(mUserItems.isEmpty()) {
                                        setErrorMessage(new EmptyListException());
                                    }
                                }
                                mIsLoading = false;
                                // This runs after mIsLoading is cleared, or the recursive call
                                // would return at once. The state stays FIRST_LOAD only after a
                                // friends-to-others switch, so this recurses at most once per
                                // phase change.
                                if(mCurrentState == Constants.STATE_FIRST_LOAD) {
                                    loadUsers();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the page query for the current phase; it stays null unless mCurrentMode is
     * MODE_LOCATION.
     */
    private ParseQuery<ParseUser> getQuery() {
        ParseQuery<ParseUser> query = null;
        switch (mCurrentMode) {
            /**
             * mCurrentParseLocation stays null until a location has been received;
             * mCurrentMode is then MODE_NOTHING and no query is built.
             * */
            case MODE_LOCATION:
                String currentUserId = mCurrentUser.getObjectId();
                if (mIsQueryingFriends) {
                    // The friends phase queries the followings relation, so only followed users
                    // can match; the others phase queries all users.
                    ParseRelation<ParseUser> relation = mCurrentUser.getRelation("followings");
                    query = relation.getQuery();
                } else {
                    query = ParseUser.getQuery();
                }
                query.whereWithinKilometers("location", mCurrentParseLocation,
                        SEARCHING_RANGE_RADIUS_IN_KM);
                // The exclusion list always holds the current user's own id. With two invited ids,
                // one pre-selected id and three nearby friends, the others query leaves out seven
                // ids.
                ArrayList<String> ignoreList = new ArrayList<>();
                ignoreList.add(currentUserId);

                if (null != mInvitedUserIds && !mInvitedUserIds.isEmpty()) {
                    ignoreList.addAll(mInvitedUserIds);
                }
                if (null != mPreSelectedUserIds && !mPreSelectedUserIds.isEmpty()) {
                    ignoreList.addAll(mPreSelectedUserIds);
                }
                if (!mIsQueryingFriends && !mNearbyFriendIds.isEmpty()) {
                    ignoreList.addAll(mNearbyFriendIds);
                }

                query.whereNotContainedIn("objectId", ignoreList);
                //eliminate empty profile because first name, last name must not null
                query.whereExists("lastName");
                query.whereExists("firstName");

                // Skip is set only from the second page of a phase on, because the offset goes
                // back to 0 when the phase switches.
                if (mUserOffset > 0) {
                    query.setSkip(mUserOffset);
                }
                query.setLimit(Constants.USER_PER_PAGE);
                break;
        }
        return query;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invitees_user_list, container, false);

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnScrollListener(mOnListScrollListener);
        mEmptyView = rootView.findViewById(R.id.emptyView);
        mLoadingView = rootView.findViewById(R.id.loadingView);
        mErrorMessageTextView = (TextView) rootView.findViewById(R.id.errorMessageTextView);
        // The loading state shows from the start, before any location or query.
        setEmptyViewLoadingVisible(true);

        // A FrameLayout wrapper is registered once as the list footer, and loadUsers puts the
        // loading item into it or clears it. The footer can then be shown and hidden without
        // removing the footer view.
        mLoadingFooterWrapper = new FrameLayout(getActivity());
        mLoadingFooter =  inflater.inflate(R.layout.list_loading_item, null, false);
        listView.addFooterView(mLoadingFooterWrapper);

        // Listening starts along with the view, and the first accepted fix triggers the first
        // loadUsers.
        mLocationHelper.listenToLocationUpdate();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops location updates and cancels both helper timers when the view goes away.
        mLocationHelper.stopListenToLocationUpdate();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes the host's type a precondition, so a host without the interface fails
            // at attach time.
            mInteractionListener = (OnInviteesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mInteractionListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        CheckableUserItem userItem;
        try {
            // Rows that are not CheckableUserItem are ignored.
            userItem = (CheckableUserItem) l.getItemAtPosition(position);
        } catch(ClassCastException e) { return; }
        if (null == userItem) {
            return; // the loading footer has no item
        }
        String userId = userItem.getObjectId();
        // The ListView's own checked state after the click decides between the checked and
        // unchecked listener calls.
        if(l.isItemChecked(position)) {
            mInteractionListener.onOtherUserItemChecked(userId);
        } else {
            mInteractionListener.onOtherUserItemUnChecked(userId);
        }
    }

    private final AbsListView.OnScrollListener mOnListScrollListener
            = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!mIsLoading && mCurrentState == Constants.STATE_LOAD_MORE) {
                // With USER_PER_PAGE at 20, 40 items and rows from 15 shown 7 at a time, 22 >= 20,
                // so the next page loads.
                int totalVisibleItem = firstVisibleItem + visibleItemCount;
                // This loads the next page when the last visible row is within a page of the end.
                // Only LOAD_MORE pages, so first-page loads, finished lists and errors never load
                // from scrolling.
                if (totalVisibleItem >= totalItemCount - Constants.USER_PER_PAGE ) {
                    loadUsers();
                }
            }
        }
    };

    /**
     * Switches between the loading view and the empty view that holds the message text; showing
     * loading also resets that text.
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
     * OK opens the system location settings and cancel just closes the dialog; the request code
     * tells which error opened it.
     */
    private void showDialogToShowLocationSetting(final int requestCode) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent locationSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(locationSettingIntent, requestCode);
            }
        });
        String requestMessage = "Please Enabled Location Service";
        dialogBuilder.setMessage(requestMessage);
        dialogBuilder.show();
    }

    private void setErrorMessage(Exception e) {
        // Ignored when e is null or the fragment is detached, because getString and the views need
        // an attached fragment.
        if(null != e && isAdded() ) {
            String errorMessage;
            // An empty result and a device with no location feature share the same messages,
            // chosen by mode.
            if (e instanceof EmptyListException
                    || e instanceof LocationHelper.NoLocationFeatureAvailableException) {
                if(mCurrentMode == MODE_LOCATION_AND_QUERY
                        || mCurrentMode == MODE_QUERY) {
                    errorMessage = getString(R.string.search_no_matches_found);
                } else if(mCurrentMode == MODE_LOCATION) {
                    errorMessage = getString(R.string.search_no_user_nearby);
                } else {
                    errorMessage = getString(R.string.search_no_matches_found);
                }
            } else if(e instanceof LocationHelper.NoAcceptableLocationAvailableException) {
                errorMessage = getString(R.string.search_no_acceptable_gps);
            } else if (e instanceof LocationHelper.NoLocationProviderEnabledException) {
                // These two location errors also offer to open location settings, besides setting
                // the message.
                showDialogToShowLocationSetting(
                        ENABLE_LOCATION_SERVICE_REQUEST_CODE
                );
                errorMessage = getString(R.string.search_no_detected_gps);
            } else if (e instanceof LocationHelper.GpsProviderDisabledException) {
                showDialogToShowLocationSetting(ENABLE_GPS_REQUEST_CODE);
                errorMessage = getString(R.string.search_enable_gps);
            } else {
                errorMessage = getString(R.string.unknown_error_message);
            }
            Log.i(TAG, errorMessage, e);
            // STATE_ERROR blocks both scroll paging and the phase-switch recursion.
            mCurrentState = Constants.STATE_ERROR;
            mErrorMessageTextView.setText(errorMessage);
            setEmptyViewLoadingVisible(false);
        }
    }
}

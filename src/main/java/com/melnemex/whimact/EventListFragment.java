/*
 * Shows the current user's invitations, ten at a time and sorted by invitation date, with each
 * invitation's event and the event's creator included. It leaves out invitations marked
 * hiddenFromList and events that started more than a configured number of hours ago. fetchNextPage
 * runs the shared query with a skip worked out from page and appends the results to the list
 * behind the adapter. A reload is clearList followed by fetchNextPage; this runs on first
 * creation, on a pull at the top of the list, and from refresh() when
 * MainActivity.refreshCurrentTab or forceRefresh is set. setLoading owns loadingFlag, which blocks
 * a new fetch while one is running, and switches among the loading, empty and error views.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventListFragment extends Fragment {

    /**
     * Static, so other code can make the next refresh() call reload even when
     * MainActivity.refreshCurrentTab is not set.
     */
    public static boolean forceRefresh = false;
    private ListView mListView=null;
    private EventArrayAdapter adapter;
    /**
     * Built once in onCreateView; fetchNextPage changes only its skip.
     */
    private ParseQuery<ParseObject> query;
    /**
     * Index of the next page to request; clearList resets it to 0 and fetchNextPage advances it
     * after each request it sends.
     */
    private int page = 0;
    private int itemPerPage = 10;
    private SwipeRefreshLayout mSwipeView;
    private List<ParseObject> mEventList;
    private View mEmptyView;
    private View mLoadingView;
    private View mErrorView;
    private TextView mCreateMessageTextView;
    private Button mNavigateToPublicEventListButton;
    private Button mNavigateToAddFriendsButton;
    private TextView mErrorMessageTextView;
    /**
     * Set by setLoading(true, ...) and cleared by setLoading(false, ...); while it is set,
     * fetchNextPage does nothing.
     */
    private boolean loadingFlag =false;

    public void refresh() {
        // Both flags are cleared after one reload, so later calls do nothing until something sets
        // a flag again.
        if (MainActivity.refreshCurrentTab || forceRefresh) {
            clearList();
            fetchNextPage();
            MainActivity.refreshCurrentTab = false;
            forceRefresh = false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Each time the menu is built, the list is reloaded if either flag asks for it.
        refresh();
        inflater.inflate(R.menu.main, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
        shareIntent.setType("text/plain");
        ShareActionProvider mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        mShareActionProvider.setShareIntent(shareIntent);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean success = true;
        switch (id) {
            case R.id.action_settings:
                navigateToSetting();
                break;
            case R.id.action_initiate:
                Intent intent = new Intent(getActivity(), EventCreateActivity.class);
                // Request code 0 is matched in onActivityResult below.
                startActivityForResult(intent, 0);
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }

    /**
     * Called when the event creation activity returns; passes the new event id to MainActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String eventId = data.getStringExtra("eventId");
            ((MainActivity)getActivity()).onEventCreated(eventId);

        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call the fragment's share, settings and create items would not be added to
        // the activity's menu.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_event_list, container, false);
        View swipeEmptyView = rootView.findViewById(android.R.id.empty);
        mEmptyView=rootView.findViewById(R.id.emptyView);
        mErrorView=rootView.findViewById(R.id.errorView);
        mLoadingView=rootView.findViewById(R.id.loadingView);
        mNavigateToPublicEventListButton=(Button)rootView.findViewById(R.id.navigateToPublicEventListButton);
        mNavigateToAddFriendsButton=(Button)rootView.findViewById(R.id.navigateToAddFriendsButton);
        mErrorMessageTextView=(TextView)rootView.findViewById(R.id.errorMessageTextView);
        mCreateMessageTextView=(TextView)rootView.findViewById(R.id.createMessageTextView);
        mSwipeView = (SwipeRefreshLayout) rootView.findViewById(R.id.EventSwipeContainer);
        mSwipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // When the first visible row is not row 0, the swipe is cancelled instead of
                // reloading. setLoading(false, mEmptyView) also clears loadingFlag and hides the
                // loading view.
                if(mListView.getFirstVisiblePosition()!=0){
                    setLoading(false,mEmptyView);
                    mSwipeView.setRefreshing(false);
                }else {
                    clearList();
                    fetchNextPage();
                }
            }
        });
        mSwipeView.setColorSchemeResources(R.color.apptheme_color,
                R.color.light_yellow,
                R.color.apptheme_color,
                R.color.light_yellow);

        mListView = (ListView) rootView.findViewById(R.id.listview);
        mListView.setEmptyView(swipeEmptyView);

        // The adapter wraps this same list, so adding to or clearing it and then calling
        // notifyDataSetChanged updates the rows.
        mEventList = new ArrayList();
        adapter = new EventArrayAdapter(getActivity(), mEventList);
        mListView.setAdapter(adapter);

        mNavigateToPublicEventListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToPublicEventList();
            }
        });
        mNavigateToAddFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToAddFriends();
            }
        });

        query=ParseQuery.getQuery("Invitation");
        query.include("event");
        query.include("event.createdBy");
        // The limit works with setSkip(page * itemPerPage) in fetchNextPage; page 2 skips 20 rows
        // and returns rows 21 to 30.
        query.setLimit(itemPerPage);
        query.orderByAscending("date");
        // Not-equal-to-true keeps invitations whose flag is false or missing.
        query.whereNotEqualTo("hiddenFromList", true);
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        Resources res = getResources();
        Calendar cal = Calendar.getInstance();
        // The cutoff is now minus the configured hours. If the resource is 3 and it is 18:00,
        // events starting after 15:00 are kept, so an event that began up to three hours ago still
        // shows.
        cal.add(Calendar.HOUR_OF_DAY, -res.getInteger(R.integer.event_display_hour_after_start));
        ParseQuery<ParseObject> eventQuery = ParseQuery.getQuery("Event");
        eventQuery.whereGreaterThan("date", cal.getTime());
        // Keeps only invitations whose event pointer matches the date-filtered event query.
        query.whereMatchesQuery("event", eventQuery) ;

        mListView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is only enabled while the list is scrolled to the very top.
                int top = (mListView == null || mListView.getChildCount() == 0) ?
                        0 : mListView.getChildAt(0).getTop();

                // top is also 0 when the list has no rows, so an empty list can still be pulled to
                // refresh.
                mSwipeView.setEnabled(top == 0);
            }
        });

        setFont();
        // Fetches only on first creation; when state is restored, nothing is fetched here.
        if(savedInstanceState==null){
            clearList();
            fetchNextPage();
            setLoading(true,null);
        }

        return rootView;
    }

    private void fetchNextPage(){
        if(!loadingFlag){
            setLoading(true,null);
            mSwipeView.setRefreshing(true);
            // The skip uses page as it stands now; page is increased right after the request is
            // sent.
            query.setSkip(page * itemPerPage);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> invitedEventList, ParseException e) {
                    // The swipe spinner stops whatever the outcome.
                    mSwipeView.setRefreshing(false);
                    if (e != null) {
                        // The error view is shown and loadingFlag is cleared before the isAdded
                        // check, so these run even after the fragment is detached.
                        setLoading(false,mErrorView);
                        e.printStackTrace();
                        // The screen may have been left while the page loaded.
                        if (!isAdded()) {
                            return;
                        }
                        switch (e.getCode()) {
                            case ParseException.CONNECTION_FAILED:
                            case ParseException.TIMEOUT:
                                Toast.makeText(getActivity(), R.string.check_network_connection_message , Toast.LENGTH_LONG).show();
                                mErrorMessageTextView.setText(R.string.check_network_connection_message);
                                break;
                            case ParseException.COMMAND_UNAVAILABLE:
                                Toast.makeText(getActivity(), R.string.network_unstable_message, Toast.LENGTH_LONG).show();
                                mErrorMessageTextView.setText(R.string.network_unstable_message);
                                break;
                            default:
                                Toast.makeText(getActivity(), R.string.unknown_error_message, Toast.LENGTH_LONG).show();
                                mErrorMessageTextView.setText(R.string.unknown_error_message);
                        }
                    } else {
                        Log.i("Event list", invitedEventList.toString());
                        setLoading(false,mEmptyView);
                        // Results are appended; a reload relies on clearList having emptied the
                        // list beforehand.
                        mEventList.addAll(invitedEventList);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            // page advances once the request is sent, whatever its outcome; only clearList sets it
            // back to 0.
            page++;
        }

    }

    /**
     * When isLoading is true the view argument is ignored and may be null. When it is false the
     * view must be non-null; it is made visible while the empty and error views keep whatever
     * visibility they already had.
     */
    private void setLoading(boolean isLoading,View view){
        if(isLoading){
            loadingFlag=true;
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.GONE);
        }else {
            loadingFlag=false;
            mLoadingView.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void setFont(){
        // The font is loaded from the app's assets each time onCreateView runs.
        Typeface robotoTypeface = Typeface.createFromAsset(getActivity().getAssets(),"fonts/roboto.ttf");
        mCreateMessageTextView.setTypeface(robotoTypeface);
        mErrorMessageTextView.setTypeface(robotoTypeface);
        mNavigateToPublicEventListButton.setTypeface(robotoTypeface);
        mNavigateToAddFriendsButton.setTypeface(robotoTypeface);
    }

    private void clearList(){
        // With page back at 0, the next fetch skips no rows and starts from the first page.
        page=0;
        mEventList.clear();
        adapter.notifyDataSetChanged();
    }

    private void navigateToSetting() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

    // Opens the system share sheet with the app's share text.
    private void navigateToPublicEventList() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
        intent.setType("text/plain");
        startActivity(intent);

    }

    private void navigateToAddFriends() {

        Intent intent = new Intent(getActivity(),AddFollowingsByContactActivity.class);
        startActivity(intent);
    }

}

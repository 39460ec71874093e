/*
 * Shows the current user's past joined events in a swipe-to-refresh list backed by
 * PastEventQueryAdapter. onCreateView builds the views and creates the adapter with autoload. It
 * adds a load listener that toggles the loading and empty views and shows a toast on errors, and a
 * scroll listener that enables the swipe only at the top and asks for the next page at the end of
 * the list. The swipe handler and refresh both reset preLast, clear the adapter and reload;
 * refresh does so only when MainActivity.refreshCurrentTab or forceRefresh is set. The menu offers
 * sharing, event creation and settings, and a newly created event is handed to MainActivity.
 */
package com.melnemex.whimact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseQueryAdapter;

import java.util.List;

public class PastEventListFragment extends Fragment {

    /**
     * A static flag, so any code can ask for the next refresh to reload. refresh clears it after
     * use.
     */
    public static boolean forceRefresh = false;
    private View mSwipeEmptyView;
    private ParseQueryAdapter mAdapter;
    private SwipeRefreshLayout mSwipeView;
    private ListView mListView;
    private View mEmptyView;
    /**
     * The list length at which loadNextPage was last triggered, so each length triggers at most
     * one page load. A reload starts it from 0 again.
     */
    private int preLast;
    private View mRootView;
    private View mLoadingView;

    /**
     * Each time the menu is built, refresh runs first, so a pending refresh flag is acted on here.
     * refresh uses mAdapter, which onCreateView creates.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        refresh();

        inflater.inflate(R.menu.main, menu);
        MenuItem item = menu.findItem(R.id.action_share);

        // Share intent for the share action
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_content));
        intent.setType("text/plain");

        // The cast needs the share item's action provider to be a ShareActionProvider.
        ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
        shareActionProvider.setShareIntent(intent);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            // Request code 0 is the one onActivityResult checks.
            case R.id.action_initiate:
                Intent intent = new Intent(getActivity(), EventCreateActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.action_settings:
                navigateToSetting();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful create with request 0 is handled. The cast needs the host activity to
        // be MainActivity, which receives the new event's id.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String eventId = data.getStringExtra("eventId");
            ((MainActivity) getActivity()).onEventCreated(eventId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        //inflate parent
        mRootView = inflater.inflate(R.layout.fragment_past_event_list, container, false);

        mListView = (ListView) mRootView.findViewById(android.R.id.list);
        mSwipeEmptyView = mRootView.findViewById(android.R.id.empty);
        mLoadingView = mRootView.findViewById(R.id.loadingView);
        mEmptyView = mRootView.findViewById(R.id.emptyView);
        // The list shows mSwipeEmptyView whenever the adapter has no rows.
        mListView.setEmptyView(mSwipeEmptyView);

        mSwipeView = (SwipeRefreshLayout) mRootView.findViewById(R.id.EventSwipeContainer);
        mSwipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads only when the first row is at the top. Otherwise it stops the spinner
                // that the swipe gesture started.
                if (mListView.getFirstVisiblePosition() == 0) {
                    // Resetting preLast lets the end of the new first page start loadNextPage
                    // again.
                    preLast = 0;
                    mAdapter.clear();
                    mAdapter.loadObjects();
                } else {
                    mSwipeView.setRefreshing(false);
                }
            }
        });

        mSwipeView.setColorSchemeResources(
                R.color.apptheme_color,
                R.color.light_yellow,
                R.color.apptheme_color,
                R.color.light_yellow);

        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto.ttf");
        mAdapter = new PastEventQueryAdapter(getActivity(), getResources(), font);
        mAdapter.setAutoload(true); // Loads the query on adapter initialization

        // Update the loading and empty views as the query loads
        mAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener() {
            @Override
            public void onLoading() {

                // Show loading circle
                mLoadingView.setVisibility(View.VISIBLE);
                mSwipeView.setRefreshing(true);
                mEmptyView.setVisibility(View.GONE);
            }

            @Override
            public void onLoaded(List list, Exception e) {

                // Hide loading circle
                mLoadingView.setVisibility(View.GONE);
                mSwipeView.setRefreshing(false);
                mEmptyView.setVisibility(View.VISIBLE);

                if (e != null) {
                    // The cast needs every load error to be a ParseException.
                    com.parse.ParseException parseException = (com.parse.ParseException) e;
                    parseException.printStackTrace();
                    // The screen may have been left while the page loaded.
                    if (!isAdded()) {
                        return;
                    }
                    switch (parseException.getCode()) {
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
                        case ParseException.OTHER_CAUSE:
                        default:
                            Toast.makeText(getActivity(),
                                    getText(R.string.unknown_error_message),
                                    Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
        });

        mListView.setAdapter(mAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {

                // The top offset of the first row in pixels, or 0 when nothing is shown. Example:
                // a list scrolled by 30 px gives -30, and the swipe is disabled until it is back
                // at 0.
                int topRowVerticalPosition =
                        (mListView == null || mListView.getChildCount() == 0) ?
                                0 : mListView.getChildAt(0).getTop();
                mSwipeView.setEnabled(topRowVerticalPosition == 0);

                final int lastItem = firstVisibleItem + visibleItemCount;

                // Example: first 5 and 5 visible give 10 of 10. If preLast is not 10, it becomes
                // 10 and one next page is asked for. Later scroll events at length 10 do nothing
                // until the list grows.
                if (lastItem == totalItemCount) {
                    if (totalItemCount == 0) {
                        return;
                    }

                    if (preLast != lastItem) { //to avoid multiple calls for last item
                        preLast = lastItem;
                        //load more data here
                        mAdapter.loadNextPage();
                    }
                }
            }
        });

        return mRootView;
    }

    private void navigateToSetting() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);
    }

     /**
      * Does nothing unless one of the two flags is set. Both flags are cleared after the reload,
      * so each request is used once. mAdapter must already exist.
      */
     public void refresh() {
         if (MainActivity.refreshCurrentTab || forceRefresh) {
             preLast = 0;
             mAdapter.clear();
             mAdapter.loadObjects();
             MainActivity.refreshCurrentTab = false;
             forceRefresh = false;
         }
     }
}

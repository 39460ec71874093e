/*
 * Runs the main screen: a TabHost with three icon-only tabs kept in step with a ViewPager. The
 * pager holds the event list, past event list and friend list fragments in that order, so a tab
 * index and a page index are the same number. Choosing a tab moves the pager without animation,
 * and scrolling the pager selects the matching tab; both paths restyle the tabs through
 * onTabChanged so that only the current tab is black. On create it also asks for a coarse,
 * low-power location fix and saves it to the current Parse user. Two public static fields let
 * other code request a tab switch or a menu refresh at the next fragment resume.
 */
package com.melnemex.whimact;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Criteria;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.TabHost;

import com.parse.LocationCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements TabHost.OnTabChangeListener,
        ViewPager.OnPageChangeListener {

    /**
     * These constants are used as both tab and page indices, so they must match the order of the
     * tabs in initialiseTabHost and of the fragments in getFragments.
     */
    public static final int TAB_EVENT_LIST = 0;
    public static final int TAB_PAST_EVENT_LIST = 1;
    public static final int TAB_FRIEND_LIST = 2;

    private static final String CLASS_NAME = MainActivity.class.getSimpleName();
    private static final String TAB_EVENT_LIST_TAG = "tabEventList";
    private static final String TAB_PAST_EVENT_LIST_TAG = "tabPastEventList";
    private static final String TAB_FRIEND_LIST_TAG = "tabFriendList";
    /**
     * With three pages and a limit of 4 pages on each side, every page stays in memory once
     * created, so switching tabs never rebuilds a fragment.
     */
    private static final int FRAGMENTS_TO_KEEP_IN_MEMORY = 4;
    /**
     * Timeout in milliseconds for the background location request.
     */
    public static final int UPDATE_LOCATION_TIMEOUT = 5000;
    public static final int EVENT_DETAIL = 0;
    /**
     * -1 means no switch is pending. onResumeFragments applies any other value once and then
     * resets it to -1. Because the field is static, it can be set before this activity resumes.
     */
    public static int changeCurrentTab = -1;
    /**
     * Set to true when event detail returns RESULT_OK; while it is true, every onResumeFragments
     * invalidates the options menu.
     */
    public static boolean refreshCurrentTab = false;

    private TabHost mTabHost;
    private ViewPager mViewPager;
    ViewPagerAdapter pageAdapter;

    /**
     * Adds a tab whose content is supplied by a placeholder {@link TabFactory}.
     */
    private static void AddTab(MainActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec) {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }

    @Override
    public void onBackPressed() {
        // Back on any tab except the event list first returns to the event list; only from the
        // event list does it leave the activity.
        int position = mTabHost.getCurrentTab();

        if (position != TAB_EVENT_LIST) {
            mTabHost.setCurrentTab(TAB_EVENT_LIST);
        } else {
            super.onBackPressed();
        }
    }

    private void updateCurrentLocationInBackground() {
        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        // Errors are only logged. A null point or no logged-in user skips the save. saveEventually
        // queues the save so it can finish later if the device is offline.
        ParseGeoPoint.getCurrentLocationInBackground(UPDATE_LOCATION_TIMEOUT, criteria, new LocationCallback() {
            @Override
            public void done(ParseGeoPoint parseGeoPoint, ParseException e) {
                if (e != null) {
                    Log.e(CLASS_NAME, "Location update error", e);
                } else {
                    ParseUser currentUser = ParseUser.getCurrentUser();
                    if (parseGeoPoint != null && currentUser != null) {
                        currentUser.put("location", parseGeoPoint);
                        currentUser.saveEventually();
                        Log.i(CLASS_NAME, "Location updated: " + parseGeoPoint.getLatitude()
                                + ", " + parseGeoPoint.getLongitude());
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The location request starts before the views are set up, which is fine because its
        // callback never touches views.
        updateCurrentLocationInBackground();

        this.mViewPager = (ViewPager) findViewById(R.id.viewPager);

        initialiseTabHost();

        List<Fragment> fragments = getFragments();
        this.pageAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
        this.mViewPager.setAdapter(pageAdapter);
        mViewPager.setOffscreenPageLimit(FRAGMENTS_TO_KEEP_IN_MEMORY);
        mViewPager.setOnPageChangeListener(this);
    }

    private void initialiseTabHost() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added when the TabHost is looked up by id rather than
        // provided by a TabActivity.
        mTabHost.setup();

        Resources resources = getResources();

        // Each tab gets an empty label and only an icon.
        AddTab(this, this.mTabHost,
                this.mTabHost.newTabSpec(TAB_EVENT_LIST_TAG)
                        .setIndicator("", resources.getDrawable(R.drawable.tab_home)));
        AddTab(this, this.mTabHost,
                this.mTabHost.newTabSpec(TAB_PAST_EVENT_LIST_TAG)
                        .setIndicator("", resources.getDrawable(R.drawable.tab_history)));
        AddTab(this, this.mTabHost,
                this.mTabHost.newTabSpec(TAB_FRIEND_LIST_TAG)
                        .setIndicator("", resources.getDrawable(R.drawable.tab_friend_list)));


        for(int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
            // unfocused tabs - set transparent background colour
            mTabHost.getTabWidget().getChildTabViewAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        // first tab is always focused on entry into the app
        mTabHost.getTabWidget().getChildTabViewAt(0).setBackgroundColor(getResources().getColor(android.R.color.black));

        mTabHost.setOnTabChangedListener(this);
    }

    @Override
    public void onTabChanged(String tag) {
        int pos = mTabHost.getCurrentTab();
        // Passing false jumps straight to the page without a smooth scroll animation.
        mViewPager.setCurrentItem(pos, false);
        // responsible for setting the tab colours to show which tab is currently focused
        for(int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
            // unfocused tabs - set transparent background colour
            mTabHost.getTabWidget().getChildTabViewAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        // newly focused tab
        mTabHost.getTabWidget().getChildTabViewAt(pos).setBackgroundColor(getResources().getColor(android.R.color.black));

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Uses the pager's current item rather than the position argument, so the tab follows the
        // page the pager treats as selected, not the page that is partly in view during a drag.
        int pos = this.mViewPager.getCurrentItem();
        this.mTabHost.setCurrentTab(pos);
    }

    @Override
    public void onPageSelected(int position) {
        setTitle(getTitleFromPosition(position));
    }

    /**
     * Any position outside the three tab constants falls back to the app name, which the event
     * list tab also uses.
     */
    public String getTitleFromPosition(int position) {
        String title;

        switch (position) {
            case TAB_EVENT_LIST:
                title = getString(R.string.app_name);
                break;
            case TAB_PAST_EVENT_LIST:
                title = getString(R.string.title_activity_past_event_list);
                break;
            case TAB_FRIEND_LIST:
                title = getString(R.string.title_fragment_friend_list);
                break;
            default:
                title = getString(R.string.app_name);
        }

        return title;
    }

    /**
     * Sets the static refresh flag on EventListFragment, switches to the event list tab and opens
     * the detail screen with request code EVENT_DETAIL, so a RESULT_OK return sets
     * refreshCurrentTab.
     */
    public void onEventCreated(String eventId) {
        EventListFragment.forceRefresh = true;
        mTabHost.setCurrentTab(TAB_EVENT_LIST);

        Intent intent = new Intent(this, EventDetailActivity.class);
        intent.putExtra("eventId", eventId);
        startActivityForResult(intent, EVENT_DETAIL);
    }

    private List<Fragment> getFragments() {
        List<Fragment> fList = new ArrayList<>();

        EventListFragment eventListFragment = new EventListFragment();
        PastEventListFragment pastEventListFragment = new PastEventListFragment();
        FriendListFragment friendListFragment = new FriendListFragment();

        fList.add(eventListFragment);
        fList.add(pastEventListFragment);
        fList.add(friendListFragment);

        return fList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes, and cancelled results, are ignored apart from the super call.
        if (requestCode == EVENT_DETAIL && resultCode == RESULT_OK) {
            refreshCurrentTab = true;
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // A pending tab switch is applied here, after the fragments have resumed, so that the
        // pager and tab listeners are in place.
        if (changeCurrentTab != -1) {
            mTabHost.setCurrentTab(changeCurrentTab);
            changeCurrentTab = -1;
        }

        if (refreshCurrentTab) {
            invalidateOptionsMenu();
        }
    }
}

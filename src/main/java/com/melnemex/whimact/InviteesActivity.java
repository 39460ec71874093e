/*
 * Lets the user choose people to invite from up to three tabbed pages, then hands the combined
 * choice back to the caller. onCreate reads the invited and pre-selected id lists from the intent
 * before it builds the tabs and the pages, because both depend on those lists. A TabHost and a
 * ViewPager are kept in step in both directions, so tab i always shows page i. The list fragments
 * report each check and uncheck through the interaction listener into three id lists, and those
 * lists drive whether Done is enabled. Leaving by Up, Done or Back stores all three lists as the
 * activity result.
 */
package com.melnemex.whimact;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class InviteesActivity extends FragmentActivity implements
        TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener,
        OnInviteesFragmentInteractionListener {

    ViewPagerAdapter pageAdapter;
    private TabHost mTabHost;
    private ViewPager mViewPager;
    private MenuItem mDoneButton;
    /**
     * Ids from the "invitedUserIds" extra, passed unchanged to every page; stays null if the
     * intent has no extras.
     */
    private ArrayList<String> mInvitedUserIds;
    /**
     * Ids from the "selectedUserIds" extra as received; the activity never modifies this list.
     */
    private ArrayList<String> mPreSelectedUserIds;
    private ArrayList<String> mSelectedFriendUserIds;
    private ArrayList<String> mSelectedOtherUserIds;
    /**
     * Starts as a copy of the pre-selected ids; pre-selected check and uncheck callbacks add to or
     * remove from it, and all of it is returned.
     */
    private ArrayList<String> mChangedPreSelectedUserIds;
    private static final String TAB_INVITEES_FRIENDS_TAG = "tabInviteesFriends";
    private static final String TAB_INVITEES_OTHERS_TAG = "tabInviteesOthers";
    /**
     * There are at most three pages, so with this limit every page stays alive, and its loaded
     * rows and checks survive switching tabs.
     */
    private static final int FRAGMENTS_TO_KEEP_IN_MEMORY = 3;

    /**
     * Add a {@link android.widget.TabHost.TabSpec} to the {@link android.widget.TabHost}.
     */
    private static void AddTab(InviteesActivity activity, TabHost tabHost,
                               TabHost.TabSpec tabSpec) {
        // Each tab gets its content from a TabFactory built on this activity; the user lists
        // themselves live in the ViewPager pages.
        tabSpec.setContent(new TabFactory(activity));
        tabHost.addTab(tabSpec);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.invitees, menu);
        // Kept so the check callbacks below can enable or disable Done.
        mDoneButton = menu.findItem(R.id.action_done);
        // Done is enabled when any of the three lists holds an id. Because the pre-selected ids
        // are copied into mChangedPreSelectedUserIds, opening with pre-selected users enables Done
        // at once.
        if (!mSelectedFriendUserIds.isEmpty() || !mSelectedOtherUserIds.isEmpty() || mChangedPreSelectedUserIds.isEmpty() == false) {
            mDoneButton.setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
            // Up and Done both store the result and then close the screen.
            case R.id.action_done:
                returnSelectedUsers();
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back also stores RESULT_OK, so every exit path shown returns the current selection.
        returnSelectedUsers();
        super.onBackPressed();
    }

    private void returnSelectedUsers() {
        // The action is null; the intent only carries the extra below.
        Intent resultIntent = new Intent((String) null);
        ArrayList<String> selectUserIds = new ArrayList<String>();
        selectUserIds.addAll(mSelectedFriendUserIds);
        selectUserIds.addAll(mSelectedOtherUserIds);
        // The order is friends, then nearby users, then the pre-selected ids as changed by the
        // callbacks. No duplicates are removed.
        selectUserIds.addAll(mChangedPreSelectedUserIds);
        resultIntent.putStringArrayListExtra("selectedUserIds", selectUserIds);
        setResult(Activity.RESULT_OK, resultIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitees);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The lists are created before parseIntent, which copies pre-selected ids into
        // mChangedPreSelectedUserIds.
        mSelectedFriendUserIds = new ArrayList<String>();
        mSelectedOtherUserIds = new ArrayList<String>();
        mChangedPreSelectedUserIds = new ArrayList<String>();

        // This must run before initialiseTabHost and getFragments, because both read the invited
        // and pre-selected lists.
        parseIntent(getIntent());

        initialiseTabHost();
        List<Fragment> fragments = getFragments();
        pageAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(pageAdapter);
        mViewPager.setOffscreenPageLimit(FRAGMENTS_TO_KEEP_IN_MEMORY);
        // Paging moves the tab, and onTabChanged moves the page back to match.
        mViewPager.setOnPageChangeListener(this);
    }

    private void parseIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mInvitedUserIds = extras.getStringArrayList("invitedUserIds");
                // A missing extra becomes an empty list, so later code only has to handle the
                // no-extras case, where the field stays null.
                if (mInvitedUserIds == null){
                    mInvitedUserIds = new ArrayList<String>();
                }
                mPreSelectedUserIds = extras.getStringArrayList("selectedUserIds");
                if (mPreSelectedUserIds == null) {
                    mPreSelectedUserIds = new ArrayList<String>();
                } else if (!mPreSelectedUserIds.isEmpty()) {
                    mChangedPreSelectedUserIds.addAll(mPreSelectedUserIds);
                }
            }
            return;
        }
    }

    /**
     * Initialise TabHost
     */
    private void initialiseTabHost() {
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        // The label of the optional first tab depends on the lists. For example, with both lists
        // non-empty it reads "Chosen"; with only pre-selected ids it reads "Selected". With
        // neither list, no tab is added and Friends becomes tab 0.
        boolean hasPreSelectedUser = mPreSelectedUserIds != null && !mPreSelectedUserIds.isEmpty();
        boolean hasInvitedUser = mInvitedUserIds != null && !mInvitedUserIds.isEmpty();
        if(hasPreSelectedUser && hasInvitedUser){
            AddTab(this, mTabHost, mTabHost.newTabSpec(TAB_INVITEES_FRIENDS_TAG).setIndicator("Chosen"));
        } else if(hasPreSelectedUser){
            AddTab(this, mTabHost, mTabHost.newTabSpec(TAB_INVITEES_FRIENDS_TAG).setIndicator("Selected"));
        } else if (hasInvitedUser) {
            AddTab(this, mTabHost, mTabHost.newTabSpec(TAB_INVITEES_FRIENDS_TAG).setIndicator("Invited"));
        }
        AddTab(this, mTabHost, mTabHost.newTabSpec(TAB_INVITEES_FRIENDS_TAG).setIndicator("Friends"));

        AddTab(this, mTabHost, mTabHost.newTabSpec(TAB_INVITEES_OTHERS_TAG).setIndicator("Nearby"));

        // Tab backgrounds are cleared so that only the text colour marks the selected tab.
        int count = mTabHost.getTabWidget().getTabCount();
        for (int i = 0; i < count; i++) {
            mTabHost.getTabWidget().getChildTabViewAt(i)
                    .setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        // the first tab should have a different text color
        changeTabTextColor(0);
        // The listener is registered last because onTabChanged uses mViewPager, which onCreate
        // assigns only after this method returns.
        mTabHost.setOnTabChangedListener(this);
    }

    @Override
    public void onTabChanged(String tabId) {
        int pos = mTabHost.getCurrentTab();
        // The switch is not animated. The tab index works as the page index because getFragments
        // adds the optional first page under the same condition as the optional first tab.
        mViewPager.setCurrentItem(pos, false);
        changeTabTextColor(pos);
    }

    private void changeTabTextColor(final int pos) {
        // set all tabs to be grey, then the selected one to be orange
        int count = mTabHost.getTabWidget().getTabCount();
        for (int i = 0; i < count; i++) {
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i)
                    .findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.grey));

        }
        TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(pos)
                .findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.orange));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // This uses the pager's current item rather than the scrolled position, so the tab follows
        // the page the pager considers selected during a drag.
        int pos = mViewPager.getCurrentItem();
        mTabHost.setCurrentTab(pos);
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * @return fragments to show in the tabs
     */
    private List<Fragment> getFragments() {

        List<Fragment> fragments = new ArrayList<Fragment>();

        // This is the same condition that adds the optional first tab in initialiseTabHost; both
        // must stay equal or tabs and pages shift out of step.
        if (mPreSelectedUserIds != null && !mPreSelectedUserIds.isEmpty() || mInvitedUserIds != null && !mInvitedUserIds.isEmpty()) {
            InviteesInvitedAndPreSelectedListFragment inviteesInvitedAndPreSelectedListFragment = InviteesInvitedAndPreSelectedListFragment.newInstance(
                    mInvitedUserIds, mPreSelectedUserIds);

            fragments.add(inviteesInvitedAndPreSelectedListFragment);
        }

        // Every page receives the same two lists, which it may use to leave out users already
        // shown elsewhere.
        InviteesFriendListFragment inviteesFriendListFragment = InviteesFriendListFragment.newInstance(
                mInvitedUserIds, mPreSelectedUserIds);

        fragments.add(inviteesFriendListFragment);

        InviteesOtherListFragment inviteesOtherListFragment = InviteesOtherListFragment.newInstance(
                mInvitedUserIds, mPreSelectedUserIds);

        fragments.add(inviteesOtherListFragment);

        return fragments;
    }

    @Override
    public void onFriendUserItemChecked(String userId) {
        // Ids are appended without a duplicate check; each uncheck removes one occurrence.
        mSelectedFriendUserIds.add(userId);
        mDoneButton.setEnabled(true);
    }

    @Override
    public void onFriendUserItemUnchecked(String userId) {
        mSelectedFriendUserIds.remove(userId);
        // Done is disabled only when all three lists are empty, the same rule onCreateOptionsMenu
        // applies when enabling it.
        if (mSelectedFriendUserIds.isEmpty() && mSelectedOtherUserIds.isEmpty() && mChangedPreSelectedUserIds.isEmpty()) {
            mDoneButton.setEnabled(false);
        }
    }

    @Override
    public void onOtherUserItemChecked(String userId) {
        mSelectedOtherUserIds.add(userId);
        mDoneButton.setEnabled(true);
    }

    @Override
    public void onOtherUserItemUnChecked(String userId) {
        mSelectedOtherUserIds.remove(userId);
        if (mSelectedFriendUserIds.isEmpty() && mSelectedOtherUserIds.isEmpty() && mChangedPreSelectedUserIds.isEmpty()) {
            mDoneButton.setEnabled(false);
        }
    }

    @Override
    public void onPreSelectedUserItemChecked(String userId) {
        // A pre-selected user who was unchecked and is checked again goes back into the returned
        // list.
        mChangedPreSelectedUserIds.add(userId);
        mDoneButton.setEnabled(true);
    }

    @Override
    public void onPreSelectedUserItemUnchecked(String userId) {
        mChangedPreSelectedUserIds.remove(userId);
        if (mSelectedFriendUserIds.isEmpty() && mSelectedOtherUserIds.isEmpty() && mChangedPreSelectedUserIds.isEmpty()) {
            mDoneButton.setEnabled(false);
        }
    }
}

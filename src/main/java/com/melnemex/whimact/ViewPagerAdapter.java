/*
 * FragmentPagerAdapter whose pages and count come straight from the list it was given.
 */
package com.melnemex.whimact;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments; page positions are the list's indexes.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * The list is kept as passed, not copied, and is read on every call.
     */
    private List<Fragment> mFragments;

    public ViewPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list makes List.get throw IndexOutOfBoundsException.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}

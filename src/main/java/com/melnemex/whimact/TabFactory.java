/*
 * Supplies TabHost with an empty view for every tag, so the tabs act only as headers.
 */
package com.melnemex.whimact;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Gives each tab an empty placeholder view: the ViewPager below the tabs shows the content.
 */
public class TabFactory implements TabHost.TabContentFactory {
    private final Context mContext;

    public TabFactory(Context context) {
        mContext = context;
    }

    @Override
    public View createTabContent(String tag) {
        View view = new View(mContext);
        // Zero minimum sizes keep the placeholder from taking space above the pager.
        view.setMinimumWidth(0);
        view.setMinimumHeight(0);
        return view;
    }
}

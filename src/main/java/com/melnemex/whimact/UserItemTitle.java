/*
 * Header entry holding only a title string, read through getTitle; its getObjectId always returns
 * null.
 */
package com.melnemex.whimact;

public class UserItemTitle implements UserItem {
    private String mTitle;

    public UserItemTitle(String title) {
        mTitle = title;
    }

    @Override
    public String getObjectId() {
        return null;
    }
    
    public String getTitle() {
        return mTitle;
    }
}

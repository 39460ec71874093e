/*
 * Copies a ParseUser's id, full name, status and avatar URL once, in the constructor, into final
 * fields, so later changes to that user do not show in this item.
 */
package com.melnemex.whimact;

import com.parse.ParseFile;
import com.parse.ParseUser;

public class NonCheckableUserItem implements UserItem {

    private final String mObjectId;
    private final String mDisplayName;
    private final String mProfilePicUrl;
    private final String mStatus;

    public NonCheckableUserItem(ParseUser parseUser) {
        mObjectId = parseUser.getObjectId();
        mDisplayName = parseUser.getString("firstName") + " " + parseUser.getString("lastName");
        mStatus = parseUser.getString("status");
        ParseFile profilePicImage = parseUser.getParseFile("avatar");

        // Without an avatar file the URL stays null, so callers must handle a null picture URL.
        if (profilePicImage != null) {
            mProfilePicUrl = profilePicImage.getUrl();
        } else {
            mProfilePicUrl = null;
        }
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getStatus() {
        // A null or empty status is shown as "Available".
        return (mStatus != null && !mStatus.isEmpty()) ? mStatus : "Available";
    }

    public String getProfilePicUrl() {
        return mProfilePicUrl;
    }

    @Override
    public String getObjectId() {
        return mObjectId;
    }

}

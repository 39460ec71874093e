/*
 * Copies a ParseUser's name, status, avatar URL and objectId into a list row item when it is
 * created. Later changes to the ParseUser are not reflected, and only the enabled flag can change
 * afterwards.
 */
package com.melnemex.whimact;

import com.parse.ParseFile;
import com.parse.ParseUser;

public class CheckableUserItem implements UserItem {
    private final String mDisplayName;
    private final String mProfilePicUrl;
    private final String mStatus;
    private final String mObjectId;
    private boolean mEnabled = true;

    public CheckableUserItem(ParseUser parseUser){
        mDisplayName = parseUser.getString(Constants.PARSE_USER_FIRST_NAME) +
                " " + parseUser.getString(Constants.PARSE_USER_LAST_NAME);

        mStatus = parseUser.getString(Constants.PARSE_USER_STATUS);

        // The avatar is optional, so the URL stays null when the user has none.
        ParseFile profilePicImage = parseUser.getParseFile(Constants.PARSE_USER_AVATAR);
        if(profilePicImage != null) {
            mProfilePicUrl = profilePicImage.getUrl();
        } else {
            mProfilePicUrl = null;
        }

        mObjectId = parseUser.getObjectId();
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getStatus() {
        // A missing or empty status is shown as "Available".
        if (mStatus != null && !mStatus.isEmpty()) {
            return mStatus;
        } else {
            return "Available";
        }
    }

    public String getProfilePicUrl() {
        return mProfilePicUrl;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public String getObjectId(){
        return mObjectId;
    }
}

package com.melnemex.whimact;

/**
 * Callbacks for checking and unchecking user items in the invitee lists.
 */
public interface OnInviteesFragmentInteractionListener {

    /**
     * Callbacks come in checked and unchecked pairs, one pair per list: pre-selected users,
     * friends and others.
     */
    void onPreSelectedUserItemChecked(String userId);

    void onPreSelectedUserItemUnchecked(String userId);

    void onFriendUserItemChecked(String userId);

    void onFriendUserItemUnchecked(String userId);

    void onOtherUserItemChecked(String userId);

    void onOtherUserItemUnChecked(String userId);

}

/*
 * Single-method callback that hands the implementer a list of strings.
 */
package com.norrilia.interfaces;

import java.util.List;

public interface OnGetFbFriendsListener {
    public void onGetFbFriends(List<String> items);
}

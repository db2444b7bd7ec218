/*
 * Receives filter-row actions and taps on a user row or its platform icon.
 */
package com.zalteria.app.adapters;

import com.zalteria.app.classes.VKUser;

public interface VKUsersAdapterCallback {
    void doAction(String action);
    void onUserClickListener(VKUser user);
    void onPlatformClickListener(VKUser user);
}

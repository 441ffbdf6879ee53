package com.callavia.android.user;

import com.callavia.android.db.Prefs;

/** The signed-in user: signed in while an auth token is saved. */
public class UserProfile {

    public static boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    public static String getAuthToken() {
        return Prefs.getAuthToken();
    }
}

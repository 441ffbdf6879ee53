package com.callavia.android.utilities;

import com.callavia.android.db.Prefs;

public class Utility {

    /** The site's base URL setting without its scheme, for example "localhost:8443/". */
    public static String getBaseUrlWithoutPrefix() {
        return Prefs.getBaseUrl().replaceFirst("^https?://", "");
    }
}

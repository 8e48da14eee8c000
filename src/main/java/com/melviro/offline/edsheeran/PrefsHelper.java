/*
 * Exposes one stored user setting through a static call that needs no Context, because it uses the
 * application context instead.
 */
package com.melviro.offline.edsheeran;

import android.preference.PreferenceManager;

public final class PrefsHelper {

    private PrefsHelper() {
    }

    /**
     * The user's choice to keep downloaded tracks, stored under "cache_enabled" in the app's
     * default preferences; caching is on until it is turned off.
     */
    public static boolean isCacheEnabled() {
        // The preferences are read on every call, so a changed setting shows up at the next call.
        return PreferenceManager.getDefaultSharedPreferences(AudioApplication.getAppContext()).getBoolean("cache_enabled", true);
    }
}

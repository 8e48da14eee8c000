/*
 * Keeps the application context in a static field from onCreate on, so helpers without a context
 * can reach the app's files and storage.
 */
package com.melviro.offline.edsheeran;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (NetworkUtils,
 * PrefsHelper, AudioCacheMap).
 */
public class AudioApplication extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    static Context getAppContext() {
        return appContext;
    }
}

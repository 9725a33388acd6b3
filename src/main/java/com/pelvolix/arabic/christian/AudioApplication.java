/*
 * Stores the application context in a static field during onCreate; getContext hands it out
 * afterwards and returns null until onCreate has run.
 */
package com.pelvolix.arabic.christian;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that is given none: NetworkUtils, and the AudioCacheMap
 * that AudioCacheService builds before it has a Context.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}

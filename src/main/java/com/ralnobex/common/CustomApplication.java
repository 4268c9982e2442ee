/*
 * Starts process-wide services when the app launches: the Twitter SDK, the shared GlobalContext
 * singleton, and vector drawables loaded from resources.
 */
package com.ralnobex.common;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.twitter.sdk.android.core.Twitter;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Twitter.initialize(this);
        GlobalContext.setInstance(new GlobalContext(this));
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

}

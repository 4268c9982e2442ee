package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stand-in for Twitter Kit's entry point (not served here). The stand-in timeline needs no keys
 * or session: it reads its server root (system property twitter.api.url) on each request, so
 * there is nothing to set up.
 */
public class Twitter {

    private Twitter() {
    }

    public static void initialize(Context context) {
    }
}

package com.google.firebase.k;

import android.content.Context;

/**
 * Stand-in for a piece of the heartbeat library that no registry serves under this name: the
 * provider of the heartbeat storage for a Context, which d_2 wraps in a lazy provider.
 */
final class a_2 implements com.google.firebase.inject.Provider<g_2> {

    private final Context context;

    private a_2(Context context) {
        this.context = context;
    }

    static com.google.firebase.inject.Provider<g_2> a(Context context) {
        return new a_2(context);
    }

    @Override
    public g_2 get() {
        return d_2.access$800(context);
    }
}

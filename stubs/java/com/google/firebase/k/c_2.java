package com.google.firebase.k;

import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for a piece of the heartbeat library that no registry serves under this name: the
 * thread factory of d_2's executor, making its threads through d_2.
 */
final class c_2 implements ThreadFactory {

    private static final c_2 INSTANCE = new c_2();

    private c_2() {
    }

    static ThreadFactory a() {
        return INSTANCE;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return d_2.access$900(runnable);
    }
}

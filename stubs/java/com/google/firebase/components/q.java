package com.google.firebase.components;

/**
 * Stand-in for the component library's dependency (a piece of a library that no registry serves
 * under this name): a type a component asks the container for, either one instance (i) or the
 * set of all instances given into that type (j). No container is made in this app (see e_2), so
 * it keeps nothing.
 */
public final class q {

    private q() {
    }

    public static q i(Class<?> type) {
        return new q();
    }

    public static q j(Class<?> type) {
        return new q();
    }
}

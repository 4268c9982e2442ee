package com.google.firebase.components;

/**
 * Stand-in for the component library's dependency (a piece of a library that no registry serves
 * under this name): a type a component asks the container for, either one instance (i) or the
 * set of all instances given into that type (j).
 */
public final class q {

    final Class<?> type;
    final boolean set;

    private q(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    public static q i(Class<?> type) {
        return new q(type, false);
    }

    public static q j(Class<?> type) {
        return new q(type, true);
    }
}

package com.google.firebase.components;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the component library's component (a piece of a library that no registry serves
 * under this name): the type it provides, the dependencies its factory may ask for, the factory,
 * and whether it is one instance of its type (a) or one of a set given into its type (g, h).
 */
public final class d_2<T> {

    final Class<T> type;
    final Set<q> dependencies;
    final h_2 factory;
    final boolean set;

    private d_2(Class<T> type, Set<q> dependencies, h_2 factory, boolean set) {
        this.type = type;
        this.dependencies = dependencies;
        this.factory = factory;
        this.set = set;
    }

    public static <T> b_2<T> a(Class<T> type) {
        return new b_2<>(type, false);
    }

    public static <T> b_2<T> h(Class<T> type) {
        return new b_2<>(type, true);
    }

    /**
     * A fixed value given into the set of its type, with no dependencies.
     */
    public static <T> d_2<T> g(T value, Class<T> type) {
        return h(type).e(container -> value).c();
    }

    public static final class b_2<T> {
        private final Class<T> type;
        private final boolean set;
        private final Set<q> dependencies = new HashSet<>();
        private h_2 factory;

        private b_2(Class<T> type, boolean set) {
            this.type = type;
            this.set = set;
        }

        public b_2<T> b(q dependency) {
            dependencies.add(dependency);
            return this;
        }

        public b_2<T> e(h_2 factory) {
            this.factory = factory;
            return this;
        }

        public d_2<T> c() {
            return new d_2<>(type, dependencies, factory, set);
        }
    }
}

package com.google.firebase.components;

/**
 * Stand-in for the component library's component (a piece of a library that no registry serves
 * under this name), built from the type it provides (a: its one instance; g, h: one of a set
 * given into the type), the dependencies its factory may ask for and the factory. No container
 * is made in this app (see e_2), so a component keeps nothing of what it is built from.
 */
public final class d_2<T> {

    private d_2() {
    }

    public static <T> b_2<T> a(Class<T> type) {
        return new b_2<>();
    }

    public static <T> b_2<T> h(Class<T> type) {
        return new b_2<>();
    }

    /**
     * A fixed value given into the set of its type, with no dependencies.
     */
    public static <T> d_2<T> g(T value, Class<T> type) {
        return new d_2<>();
    }

    public static final class b_2<T> {

        private b_2() {
        }

        public b_2<T> b(q dependency) {
            return this;
        }

        public b_2<T> e(h_2 factory) {
            return this;
        }

        public d_2<T> c() {
            return new d_2<>();
        }
    }
}

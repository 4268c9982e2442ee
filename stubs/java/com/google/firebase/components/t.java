package com.google.firebase.components;

/**
 * Stand-in for the component library's lazy provider (a piece of a library that no registry
 * serves under this name): asks the wrapped provider once, on the first get(), and keeps the value.
 */
public class t<T> implements com.google.firebase.l.b_2<T> {

    private com.google.firebase.l.b_2<T> provider;
    private volatile T value;

    public t(com.google.firebase.l.b_2<T> provider) {
        this.provider = provider;
    }

    @Override
    public T get() {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = provider.get();
                    provider = null;
                }
            }
        }
        return value;
    }
}

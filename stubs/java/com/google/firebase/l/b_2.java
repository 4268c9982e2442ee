package com.google.firebase.l;

/**
 * Stand-in for the library's provider type (a piece of a library that no registry serves under
 * this name): hands out a value on request.
 */
public interface b_2<T> {
    T get();
}

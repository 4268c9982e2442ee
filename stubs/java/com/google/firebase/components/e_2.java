package com.google.firebase.components;

import java.util.Set;

/**
 * Stand-in for the component library's container (a piece of a library that no registry serves
 * under this name): gives a component's factory the one instance of a type (a) or all instances
 * given into a type (b). Nothing in this app makes a container: no job reaches these library
 * internals.
 */
public interface e_2 {

    <T> T a(Class<T> type);

    <T> Set<T> b(Class<T> type);
}

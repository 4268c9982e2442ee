package com.google.firebase.components;

/**
 * Stand-in for the component library's factory type (a piece of a library that no registry
 * serves under this name): makes a component's instance from the container that resolves its
 * dependencies.
 */
public interface h_2 {
    Object a(e_2 container);
}

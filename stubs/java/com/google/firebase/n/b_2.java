package com.google.firebase.n;

import com.google.firebase.components.h_2;

/**
 * Stand-in for a piece of the user-agent library that no registry serves under this name: the
 * factory of c_2's component, making the publisher through c_2.
 */
final class b_2 implements h_2 {

    private static final b_2 INSTANCE = new b_2();

    private b_2() {
    }

    static h_2 b() {
        return INSTANCE;
    }

    @Override
    public Object a(com.google.firebase.components.e_2 container) {
        return c_2.access$700(container);
    }
}

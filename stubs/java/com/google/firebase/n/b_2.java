package com.google.firebase.n;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Stand-in for a piece of the user-agent library that no registry serves under this name: the
 * factory of c_2's component, making the publisher through c_2.
 */
final class b_2 implements ComponentFactory {

    private static final b_2 INSTANCE = new b_2();

    private b_2() {
    }

    static ComponentFactory b() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        return c_2.access$700(container);
    }
}

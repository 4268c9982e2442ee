package com.google.firebase.n;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for a piece of the user-agent library that no registry serves under this name: the
 * global registrar of library versions known outside the container. Nothing in this app
 * registers one, so its set is empty.
 */
public class d_2 {

    private static final d_2 INSTANCE = new d_2();

    private d_2() {
    }

    public static d_2 a() {
        return INSTANCE;
    }

    public Set<f_2> b() {
        return Collections.emptySet();
    }
}

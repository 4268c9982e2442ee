package com.google.firebase.n;

/**
 * Stand-in for a piece of the user-agent library that no registry serves under this name: the
 * publisher of the user-agent string (a) that names the libraries in use.
 */
public interface i_2 {
    String a();
}

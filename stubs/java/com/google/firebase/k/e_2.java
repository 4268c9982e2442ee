package com.google.firebase.k;

/**
 * Stand-in for a piece of the heartbeat library that no registry serves under this name: the
 * type of the heartbeat consumers whose set d_2 takes from the container.
 */
public interface e_2 {
}

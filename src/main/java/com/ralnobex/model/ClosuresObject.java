/*
 * Wraps a list of closures, null unless one is passed to the constructor.
 */
package com.ralnobex.model;

import java.util.List;

public class ClosuresObject {
    private List<Closure> closures = null;

    /**
     * Null-safe check: false for a null wrapper, a null list or an empty list, and true once at
     * least one closure exists.
     */
    public static boolean hasClosures(ClosuresObject closures) {
        return (closures != null) &&
                (closures.getClosures() != null) &&
                (closures.getClosures().size() > 0);
    }

    public List<Closure> getClosures() {
        return closures;
    }

    public ClosuresObject() {
        super();
    }

    public ClosuresObject(int count, List<Closure> closures) {
        super();
        this.closures = closures;
    }
}

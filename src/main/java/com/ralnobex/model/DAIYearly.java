/*
 * Exposes a name-to-value map as separate views of its values and its keys.
 */
package com.ralnobex.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class DAIYearly {
    private HashMap<String, Float> valuesByName;

    /**
     * Both views come from the same HashMap, so values line up with getKeys by position only while
     * the map is unchanged, and neither follows any sorted order.
     */
    public Collection<Float> getValues() {
        return this.valuesByName.values();
    }

    public Set<String> getKeys() {
        return this.valuesByName.keySet();
    }
}

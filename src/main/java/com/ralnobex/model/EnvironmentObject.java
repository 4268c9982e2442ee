/*
 * Wraps the list of environment entries behind a single getter.
 */
package com.ralnobex.model;

import java.util.List;

public class EnvironmentObject {
    private List<Environment> environments;

    public List<Environment> getEnvironments() {
        return environments;
    }
}

/*
 * Wraps the list of smart bins; getSmartBins returns null until the field is assigned.
 */
package com.ralnobex.model;

import java.util.List;

public class SmartBinsObject {

    private List<SmartBin> smartBins;

    public List<SmartBin> getSmartBins() {
        return smartBins;
    }
}

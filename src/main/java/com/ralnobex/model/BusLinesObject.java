/*
 * Wraps the list of bus lines, which stays null unless filled from outside.
 */
package com.ralnobex.model;

import java.util.List;

public class BusLinesObject {
    private List<BusLine> lines;

    public List<BusLine> getLines() {
        return lines;
    }
}

/*
 * Callbacks that report a sorted set of chosen line ids, or that the selection was cleared.
 */
package com.ralnobex.listeners;

import java.util.TreeSet;

public interface ILinesBottomSheetCallbacks {
    void onLinesSelected(TreeSet<Integer> selectedIds);
    void onSelectionCleared();
}

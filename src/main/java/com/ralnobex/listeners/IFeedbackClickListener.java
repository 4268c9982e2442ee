/*
 * Callback that receives the category string of a tapped feedback entry.
 */
package com.ralnobex.listeners;

public interface IFeedbackClickListener {
    void onFeedbackClick(String category);
}

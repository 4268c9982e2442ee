/*
 * Listener interfaces for scroll and size changes, each given new and old values; the padding
 * listener declares no methods.
 */
package com.ralnobex.public_transport.lib.view;

public class Common {
    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    public interface OnPaddingChangedListener {
    }
}

package com.longdo.mjpegviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the MJPEG stream viewer (not served here). Nothing in the app starts a stream, so
 * it is a plain view: no stream runs and stopStream() has nothing to stop.
 */
public class MjpegView extends View {

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stopStream() {
    }

    /**
     * Told when a stream has started showing frames.
     */
    public interface StateListener {
        void onStreamStarted();
    }
}

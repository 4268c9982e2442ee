package com.longdo.mjpegviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the MJPEG stream viewer (not served here). Nothing in the app starts a stream, so
 * it is a plain view: no stream runs, stopStream() has nothing to stop and the state listener is
 * never told of a started stream.
 */
public class MjpegView extends View {

    private StateListener stateListener;

    public MjpegView(Context context) {
        super(context);
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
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

/*
 * Relays MjpegView's stream-started event to the content view through the activity's UI thread,
 * since the view changes must run there. The content field must be set before the stream starts.
 */
package com.ralnobex.view;

import com.longdo.mjpegviewer.MjpegView;

class BottomSheetCamerasContentListener implements MjpegView.StateListener {
    BottomSheetCamerasContent content;

    @Override
    public void onStreamStarted() {
        content.activity.runOnUiThread(() -> showVideoOnUi());
    }

    private void showVideoOnUi() {
        content.showVideo();
    }
}

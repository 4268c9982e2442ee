package com.ralnobex.activity;

import com.longdo.mjpegviewer.MjpegView;

class CamerasStreamStateListener implements MjpegView.StateListener {
	/**
	 * Must be set before onStreamStarted() runs, since it is used without a null check.
	 */
	CamerasStreamFullscreenActivity activity;

	private void showVideo() {
		activity.showVideo();
	}

	// Called by the MJPEG view; the video is shown on the UI thread
	@Override
	public void onStreamStarted() {
		activity.runOnUiThread(() -> showVideo());
	}
}

/*
 * On a global layout, marks the activity's camera as settled, pads the map's bottom by the card's
 * height, and then runs and drops any camera move that adjustCameraForCard queued meanwhile.
 */
package com.ralnobex.public_transport.activity;

import android.view.ViewTreeObserver;

class CameraSettleListener implements ViewTreeObserver.OnGlobalLayoutListener {

    StopsMapActivity activity;

    CameraSettleListener() {
    }

    @Override
    public void onGlobalLayout() {
        activity.cameraAdjusting = false;
        activity.googleMap.setPadding(
            0,
            0,
            0,
            activity.card.getHeight());

        if (activity.pendingCameraListener != null) {
            activity.pendingCameraListener.onGlobalLayout();
            activity.pendingCameraListener = null;
        }

    }
}

/*
 * Camera bottom sheet body. setupData sizes the image area to a 4:3 box from the screen width,
 * then waits for layout. The camera's snapshot is then loaded with Picasso into the photo view.
 * While the load starts, succeeds or fails, the cover, spinner, camera-off notice and fullscreen
 * button are toggled. The fullscreen button passes the built URL to the CamerasWorkspaceActivity,
 * which the context must be. showVideo, reached through the stream listener, swaps the cover for
 * the MJPEG view.
 */
package com.ralnobex.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralnobex.activity.CamerasWorkspaceActivity;
import com.ralnobex.api.BackendApi;
import com.ralnobex.model.Camera;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;
import com.longdo.mjpegviewer.MjpegView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class BottomSheetCamerasContent extends RelativeLayout {
    private ImageView photoView;
    private MjpegView videoView;
    private ImageView coverView;
    private ImageView fullscreenButton;
    private LinearLayout cameraOffLayout;
    private ProgressBar loadingBar;

    /**
     * Holds the last URL built by loadVideo, null before the first load. It is read by the
     * fullscreen tap and getWholeUrl.
     */
    private String wholeUrl = null;

    private Runnable hideVideoTask = () -> {
        showCover();
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view.
     */
    private Handler handler = new Handler();

    CamerasWorkspaceActivity activity;

    public BottomSheetCamerasContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetCamerasContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (CamerasWorkspaceActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        photoView = findViewById(R.id.iv_bts_content_photo);
        videoView = findViewById(R.id.mjpegv_bts_content_video);
        coverView = findViewById(R.id.iv_bts_content_cover);
        fullscreenButton = findViewById(R.id.iv_bts_content_fullscreen_btn);
        cameraOffLayout = findViewById(R.id.ll_bts_content_camera_off);
        loadingBar = findViewById(R.id.pb_video_load);
    }

    /**
     * Loading starts with the cover, spinner and fullscreen button shown and the photo hidden. The
     * photo is hidden until the load callback says otherwise.
     */
    public void loadVideo(Camera camera) {
        coverView.setVisibility(VISIBLE);
        fullscreenButton.setVisibility(VISIBLE);
        loadingBar.setVisibility(VISIBLE);
        cameraOffLayout.setVisibility(GONE);
        photoView.setVisibility(GONE);
        
        // The camera's snapshot path is appended to the backend snapshot base URL.
        wholeUrl = buildUrl(camera.getSnapshotUrl());
        
        RequestCreator creator = Picasso.with(activity)
                .load(wholeUrl)
                ;
        
        // The snapshot is resized to the photo view's current pixel size. centerCrop needs that
        // size, which is why setupData waits for layout before calling this.
        creator.resize(photoView.getWidth(), photoView.getHeight());
        creator.centerCrop();
        creator.into(photoView, new Callback() {
                    @Override
                    public void onError() {
                        // On failure, the camera-off notice shows over the cover and fullscreen is
                        // hidden.
                        fullscreenButton.setVisibility(GONE);
                        loadingBar.setVisibility(GONE);
                        videoView.setVisibility(GONE);
                        coverView.setVisibility(VISIBLE);
                        cameraOffLayout.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onSuccess() {
                        // On success, the photo replaces the cover and the spinner goes away.
                        fullscreenButton.setVisibility(VISIBLE);
                        photoView.setVisibility(VISIBLE);
                        coverView.setVisibility(GONE);
                        loadingBar.setVisibility(GONE);
                        cameraOffLayout.setVisibility(GONE);
                    }
                });
        
        // The listener is set on every load. It opens whichever wholeUrl is current at tap time.
        fullscreenButton.setOnClickListener((button) -> openFullscreen(button));
    }

    public void setupData(Camera camera) {
        if (camera != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoView.getLayoutParams();
            // The height is three quarters of the screen width, for example 1080 → 810. The cover
            // receives the same params object, so both views match.
            params.height = (int)(Utils.getScreenWidth(activity)*0.75d);
            photoView.setLayoutParams(params);
            coverView.setLayoutParams(params);

            ViewUtils.onGlobalLayoutOnce(photoView, () -> applyCamera(camera)); // needs photoView measure to prevent height == 0
        }
    }

    // PRIVATES

    private String buildUrl(String end) {
        return BackendApi.getSnapshotUrl() + end;
    }

    private void showCover() {
        resetToCover();
    }

    private void applyCamera(Camera camera) {
        // A null or empty snapshot path cancels any Picasso request still targeting photoView, so
        // a late result cannot show an old image. It then falls back to the camera-off state.
        if (camera.getSnapshotUrl() != null && camera.getSnapshotUrl().length() > 0) {
            loadVideo(camera);
        } else {
            Picasso.with(activity).cancelRequest(photoView);
            photoView.setVisibility(GONE);
            fullscreenButton.setVisibility(GONE);
            loadingBar.setVisibility(GONE);
            videoView.setVisibility(GONE);
            coverView.setVisibility(VISIBLE);
            cameraOffLayout.setVisibility(VISIBLE);
        }
    }

    private void openFullscreen(View view) {
        activity.openStream(wholeUrl);
    }

    // VIDEO LISTENER

    final void showVideo() {
        // Any pending post of hideVideoTask is dropped before the video is revealed.
        handler.removeCallbacks(hideVideoTask);

        fullscreenButton.setVisibility(VISIBLE);
        videoView.setVisibility(VISIBLE);
        coverView.setVisibility(GONE);
        loadingBar.setVisibility(GONE);
        cameraOffLayout.setVisibility(GONE);
    }

    /**
     * Restores the idle state with the cover and camera-off notice, and hides the video, spinner
     * and fullscreen button.
     */
    private void resetToCover() {
        fullscreenButton.setVisibility(GONE);
        loadingBar.setVisibility(GONE);
        videoView.setVisibility(GONE);
        coverView.setVisibility(VISIBLE);
        cameraOffLayout.setVisibility(VISIBLE);
    }

    public String getWholeUrl() {
        return wholeUrl;
    }
}

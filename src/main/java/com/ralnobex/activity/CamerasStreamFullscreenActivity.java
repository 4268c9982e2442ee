/*
 * Full-screen camera view. onCreate reads the URL from the intent extra and, after photoView's
 * first layout, loads it as a still image with Picasso, cropped to the view's size; a missing or
 * empty URL shows the error layout. Accelerometer and magnetometer readings, registered from
 * onResume to onPause, go through OrientationUtils, and turning from upright or upside-down to
 * sideways stops the stream and closes the screen. showVideo and showVideoError switch the
 * loading, video and error views, and cancel or run the pending hideStreamRunnable.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.utils.OrientationUtils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;
import com.longdo.mjpegviewer.MjpegView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class CamerasStreamFullscreenActivity
		extends BaseActivity
		implements SensorEventListener
	{

	private SensorManager sensorManager;
	Sensor accelerometer;
	Sensor magnetometer;
	/**
	 * Starts sideways, so the screen can close only after a reading has first reported upright or
	 * upside-down.
	 */
	private int orientation = ExifInterface.ORIENTATION_ROTATE_90;
	private ImageView cancelButton;
	private RelativeLayout videoContainer;
	private String streamUrl;
	private MjpegView videoView;
	private ImageView photoView;
	private ProgressBar loadingBar;
	private LinearLayout errorLayout;
	private Handler handler;

	/**
	 * Switches to the video error when run; playStream and showVideo remove any pending post of
	 * it.
	 */
	private Runnable hideStreamRunnable = new Runnable()
	{
		@Override
		public void run() {
			CamerasStreamFullscreenActivity.this.showVideoError();
		}
	};

	private void showImageError(){
		this.loadingBar.setVisibility(View.GONE);
		this.photoView.setVisibility(View.INVISIBLE);
		this.errorLayout.setVisibility(View.VISIBLE);

	}

	private void showVideoError(){
		this.loadingBar.setVisibility(View.GONE);
		this.videoView.setVisibility(View.GONE);
		this.errorLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * A NullPointerException from stopStream is ignored, so closing still goes ahead.
	 */
	private void stopVideo(){
		try{
			this.videoView.stopStream();
		}catch(NullPointerException e){
		}
	}

	public static Intent createIntent(Context mContext, String streamUrl){
			return new Intent(mContext, CamerasStreamFullscreenActivity.class)
					.putExtra("bundle_stream_url", streamUrl);
	}

	private void onCancel(View v){
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_cameras_fullscreen_layout);
		this.handler = new Handler();


		this.streamUrl = (String)getIntent().getSerializableExtra("bundle_stream_url");

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer =  sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		this.videoContainer = this.findViewById(R.id.rl_video_fullscreen);
		this.videoView = this.videoContainer.findViewById(R.id.mjpegv_video_fullscreen);
		this.photoView = this.videoContainer.findViewById(R.id.iv_bts_content_photo);
		this.loadingBar = this.videoContainer.findViewById(R.id.pb_video_load_fullscreen);
		this.cancelButton = this.videoContainer.findViewById(R.id.iv_video_fullscreen_cancel);
		this.errorLayout = this.videoContainer.findViewById(R.id.ll_video_fullscreen_error);

		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel(v);
			}
		});

		if(this.streamUrl != null && this.streamUrl.length() > 0){
			this.playStream(this.streamUrl);
		}else{ //no stream url
			this.showImageError();
		}
	}

	/**
	 * Resizes to photoView's current width and height, so the view must already be measured;
	 * playStream waits for the first global layout for this reason.
	 */
	private void loadPhoto(String url){
		final RequestCreator requestor = Picasso.with(this).load(url);
		requestor.resize(photoView.getWidth(), photoView.getHeight());
		requestor.centerCrop();
		requestor.into(this.photoView, new Callback() {
			@Override
			public void onError() {
				CamerasStreamFullscreenActivity.this.showImageError();
			}

			@Override
			public void onSuccess() {
				CamerasStreamFullscreenActivity.this.photoView.setVisibility(View.VISIBLE);
				CamerasStreamFullscreenActivity.this.loadingBar.setVisibility(View.GONE);
				CamerasStreamFullscreenActivity.this.errorLayout.setVisibility(View.GONE);
				CamerasStreamFullscreenActivity.this.videoContainer.setBackgroundColor(ContextCompat.getColor(CamerasStreamFullscreenActivity.this, R.color.colorAppBlack));
			}
		});
	}
	/**
	 * Removes any pending error post and shows the spinner, then loads the URL as a photo once
	 * photoView has been laid out.
	 */
	public void playStream(String streamUrl){
		this.handler.removeCallbacks(this.hideStreamRunnable);
		this.loadingBar.setVisibility(View.VISIBLE);
		this.errorLayout.setVisibility(View.GONE);

		this.photoView.setVisibility(View.INVISIBLE);

		ViewUtils.onGlobalLayoutOnce(this.photoView, new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				CamerasStreamFullscreenActivity.this.loadPhoto(streamUrl);
			}
		});
	}

	final void showVideo(){
		this.handler.removeCallbacks(this.hideStreamRunnable);
		this.videoView.setVisibility(View.VISIBLE);
		this.loadingBar.setVisibility(View.GONE);
		this.errorLayout.setVisibility(View.GONE);
		this.videoContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAppBlack));
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(CamerasStreamFullscreenActivity.this, accelerometer, sensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(CamerasStreamFullscreenActivity.this, magnetometer, sensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * Closes only on a change from upright or upside-down to sideways. Example: NORMAL to
	 * ROTATE_90 closes; ROTATE_90 to ROTATE_270 does nothing.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		int lastOrientation = this.orientation;
		this.orientation = OrientationUtils.computeOrientation(event, this.orientation);
		if((this.orientation == ExifInterface.ORIENTATION_ROTATE_90 || this.orientation == ExifInterface.ORIENTATION_ROTATE_270) && //landscape
				(lastOrientation == ExifInterface.ORIENTATION_NORMAL || lastOrientation == ExifInterface.ORIENTATION_ROTATE_180)){
			this.stopVideo();
			this.finish();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancels the Picasso load, so its callback does not reach the views after destroy.
		Picasso.with(this).cancelRequest(this.photoView);
		super.onDestroy();
	}
}

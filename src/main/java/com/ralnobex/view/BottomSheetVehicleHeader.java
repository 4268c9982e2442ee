/*
 * Header of the vehicle bottom sheet that shows a vehicle's route short name, id, type icon and
 * delay, and forwards taps on its close area to a registered callback. Child views are found once
 * inflation completes, so setupCallbacks and setupData both rely on onFinishInflate having run. A
 * null vehicle leaves every view as it was.
 */
package com.ralnobex.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Vehicle;
import com.ralnobex.zilina.R;

public class BottomSheetVehicleHeader extends LinearLayout {

	/**
	 * Implemented by the owner of the sheet to react when the close area is tapped.
	 */
	public interface IBottomSheetCallbacks {
		void onCloseRequested();
	}

	private Context context;

	private IBottomSheetCallbacks callbacks;

	private TextView vehicleNameView;
	private TextView routeIdView;
	private LinearLayout closeContainer;
	private RelativeLayout vehicleTypeContainer;
	private ImageView vehicleTypeIcon;
	private LinearLayout vehicleIdContainer;
	private TextView vehicleNameTextView;
	private TextView deviationView;

	public BottomSheetVehicleHeader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomSheetVehicleHeader(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.context = context;
		BaseActivity activity = (BaseActivity) context;
	}

	private void onCloseClicked(final View v) {
		this.callbacks.onCloseRequested();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		vehicleNameView = findViewById(R.id.tv_bts_header_vehicle_name);
		routeIdView = findViewById(R.id.tv_bts_header_vehicle_route_id);
		closeContainer = findViewById(R.id.ll_bts_header_vehicle_close);
		vehicleTypeContainer = findViewById(R.id.rl_bts_header_vehicle_type);
		vehicleTypeIcon = findViewById(R.id.iv_bts_header_vehicle_type);
		vehicleIdContainer = findViewById(R.id.rl_bts_header_vehicle_id);
		// The name text is looked up inside the vehicle id container rather than across the whole
		// header.
		vehicleNameTextView = vehicleIdContainer.findViewById(R.id.tv_vehicle_name);
		deviationView = findViewById(R.id.tv_bts_header_vehicle_deviation);
	}

	public void setupCallbacks(final IBottomSheetCallbacks callbacks) {
		this.callbacks = callbacks;

		// The click listener is installed only for a non-null callback, so passing null leaves the
		// close area without a new handler.
		if (this.callbacks != null) {
			closeContainer.setOnClickListener(this::onCloseClicked);
		}
	}

	public void setupData(final Vehicle vehicle) {
		if (vehicle != null) {
			vehicleNameView.setText(vehicle.getRoute().getShortName());

			routeIdView.setText(context.getString(R.string.vehicle_route_id_hint, vehicle.getVehicleId()));

			// markerForType returns -1 when the type has no icon, which hides the whole type
			// container.
			int vehicleTypeMarker = Vehicle.markerForType(vehicle.getVehicleType());

			if (vehicleTypeMarker != -1) {
				vehicleTypeContainer.setVisibility(View.VISIBLE);
				vehicleTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, vehicleTypeMarker));
			} else {
				vehicleTypeContainer.setVisibility(View.GONE);
			}

			if (vehicle.getRoute() != null && !TextUtils.isEmpty(vehicle.getRoute().getShortName())) {
				vehicleNameTextView.setVisibility(View.VISIBLE);
				vehicleNameTextView.setText(vehicle.getRoute().getShortName());
			} else {
				vehicleNameTextView.setVisibility(View.GONE);
			}

			// Integer.MIN_VALUE marks an unknown deviation and hides the delay text.
			if (vehicle.getDeviation() != Integer.MIN_VALUE) {
				// Integer division by 60 truncates toward zero, e.g. 150 gives 2 and -90 gives -1;
				// the result also selects the plural form.
				int minDeviation = vehicle.getDeviation() / 60;
				deviationView.setVisibility(VISIBLE);
				deviationView.setText(context.getResources().getQuantityString(R.plurals.delay_minutes, minDeviation, minDeviation));
			} else {
				deviationView.setVisibility(View.GONE);
			}
		}
	}
}

/*
 * Bottom sheet body for a vehicle that switches between a vehicle information container and a
 * no-information message. Both views are located in onFinishInflate, so setupData must be called
 * only after inflation has finished, or it dereferences null fields.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Vehicle;
import com.ralnobex.zilina.R;

public class BottomSheetVehicleContent extends LinearLayout {

	private LinearLayout vehicleInformationContainer;
	private TextView noVehicleInformationView;
	
	public BottomSheetVehicleContent(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BottomSheetVehicleContent(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		BaseActivity activity = (BaseActivity) context;
		activity.getLayoutInflater();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Lookups search only this view's own subtree, so both ids must exist in the layout
		// inflated into it.
		vehicleInformationContainer = findViewById(R.id.ll_vehicle_information);
		noVehicleInformationView = findViewById(R.id.tv_no_vehicle_information);
	}

	public void setupData(final Vehicle vehicle) {
		if (vehicle == null) {
			vehicleInformationContainer.setVisibility(View.GONE);
			noVehicleInformationView.setVisibility(View.VISIBLE);
		} else {
			vehicleInformationContainer.setVisibility(View.GONE);
			noVehicleInformationView.setVisibility(View.VISIBLE);
		}
	}
}

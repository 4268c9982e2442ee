/*
 * Lets the user choose which vehicle types a search includes through five check boxes, each tagged
 * with a numeric type id. An empty set means all types in both directions: bind checks every box
 * when given an empty or null set, and the listener reports an empty set when every box is
 * checked. At least one box always stays checked, because unchecking the last one is undone at
 * once. onFinishInflate must have run before bind.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnobex.zilina.R;

import java.util.HashSet;

public class BottomSheetVehicles extends LinearLayout {
	public interface IBottomSheetCallbacks {
		void onVehiclesChanged(HashSet<Integer> vehicles);
		void onCancel();
	}

	/**
	 * Holds the boxes in a fixed order, and the listener scans this array on every change.
	 */
	private CheckBox[] checkBoxes;
	private ImageView cancelButton;
	private CheckBox busCheckBox;
	private CheckBox tramCheckBox;
	private CheckBox metroCheckBox;
	private CheckBox shipCheckBox;
	private CheckBox trainCheckBox;

	private IBottomSheetCallbacks callbacks;

	public BottomSheetVehicles(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomSheetVehicles(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		cancelButton = findViewById(R.id.iv_cancel);
		busCheckBox = findViewById(R.id.cb_bus);
		tramCheckBox = findViewById(R.id.cb_tram);
		metroCheckBox = findViewById(R.id.cb_metro);
		shipCheckBox = findViewById(R.id.cb_ship);
		trainCheckBox = findViewById(R.id.cb_train);

		// vehicle type ids reported to the callbacks
		busCheckBox.setTag(2);
		tramCheckBox.setTag(3);
		metroCheckBox.setTag(5);
		shipCheckBox.setTag(6);
		trainCheckBox.setTag(1);

		checkBoxes = new CheckBox[] {
				busCheckBox, tramCheckBox, metroCheckBox, shipCheckBox, trainCheckBox
		};
	}

	public void bind(HashSet<Integer> vehicles, IBottomSheetCallbacks callbacks) {
		if (vehicles == null) {
			vehicles = new HashSet<>();
		}
		this.callbacks = callbacks;

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callbacks.onCancel();
			}
		});
		CheckBox.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Rebuilds the selection from every box, not just from the box that changed.
				HashSet<Integer> vehicles = new HashSet<>();
				for (CheckBox checkBox : checkBoxes) {
					int id = (Integer) checkBox.getTag();
					if (checkBox.isChecked()) {
						vehicles.add(id);
					}
				}
				if (vehicles.size() == 0) {
					// Clicking the box again re-checks it. That fires this listener once more with
					// one box checked, and that call reports the set.
					buttonView.performClick();
					return;
				}
				if (vehicles.size() == checkBoxes.length) {
					// Having every box selected is reported as an empty set, matching how bind
					// reads an empty set.
					vehicles = new HashSet<>();
				}
				if (callbacks != null) {
					callbacks.onVehiclesChanged(vehicles);
				}
			}
		};
		boolean all = vehicles.size() == 0;
		for (CheckBox checkBox : checkBoxes) {
			// Listeners are detached before the states are set, so bind itself sends no
			// onVehiclesChanged.
			checkBox.setOnCheckedChangeListener(null);
		}
		for (CheckBox checkBox : checkBoxes) {
			// Tags are boxed Integers, so contains matches them by value.
			checkBox.setChecked(all || vehicles.contains(checkBox.getTag()));
			checkBox.setOnCheckedChangeListener(listener);
		}
	}
}

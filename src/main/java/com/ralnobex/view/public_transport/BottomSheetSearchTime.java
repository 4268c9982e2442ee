/*
 * Presents a bottom sheet for choosing whether a trip search uses departure or arrival time, and
 * at which date, hour and five-minute step. bind fills three number pickers from a given time,
 * counting dates as day indices from the current UTC day. After that, any picker or radio change
 * rebuilds a UTC DateTime from the picker values and reports it together with the departure flag.
 * The views are looked up in onFinishInflate, so bind must run after inflation. selectDeparture is
 * only meaningful after a bind that registered the radio listener.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.zilina.R;

import java.lang.reflect.Field;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.ReadableInstant;

public class BottomSheetSearchTime extends LinearLayout {
	public interface IBottomSheetCallbacks {
		void onTimeChanged(boolean isDeparture, DateTime time);
		void onCancel();
	}

	private ImageView cancelButton;
	private RadioGroup arrDepGroup;
	private RadioButton departureButton;
	private CustomNumberPicker datePicker;
	private CustomNumberPicker hourPicker;
	private CustomNumberPicker minutePicker;

	private IBottomSheetCallbacks callbacks;

	/**
	 * Set only when bind gets non-null callbacks. selectDeparture reattaches this field after its
	 * silent click, so before such a bind it reattaches null.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener;

	private Context context;

	/**
	 * Current UTC instant, taken in bind. Index 350 is the start of this day, and every index
	 * conversion depends on it, so it must be set before the date formatter runs.
	 */
	private DateTime now;

	private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Fires on each picker change, but the listener is registered only when bind has
			// callbacks.
			callbacks.onTimeChanged(departureButton.isChecked(), getSelectedDateTime());
		}
	};

	public BottomSheetSearchTime(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomSheetSearchTime(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		cancelButton = findViewById(R.id.iv_cancel);
		arrDepGroup = findViewById(R.id.rg_arr_dep);
		departureButton = findViewById(R.id.rb_departure);
		datePicker = findViewById(R.id.date);
		hourPicker = findViewById(R.id.hour);
		minutePicker = findViewById(R.id.minute);
	}

	/**
	 * Maps a picker index to the start of a day: index 350 is today, 351 is tomorrow and 0 is 350
	 * days back.
	 */
	private DateTime dateFromIndex(int index) {
		return now.withTimeAtStartOfDay().plusDays(index - 350);
	}

	/**
	 * Inverse of dateFromIndex: counts whole days between today's start and the date's start in
	 * UTC, then adds 350. A date two days ahead gives 352.
	 */
	private int indexOfDate(ReadableInstant date) {
		return Days
				.daysBetween(now.withTimeAtStartOfDay(), new DateTime(date, DateTimeZone.UTC).withTimeAtStartOfDay()).getDays() + 350;
	}

	private DateTime getSelectedDateTime() {
		DateTime date = dateFromIndex(datePicker.getValue());
		date.toLocalDate();
		// Minutes are the step index times five, so minute-picker value 7 yields 35. The result is
		// always in UTC.
		return new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), hourPicker.getValue(), minutePicker.getValue() * 5, DateTimeZone.UTC);
	}

	/**
	 * Removes the radio listener around the click so that checking departure sends no
	 * onTimeChanged, then restores it.
	 */
	public void selectDeparture() {
		arrDepGroup.setOnCheckedChangeListener(null);
		departureButton.performClick();
		arrDepGroup.setOnCheckedChangeListener(checkedChangeListener);
	}

	public void bind(DateTime dateTime, boolean isDeparture, IBottomSheetCallbacks callbacks) {
		this.callbacks = callbacks;

		// Checked while no listener from this bind is attached yet.
		arrDepGroup.check(isDeparture ? R.id.rb_departure : R.id.rb_arrival);
		now = new DateTime(DateTimeZone.UTC);
		// Indices 0 to 700 span 350 days on either side of today.
		datePicker.setMinValue(0);
		datePicker.setMaxValue(700);
		datePicker.setFormatter(new NumberPicker.Formatter() {
			@Override public String format(int value) {
				return TimeAndDistanceUtils.formatDate(context, dateFromIndex(value), false, true, false);
			}
		});
		// The range must be set before setValue.
		datePicker.setValue(indexOfDate(dateTime));
		datePicker.setWrapSelectorWheel(false);
		// Uses reflection on NumberPicker's private input text field and replaces its input
		// filters with an empty array. Any failure, such as the field not existing, is only
		// printed, and the picker keeps its filters.
		try {
			Field f = NumberPicker.class.getDeclaredField("mInputText");
			f.setAccessible(true);
			EditText inputText = (EditText)f.get(datePicker);
			inputText.setFilters(new InputFilter[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setValue(dateTime.getHourOfDay());

		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(11);
		minutePicker.setFormatter(new NumberPicker.Formatter() {
			@Override public String format(int value) {
				int minutes = value * 5;
				// Pads single-digit minutes, so index 1 shows "05" and index 0 shows "00".
				return minutes < 10 ? "0" + minutes : String.valueOf(minutes);
			}
		});
		// Integer division rounds down to the five-minute step: minute 37 gives index 7, which is
		// shown as 35.
		minutePicker.setValue(dateTime.getMinuteOfHour() / 5);
		try {
			Field f = NumberPicker.class.getDeclaredField("mInputText");
			f.setAccessible(true);
			EditText inputText = (EditText)f.get(minutePicker);
			inputText.setFilters(new InputFilter[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Without callbacks the pickers are still filled, but nothing is reported and the cancel
		// button has no listener.
		if (callbacks != null) {
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					callbacks.onCancel();
				}
			});

			datePicker.setOnValueChangedListener(valueChangeListener);
			hourPicker.setOnValueChangedListener(valueChangeListener);
			minutePicker.setOnValueChangedListener(valueChangeListener);
			arrDepGroup.setOnCheckedChangeListener(checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					callbacks.onTimeChanged(departureButton.isChecked(), getSelectedDateTime());
				}
			});
		}
	}
}

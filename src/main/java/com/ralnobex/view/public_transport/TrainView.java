/*
 * Shows one vehicle leg of a connection: the vehicle icon and name, its direction, the departure
 * and arrival stops, an optional delay line, and a foldable list of intermediate stops.
 * bindTrainInfo fills the views found in onFinishInflate from a CrwsConnectionTrainInfo. The route
 * entries from getIndex to getCode of getTrainData2 form the leg. Intermediate stop rows are
 * inflated into the stops container between the intermediate-stops header and the arrival row when
 * expanded, and they are removed again when collapsed. The expanded state is read from how many
 * children lie between those two rows, and a running animation is ended before that count is
 * taken.
 */
package com.ralnobex.view.public_transport;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnobex.public_transport.crws.CrwsConnections.CrwsConnectionTrainInfo;
import com.ralnobex.public_transport.crws.CrwsTrains.CrwsTrainDataInfo;
import com.ralnobex.public_transport.crws.CrwsTrains.CrwsTrainRouteInfo;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;

import java.util.ArrayList;

public class TrainView extends RelativeLayout
{
	private ImageView vehicleIcon;
	private TextView vehicleNameView;
	private TextView directionView;
	private ViewGroup stopsContainer;
	private TextView departureTimeView;
	private TextView departureStopView;
	private View intermediateStopsRoot;
	private ImageView intermediateStopsIcon;
	private TextView intermediateStopsText;
	private View arrivalStopRoot;
	private TextView arrivalTimeView;
	private TextView arrivalStopView;
	private TextView delayView;
	private TrainDotLineView dotLineView;

	/**
	 * Expand or collapse animation that is currently running, or null; each animation's end
	 * listener resets it to null.
	 */
	private Animator animator;

	/**
	 * Rows inflated by the latest expand, which the collapse animation slides away before they are
	 * removed.
	 */
	private final ArrayList<View> intermediateStopViews = new ArrayList<>();
	private CrwsConnectionTrainInfo trainInfo;

	public TrainView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TrainView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Removes every child strictly between the header and the arrival row; with the header at
	 * index 1 and the arrival row at index 4, the two children at indices 2 and 3 are removed. It
	 * then resets the arrival row's top padding to 0, as for the collapsed state.
	 */
	private void collapseIntermediateStops()
	{
		final int from = this.stopsContainer.indexOfChild(this.intermediateStopsRoot);
		final int to = this.stopsContainer.indexOfChild(this.arrivalStopRoot);
		if (from + 1 < to)
		{
			this.stopsContainer.removeViews(from + 1, to - from - 1);
		}

		final View arrivalStopRoot = this.arrivalStopRoot;
		arrivalStopRoot.setPadding(
				arrivalStopRoot.getPaddingLeft(),
				0,
				arrivalStopRoot.getPaddingRight(),
				arrivalStopRoot.getPaddingBottom());
	}

	/**
	 * Arrival rows show the arrival-or-departure time and other rows show the departure-or-arrival
	 * time. When showPlatform is set, the fixed codes of both the station and the stop are
	 * appended to the station name.
	 */
	private void bindStop(final CrwsTrainRouteInfo stop, final boolean arrival, final TextView timeView, final TextView stopView, final boolean showPlatform)
	{
		timeView.setText(TimeAndDistanceUtils
				.formatTime(getContext(), arrival ? stop.getArrivalOrDepartureTime() : stop.getDepartureOrArrivalTime(), arrival));
		stopView.setText(showPlatform ? CustomHtml.appendFixedCodesBoth(getContext(), stop.getStation().getName(), stop.getStation().getFixedCodes(), stop
				.getFixedCodes()) : stop.getStation().getName());
	}

	/**
	 * Passing true ends any running animation first, so the answer reflects the state that
	 * animation was heading to.
	 */
	public boolean isIntermediateStopsExpanded(final boolean waitForAnimator)
	{
		if (waitForAnimator && this.animator != null)
		{
			// end jumps to the final values and runs onAnimationEnd, so a pending collapse has
			// already removed its rows before they are counted.
			this.animator.end();
			this.animator = null;
		}

		final int from = this.stopsContainer.indexOfChild(this.intermediateStopsRoot);
		final int to = this.stopsContainer.indexOfChild(this.arrivalStopRoot);
		return from + 1 < to;
	}

	public void setIntermediateStopsExpanded(final boolean expanded, final boolean animate)
	{
		// Does nothing when no trip is bound, when the leg has no stop between departure and
		// arrival, or when the list is already in the requested state.
		if (this.trainInfo == null || this.trainInfo.getIndex() + 1 >= this.trainInfo.getCode() || isIntermediateStopsExpanded(true) == expanded)
			return;

		final Context context = getContext();
		if (expanded)
		{
			final LayoutInflater inflater = LayoutInflater.from(context);
			this.intermediateStopViews.clear();
			// For getIndex 2 and getCode 5, route entries 3 and 4 are inflated as rows.
			for (int i = this.trainInfo.getIndex() + 1; i < this.trainInfo.getCode(); i++)
			{
				final View view = inflater.inflate(R.layout.detail_intermediate_stop, this.stopsContainer, false);
				// This tag is the marker that TrainStopsTableLayout uses to clip the row while it
				// slides.
				view.setTag(R.id.fj_detail_trip_intermediate_stop, Boolean.TRUE);
				bindStop(this.trainInfo.getTrainData2().getRoutes().get(i), false, view.findViewById(R.id.txt_time),
						view.findViewById(R.id.txt_stop), false);
				// Each row is inserted at the arrival row's current index, so it lands just before
				// arrival and the rows stay in route order.
				this.stopsContainer.addView(view, this.stopsContainer.indexOfChild(this.arrivalStopRoot));
				this.intermediateStopViews.add(view);
			}

			this.arrivalStopRoot.setPadding(
					this.arrivalStopRoot.getPaddingLeft(),
					getResources().getDimensionPixelOffset(R.dimen.margin_vert_small_normal),
					this.arrivalStopRoot.getPaddingRight(),
					this.arrivalStopRoot.getPaddingBottom());

			if (animate)
			{
				// The offset can only be measured after the new rows have been laid out, so the
				// animation starts on the next layout pass.
				ViewUtils.onGlobalLayoutOnce(this.stopsContainer, new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// The gap between the header's bottom and the arrival row's top is the
						// height that the inserted rows and the added padding take up.
						final int topOffset = TrainView.this.arrivalStopRoot.getTop() - TrainView.this.intermediateStopsRoot.getBottom();
						final ArrayList<Animator> animators = new ArrayList<>(TrainView.this.intermediateStopViews.size());
						for (final View view : TrainView.this.intermediateStopViews)
						{
							// Each row starts shifted up by that gap and slides down to its
							// laid-out place over 200 ms.
							view.setTranslationY(-topOffset);
							animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0));
						}

						final AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.playTogether(animators);
						animatorSet.setDuration(200);

						animatorSet.addListener(new AnimatorListenerAdapter()
						{
							@Override
							public void onAnimationEnd(final Animator animation)
							{
								super.onAnimationEnd(animation);
								TrainView.this.animator = null;
								TrainView.this.intermediateStopsIcon.setImageResource(R.drawable.ic_publictransport_triangle_up);
							}
						});

						// The animator is recorded only once the layout pass has run, so
						// isIntermediateStopsExpanded sees no animator before that.
						TrainView.this.animator = animatorSet;
						animatorSet.start();
					}
				});
			}
			else
			{
				this.intermediateStopsIcon.setImageResource(R.drawable.ic_publictransport_triangle_up);
			}
		}
		else
		{
			if (animate)
			{
				// Rows slide up by the same gap before they are removed; the arrival row keeps its
				// place until onAnimationEnd collapses the list.
				final int topOffset = this.arrivalStopRoot.getTop() - this.intermediateStopsRoot.getBottom();
				final ArrayList<Animator> animators = new ArrayList<>(this.intermediateStopViews.size());
				for (final View view : this.intermediateStopViews)
				{
					animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -topOffset));
				}

				final AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playTogether(animators);
				animatorSet.setDuration(200);

				animatorSet.addListener(new AnimatorListenerAdapter()
				{
					@Override
					public void onAnimationEnd(final Animator animation)
					{
						super.onAnimationEnd(animation);
						TrainView.this.animator = null;
						// Rows are removed only after the slide finishes, so they stay visible
						// while they move.
						collapseIntermediateStops();
						TrainView.this.intermediateStopsIcon.setImageResource(R.drawable.ic_publictransport_triangle_down);
					}
				});

				this.animator = animatorSet;
				animatorSet.start();
			}
			else
			{
				collapseIntermediateStops();
				this.intermediateStopsIcon.setImageResource(R.drawable.ic_publictransport_triangle_down);
			}
		}
	}

	public void bindTrainInfo(final CrwsConnectionTrainInfo trainInfo, final boolean isFirstOfConnection)
	{
		// Stored for setIntermediateStopsExpanded, which inflates rows from this trip's routes.
		this.trainInfo = trainInfo;

		final CrwsTrainDataInfo trainData = trainInfo.getTrainData2();
		final int transportIcon = AppUtils.getTransportIcon(trainData.getInfo().getVehicleType());
		// An icon id of 0 means there is no icon for this vehicle type; INVISIBLE keeps the icon's
		// space so the layout does not shift.
		if (transportIcon != 0)
		{
			this.vehicleIcon.setVisibility(View.VISIBLE);
			this.vehicleIcon.setImageResource(transportIcon);
		}
		else
		{
			this.vehicleIcon.setVisibility(View.INVISIBLE);
		}

		this.vehicleNameView.setText(CustomHtml.appendFixedCodes(getContext(), trainData.getInfo().getDisplayName(), trainData.getInfo().getFixedCodes()));
		// The direction is the station of the last route entry, whatever part of the route this
		// leg covers.
		this.directionView.setText(
				String.format("%s %s", getContext().getString(R.string.direction),
						trainData.getRoutes().get(trainData.getRoutes().size() - 1).getStation().getName()));

		// Rows inflated for a previously bound trip are removed first, so rebinding always starts
		// collapsed.
		collapseIntermediateStops();
		bindStop(trainData.getRoutes().get(trainInfo.getIndex()), false, this.departureTimeView, this.departureStopView, true);
		bindStop(trainData.getRoutes().get(trainInfo.getCode()), true, this.arrivalTimeView, this.arrivalStopView, true);

		// For getIndex 2 and getCode 5 the count is 2; when the indices are adjacent the count is
		// 0 and the header is hidden.
		final int intermediateStopsCount = trainInfo.getCode() - trainInfo.getIndex() - 1;
		if (intermediateStopsCount <= 0)
		{
			this.intermediateStopsRoot.setVisibility(View.GONE);
			this.arrivalStopRoot.setPadding(
					this.arrivalStopRoot.getPaddingLeft(),
					getResources().getDimensionPixelOffset(R.dimen.margin_vert_small),
					this.arrivalStopRoot.getPaddingRight(),
					this.arrivalStopRoot.getPaddingBottom());
		}
		else
		{
			this.intermediateStopsRoot.setVisibility(View.VISIBLE);
			this.intermediateStopsText.setText(getResources().getQuantityString(R.plurals.intermediate_stop, intermediateStopsCount,
					Integer.valueOf(intermediateStopsCount)));
			this.arrivalStopRoot.setPadding(
					this.arrivalStopRoot.getPaddingLeft(),
					0,
					this.arrivalStopRoot.getPaddingRight(),
					this.arrivalStopRoot.getPaddingBottom());
		}

		final String delayText = CustomHtml.delayText(getContext(), trainInfo.getDelay(), trainInfo.getDelayText(), trainInfo.isFromTable());

		// The dot line's bottom is aligned to the delay text when it is shown and to the stops
		// container otherwise; adding the same rule again replaces the earlier anchor.
		if (!TextUtils.isEmpty(delayText))
		{
			this.delayView.setVisibility(View.VISIBLE);
			this.delayView.setText(CustomHtml.toSpanned(getContext(), delayText));
			((RelativeLayout.LayoutParams) this.dotLineView.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.txt_delay);
		}
		else
		{
			this.delayView.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams) this.dotLineView.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, R.id.root_stops);
		}

		// The dot line is hidden for the first leg of a connection.
		this.dotLineView.setVisibility(isFirstOfConnection ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		this.vehicleIcon = findViewById(R.id.iv_veh_icon);
		this.vehicleNameView = findViewById(R.id.txt_veh_name);
		this.directionView = findViewById(R.id.txt_dir);
		this.stopsContainer = findViewById(R.id.root_stops);
		this.departureTimeView = findViewById(R.id.txt_dep_time);
		this.departureStopView = findViewById(R.id.txt_dep_stop);
		this.intermediateStopsRoot = findViewById(R.id.root_intermediate_stops);
		this.intermediateStopsIcon = findViewById(R.id.icon_intermediate_stops);
		this.intermediateStopsText = findViewById(R.id.txt_intermediate_stops);
		this.arrivalStopRoot = findViewById(R.id.root_arr_stop);
		this.arrivalTimeView = findViewById(R.id.txt_arr_time);
		this.arrivalStopView = findViewById(R.id.txt_arr_stop);
		this.delayView = findViewById(R.id.txt_delay);
		this.dotLineView = findViewById(R.id.dot_line_view);
		this.dotLineView.setBottomOverdraw(ViewUtils.dpToPx(getContext(), 20));

		// Each tap on the header toggles the list with animation, based on the state after any
		// running animation has ended.
		this.intermediateStopsRoot.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				setIntermediateStopsExpanded(!isIntermediateStopsExpanded(true), true);
			}
		});
	}
}

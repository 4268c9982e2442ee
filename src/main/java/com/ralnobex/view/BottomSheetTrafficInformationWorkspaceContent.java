/*
 * Bottom sheet body that lists traffic information items, closures and roadworks as one tappable
 * list, or shows a no-information message when none of the three has entries. The hosting context
 * must be a TrafficInformationWorkspaceActivity, which inflates each row and receives row taps
 * through focusOnInfo. The container and the message view are found in onFinishInflate, so
 * showTrafficInformation depends on inflation having completed.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnobex.activity.TrafficInformationWorkspaceActivity;
import com.ralnobex.model.Closure;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.model.ClosuresObject;
import com.ralnobex.model.Roadwork;
import com.ralnobex.model.RoadworksObject;
import com.ralnobex.model.TrafficInformation;
import com.ralnobex.model.TrafficInformationObject;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetTrafficInformationWorkspaceContent extends LinearLayout {

	private Context context;
	private TrafficInformationWorkspaceActivity activity;

	private LinearLayout informationContainer;
	private TextView noInformationView;

	public BottomSheetTrafficInformationWorkspaceContent(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BottomSheetTrafficInformationWorkspaceContent(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.context = context;
		// The cast throws ClassCastException when the view is inflated under any other context, so
		// this view is tied to that activity.
		this.activity = (TrafficInformationWorkspaceActivity) context;
	}

	private void onInformationClicked(final ClosureRoadworkTrafficInfo info, final View v) {
		activity.focusOnInfo(info);
	}

	public void showTrafficInformation(final TrafficInformationObject trafficInformation, final ClosuresObject closures, final RoadworksObject roadworks) {
		if (TrafficInformationObject.hasItems(trafficInformation) || ClosuresObject.hasClosures(closures) || RoadworksObject.hasRoadworks(roadworks)) {
			// Merged order is traffic information first, then closures, then roadworks, which is
			// the order the rows appear from top to bottom.
			List<ClosureRoadworkTrafficInfo> infoList = new ArrayList<>();
			infoList.addAll(trafficInformation.getItems());
			infoList.addAll(closures.getClosures());
			infoList.addAll(roadworks.getRoadworks());

			noInformationView.setVisibility(View.GONE);
			informationContainer.setVisibility(View.VISIBLE);

			// Clearing first makes each call replace the previous rows instead of appending to
			// them.
			informationContainer.removeAllViews();

			for (final ClosureRoadworkTrafficInfo info : infoList) {
				// Null entries are skipped and produce no row.
				if (info != null) {
					// Inflating against the container without attaching gives the row LinearLayout
					// parameters; it is added only after its fields are filled.
					final LinearLayout informationView = (LinearLayout) activity.getInflater().inflate(R.layout.layout_bts_traffic_information_workspace_line, informationContainer, false);

					ImageView informationIconView = informationView.findViewById(R.id.iv_information_icon);
					TextView informationTitleView = informationView.findViewById(R.id.tv_information_title);
					TextView informationDescriptionView = informationView.findViewById(R.id.tv_information_description);
					TextView informationTimeView = informationView.findViewById(R.id.tv_information_time);

					// The icon follows the runtime type; an item of none of these three types
					// keeps whatever icon the row layout defines.
					if (info instanceof TrafficInformation)
						informationIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_traffic_information_accident_bts));
					if (info instanceof Closure)
						informationIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_traffic_information_closure_bts));
					if (info instanceof Roadwork)
						informationIconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_traffic_information_roadwork_bts));

					informationTitleView.setText(info.getTitle() != null ? info.getTitle() : context.getString(R.string.string_na));
					informationDescriptionView.setText(info.getDescription() != null ? info.getDescription() : context.getString(R.string.string_na));
					// With both ends set the text is "from – to" joined by an en dash, with one
					// end only that time is shown, and with neither the n/a string appears.
					informationTimeView.setText(info.getFrom() != null && info.getTo() != null ? Utils.formatTime(info.getFrom(), context) + " \u2013 " + Utils.formatTime(info.getTo(), context)
							: info.getFrom() != null && info.getTo() == null ? Utils.formatTime(info.getFrom(), context)
							: info.getFrom() == null && info.getTo() != null ? Utils.formatTime(info.getTo(), context)
							: context.getString(R.string.string_na));

					informationView.setOnClickListener(v -> onInformationClicked(info, v));

					informationContainer.addView(informationView);
				}
			}
		} else {
			noInformationView.setVisibility(View.VISIBLE);
			informationContainer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		informationContainer = findViewById(R.id.ll_information);
		noInformationView = findViewById(R.id.tv_no_information);
	}
}

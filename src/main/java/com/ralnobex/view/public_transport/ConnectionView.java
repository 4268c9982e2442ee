/*
 * Shows one found connection as a header, then a row per leg. The header holds the relative
 * departure time, the duration and the distance. A transfer row comes before each leg that has a
 * positive link distance. Rows are built by ViewHolderTrip and ViewHolderTransfer instances from a
 * shared FjResultJourneyViewCache, which keeps stacks of detached holders. updateConnection reuses
 * child views already in place when their holder type fits, takes others from the cache and
 * returns surplus rows to it. setCache must be called before updateConnection. Each row view
 * carries its holder as its tag, which is how removal finds the holder to recycle.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsConnections;
import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.public_transport.lib.base.Exceptions;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.Stack;

import org.joda.time.Interval;

public class ConnectionView extends LinearLayout {
	private FjResultJourneyViewCache cache;
	private final TextView headerLeftText;
	private final TextView headerRightText;
	/**
	 * Cleared and refilled for each changed connection, in the same order as the rows.
	 */
	private final ArrayList<ViewHolderBase> viewHolders = new ArrayList<>();
	/**
	 * The connection last shown. An equal connection skips rebuilding the rows.
	 */
	private CrwsConnections.CrwsConnectionInfo connectionInfo;

	public interface OnBtnBuyTicketClickListener {
	}

	/**
	 * Child position of the header; rows start right after it.
	 */
	private final int headerIndex;

	public ConnectionView(Context context) {
		this(context, null);
	}

	public ConnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates the journey layout directly into this view, so the header is one of its own
		// children.
		LayoutInflater.from(context).inflate(R.layout.results_journey, this);

		setOrientation(LinearLayout.VERTICAL);
		setClipChildren(false);
		// Clipping is turned off so dot lines can draw past their own bounds into the row below.
		setClipToPadding(false);
		setPadding(getPaddingLeft(),
				getPaddingTop(),
				getPaddingRight(),
				context.getResources().getDimensionPixelOffset(R.dimen.padding_small)
		);

		headerLeftText = findViewById(R.id.txt_header_left);
		headerRightText = findViewById(R.id.txt_header_right);
		headerIndex = indexOfChild(findViewById(R.id.root_header));

		headerLeftText.setText("");
		headerRightText.setText("");
		// Children cannot take focus.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	/**
	 * Removes the view first, then recycles the holder from its tag, so a pooled holder is no
	 * longer attached here.
	 */
	private void removeAndRecycle(int index) {
		View view = getChildAt(index);
		removeViewAt(index);
		cache.recycle((ViewHolderBase) view.getTag());
	}

	private View getReusableChild(int i) {
		// The final child is never offered for reuse. Positions at or past it return null, so a
		// new row is inserted instead.
		return i < (getChildCount() - 1) ? getChildAt(i) : null;
	}

	/**
	 * Uses the same bound as getReusableChild.
	 */
	private void removeStaleChild(int i) {
		if (i < (getChildCount() - 1)) {
			removeAndRecycle(i);
		}
	}

	public void setCache(FjResultJourneyViewCache cache) {
		this.cache = cache;

		cache.getGlobalContext();
	}

	public void updateConnection(CrwsConnections.CrwsConnectionInfo connection, Interval now) {
		// Updated before the equality check because the relative time changes even when the
		// connection stays the same.
		headerLeftText.setText(CustomHtml.toSpanned(this.getContext(), TimeAndDistanceUtils.formatRelativeTime(getContext(), connection.getTrains().get(0).getDeparture(), false, now)));
		if (EqualsUtils.objectsEqual(connectionInfo, connection)) {
			return;
		}
		connectionInfo = connection;

		// Joins duration and distance with a comma only when both exist: "1:20" and "35 km" give
		// "1:20, 35 km", and an empty duration gives "35 km".
		StringBuilder headerRightText = new StringBuilder(connection.getTimeLength());
		if (connection.getDistance().length() > 0) {
			if (connection.getTimeLength().length() > 0) {
				headerRightText.append(", ");
			}
			headerRightText.append(connection.getDistance());
		}
		this.headerRightText.setText(headerRightText);

		viewHolders.clear();

		// Index of the next child to fill.
		int views = headerIndex + 1;
		for (int trips = 0; trips < connection.getTrains().size(); trips++) {
			CrwsConnections.CrwsConnectionTrainInfo train = connection.getTrains().get(trips);
			// Looked up once per leg, before any transfer row is inserted. Both the transfer check
			// and the trip check below test this same child.
			View viewFromPool = getReusableChild(views);
			if (train.getLinkDistance() > 0) {
				ViewHolderTransfer viewHolder;
				if (viewFromPool != null && viewFromPool.getTag() instanceof ViewHolderTransfer) {
					viewHolder = (ViewHolderTransfer) viewFromPool.getTag();
					// A transfer view already in place keeps its position and only gets the new
					// count.
					viewHolder.setTransferCount(train.getLinkDistance());
					views++;
				} else {
					// Inserted at the current position, which shifts the existing child down by
					// one.
					viewHolder = cache.obtainTransfer(this, train.getLinkDistance());
					addView(viewHolder.getView(), views++);
				}
				viewHolders.add(viewHolder);
			}

			boolean isLastTrip = trips + 1 >= connection.getTrains().size();
			// Tells the trip row how far its dot line reaches below it; the reach is shorter when
			// a transfer row follows.
			boolean hasNextTransfer = !isLastTrip && connection.getTrains().get(trips + 1).getLinkDistance() > 0;
			ViewHolderTrip viewHolder;
			if (viewFromPool != null && viewFromPool.getTag() instanceof ViewHolderTrip) {
				viewHolder = (ViewHolderTrip) viewFromPool.getTag();
				viewHolder.bind(train, isLastTrip, hasNextTransfer);
				views++;
			} else {
				// Whatever child sits at this position is removed and recycled before the new trip
				// row is inserted there.
				removeStaleChild(views);
				viewHolder = cache.obtainTrip(this, train, isLastTrip, hasNextTransfer);
				addView(viewHolder.getView(), views++);
			}
			viewHolders.add(viewHolder);
		}

		// Rows left over from a longer earlier connection are removed from the end.
		if (views < getChildCount()) {
			int count = getChildCount() - views;
			// The views are captured before removeViews because their holders are needed
			// afterwards for recycling.
			View[] staleViews = new View[count];
			for (int i = 0; i < count; i++) {
				staleViews[i] = getChildAt(views + i);
			}
			removeViews(views, count);
			for (int i = 0; i < count; i++) {
				cache.recycle((ViewHolderBase) staleViews[i].getTag());
			}
		}
	}

	private static abstract class ViewHolderBase {
	}

	private static class ViewHolderTrip extends ViewHolderBase {
		private final View rootView;
		private final ImageView vehicleIcon;
		private final TextView vehicleName;
		private final TextView departureTime;
		private final TextView departureStop;
		private final TextView arrivalTime;
		private final TextView arrivalStop;
		private final TextView delayText;
		private final TrainDotLineView dotLineView;
		private final Context context;

		public ViewHolderTrip(Context context, LayoutInflater inflater, ViewGroup parent) {
			// Inflated with attachToRoot false. The parent only supplies layout params, and
			// ConnectionView adds the view itself.
			rootView = inflater.inflate(R.layout.result_trip, parent, false);
			vehicleIcon = rootView.findViewById(R.id.iv_veh_icon);
			vehicleName = rootView.findViewById(R.id.txt_veh_name);
			departureTime = rootView.findViewById(R.id.txt_dep_time);
			departureStop = rootView.findViewById(R.id.txt_dep_stop);
			arrivalTime = rootView.findViewById(R.id.txt_arr_time);
			arrivalStop = rootView.findViewById(R.id.txt_arr_stop);
			delayText = rootView.findViewById(R.id.txt_delay);
			dotLineView = rootView.findViewById(R.id.dot_line_view);
			this.context = context;
			// The tag links the view back to its holder for reuse and recycling.
			rootView.setTag(this);
		}

		public View getView() {
			return rootView;
		}

		/**
		 * Sets every field on each call, so a reused holder keeps nothing from its previous leg.
		 */
		public void bind(CrwsConnections.CrwsConnectionTrainInfo connectionInfo, boolean isLastTrip, boolean hasNextTransfer) {
			CrwsTrains.CrwsTrainDataInfo train = connectionInfo.getTrainData2();
			// The boarding and alighting stops are read from the train's route list at the
			// positions given by getIndex and getCode.
			CrwsTrains.CrwsTrainRouteInfo departure = train.getRoutes().get(connectionInfo.getIndex());
			CrwsTrains.CrwsTrainRouteInfo arrival = train.getRoutes().get(connectionInfo.getCode());

			int icon = AppUtils.getTransportIcon(train.getInfo().getVehicleType());
			// An icon id of 0 means no icon. INVISIBLE keeps the icon's space, so the text stays
			// aligned.
			if (icon != 0) {
				vehicleIcon.setVisibility(View.VISIBLE);
				vehicleIcon.setImageResource(icon);
			} else {
				vehicleIcon.setVisibility(View.INVISIBLE);
			}
			vehicleName.setText(CustomHtml.appendFixedCodes(this.context, train.getInfo().getDisplayName(), train.getInfo().getFixedCodes()));
			this.departureTime.setText(TimeAndDistanceUtils.formatTimeHhmm(context, connectionInfo.getDeparture(), false, true));
			departureStop.setText(CustomHtml.appendFixedCodesBoth(context, departure.getStation().getName(), departure.getStation().getFixedCodes(), departure.getFixedCodes()));
			arrivalTime.setText(TimeAndDistanceUtils.formatTimeHhmm(context, connectionInfo.getArrival(), true, true));
			arrivalStop.setText(CustomHtml.appendFixedCodesBoth(context, arrival.getStation().getName(), arrival.getStation().getFixedCodes(), arrival.getFixedCodes()));
			String delayText = CustomHtml.delayText(context, connectionInfo.getDelay(), connectionInfo.getDelayText(), connectionInfo.isFromTable());
			// An empty delay string hides the delay line completely.
			if (delayText.length() == 0) {
				this.delayText.setVisibility(View.GONE);
			} else {
				this.delayText.setVisibility(View.VISIBLE);
				this.delayText.setText(CustomHtml.toSpanned(this.context, delayText));
			}
			if (isLastTrip) {
				dotLineView.setVisibility(View.GONE);
			} else {
				dotLineView.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dotLineView.getLayoutParams();
				// The dot line ends at the lowest text shown: the delay line when present,
				// otherwise the arrival stop.
				int bottomAnchorId = delayText.length() > 0 ? R.id.txt_delay : R.id.txt_arr_stop;
				// The rule is changed and a layout requested only when the anchor differs, which
				// saves a layout pass when a holder is reused.
				if (layoutParams.getRules()[RelativeLayout.ALIGN_BOTTOM] != bottomAnchorId) {
					layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, bottomAnchorId);
					dotLineView.requestLayout();
				}
				// Overdraw is 6 dp before a transfer row and 16 dp before another trip row.
				dotLineView.setBottomOverdraw(ViewUtils.dpToPx(context, hasNextTransfer ? 6.0f : 16.0f));
			}
		}
	}

	private static class ViewHolderTransfer extends ViewHolderBase {
		private final View rootView;
		private final TextView iconText;
		private final TextView transferText;
		private final TrainDotLineView dotLineView;
		private final Context context;

		public ViewHolderTransfer(Context context, LayoutInflater inflater, ViewGroup parent) {
			rootView = inflater.inflate(R.layout.result_transfer, parent, false);
			iconText = rootView.findViewById(R.id.txt_transfer_icon);
			transferText = rootView.findViewById(R.id.txt_transfer);
			dotLineView = rootView.findViewById(R.id.dot_line_view);
			this.context = context;
			iconText.setText(CustomHtml.toSpanned(context, CustomHtml.timetableIcon()));
			// Set once here, because the overdraw does not depend on the bound data.
			dotLineView.setBottomOverdraw(ViewUtils.dpToPx(context, 12.0f));
			rootView.setTag(this);
		}

		public View getView() {
			return rootView;
		}

		public void setTransferCount(int transferCount) {
			// Puts the count in place of the "^d^" marker in the string resource.
			transferText.setText(context.getString(R.string.transfer_cca).replace("^d^", String.valueOf(transferCount)));
		}
	}

	/**
	 * Pools detached holders by type, so rows can move between connection views that share this
	 * cache.
	 */
	public static class FjResultJourneyViewCache {
		private final GlobalContext globalContext;
		private final Context context;
		private final LayoutInflater inflater;
		private final Stack<ViewHolderTrip> tripPool = new Stack<>();
		private final Stack<ViewHolderTransfer> transferPool = new Stack<>();

		public FjResultJourneyViewCache(GlobalContext globalContext, Context context) {
			this.globalContext = globalContext;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		public GlobalContext getGlobalContext() {
			return globalContext;
		}

		public ViewHolderTransfer obtainTransfer(ViewGroup parent, int transferCount) {
			// Pops a pooled holder or inflates a new one, then always sets its count, so no
			// earlier count survives.
			ViewHolderTransfer viewHolder = transferPool.size() > 0 ? transferPool.pop() : new ViewHolderTransfer(context, inflater, parent);
			viewHolder.setTransferCount(transferCount);
			return viewHolder;
		}

		public ViewHolderTrip obtainTrip(ViewGroup parent, CrwsConnections.CrwsConnectionTrainInfo tripInfo, boolean isLastTrip, boolean hasNextTransfer) {
			ViewHolderTrip viewHolder = tripPool.size() > 0 ? tripPool.pop() : new ViewHolderTrip(context, inflater, parent);
			viewHolder.bind(tripInfo, isLastTrip, hasNextTransfer);
			return viewHolder;
		}

		/**
		 * Accepts only the two holder types; anything else throws NotImplementedException.
		 */
		public void recycle(ViewHolderBase holder) {
			if (holder instanceof ViewHolderTrip) {
				tripPool.push((ViewHolderTrip) holder);
			} else if (holder instanceof ViewHolderTransfer) {
				transferPool.push((ViewHolderTransfer) holder);
			} else {
				throw new Exceptions.NotImplementedException();
			}
		}
	}
}

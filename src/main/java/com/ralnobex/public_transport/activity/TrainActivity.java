/*
 * Shows one public-transport trip as a map of its journey with station markers and route lines,
 * plus a bottom sheet listing the stops, a moving position circle, the delay, the last reported
 * station, traffic restrictions and notes. onCreate inflates the sheet views and starts a
 * background map query. onMapReady draws whatever journey is cached and then requests the trip
 * detail batch. onResult stores each result and redraws either the map or the sheet. A per-minute
 * receiver, registered only between onResume and onPause, reuses the cached detail and delay
 * results to move the position circle without a new request, while markerIds ties each map marker
 * to its stop so that fitMapToMarkers can frame the camera.
 */
package com.ralnobex.public_transport.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.common.collect.ImmutableList;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsDelay;
import com.ralnobex.public_transport.crws.CrwsRestrictions;
import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.base.BaseBroadcastReceivers;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.task.TaskCommon;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.public_transport.style.MapPinCache;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.public_transport.TrainNoteLayout;
import com.ralnobex.view.public_transport.TrainPathSegmentView;
import com.ralnobex.view.public_transport.TrainPositionCircleView;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Implements the task result callback so background queries report back here, the task-fragment
 * host so tasks can find this activity, and the marker click listener so start, end and transfer
 * pins can swallow taps.
 */
public class TrainActivity extends WorkspaceActivity implements TaskInterfaces.ITaskResultListener,
        TaskFragment.ITaskFragmentActivity, GoogleMap.OnMarkerClickListener {
	/**
	 * Tag of the batch that fetches the trip detail and, when a trip ID exists, its delay;
	 * onResult branches on it.
	 */
	private static final String TASK_GET_DETAIL = "TASK_GET_TRAIN";
	/**
	 * Tag of the query that fetches the whole journey for the map; onResult branches on it.
	 */
	private static final String TASK_GET_MAP = "TASK_GET_JOURNEY";

    //region Activity-specific fields

	private TrainActivity.TripDetailActivityParam tripParam;

	/**
	 * Both fields point at this activity and are set in onCreate; later code uses them wherever a
	 * Context or BaseActivity is needed.
	 */
	private Context context;
	private BaseActivity activity;
	private LinearLayout headerLayout;
	private RelativeLayout contentLayout;
	private ScrollView scrollView;
	private ViewGroup contentContainer;
	private ImageView vehicleIcon;
	private TextView vehicleName;
	private ViewGroup stopsContainer;
	private TrainPositionCircleView positionCircleView;
	private TextView delayText;
	private View lastStationDivider;
	private View lastStationButton;
	private TextView lastStationText;
	private View trafficRestrictionsDivider;
	private View trafficRestrictionsTitle;
	private View notesDivider;
	private View notesTitle;

	/**
	 * Read by drawJourneyMap: when false, the camera is fitted to the markers, either at once or
	 * after the next layout.
	 */
	private boolean boundsApplied;
	/**
	 * Read by drawJourneyMap to choose between fitting the camera now and waiting for
	 * contentContainer's next global layout.
	 */
	private boolean viewLaidOut;

	/**
	 * Last successful detail result; a null value keeps the scroll view hidden and stops the
	 * minute receiver from updating anything.
	 */
	private CrwsTrains.ICrwsGetTripDetailResult tripDetailResult;
	/**
	 * Optional delay answer from the same batch; it is null when no trip ID was sent or when that
	 * sub-query failed.
	 */
	private CrwsDelay.CrwsDelayQueryResult delayQueryResult;
	private ImmutableList<WorkspaceActivity.TripWithPos> journeyTrips;
	/**
	 * Last journey result for the map; drawJourneyMap draws nothing while it is null.
	 */
	private CrwsTrains.ICrwsGetJourneyForMapResult journeyResult;
	/**
	 * Stop to highlight on the map; drawJourneyMap only honours it when getType() returns 0, and
	 * then casts it to TripStopId.
	 */
	private IMarkerId selectedMarkerId;

	/**
	 * Marker IDs
	 */
	private final HashMap<Marker, IMarkerId> markerIds = new HashMap<>();

    /**
     * Background task host
     */
	private TaskFragment taskFragment;

	/**
	 * Shared singleton that supplies the map pin cache and is passed to error display and
	 * restriction lookups.
	 */
	private GlobalContext globalContext;

	/**
	 * Fires once a minute so the circle follows the timetable; it reuses the cached detail and the
	 * current delay rather than querying again.
	 */
	private final BaseBroadcastReceivers.OnMinuteChangeReceiver minuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
		@Override
		public void onMinuteChanged() {
			if (tripDetailResult != null)
				updateTrainPosition(tripDetailResult.getTrainData(), getCurrentDelayMinutes());
		}
	};

    //endregion

	public static Intent createIntent(Context context, TrainActivity.TripDetailActivityParam param) {
		// The extra key must match the one read with getParcelableExtra in onCreate, or the
		// activity starts with a null tripParam.
		return new Intent(context, TrainActivity.class)
				.putExtra("activityParam", param);
	}

    /**
     * Sends one batch task holding the detail parameter and, when the trip has an ID, a delay
     * query; onResult relies on that order (detail at index 0, delay at index 1).
     */
    private void requestTrainDetail() {
        if (Utils.isNetworkAvailable(context)) {
            getSwipeRefreshLayout().setRefreshing(true);
            // The hasTask check stops a second batch from starting while one with the same tag is
            // still pending.
            if (!getTaskFragment().hasTask(TASK_GET_DETAIL, null)) {
                ImmutableList.Builder b = ImmutableList.builder();
                b.add(tripParam.tripDetailParam);
                // With an empty trip ID no delay query is added, so the batch holds one result and
                // onResult leaves delayQueryResult null.
                if (!TextUtils.isEmpty(tripParam.tripDetailParam.getTripId()))
                    b.add(new CrwsDelay.CrwsDelayQueryParam(tripParam.tripDetailParam.getTripId()));

                getTaskFragment().executeTask(
                        TASK_GET_DETAIL,
                        new TaskCommon.BatchTaskParam(b.build()),
                        null,
                        true,
                        null);
            }
        }
        else {
            // Without a network the spinner is turned off at once, because no task will ever call
            // onResult to clear it.
            getSwipeRefreshLayout().setRefreshing(false);
            showMessageDialog(getString(R.string.dialog_error),
                    getString(R.string.err_no_internet_connection),
                    89);
        }
    }

	/**
	 * Rebuilds every section of the sheet from the cached results; the sections are filled in
	 * order, so restrictions, which are inserted before notesDivider, are placed ahead of the
	 * notes that updateNotes appends at the end.
	 */
	private void refreshTripDetail() {
		if (tripDetailResult == null)
			scrollView.setVisibility(View.GONE);
		else {
			scrollView.setVisibility(View.VISIBLE);

			CrwsTrains.CrwsTrainDataInfo trainData = tripDetailResult.getTrainData();
			// The delay is computed once so that the stop list, the position circle and the delay
			// label all use the same value; Integer.MIN_VALUE means unknown.
			int delay = getCurrentDelayMinutes();

			updateVehicleHeader(trainData);
			updateStops(trainData, tripDetailResult.getIndex(), tripDetailResult.getCode(), delay);
			updateTrainPosition(trainData, delay);
			updateDelay(delay);
			// The last station is only known from the delay query, so a missing delay result hides
			// that row.
			updateLastStation(delayQueryResult != null ? delayQueryResult.getTrainPositionInfo() : null);
			updateRestrictions(trainData);
			updateNotes(trainData);

			if (scrollView.getVisibility() != View.VISIBLE) {
				scrollView.setVisibility(View.VISIBLE);
				// Scroll back to the top
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.setScrollY(0);
					}
				});
			}
		}
	}

    //region WorkspaceActivity overrides

	/**
	 * Show all the stops of the journey on the map.
	 */
	private void drawJourneyMap(boolean fitMapToMarkers) {
		// Called from onMapReady and again from onResult; before the map exists it returns and the
		// next call draws.
		if (getMap() == null) {
			return;
		}
		// The map and markerIds are cleared together so that every key in markerIds is a marker
		// that is still on the map, which fitMapToMarkers relies on.
		getMap().clear();
		markerIds.clear();

		// After clearing, nothing is redrawn unless a journey result is cached and it reports
		// isTruncated() as true.
		if(journeyResult == null || !journeyResult.isTruncated()) {
			return;
		}
		ImmutableList<CrwsTrains.ICrwsTripForMap> trips = journeyResult.getTrips();
		MapPinCache mapPinCache = globalContext.getMapPinCache();
		LocPoint lastLocPoint = LocPoint.INVALID;
		LatLngBounds.Builder builder = LatLngBounds.builder();
		boolean hasBoundPoints = false;
		float lineWidth = ViewUtils.dpToPx(this, 4);

		// A value of -1 matches no trip, so when nothing is selected no pin gets the train colour.
		int boundTripId = -1;
		int boundStopIndex = -1;

		if (selectedMarkerId != null && selectedMarkerId.getType() == 0) {
			boundTripId = ((TripStopId)selectedMarkerId).tripId;
			boundStopIndex = ((TripStopId)selectedMarkerId).stopIndex;
		}

		// Each trip draws its own blue polyline between its entry stop getIndex() and exit stop
		// getCode(); a grey line is added first when the previous trip ended at a different point
		// than this one starts.
		for (int ti = 0; ti < trips.size(); ti++) {
			CrwsTrains.ICrwsTripForMap tripForMap = trips.get(ti);
			LocPoint tripBoundPoint = tripForMap.getTrainData().getRoutes().get(tripForMap.getIndex()).getStation().getLocation();

			// A trip whose entry route has no path points is skipped entirely, so it gets no
			// markers, no line and no connector.
			if (tripForMap.getTrainData().getRoutes().get(tripForMap.getIndex()).getPoints().size() == 0)
				continue;

			// Line connecting different trip routes
			if (lastLocPoint.isValid() && tripBoundPoint.isValid() && !lastLocPoint.equals(tripBoundPoint)) {
				PolylineOptions plOptions2 = new PolylineOptions();
				plOptions2.add(toLatLng(lastLocPoint));
				plOptions2.add(toLatLng(tripBoundPoint));
				plOptions2.color(getResources().getColor(R.color.colorAppGrey));
				plOptions2.width(lineWidth);
				getMap().addPolyline(plOptions2);
			}

			PolylineOptions plOptions = new PolylineOptions();
			plOptions.width(lineWidth);
			plOptions.color(ContextCompat.getColor(context, R.color.colorAppPublicTransport));

			// Both ends are inclusive; for example, index 2 and code 5 visit routes 2, 3, 4 and 5.
			for (int si = tripForMap.getIndex(); si <= tripForMap.getCode(); si++) {
				// Create markers for the stations

				LocPoint pos = tripForMap.getTrainData().getRoutes().get(si).getStation().getLocation();
				// A station at the same point as the last drawn one gets no marker, so a transfer
				// where one trip ends and the next starts at the same place shows a single pin
				// set.
				if (pos.isValid() && !EqualsUtils.objectsEqual(lastLocPoint, pos)) {
					// 0 = regular stop, 1 = first stop, 2 = last stop, 3 = transfer stop
					int markerType = (ti == 0 && si == tripForMap.getIndex()) // The first stop of the entire trip set
							? 1 : 0;

					// Inside the loop ti is always below trips.size(), so the exit stop of each
					// trip first becomes 3; for the final trip the next check turns it into 2.
					if (ti < trips.size() && si == tripForMap.getCode())
						markerType = 3;

					if ((ti + 1) == trips.size() && si == tripForMap.getCode())  // The LAST stop of the entire trip set
						markerType = 2;

					// Every station gets a plain pin, which takes the train colour only when it is
					// the selected stop and 0 otherwise.
					Marker markerStation = getMap().addMarker(
							mapPinCache.getMarkerOptions(0,
									(boundTripId == ti && boundStopIndex == si)
											? tripForMap.getTrainData().getInfo().getColor() : 0, 0)
									.position(toLatLng(pos))
									.title(tripForMap.getTrainData().getRoutes().get(si).getStation().getName()));

					// The tag makes onMarkerClick return true for the start, end and transfer
					// pins, which consumes the tap.
					if (markerType != 0)
						markerStation.setTag("NOT_CLICKABLE_MARKER_TAG");

					markerIds.put(markerStation, new TripStopId(ti, si, markerType));

					// Start, end and transfer stops also get a second icon marker at the same
					// spot; both markers map to the same stop ID, so both count when fitting
					// bounds.
					if (markerType != 0) {
						markerStation = getMap().addMarker(createStopMarkerOptions(markerType, false, pos)
								.title(tripForMap.getTrainData().getRoutes().get(si).getStation().getName()));
						markerIds.put(markerStation, new TripStopId(ti, si, markerType));
					}

					// Updated only after a marker is drawn; it is used both for the duplicate
					// check and as the start of the next trip's grey connector.
					lastLocPoint = pos;
				}

				// Intermediate path
				if (si < tripForMap.getCode())
					for (LocPoint lp : tripForMap.getTrainData().getRoutes().get(si).getPoints()) {
						// Path points are taken from every route except the exit stop's route,
						// since each route's points lead on to the next stop.
						LatLng latLng = toLatLng(lp);
						plOptions.add(latLng);
						builder.include(latLng);
						hasBoundPoints = true;
					}
			}

			// Add the line to the map
			getMap().addPolyline(plOptions);
		}

		// Fit the map to the markers once the layout is ready
		if (fitMapToMarkers) {
            if (hasBoundPoints)
                builder.build();
            final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    fitMapToMarkers();
                }
            };

            // The layout listener is one-shot (onGlobalLayoutOnce) so that the camera is fitted
            // once the container has a size, rather than on every later layout pass.
            if (!boundsApplied) {
                if (viewLaidOut)
                    globalLayoutListener.onGlobalLayout();
                else
                    ViewUtils.onGlobalLayoutOnce(contentContainer, globalLayoutListener);
            }
		}
	}

    //endregion

    //region ITaskResultListener

	@Override
	public void onResult(String tag, TaskInterfaces.ITaskResult result, Bundle bundleExtra) {

		// The detail batch and the map query are handled separately, and each writes only its own
		// cached result.
		if (tag.equals(TASK_GET_DETAIL)) {
			if (result.isSuccessful()) {
				TaskCommon.BatchTaskResult batch = (TaskCommon.BatchTaskResult)result;

				// The detail result is always at index 0, because requestTrainDetail adds it
				// first.
				CrwsTrains.ICrwsGetTripDetailResult traResult = (CrwsTrains.ICrwsGetTripDetailResult)batch.getResults().get(0);
				// The delay result is used only when a second entry exists, has the expected type
				// and succeeded; otherwise it is null and the delay is shown as unknown.
				CrwsDelay.CrwsDelayQueryResult queryResult =
						batch.getResults().size() > 1 && batch.getResults().get(1) instanceof CrwsDelay.CrwsDelayQueryResult
								&& ((TaskInterfaces.ITaskResult)batch.getResults().get(1)).isSuccessful()
								? (CrwsDelay.CrwsDelayQueryResult)batch.getResults().get(1)
								: null;

				// On failure the previous detail stays cached and only an error is shown; both
				// branches report it the same way.
				if (traResult.isSuccessful()) {
					tripDetailResult = traResult;
					delayQueryResult = queryResult;

					refreshTripDetail();
					supportInvalidateOptionsMenu();
				} else if (tripDetailResult != null)
					traResult.getError().showError(globalContext);
				else
					traResult.getError().showError(globalContext);

				// The sheet is re-shown only while the current sheet ID is 200 or lower.
				if (getSheetId() <= 200)
					showBottomSheetDelayed();
			} else if(tripDetailResult != null)
				result.getError().showError(globalContext);
			else
				result.getError().showError(globalContext);
		} else if(tag.equals(TASK_GET_MAP)) {
			if (result.isSuccessful()) {

                // Cast only after isSuccessful(), since a failed result has the generic type.
                CrwsTrains.ICrwsGetJourneyForMapResult journeyForMapResult = (CrwsTrains.ICrwsGetJourneyForMapResult)result;
                // When canPopOnBack() is true and the result is not truncated, the map is left
                // unchanged and an error dialog explains it.
                if (!canPopOnBack() || journeyForMapResult.isTruncated()) {
					// Collect delay queries for the trips that have a label
					ImmutableList<CrwsTrains.ICrwsTripForMap> trips = journeyForMapResult.getTrips();

					ArrayList<CrwsDelay.CrwsDelayQueryParam> delayQueries = new ArrayList<>();
					ArrayList<Integer> delayTripIndexes = new ArrayList<>();

					// Collects a delay query for each trip that has a label, keeping its trip
					// index beside it; the two lists grow in step.
					for (int ti = 0; ti < trips.size(); ti++) {
                        CrwsTrains.ICrwsTripForMap trip = trips.get(ti);
						if (!TextUtils.isEmpty(trip.getLabel())) {
							delayQueries.add(new CrwsDelay.CrwsDelayQueryParam(trip.getLabel()));
							delayTripIndexes.add(ti);
						}
					}

					// Any earlier per-trip position list is dropped so that it does not refer to
					// the new journey.
					journeyTrips = null;
					// The selection is worked out before drawing so that drawJourneyMap can colour
					// the selected pin.
					selectedMarkerId = tripMarkerIdFor(tripParam.withDelayInfo, null);

					journeyResult = journeyForMapResult;

					// Passing true lets the camera fit to the new markers if bounds were not yet
					// applied.
					drawJourneyMap(true);
					supportInvalidateOptionsMenu();
					// drawJourneyMap draws nothing for a result that is not truncated, so the
					// toast is the only feedback in that case.
					if (!journeyResult.isTruncated())
						Toast.makeText(this, R.string.journey_map_cant_show_journey, Toast.LENGTH_SHORT).show();

				} else {
					showMessageDialog(getString(R.string.dialog_error),
							getString(R.string.trip_map_cant_show_trip),
							89);
				}
			} else if(journeyResult != null)
				result.getError().showError(globalContext);
			else
				result.getError().showError(globalContext);
		}

		// Additional info
		if(tripDetailResult != null && !tripDetailResult.getTrainData().getLegends().isEmpty())
			setInfoIcon(R.drawable.ic_dashboard_icon_info_black, false);

		// Both task kinds end here, so the spinner started by either request is always cleared,
		// even on failure.
		getSwipeRefreshLayout().setRefreshing(false);
	}

    //endregion

    //region Activity events

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_detail);

		addMapLayout(false);

		setupSwipeRefresh(R.color.colorAppPublicTransport, R.color.colorAppPublicTransport);

        // Setup the workspace UI
        setupToolbar(R.drawable.ic_back_icon_black, true,
                R.drawable.ic_workspace_tile_searchconnections,
                getString(R.string.title_public_transport),
                R.color.colorAppBlack, -1, false,
                R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true, -1,
                true, new IWorkspaceToolbarClickListener() {

			        @Override
			        public void onLocationClick() {
				        moveToCurrentLocation(17f);
			        }

			        @Override
			        public void onZoomOutClick() {
				        fitMapToMarkers();
			        }
                    @Override
                    public void onParkingClick() {
                        // Nothing to do in this activity
                    }
			        @Override
			        public void onInfoClick() {
			        }
		        } );

		// These must be assigned before getMapAsync, since onMapReady and requestTrainDetail read
		// context and activity.
		this.context = this;
		this.activity = this;

        this.globalContext = GlobalContext.getInstance();

		this.taskFragment = getTaskFragment();

		// The key matches createIntent; tripParam must be non-null for both requests made from
		// this activity.
		tripParam = (TripDetailActivityParam)getIntent().getParcelableExtra("activityParam");

		// Setup content layout
		headerLayout = (LinearLayout)getInflater().inflate(R.layout.layout_bts_train_detail_workspace_header, null);
		contentLayout = (RelativeLayout)getInflater().inflate(R.layout.layout_bts_train_detail_workspace_content, null);

		// Every sheet view is looked up once here; the update methods reuse these fields and never
		// search the layout again.
		RelativeLayout contentRoot = contentLayout.findViewById(R.id.rl_activity_trip_detail);
		scrollView = contentLayout.findViewById(R.id.scroll_view);
		contentContainer = contentLayout.findViewById(R.id.root_content);
		vehicleIcon = contentLayout.findViewById(R.id.iv_veh_icon);
		vehicleName = contentLayout.findViewById(R.id.txt_veh_name);
		stopsContainer = contentLayout.findViewById(R.id.root_stops);
		positionCircleView = contentLayout.findViewById(R.id.curr_pos_circle);
		delayText = contentLayout.findViewById(R.id.txt_delay);
		lastStationDivider = contentLayout.findViewById(R.id.divider_last_station);
		lastStationButton = contentLayout.findViewById(R.id.root_last_station_btn);
		trafficRestrictionsDivider = contentLayout.findViewById(R.id.divider_traffic_restrictions);
		trafficRestrictionsTitle = contentLayout.findViewById(R.id.txt_traffic_restrictions);
		notesDivider = contentLayout.findViewById(R.id.divider_notes);
		notesTitle = contentLayout.findViewById(R.id.txt_notes);

		// The text view sits inside the last-station row, so it is looked up under that row and
		// not under the content root.
		lastStationText = lastStationButton.findViewById(R.id.text);
		lastStationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
		// The sheet stays hidden until the first detail result arrives and showBottomSheetDelayed
		// shows it.
		hideSheet();

		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		// The map is requested only after every view field is set, because onMapReady draws the
		// map and starts the detail request.
		mapFragment.getMapAsync(this);

        // Request the route
		if (journeyResult == null && !getTaskFragment().hasTask(TASK_GET_MAP, null)) {
			// The map query starts only when no journey is cached and no query with this tag is
			// pending, so a second onCreate does not send a duplicate.
			getSwipeRefreshLayout().setRefreshing(true);
			getTaskFragment().executeTask(TASK_GET_MAP, tripParam.tripDetailParam, null, true, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering here stops minute updates while the activity is not in the foreground;
		// onResume registers the receiver again.
		minuteChangeReceiver.unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered with true; the info icon is then restored because a cached detail may carry
		// legends.
		minuteChangeReceiver.register(this, true);

		// Additional info
		if(tripDetailResult != null && !tripDetailResult.getTrainData().getLegends().isEmpty())
			setInfoIcon(R.drawable.ic_dashboard_icon_info_black, false);
	}

    //endregion

    //region GoogleMap overrides

	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);

		// Set the map styles
		try {
			// A missing style resource is only logged, and the map keeps its default style.
			googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
		} catch (Resources.NotFoundException e) {
			Timber.e(e);
		}

		getMap().setOnMarkerClickListener(this);
		// Half the screen height matches the expanded sheet, so fitted bounds avoid the area the
		// sheet covers.
		bottomPadding = Utils.getScreenHeight(activity) / 2;
        // Draws any journey that arrived before the map was ready, then starts the detail request;
        // the detail is therefore only fetched once the map exists.
        drawJourneyMap(true);
        requestTrainDetail();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so tagged start, end and transfer markers neither
		// centre the camera nor open an info window; other markers keep the default behaviour.
		return marker.getTag() != null && marker.getTag().equals("NOT_CLICKABLE_MARKER_TAG");
	}

    //endregion

	public TaskFragment getTaskFragment() {
		// Created lazily so that calls made before onCreate assigns the field still get a
		// fragment.
		if (taskFragment == null)
			taskFragment = TaskFragment.getOrAddFragment(this);

		return taskFragment;
	}

	@Override
	public String getFeedbackContext() {
		return getString(R.string.title_public_transport);
	}

	private void showBottomSheetDelayed() {
		// The sheet is hidden first and shown after 200 ms, so a hide and show issued in quick
		// succession settle into one visible sheet.
		hideSheet();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Collapse, then set the maximum height, then show with ID 100, then expand; the
				// listener is attached last so it sees the sheet's later state changes.
				collapseSheet();
				updateSheetMaxHeight(true);
				showSheet(
						headerLayout,
						contentLayout,
						100,
						null);
				// The sheet cannot be collapsed after this, so it stays either expanded or
				// collapsed.
				setSheetCollapsible(false);
				expandSheet();
				scheduleDeferredListener(bottomSheetListener);
			}
		}, 200L);
	}

	/**
	 * Map padding in pixels, used by fitMapToMarkers; bottomPadding follows the sheet state and
	 * topPadding is recomputed from the toolbar on each fit.
	 */
	int bottomPadding = 0; // gets updated in the relevant functions
	int topPadding = 0; // gets updated in the relevant functions
	/**
	 * Finds the route where the train should be now and moves the circle there, or part of the way
	 * to the next stop while the train runs between them.
	 */
	private void updateTrainPosition(final CrwsTrains.CrwsTrainDataInfo trainData, int delay) {
		// A known delay shifts now back so that the timetable is compared with delayed progress; a
		// delay of 5 at 10:07 compares against 10:02, and an unknown delay shifts nothing.
		DateTime now = new DateTime().minusMinutes(delay == Integer.MIN_VALUE ? 0 : delay);
		// Left at -1 before the first stop's time and after the last stop's departure, which hides
		// the circle.
		int currentStopIndex = -1;
		// Example: arrivals 10:00, 10:10 and 10:20 with now at 10:05 give index 0, because 10:00
		// is not after now and 10:10 is; later stops fail the first test.
		for (int i = 0; i < trainData.getRoutes().size(); i++) {
			CrwsTrains.CrwsTrainRouteInfo step = trainData.getRoutes().get(i);
			if (step.getArrivalOrDepartureTime().getMillis() <= now.getMillis()) {
				// For the last route the train still counts as there only until its
				// departure-or-arrival time.
				if (i + 1 >= trainData.getRoutes().size()) {
					if (step.getDepartureOrArrivalTime().getMillis() >= now.getMillis())
						currentStopIndex = i;
				} else {
					if (trainData.getRoutes().get(i + 1).getArrivalOrDepartureTime().getMillis() > now.getMillis())
						currentStopIndex = i;
				}
			}
		}

		// The circle position needs row heights, so the work is put in a layout listener that runs
		// at once when the row is measured, or after the next layout otherwise.
		if (currentStopIndex >= 0) {
            // Move the position marker according to itinerary
			final int index = currentStopIndex;
            final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View v = stopsContainer.getChildAt(index);
                    if (v != null) {
                        // The circle sits on the stop row while the train is still waiting there,
                        // at the last stop, or when the departure is not before the next arrival;
                        // the last case also keeps the division below from using zero or a
                        // negative time.
                        DateTime stopDeparture = trainData.getRoutes().get(index).getDepartureOrArrivalTime();
                        if (index == trainData.getRoutes().size() -1 || stopDeparture.getMillis() >= now.getMillis() || stopDeparture.getMillis() >= trainData.getRoutes().get(index + 1).getArrivalOrDepartureTime().getMillis()) {
                            positionCircleView.setPositionAndColor(v.getTop() + v.getHeight() / 2, trainData.getInfo().getColor());
                        } else {
                            View nextH = stopsContainer.getChildAt(index + 1);
                            if (nextH != null) {
                                // Example: departure 10:01, next arrival 10:10, now 10:05 gives
                                // pct = 4/9, about 0.44, so the circle sits 44% of the way between
                                // the two row centres.
                                float pct = (float)(now.getMillis() - stopDeparture.getMillis()) /
                                        (trainData.getRoutes().get(index + 1).getArrivalOrDepartureTime().getMillis() - stopDeparture.getMillis());

                                int y0 = v.getTop() + v.getHeight() / 2;
                                int y1 = nextH.getTop() + nextH.getHeight() / 2;
                                positionCircleView.setPositionAndColor(y0 + (int) (pct * (y1 - y0)), trainData.getInfo().getColor());
                            }
                        }
                    }
                }
            };

			// A measured row (height above zero) lets the position be set immediately; otherwise
			// the update waits for the next global layout.
			View v = stopsContainer.getChildAt(currentStopIndex);
			if (v != null && v.getHeight() > 0)
				globalLayoutListener.onGlobalLayout();
			else
				ViewUtils.onGlobalLayoutOnce(stopsContainer, globalLayoutListener);
        } else {
			// Integer.MIN_VALUE is passed as the position when the train is not on any route.
			positionCircleView.setPositionAndColor(Integer.MIN_VALUE, 0);
		}
	}

	/**
	 * Keeps the train sheet on screen and adapts the map padding to the sheet's state.
	 */
	private WorkspaceActivity.IWorkspaceBottomSheetChangeListener bottomSheetListener = new WorkspaceActivity.IWorkspaceBottomSheetChangeListener() {
		@Override
		public void onSheetStateChanged(int sheetId, int nextState) {
			// When sheet 101 or sheet 104 is hidden, the train sheet (ID 100) is shown again after
			// the usual delay.
			if (sheetId == 101) {
				if (nextState == BOTTOM_SHEET_HIDDEN) {
					showBottomSheetDelayed();
				}
			} else if (sheetId == 104) {
				if (nextState == BOTTOM_SHEET_HIDDEN) {
					showBottomSheetDelayed();
				}
			} else if (sheetId == 100)
				if (nextState == BOTTOM_SHEET_HIDDEN) {
					// A hidden train sheet is collapsed at once, so only its header remains and
					// the padding becomes the header height.
					collapseSheet();
					bottomPadding = headerLayout.getHeight();
				} else if (nextState == BOTTOM_SHEET_COLLAPSED) {
					// In the collapsed state only the header covers the map, so the padding
					// shrinks to its height before the camera refits.
					updateSheetMaxHeight(true);
					bottomPadding = headerLayout.getHeight();
					fitMapToMarkers();
				} else if (nextState == BOTTOM_SHEET_EXPANDED) {
					// In the expanded state the padding matches the half-screen padding set in
					// onMapReady.
					bottomPadding = Utils.getScreenHeight(activity) / 2;
					fitMapToMarkers();
				} else if (nextState == -1) {
					// State -1 lowers the maximum height only when the sheet was expanded before.
					if (getPreviousSheetState() == BOTTOM_SHEET_EXPANDED)
						updateSheetMaxHeight(false);
				}
		}
	};

	/**
	 * Carries the trip query and a delay flag through the intent; it is written and read with the
	 * project's named-value API.
	 */
	public static class TripDetailActivityParam extends ApiBase.ApiParcelable {
		/**
		 * Every parcel is rebuilt through the input constructor, so the write and read orders must
		 * stay identical.
		 */
		public static final ApiBase.ApiCreator<TripDetailActivityParam> CREATOR =
				new ApiBase.ApiCreator<TripDetailActivityParam>() {
					@Override
					public TripDetailActivityParam create(ApiDataIO.ApiDataInput input) {
						return new TripDetailActivityParam(input);
					}

					@Override
					public TripDetailActivityParam[] newArray(int size) {
						return new TripDetailActivityParam[size];
					}
				};

		/**
		 * Used both as the map query parameter and as the first entry of the detail batch.
		 */
		public final CrwsTrains.ICrwsGetTripDetailParam tripDetailParam;
		/**
		 * Read when choosing the selected marker once the journey arrives.
		 */
		public final boolean withDelayInfo;

		public TripDetailActivityParam(CrwsTrains.ICrwsGetTripDetailParam tripDetailParam, boolean withDelayInfo) {
			this.tripDetailParam = tripDetailParam;
			this.withDelayInfo = withDelayInfo;
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int flags) {
			// The query is written with its type name so that readWithName can restore the right
			// concrete class; the flag follows it.
			output.writeWithName(tripDetailParam, flags);
			output.writeBoolean(withDelayInfo);
		}

		/**
		 * Reads the fields in the order save writes them; reordering either side would mix up the
		 * values.
		 */
		public TripDetailActivityParam(ApiDataIO.ApiDataInput input) {
			tripDetailParam = (CrwsTrains.ICrwsGetTripDetailParam)input.readWithName();
			withDelayInfo = input.readBoolean();
		}
	}

	private void updateDelay(int delay) {
		// A negative delay is shown as 0, so an early train reads as on time.
		if (delay != Integer.MIN_VALUE) {
			delayText.setVisibility(View.VISIBLE);
			delayText.setText(CustomHtml.toSpanned(this, CustomHtml.delayText(
					this, Math.max(0, delay), "", false)));
		} else
			delayText.setVisibility(View.GONE);
	}

	/**
	 * @return the current delay in minutes, or Integer.MIN_VALUE if it is unknown
	 */
	private int getCurrentDelayMinutes() {
		// A delay exists only when the detail is loaded and the delay query returned exactly one
		// position; zero or several positions count as unknown.
		if (tripDetailResult != null) {
			CrwsDelay.CrwsTrainPositionInfo position = delayQueryResult != null
					? delayQueryResult.getTrainPositionInfo() : null;
			if (position != null && position.getPositions().size() == 1) {
				String delay = position.getPositions().get(0).getDelay();
				try {
					// A delay that is not a number is logged and treated as unknown, never as 0.
					return Integer.parseInt(delay);
				} catch (NumberFormatException e) {
					Timber.e(e);
				}
			}
		}
		return Integer.MIN_VALUE;
	}

	private void updateLastStation(CrwsDelay.CrwsTrainPositionInfo position) {
		// The row is shown only for a single position with non-empty text; otherwise the row and
		// its divider are hidden together.
		if (position != null && position.getPositions().size() == 1
				&& !TextUtils.isEmpty(position.getPositions().get(0).getPosition())) {
			lastStationDivider.setVisibility(View.VISIBLE);
			lastStationButton.setVisibility(View.VISIBLE);
			lastStationText.setText(position.getPositions().get(0).getPosition());
		} else {
			lastStationDivider.setVisibility(View.GONE);
			lastStationButton.setVisibility(View.GONE);
		}
	}

	private void updateNotes(CrwsTrains.CrwsTrainDataInfo trainData) {
		// Delete all notes
		int firstElementToDelete = contentContainer.indexOfChild(notesTitle) + 1;
		// Notes are the last section of the container, so everything after notesTitle is removed
		// before the notes are added again, which keeps repeated refreshes from stacking notes.
		contentContainer.removeViews(firstElementToDelete,
				contentContainer.getChildCount() - firstElementToDelete);

		// An empty remark list hides the title and divider; the old rows were already removed
		// above.
		if (trainData.getRemarks().getRemarks().size() > 0) {

			notesDivider.setVisibility(View.VISIBLE);
			notesTitle.setVisibility(View.VISIBLE);

			// Add current set
			ArrayList<String> noteLines = new ArrayList<>();
			for (CrwsTrains.CrwsRemarkInfo remark : trainData.getRemarks().getRemarks()) {
				// Only remarks whose type shares a bit with the mask are shown; those with bit 2
				// set and containing a pipe are split into several lines, so "a|b" becomes two
				// notes.
				if ((remark.getType() & 0x11ff) != 0) {
					if ((remark.getType() & 2) != 0
							&& remark.getText().contains("|")) {
						Collections.addAll(noteLines, remark.getText().split("\\|"));
					} else
						noteLines.add(remark.getText());
				}
			}

			for (int noteIndex = 0; noteIndex < noteLines.size(); noteIndex++) {
				// A divider goes before every note except the first, so N notes get N-1 dividers.
				if (noteIndex > 0)
					addDivider(true, contentContainer.getChildCount());

				String note = noteLines.get(noteIndex);

				// Format the text enclosed in {} and in «»
				int from = -1;
				// Each {…} span is replaced with its formatted form; a brace with no closing brace
				// after it is left as it is.
				while ((from = note.indexOf('{', from + 1)) >= 0) {
					int till = note.indexOf('}', from + 1);
					if (till > from) {
						note = note.substring(0, from)
								+ CustomHtml.formatBracedText(note.substring(from + 1, till))
								+ note.substring(till + 1);
						from = till + 1;
					}
				}

				from = -1;
				// The same replacement is done for text between « and »; spans that are not closed
				// stay literal.
				while ((from = note.indexOf('«', from + 1)) >= 0) {
					int till = note.indexOf('»', from + 1);
					if (till > from) {
						note = note.substring(0, from)
								+ CustomHtml.formatQuotedText(note.substring(from + 1, till))
								+ note.substring(till + 1);
						from = till + 1;
					}
				}

				// Appended at the end of the container, which keeps notes after every other
				// section.
				addNote(R.drawable.ic_publictransport_dot, CustomHtml.toSpanned(this, note),
						contentContainer.getChildCount());
			}
		} else {
			notesDivider.setVisibility(View.GONE);
			notesTitle.setVisibility(View.GONE);
		}
	}

	private void updateRestrictions(CrwsTrains.CrwsTrainDataInfo trainData) {
		// With no restrictions only the title and divider are hidden; rows from earlier refreshes
		// are removed only on the path that has restrictions.
		if (trainData.getRestrictions().size() > 0) {
			trafficRestrictionsTitle.setVisibility(View.VISIBLE);
			trafficRestrictionsDivider.setVisibility(View.VISIBLE);

			// Remove previous items
			int firstRem = contentContainer.indexOfChild(trafficRestrictionsTitle) + 1;
			// Removes the rows between the restrictions title and notesDivider, that is, the rows
			// from the previous refresh.
			contentContainer.removeViews(firstRem,
					contentContainer.indexOfChild(notesDivider) - firstRem);

			// Each row is inserted just before notesDivider, so rows keep their order and stay
			// above the notes section.
			for (int ri = 0; ri < trainData.getRestrictions().size(); ri++) {
				final CrwsRestrictions.CrwsRestriction restriction = trainData.getRestrictions().get(ri);
				if (ri > 0)
					addDivider(true, contentContainer.indexOfChild(notesDivider));

				final String restrictionUrl = restriction
						.getInfoUrl(globalContext);
				// A restriction without an info URL becomes a plain row; one with a URL is
				// underlined and opens the URL when tapped.
				if (TextUtils.isEmpty(restrictionUrl))
					addNote(R.drawable.ic_publictransport_dot_red,
							CustomHtml.toSpanned(this, restriction.getMessage(globalContext)),
							contentContainer.indexOfChild(notesDivider));
				else {
					TrainNoteLayout row = addNote(R.drawable.ic_publictransport_dot_red,
							CustomHtml.toSpanned(this, CustomHtml.underline(restriction
									.getMessage(globalContext))),
							contentContainer.indexOfChild(notesDivider));
					row.setClickable(true);
					row.setFocusable(true);
					ViewUtils.setBackgroundKeepPadding(row,
							R.drawable.list_selector_holo_light);
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								// Opens the URL with whatever app handles ACTION_VIEW; any
								// failure, such as no matching app, shows a toast instead of
								// crashing.
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.parse(restrictionUrl));
								startActivity(i);
							} catch (Exception e) {
								Toast.makeText(TrainActivity.this,
										R.string.err_unknown_error, Toast.LENGTH_LONG)
										.show();
							}
						}
					});
				}
			}
		} else {
			trafficRestrictionsTitle.setVisibility(View.GONE);
			trafficRestrictionsDivider.setVisibility(View.GONE);
		}
	}

	private void updateStops(CrwsTrains.CrwsTrainDataInfo trainData, int passIndex, int targetIx, int delayMin) {
		// Indices out of range fall back to the first and last stop, so -1 shows the whole route
		// as travelled.
		int FROM_STOP = passIndex >= 0 && passIndex < trainData.getRoutes().size() ? passIndex : 0;
		int TO_STOP = targetIx >= 0 && targetIx < trainData.getRoutes().size() ? targetIx : trainData.getRoutes().size() - 1;

		// Add stops
		stopsContainer.removeAllViews();
		// The rows are rebuilt from scratch on every refresh, and updateTrainPosition expects
		// child i to be route i.
		LayoutInflater inflater = getLayoutInflater();
		int passedSegColor = ContextCompat.getColor(this, R.color.colorAppPublicTransport);
		int secondaryPathColor = getResources().getColor(R.color.path_segment_secondary);
		boolean hasDelay = false;
		// One stop at 10:00 or later sets hasDelay, and hasDelay is then passed when formatting
		// the times of every row, so single-digit hours are padded to line up.
		for(CrwsTrains.CrwsTrainRouteInfo s : trainData.getRoutes())
			if(!TimeAndDistanceUtils.isEarlyTime(this, s.getDepartureOrArrivalTime(), s.getDepartureTime() == null)) {
				hasDelay = true;
				break;
			}

		// Example with 5 stops, FROM 1 and TO 3: stop 0 has none before and 1 after, stop 1 has 1
		// before and 2 after, stops 2 and 3 have 2 before, stop 3 has 1 after, and stop 4 has 1
		// before and none after.
		for (int i = 0; i < trainData.getRoutes().size(); i++) {
			CrwsTrains.CrwsTrainRouteInfo s = trainData.getRoutes().get(i);
			View row = inflater.inflate(
					R.layout.trip_detail_stop, stopsContainer, false);

			TrainPathSegmentView pathSeg = ((TrainPathSegmentView) row
					.findViewById(R.id.path_segment));
			TextView txtPlace = row.findViewById(R.id.txt_stop);
			TextView txtTime = row.findViewById(R.id.txt_time);

			// Line types: 0 = none, 1 = outside the travelled part, 2 = travelled part
			int lineBefore = i == 0 ? 0 :
					i > FROM_STOP && i <= TO_STOP
							? 2 : 1;
			int lineAfter = i + 1 == trainData.getRoutes().size() ? 0 :
					i >= FROM_STOP && i < TO_STOP
							? 2 : 1;

			// The dot takes the travelled colour when either adjacent line is travelled, or when
			// the stop is the boarding stop itself.
			TrainPathSegmentView.PathSegmentState state = new TrainPathSegmentView.PathSegmentState(
					lineBefore, lineAfter,
					lineBefore == 2 ? passedSegColor : secondaryPathColor,
					lineBefore == 2 || lineAfter == 2
							|| (i == FROM_STOP && i <= TO_STOP) ? passedSegColor : secondaryPathColor,
					lineAfter == 2 ? passedSegColor : secondaryPathColor);

			pathSeg.setState(state);

			// Time
			StringBuilder time = new StringBuilder();
			// Arrival time goes first; the padding flag is passed for it only at stops with no
			// departure time, such as the last stop.
			if (s.getArrivalTime() != null)
				time.append(TimeAndDistanceUtils.formatTimeHhmm(this, s.getArrivalTime(), true,
						hasDelay && s.getDepartureTime() == null));

			// With both times present the text reads "arrival - departure"; with only one, that
			// single time is shown.
			if (s.getDepartureTime() != null) {
				if (time.length() > 0)
					time.append(" - ");

				time.append(TimeAndDistanceUtils.formatTimeHhmm(this, s.getDepartureTime(), false, hasDelay));
			}

			txtTime.setText(time.toString());

			// Name
			txtPlace.setText(CustomHtml.formatStopName(this, s.getStation().getName(), s.getStation().getDescription(), s.getStopFlags()));

			// Rows are added in route order, so child index and route index stay the same.
			stopsContainer.addView(row);
		}

	}

	private void updateVehicleHeader(CrwsTrains.CrwsTrainDataInfo trainData) {
		int icon = AppUtils.getTransportIcon(trainData.getInfo().getVehicleType());
		// A missing icon becomes INVISIBLE rather than GONE, which keeps its space so the name
		// does not shift.
		if (icon != 0) {
			vehicleIcon.setVisibility(View.VISIBLE);
			vehicleIcon.setImageResource(icon);
		} else
			vehicleIcon.setVisibility(View.INVISIBLE);

		vehicleName.setText(CustomHtml.formatVehicleName(this, trainData.getInfo().getDisplayName(),
				trainData.getInfo().getNumber()));
	}

	private void addDivider(boolean spacingLeft, int position) {
		View divider = getLayoutInflater().inflate(
				R.layout.divider_hor_thin, contentContainer, false);
		// Dividers between items are indented by the large column width; a false value gives a
		// full-width line.
		if (spacingLeft)
			((ViewGroup.MarginLayoutParams)divider.getLayoutParams()).leftMargin = getResources()
					.getDimensionPixelOffset(R.dimen.column_width_large);
		// The position lets callers put dividers either before notesDivider or at the end of the
		// container.
		contentContainer.addView(divider, position);
	}

	private TrainNoteLayout addNote(int iconResId, CharSequence text, int position) {
		// Inflated with the container as parent but not attached, so the layout params are correct
		// before addView inserts the view at the given position.
		TrainNoteLayout lay = (TrainNoteLayout) getLayoutInflater().inflate(
				R.layout.detail_note, contentContainer, false);
		lay.setIcon(iconResId);
		lay.setText(text);
		contentContainer.addView(lay, position);
		// Returned so the caller can make the row clickable.
		return lay;
	}

	private MarkerOptions createStopMarkerOptions(int type, boolean smallMarker, LocPoint position) {
		// Station (1 = start, 2 = end, 3 = transfer)
		if (type == 1 || type == 2 || type == 3) {
			// Types 1, 2 and 3 select the start, finish and transfer icon with green, red and blue
			// backgrounds; any other type gets a plain cached pin.
			int foreIcon = 0;
			int backColor = 0;
			if (type == 1) {
				foreIcon = R.drawable.ic_searchconnections_map_routestart;
				backColor = R.color.colorAppBusLinesGreen;
			} else if (type == 2) {
				foreIcon = R.drawable.ic_searchconnections_map_routefinish;
				backColor = R.color.colorAppBusLinesRed;
			} else if (type == 3) {
				foreIcon = R.drawable.ic_searchconnections_map_routetransfer;
				backColor = R.color.colorAppPublicTransport;
			}

			// The icon is drawn white on the type's background colour, with the side padding taken
			// from resources.
			MarkerOptionsProperty property = new MarkerOptionsProperty(
					VectorDrawableCompat.create(getResources(), foreIcon, null),
					null,
					new LatLng(position.getLatitude(), position.getLongitude()),
					R.color.colorAppWhite, R.color.colorAppBusLines, R.color.colorAppWhite, backColor,
					smallMarker,
					getResources().getDimension(R.dimen.marker_oval_side_padding),
					180);

            return createMarkerOptions(property, true);
		} else {
			// Other types
			return globalContext.getMapPinCache()
					.getMarkerOptions(0, 0, 0).position(toLatLng(position));
		}
	}

	/**
	 * Fits the map camera to all markers, padded for the toolbar and the bottom sheet.
	 */
	public void fitMapToMarkers() {

		// Bounds come from every marker in markerIds; with no markers nothing happens, which also
		// avoids building bounds with no points.
		if(!markerIds.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Map.Entry<Marker, IMarkerId> entry : markerIds.entrySet())
                builder.include(entry.getKey().getPosition());

            LatLngBounds bnd = builder.build();
            // The top padding is three quarters of the toolbar plus status bar; for example, 168 +
            // 72 = 240 px gives 180 px.
            topPadding = (int)((getToolbarLayout().getHeight() + getStatusBarHeight())*0.75);

            // The map padding (top from the toolbar, bottom from the sheet state) is set before
            // animating, so the bounds fit the uncovered area.
            if (getMap() != null && bnd != null) {
                getMap().setPadding(0, topPadding, 0, bottomPadding);
                // A 40 px margin keeps edge markers away from the padded border.
                CameraUpdate upd = CameraUpdateFactory.newLatLngBounds(bnd, 40);
                getMap().animateCamera(upd);
            }
        }
	}
}

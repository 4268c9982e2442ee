/*
 * Shows one public-transport connection as a bottom sheet of train rows, restrictions, agencies
 * and fares over a map of the journey. onCreate reads the intent parameter and coordinate extras,
 * inflates the sheet layouts, requests the map and starts the journey task. onMapReady then draws
 * whatever journey data exists and starts the connection task. onResult routes both task results:
 * the connection is rendered into rootContent in front of fixed anchor views, and the journey is
 * stored and drawn as markers and polylines. markerIds and bottomPadding are shared between
 * drawing, the sheet listener and zoomToMarkers, and the minute receiver refreshes the header time
 * only between onResume and onPause.
 */
package com.ralnobex.public_transport.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsConnections;
import com.ralnobex.public_transport.crws.CrwsDelay;
import com.ralnobex.public_transport.crws.CrwsEnums;
import com.ralnobex.public_transport.crws.CrwsRestrictions;
import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.base.BaseBroadcastReceivers;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.public_transport.style.MapPinCache;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.public_transport.TrainDotLineView;
import com.ralnobex.view.public_transport.TrainNoteLayout;
import com.ralnobex.view.public_transport.TrainView;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;

import timber.log.Timber;

/**
 * Acts as the map-ready callback, the task-result listener and the marker-click listener at once,
 * so map drawing and both network tasks update the same fields on the UI thread.
 */
public class ConnectionActivity extends WorkspaceActivity implements OnMapReadyCallback, TaskInterfaces.ITaskResultListener,
    TaskFragment.ITaskFragmentActivity, GoogleMap.OnMarkerClickListener {

  /**
   * Parcelable argument for this activity. save and the input constructor must keep the
   * same field order, or the fields after the first mismatch are read wrong.
   */
  public static class JourneyDetailActivityParam extends ApiBase.ApiParcelable {
    /**
     * create hands the stream to the input constructor, so the field order lives in one place next
     * to save.
     */
    public static final ApiBase.ApiCreator<JourneyDetailActivityParam> CREATOR = new ApiBase.ApiCreator<JourneyDetailActivityParam>() {
      @Override
      public JourneyDetailActivityParam create(ApiDataIO.ApiDataInput input) {
        return new JourneyDetailActivityParam(input);
      }

      @Override
      public JourneyDetailActivityParam[] newArray(int size) {
        return new JourneyDetailActivityParam[size];
      }
    };

    /**
     * Identifies the connection that loadConnection requests under the TASK_GET_CONNECTION tag;
     * openTrainDetail also reads its ids.
     */
    public final CrwsConnections.CrwsGetConnectionParam connectionParam;
    public final boolean fromFavorite;
    /**
     * Start of the one-day window that updateHeaderTime passes to formatRelativeTime.
     */
    public final DateTime departure;
    /**
     * Request sent with the TASK_GET_JOURNEY task from onCreate.
     */
    public final CrwsTrains.ICrwsGetJourneyForMapParam journeyMapParam;
    /**
     * Passed to tripMarkerIdFor when a journey result arrives, to pick the initially selected
     * marker.
     */
    public final boolean showMap;
    public final JourneyMapConnIdsList mapConnIds;

    public JourneyDetailActivityParam(CrwsConnections.CrwsGetConnectionParam connectionParam, boolean fromFavorite,
        DateTime departure, CrwsTrains.ICrwsGetJourneyForMapParam journeyMapParam, boolean showMap, JourneyMapConnIdsList mapConnIds) {
      this.connectionParam = connectionParam;
      this.fromFavorite = fromFavorite;
      this.departure = departure;
      this.journeyMapParam = journeyMapParam;
      this.showMap = showMap;
      this.mapConnIds = mapConnIds;
    }

    @Override
    public void save(ApiDataIO.ApiDataOutput output, int flags) {
      // Must stay first, because the input constructor reads connectionParam first through its
      // CREATOR.
      output.writeObject(connectionParam, flags);
      output.writeBoolean(fromFavorite);
      output.writeDateTime(departure);
      // journeyMapParam is an interface type, so it goes through the named-object path. Reading it
      // uses readWithName plus a cast instead of a fixed CREATOR.
      output.writeWithName(journeyMapParam, flags);
      output.writeBoolean(showMap);
      output.writeObject(mapConnIds, flags);
    }

    /**
     * Mirrors save field for field; reordering either side breaks restored intents.
     */
    public JourneyDetailActivityParam(ApiDataIO.ApiDataInput input) {
      // Reads in exactly the order save writes: connection, favorite flag, departure, named map
      // param, showMap, id list.
      this.connectionParam = input.readObject(CrwsConnections.CrwsGetConnectionParam.CREATOR);
      this.fromFavorite = input.readBoolean();
      this.departure = input.readDateTime();
      this.journeyMapParam = (CrwsTrains.ICrwsGetJourneyForMapParam)input.readWithName();
      this.showMap = input.readBoolean();
      this.mapConnIds = input.readObject(JourneyMapConnIdsList.CREATOR);
    }
  }

  /**
   * Parcelable pair of a connection id list and a selected index, serialized as the integer list
   * followed by the int.
   */
  public static class JourneyMapConnIdsList extends ApiBase.ApiParcelable {
    public static final ApiBase.ApiCreator<JourneyMapConnIdsList> CREATOR = new ApiBase.ApiCreator<JourneyMapConnIdsList>() {
      @Override
      public JourneyMapConnIdsList create(ApiDataIO.ApiDataInput input) {
        return new JourneyMapConnIdsList(input);
      }

      @Override
      public JourneyMapConnIdsList[] newArray(int size) {
        return new JourneyMapConnIdsList[size];
      }
    };

    // list of connection ids
    public final ImmutableList<Integer> connIds;
    public final int selectedIndex;

    public JourneyMapConnIdsList(ImmutableList<Integer> connIds, int selectedIndex) {
      this.connIds = connIds;
      this.selectedIndex = selectedIndex;
    }

    @Override
    public void save(ApiDataIO.ApiDataOutput output, int flags) {
      // The list goes first; the input constructor reads readIntegers before readInt, so these two
      // lines must keep this order.
      output.writeIntegers(connIds);
      output.writeInt(selectedIndex);
    }

    public JourneyMapConnIdsList(ApiDataIO.ApiDataInput input) {
      connIds = input.readIntegers(); // Integer
      selectedIndex = input.readInt();
    }
  }

  private ScrollView scrollView;
  /**
   * Holds the connection body; dynamic rows are inserted in front of the anchor views below, and
   * every insertion re-reads their index with indexOfChild because each added view shifts them.
   */
  private ViewGroup rootContent;
  /**
   * Anchor that ends the train section: fillTrains inserts every train, transfer and divider right
   * above it, and renderConnection removes everything above it.
   */
  private View trafficRestrictionsDivider;
  /**
   * Header of the restrictions section; the notes between it and agenciesDivider are rebuilt by
   * fillRestrictions.
   */
  private View trafficRestrictionsView;
  private View agenciesDivider;
  /**
   * Agency caption; the notes between it and fareDivider are rebuilt by fillAgencies.
   */
  private TextView agenciesView;
  private View fareDivider;
  private View fareView;
  /**
   * Separate container for price rows, emptied completely on each fillPrices call.
   */
  private ViewGroup fareRoot;
  private BaseActivity activity;
  private GlobalContext globalContext;
  private JourneyDetailActivityParam journeyParam;
  private TaskFragment taskFragment;
  private CrwsConnections.CrwsGetConnectionParam connectionParam;
  private CrwsConnections.CrwsConnectionInfo connectionInfo;
  private TextView headerLeft;
  private TextView headerRight;
  private LinearLayout headerLayout;
  private RelativeLayout contentLayout;
  /**
   * One TrainView per train in connection order; collectTrainStates reads their expansion state by
   * this order.
   */
  private final ArrayList<TrainView> trainViews = new ArrayList<>();
  /**
   * Every marker on the map with its id, including the second icon marker at each endpoint or
   * transfer; cleared together with the map and used by zoomToMarkers for the camera bounds.
   */
  private final HashMap<Marker, WorkspaceActivity.IMarkerId> markerIds = new HashMap<>();
  /**
   * Latest successful TASK_GET_JOURNEY result; drawJourneyOnMap draws nothing while it is null.
   */
  private CrwsTrains.ICrwsGetJourneyForMapResult journeyResult;
  private ImmutableList<WorkspaceActivity.TripWithPos> tripsWithPos;
  /**
   * Bottom map padding in pixels: half the screen height on map ready or when sheet 100 is
   * expanded, the header height when it is collapsed or hidden.
   */
  int bottomPadding = 0;
  int topPadding = 0;
  /**
   * When its type is 0 it is a TripStopId, and the pin at that trip and stop index is drawn in the
   * train's color.
   */
  private WorkspaceActivity.IMarkerId selectedMarkerId;
  private boolean mapLayoutDone;
  /**
   * Set by a one-shot global layout listener from onCreate; lets drawJourneyOnMap zoom immediately
   * instead of waiting for a layout pass.
   */
  private boolean layoutReady;
  /**
   * Intent extras; only values starting with CrwsEnums.locPrefix are parsed as coordinates and
   * drawn as extra origin and destination markers.
   */
  private String fromCoords;
  private String toCoords;
  private Context context;

  /* Reacts to bottom sheet state changes. */
  private WorkspaceActivity.IWorkspaceBottomSheetChangeListener bottomSheetListener = new WorkspaceActivity.IWorkspaceBottomSheetChangeListener() {
    @Override
    public void onSheetStateChanged(int sheetId, int sheetState) {
      // Sheets 101 and 104 hiding rebuild the detail sheet. Sheet 100 sets the map's bottom
      // padding according to its state.
      if (sheetId == 101) {
        if (sheetState == BOTTOM_SHEET_HIDDEN) {
          expandBottomSheet();
        }
      } else if (sheetId == 104) {
        if (sheetState == BOTTOM_SHEET_HIDDEN) {
          expandBottomSheet();
        }
      } else if (sheetId == 100) {
        if (sheetState == BOTTOM_SHEET_HIDDEN) {
          collapseSheet();
          // Hidden or collapsed, only the header strip covers the map, so the header height is the
          // padding zoomToMarkers will use next.
          bottomPadding = headerLayout.getHeight();
        } else if (sheetState == BOTTOM_SHEET_COLLAPSED) {
          updateSheetMaxHeight(true);
          bottomPadding = headerLayout.getHeight();
          zoomToMarkers();
        } else if (sheetState == BOTTOM_SHEET_EXPANDED) {
          // Expanded, half the screen height is reserved at the bottom before the camera is fitted
          // again.
          bottomPadding = Utils.getScreenHeight(activity) / 2;
          zoomToMarkers();
        } else {
          // Only a state of -1 arriving right after EXPANDED is handled here, with the false
          // counterpart of the updateSheetMaxHeight(true) call made on collapse.
          if (sheetState == -1 && getPreviousSheetState() == BOTTOM_SHEET_EXPANDED) {
            updateSheetMaxHeight(false);
          }
        }
      }
    }
  };

  /**
   * Updates the header time on every minute change
   */
  private final BaseBroadcastReceivers.OnMinuteChangeReceiver minuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
    @Override
    public void onMinuteChanged() {
      // Runs only while registered, which onResume and onPause bracket, so the relative time
      // refreshes only in the foreground.
      updateHeaderTime();
    }
  };

  /**
   * Rebuilds the whole sheet body from connectionInfo; trainStates holds one expansion flag per
   * train index, and null leaves every train collapsed.
   */
  private void renderConnection(ImmutableList<Boolean> trainStates) {
    // Removes all train rows, transfers and dividers above the first anchor; if the divider were
    // missing, indexOfChild gives -1, Math.max turns it into 0 and nothing is removed.
    rootContent.removeViews(0, Math.max(rootContent.indexOfChild(trafficRestrictionsDivider), 0));
    trainViews.clear();

    final CrwsConnections.CrwsConnectionInfo c = connectionInfo;
    // No connection yet: the body is hidden and both header texts are cleared.
    if (c == null) {
      scrollView.setVisibility(View.GONE);
      headerLeft.setText("");
      headerRight.setText("");
    } else {
      scrollView.setVisibility(View.VISIBLE);
      updateHeaderTime();
      // Joins the two parts only when both are non-empty, e.g. "1 h 5 min" and "42 km" give "1 h 5
      // min, 42 km"; an empty time length leaves just "42 km".
      StringBuilder rightText = new StringBuilder(c.getTimeLength());
      if (c.getDistance().length() > 0) {
        if (c.getTimeLength().length() > 0) {
          rightText.append(", ");
        }
        rightText.append(c.getDistance());
      }
      headerRight.setText(rightText);
      // Trains go first; each later fill clears and refills only its own slot between two anchors,
      // so the sections can be filled in any order.
      fillTrains(c, trainStates);
      fillRestrictions(c);
      fillAgencies(c);
      fillPrices(c);
    }
  }

  /**
   * Repaints the whole journey: for each trip, an optional coordinate origin, a grey transfer line
   * from the previous trip, the trip's polyline and stop markers, and an optional coordinate
   * destination; zoom schedules a camera fit afterwards.
   */
  private void drawJourneyOnMap(boolean zoom) {
    if (getMap() != null) {
      // Clearing the map and markerIds together keeps markerIds holding only markers that are
      // currently shown.
      getMap().clear();
      markerIds.clear();
      if (journeyResult != null && journeyResult.isTruncated()) {
        ImmutableList<CrwsTrains.ICrwsTripForMap> trips = journeyResult.getTrips();
        MapPinCache mapPinCache = globalContext.getMapPinCache();
        // Carries the last drawn stop across trips; starting INVALID means the first trip gets no
        // transfer line.
        LocPoint lastPoint = LocPoint.INVALID;
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        float lineWidth = ViewUtils.dpToPx(this, 4.0f);
        int selectedTripIndex;
        int selectedStopIndex;
        // Any id that is not type 0 resolves to -1/-1, which matches no trip or stop, so every pin
        // keeps color 0.
        if (selectedMarkerId != null && selectedMarkerId.getType() == 0) {
          WorkspaceActivity.TripStopId stopId = (WorkspaceActivity.TripStopId) selectedMarkerId;
          selectedTripIndex = stopId.tripId;
          selectedStopIndex = stopId.stopIndex;
        } else {
          selectedTripIndex = -1;
          selectedStopIndex = -1;
        }
        for (int tripI = 0; tripI < trips.size(); tripI++) {
          CrwsTrains.ICrwsTripForMap trip = trips.get(tripI);
          // Location of the boarding stop, the route entry at trip.getIndex(); incoming origin and
          // transfer lines end here.
          LocPoint firstPoint = trip.getTrainData().getRoutes().get(trip.getIndex()).getStation().getLocation();

          // starting point given by coordinates: marker plus a line to the first stop
          if (fromCoords != null && tripI == 0 && fromCoords.startsWith(CrwsEnums.locPrefix)) {
            // Semicolons are dropped, decimal commas become dots and the text is split on
            // whitespace; parts[1] and parts[2] become latitude and longitude, so "49,22 18,74;"
            // after the first token gives (49.22, 18.74); a non-number makes Double.valueOf throw.
            String[] parts = fromCoords.replace(";", "").replace(",", ".").split("\\s");
            LocPoint fromPoint = new LocPoint(Double.valueOf(parts[1]), Double.valueOf(parts[2]));
            // The origin pin takes the train color only when the selected id has stop index 8888,
            // the index this marker is registered under below.
            MarkerOptions fromOptions = mapPinCache.getMarkerOptions(0,
                selectedMarkerId != null && selectedMarkerId.getType() == 0
                    && ((WorkspaceActivity.TripStopId) selectedMarkerId).stopIndex == 8888
                    ? trip.getTrainData().getInfo().getColor() : 0, 0);
            fromOptions.position(toLatLng(fromPoint));
            fromOptions.title(getResources().getString(R.string.journey_map_my_location));
            Marker fromMarker = getMap().addMarker(fromOptions);
            // Registered with stop icon 0 and no tag, so onMarkerClick does not consume clicks on
            // it.
            markerIds.put(fromMarker, new WorkspaceActivity.TripStopId(tripI, 8888, 0));
            boundsBuilder.include(new LatLng(fromPoint.getLatitude(), fromPoint.getLongitude()));
            PolylineOptions fromLine = new PolylineOptions();
            fromLine.add(toLatLng(fromPoint));
            fromLine.add(toLatLng(firstPoint));
            fromLine.color(getResources().getColor(R.color.colorAppGrey));
            fromLine.width(lineWidth);
            getMap().addPolyline(fromLine);
          }

          // A trip whose boarding route entry has no path points is skipped completely: no
          // transfer line, stops or polyline, and lastPoint keeps the previous trip's last stop.
          if (trip.getTrainData().getRoutes().get(trip.getIndex()).getPoints().size() > 0) {
            // A transfer line appears only when the previous trip ended at a different valid
            // location than this trip's boarding stop.
            if (lastPoint.isValid() && firstPoint.isValid() && !lastPoint.equals(firstPoint)) {
              PolylineOptions transferLine = new PolylineOptions();
              transferLine.add(toLatLng(lastPoint));
              transferLine.add(toLatLng(firstPoint));
              transferLine.color(getResources().getColor(R.color.colorAppGrey));
              transferLine.width(lineWidth);
              getMap().addPolyline(transferLine);
            }
            PolylineOptions tripLine = new PolylineOptions();
            tripLine.width(lineWidth);
            tripLine.color(ContextCompat.getColor(context, R.color.colorAppPublicTransport));
            // Walks route entries from the boarding index to getCode inclusive, drawing each stop
            // and collecting the path points that lead onward.
            for (int stopI = trip.getIndex(); stopI <= trip.getCode(); stopI++) {
              LocPoint stopPoint = trip.getTrainData().getRoutes().get(stopI).getStation().getLocation();
              // Skips stops without a valid location and a stop at the same place as the last
              // drawn one, so a transfer station shared by two trips gets a single marker.
              if (stopPoint.isValid() && !EqualsUtils.objectsEqual(lastPoint, stopPoint)) {
                int stopIcon;
                // Icons: 1 for the first stop of the first trip, 3 for the last stop of a trip,
                // and 2 overrides 3 on the last stop of the last trip; e.g. with two trips the
                // first trip ends with 3 and the second with 2.
                if (tripI == 0 && stopI == trip.getIndex()) {
                  stopIcon = 1;
                } else {
                  stopIcon = 0;
                }
                if (tripI < trips.size() && stopI == trip.getCode()) {
                  stopIcon = 3;
                }
                if (tripI + 1 == trips.size() && stopI == trip.getCode()) {
                  stopIcon = 2;
                }
                int pinColor;
                // Only the stop matching both selected indexes gets the train's color.
                if (selectedTripIndex == tripI && selectedStopIndex == stopI) {
                  pinColor = trip.getTrainData().getInfo().getColor();
                } else {
                  pinColor = 0;
                }
                MarkerOptions stopOptions = mapPinCache.getMarkerOptions(0, pinColor, 0);
                stopOptions.position(toLatLng(stopPoint));
                stopOptions.title(trip.getTrainData().getRoutes().get(stopI).getStation().getName());
                Marker stopMarker = getMap().addMarker(stopOptions);
                // Endpoint and transfer pins get the tag onMarkerClick consumes, and a second icon
                // marker is placed at the same position; both are registered with the same id.
                if (stopIcon != 0) {
                  stopMarker.setTag("NOT_CLICKABLE_MARKER_TAG");
                }
                markerIds.put(stopMarker, new WorkspaceActivity.TripStopId(tripI, stopI, stopIcon));
                if (stopIcon != 0) {
                  MarkerOptions iconOptions = createStopMarkerOptions(stopIcon, false, stopPoint);
                  iconOptions.title(trip.getTrainData().getRoutes().get(stopI).getStation().getName());
                  Marker iconMarker = getMap().addMarker(iconOptions);
                  markerIds.put(iconMarker, new WorkspaceActivity.TripStopId(tripI, stopI, stopIcon));
                }
                lastPoint = stopPoint;
              }
              // Path points stored on entry stopI lead to the next stop, so the final stop
              // contributes none; only these points and the coordinate markers go into
              // boundsBuilder.
              if (stopI < trip.getCode()) {
                for (LocPoint pathPoint : trip.getTrainData().getRoutes().get(stopI).getPoints()) {
                  LatLng latLng = toLatLng(pathPoint);
                  tripLine.add(latLng);
                  boundsBuilder.include(latLng);
                }
              }
            }
            // One polyline per trip, holding path points only, not the stop locations themselves.
            getMap().addPolyline(tripLine);
          }

          // destination given by coordinates: marker plus a line from the last stop
          if (toCoords != null && tripI == trips.size() - 1 && toCoords.startsWith(CrwsEnums.locPrefix) && lastPoint.isValid()) {
            // Drawn only after the last trip and only if some stop location was valid, because the
            // grey line starts at lastPoint; parsing matches the origin case above.
            String[] parts = toCoords.replace(";", "").replace(",", ".").split("\\s");
            LocPoint toPoint = new LocPoint(Double.valueOf(parts[1]), Double.valueOf(parts[2]));
            // Colored only when the selected stop index is 9999, the index this marker is
            // registered under.
            MarkerOptions toOptions = mapPinCache.getMarkerOptions(0,
                selectedMarkerId != null && selectedMarkerId.getType() == 0
                    && ((WorkspaceActivity.TripStopId) selectedMarkerId).stopIndex == 9999
                    ? trip.getTrainData().getInfo().getColor() : 0, 0);
            toOptions.position(toLatLng(toPoint));
            toOptions.title(getResources().getString(R.string.journey_map_my_location));
            Marker toMarker = getMap().addMarker(toOptions);
            markerIds.put(toMarker, new WorkspaceActivity.TripStopId(tripI, 9999, 0));
            boundsBuilder.include(new LatLng(toPoint.getLatitude(), toPoint.getLongitude()));
            PolylineOptions toLine = new PolylineOptions();
            toLine.add(toLatLng(lastPoint));
            toLine.add(toLatLng(toPoint));
            toLine.color(getResources().getColor(R.color.colorAppGrey));
            toLine.width(lineWidth);
            getMap().addPolyline(toLine);
          }
        }
        // build throws IllegalStateException when no point was included; it is caught and logged
        // so drawing still completes.
        if (zoom) {
          try {
            boundsBuilder.build();
          } catch (IllegalStateException e) {
            Timber.d(e);
          }
          ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              zoomToMarkers();
            }
          };
          // Runs zoomToMarkers now if the first layout has already happened, otherwise after the
          // next layout of rootContent, so the toolbar height it reads for padding is measured.
          if (!mapLayoutDone) {
            if (layoutReady) {
              listener.onGlobalLayout();
            } else {
              ViewUtils.onGlobalLayoutOnce(rootContent, listener);
            }
          }
        }
      }
    }
  }

  /**
   * Formats the first train's departure relative to the current time within [departure, departure
   * + 1 day]; needs at least one train in connectionInfo, since get(0) is used.
   */
  private void updateHeaderTime() {
    if (connectionInfo != null) {
      CharSequence leftText = CustomHtml.toSpanned(ConnectionActivity.this,
          TimeAndDistanceUtils.formatRelativeTime(ConnectionActivity.this, connectionInfo.getTrains().get(0).getDeparture(), false,
              new Interval(journeyParam.departure, journeyParam.departure.plusDays(1))));
      headerLeft.setText(leftText);
    }
  }

  /**
   * Replaces whatever sheet is shown with the connection sheet (id 100): hides it, and 200 ms
   * later shows header and content expanded, non-collapsible, with bottomSheetListener scheduled
   * again.
   */
  private void expandBottomSheet() {
    hideSheet();
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            collapseSheet();
            updateSheetMaxHeight(true);
            showSheet(headerLayout, contentLayout, 100, null);
            setSheetCollapsible(false);
            expandSheet();
            scheduleDeferredListener(bottomSheetListener);
          }
        },
        200);
  }

  /**
   * Agencies come from remarks whose type has the bit with value 2 set, each text split at '|';
   * e.g. "A|B" yields two agency notes.
   */
  private void fillAgencies(CrwsConnections.CrwsConnectionInfo c) {
    ArrayList<String> agencies = new ArrayList<>();
    for (CrwsTrains.CrwsRemarkInfo r : c.getRemarks().getRemarks()) {
      if ((r.getType() & 2) != 0) {
        Collections.addAll(agencies, r.getText().split("\\|"));
      }
    }

    if (agencies.size() > 0) {
      agenciesView.setVisibility(View.VISIBLE);
      agenciesDivider.setVisibility(View.VISIBLE);

      int indexAgenciesView = rootContent.indexOfChild(agenciesView);
      int indexFareDivider = rootContent.indexOfChild(fareDivider);
      // Clears the old notes between the caption and fareDivider; e.g. caption at index 10 and
      // fareDivider at 14 removes the three views at 11 to 13.
      rootContent
          .removeViews(indexAgenciesView + 1, indexFareDivider - indexAgenciesView - 1);
      // Plural caption only for more than one agency.
      agenciesView.setText(
          agencies.size() > 1 ? R.string.agencies : R.string.agency);
      for (int i = 0; i < agencies.size(); i++) {
        String agency = agencies.get(i);
        if (i > 0) {
          // Inserting at fareDivider's current index puts each view just above it, so notes keep
          // list order with a divider between neighbours.
          addDivider(true, rootContent.indexOfChild(fareDivider));
        }
        addNote(R.drawable.ic_publictransport_dot, CustomHtml.toSpanned(ConnectionActivity.this, agency),
            rootContent.indexOfChild(fareDivider));
      }
    } else {
      agenciesView.setVisibility(View.GONE);
      agenciesDivider.setVisibility(View.GONE);
    }
  }

  /**
   * The first price list sets the layout: one section row per section, then a tariff row and a
   * price row per subsection, with differing values from the other lists appended by
   * appendDifferingPrices.
   */
  private void fillPrices(CrwsConnections.CrwsConnectionInfo c) {
    fareRoot.removeAllViews();
    if (c.getPrices().size() > 0) {
      fareView.setVisibility(View.VISIBLE);
      fareRoot.setVisibility(View.VISIBLE);
      fareDivider.setVisibility(View.VISIBLE);

      for (int sectionI = 0; sectionI < c.getPrices().get(0).getSections().size(); sectionI++) {
        CrwsConnections.CrwsSectionPriceInfo s = c.getPrices().get(0).getSections().get(sectionI);
        addPriceRow(true, R.string.price_section,
            String.valueOf(s.getFromStation()) + " - " + s.getToStation());
        for (int subsectionI = 0; subsectionI < s.getSubsectionPrices().size(); subsectionI++) {
          CrwsConnections.CrwsSubsectionPriceInfo ss = s.getSubsectionPrices().get(subsectionI);
          StringBuilder tariff = new StringBuilder();
          StringBuilder price = new StringBuilder();
          // Price differences go to price and priceDest differences to tariff; the argument order
          // here decides which row gets which.
          appendDifferingPrices(c.getPrices(), sectionI, subsectionI,
              ss.getPrice(), ss.getPriceDest(), price, tariff);
          // Extra price info is appended in parentheses, or nothing when it is null or empty.
          String priceInfo = TextUtils.isEmpty(ss.getPriceInfo()) ? ""
              : " (" + ss.getPriceInfo() + ")";
          addPriceRow(false, R.string.price_tariff,
              String.valueOf(ss.getPriceDest()) + tariff.toString());
          addPriceRow(false, R.string.price_price,
              String.valueOf(ss.getPrice()) + price.toString() + priceInfo);
        }
      }
    } else {
      fareView.setVisibility(View.GONE);
      fareRoot.setVisibility(View.GONE);
      fareDivider.setVisibility(View.GONE);
    }
  }

  /**
   * Appends " / value" for every alternative list whose matching subsection differs; e.g. prices
   * "10", "12", "10" give " / 12" after the first list's "10"; alternatives lacking that section
   * or subsection index are skipped.
   */
  private static void appendDifferingPrices(ImmutableList<CrwsConnections.CrwsPriceInfo> prices, int sectionI,
      int subsectionI, String price, String priceDest, StringBuilder priceDiffString,
      StringBuilder priceDestDiffString) {
    for (int altI = 1; altI < prices.size(); altI++) {
      if (prices.get(altI).getSections().size() <= sectionI) {
        continue;
      }
      CrwsConnections.CrwsSectionPriceInfo alt = prices.get(altI).getSections().get(sectionI);
      if (alt.getSubsectionPrices().size() <= subsectionI) {
        continue;
      }
      CrwsConnections.CrwsSubsectionPriceInfo alt2 = alt.getSubsectionPrices().get(subsectionI);
      // TextUtils.equals treats two nulls as equal, so a missing price in both lists adds nothing.
      if (!TextUtils.equals(price, alt2.getPrice())) {
        priceDiffString.append(" / ").append(alt2.getPrice());
      }
      if (!TextUtils.equals(priceDest, alt2.getPriceDest())) {
        priceDestDiffString.append(" / ").append(alt2.getPriceDest());
      }
    }
  }

  /**
   * Rebuilds restriction notes between trafficRestrictionsView and agenciesDivider with red dots;
   * restrictions with an info URL become underlined clickable notes.
   */
  private void fillRestrictions(CrwsConnections.CrwsConnectionInfo c) {
    if (c.getRestrictions().size() > 0) {
      trafficRestrictionsView.setVisibility(View.VISIBLE);
      // The divider above the section shows only when the connection's alert level is non-zero.
      trafficRestrictionsDivider
          .setVisibility(c.getAlertLevel() != 0 ? View.VISIBLE : View.GONE);

      int indexTrafficRestrictionsView = rootContent.indexOfChild(trafficRestrictionsView);
      int indexAgenciesDivider = rootContent.indexOfChild(agenciesDivider);
      // Same range clearing as fillAgencies, bounded by agenciesDivider instead of fareDivider.
      rootContent.removeViews(indexTrafficRestrictionsView + 1,
          indexAgenciesDivider - indexTrafficRestrictionsView - 1);
      for (int i = 0; i < c.getRestrictions().size(); i++) {
        CrwsRestrictions.CrwsRestriction r = c.getRestrictions().get(i);
        if (i > 0) {
          addDivider(true, rootContent.indexOfChild(agenciesDivider));
        }
        // Captured as final so the click listener opens the URL this restriction had when the
        // notes were built.
        final String url = r.getInfoUrl(globalContext);
        if (TextUtils.isEmpty(url)) {
          addNote(R.drawable.ic_publictransport_dot_red,
              CustomHtml.toSpanned(
              ConnectionActivity.this,
              r.getMessage(globalContext)),
              rootContent.indexOfChild(agenciesDivider));
        } else {
          TrainNoteLayout l = addNote(
              R.drawable.ic_publictransport_dot_red,
              CustomHtml.toSpanned(
              ConnectionActivity.this,
              CustomHtml.underline(r.getMessage(globalContext))),
              rootContent.indexOfChild(agenciesDivider));
          l.setClickable(true);
          l.setFocusable(true);
          ViewUtils.setBackgroundKeepPadding(
              l, R.drawable.list_selector_holo_light);
          l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Starting the ACTION_VIEW intent can fail, for example when no app handles the URI;
              // any exception ends in a toast instead of a crash.
              try {
                Intent viewIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse(url));
                startActivity(viewIntent);
              } catch (Exception exc) {
                Toast.makeText(ConnectionActivity.this,
                    R.string.err_unknown_error,
                    Toast.LENGTH_LONG).show();
              }
            }
          });
        }
      }
    } else {
      trafficRestrictionsView.setVisibility(View.GONE);
      trafficRestrictionsDivider.setVisibility(View.GONE);
    }
  }

  /**
   * Returns null when no trains are shown, else one expansion flag per TrainView in display order.
   */
  private ImmutableList<Boolean> collectTrainStates() {
    if (trainViews.size() == 0) {
      return null;
    }
    ImmutableList.Builder<Boolean> b = ImmutableList.builder();
    for (TrainView v : trainViews) {
      b.add(v.isIntermediateStopsExpanded(false));
    }
    return b.build();
  }

  /**
   * Inserts each train row above trafficRestrictionsDivider so trains stack in order; a divider
   * precedes every train after the first, and a transfer block with its own divider precedes any
   * train with a positive link distance.
   */
  private void fillTrains(CrwsConnections.CrwsConnectionInfo c, ImmutableList<Boolean> trainStates) {
    for (int i = 0; i < c.getTrains().size(); i++) {
      CrwsConnections.CrwsConnectionTrainInfo t = connectionInfo.getTrains().get(i);
      if (i > 0) {
        addDivider(true, Math.max(rootContent.indexOfChild(trafficRestrictionsDivider), 0));
      }
      if (t.getLinkDistance() > 0) {
        View transferView = getLayoutInflater()
            .inflate(R.layout.detail_transfer, rootContent, false);
        TextView txtIcon = transferView.findViewById(R.id.txt_transfer_icon);
        txtIcon.setText(CustomHtml.toSpanned(ConnectionActivity.this,
            CustomHtml.timetableIcon()));
        TextView txtTransfer = transferView.findViewById(R.id.txt_transfer);
        // The "^d^" placeholder takes the link distance, e.g. 250 becomes "250" in the transfer
        // text.
        txtTransfer.setText(getString(R.string.transfer_cca)
            .replace("^d^", String.valueOf(t.getLinkDistance())));
        TrainDotLineView dotLineView = transferView.findViewById(R.id.dot_line_view);
        dotLineView.setBottomOverdraw(ViewUtils.dpToPx(this, 14.0f));
        rootContent.addView(transferView, Math.max(rootContent.indexOfChild(trafficRestrictionsDivider), 0));
        addDivider(true, Math.max(rootContent.indexOfChild(trafficRestrictionsDivider), 0));
      }
      TrainView tree = (TrainView)getLayoutInflater().inflate(R.layout.detail_trip, rootContent, false);
      // The second argument is true only for the last train.
      tree.bindTrainInfo(t, i + 1 >= c.getTrains().size());
      // trainStates must have an entry for every index here; onResult only passes it when the old
      // and new train counts match.
      if (trainStates != null && trainStates.get(i).booleanValue()) {
        tree.setIntermediateStopsExpanded(true, false);
      }
      final int fTrainIndex = i;
      tree.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens the train detail for this row's index, captured in fTrainIndex at bind time.
          if (!openTrainDetail(fTrainIndex)) {
            Bundle b = new Bundle();
            b.putInt("BUNDLE_TRIP_IND", fTrainIndex);
          }
        }
      });
      rootContent.addView(tree, Math.max(rootContent.indexOfChild(trafficRestrictionsDivider), 0));
      trainViews.add(tree);
    }
  }

  /**
   * Returns false when there is no connection or the index is past the last train; otherwise
   * starts TrainActivity for that train with copyWithDetails(true).
   */
  private boolean openTrainDetail(int trainIndex) {
    if (connectionParam == null || connectionInfo == null
        || trainIndex >= connectionInfo.getTrains().size()) {
      return false;
    }
    Intent i = TrainActivity.createIntent(ConnectionActivity.this,
        new TrainActivity.TripDetailActivityParam(
        new CrwsConnections.CrwsGetConnectionTrainParam(
        connectionParam.getConnectionId(), connectionParam.getTrainIndex(), trainIndex,
        connectionInfo.getTrains().get(trainIndex).getLabel(), false
        ).copyWithDetails(true),
        false));
    startActivity(i);
    return true;
  }

  /**
   * Inflates a thin divider into rootContent at index; marginLeft indents it by
   * column_width_large.
   */
  private void addDivider(boolean marginLeft, int index) {
    View divider = getLayoutInflater()
        .inflate(R.layout.divider_hor_thin, rootContent, false);
    if (marginLeft) {
      ((ViewGroup.MarginLayoutParams) divider.getLayoutParams()).leftMargin = getResources()
          .getDimensionPixelOffset(R.dimen.column_width_large);
    }
    rootContent.addView(divider, index);
  }

  /**
   * Appends a price row to fareRoot; the first row of a section gets extra top padding and a dot
   * icon.
   */
  private void addPriceRow(boolean first, int captionResId, String value) {
    View rowView = getLayoutInflater().inflate(R.layout.detail_price_row, fareRoot, false);
    if (first) {
      int dp8 = getResources()
          .getDimensionPixelOffset(R.dimen.margin_vert_normal_large);
      rowView.setPadding(rowView.getPaddingLeft(), dp8, rowView.getPaddingRight(),
          rowView.getPaddingBottom());
      ImageView icon = rowView.findViewById(R.id.icon);
      icon.setImageResource(R.drawable.ic_publictransport_dot);
    }
    TextView txtCaption = rowView.findViewById(R.id.txt_caption);
    txtCaption.setText(captionResId);
    TextView txtValue = rowView.findViewById(R.id.txt_value);
    txtValue.setText(value);
    fareRoot.addView(rowView);
  }

  /**
   * Inserts a note at index and returns it so callers can make it clickable.
   */
  private TrainNoteLayout addNote(int iconResId, CharSequence text, int index) {
    TrainNoteLayout trainNote = (TrainNoteLayout) getLayoutInflater()
        .inflate(R.layout.detail_note, rootContent, false);
    trainNote.setIcon(iconResId);
    trainNote.setText(text);
    rootContent.addView(trainNote, index);
    return trainNote;
  }

  /**
   * Keys must match the ones onCreate reads; null coordinate extras just mean no origin or
   * destination markers.
   */
  public static Intent createIntent(Context context,
      JourneyDetailActivityParam connectionParam, String fromCoords, String toCoords) {
    return new Intent(context, ConnectionActivity.class).putExtra("activityParam", connectionParam).putExtra("from", fromCoords).putExtra("to", toCoords);
  }

  /**
   * With a network, shows the refresh indicator and starts TASK_GET_CONNECTION unless one is
   * already running, and onResult stops the indicator; without one, shows an error dialog instead.
   */
  private void loadConnection() {
    if (Utils.isNetworkAvailable(context)) {
      getSwipeRefreshLayout().setRefreshing(true);
      if (!getTaskFragment().hasTask("TASK_GET_CONNECTION", null)) {
        getTaskFragment().executeTask("TASK_GET_CONNECTION",
            journeyParam.connectionParam, null, true, null);
      }
    } else {
      getSwipeRefreshLayout().setRefreshing(false);
      showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
    }
  }

  /**
   * Icons 1, 2 and 3 produce a start, finish or transfer badge with different background colors;
   * any other value falls back to a plain cached pin at coord.
   */
  private MarkerOptions createStopMarkerOptions(int stopIcon, boolean prominent, LocPoint coord) {
    int bkgColor;
    int logoId;
    switch (stopIcon) {
      case 1: {

        bkgColor = R.color.colorAppBusLinesGreen;
        logoId = R.drawable.ic_searchconnections_map_routestart;
        return createMarkerOptions(new WorkspaceActivity.MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), logoId, null),
                null, new LatLng(coord.getLatitude(), coord.getLongitude()),
                R.color.colorAppWhite, R.color.colorAppBusLines,
                R.color.colorAppWhite, bkgColor, prominent,
                getResources().getDimension(R.dimen.marker_oval_side_padding), 180
        ), true);
      }
      case 2: {

        bkgColor = R.color.colorAppBusLinesRed;
        logoId = R.drawable.ic_searchconnections_map_routefinish;
        return createMarkerOptions(new WorkspaceActivity.MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), logoId, null),
                null, new LatLng(coord.getLatitude(), coord.getLongitude()),
                R.color.colorAppWhite, R.color.colorAppBusLines,
                R.color.colorAppWhite, bkgColor, prominent,
                getResources().getDimension(R.dimen.marker_oval_side_padding), 180
        ), true);
      }
      case 3: {
        bkgColor = R.color.colorAppPublicTransport;
        logoId  = R.drawable.ic_searchconnections_map_routetransfer;
        return createMarkerOptions(new WorkspaceActivity.MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), logoId, null),
                null, new LatLng(coord.getLatitude(), coord.getLongitude()),
                R.color.colorAppWhite, R.color.colorAppBusLines,
                R.color.colorAppWhite, bkgColor, prominent,
                getResources().getDimension(R.dimen.marker_oval_side_padding), 180
        ), true);
      }
    }
    final MapPinCache mapPinCache = globalContext.getMapPinCache();
    MarkerOptions mTemp = mapPinCache.getMarkerOptions(0, 0, 0);
    mTemp.position(toLatLng(coord));
    return mTemp;
  }

  /**
   * Fits the camera to every marker in markerIds; the top padding is 75% of toolbar plus status
   * bar height, e.g. (168 + 72) * 0.75 = 180 px, and the bottom padding is bottomPadding.
   */
  public void zoomToMarkers() {
    // Skipped on an empty map because LatLngBounds.Builder.build throws with no points.
    if (!markerIds.isEmpty()) {
      LatLngBounds.Builder b = new LatLngBounds.Builder();
      for (Map.Entry<Marker, WorkspaceActivity.IMarkerId> e : markerIds.entrySet()) {
        b.include(e.getKey().getPosition());
      }
      LatLngBounds bounds = b.build();
      topPadding = (int) ((getToolbarLayout().getHeight() + getStatusBarHeight()) * .75);
      if (getMap() != null && bounds != null) {
        getMap().setPadding(0, topPadding, 0, bottomPadding);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 40);
        getMap().animateCamera(cu);
      }
    }
  }

  @Override
  public String getFeedbackContext() {
    return getString(R.string.title_public_transport);
  }

  /**
   * Returning true consumes the click, so tagged endpoint and transfer markers get no default info
   * window or camera move; other markers keep the default behavior.
   */
  @Override
  public boolean onMarkerClick(Marker mapMarker) {
    return mapMarker.getTag() != null && mapMarker.getTag().equals("NOT_CLICKABLE_MARKER_TAG");
  }

  /**
   * Handles both tasks by tag, then updates the info icon and stops the refresh indicator
   * whichever task finished.
   */
  @Override
  public void onResult(String taskTag, TaskInterfaces.ITaskResult result, Bundle savedData) {
    boolean isInternalRequest = taskTag.equals("TASK_GET_CONNECTION");
    if (isInternalRequest) {
      if (result.isSuccessful()) {
        CrwsConnections.CrwsGetConnectionResult connectionResult = (CrwsConnections.CrwsGetConnectionResult)result;
        connectionInfo = connectionResult.getConnection();
        // Expansion states carry over only when the train count is unchanged, so indexes still
        // refer to the same trains.
        ImmutableList<Boolean> trainStates = trainViews.size() == connectionResult.getConnection().getTrains().size()
            ? collectTrainStates() : null;
        renderConnection(trainStates);
        supportInvalidateOptionsMenu();
        // Shows the connection sheet after a successful load only when getSheetId() is at most
        // 200.
        if (getSheetId() <= 200) {
          expandBottomSheet();
        }
      } else {
        result.getError().showError(globalContext);
      }
    } else if(taskTag.equals("TASK_GET_JOURNEY")) {
      if (result.isSuccessful()) {
        CrwsTrains.ICrwsGetJourneyForMapResult journeyMapResult = (CrwsTrains.ICrwsGetJourneyForMapResult) result;
        // When back can pop and the result is not truncated, an error dialog is shown and nothing
        // is drawn.
        if (canPopOnBack() && !journeyMapResult.isTruncated()) {
          showMessageDialog(getString(R.string.dialog_error), getString(R.string.trip_map_cant_show_trip), 89);
        } else {
          ImmutableList<CrwsTrains.ICrwsTripForMap> trips = journeyMapResult.getTrips();
          ArrayList<CrwsDelay.CrwsDelayQueryParam> delayParams = new ArrayList<>();
          ArrayList<Integer> delayParamTripIds = new ArrayList<>();
          for (int trainI = 0; trainI < trips.size(); trainI++) {
            CrwsTrains.ICrwsTripForMap trip = trips.get(trainI);
            if (!TextUtils.isEmpty(trip.getLabel())) {
              delayParams.add(new CrwsDelay.CrwsDelayQueryParam(trip.getLabel()));
              delayParamTripIds.add(trainI);
            }
          }
          tripsWithPos = null;
          // Resets the selection from showMap before drawing, so pin colors follow the fresh
          // result.
          selectedMarkerId = WorkspaceActivity.tripMarkerIdFor(journeyParam.showMap, null);
          journeyResult = journeyMapResult;
          drawJourneyOnMap(true);
          supportInvalidateOptionsMenu();
          if (!journeyResult.isTruncated()) {
            Toast.makeText(this, R.string.journey_map_cant_show_journey,
                Toast.LENGTH_SHORT).show();
          }
        }
      } else if (journeyResult != null) {
        result.getError().showError(globalContext);
      } else {
        result.getError().showError(globalContext);
      }
    }
    // The info icon appears once the loaded connection has at least one legend entry.
    if (connectionInfo != null && connectionInfo.getLegend().size() > 0 ) {
      setInfoIcon(R.drawable.ic_dashboard_icon_info_black, false);
    }
    getSwipeRefreshLayout().setRefreshing(false);
  }

  /**
   * Sets up the map layout and toolbar, inflates the sheet header and content without a parent for
   * later showSheet calls, binds the anchor views and reads the intent; the connection load waits
   * for onMapReady.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_journey_detail);
    addMapLayout(false);
    setupSwipeRefresh(R.color.colorAppPublicTransport,R.color.colorAppPublicTransport);
    setupToolbar(R.drawable.ic_back_icon_black, true,
        R.drawable.ic_workspace_tile_searchconnections,
        getString(R.string.title_public_transport),
        R.color.colorAppBlack, -1, false,
        R.drawable.ic_workspace_btn_center_black, true,
        R.drawable.ic_workspace_btn_zoomout_black, true, -1, true,
        new WorkspaceActivity.IWorkspaceToolbarClickListener() {
          @Override
          public void onLocationClick() {
            moveToCurrentLocation(17.0f);
          }

          @Override
          public void onZoomOutClick() {
            zoomToMarkers();
          }

          @Override
          public void onParkingClick() {

          }

          @Override
          public void onInfoClick() {

          }
        });
    context = this;
    activity = this;
    globalContext = GlobalContext.getInstance();
    taskFragment = getTaskFragment();
    headerLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_connection_detail_workspace_header, null);
    contentLayout = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_connection_detail_workspace_content, null);
    RelativeLayout rlContent = contentLayout.findViewById(R.id.rl_activity_journey_detail);
    headerLeft = contentLayout.findViewById(R.id.txt_header_left);
    headerRight = contentLayout.findViewById(R.id.txt_header_right);
    scrollView = contentLayout.findViewById(R.id.scroll_view);
    rootContent = contentLayout.findViewById(R.id.root_content);
    trafficRestrictionsDivider = contentLayout.findViewById(R.id.divider_traffic_restrictions);
    trafficRestrictionsView = contentLayout.findViewById(R.id.txt_traffic_restrictions);
    agenciesDivider = contentLayout.findViewById(R.id.divider_agencies);
    agenciesView = contentLayout.findViewById(R.id.txt_agencies);
    fareDivider = contentLayout.findViewById(R.id.divider_fare);
    fareView = contentLayout.findViewById(R.id.txt_fare);
    fareRoot = contentLayout.findViewById(R.id.root_fare);

    hideSheet();

    // journeyParam must be present; the lines below dereference it without a check.
    journeyParam = getIntent().getParcelableExtra("activityParam");
    fromCoords = getIntent().getStringExtra("from");
    toCoords = getIntent().getStringExtra("to");
    connectionParam = journeyParam.connectionParam;
    connectionInfo = null;
    JourneyMapConnIdsList connIdsList = journeyParam.mapConnIds;
    mapLayoutDone = false;
    layoutReady = false;
    // One-shot listener; once it fires, drawJourneyOnMap can zoom without waiting for layout.
    ViewUtils.onGlobalLayoutOnce(rootContent, new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        layoutReady = true;
      }
    });

    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
    mapFragment.getMapAsync(this);

    // Starts the journey request only when no result is held and no task with that tag is pending.
    if (journeyResult == null && !getTaskFragment().hasTask("TASK_GET_JOURNEY", null)) {
      getSwipeRefreshLayout().setRefreshing(true);
      getTaskFragment().executeTask("TASK_GET_JOURNEY", journeyParam.journeyMapParam, null, true, null);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Paired with the register call in onResume.
    minuteChangeReceiver.unregister(ConnectionActivity.this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    minuteChangeReceiver.register(ConnectionActivity.this, true);
  }

  /**
   * Applies the raw map style, keeping the default style if it is missing, then draws the current
   * journey data and starts loading the connection; a journey result that arrives later is drawn
   * from onResult.
   */
  @Override
  public void onMapReady(GoogleMap googleMap) {
    super.onMapReady(googleMap);
    try {
      googleMap.setMapStyle(
              MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
    } catch (Resources.NotFoundException e) {
      Timber.e(e);
    }
    getMap().setOnMarkerClickListener(this);
    // Starts with half the screen reserved at the bottom until the sheet listener reports a state.
    bottomPadding = (Utils.getScreenHeight(activity) / 2);
    drawJourneyOnMap(true);
    loadConnection();
  }

  /**
   * Lazily finds or adds the task fragment; task calls all go through this accessor.
   */
  public TaskFragment getTaskFragment() {
    if (taskFragment == null)
      taskFragment = TaskFragment.getOrAddFragment(this);
    return taskFragment;
  }
}

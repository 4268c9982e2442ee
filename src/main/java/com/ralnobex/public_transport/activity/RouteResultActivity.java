/*
 * Shows one route result on a map with a bottom sheet of details. onCreate reads the intent
 * extras, decodes the route polyline, fills the sheet's header and content views, starts the
 * refresh spinner and requests the map. onMapReady draws the line and both endpoint markers; the
 * first time the camera goes idle it stops the spinner, shows the sheet through restoreBottomSheet
 * and refits the camera. fitRouteToMap pads the map for the toolbar and the visible sheet before
 * framing the route bounds, and is called from sheet changes, the first content layout, the
 * zoom-out button and camera idle. A minute receiver keeps the arrival time current while the
 * screen is resumed.
 */
package com.ralnobex.public_transport.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.model.Route;
import com.ralnobex.public_transport.lib.base.BaseBroadcastReceivers;
import com.ralnobex.public_transport.lib.utils.ViewUtils;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import timber.log.Timber;

import java.util.List;

import org.joda.time.DateTime;

public class RouteResultActivity extends WorkspaceActivity implements OnMapReadyCallback {

    /**
     * Set once in onCreate from the "route" extra and never reassigned.
     */
    Route route;
    /**
     * Decoded once in onCreate and only read in onMapReady to build the polyline.
     */
    List<LatLng> routePoints;

    /**
     * Defaults to true when the extra is absent; it picks the vehicle or foot icon and the "d" or
     * "w" direction flag in the navigation URL.
     */
    boolean byVehicle;
    /**
     * Defaults to false; when true the navigation URL leaves out the start address.
     */
    boolean fromMyLocation;

    /**
     * Both layouts are inflated without a parent and handed to showSheet as sheet 100. Their
     * measured heights set the map's bottom padding in fitRouteToMap.
     */
    private LinearLayout headerLayout;
    private LinearLayout contentLayout;

    private TextView timeAndDistanceText;
    private ImageView vehicleImage;
    private TextView routeSummaryText;
    private TextView arriveText;
    private Button navigateButton;

    /**
     * Only the sheet and state pairs below react. On sheets 101 and 104, state 200 rebuilds the
     * sheet. On sheet 100, state 200 collapses it, state 201 resets the max height and refits, and
     * state 202 only refits.
     */
    private IWorkspaceBottomSheetChangeListener bottomSheetChangeListener = new IWorkspaceBottomSheetChangeListener() {

        @Override
        public void onSheetStateChanged(int sheetId, int sheetState) {

            // Sheets 101 and 104 are handled the same way.
            if (sheetId == 101) {
                if (sheetState == BOTTOM_SHEET_HIDDEN) {
                    restoreBottomSheet();
                }
            }

            else if (sheetId == 104) {
                if (sheetState == BOTTOM_SHEET_HIDDEN) {
                    restoreBottomSheet();
                }
            }

            else if (sheetId == 100) {
                if (sheetState == BOTTOM_SHEET_HIDDEN) {
                    collapseSheet();
                } else if (sheetState == BOTTOM_SHEET_COLLAPSED) {
                    updateSheetMaxHeight(true);
                    fitRouteToMap();
                } else if (sheetState == BOTTOM_SHEET_EXPANDED) {
                    fitRouteToMap();
                }
            }
        }
    };

    /**
     * The extra keys here must match the ones read in onCreate.
     */
    public static Intent createIntent(Context context, Route route, boolean byVehicle, boolean fromMyLocation) {
        return new Intent(context, RouteResultActivity.class)
                .putExtra("route", route)
                .putExtra("byVehicle", byVehicle)
                .putExtra("fromMyLocation", fromMyLocation);
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.title_public_transport);
    }

    /**
     * The start gets the route-start icon on a green background, and the finish gets the
     * route-finish icon on red. Both use white arrows, the bus-lines text colour and an alpha of
     * 180, passed to the superclass marker builder as a flat marker.
     */
    private MarkerOptions createEndpointMarkerOptions(boolean isStart, LatLng position) {

        @DrawableRes int iconId = isStart ? R.drawable.ic_searchconnections_map_routestart : R.drawable.ic_searchconnections_map_routefinish;
        @ColorRes int backgroundColorId = isStart ? R.color.colorAppBusLinesGreen : R.color.colorAppBusLinesRed;
        @ColorRes int arrowColorId =  R.color.colorAppWhite;
        @ColorRes int textColorId = R.color.colorAppBusLines;
        @ColorRes int textBackgroundColorId = R.color.colorAppWhite;
        float radiusPadding = getResources().getDimension(R.dimen.marker_oval_side_padding);
        float markerAlpha = 180f;
        boolean flat =  true;

        VectorDrawableCompat markerIcon = VectorDrawableCompat.create(getResources(), iconId, null);
        MarkerOptionsProperty markerProperties = new MarkerOptionsProperty(markerIcon, null, position,
                arrowColorId, textColorId, textBackgroundColorId, backgroundColorId, false, radiusPadding, (int)markerAlpha);

        return createMarkerOptions(markerProperties, flat);
    }

    private void updateArriveText() {
        // Arrival is now plus the route duration in seconds. For example, a duration of 1500 at
        // 14:05 gives a time of 14:30, which is then formatted by formatTimeHhmm.
        String formattedArrive = TimeAndDistanceUtils.formatTimeHhmm(this, DateTime.now().plusSeconds(route.getDuration()), true, true);
        SpannableStringBuilder ssb = new SpannableStringBuilder(formattedArrive);
        // Only the time is bold. The label from route_arrive comes first, followed by a space, and
        // the bold time is appended after it.
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder spannable = new SpannableStringBuilder(getResources().getString(R.string.route_arrive) + " ");
        spannable.append(ssb);
        arriveText.setText(spannable);
    }

    /**
     * Hides the sheet, then after 200 ms on the activity handler rebuilds it as sheet 100. The
     * order is collapse, reset the max height, show the header and content, make it
     * non-collapsible, then expand. The change listener is handed over only after these calls.
     */
    private void restoreBottomSheet() {
        hideSheet();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                collapseSheet();
                updateSheetMaxHeight(false);
                showSheet(headerLayout, contentLayout, 100, null);
                setSheetCollapsible(false);
                expandSheet();
                scheduleDeferredListener(bottomSheetChangeListener);
            }
        }, 200);
    }

    /**
     * The arrival time is relative to now, so it is rebuilt each minute.
     */
    private final BaseBroadcastReceivers.OnMinuteChangeReceiver minuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
        @Override
        public void onMinuteChanged() {
            updateArriveText();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_google_transport_result);

        addMapLayout(false);
        setupSwipeRefresh(R.color.colorAppPublicTransport, R.color.colorAppPublicTransport);

        setupToolbar(R.drawable.ic_back_icon_black, true,
                R.drawable.ic_workspace_tile_searchconnections, getString(R.string.title_public_transport),
                R.color.colorAppBlack, -1, false, R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true, -1, true, new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onLocationClick() {
                        // Centres on the user's location at zoom level 17.
                        moveToCurrentLocation(17.0F);
                    }

                    @Override
                    public void onParkingClick() {

                    }

                    @Override
                    public void onInfoClick() {

                    }

                    @Override
                    public void onZoomOutClick() {
                        fitRouteToMap();
                    }
                });

        // The sheet stays hidden until the map camera first goes idle.
        hideSheet();

        // The route extra is required. It is dereferenced right away, and its encoded
        // polyline is decoded for the map line.
        route = (Route) getIntent().getExtras().get("route");
        byVehicle = getIntent().getBooleanExtra("byVehicle", true);
        fromMyLocation = getIntent().getBooleanExtra("fromMyLocation", false);
        routePoints = PolyUtil.decode(route.getPolyline());

        headerLayout = (LinearLayout)getInflater().inflate(R.layout.layout_bts_route_detail_workspace_header, null);
        contentLayout = (LinearLayout)getInflater().inflate(R.layout.layout_bts_route_detail_workspace_content, null);

        // Runs once, after the content has been laid out, so its height is known when the padding
        // is computed.
        ViewUtils.addOnGlobalLayoutListenerOnce(contentLayout, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                fitRouteToMap();
            }
        });

        // Get views of the content layout
        timeAndDistanceText = contentLayout.findViewById(R.id.tv_time_and_distance);
        vehicleImage = contentLayout.findViewById(R.id.iv_vehicle);
        routeSummaryText = contentLayout.findViewById(R.id.tv_route_summary);
        arriveText = contentLayout.findViewById(R.id.tv_arrive);
        navigateButton = contentLayout.findViewById(R.id.btn_navigate);

        // Time and distance
        timeAndDistanceText.setText(getResources().getString(R.string.route_time_and_distance)
                .replace("^s^", TimeAndDistanceUtils.formatDurationAndDistance(this, route.getDuration(), route.getDistance())));

        vehicleImage.setImageDrawable(ContextCompat.getDrawable(this,
                byVehicle ? R.drawable.ic_route_vehicle : R.drawable.ic_route_foot));

        // Route summary
        routeSummaryText.setText(route.getSummary());

        // Arrive
        updateArriveText();

        // Navigation button
        navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The route name is used as the start and the description as the destination. For
                // example, on foot and not from my location:
                // maps?saddr=<name>&daddr=<description>&dirflg=w. With fromMyLocation the query
                // starts "maps?&daddr=".
                String url = "http://maps.google.com/maps?" +
                        (fromMyLocation ? "" : "saddr=" + Uri.encode(route.getName())) +
                        "&daddr=" + Uri.encode(route.getDescription()) +
                        "&dirflg=" + (byVehicle ? "d" : "w");
                Utils.openUrl(RouteResultActivity.this, url);
            }
        });

        // The spinner runs until the first camera idle in onMapReady turns it off.
        getSwipeRefreshLayout().setRefreshing(true);

        // Get a handle to the fragment and register the callback.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // onMapReady is called asynchronously once the map is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The receiver is only registered between onResume and onPause, so the arrival time
        // updates only while the activity is in the foreground.
        minuteChangeReceiver.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        minuteChangeReceiver.register(this, true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        // Map style
        try {
            // A missing style resource is only logged, and the map keeps its default style.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException ex) {
            Timber.e(ex);
        }

        // Polyline
        float polylineWidth = com.ralnobex.utils.ViewUtils.dpToPx(this, 4.0F);
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(polylineWidth);
        polylineOptions.color(ContextCompat.getColor(this, R.color.colorAppPublicTransport));
        polylineOptions.addAll(routePoints);
        getMap().addPolyline(polylineOptions);

        // Markers
        getMap().addMarker(createEndpointMarkerOptions(true, route.getOrigin()));
        getMap().addMarker(createEndpointMarkerOptions(false, route.getDestination()));

        // The first time the camera settles, this stops the spinner started in onCreate, rebuilds
        // the bottom sheet and refits the route.
        getMap().setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // The listener clears itself first, so the camera moves made later by
                // fitRouteToMap do not run this block again.
                getMap().setOnCameraIdleListener(null);
                getSwipeRefreshLayout().setRefreshing(false);
                restoreBottomSheet();
                fitRouteToMap();
            }
        });
    }

    public void fitRouteToMap() {
        // When the sheet is collapsed only the header covers the map; otherwise the header and
        // content both do. For example, with a header of 120 px and content of 400 px, the padding
        // is 120 when collapsed and 520 otherwise.
        int bottomPadding = getSheetState() == BOTTOM_SHEET_COLLAPSED ? headerLayout.getHeight() : headerLayout.getHeight() + contentLayout.getHeight();

        // The top padding is 75% of the toolbar height plus the status bar height. For example,
        // (168 + 72) × 0.75 = 180 px.
        int topPadding = (int)((getToolbarLayout().getHeight() + getStatusBarHeight()) * 0.75);

        getMap().setPadding(0, topPadding, 0, bottomPadding);

        // The camera frames the bounds with a 40 px margin inside the map padding. If there are no
        // bounds, only the padding changes.
        if (route != null && route.getBounds() != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(route.getBounds(), 40);
            getMap().moveCamera(cameraUpdate);
        }
    }
}

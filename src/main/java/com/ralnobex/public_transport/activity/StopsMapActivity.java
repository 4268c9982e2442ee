/*
 * An Android screen where the user picks a place on a Google map, returned to the caller as a
 * StopsMapActivityResult. The caller passes a StopsMapActivityParam in the intent. Once the map is
 * ready, the screen either moves to the device location or starts an online search for
 * param.searchText, whose result comes back through onResult. Map taps select either the device
 * location, when the tap lands near it, or the tapped point, which is looked up online or shown as
 * coordinates. setSelectedPlace keeps a single selected marker, and updateCard slides the bottom
 * card in or out. selectedMarker, locationAccuracy and the card's text are shared state: card text
 * starting with the my-location label means my-location mode, which the location callbacks, the
 * poller and the choose button all check.
 */
package com.ralnobex.public_transport.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.common.collect.ImmutableList;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.activity.base.BaseActivityWithLocation;
import com.ralnobex.activity.base.BaseActivityWithToolbar;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsAutocomplete;
import com.ralnobex.public_transport.crws.CrwsEnums;
import com.ralnobex.public_transport.crws.CrwsPlaces;
import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.utils.ActivityUtils;
import com.ralnobex.public_transport.lib.utils.ViewUtils;
import com.ralnobex.zilina.R;

import java.util.HashSet;
import java.util.Locale;

import timber.log.Timber;

public class StopsMapActivity
    extends BaseActivityWithToolbar
    implements OnMapReadyCallback, TaskInterfaces.ITaskResultListener, TaskFragment.ITaskFragmentActivity,
    GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, BaseActivityWithLocation.ILocationListener {

    /**
     * Intent extra key, equal to this class's full name, under which createIntent stores the
     * StopsMapActivityParam and onCreate reads it back.
     */
    protected static final String EXTRA_PARAM = StopsMapActivity.class.getName();

    private SwipeRefreshLayout refreshLayout;
    private View rootContent;
    /**
     * Not private because CameraSettleListener reads the card's height and this googleMap field to
     * set the map's bottom padding.
     */
    View card;
    private TextView stopText;
    private Button chooseButton;
    private StopsMapActivityParam param;
    GoogleMap googleMap;
    private Marker selectedMarker;
    /**
     * Set once in onCreate to 15.5. It is used as the zoom in moveCameraToMarker, picks the large
     * card gap in adjustCameraForCard (zoom >= 15), and sets the tap radius in onMapClick (15.5 *
     * 3 = 46.5 px).
     */
    private float zoom;
    private TaskFragment taskFragment;
    private GlobalContext globalContext;
    /**
     * Options behind the most recently added selected marker; each add replaces them. onMapReady
     * reads their position and title.
     */
    private MarkerOptions markerOptions;
    private Location myLocation = null;
    /**
     * -1 means the selection is not the device location; 999999 means the my-location label
     * without accuracy; any other value is the accuracy in whole metres shown on the card.
     */
    private int locationAccuracy = -1;
    /**
     * The card slide that is running, if any. updateCard ends it before starting another, so two
     * slides never run on the card at once.
     */
    private Animator cardAnimator;
    /**
     * A camera move held back while cameraAdjusting is true; a newer call to adjustCameraForCard
     * replaces it, and CameraSettleListener runs and clears it.
     */
    ViewTreeObserver.OnGlobalLayoutListener pendingCameraListener;
    /**
     * While true, adjustCameraForCard queues its move in pendingCameraListener instead of
     * animating; CameraSettleListener sets it back to false.
     */
    boolean cameraAdjusting;
    /**
     * Both card gaps are in pixels, converted in onCreate from 8 sp and 45 sp; the small one
     * applies below zoom 15 and the large one from zoom 15 up.
     */
    private int cardPaddingSmall;
    private int cardPaddingLarge;
    /**
     * False until rootContent has had its first global layout; until then adjustCameraForCard
     * waits for a layout pass instead of moving at once.
     */
    private boolean mapLaidOut;
    private Vibrator vibrator;
    private Handler handler;
    /**
     * Poll interval of locationUpdater in milliseconds once the map exists; locationRetryDelay is
     * the interval in milliseconds while googleMap is still null.
     */
    private int locationRefreshDelay = 5000;
    private int locationRetryDelay = 1000;

    public StopsMapActivity() {
        ImmutableList.of();
        new HashSet<>();
        new HashSet<>();
        new HashSet<>();
        new HashSet<>();
    }

    private View.OnClickListener chooseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If the card shows the my-location label, its full text (including the accuracy)
            // becomes the name. Otherwise the title of the marker is used. selectedMarker must be
            // non-null here.
            ActivityUtils.setResultParcelable(
                StopsMapActivity.this,
                Activity.RESULT_OK,
                new StopsMapActivityResult(
                    param,
                    new CrwsPlaces.CrwsObjectName(
                        stopText.getText().toString().startsWith(
                            getResources().getString(R.string.my_location)) ?
                            stopText.getText().toString() : selectedMarker.getTitle(),
                        false,
                        selectedMarker.getPosition().latitude,
                        selectedMarker.getPosition().longitude,
                        true)));
            // The result is set before finishing, so the caller receives RESULT_OK together with
            // the chosen place.
            finish();
        }
    };

    private View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Re-centres on the selected marker at the current zoom; moveCameraToMarker does
            // nothing when no marker is selected or the map is not ready.
            moveCameraToMarker(selectedMarker);
        }
    };

    public static Intent createIntent(Context context, StopsMapActivityParam param) {
        Intent intent = new Intent(context, StopsMapActivity.class);
        intent.putExtra(EXTRA_PARAM, param);
        // The param travels as a parcelable extra and is restored in onCreate with
        // getParcelableExtra under the same key.
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stops_map);

        //////////////////////////////////////
        setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //////////////////////////////////////
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAppPublicTransport));
        }

        //////////////////////////////////////
        taskFragment = getTaskFragment();
        globalContext = GlobalContext.getInstance();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        rootContent = findViewById(R.id.root_content);
        card = findViewById(R.id.root_card);
        stopText = findViewById(R.id.txt_stop);
        chooseButton = findViewById(R.id.btn_choose);

        // Pull-to-refresh is disabled; the layout only shows its spinner while an online lookup
        // runs.
        refreshLayout.setEnabled(false);
        chooseButton.setOnClickListener(chooseClickListener);
        card.setOnClickListener(cardClickListener);

        //////////////////////////////////////
        param = getIntent().getParcelableExtra(EXTRA_PARAM);
        if (getToolbar() != null) {
            getToolbar().setTitle(StopsMapActivityParam.title);
        }
        // For example, on a display with a scaled density of 2.0, 8 sp becomes 16 px and 45 sp
        // becomes 90 px; the cast truncates any fraction.
        cardPaddingSmall = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
        cardPaddingLarge = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 45, getResources().getDisplayMetrics());
        pendingCameraListener = null;
        cameraAdjusting = false;
        mapLaidOut = false;
        // The listener runs once, on the first layout pass, so later camera adjustments know the
        // root view has a real size.
        ViewUtils.addOnGlobalLayoutListenerOnce(rootContent,
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mapLaidOut = true;
                }
            });

        zoom = getDefaultZoom();
        // Must come after param is read, because createMarkerOptions picks the icon and colour
        // from param.isStart. The (0, 0) position is a placeholder that setSelectedPlace treats as
        // no position.
        markerOptions = createMarkerOptions(false, new LatLng(0.0, 0.0));

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);

        //////////////////////////////////////
        handler = new Handler();
        // Seeds myLocation from the last known fix. With no marker yet and locationAccuracy at -1,
        // updateCard(false) hides the card without animation.
        addLocationListener(this);
        myLocation = getLastLocation();
        updateCard(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the location poller while the screen is not visible; onResume restarts it.
        pauseLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting runs one poll right away, and the poll then schedules itself again.
        resumeLocationUpdates();
    }

    /**
     * Runs once the fragment delivers the map. Before that googleMap is null, so the camera
     * helpers and setSelectedPlace skip their map work.
     */
    @Override
    public void onMapReady(final GoogleMap map) {
        // Rebuilds the placeholder options from onCreate now that the map exists, keeping their
        // position and title.
        MarkerOptions options = createMarkerOptions(false, markerOptions.getPosition());
        options.title(markerOptions.getTitle());
        markerOptions = options;

        googleMap = map;
        try {
            // If the style resource is missing, the error is only logged and the map keeps its
            // default style.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }
        map.setOnMapClickListener(this);
        map.setOnMarkerClickListener(this);

        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        // Rotation stays off, so the south-west corner of the visible region is always at the
        // bottom of the screen, which adjustCameraForCard relies on.
        map.getUiSettings().setRotateGesturesEnabled(false);
        // While the card shows the my-location label, each location moves the selected marker, or
        // adds one if there is none or it is not visible.
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (location != null && card.getVisibility() == View.VISIBLE && stopText.getText().toString().startsWith(getResources().getString(R.string.my_location))) {
                    if (selectedMarker == null || !selectedMarker.isVisible()) {
                        markerOptions = createMarkerOptions(false, new LatLng(location.getLatitude(), location.getLongitude()));
                        markerOptions.title(stopText.getText().toString());
                        selectedMarker = map.addMarker(markerOptions);
                    } else {
                        selectedMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                }
            }
        });

        try {
            // Without location permission this throws; the exception is swallowed and setup
            // continues without the location layer.
            map.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            // ak nemame povolene pristup k polohe...
        }
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Only when a fix is known, the location is not fixed, and the current location
                // may be used. Returning false lets the map also run its default move to the
                // location.
                if (myLocation != null && !param.isFixedLocation && param.useCurrentLocation) {
                    // The accuracy is truncated to whole metres, for example 12.7 becomes 12, so
                    // updateCard shows the label followed by " (±12 m)".
                    locationAccuracy = (int) myLocation.getAccuracy();
                    if (selectedMarker == null || !selectedMarker.isVisible()) {
                        markerOptions = createMarkerOptions(false, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                        markerOptions.title(stopText.getText().toString());
                        selectedMarker = map.addMarker(markerOptions);
                    } else {
                        selectedMarker.setPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                    }
                    updateCard(true);
                }

                return false;
            }
        });

        ViewUtils.addOnGlobalLayoutListenerOnce(rootContent,
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // With no search text, or when online search is off, the screen only moves to
                    // the device location (start side only); otherwise the online search decides
                    // where to go.
                    if ((param.searchText == null || param.searchText.equals("")) ||
                        !param.searchOnline) {
                        moveToMyLocationIfAllowed();
                    } else {
                        searchSuggestions(param.searchText);
                    }
                }
            });
    }

    // ILocationListener /////////////////////////////////////////////

    Runnable locationUpdater = new Runnable() {
        // Each run re-reads the last location and, in my-location mode, refreshes the accuracy on
        // the card. The finally block reschedules even if a step throws: every 1000 ms until the
        // map exists, then every 5000 ms.
        @Override
        public void run() {
            try {
                if (googleMap != null) {
                    myLocation = getLastLocation();
                    if (myLocation != null &&
                        card.getVisibility() == View.VISIBLE &&
                        stopText.getText().toString().startsWith(getResources().getString(R.string.my_location))) {

                        locationAccuracy = (int) myLocation.getAccuracy();
                        updateCard(true);
                    }
                }
            } finally {
                if (googleMap == null) {
                    handler.postDelayed(locationUpdater, locationRetryDelay);
                } else {
                    handler.postDelayed(locationUpdater, locationRefreshDelay);
                }
            }
        }
    };

    void resumeLocationUpdates() {
        // Calls run directly rather than posting it, so the first poll happens synchronously
        // inside onResume.
        locationUpdater.run();
    }

    void pauseLocationUpdates() {
        // Removes every queued run; a run already in progress still reschedules itself through its
        // finally block.
        handler.removeCallbacks(locationUpdater);
    }

    @Override
    public void onLocationResult(Location location, boolean hasPermission, boolean locationDisabled) {
        // Without permission a dialog is shown and myLocation keeps its previous value. With
        // permission, a disabled or missing location clears it.
        if (!hasPermission) {
            showMessageDialog(
                getString(R.string.dialog_location_permission_title),
                getString(R.string.dialog_location_permission_msg),
                -1);
        } else {
            if (locationDisabled || location == null) {
                myLocation = null;
            } else {
                myLocation = location;
            }
        }
    }

    // TaskFragment /////////////////////////////////////////////////

    @Override
    public void onResult(String taskName, TaskInterfaces.ITaskResult taskResult, Bundle bundle) {
        // Results are matched to requests by task name; each branch ends by stopping the refresh
        // spinner.
        if (taskName.equals("TASK_GET_SUGG_ONLINE")) {
            if (taskResult.isSuccessful()) {
                CrwsAutocomplete.CrwsSearchTimetableObjectResult result = (CrwsAutocomplete.CrwsSearchTimetableObjectResult) taskResult;

                // Prefers the result whose name equals the follow-up mask exactly, then falls back
                // to the first result, and drops the choice if it has no coordinates. For example,
                // with mask "Main Sq" and results ["Main Square", "Main Sq"], the second one is
                // picked.
                CrwsPlaces.CrwsTimetableObjectInfo target = null;
                for (CrwsPlaces.CrwsTimetableObjectInfo item : result.getTimetableObjects()) {
                    if (item.getItem().getName().equals(result.getFollowUp().getMask())) {
                        target = item;
                        break;
                    }
                }
                if (target == null && result.getTimetableObjects().size() > 0) {
                    target = result.getTimetableObjects().get(0);
                }
                if (target != null && !target.hasCoordinates()) {
                    target = null;
                }

                if (target != null) {
                    LatLng latLng = new LatLng(target.getCoorX(), target.getCoorY());
                    // locTitle is "#" plus the result's name when the search text starts with
                    // CrwsEnums.locPrefix, and empty otherwise.
                    String locTitle = param.searchText.startsWith(CrwsEnums.locPrefix) ? "#" + target.getItem().getName() : "";

                    // When locTitle starts with the prefix, the card gets the my-location label,
                    // with " (±N m)" added when an accuracy is stored; otherwise it gets the
                    // object's name.
                    if (locTitle.startsWith(CrwsEnums.locPrefix)) {
                        String myLocation = getResources().getString(R.string.my_location);
                        setSelectedPlace(latLng, locationAccuracy != -1 ? myLocation + " (±" + locationAccuracy + " m)" : myLocation);
                    } else {
                        setSelectedPlace(latLng, target.getItem().getName());
                    }
                }

                // No usable target, or a map that is not ready yet: the screen falls back to the
                // device location and shows a toast in which "^s^" is replaced by the search text.
                if (target == null || !moveCameraToTimetableObject(target)) {
                    moveToMyLocationIfAllowed();
                    Toast.makeText(
                        this,
                        globalContext.getAppContext().getString(R.string.stops_object_position_not_found).replace("^s^", param.searchText),
                        Toast.LENGTH_LONG).show();
                }
            } else {
                // On failure the task's own error is shown, and the camera still falls back to the
                // device location.
                taskResult.getError().showError(globalContext);
                moveToMyLocationIfAllowed();
            }
            refreshLayout.setRefreshing(false);
        } else if (taskName.equals("TASK_GET_SUGG_FROM_POINT_ONLINE")) {
            if (taskResult.isSuccessful()) {
                CrwsAutocomplete.CrwsPointToGlobalListItemResult result = (CrwsAutocomplete.CrwsPointToGlobalListItemResult) taskResult;

                CrwsPlaces.CrwsGlobalListItemInfo item = result.getGlobalListItem();
                // A found item becomes the selected place. Without one, a short-lived cross marker
                // is shown at the follow-up coordinates and the current selection is left
                // unchanged.
                if (item != null) {
                    LatLng latLng = new LatLng(item.getCoorX(), item.getCoorY());
                    setSelectedPlace(latLng, item.getName());
                } else {
                    // online verzia nenasla stanicu
                    LatLng latLng = new LatLng(result.getFollowUp().getCoorX(), result.getFollowUp().getCoorY());
                    showFadingMarker(latLng);
                }
            } else {
                taskResult.getError().showError(globalContext);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    public TaskFragment getTaskFragment() {
        // Looked up lazily, so onCreate and the task methods share one TaskFragment instance.
        if (taskFragment == null) {
            taskFragment = TaskFragment.getOrAddFragment(this);
        }
        return taskFragment;
    }

    // GoogleMap /////////////////////////////////////////////////////

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes marker taps, so the map neither centres on the marker nor opens
        // its info window.
        return true;
    }

    /**
     * Sets a new selection from a tap: either the device location, when the tap lands near it, or
     * the tapped point.
     */
    @Override
    public void onMapClick(LatLng point) {
        // Cleared first so that a tapped point is never shown as the device location; only the
        // near-location branch sets the accuracy again.
        locationAccuracy = -1;
        // When the current location must not be used or is unknown, the tapped point is always
        // resolved without any proximity test.
        if (!param.useCurrentLocation || myLocation == null) {
            if (param.searchOnline) {
                requestSuggestionsFromPoint(point);
            } else {
                // With online search off, the name is the coordinates at six decimals; Locale.ROOT
                // keeps the dot as the decimal separator, for example "48.123457,17.000000".
                // setSelectedPlace already updates the card, and updateCard runs once more here.
                setSelectedPlace(point, String.format(Locale.ROOT, "%.6f", point.latitude) + "," + String.format(Locale.ROOT, "%.6f", point.longitude));
                updateCard(true);
            }
            return;
        }

        Projection projection = googleMap.getProjection();
        Point markerPoint = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
        Point pointPoint = projection.toScreenLocation(point);

        // The test area is a square of ±limit pixels around the device location on screen; at zoom
        // 15.5 that is ±46.5 px.
        float limit = zoom * 3;
        if (pointPoint.x > markerPoint.x - limit && pointPoint.x < markerPoint.x + limit && pointPoint.y > markerPoint.y - limit && pointPoint.y < markerPoint.y + limit) {
            locationAccuracy = (int) myLocation.getAccuracy();

            // Clears any tapped-point marker, while a marker carrying the my-location label is
            // kept; with the accuracy already set, the updateCard call inside may add a marker at
            // the device location, which the next lines then move or replace.
            selectMarker(null);
            if (selectedMarker == null || !selectedMarker.isVisible()) {
                markerOptions = createMarkerOptions(false, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                markerOptions.title(stopText.getText().toString());
                selectedMarker = googleMap.addMarker(markerOptions);
            } else {
                selectedMarker.setPosition(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            }
            updateCard(true);
        } else {
            if (param.searchOnline) {
                requestSuggestionsFromPoint(point);
            } else {
                setSelectedPlace(point, String.format(Locale.ROOT, "%.6f", point.latitude) + "," + String.format(Locale.ROOT, "%.6f", point.longitude));
                updateCard(true);
            }
        }
    }

    // util methods //////////////////////////////////////////////////

    private void searchSuggestions(String mask) {
        // Cancels the earlier offline and online searches by name before starting a new one.
        getTaskFragment().cancelTask("TASK_GET_SUGG_OFFLINE", null);
        getTaskFragment().cancelTask("TASK_GET_SUGG_ONLINE", null);
        refreshLayout.setRefreshing(true);
        // Masks shorter than 3 characters are not sent online. The spinner stops and the camera
        // moves to my location.
        if (mask.length() >= 3) {

            // ak je dlzka >= 3, tak zadavame mask s tym, ze online query bude robit auto complete

            String onlineMask = mask;

            // ak je zadany maskText ako miestny identifikator, tak odstranime '#'
            if (mask.startsWith(CrwsEnums.locPrefix)) {
                // Removes every '#' in the mask, not only a leading one.
                onlineMask = onlineMask.replace("#", "");
            }

            CrwsAutocomplete.CrwsSearchTimetableObjectParam param = new CrwsAutocomplete.CrwsSearchTimetableObjectParam(
                0,
                onlineMask,
                0,
                65,
                10);

            // The result arrives in onResult under the same task name; the spinner stays on until
            // then.
            getTaskFragment().executeTask("TASK_GET_SUGG_ONLINE", param, null, true, null);
        } else {
            refreshLayout.setRefreshing(false);
            moveToMyLocationIfAllowed();
        }
    }

    private void requestSuggestionsFromPoint(LatLng point) {
        // A new tap cancels the previous point lookup of the same name, so at most one is pending.
        getTaskFragment().cancelTask("TASK_GET_SUGG_FROM_POINT_ONLINE", null);
        refreshLayout.setRefreshing(true);
        CrwsAutocomplete.CrwsPointToGlobalListItemParam param = new CrwsAutocomplete.CrwsPointToGlobalListItemParam(0, point.latitude, point.longitude);
        getTaskFragment().executeTask("TASK_GET_SUGG_FROM_POINT_ONLINE", param, null, true, null);
    }

    private float getDefaultZoom() {
        return 15.5f;
    }

    private void adjustCameraForCard(Marker marker) {
        if (marker == null || googleMap == null) {
            return;
        }

        // y-coordinate on screen of the visible region's south-west corner, which is the map's
        // bottom edge; question.y - markerPoint.y is the distance in pixels from the marker up
        // from that edge.
        Point question = googleMap.getProjection().toScreenLocation(googleMap.getProjection().getVisibleRegion().latLngBounds.southwest);

        LatLng position = marker.getPosition();
        Point markerPoint = googleMap.getProjection().toScreenLocation(position);

        // Returns early when the marker already sits higher above the bottom than the card's
        // height plus the gap (the large gap from zoom 15, the small one below).
        if ((zoom >= 15 ? (question.y - markerPoint.y) > (card.getHeight() + cardPaddingLarge) : (question.y - markerPoint.y) > card.getHeight())) {
            return;
        }

        int x = rootContent.getWidth() / 2;
        // The new centre is moved down by the shortfall, so the marker rises above the card. For
        // example, with a root height of 1600, a card of 300, a gap of 45 and the marker 200 px
        // above the bottom: y = 800 + (300 - 200) + 45 = 945, which leaves the marker 345 px above
        // the bottom.
        int y = zoom >= 15 ? (rootContent.getHeight() / 2) + ((card.getHeight() - (question.y - markerPoint.y)) + cardPaddingLarge) : (rootContent.getHeight() / 2) + ((card.getHeight() - (question.y - markerPoint.y)) + cardPaddingSmall);
        final LatLng latLng = googleMap.getProjection().fromScreenLocation(new Point(x, y));
        final LatLng center = new LatLng(latLng.latitude, latLng.longitude);

        // Animates only the centre, keeping the zoom, over 500 ms.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(center), 500, null);
            }
        };

        // While the camera is still adjusting, the move is queued and replaces any earlier queued
        // one. Otherwise it runs at once, or after the next layout pass if the root view has not
        // been laid out yet.
        if (cameraAdjusting) {
            pendingCameraListener = listener;
        } else {
            pendingCameraListener = null;
            if (mapLaidOut) {
                listener.onGlobalLayout();
            } else {
                ViewUtils.addOnGlobalLayoutListenerOnce(rootContent, listener);
            }

        }
    }

    // card //////////////////////////////////////////////////////////

    private void updateCard(final boolean animated) {
        // Ending a running slide jumps it to its final state and fires its end listener, so a hide
        // in progress finishes by hiding the card before the new state is applied.
        if (cardAnimator != null) {
            cardAnimator.end();
            cardAnimator = null;
        }

        // There are three cases: my-location mode (an accuracy is set), which shows the label; no
        // visible marker, which hides the card; and otherwise the selected marker's title.
        if (selectedMarker == null || !selectedMarker.isVisible() || locationAccuracy != -1) {
            if (locationAccuracy != -1) {
                // 999999 shows the bare label; any other value, for example 12, shows the label
                // followed by " (±12 m)".
                if (locationAccuracy != 999999) {
                    stopText.setText(getResources().getString(R.string.my_location) + " (±" + locationAccuracy + " m)");
                } else {
                    String st = getResources().getString(R.string.my_location);
                    stopText.setText(st);
                }
                card.setTranslationY(0);
                // Adds a marker at the device location when none exists yet and both the map and a
                // fix are available.
                if (selectedMarker == null && googleMap != null && myLocation != null) {
                    markerOptions = createMarkerOptions(false, new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                    markerOptions.title(stopText.getText().toString());
                    selectedMarker = googleMap.addMarker(markerOptions);
                }
                if (card.getVisibility() != View.VISIBLE) {
                    card.setVisibility(View.VISIBLE);

                    // The slide-in waits for the card's layout so its height is known, starts the
                    // card one full height below its place, and animates it back to 0 over 250 ms.
                    if (animated) {
                        ViewUtils.addOnGlobalLayoutListenerOnce(
                            card,
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    int height = card.getHeight();
                                    card.setTranslationY(height);
                                    cardAnimator = ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, 0);
                                    cardAnimator.setDuration(250);
                                    cardAnimator.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            super.onAnimationEnd(animation);
                                            cardAnimator = null;
                                        }
                                    });
                                    cardAnimator.start();
                                }
                            });
                    }

                    // The camera is adjusted only when the card has just become visible, not on
                    // every text update.
                    adjustCameraForCard(selectedMarker);
                }
            } else {
                if (!animated) {
                    // Without animation the card hides at once; the animated path slides it down
                    // by its own height over 250 ms, then hides it and resets its translation for
                    // the next show.
                    card.setVisibility(View.GONE);
                } else {
                    cardAnimator = ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, card.getHeight());
                    cardAnimator.setDuration(250);
                    cardAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            card.setTranslationY(0);
                            card.setVisibility(View.GONE);
                            cardAnimator = null;
                        }
                    });
                    cardAnimator.start();
                }
            }
        } else {
            // Marker mode: the card shows the marker's title, and the translation is reset in case
            // a slide was cut short.
            stopText.setText(selectedMarker.getTitle());
            card.setTranslationY(0);
            if (card.getVisibility() != View.VISIBLE) {
                card.setVisibility(View.VISIBLE);

                if (animated) {
                    ViewUtils.addOnGlobalLayoutListenerOnce(
                        card,
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int height = card.getHeight();
                                card.setTranslationY(height);
                                cardAnimator = ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, 0);
                                cardAnimator.setDuration(250);
                                cardAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        cardAnimator = null;
                                    }
                                });
                                cardAnimator.start();
                            }
                        });
                }

                adjustCameraForCard(selectedMarker);
            }
        }
    }

    // markers ///////////////////////////////////////////////////////

    private MarkerOptions createMarkerOptions(boolean selected, LatLng latLng) {
        // Start points use a green start icon and end points a red finish icon, both chosen by
        // param.isStart.
        int backgroundColorId, resId;
        if (param.isStart) {
            backgroundColorId = R.color.colorAppBusLinesGreen;
            resId = R.drawable.ic_searchconnections_map_routestart;
        } else {
            backgroundColorId = R.color.colorAppBusLinesRed;
            resId = R.drawable.ic_searchconnections_map_routefinish;
        }
        return createMarkerOptions(
            new WorkspaceActivity.MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), resId, null),
                null,
                latLng,
                R.color.colorAppWhite,
                R.color.colorAppBusLines,
                R.color.colorAppWhite,
                backgroundColorId,
                selected,
                getResources().getDimension(R.dimen.marker_oval_side_padding),
                180),
            true);
    }

    /**
     * Adds a temporary cross marker that is separate from selectedMarker, so neither the selection
     * nor the card changes.
     */
    private void showFadingMarker(LatLng latLng) {
        if (vibrator != null) {
            // 80 ms buzz. After a 500 ms delay, the alpha of the marker falls from 1 to 0 over 1000
            // ms, then the marker is removed.
            vibrator.vibrate(80);
        }
        MarkerOptions markerOptions = createMarkerOptions(
            new WorkspaceActivity.MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_clear_white_24px, null),
                null,
                new LatLng(latLng.latitude, latLng.longitude),
                R.color.colorAppWhite,
                R.color.colorAppTrafficInformation,
                R.color.colorAppWhite,
                R.color.colorAppTrafficInformation,
                true,
                getResources().getDimension(R.dimen.marker_oval_side_padding),
                -1),
            false);
        // Calls the map without a null check, so this needs googleMap to be set.
        final Marker marker = googleMap.addMarker(markerOptions);

        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(1000);
        animator.setStartDelay(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value runs from 1.0 down to 0.0, so the marker fades out.
                marker.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The marker is removed only when the fade ends.
                marker.remove();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    // camera methods ////////////////////////////////////////////////

    private void moveCameraToMyLocationAtDefaultZoom() {
        // Moves to the device location at the fixed default zoom of 15.5.
        moveCameraToMyLocation(getDefaultZoom());
    }

    private void moveCameraToMyLocation(float zoom) {
        if (myLocation != null && googleMap != null) {
            // Does nothing without a known fix or a ready map.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), zoom), 500, null);
        }
    }

    private void moveToMyLocationIfAllowed() {
        // Only for the start side, and only with a known fix; on the other side the camera stays
        // where it is.
        if (myLocation != null && param.isStart) {
            moveCameraToMyLocationAtDefaultZoom();
        }
    }

    private boolean moveCameraToTimetableObject(CrwsPlaces.CrwsTimetableObjectInfo object) {
        // Returns false when the object has no coordinates or the map is not ready; onResult then
        // falls back to the device location.
        if (object.hasCoordinates() && googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(object.getCoorX(), object.getCoorY()), getDefaultZoom()), 500, null);
            return true;
        }
        return false;
    }

    private boolean moveCameraToMarker(Marker marker) {
        if (marker != null && marker.getPosition() != null && googleMap != null) {
            // Keeps the current zoom, unlike the timetable-object move, which always uses the
            // default zoom.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude), zoom), 500, null);
            return true;
        }
        return false;
    }

    // public methods ////////////////////////////////////////////////

    public void selectMarker(Marker marker) {
        // A null marker clears the selection through setSelectedPlace(null, null).
        if (marker != null) {
            setSelectedPlace(marker.getPosition(), marker.getTitle());
        } else {
            setSelectedPlace(null, null);
        }
    }

    /**
     * Both a null position and an exact (0, 0) count as no position: the marker spot is then the
     * device location, or (0, 0) with no fix, and nothing new is placed. A null name with a real
     * position becomes a coordinate label; for example, (48.1, 17.2) gives "loc: 48.100000
     * 17.200000". The card is always updated at the end.
     */
    public void setSelectedPlace(LatLng position, String name) {
        boolean selectable = true;
        if (name == null) {
            if (position == null) {
                selectable = false;
            } else {
                name = String.format(Locale.ENGLISH, "loc: %.06f %.06f", position.latitude, position.longitude);
            }
        }

        if (position == null || position.latitude == 0 && position.longitude == 0) {
            if (myLocation != null) {
                position = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            } else {
                position = new LatLng(0, 0);
            }
            selectable = false;
        }

        // When a name is given, any old marker is removed before the new one is placed, so at most
        // one selected marker exists.
        if (selectedMarker != null) {
            // A marker whose title starts with the my-location label survives a clear with a null
            // name, so selectMarker(null) keeps it. Any other marker is always dropped.
            if (selectedMarker.getTitle().startsWith(getResources().getString(R.string.my_location))) {
                if (name != null) {
                    selectedMarker.remove();
                    selectedMarker = null;
                }
            } else {
                selectedMarker.remove();
                selectedMarker = null;
            }
        }

        // Nothing is placed before onMapReady; the card update still runs.
        if (selectable && googleMap != null) {
            // A my-location name sets the 999999 state, so updateCard shows the plain label. It
            // adds a marker at the position only when no location is known.
            if (name.startsWith(getResources().getString(R.string.my_location))) {
                locationAccuracy = 999999;
                if (myLocation == null) {
                    markerOptions = createMarkerOptions(false, position);
                    markerOptions.title(name);
                    selectedMarker = googleMap.addMarker(markerOptions);
                }
            } else {
                markerOptions = createMarkerOptions(false, position);
                markerOptions.title(name);
                selectedMarker = googleMap.addMarker(markerOptions);
            }
        }

        updateCard(true);
    }

    /////////////////////////////////////////////////////////////////

    public static class StopsMapActivityResult
        extends ApiBase.ApiParcelable {
        /**
         * Rebuilds a result from ApiDataInput through the parcel constructor.
         */
        public static final ApiBase.ApiCreator<StopsMapActivityResult> CREATOR = new ApiBase.ApiCreator<StopsMapActivityResult>() {
            @Override
            public StopsMapActivityResult create(ApiDataIO.ApiDataInput in) {
                return new StopsMapActivityResult(in);
            }

            @Override
            public StopsMapActivityResult[] newArray(int size) {
                return new StopsMapActivityResult[size];
            }
        };
        public final StopsMapActivityParam param;
        public final CrwsPlaces.CrwsObjectName objectName;

        public StopsMapActivityResult(StopsMapActivityParam param, CrwsPlaces.CrwsObjectName objectName) {
            this.param = param;
            this.objectName = objectName;
        }

        /**
         * Reads param and then objectName, the same order in which save writes them.
         */
        public StopsMapActivityResult(ApiDataIO.ApiDataInput parcel) {
            param = (StopsMapActivityParam) parcel.readObject(StopsMapActivityParam.CREATOR);
            objectName = (CrwsPlaces.CrwsObjectName) parcel.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int parcelableFlags) {
            out.writeObject(param, parcelableFlags);
            out.writeObject(objectName, parcelableFlags);
        }
    }

    /**
     * A parcelable item made of a text, a location and a selected flag, whose equality covers all
     * three.
     */
    private static class AcMapItem
        extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<AcMapItem> CREATOR = new ApiBase.ApiCreator<AcMapItem>() {
            @Override
            public AcMapItem create(ApiDataIO.ApiDataInput in) {
                return new AcMapItem(in);
            }

            @Override
            public AcMapItem[] newArray(int size) {
                return new AcMapItem[size];
            }
        };
        public final String text;
        public final LocPoint location;
        public final boolean selected;

        /**
         * Reads text, location and selected, the same order in which save writes them.
         */
        public AcMapItem(ApiDataIO.ApiDataInput parcel) {
            text = parcel.readString();
            location = parcel.readObject(LocPoint.CREATOR);
            selected = parcel.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int parcelableFlags) {
            out.writeString(text);
            out.writeObject(location, parcelableFlags);
            out.writeBoolean(selected);
        }

        /**
         * Equal only to an object of exactly the same class with equal fields; two null texts or
         * two null locations count as equal.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AcMapItem acMapItem = (AcMapItem) o;

            if (selected != acMapItem.selected) {
                return false;
            }
            if (text != null ? !text.equals(acMapItem.text) : acMapItem.text != null) {
                return false;
            }
            return location != null ? location.equals(acMapItem.location) : acMapItem.location == null;
        }

        public int hashCode() {
            // Combines the fields with the usual factor of 31; a null text or location contributes
            // 0, and selected contributes 1 or 0.
            int result = text != null ? text.hashCode() : 0;
            result = 31 * result + (location != null ? location.hashCode() : 0);
            result = 31 * result + (selected ? 1 : 0);
            return result;
        }
    }

    private interface IMarkerId
        extends ApiBase.IApiParcelable {
    }

    /**
     * Input for the screen. isStart picks the marker style and allows moving to the device
     * location; isFixedLocation blocks the location button; useCurrentLocation enables
     * near-location taps; searchOnline chooses online lookups over plain coordinates.
     */
    public static class StopsMapActivityParam
        extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<StopsMapActivityParam> CREATOR = new ApiBase.ApiCreator<StopsMapActivityParam>() {
            @Override
            public StopsMapActivityParam create(ApiDataIO.ApiDataInput in) {
                return new StopsMapActivityParam(in);
            }

            @Override
            public StopsMapActivityParam[] newArray(int size) {
                return new StopsMapActivityParam[size];
            }
        };
        public final boolean isStart;
        public final boolean isFixedLocation;
        /**
         * Static, so each constructor, including the parcel one, overwrites the single shared
         * value that onCreate puts in the toolbar.
         */
        public static String title;
        public final String searchText;
        public final boolean useCurrentLocation;
        public final boolean searchOnline;

        public StopsMapActivityParam(
            boolean isStart,
            boolean isFixedLocation,
            String title,
            String searchText,
            boolean useCurrentLocation,
            boolean searchOnline) {
            this.isStart = isStart;
            this.isFixedLocation = isFixedLocation;
            this.title = title;
            this.searchText = searchText;
            this.useCurrentLocation = useCurrentLocation;
            this.searchOnline = searchOnline;
        }

        /**
         * Reads the fields in exactly the order save writes them; both lists must change together.
         */
        public StopsMapActivityParam(ApiDataIO.ApiDataInput parcel) {
            isStart = parcel.readBoolean();
            isFixedLocation = parcel.readBoolean();
            title = parcel.readString();
            searchText = parcel.readString();
            useCurrentLocation = parcel.readBoolean();
            searchOnline = parcel.readBoolean();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int parcelableFlags) {
            out.writeBoolean(isStart);
            out.writeBoolean(isFixedLocation);
            out.writeString(title);
            out.writeString(searchText);
            out.writeBoolean(useCurrentLocation);
            out.writeBoolean(searchOnline);
        }

    }

}

/*
 * An abstract base for map screens. It wraps a subclass layout in a workspace root that holds a
 * toolbar, a map container, a draggable bottom sheet and a feedback strip. Bottom-sheet callbacks
 * are turned into this class's own state codes, passed to registered listeners, and used to shift
 * the map camera so a pending point stays above the sheet. It also runs a repeating poll, handles
 * location results and camera moves, and defines parcelable marker ids. Call order matters:
 * onCreate sets the context and handler, setContentView(int) finds the views and builds the sheet,
 * addMapLayout adds the map, and onMapReady stores the map.
 */
package com.ralnobex.activity;


import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.common.collect.ImmutableList;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.activity.base.BaseActivityWithLocation;
import com.ralnobex.public_transport.crws.CrwsDelay;
import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.CustomMaxHeightLinearLayout;
import com.ralnobex.zilina.R;

import timber.log.Timber;
import vendor.dialogs.simple.ui.listener.NegativeButtonListener;
import vendor.dialogs.simple.ui.listener.NeutralButtonListener;
import vendor.dialogs.simple.ui.listener.PositiveButtonListener;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public abstract class WorkspaceActivity extends BaseActivityWithLocation
        implements PositiveButtonListener, NegativeButtonListener, NeutralButtonListener, OnMapReadyCallback, BaseActivityWithLocation.ILocationListener {

    /**
     * Sheet state codes sit just above 200. Code elsewhere relies on HIDDEN being the lowest of
     * the three settled codes, since a check of sheetState > BOTTOM_SHEET_HIDDEN means collapsed
     * or expanded.
     */
    public static final int BOTTOM_SHEET_COLLAPSED = 201;
    public static final int BOTTOM_SHEET_EXPANDED = 202;
    public static final int BOTTOM_SHEET_HIDDEN = 200;
    /**
     * Holds one of the three codes, or -1 while the sheet is settling or being dragged, or when it
     * expands with no content. The collapse, expand and hide helpers set it at once, and the
     * behavior callback overwrites it again later.
     */
    private int sheetState = BOTTOM_SHEET_HIDDEN;
    /**
     * Holds the value sheetState had just before the latest behavior callback changed it.
     */
    private int previousSheetState;
    /**
     * Holds the last settled state recorded by the callback. It is updated only after
     * moveCameraAboveSheet has run, so inside that method a differing sheetState means the sheet
     * has just reached a new settled state.
     */
    private int lastSheetState;
    /**
     * Identifies the sheet currently shown. It starts at 0, so a first showSheet call with id 0
     * takes the same-id path.
     */
    private int sheetId;

    /**
     * Reads pendingSheetListener when it runs, not when it is posted, so the latest scheduled
     * listener is the one installed.
     */
    private Runnable deferredListenerRunnable = new Runnable() {
        @Override
        public void run() {
            setActiveSheetListener(pendingSheetListener);
        }
    };

    private IPollingListener pollingListener;
    private PollingDataTask pollingTask;
    /**
     * The default interval is 30 s. It is read again at each reschedule, so a new interval takes
     * effect from the next tick.
     */
    private long pollingIntervalMs = 30 * 1000;

    /**
     * All listeners told about sheet state changes. The list is created lazily and can stay null
     * until the first listener is added.
     */
    private ArrayList<IWorkspaceBottomSheetChangeListener> sheetChangeListeners;
    /**
     * The listener that showSheet or setActiveSheetListener installed last. When more than one
     * listener is registered, it is skipped during notification.
     */
    private IWorkspaceBottomSheetChangeListener activeSheetListener;
    private IWorkspaceBottomSheetChangeListener pendingSheetListener;

    // accumulated vertical camera shift used to keep a point above the bottom sheet
    private int cameraOffset = 0;
    /**
     * Holds the moveBy used by the last camera shift. moveCameraAboveSheet uses it to decide how
     * far to undo when the point is already covered.
     */
    private int previousCameraOffset = 0;
    /**
     * A point to keep visible above the sheet once the sheet settles collapsed or expanded. It is
     * cleared when the sheet is hidden.
     */
    private LatLng pendingLatLng = null;
    /**
     * Holds this activity itself. It is assigned in onCreate, so any helper that reads colors
     * through it must run after onCreate.
     */
    private Context context;
    private Location lastLocation;

    public interface IWorkspaceBottomSheetChangeListener {

        void onSheetStateChanged(int sheetId, int sheetState);
    }

    /**
     * Clears every current listener at once, then installs sheetListener after a 600 ms delay.
     * Because any earlier post is removed first, several calls within that window leave only the
     * last listener installed. This uses the handler created in onCreate.
     */
    public void scheduleDeferredListener(IWorkspaceBottomSheetChangeListener sheetListener) {

        clearSheetChangeListeners();

        pendingSheetListener = sheetListener;

        handler.removeCallbacks(deferredListenerRunnable);
        handler.postDelayed(deferredListenerRunnable, 600);
    }

    public ImageView getZoomOutView() {
        return zoomOutView;
    }

    /**
     * Opens the feedback screen with the subclass's feedback context, flattened onto one line.
     * Request code 901 is matched in onActivityResult, where a successful result reveals the
     * feedback strip.
     */
    private void openFeedback(View view) {
        startActivityForResult(
                FeedbackActivity.createIntent(this, null, getFeedbackContext().replace("\n", " ")),
                901);
    }

    /**
     * The refresh layout comes from the map layout that addMapLayout inflates, so nothing happens
     * if that has not run yet. The gesture starts disabled, and the progress indicator is pushed
     * down to the configured offset so it is not hidden under the toolbar.
     */
    public void setupSwipeRefresh(int colorId1, int colorId2) {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setColorSchemeColors(
                    ContextCompat.getColor(context, colorId1),
                    ContextCompat.getColor(context, colorId2));
            swipeRefreshLayout.setProgressViewOffset(false, 0,
                    getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));
        }
    }

    /**
     * Empties the list but keeps it, so later additions reuse the same instance.
     */
    public void clearSheetChangeListeners() {
        if (sheetChangeListeners != null) {
            sheetChangeListeners.clear();
        }
    }

    /**
     * Duplicates are not checked, so adding the same listener twice notifies it twice.
     */
    private void addSheetChangeListener(IWorkspaceBottomSheetChangeListener sheetListener) {

        if (sheetChangeListeners == null) {
            sheetChangeListeners = new ArrayList<>();
        }

        sheetChangeListeners.add(sheetListener);
    }

    /**
     * Called with the slide offset of the sheet. A value of 1.0 gives an alpha of 153 out of 255,
     * and 0.5 gives 76. At zero or below, the dim view is hidden. When the sheet layout is shorter
     * than half the display, the dim view is left exactly as it was.
     */
    private void updateDimAlpha(float value) {
        if (dimView != null) {

            if (bottomSheetLayout.getHeight()
                    >= displayHeight / 2) {                                                         // visible only above half height
                if (value > 0) {
                    dimView.getBackground().setAlpha((int) (value * 153.6));
                    dimView.setVisibility(View.VISIBLE);
                } else {
                    dimView.getBackground().setAlpha(0);
                    dimView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A resource id of zero or below hides the icon but keeps its space, using INVISIBLE rather
     * than GONE. The later toolbar icons check this visibility to decide their top padding.
     */
    public void setInfoIcon(int resourceId, boolean darkIcon) {

        if (resourceId > 0) {
            infoView.setVisibility(View.VISIBLE);
            infoView.setImageResource(resourceId);
            DrawableCompat.setTint(infoView.getDrawable(),
                    ContextCompat.getColor(context,
                            darkIcon ? R.color.colorAppBlack : R.color.colorAppWhite));
        } else {
            infoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An immutable bundle of the values used to build one map marker, read back through the
     * getters below.
     */
    public static class MarkerOptionsProperty {

        private int priority;
        private String title;
        private LatLng position;
        private int markerType;
        private int subtype;
        private int rotation;
        private boolean selected;
        private float baseSize;
        private VectorDrawableCompat icon;

        public MarkerOptionsProperty(VectorDrawableCompat icon, String title,
                                     LatLng position, int color, int markerType, int subtype, int priority, boolean selected,
                                     float baseSize, int rotation) {

            this.priority = priority;
            this.title = title;
            this.position = position;
            this.markerType = markerType;
            this.subtype = subtype;
            this.rotation = rotation;
            this.selected = selected;
            this.baseSize = baseSize;
            this.icon = icon;
        }

        public int getRotation() {
            return rotation;
        }

        public VectorDrawableCompat getIcon() {
            return icon;
        }

        public int getPriority() {
            return priority;
        }

        public LatLng getPosition() {
            return position;
        }

        public float getBaseSize() {
            return baseSize;
        }

        public int getMarkerType() {
            return markerType;
        }

        public int getSubtype() {
            return subtype;
        }

        public String getTitle() {
            return title;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Identifies a stop within a trip and serializes as three ints. Equality and hash use only
     * tripId and stopIndex, so two ids that differ only in sequence are treated as the same key.
     */
    public static class TripStopId extends ApiBase.ApiParcelable implements IMarkerId {

        public final int tripId;
        public final int stopIndex;
        public final int sequence;

        public TripStopId(int tripId, int stopIndex, int sequence) {
            this.tripId = tripId;
            this.stopIndex = stopIndex;
            this.sequence = sequence;
        }

        @Override
        public int getType() {
            // Type 0 tells stop ids apart from position ids, which return 1.
            return 0;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }

            if (!(o instanceof TripStopId)) {
                return false;
            }

            TripStopId id = (TripStopId) o;

            if (id == null) {
                return false;
            }

            return (tripId == id.tripId) && (stopIndex == id.stopIndex);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares. For example, trip 2 and stop 3
            // give (493 + 2) * 29 + 3 = 14358.
            return (493 + tripId) * 29 + stopIndex;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dataOutput, int flags) {

            // The write order tripId, stopIndex, sequence must match the reading constructor
            // below, or the fields come back swapped.
            dataOutput.writeInt(tripId);
            dataOutput.writeInt(stopIndex);
            dataOutput.writeInt(sequence);
        }

        public static final ApiBase.ApiCreator<TripStopId> CREATOR =
                new ApiBase.ApiCreator<TripStopId>() {

                    @Override
                    public TripStopId create(ApiDataIO.ApiDataInput dataInput) {
                        return new TripStopId(dataInput);
                    }

                    @Override
                    public TripStopId[] newArray(int size) {
                        return new TripStopId[size];
                    }
                };

        /**
         * Reads the three ints in the same order save writes them.
         */
        public TripStopId(ApiDataIO.ApiDataInput dataInput) {

            tripId = dataInput.readInt();
            stopIndex = dataInput.readInt();
            sequence = dataInput.readInt();
        }
    }

    /**
     * Pairs a trip id with its position data. The position object is written after the int and
     * read back through its own creator in the same order.
     */
    protected static class TripWithPos extends ApiBase.ApiParcelable {

        public final int tripId;
        public final CrwsDelay.CrwsTrainPositionInfo positionInfo;

        public TripWithPos(ApiDataIO.ApiDataInput dataInput) {

            tripId = dataInput.readInt();
            positionInfo = dataInput.readObject(CrwsDelay.CrwsTrainPositionInfo.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dataOutput, int flags) {

            dataOutput.writeInt(tripId);
            dataOutput.writeObject(positionInfo, flags);
        }

        public static final ApiBase.ApiCreator<TripWithPos> CREATOR =
                new ApiBase.ApiCreator<TripWithPos>() {

                    @Override
                    public TripWithPos create(ApiDataIO.ApiDataInput dataInput) {
                        return new TripWithPos(dataInput);
                    }

                    @Override
                    public TripWithPos[] newArray(int size) {
                        return new TripWithPos[size];
                    }
                };
    }

    /**
     * Looks only at the first trip in the list. It returns a position id of all zeros when stops
     * are visible and that trip has at least one position. In every other case, including a null
     * or empty list, it returns null.
     */
    public static IMarkerId tripMarkerIdFor(boolean stopVisibility,
                                            ImmutableList<TripWithPos> tripsWithPos) {

        if (stopVisibility) {

            if ((tripsWithPos != null) && (tripsWithPos.size() > 0)) {

                TripWithPos trip = tripsWithPos.get(0);

                if (trip.positionInfo.getPositions().size() > 0) {
                    return new TripPosId(0, 0, 0);
                }
            }
        }

        return null;
    }

    /**
     * Identifies a position along a trip by segment and offset. Unlike TripStopId it keeps
     * Object's identity-based equality.
     */
    public static class TripPosId extends ApiBase.ApiParcelable implements IMarkerId {

        public final int tripId;
        public final int segmentIndex;
        public final int offset;

        public TripPosId(int tripId, int segmentIndex, int offset) {
            this.tripId = tripId;
            this.segmentIndex = segmentIndex;
            this.offset = offset;
        }

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput dataOutput, int flags) {

            dataOutput.writeInt(tripId);
            dataOutput.writeInt(segmentIndex);
            dataOutput.writeInt(offset);
        }

        public static final ApiBase.ApiCreator<TripPosId> CREATOR =
                new ApiBase.ApiCreator<TripPosId>() {

                    @Override
                    public TripPosId create(ApiDataIO.ApiDataInput dataInput) {
                        return new TripPosId(dataInput);
                    }

                    @Override
                    public TripPosId[] newArray(int size) {
                        return new TripPosId[size];
                    }
                };

        public TripPosId(ApiDataIO.ApiDataInput dataInput) {

            tripId = dataInput.readInt();
            segmentIndex = dataInput.readInt();
            offset = dataInput.readInt();
        }
    }

    private BottomSheetBehavior bottomSheetBehavior;
    private LinearLayout bottomSheetLayout;
    private LinearLayout sheetHeaderLayout;
    private LinearLayout sheetContentLayout;
    private NestedScrollView sheetScrollView;
    private CustomMaxHeightLinearLayout customMaxHeightLayout;
    private BaseActivity baseActivity;
    private int displayHeight;
    private int sheetMaxHeight;

    private RelativeLayout toolbarLayout;
    private ImageView backArrowView;
    private ImageView workspaceIconView;
    private ImageView infoView;
    private ImageView myLocationView;
    private ImageView zoomOutView;
    private ImageView parkingPaymentView;
    private TextView titleView;
    private TextView feedbackTextView;

    private FrameLayout mapContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View dimView;
    private LinearLayout feedbackLayout;

    private LatLng initialLatLng;
    private float defaultZoom = 12;
    private int mapPadding = 20;
    private boolean sheetCollapsible = true;
    private GoogleMap googleMap;

    public interface IWorkspaceToolbarClickListener {

        void onParkingClick();

        void onLocationClick();

        void onInfoClick();

        void onZoomOutClick();
    }

    public interface IPollingListener {

        void onPoll();
    }

    public interface IMarkerId extends ApiBase.IApiParcelable {

        int getType();
    }

    /**
     * Copies only latitude and longitude into a map coordinate.
     */
    protected static LatLng toLatLng(LocPoint location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * The sheet is hidden before the listener moves the camera, so the move is not made against a
     * sheet that is still showing.
     */
    private void onMyLocationClick(IWorkspaceToolbarClickListener listener, View view) {
        hideSheet();
        listener.onLocationClick();
    }

    private void onZoomOutClick(IWorkspaceToolbarClickListener listener, View view) {
        hideSheet();
        listener.onZoomOutClick();
    }

    /**
     * A tap on the dim overlay collapses the sheet instead of closing the screen.
     */
    private void onDimClick(View view) {
        collapseSheet();
    }

    /**
     * Calls the superclass directly, so the toolbar back arrow leaves the screen without stepping
     * the sheet down the way onBackPressed below does.
     */
    private void onBackArrowClick(View view) {
        super.onBackPressed();
    }

    private void onHeaderClick(View view) {
        cycleSheetState();
    }

    private void onFeedbackCloseClick(View view) {
        ViewUtils.collapseView(feedbackLayout);
    }

    /**
     * Must run after the root layout is set, because it looks up the sheet views by id. It
     * finishes by hiding the sheet, so every screen starts with no sheet showing.
     */
    private void initBottomSheet() {
        bottomSheetLayout = findViewById(R.id.bottom_sheet_layout);
        customMaxHeightLayout = bottomSheetLayout.findViewById(R.id.ll_custom_max_height);
        sheetHeaderLayout = bottomSheetLayout.findViewById(R.id.ll_bottom_sheet_header);
        sheetContentLayout = bottomSheetLayout.findViewById(R.id.ll_bottom_sheet_content);
        sheetScrollView = bottomSheetLayout.findViewById(R.id.bottom_sheet_content_nested_scrollview);

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // Applies the full-height limit (filters off) before the first layout.
        updateSheetMaxHeight(false);

        bottomSheetBehavior.addBottomSheetCallback(
                new BottomSheetBehavior.BottomSheetCallback() {

                    @Override
                    public void onSlide(View bottomSheet, float slideOffset) {
                        updateDimAlpha(slideOffset);
                    }

                    @Override
                    public void onStateChanged(View bottomSheet, int newState) {
                        // Saved before the switch below overwrites sheetState.
                        previousSheetState = sheetState;

                        switch (newState) {
                            case BottomSheetBehavior.STATE_COLLAPSED: {
                                sheetState = BOTTOM_SHEET_COLLAPSED;
                                // The camera is shifted only when a point was requested. The call
                                // runs before lastSheetState is updated, so moveCameraAboveSheet
                                // sees a changed state.
                                if (googleMap != null && pendingLatLng != null) {
                                    moveCameraAboveSheet(pendingLatLng);
                                }
                                lastSheetState = sheetState;
                                break;
                            }
                            case BottomSheetBehavior.STATE_HIDDEN: {
                                sheetState = BOTTOM_SHEET_HIDDEN;
                                pendingLatLng = null;
                                // Undoes the total shift made while the sheet was open, in 200 ms.
                                // For example, after a shift of 55 px it scrolls by -55 px, then
                                // resets both offsets so the next opening starts from zero.
                                if (cameraOffset != 0 && googleMap != null) {
                                    Timber
                                            .d("Move camera by: %d",
                                                    cameraOffset);
                                    googleMap.animateCamera(
                                            CameraUpdateFactory.scrollBy(0, -cameraOffset),
                                            200,
                                            null);
                                    cameraOffset = 0;
                                    previousCameraOffset = 0;
                                }
                                lastSheetState = sheetState;
                                break;
                            }
                            case BottomSheetBehavior.STATE_SETTLING: {
                                // Settling and dragging are not final states, so they are reported
                                // as -1 and lastSheetState is left unchanged.
                                sheetState = -1;
                                break;
                            }
                            case BottomSheetBehavior.STATE_DRAGGING: {
                                sheetState = -1;
                                break;
                            }
                            case BottomSheetBehavior.STATE_EXPANDED: {
                                sheetState = -1;

                                // An expanded sheet counts as expanded only when it has content.
                                // With an empty content area, -1 is reported and stored as the
                                // last state.
                                if (sheetContentLayout.getChildCount() > 0) {
                                    sheetState = BOTTOM_SHEET_EXPANDED;
                                    if (googleMap != null && pendingLatLng != null) {
                                        moveCameraAboveSheet(pendingLatLng);
                                    }
                                }
                                lastSheetState = sheetState;
                                break;
                            }
                        }

                        // With exactly one listener, it is notified even if it is the active one.
                        // The listener from addHideOnCloseListener removes itself inside this
                        // loop. The loop runs over a copy of the list, so that removal does not
                        // end it early.
                        if (sheetChangeListeners != null) {

                            // A ConcurrentModificationException is logged instead of being thrown,
                            // so a listener failure does not crash the sheet callback.
                            try {
                                for (IWorkspaceBottomSheetChangeListener listener
                                        : new ArrayList<>(sheetChangeListeners)) {

                                    // with several listeners the active one is not notified
                                    if (sheetChangeListeners.size() > 1) {
                                        if (!listener.equals(activeSheetListener)) {
                                            listener.onSheetStateChanged(sheetId, sheetState);
                                        }
                                    } else {
                                        listener.onSheetStateChanged(sheetId, sheetState);
                                    }
                                }
                            } catch (ConcurrentModificationException e) {
                                Timber.e(e);
                            }
                        }
                    }
                });

        // Hiding must be allowed so that hideSheet at the end of setup can take effect.
        // setSheetCollapsible can turn it off later.
        bottomSheetBehavior.setHideable(true);                                                               // by design, bottom sheet can be hidden
        bottomSheetBehavior.setSkipCollapsed(false);                                                              // bottom sheet behavior does not skip collapsed state

        bottomSheetLayout.requestLayout();

        // Also sets sheetState to HIDDEN, which matches the field's starting value.
        hideSheet();

        sheetHeaderLayout.setOnClickListener(view -> onHeaderClick(view));
    }

    /**
     * With filters on, the sheet may use half the screen. Otherwise it may use the screen height
     * minus 1.65 status bars. For example, a 2000 px screen with a 72 px status bar gives 2000 -
     * 118 = 1882 px. This reads baseActivity, which is set in onCreate.
     */
    public void updateSheetMaxHeight(boolean enableFilters) {

        float statusBarHeight = getResources().getDimension(R.dimen.status_bar_height);
        displayHeight = Utils.getScreenHeight(baseActivity);

        if (enableFilters) {
            sheetMaxHeight = displayHeight / 2;
        } else {
            sheetMaxHeight = displayHeight - (int) (statusBarHeight * 1.65);
        }

        customMaxHeightLayout.setMaxHeight(sheetMaxHeight);
        customMaxHeightLayout.requestLayout();
    }

    /**
     * Inflated with no parent, so the root's own layout params are replaced when it is set as the
     * content view.
     */
    protected View createRootView() {
        return getInflater().inflate(R.layout.activity_workspace, null, false);
    }

    /**
     * Empties the container before adding the content, so repeated calls never stack layouts. When
     * content is null, the container is simply left empty.
     */
    protected View attachContent(View root, View content, ViewGroup.LayoutParams params) {

        mapContainer = (FrameLayout) findContentContainer(root);
        mapContainer.removeAllViews();

        if (content != null) {

            if (params != null) {
                mapContainer.addView(content, params);
            } else {
                mapContainer.addView(content);
            }
        }

        return root;
    }

    private ViewGroup findContentContainer(View root) {
        return root.findViewById(getContentContainerId());
    }

    public int getContentContainerId() {
        return R.id.activity_base_content;
    }

    /**
     * This overload, like the one below, only wraps the view in the root. Toolbar, sheet and
     * feedback views are wired only by setContentView(int).
     */
    @Override
    public void setContentView(View contentView) {
        View root = createRootView();
        attachContent(root, contentView, null);
        super.setContentView(root);
    }

    @Override
    public void setContentView(View contentView, ViewGroup.LayoutParams params) {
        View root = createRootView();
        attachContent(root, contentView, params);
        super.setContentView(root);
    }

    /**
     * Visibility is expressed as draw order only: a visible marker gets z-index 1 and any other
     * gets 0, so visible markers are drawn on top. A null marker is ignored.
     */
    protected void setMarkerVisibleAlpha(Marker marker,
                                         boolean visible) {
        if (marker != null) {
            if (visible) {
                marker.setZIndex(1.0f);
            } else {
                marker.setZIndex(0.0f);
            }
        }
    }

    public void setPollingInterval(long intervalMs) {
        pollingIntervalMs = intervalMs;
    }

    /**
     * Works the same way as the marker method above, for polylines.
     */
    protected void setPolylineVisibleAlpha(Polyline polyline,
                                           boolean visible) {
        if (polyline != null) {
            if (visible) {
                polyline.setZIndex(1.0f);
            } else {
                polyline.setZIndex(0.0f);
            }
        }
    }

    public int getPreviousSheetState() {
        return previousSheetState;
    }

    public int getSheetId() {
        return sheetId;
    }

    public int getSheetState() {
        return sheetState;
    }

    public RelativeLayout getToolbarLayout() {
        return toolbarLayout;
    }

    public LinearLayout getBottomSheetLayout() {
        return bottomSheetLayout;
    }

    public GoogleMap getMap() {
        return googleMap;
    }

    /**
     * Scrolls the map vertically so the point sits above the part of the sheet that covers the
     * map: the whole sheet when expanded, otherwise only its header. It acts only when the state
     * differs from the last settled one and that covering view has been measured. Each shift is
     * added to cameraOffset, so hiding the sheet can undo the total.
     */
    public void moveCameraAboveSheet(LatLng position) {

        if (googleMap != null && bottomSheetLayout != null && sheetHeaderLayout != null) {

            if (position != null) {

                if (sheetState != lastSheetState) {

                    int sheetHeight;

                    View sheetViewFree = bottomSheetLayout;

                    if (sheetState != BOTTOM_SHEET_EXPANDED) {
                        sheetViewFree = sheetHeaderLayout;
                    }

                    sheetHeight = sheetViewFree.getHeight();

                    if (sheetHeight > 0) {

                        Point screenPosition = googleMap.getProjection()
                                .toScreenLocation(position);

                        // The lowest screen y that stays uncovered. For example, a 1000 px map
                        // with a 200 px header gives 800.
                        int maxHeight = mapContainer.getHeight() - sheetViewFree.getHeight();
                        // By default the method undoes whatever shift is already in place.
                        int moveBy = cameraOffset != 0 ? -cameraOffset : cameraOffset;

                        if ((screenPosition.y + 75) > maxHeight) {

                            // Moves the point 75 px above the sheet edge. For example, with y =
                            // 780 and a limit of 800, moveBy = -(800 - 780) + 75 = 55, and
                            // scrolling the camera by 55 px lifts the point to y = 725.
                            moveBy = -(maxHeight - screenPosition.y) + 75;
                        } else if (cameraOffset != 0) {

                            // A shift already exists and undoing it would push the point back
                            // under the sheet, so a different amount is chosen instead of the full
                            // undo.
                            if ((screenPosition.y + cameraOffset) > maxHeight) {

                                if (previousCameraOffset != 0) {

                                    if ((sheetViewFree.getHeight() > previousCameraOffset)
                                            || (cameraOffset > previousCameraOffset)) {

                                        // Undoes only the last single step instead of the whole
                                        // accumulated offset.
                                        moveBy = -previousCameraOffset;

                                    } else {
                                        moveBy += sheetViewFree.getHeight();
                                    }
                                } else {
                                    moveBy += sheetViewFree.getHeight();
                                }
                            }
                        }

                        // The total is kept so that the HIDDEN callback can scroll back by exactly
                        // this amount.
                        cameraOffset += moveBy;

                        CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0, moveBy);

                        googleMap.animateCamera(cameraUpdate,
                                100,
                                null);

                        Timber.d(
                                "Camera moved by: %d, moveBy: %d, prev: %d",
                                cameraOffset,
                                moveBy,
                                previousCameraOffset);

                        // Keeps this step so that a later call can undo only this step.
                        previousCameraOffset = moveBy;
                    }
                }
            }
        }
    }

    /**
     * A null listener is ignored. A non-null one becomes the active listener and is appended to
     * the list without clearing the others.
     */
    public void setActiveSheetListener(IWorkspaceBottomSheetChangeListener sheetListener) {
        if (sheetListener != null) {
            activeSheetListener = sheetListener;
            addSheetChangeListener(sheetListener);
        }
    }

    /**
     * Does nothing when the sheet has been marked not collapsible, so a fixed sheet cannot be
     * dismissed this way.
     */
    public void hideSheet() {

        if (bottomSheetBehavior != null && sheetCollapsible) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            sheetState = BOTTOM_SHEET_HIDDEN;
        }
    }

    /**
     * Adds a one-shot listener. On the first HIDDEN report it removes itself, which is why the
     * notify loop iterates over a copy, and then collapses the sheet again.
     */
    private void addHideOnCloseListener() {

        if (bottomSheetBehavior != null) {

            addSheetChangeListener(
                    new IWorkspaceBottomSheetChangeListener() {
                        @Override
                        public void onSheetStateChanged(int sheetId, int sheetState) {

                            if (sheetState == WorkspaceActivity.BOTTOM_SHEET_HIDDEN) {
                                sheetChangeListeners.remove(this);
                                collapseSheet();
                            }
                        }
                    });
        }
    }

    /**
     * A visible sheet is hidden and then brought back collapsed by the one-shot listener. Any
     * other state, including -1 during a transition, collapses the sheet directly.
     */
    public void collapseOrHideSheet() {
        if (getSheetState() == BOTTOM_SHEET_COLLAPSED
                || getSheetState() == BOTTOM_SHEET_EXPANDED) {
            hideSheet();
            addHideOnCloseListener();
        } else {
            collapseSheet();
        }
    }

    public void expandSheet() {

        if (bottomSheetBehavior != null) {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            sheetState = BOTTOM_SHEET_EXPANDED;
        }
    }

    public void collapseSheet() {

        if (bottomSheetBehavior != null) {

            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            sheetState = BOTTOM_SHEET_COLLAPSED;
        }
    }

    /**
     * Steps through the states: hidden goes to collapsed, expanded goes to collapsed, and
     * collapsed goes to expanded when there is content, or to hidden when there is none and the
     * sheet may hide. If the sheet is collapsed, empty and not collapsible, or if the state is -1,
     * nothing changes.
     */
    public void cycleSheetState() {

        if (bottomSheetBehavior != null) {

            switch (sheetState) {
                case BOTTOM_SHEET_HIDDEN: {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    sheetState = BOTTOM_SHEET_COLLAPSED;
                    break;
                }
                case BOTTOM_SHEET_EXPANDED: {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    sheetState = BOTTOM_SHEET_COLLAPSED;
                    break;
                }
                case BOTTOM_SHEET_COLLAPSED: {
                    if (sheetContentLayout.getChildCount() > 0) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        sheetState = BOTTOM_SHEET_EXPANDED;
                    } else if (sheetCollapsible) {
                        hideSheet();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                        sheetState = BOTTOM_SHEET_HIDDEN;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Requires initBottomSheet to have run, since it uses the behavior directly. Turning this off
     * also makes hideSheet and the back key's hide step do nothing.
     */
    public void setSheetCollapsible(boolean collapsible) {
        sheetCollapsible = collapsible;
        bottomSheetBehavior.setHideable(collapsible);
    }

    /**
     * Null is ignored, so the stored point is cleared only when the sheet is hidden.
     */
    public void setPendingLatLng(LatLng position) {
        if (position != null) {
            pendingLatLng = position;
        }
    }

    /**
     * When the id matches the current sheet, only the peek height is recomputed; the views and the
     * listener argument are ignored. For a new id, the listeners are told the old sheet is hidden,
     * the list is cleared and replaced with sheetListener, the header and content views are
     * swapped, and the peek is set to the header height after the next layout. The sheet's
     * position is not changed here.
     */
    public void showSheet(final View headerView, View contentView, int sheetId,
                          IWorkspaceBottomSheetChangeListener sheetListener) {

        if (bottomSheetBehavior != null && bottomSheetLayout != null
                && this.sheetId == sheetId) {
            evaluatePeekHeight(headerView);
        } else if (bottomSheetBehavior != null && bottomSheetLayout != null) {

            // Old listeners are told about the old sheet's closing only if it was settled
            // collapsed or expanded. The value -1 falls below HIDDEN, so a sheet in transition is
            // not reported.
            if (sheetState > BOTTOM_SHEET_HIDDEN && sheetChangeListeners != null) {
                for (IWorkspaceBottomSheetChangeListener listener : new ArrayList<>(sheetChangeListeners)) {
                    listener.onSheetStateChanged(this.sheetId, BOTTOM_SHEET_HIDDEN);
                }
            }

            this.sheetId = sheetId;
            sheetState = BOTTOM_SHEET_HIDDEN;
            // A peek of 0 until the new header has been measured, so the old header height is not
            // reused.
            bottomSheetBehavior.setPeekHeight(0);

            if (sheetChangeListeners != null) {
                sheetChangeListeners.clear();
            }

            if (sheetListener != null) {
                activeSheetListener = sheetListener;
                addSheetChangeListener(sheetListener);
            }

            sheetHeaderLayout.removeAllViews();
            sheetContentLayout.removeAllViews();

            if (headerView != null) {
                sheetHeaderLayout.addView(headerView);
            }

            if (contentView != null) {
                sheetContentLayout.addView(contentView);
            }

            bottomSheetLayout.getViewTreeObserver()
                    .addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    // Removed on the first call so the peek is set once per
                                    // showSheet and not on every later layout pass.
                                    bottomSheetLayout.getViewTreeObserver()
                                            .removeOnGlobalLayoutListener(this);

                                    int headerViewHeight = headerView.getHeight();
                                    bottomSheetBehavior.setPeekHeight(headerViewHeight);

                                    if (dimView != null) {
                                        dimView.setVisibility(View.GONE);
                                    }

                                    updateDimAlpha(0.0f);
                                }
                            });
        }
    }

    /**
     * Waits for the header's next layout pass, then uses its measured height as the peek, so the
     * collapsed sheet shows exactly the header.
     */
    public void evaluatePeekHeight(final View headerView) {

        headerView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                headerView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);

                                int headerViewHeight = headerView.getHeight();

                                bottomSheetBehavior.setPeekHeight(headerViewHeight);
                            }
                        });
    }

    public NestedScrollView getScrollView() {
        return sheetScrollView;
    }

    /**
     * Configures the toolbar icons from top to bottom: info, location, zoom out, parking. An id of
     * zero or below hides an icon. Each icon gets a small top padding only when an icon listed
     * before it is visible, so the first visible icon sits flush. Click handlers are attached only
     * when a listener is given.
     */
    public void setupToolbar(
            int rightArrowIconId,
            boolean rightArrowDarkIcon,
            int workspaceIconId,
            String title,
            int textColor,
            int rightInfoIconId,
            boolean rightDarkInfoIcon,
            int rightMapPointIconId,
            boolean rightDarkMapPointIcon,
            int rightZoomOutIconId,
            boolean rightDarkZoomOutIcon,
            int rightParkingPaymentIconId,
            boolean rightDarkParkingPaymentIcon,
            IWorkspaceToolbarClickListener listener) {

        toolbarLayout.setVisibility(View.VISIBLE);

        // The back arrow has no id check, so a valid icon id is always expected here.
        backArrowView.setImageResource(rightArrowIconId);
        DrawableCompat.setTint(backArrowView.getDrawable(),
                ContextCompat.getColor(context,
                        rightArrowDarkIcon ? R.color.colorAppBlack : R.color.colorAppWhite));

        backArrowView.setOnClickListener(view -> onBackArrowClick(view));

        int marginSmall = (int) getResources().getDimension(R.dimen.padding_small);

        if (workspaceIconId > 0) {
            workspaceIconView.setVisibility(View.VISIBLE);
            workspaceIconView.setImageResource(workspaceIconId);
        } else {
            workspaceIconView.setVisibility(View.GONE);
        }

        // A null title hides the text view. A non-null title sets the text but does not make the
        // view visible again if it was hidden earlier.
        if (title != null) {
            titleView.setText(title);
            titleView.setTextColor(ContextCompat.getColor(context, textColor));
        } else {
            titleView.setVisibility(View.GONE);
        }

        setInfoIcon(rightInfoIconId, rightDarkInfoIcon);

        if (rightMapPointIconId > 0) {
            myLocationView.setVisibility(View.VISIBLE);
            myLocationView.setImageResource(rightMapPointIconId);
            DrawableCompat.setTint(myLocationView.getDrawable(),
                    ContextCompat.getColor(context,
                            rightDarkMapPointIcon ? R.color.colorAppBlack : R.color.colorAppWhite));

            if (infoView.getVisibility() == View.VISIBLE) {
                myLocationView.setPadding(0, marginSmall, 0, 0);
            } else {
                myLocationView.setPadding(0, 0, 0, 0);
            }
        } else {
            myLocationView.setVisibility(View.GONE);
        }

        if (rightZoomOutIconId > 0) {
            zoomOutView.setVisibility(View.VISIBLE);
            zoomOutView.setImageResource(rightZoomOutIconId);
            DrawableCompat.setTint(zoomOutView.getDrawable(),
                    ContextCompat.getColor(context,
                            rightDarkZoomOutIcon ? R.color.colorAppBlack : R.color.colorAppWhite));

            if (infoView.getVisibility() == View.VISIBLE
                    || myLocationView.getVisibility() == View.VISIBLE) {
                zoomOutView.setPadding(0, marginSmall, 0, 0);
            } else {
                zoomOutView.setPadding(0, 0, 0, 0);
            }
        } else {
            zoomOutView.setVisibility(View.GONE);
        }

        if (rightParkingPaymentIconId > 0) {
            parkingPaymentView.setVisibility(View.VISIBLE);
            parkingPaymentView.setImageResource(rightParkingPaymentIconId);
            DrawableCompat.setTint(parkingPaymentView.getDrawable(),
                    ContextCompat.getColor(context,
                            rightDarkParkingPaymentIcon ? R.color.colorAppBlack : R.color.colorAppWhite));

            if (infoView.getVisibility() == View.VISIBLE
                    || myLocationView.getVisibility() == View.VISIBLE
                    || zoomOutView.getVisibility() == View.VISIBLE) {
                parkingPaymentView.setPadding(0, marginSmall, 0, 0);
            } else {
                parkingPaymentView.setPadding(0, 0, 0, 0);
            }
        } else {
            parkingPaymentView.setVisibility(View.GONE);
        }

        // With a null listener the icons keep any handlers set earlier. The location and zoom
        // handlers hide the sheet before calling back.
        if (listener != null) {
            infoView.setOnClickListener(view -> listener.onInfoClick());
            myLocationView.setOnClickListener(view -> onMyLocationClick(listener, view));
            zoomOutView.setOnClickListener(view -> onZoomOutClick(listener, view));
            parkingPaymentView.setOnClickListener(view -> listener.onParkingClick());
        }

        feedbackTextView.setTextColor(ContextCompat.getColor(
                context, textColor));
    }

    @Override
    public void onNegativeButtonClicked(int index) {

    }

    @Override
    public void onNeutralButtonClicked(int index) {

    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Only request code 89 has an effect here: a positive click for it closes the screen.
        if (requestCode == 89) {
            finish();
        }
    }

    /**
     * Has no effect until startPollingWith has created a task.
     */
    public void startPolling() {
        if (pollingTask != null) {
            pollingTask.start();
        }
    }

    public void stopPolling() {
        if (pollingTask != null) {
            pollingTask.stop();
        }
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    /**
     * The map layout is added first and the dim view after it, so the dim view is drawn above the
     * map. The dim view starts hidden, and updateDimAlpha shows it as the sheet slides up.
     */
    public void addMapLayout(boolean addAlphaLayout) {

        SwipeRefreshLayout mapLayout = (SwipeRefreshLayout) getLayoutInflater().inflate(
                R.layout.layout_workspace_map, mapContainer, false);
        mapContainer.addView(mapLayout);

        if (addAlphaLayout) {
            dimView = new View(mapContainer.getContext());
            dimView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            dimView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppBlack));
            dimView.setVisibility(View.GONE);
            dimView.setOnClickListener(view -> onDimClick(view));
            mapContainer.addView(dimView);
        }
    }

    /**
     * Replaces any running task with a new, stopped one. startPolling must be called afterwards to
     * begin. Because the new task has firstRun set, its first start waits one full interval before
     * polling.
     */
    public void startPollingWith(IPollingListener pollingListener) {

        this.pollingListener = pollingListener;

        if (pollingTask != null) {
            pollingTask.stop();
        }

        pollingTask = new PollingDataTask();
    }

    private void initToolbarViews() {
        toolbarLayout = findViewById(R.id.rl_workspace_toolbar);
        backArrowView = findViewById(R.id.iv_back_arrow);
        workspaceIconView = findViewById(R.id.iv_workspace_icon);
        infoView = findViewById(R.id.iv_workspace_info);
        myLocationView = findViewById(R.id.iv_workspace_map_my_location);
        zoomOutView = findViewById(R.id.iv_workspace_map_zoom_out);
        parkingPaymentView = findViewById(R.id.iv_workspace_parking_payment);
        titleView = findViewById(R.id.tv_workspace_title);
    }

    /**
     * The only overload that also wires the toolbar, sheet and feedback views. They are looked up
     * after super.setContentView because findViewById needs the root to be attached.
     */
    @Override
    public void setContentView(int layoutResID) {

        View root = createRootView();
        attachContent(root, getLayoutInflater().inflate(layoutResID, findContentContainer(root), false), null);

        super.setContentView(root);

        initToolbarViews();
        initBottomSheet();

        feedbackTextView = findViewById(R.id.tv_feedback);
        feedbackLayout = findViewById(R.id.ll_feedback_send);

        ImageView closeView = feedbackLayout.findViewById(R.id.iv_close);
        closeView.setOnClickListener(view -> onFeedbackCloseClick(view));

        // The feedback link starts hidden. When its result succeeds, onActivityResult expands the
        // separate feedback strip.
        feedbackTextView.setVisibility(View.GONE);
        feedbackTextView.setOnClickListener(view -> openFeedback(view));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 901 && resultCode == RESULT_OK) {
            ViewUtils.expandView(feedbackLayout);
        }
    }

    /**
     * Without permission, a message dialog is shown. A real fix, with fallThrough false and a
     * non-null location, is stored and enables the map's location layer. Any other result clears
     * the stored location.
     */
    @Override
    public void onLocationResult(Location location, boolean permissionGranted,
                                 boolean fallThrough) {

        if (!permissionGranted) {
            showMessageDialog(getString(R.string.dialog_location_permission_title),
                    getString(R.string.dialog_location_permission_msg), -1);
        } else if (!fallThrough && location != null) {
            lastLocation = location;
            try {
                if (googleMap != null) {
                    googleMap.setMyLocationEnabled(true);
                }
            } catch (SecurityException se) {
                // Don't show location
            }
        } else {
            lastLocation = null;
        }
    }

    /**
     * Uses the camera target recorded in onMapReady, so it does nothing before the map is ready.
     */
    public void moveToInitialLocation(float zoomLevel) {

        if (googleMap != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(initialLatLng, zoomLevel);
            googleMap.moveCamera(update);
        }
    }

    public void animateToLocation(LatLng position, float cameraZoom) {

        if (googleMap != null) {
            googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(position, cameraZoom),
                    400,
                    null);
        }
    }

    /**
     * Calls getMap() without a null check, so it must only be used after onMapReady.
     */
    public Boolean isVisibleOnMap(LatLng position) {
        return getMap().getProjection()
                .getVisibleRegion()
                .latLngBounds
                .contains(position);
    }

    /**
     * Reads the base class's last known location. When none is available, it registers for updates
     * instead of moving. When the map is not ready but a location exists, it does nothing.
     */
    public void moveToCurrentLocation(float cameraZoom) {

        lastLocation = getLastLocation();

        if (lastLocation != null && googleMap != null) {

            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                    cameraZoom);

            googleMap.moveCamera(update);
        } else {

            if (lastLocation == null) {
                addLocationListener(this);
            }
        }
    }

    /**
     * The padding is applied only while the bounds are fitted and then reset to zero, so it
     * affects only this one move. For example, a 160 px toolbar and an 80 px status bar give
     * mapPadding = 180: 45 px on the sides and 180 px at the top. The bottom is 180 px when the
     * sheet is collapsed and 45 px otherwise. With a null map or null bounds, the camera returns
     * to the initial view.
     */
    public void fitBounds(LatLngBounds bounds, int padding) {

        if ((googleMap != null) && (bounds != null)) {

            mapPadding = (int) ((getToolbarLayout().getHeight() + getStatusBarHeight()) * 0.75);
            int sheetPadding = mapPadding / 4;

            if (bottomSheetBehavior != null
                    && sheetState == WorkspaceActivity.BOTTOM_SHEET_COLLAPSED) {
                sheetPadding = mapPadding;
            }

            googleMap.setPadding(
                    mapPadding / 4,
                    mapPadding,
                    mapPadding / 4,
                    sheetPadding);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            googleMap.moveCamera(cameraUpdate);

            googleMap.setPadding(0,
                    0,
                    0,
                    0);
        } else {
            moveToInitialLocation(defaultZoom);
        }
    }

    /**
     * Records the map's starting target and zoom as the initial view. The zoom floor is set 5
     * levels below that start, so a start at 12 allows zooming out to 7.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        initialLatLng = googleMap.getCameraPosition().target;
        defaultZoom = googleMap.getCameraPosition().zoom;

        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);

        this.googleMap.setMinZoomPreference(defaultZoom - 5);

        // Enabling the location layer throws without permission. The exception is swallowed, so
        // the map simply shows no location dot.
        try {
            this.googleMap.setMyLocationEnabled(true);
        } catch (SecurityException se) {
            // Don't show location
        }

        addLocationListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fields set below must exist before setContentView(int) runs, since the views read
        // them when they are set up.
        super.onCreate(savedInstanceState);

        context = this;
        baseActivity = this;
        handler = new Handler();
    }

    /**
     * Steps the sheet down one level: expanded goes to collapsed, and collapsed goes to hidden if
     * the sheet may hide. Only a hidden or non-collapsible sheet lets the screen close. While the
     * state is -1 and hiding is allowed, a back press does nothing.
     */
    @Override
    public void onBackPressed() {

        if (bottomSheetBehavior != null && sheetState == BOTTOM_SHEET_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            sheetState = BOTTOM_SHEET_COLLAPSED;
        } else if (bottomSheetBehavior != null && sheetState == BOTTOM_SHEET_COLLAPSED
                && sheetCollapsible) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            sheetState = BOTTOM_SHEET_HIDDEN;
        } else if ((bottomSheetBehavior != null && sheetState == BOTTOM_SHEET_HIDDEN)
                || !sheetCollapsible) {
            super.onBackPressed();
        }
    }

    public boolean canPopOnBack() {
        return false;
    }

    public abstract String getFeedbackContext();

    /**
     * Reschedules itself on its own handler for as long as running stays true. stop only clears
     * the flag and any pending post, and firstRun is never reset, so restarting the same task
     * polls at once.
     */
    public class PollingDataTask implements Runnable {

        public Handler handler = new Handler();
        public boolean running = false;
        public boolean firstRun = true;

        public void start() {
            running = true;
            run();
        }

        public void stop() {
            running = false;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {

            if (running) {

                if (!firstRun) {

                    if (pollingListener != null) {
                        pollingListener.onPoll();
                    }
                }

                firstRun = false;

                // The next tick is measured from now, so the time spent in onPoll does not shorten
                // the gap.
                handler.postAtTime(this, SystemClock.uptimeMillis() + pollingIntervalMs);
            }
        }
    }
}

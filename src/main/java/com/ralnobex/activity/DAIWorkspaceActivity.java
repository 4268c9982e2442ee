/*
 * Shows a DAI index dashboard: the current value and date, trend arrows tinted by level, and a bar
 * graph that switches between week, month and year. onCreate builds the label lists, finds the
 * views, configures the graph, refresh indicator and workspace toolbar, then calls
 * loadData(false). DataManager.loadDai returns its result through onDataLoaded to bindData, which
 * starts polling after the first visible load; each poll then calls loadData(true) silently.
 * selectedButton is the shared state that decides which period graph each bind redraws. A scroll
 * listener fades the title and swaps toolbar icons using fadeDistance and colorSwitchOffset, which
 * are computed only after layout.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnobex.api.DataManager;
import com.ralnobex.model.DAIObject;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.GraphView;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the DAI index dashboard with weekly, monthly and yearly graphs.
 */
public class DAIWorkspaceActivity extends WorkspaceActivity implements WorkspaceActivity.IPollingListener {

    /**
     * Last non-null result handed to bindData; the three graph methods read it and show the empty
     * state while it is still null.
     */
    private DAIObject data;

    private DataManager dataManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Same object as this; passed to startPollingWith so that this activity receives onPoll
     * callbacks.
     */
    private DAIWorkspaceActivity activity;
    private Context context;

    private LinearLayout bottomSheetHeader;
    /**
     * Posts the delayed hideRefreshing; onDestroy clears its queue so no hide runs after the
     * activity is destroyed.
     */
    private Handler handler;

    // Scroll-based toolbar visual transition
    private LinearLayout currentContainer;
    /**
     * These toolbar views are assigned in setupToolbar, which runs only after the toolbar has been
     * laid out.
     */
    private RelativeLayout toolbar;
    private ImageView backArrow, workspaceIcon, infoIcon;
    private TextView titleText;
    /**
     * Scroll distance in pixels over which the workspace icon and title go from fully opaque to
     * transparent.
     */
    private float fadeDistance;

    /**
     * scrollY beyond which the toolbar shows the inverted icons.
     */
    private int colorSwitchOffset;
    /**
     * Records which icon set is showing, so images are swapped only when scrollY crosses
     * colorSwitchOffset and not on every scroll event.
     */
    private boolean isToolbarInverted = false;


    // Data index section
    private TextView indexText, dateText;
    private ImageView increasingArrow, decreasingArrow, circleIcon;


    /**
     * Seven fixed weekday labels in Monday-to-Sunday order, matching the order in which
     * showWeekGraph fills weekValues.
     */
    private List<String> weekdayLabels;

    private List<String> monthLabels;

    /**
     * Unlike the week and month labels, year labels come from the data and are refilled on every
     * year render.
     */
    private List<String> yearLabels;

    /**
     * The value lists are reused across renders and cleared before each refill, so repeated binds
     * do not append duplicates.
     */
    private List<Float> weekValues;

    private List<Float> monthValues;

    private List<Float> yearValues;

    private TextView yearButton, monthButton, weekButton;

    /**
     * Active period button; it starts as weekButton, and bindData redraws only the graph that
     * matches it.
     */
    private TextView selectedButton;

    private TextView emptyText;

    private GraphView graphView;

    private LinearLayout descriptionInfo;

    private ScrollView scrollView;

    // UI initialization & layout ------------------------------------------------

    private void setupToolbar() {
        // Runs once from onGlobalLayoutOnce, so the toolbar has a real height when it is read
        // below.
        toolbar = getToolbarLayout();
        backArrow = toolbar.findViewById(R.id.iv_back_arrow);
        workspaceIcon = toolbar.findViewById(R.id.iv_workspace_icon);
        titleText = toolbar.findViewById(R.id.tv_workspace_title);
        infoIcon = toolbar.findViewById(R.id.iv_workspace_info);

        int statusBarHeight = (int) getResources().getDimension(R.dimen.status_bar_height);
        // Start content below status bar + toolbar height
        int scrollTop = currentContainer.getPaddingTop() + getToolbarLayout().getHeight() + statusBarHeight;
        currentContainer.setPadding(0, scrollTop, 0, 0);

        // Deferred to the next layout pass so the new padding and the resulting container height
        // are in effect before the metrics are measured.
        ViewUtils.onGlobalLayoutOnce(getToolbarLayout(), this::computeScrollMetrics);
    }

    /**
     * Computes scroll fade distance and icon color-switch point.
     */
    private void computeScrollMetrics() {
        int statusBarHeight = (int) getResources().getDimension(R.dimen.status_bar_height);
        // Subtracts the toolbar and status bar heights back out to recover the container's
        // original top padding, e.g. 96 − 56 − 24 = 16; this holds only if the toolbar height is
        // unchanged since setupToolbar.
        int topPadding = currentContainer.getPaddingTop() - getToolbarLayout().getHeight() - statusBarHeight;
        // With a top padding of 16 and a toolbar bottom padding of 8, the fade runs over (16 + 8)
        // × 1.6 = 38.4 px of scroll.
        fadeDistance = (topPadding + toolbar.getPaddingBottom()) * 1.6f;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) descriptionInfo.getLayoutParams();
        // Treats the container height plus the description's top margin as the description's
        // offset within the scrolled content.
        int descriptionInfoPosition = currentContainer.getHeight() + params.topMargin;
        // Switches when the description reaches the bottom of the back arrow, e.g. 400 − (48 + 8 +
        // 24) = 320 px of scroll.
        colorSwitchOffset = descriptionInfoPosition - (backArrow.getHeight() + toolbar.getPaddingTop() + statusBarHeight);
    }

    /**
     * Handles scrolling: fades workspace icon/title and switches back arrow and info icons
     * when the description section passes behind the top bar.
     */
    private void onScrollChanged() {
        // Called on every scroll change; it uses fadeDistance and colorSwitchOffset as last
        // computed, since it does not recompute them.
        int scrollY = scrollView.getScrollY();

        // Fade workspace icon and title while scrolling
        float fadeProgress = scrollY / fadeDistance;
        workspaceIcon.setAlpha(1 - fadeProgress);
        titleText.setAlpha(1 - fadeProgress);

        // Switch to inverted icons only after the description info reaches the toolbar
        if (scrollY > colorSwitchOffset) {
            // The nested check keeps images from being reset repeatedly while the scroll position
            // stays on one side of the threshold.
            if (!isToolbarInverted) {
                backArrow.setImageResource(R.drawable.ic_back_icon_white_invert);
                infoIcon.setImageResource(R.drawable.ic_dashboard_icon_info_white_invert);
                isToolbarInverted = true;
            }
        } else {
            if (isToolbarInverted) {
                backArrow.setImageResource(R.drawable.ic_back_icon_black);
                // Reloads the black back-arrow resource and tints it with colorAppWhite, so it
                // shows white again above the header.
                DrawableCompat.setTint(backArrow.getDrawable(),
                        ContextCompat.getColor(context, R.color.colorAppWhite));
                infoIcon.setImageResource(R.drawable.ic_dashboard_icon_info_white);
                isToolbarInverted = false;
            }
        }
    }

    // Click handlers ------------------------------------------------------------

    private void resetPeriodButtons() {
        // Each show*Graph calls this first and then highlights its own button, which leaves
        // exactly one period button styled as selected.
        yearButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_transp_bg_with_borders));
        yearButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppWhite));

        monthButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_transp_bg_with_borders));
        monthButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppWhite));

        weekButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_transp_bg_with_borders));
        weekButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppWhite));


    }

    /**
     * Hides the graph and shows the empty text; it is used both for missing period data and when
     * the graph rejects the values.
     */
    private void showEmptyGraph() {
        graphView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }

    /**
     * A click on the already active button does nothing; switching to another period redraws it
     * with animation.
     */
    private void onYearClicked(View v) {
        if (selectedButton != yearButton) {
            selectedButton = yearButton;
            showYearGraph(true);
        }
    }

    private void onMonthClicked(View v) {
        if (selectedButton != monthButton) {
            selectedButton = monthButton;
            showMonthGraph(true);
        }
    }

    private void onWeekClicked(View v) {
        if (selectedButton != weekButton) {
            selectedButton = weekButton;
            showWeekGraph(true);
        }
    }

    // Data loading & display ----------------------------------------------------

    private void bindData(DAIObject o, boolean isSilent) {

        // Continues if there is a result or the load was visible; a silent poll that returns null
        // is ignored and the current screen stays as it is.
        if(o != null || !isSilent) {
            if (o == null) {
                showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
            } else {
                // Only visible loads start polling, so silent polls never restart it.
                if (!isSilent) {
                    startPollingWith(activity);
                    startPolling();
                }

                data = o;


                if(data.getCurrent() != null) {
                    // A value of zero or below is shown as the n/a string rather than a number.
                    String dataIndex = data.getCurrent().getValue() > 0 ? String.valueOf(data.getCurrent().getValue()) : getString(R.string.string_na);
                    indexText.setText(dataIndex);
                    String day = data.getCurrent().getTimestamp() != null ? Utils.formatDate(data.getCurrent().getTimestamp(), context) : getString(R.string.string_na);
                    dateText.setText(day);

                    int indexLevel = data.getCurrent().getValue();
                    int colorId;

                    // Levels 1 to 10 map to their own colors, e.g. 7 gives colorAppDAI_7, while 0
                    // or 11 fall back to grey; the same color tints both arrows and the circle.
                    switch (indexLevel) {
                        case 1:
                            colorId = R.color.colorAppDAI_1;
                            break;
                        case 2:
                            colorId = R.color.colorAppDAI_2;
                            break;
                        case 3:
                            colorId = R.color.colorAppDAI_3;
                            break;
                        case 4:
                            colorId = R.color.colorAppDAI_4;
                            break;
                        case 5:
                            colorId = R.color.colorAppDAI_5;
                            break;
                        case 6:
                            colorId = R.color.colorAppDAI_6;
                            break;
                        case 7:
                            colorId = R.color.colorAppDAI_7;
                            break;
                        case 8:
                            colorId = R.color.colorAppDAI_8;
                            break;
                        case 9:
                            colorId = R.color.colorAppDAI_9;
                            break;
                        case 10:
                            colorId = R.color.colorAppDAI_10;
                            break;
                        default:
                            colorId = R.color.colorAppGrey;   // fallback for levels outside 1-10
                            break;
                    }

                    DrawableCompat.setTint(increasingArrow.getDrawable(), ContextCompat.getColor(context, colorId));
                    DrawableCompat.setTint(decreasingArrow.getDrawable(), ContextCompat.getColor(context, colorId));
                    DrawableCompat.setTint(circleIcon.getDrawable(), ContextCompat.getColor(context, colorId));

                    // Exact, case-sensitive comparison; any other label hides both arrows.
                    if(data.getCurrent().getLabel().equals("Increasing")) {
                        increasingArrow.setVisibility(View.VISIBLE);
                        decreasingArrow.setVisibility(View.INVISIBLE);
                    } else if(data.getCurrent().getLabel().equals("Decreasing")) {
                        increasingArrow.setVisibility(View.INVISIBLE);
                        decreasingArrow.setVisibility(View.VISIBLE);
                    } else {
                        increasingArrow.setVisibility(View.INVISIBLE);
                        decreasingArrow.setVisibility(View.INVISIBLE);
                    }
                } else {
                    increasingArrow.setVisibility(View.INVISIBLE);
                    decreasingArrow.setVisibility(View.INVISIBLE);
                }

                // Redraws only the selected period, and only if its data exists; otherwise the
                // previously drawn graph is left unchanged. It animates on visible loads only.
                if (data != null) {
                    if (selectedButton == weekButton && data.getDaily() != null) {
                        showWeekGraph(!isSilent);
                    } else if (selectedButton == monthButton && data.getMonthly() != null) {
                        showMonthGraph(!isSilent);
                    } else if (selectedButton == yearButton && data.getYearly() != null) {
                        showYearGraph(!isSilent);
                    }
                }
            }
        }

        // Runs for every visible load, including a null result that showed the dialog, so the
        // spinner always stops about 400 ms later.
        if (!isSilent) {
            // Hide the refresh indicator after a short delay
            handler.postDelayed(this::hideRefreshing, 400);
        }

    }

    /**
     * Highlights the week button even when the graph ends up empty.
     */
    private void showWeekGraph(boolean isAnimated) {
        resetPeriodButtons();
        weekButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_light_bg_with_borders));
        weekButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppDAIBtnsText));
        if (data == null || data.getDaily() == null) {
            showEmptyGraph();
        } else {
            graphView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);

            weekValues.clear();
            // Order must match weekdayLabels, since GraphView pairs labels and values by position.
            weekValues.add(data.getDaily().getMonday());
            weekValues.add(data.getDaily().getTuesday());
            weekValues.add(data.getDaily().getWednesday());
            weekValues.add(data.getDaily().getThursday());
            weekValues.add(data.getDaily().getFriday());
            weekValues.add(data.getDaily().getSaturday());
            weekValues.add(data.getDaily().getSunday());

            // If GraphView.hasValues rejects the list, the empty text is shown instead of bars.
            if (graphView.hasValues(weekValues)) {
                graphView.showData(weekdayLabels, weekValues, isAnimated);
            } else {
                showEmptyGraph();
            }
        }
    }

    private void showMonthGraph(boolean isAnimated) {
        resetPeriodButtons();
        monthButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_light_bg_with_borders));
        monthButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppDAIBtnsText));
        if (data == null || data.getMonthly() == null) {
            showEmptyGraph();
        } else {
            graphView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);

            monthValues.clear();
            // Each monthly value is cast to float to fit the List<Float> passed to the graph; the
            // order matches monthLabels from January to December.
            monthValues.add((float) data.getMonthly().getJanuary());
            monthValues.add((float) data.getMonthly().getFebruary());
            monthValues.add((float) data.getMonthly().getMarch());
            monthValues.add((float) data.getMonthly().getApril());
            monthValues.add((float) data.getMonthly().getMay());
            monthValues.add((float) data.getMonthly().getJune());
            monthValues.add((float) data.getMonthly().getJuly());
            monthValues.add((float) data.getMonthly().getAugust());
            monthValues.add((float) data.getMonthly().getSeptember());
            monthValues.add((float) data.getMonthly().getOctober());
            monthValues.add((float) data.getMonthly().getNovember());
            monthValues.add((float) data.getMonthly().getDecember());

            if (graphView.hasValues(monthValues)) {
                graphView.showData(monthLabels, monthValues, isAnimated);
            } else {
                showEmptyGraph();
            }
        }
    }

    private void showYearGraph(boolean isAnimated) {
        resetPeriodButtons();
        yearButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_light_bg_with_borders));
        yearButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppDAIBtnsText));
        if (data == null || data.getYearly() == null) {
            showEmptyGraph();
        } else {
            graphView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);

            // Both lists are cleared first, and they are filled from the yearly keys and values,
            // which are paired by index in the graph.
            yearLabels.clear();
            yearValues.clear();
            yearLabels.addAll(data.getYearly().getKeys());
            yearValues.addAll(data.getYearly().getValues());

            if (graphView.hasValues(yearValues)) {
                graphView.showData(yearLabels, yearValues, isAnimated);
            } else {
                showEmptyGraph();
            }
        }
    }

    // Networking ----------------------------------------------------------------

    private void onDataLoaded(DAIObject result, boolean isSilent, boolean requestWasMade) {
        // Skips binding once the activity is finishing, so a late callback does not touch views or
        // open dialogs.
        if (!isFinishing()) {
            bindData(result, isSilent);
        }
    }

    /**
     * Called only through the handler, after a visible load.
     */
    private void hideRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    // Lifecycle -----------------------------------------------------------------

    public static Intent createIntent(Context context) {
        // Explicit intent for launching this activity; it carries no extras.
        return new Intent(context, DAIWorkspaceActivity.class);
    }

    @Override
    public String getFeedbackContext() {
        // Uses the workspace title as the feedback context label.
        return getString(R.string.title_dai_workspace);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dai_workspace);

        // Initialize fields
        context = this;
        // Kept as a field for use inside callbacks where this refers to another object.
        activity = this;
        // Created on the thread running onCreate, so delayed tasks run on the UI thread.
        handler = new Handler();
        dataManager = DataManager.getInstance();

        weekdayLabels = new ArrayList<>();
        weekdayLabels.add(getString(R.string.monday_short));
        weekdayLabels.add(getString(R.string.tuesday_short));
        weekdayLabels.add(getString(R.string.wednesday_short));
        weekdayLabels.add(getString(R.string.thursday_short));
        weekdayLabels.add(getString(R.string.friday_short));
        weekdayLabels.add(getString(R.string.saturday_short));
        weekdayLabels.add(getString(R.string.sunday_short));

        monthLabels = new ArrayList<>();
        monthLabels.add(getString(R.string.dai_january_short));
        monthLabels.add(getString(R.string.dai_february_short));
        monthLabels.add(getString(R.string.dai_march_short));
        monthLabels.add(getString(R.string.dai_april_short));
        monthLabels.add(getString(R.string.dai_may_short));
        monthLabels.add(getString(R.string.dai_jun_short));
        monthLabels.add(getString(R.string.dai_july_short));
        monthLabels.add(getString(R.string.dai_august_short));
        monthLabels.add(getString(R.string.dai_september_short));
        monthLabels.add(getString(R.string.dai_october_short));
        monthLabels.add(getString(R.string.dai_november_short));
        monthLabels.add(getString(R.string.dai_december_short));

        yearLabels = new ArrayList<>();

        weekValues = new ArrayList<>();
        monthValues = new ArrayList<>();
        yearValues = new ArrayList<>();

        // Find and initialize views from activity_dai_workspace layout
        currentContainer = findViewById(R.id.ll_dai_current);
        descriptionInfo = findViewById(R.id.ll_dai_center_description_info);
        scrollView = findViewById(R.id.scv_dai);

        indexText = findViewById(R.id.tv_dai_index);
        dateText = findViewById(R.id.tv_dai_date);
        increasingArrow = findViewById(R.id.iv_dai_triangle_increasing);
        decreasingArrow = findViewById(R.id.iv_dai_triangle_decreasing);
        circleIcon = findViewById(R.id.iv_dai_circle);

        yearButton = findViewById(R.id.tv_dai_graph_button_year);
        monthButton = findViewById(R.id.tv_dai_graph_button_month);
        weekButton = findViewById(R.id.tv_dai_graph_button_week);
        emptyText = findViewById(R.id.tv_dai_graph_empty);
        // Week is the default period shown on the first load.
        selectedButton = weekButton;
        graphView = findViewById(R.id.graph_dai);

        // Graph bar background drawable resources
        Integer[] graphBackgroundDrawables = {
                R.drawable.dai_graph_gradient_0,
                R.drawable.dai_graph_gradient_1,
                R.drawable.dai_graph_gradient_2,
                R.drawable.dai_graph_gradient_3,
                R.drawable.dai_graph_gradient_4,
                R.drawable.dai_graph_gradient_5,
                R.drawable.dai_graph_gradient_6,
                R.drawable.dai_graph_gradient_7,
                R.drawable.dai_graph_gradient_8,
                R.drawable.dai_graph_gradient_9,
                R.drawable.dai_graph_gradient_10
        };

        // Set graph background drawable resources
        graphView.setGraphBarsBackgroundDrawable(graphBackgroundDrawables);

        // Set colors of bar titles
        graphView.setGraphBarsTitlesColor(ContextCompat.getColor(context, R.color.colorAppGreyLighterTransparent50));

        // Refresh indicator; pull-to-refresh itself is disabled
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // The layout is used only as a spinner, which loadData and hideRefreshing turn on and off
        // in code.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(context, R.color.colorAppDAI),
                ContextCompat.getColor(context, R.color.colorAppDAI));
        // Places the spinner between the top and the swipe_refresh_layout_height dimension.
        swipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));

        // Set the content of toolbar
        setupToolbar(R.drawable.ic_back_icon_black, // back arrow
                false,
                R.drawable.ic_workspace_tile_dai, // workspace icon
                getString(R.string.title_dai_workspace), // title
                R.color.colorAppWhite,
                R.drawable.ic_dashboard_icon_info_black, // info icon
                false,
                -1,
                false,
                -1,
                false,
                -1,
                false,
                new IWorkspaceToolbarClickListener() {
                    // The parking, location and zoom-out callbacks are empty because this
                    // workspace only reacts to the info icon.
                    @Override
                    public void onParkingClick() {

                    }

                    @Override
                    public void onLocationClick() {

                    }

                    @Override
                    public void onInfoClick() {
                        // The sheet header is inflated once, on the first info tap, and the same
                        // view is reused afterwards.
                        if (bottomSheetHeader == null) {
                            bottomSheetHeader = (LinearLayout) getInflater().inflate(R.layout.layout_bts_dai_workspace_header, null);
                            LinearLayout linearLayoutClose = bottomSheetHeader.findViewById(R.id.ll_bts_header_dai_close);
                            linearLayoutClose.setOnClickListener(v -> onCloseClick(v));
                        }

                        // Shows the reused header and then advances the sheet state through the
                        // base activity.
                        showSheet(bottomSheetHeader, null, 100, null);
                        cycleSheetState();
                    }

                    @Override
                    public void onZoomOutClick() {

                    }

                    // Wired to the close area of the header, and hides the sheet.
                    private void onCloseClick(View v) {
                        hideSheet();
                    }
                });

        // After the toolbar is laid out, set up its views and the content padding
        ViewUtils.onGlobalLayoutOnce(getToolbarLayout(), this::setupToolbar);

        // Set scroll listener to handle toolbar transition
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this::onScrollChanged);

        // Attach click listeners for year, month, and week toggle buttons
        yearButton.setOnClickListener(this::onYearClicked);
        // Each toggle goes through its click handler, which ignores taps on the button that is
        // already selected.
        monthButton.setOnClickListener(this::onMonthClicked);
        weekButton.setOnClickListener(this::onWeekClicked);

        // The first load is visible: it shows the spinner, opens dialogs on failure and starts
        // polling on success.
        loadData(false);

    }

    @Override
    protected void onDestroy() {
        // Asks DataManager to cancel its DAI request while the activity is being destroyed.
        if (dataManager != null) dataManager.cancelDaiTask();

        // Drops any pending hideRefreshing so it does not run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Polling -------------------------------------------------------------------

    @Override
    public void onPoll() {
        // A poll reloads silently, with no spinner and no dialogs, and null results are ignored by
        // bindData.
        loadData(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When returning to the foreground, polling resumes only if DataManager reports a DAI
        // task; the first start happens in bindData.
        if (dataManager != null && dataManager.hasDaiTask()) {
            startPolling();
        }
    }

    private void loadData(boolean isSilent) {
        // When there is no network, silent polls do nothing, while visible loads stop the spinner
        // and show an error dialog.
        if (Utils.isNetworkAvailable(context)) {
            if (!isSilent) {
                swipeRefreshLayout.setRefreshing(true);
            }

            // The result arrives in onDataLoaded together with the same isSilent flag.
            dataManager.loadDai(
                    isSilent,
                    this::onDataLoaded);
        } else {
            if (!isSilent) {
                swipeRefreshLayout.setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error),
                        getString(R.string.err_no_internet_connection),
                        89);
            }
        }
    }

    @Override
    public void onStop() {
        // Pairs with onStart, so polling runs only while the activity is visible.
        stopPolling();
        super.onStop();
    }

}

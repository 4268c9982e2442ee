/*
 * Screen where the user picks a bus line from a grid of coloured ovals built from DataManager
 * data. onResume starts a visible load, or restarts polling when DataManager already holds a
 * bus-lines task. Each load result goes through onLinesLoaded to populateLines, which rebuilds the
 * table rows. After a visible load, populateLines restarts PollingDataTask, which reloads quietly
 * every 30 seconds. Tapping an oval stores its line name in preferences and replaces this screen
 * with BusLinesWorkspaceActivity. onStop halts polling, and onDestroy cancels the pending
 * DataManager task.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.api.DataManager;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.BusLinesObject;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

import vendor.dialogs.simple.ui.fragment.AlertDialogFragment;

public class BusLinesChooseLineActivity extends BaseActivity {
    //region Instance variables

    private Context context;
    private DataManager dataManager;
    private BusLinesObject linesData;
    private Handler handler;
    private SharedPreferencesManager preferences;
    private PollingDataTask pollingTask;
    /**
     * Pixel width one oval needs: the background side plus small padding on both sides, computed
     * once in onCreate.
     */
    private int ovalSize;
    /**
     * Inner width of the table, measured again on every populate so the row size follows the
     * current layout.
     */
    private int availableWidth;

    private ImageView backArrow, transitionImage;
    private ScrollView scrollView;
    private TableLayout ovalsTable;
    private SwipeRefreshLayout swipeRefresh;

    //endregion

    //region Static methods

    public static Intent getStartIntent(Context context) {
        return new Intent(context, BusLinesChooseLineActivity.class);
    }

    //endregion

    //region Instance methods

    private void loadLines(boolean isPolling) {
        // Without a network connection, only a visible load shows the spinner-off state and an
        // error dialog; a polling load does nothing.
        if (Utils.isNetworkAvailable(context)) {
            if (!isPolling) {
                swipeRefresh.setRefreshing(true);
            }
            dataManager.loadBusLines(isPolling, this::onLinesLoaded);

        } else if (!isPolling) {
            swipeRefresh.setRefreshing(false);
            showMessageDialog(getString(R.string.dialog_error),
                    getString(R.string.err_no_internet_connection), 90);
        }
    }

    private void onBackClicked(@SuppressWarnings("unused") View view) {
        finish();
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    private void populateLines(BusLinesObject data, boolean isPolling) {
        // Null data from a poll is ignored, which keeps the current grid. Null data from a visible
        // load shows the no-data dialog instead.
        if (data != null || !isPolling) {
            if (data == null) {
                showMessageDialog(getString(R.string.dialog_no_data_title),
                        getString(R.string.dialog_no_data_msg), 90);
                swipeRefresh.setRefreshing(false);
            } else {
                if (!isPolling) {
                    // Stopping first clears any pending run. Because firstRun is already false
                    // after the first start, later restarts also reload at once in polling mode as
                    // well as rescheduling.
                    pollingTask.stop();
                    pollingTask.start();
                }
                linesData = data;
                // If the table has not been laid out, this width is 0, so ovalsPerRow is 0. The
                // count, which is at least 1, then never matches it, and every oval lands in one
                // row that is added at the last index.
                availableWidth = ovalsTable.getWidth() - ovalsTable.getPaddingStart() - ovalsTable.getPaddingEnd();
                if (linesData.getLines() != null && linesData.getLines().size() > 0) {
                    // Old rows are cleared, so each successful load replaces the grid instead of
                    // adding to it.
                    ovalsTable.removeAllViews();

                    TableRow tableRow = new TableRow(context);
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    tableRow.setLayoutParams(layoutParams);
                    tableRow.setGravity(Gravity.CENTER_HORIZONTAL  | Gravity.CENTER_VERTICAL);

                    // Example: an available width of 1000 and an oval size of 200 give 5 per row.
                    // Twelve lines then produce rows of 5, 5 and 2, and the last row is added by
                    // the last-index branch.
                    int ovalsPerRow = availableWidth / ovalSize;
                    int ovalCount = 0;
                    for (int i = 0; i < linesData.getLines().size(); i++) {
                        final BusLine line = linesData.getLines().get(i);
                        ovalCount++;

                        // Integer division of getId() by 60 picks the colour. At 10 or below it is
                        // white, from 11 to 25 yellow, from 26 to 45 orange, and above that red.
                        // For example, 1500 gives 25 (yellow) and 1560 gives 26 (orange).
                        int minutes = line.getId() / 60;
                        int color = minutes <= 10 ? R.color.colorAppWhite :
                                minutes <= 25 ? R.color.colorAppBusLinesYellow :
                                        minutes <= 45 ? R.color.colorAppBusLinesOrange :
                                                R.color.colorAppBusLinesRed;
                        // Turns the chosen colour resource id into the packed colour value that
                        // the filter needs.
                        color = ContextCompat.getColor(context, color);

                        RelativeLayout ovalView = (RelativeLayout) getInflater()
                                .inflate(R.layout.layout_bts_worskapce_bus_lines_oval, null);
                        TextView ovalName = ovalView.findViewById(R.id.tv_bts_bus_lines_workspace_oval_number);
                        ImageView foregroundImage = ovalView.findViewById(R.id.iv_bts_bus_lines_workspace_oval_fg);
                        ImageView backgroundImage = ovalView.findViewById(R.id.iv_bts_bus_lines_workspace_oval_bg);

                        ovalName.setText(line.getName());

                        //set oval colors
                        foregroundImage.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                        // The tag carries the line name that onLineSelected reads back and stores.
                        ovalView.setTag(line.getName());
                        // Each listener captures its own background image, so the tap darkens only
                        // the oval that was touched.
                        ovalView.setOnClickListener(clickedView -> onLineSelected(backgroundImage, clickedView));
                        tableRow.addView(ovalView);

                        // When a row fills, it is added and a fresh row replaces it. If the last
                        // line fills a row exactly, the new empty row is never added.
                        if (ovalCount == ovalsPerRow) {
                            ovalsTable.addView(tableRow);

                            tableRow = new TableRow(context);
                            layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT);
                            tableRow.setLayoutParams(layoutParams);
                            tableRow.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                            ovalCount = 0;

                        } else if (i == linesData.getLines().size() - 1) {
                            ovalsTable.addView(tableRow);
                        }
                    }
                }
            }
        }

        if (!isPolling) {
            // The spinner is cleared after a 400 ms delay, and only for visible loads; polling
            // never turned it on.
            handler.postDelayed(this::stopRefreshing, 400L);
        }
    }

    private void onLinesLoaded(BusLinesObject data, boolean isPolling, boolean error) {
        // Results that arrive after finish() has begun are dropped, so no views are rebuilt on a
        // closing screen.
        if (!isFinishing()) {
            populateLines(data, isPolling);
        }
    }

    @Override
    public void showMessageDialog(String title, String text, int positiveButtonId) {
        AlertDialogFragment.Builder builder = AlertDialogFragment.createBuilder(context, getSupportFragmentManager());
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButtonText(R.string.dialog_ok);
        builder.setRequestCode(positiveButtonId);
        AlertDialogFragment.Builder dialogBuilder = builder;

        if (dialogBuilder != null) {
            dialogBuilder.show();
        }
    }

    private void onLineSelected(ImageView oval, View view) {
        // The tapped oval's background turns black before the screen closes.
        oval.getBackground().setColorFilter(android.graphics.Color.BLACK, PorterDuff.Mode.SRC_IN);
        preferences.setLastSelectedBusLine((String) view.getTag());
        // Finishing first keeps this screen out of the back stack, so the new screen replaces it.
        finish();
        startActivity(BusLinesWorkspaceActivity.createIntent(context));
    }

    private void updateTransitionVisibility() {
        // The transition image shows only when the scroll view has moved away from the top.
        if (scrollView.getScrollY() > 0) {
            transitionImage.setVisibility(View.VISIBLE);

        } else {
            transitionImage.setVisibility(View.GONE);
        }
    }
    //endregion


    //region Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bus_lines_choose_line);

        //region Find views

        context = this;
        preferences = new SharedPreferencesManager(this);
        handler = new Handler();
        dataManager = DataManager.getInstance();
        backArrow = findViewById(R.id.iv_toolbar_choose_line_back_arrow);
        transitionImage = findViewById(R.id.iv_choose_line_lines_transition);
        scrollView = findViewById(R.id.sv_choose_line);
        ovalsTable = findViewById(R.id.tl_choose_line_ovals);
        swipeRefresh = findViewById(R.id.swipe_refresh_layout);

        // Swipe gestures are off; the refresh indicator appears only when the code sets it.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorAppBusLines),
                ContextCompat.getColor(context, R.color.colorAppBusLines));
        swipeRefresh.setProgressViewOffset(false, 0, getResources()
                .getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));

        pollingTask = new PollingDataTask();
        ovalSize = (int) (getResources().getDimension(R.dimen.bts_bus_lines_oval_side_bg) +
                (getResources().getDimension(R.dimen.padding_smaller) * 2));

        //endregion

        //region Set listeners

        backArrow.setOnClickListener(this::onBackClicked);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this::updateTransitionVisibility);

        //endregion

    }

    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            // Cancelling here stops a pending load from calling back after the activity is gone.
            dataManager.cancelBusLinesTask();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If no bus-lines task exists, a visible load runs. Otherwise polling resumes and leaves
        // the existing task to deliver its result.
        if (dataManager != null && !dataManager.hasBusLinesTask()) {
            loadLines(false);

        } else if (pollingTask != null) {
            pollingTask.start();
        } else {
            loadLines(false);
        }
    }

    @Override
    public void onStop() {
        if (pollingTask != null) {
            // Polling pauses while the screen is hidden, and onResume starts it again.
            pollingTask.stop();
        }
        super.onStop();
    }

    //endregion

    //region Sub-classes

    public class PollingDataTask implements Runnable {

        /**
         * Created with no Looper argument, so it posts to the thread that builds the task, which
         * is the main thread in onCreate.
         */
        public Handler handler = new Handler();
        public boolean running = false;
        /**
         * Set to false after the first run, so the first start only schedules and every later run
         * reloads.
         */
        public boolean firstRun = true;

        public void start() {
            running = true;
            run();
        }

        public void stop() {
            running = false;
            // Removing the callbacks drops the pending 30-second post, so stop takes effect even
            // partway through a wait.
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (running) {
                // The first run only schedules; later runs reload the lines
                if (!firstRun) {
                    loadLines(true);
                }
                firstRun = false;
                // Each run schedules the next one 30 000 ms of uptime later, for as long as
                // running stays true.
                handler.postAtTime(this, SystemClock.uptimeMillis() + 30000L);
            }
        }
    }

    //endregion
}

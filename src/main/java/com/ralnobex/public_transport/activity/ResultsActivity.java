/*
 * Shows the connection search result passed in the intent as an infinitely scrolling list that can
 * grow at both ends. Pulling down asks the adapter for earlier connections and scrolling to the
 * end asks for later ones. Each page request runs as a tagged task on the TaskFragment, and
 * onResult merges the returned page into the adapter or shows the error. A minute-change receiver,
 * registered only while resumed, redraws the rows. The toolbar info button opens a legend sheet,
 * and tapping a row opens ConnectionActivity with the clicked connection and the ids of every
 * loaded connection.
 */
package com.ralnobex.public_transport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.common.collect.ImmutableList;

import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.crws.CrwsConnections;
import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.public_transport.lib.adapter.base.BaseAdapterInfiniteStartEnd;
import com.ralnobex.public_transport.lib.base.BaseBroadcastReceivers;
import com.ralnobex.public_transport.lib.base.Exceptions;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.utils.TimeAndDistanceUtils;
import com.ralnobex.public_transport.lib.view.Common;
import com.ralnobex.public_transport.lib.view.CustomListView;
import com.ralnobex.public_transport.lib.view.LoadingView;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.SwipeRefreshLayout;
import com.ralnobex.view.public_transport.ConnectionView;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class ResultsActivity extends WorkspaceActivity implements TaskInterfaces.ITaskResultListener, TaskFragment.ITaskFragmentActivity {
    /**
     * Obtained lazily through getTaskFragment(); every page load and cancellation goes through
     * this instance.
     */
    private TaskFragment taskFragment;
    /**
     * Read from the intent in onCreate; when it is absent the activity finishes before any view or
     * the adapter is set up.
     */
    private CrwsConnections.CrwsSearchConnectionsResult searchResult;

    // list view
    private RelativeLayout rootLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CustomListView listView;
    private Adapter adapter;
    /**
     * Search handle sent with every page request; loadNext and loadPrev refuse to request a page
     * while it is 0.
     */
    private int searchId;
    private String fromName;
    private String toName;

    // minute change receiver
    private final BaseBroadcastReceivers.OnMinuteChangeReceiver minuteChangeReceiver = new BaseBroadcastReceivers.OnMinuteChangeReceiver() {
        @Override
        public void onMinuteChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    // misc.
    private long lastScrollTime;
    private Context context;
    private GlobalContext globalContext;
    /**
     * One-day window built in onCreate; every row uses it and its start is passed to the detail
     * screen.
     */
    private Interval interval;

    // legends
    private LinearLayout legendLayout;
    private TableLayout legendTable;
    /**
     * Shared by every ConnectionView the adapter creates, so recycled and new rows draw from one
     * cache.
     */
    private ConnectionView.FjResultJourneyViewCache journeyViewCache;

    /**
     * The extra keys must match the ones onCreate reads back: "connectionsResult", "from" and
     * "to".
     */
    public static Intent createIntent(Context context, CrwsConnections.CrwsSearchConnectionsResult connectionsResult, String from, String to) {
        return new Intent(context, ResultsActivity.class).putExtra("connectionsResult", connectionsResult).putExtra("from", from)
                .putExtra("to", to);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transport_results);

        // Only onInfoClick acts; the zoom, parking and location callbacks are left empty.
        setupToolbar(
                R.drawable.ic_back_icon_black,
                false,
                R.drawable.ic_workspace_tile_searchconnections,
                getString(R.string.title_public_transport),
                R.color.colorAppWhite,
                -1, false, -1, false, -1, false, -1, false, new IWorkspaceToolbarClickListener() {
            @Override
            public void onZoomOutClick() {
            }

            @Override
            public void onInfoClick() {
                // The legend sheet is built on the first click only, from the connections loaded
                // at that moment; later clicks reuse the same rows.
                if (legendLayout == null) {
                    // setup bottom sheet views
                    legendLayout = (LinearLayout) getInflater().inflate(R.layout.layout_bts_transport_results_legend, null);
                    legendTable = legendLayout.findViewById(R.id.info_content);
                    legendLayout.findViewById(R.id.ll_header).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideSheet();
                        }
                    });

                    // populate legend
                    HashSet<CrwsTrains.CrwsLegend> legendTexts = new HashSet<>();
                    // Collects the legend entries of every loaded connection into a set, so an
                    // entry repeated across connections appears once, as far as CrwsLegend
                    // equality allows.
                    for (int i = 0; i < adapter.getItemsCount(); i++) {
                        CrwsConnections.CrwsConnectionInfo jInfo = adapter.getItemAt(i);
                        legendTexts.addAll(jInfo.getLegend());
                    }
                    for (CrwsTrains.CrwsLegend legendText : legendTexts) {
                        // Tooltip text, encoded by CustomHtml, is preferred; the plain legend text
                        // is used only when the tooltip is empty or null.
                        String txt = (!TextUtils.isEmpty(legendText.getTooltipText())) ?
                                CustomHtml.ttFontEncoded(legendText.getTooltipText())
                                :
                                legendText.getText();

                        // Inflated against legendTable for layout parameters but not attached,
                        // because addView below attaches it.
                        final View row = getInflater().inflate(R.layout.legend_row, legendTable, false);
                        ((TextView) row.findViewById(R.id.txt_caption)).setText(CustomHtml.toSpanned(context, CustomHtml.greenIf(txt, CrwsTrains.CrwsFixedCodeInfo.isPlatformText(legendText.getDescription()))));
                        ((TextView) row.findViewById(R.id.txt_value)).setText(legendText.getDescription());
                        legendTable.addView(row);
                    }
                }

                // show legend sheet
                showSheet(legendLayout, null, 100, null);
                // Called after showSheet so the newly shown sheet moves to its next state.
                cycleSheetState();
            }

            @Override
            public void onParkingClick() {
            }

            @Override
            public void onLocationClick() {
            }
        });

        // Kept so the anonymous listeners below can reach the activity as a Context.
        context = this;
        globalContext = GlobalContext.getInstance();
        taskFragment = getTaskFragment();
        final int scrollThreshold;

        journeyViewCache = new ConnectionView.FjResultJourneyViewCache(globalContext, this);

        searchResult = getIntent().getParcelableExtra("connectionsResult");
        fromName = getIntent().getStringExtra("from");
        toName = getIntent().getStringExtra("to");
        if (searchResult == null) {
            finish();
            return;
        }

        // Example: a departure search at 14:30 on the 10th starts the window at 00:00 on the 10th;
        // an arrival search at exactly 00:00 on the 10th starts it at 00:00 on the 9th, so the
        // window runs from the 9th to the 10th.
        DateTime startTime;
        {
            // When the stored date-time equals zeroInterval, a fresh DateTime is used instead.
            final DateTime tSearch = (TimeAndDistanceUtils.zeroInterval.equals(searchResult.getParam().getDateTime())) ? new DateTime() : searchResult.getParam().getDateTime();
            DateTime tAdd = tSearch.withTimeAtStartOfDay();
            if (!searchResult.getParam().isDeparture()) {
                // This reads the parameter's own date-time, not tSearch. For arrival searches,
                // minusDays(1) is applied only when getMillisOfDay() is 0; departure searches always use tAdd
                // unchanged.
                if (searchResult.getParam().getDateTime().getMillisOfDay() != 0)
                    startTime = tAdd;
                else
                    startTime = tAdd.minusDays(1);
            } else {
                startTime = tAdd;
            }
        }
        // The same interval is handed to every row and, through getStart(), to the detail screen.
        interval = new Interval(startTime, startTime.plusDays(1));


        rootLayout = findViewById(R.id.rl_activity_transport_results);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        listView = findViewById(R.id.list);
        // The same handle is used as searchId for paging and again when building the detail
        // request.
        searchId = searchResult.getSearchInfo().getHandle();

        // Created before the paging flags and items are set below, and before the minute receiver
        // can first fire.
        adapter = new Adapter(listView);
        listView.setAdapter(adapter);

        // Runs once the toolbar has a height; it pads the root by toolbar plus status bar height
        // so the list starts below them, then tints the toolbar.
        ViewUtils.onGlobalLayoutOnce(getToolbarLayout(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.setPadding(
                        0,
                        getToolbarLayout().getHeight() + getStatusBarHeight(),
                        0,
                        rootLayout.getPaddingBottom());
                getToolbarLayout().setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppPublicTransport));
            }
        });

        // initialize adapter
        if (!searchResult.getSearchInfo().getConnInfo().isAllowPrev())
            adapter.setCanLoadPrev(false);
        if (!searchResult.getSearchInfo().getConnInfo().isAllowNext())
            adapter.setCanLoadNext(false);
        // The initial list comes from the intent, with 1 passed for departure searches and 2 for
        // arrival searches; onResume and refreshes pass 0 instead.
        adapter.setItems(searchResult.getSearchInfo().getConnInfo().getConnections(), searchResult.getParam().isDeparture() ? 1 : 2);

        // setup swipe-refresh layout
        lastScrollTime = 0;
        // Negative threshold: at a density of 2 it is -16 px, so the list counts as scrolled away
        // once its first row is more than 16 px above the top.
        scrollThreshold = ViewUtils.dpToPx(this, -8.0F);
        listView.setOnScrollChangedListener(new Common.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldx, int oldy) {
                // Records the time of any scroll that leaves the list away from its very top.
                if ((listView.getFirstVisiblePosition() > 0) || (listView.getFirstVisiblePositionOffset() < scrollThreshold))
                    lastScrollTime = SystemClock.elapsedRealtime();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(
                R.color.colorAppPublicTransport,
                R.color.colorAppPublicTransportTransparent,
                R.color.colorAppPublicTransport,
                R.color.colorAppPublicTransportTransparent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When the adapter starts no request, the spinner is stopped here; otherwise
                // onResult stops it once the previous-page task ends.
                if (!adapter.tryLoadPrev()) {
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context, R.string.results_no_prev_journeys, Toast.LENGTH_SHORT).show();
                }
            }
        });
        swipeRefreshLayout.setOnCanStartAnimListener(new SwipeRefreshLayout.OnCanStartAnimListener() {
            @Override
            public boolean canStartAnim() {
                // The pull animation may start only if the list has not been away from the top in
                // the last 400 ms; lastScrollTime starts at 0, so the first pull is always
                // allowed.
                return Math.abs(SystemClock.elapsedRealtime() - lastScrollTime) > 400;
            }
        });

        // Opens the detail screen for the clicked connection, passing the shown from and to names.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                CrwsConnections.CrwsConnectionInfo connInfo = adapter.getItemAt(position);
                // true ^ isDeparture is the negation of isDeparture; the two request objects
                // differ only in their last flag, since searchId equals the search handle, and
                // buildConnIdsList passes every loaded id with the clicked position.
                startActivity(ConnectionActivity.createIntent(context, new ConnectionActivity.JourneyDetailActivityParam(
                        new CrwsConnections.CrwsGetConnectionParam(
                                searchId,
                                connInfo.getId(),
                                true ^ searchResult.getParam().isDeparture(),
                                false
                        ),
                        true ^ searchResult.getParam().isDeparture(),
                        interval.getStart(),
                        new CrwsConnections.CrwsGetConnectionParam(
                                searchResult.getSearchInfo().getHandle(),
                                connInfo.getId(),
                                true ^ searchResult.getParam().isDeparture(),
                                true
                        ),
                        false,
                        buildConnIdsList(position)), fromName, toName));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so rows are redrawn only while the activity is
        // in the foreground.
        minuteChangeReceiver.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // copy connections list and reset the adapter items
        ArrayList<CrwsConnections.CrwsConnectionInfo> news = new ArrayList<>();
        // Rebuilds the adapter from a copy of its own items on every resume, passing 0, so all
        // rows are rebound.
        for (CrwsConnections.CrwsConnectionInfo connInfo : adapter.getItems())
            news.add(connInfo);
        adapter.setItems(news, 0);

        // register minute change receiver
        minuteChangeReceiver.register(this, true);

        // The info icon is set only when at least one loaded connection has a legend entry.
        if (hasLegends())
            setInfoIcon(R.drawable.ic_dashboard_icon_info_black, false);
    }

    @Override
    public TaskFragment getTaskFragment() {
        // Created on first use, so both onCreate and the adapter's load methods get the same
        // fragment.
        if (taskFragment == null)
            taskFragment = TaskFragment.getOrAddFragment(this);
        return taskFragment;
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.title_public_transport);
    }


    /**
     * Dispatches on the task tag; after any handled tag the info icon is checked again, since new
     * connections may bring legend entries.
     */
    @Override
    public void onResult(String tag, TaskInterfaces.ITaskResult result, Bundle taskParams) {
        // load prev-connections
        if (tag.equals("TASK_LOAD_PREV_JOURNEYS")) {
            // The pull-to-refresh spinner stops whether the previous-page load succeeded or
            // failed.
            swipeRefreshLayout.setRefreshing(false);
            if (result.isSuccessful()) {
                CrwsConnections.CrwsGetConnectionsPageResult pageResult = ((CrwsConnections.CrwsGetConnectionsPageResult) result);
                // An empty page and a failure both leave earlier loading enabled, so the user can
                // try again; only a page reporting isAllowPrev false disables it.
                if (pageResult.getConnList().getConnections().size() == 0) {
                    Toast.makeText(this, R.string.results_no_prev_journeys, Toast.LENGTH_SHORT).show();
                    adapter.setCanLoadPrev(true);
                } else {
                    // Added at the start, so the existing items keep their order after the new
                    // earlier ones.
                    if (!pageResult.getConnList().isAllowPrev())
                        adapter.setCanLoadPrev(false);
                    adapter.addItemsToStart(pageResult.getConnList().getConnections());
                }
            } else {
                adapter.setCanLoadPrev(true);
                result.getError().showError(globalContext);
            }

            // load next-connections
        } else if (tag.equals("TASK_LOAD_NEXT_JOURNEYS")) {
            // Mirrors the previous-page branch but appends to the end and leaves the spinner
            // alone, since only earlier loads are pull-triggered.
            if (result.isSuccessful()) {
                CrwsConnections.CrwsGetConnectionsPageResult pageResult = ((CrwsConnections.CrwsGetConnectionsPageResult) result);
                if (pageResult.getConnList().getConnections().size() == 0) {
                    Toast.makeText(this, R.string.results_no_next_journeys, Toast.LENGTH_SHORT).show();
                    adapter.setCanLoadNext(true);
                } else {
                    if (!pageResult.getConnList().isAllowNext())
                        adapter.setCanLoadNext(false);
                    adapter.addItemsToEnd(pageResult.getConnList().getConnections());
                }
            } else {
                adapter.setCanLoadNext(true);
                result.getError().showError(globalContext);
            }
        } else if (tag.equals("TASK_REFRESH_JOURNEYS")) {
            swipeRefreshLayout.setRefreshing(false);
            if (result.isSuccessful()) {
                // Pending prev and next loads are cancelled so that a page requested from the old
                // list cannot be merged into the replaced one.
                getTaskFragment().cancelTask("TASK_LOAD_PREV_JOURNEYS", null);
                getTaskFragment().cancelTask("TASK_LOAD_NEXT_JOURNEYS", null);

                CrwsConnections.CrwsGetConnectionsPageResult pageResult = ((CrwsConnections.CrwsGetConnectionsPageResult) result);
                if (!pageResult.getConnList().isAllowPrev())
                    adapter.setCanLoadPrev(false);
                if (!pageResult.getConnList().isAllowNext())
                    adapter.setCanLoadNext(false);
                // Replaces every item; the paging flags above can only be turned off here, never
                // back on.
                adapter.setItems(pageResult.getConnList().getConnections(), 0);
            } else {
                result.getError().showError(globalContext);
            }
        } else {
            // Any tag other than the three handled ones is treated as a programming error.
            throw new Exceptions.NotImplementedException();
        }

        // enable info icon
        if (hasLegends())
            setInfoIcon(R.drawable.ic_dashboard_icon_info_black, false);
    }


    /**
     * Binds each connection to a ConnectionView and supplies the paging requests the base class
     * triggers at either end.
     */
    private class Adapter extends BaseAdapterInfiniteStartEnd<CrwsConnections.CrwsConnectionInfo> {
        public Adapter(CustomListView listView) {
            super(listView, getString(R.string.loading), getString(R.string.results_no_prev_journeys), getString(R.string.results_no_next_journeys));
        }

        @Override
        public int getViewTypeCount() {
            // Adds one view type for connection rows to those the base class uses for its loading
            // rows.
            return super.getViewTypeCount() + 1;
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            CrwsConnections.CrwsConnectionInfo connInfo = (CrwsConnections.CrwsConnectionInfo) getItem(position);
            // Relies on the base class passing only ConnectionView instances back as convertView
            // for item rows.
            ConnectionView view = (ConnectionView) convertView;

            if (view == null) {
                view = new ConnectionView(ResultsActivity.this);
                view.setCache(journeyViewCache);
            }
            // Every row is bound with the same activity-wide interval.
            view.updateConnection(connInfo, interval);
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows of view type 2 are never clickable, whatever the base class says.
            return (getItemViewType(position) != 2) && super.isEnabled(position);
        }

        @Override
        protected boolean loadNext() {
            // If a next-page task is already running, true is returned without starting a second
            // one; otherwise the last loaded connection's id anchors the request, with direction
            // 2.
            if (!getTaskFragment().hasTask("TASK_LOAD_NEXT_JOURNEYS", null)) {
                CrwsConnections.CrwsConnectionInfo connection = (CrwsConnections.CrwsConnectionInfo) getItemAt(getItemsCount() - 1);
                // With no search handle or an anchor id of 0, no request is made and false tells
                // the base class nothing is loading.
                if ((searchId != 0) && (connection.getId() != 0)) {
                    CrwsConnections.CrwsGetConnectionsPageParam param = new CrwsConnections.CrwsGetConnectionsPageParam(
                            searchId,
                            connection.getId(),
                            2,
                            0
                    );
                    getTaskFragment().executeTask("TASK_LOAD_NEXT_JOURNEYS", param, null, true, null);
                    return true;
                } else
                    return false;
            }
            return true;
        }

        @Override
        protected boolean loadPrev() {
            // Same as loadNext but anchored on the first loaded connection, with direction 1; the
            // activity's onRefresh shows a toast when this path returns false.
            if (!getTaskFragment().hasTask("TASK_LOAD_PREV_JOURNEYS", null)) {
                CrwsConnections.CrwsConnectionInfo connection = (CrwsConnections.CrwsConnectionInfo) getItemAt(0);
                if ((searchId != 0) && (connection.getId() != 0)) {
                    CrwsConnections.CrwsGetConnectionsPageParam param = new CrwsConnections.CrwsGetConnectionsPageParam(
                            searchId,
                            connection.getId(),
                            1,
                            0
                    );
                    getTaskFragment().executeTask("TASK_LOAD_PREV_JOURNEYS", param, null, true, null);
                    return true;
                } else
                    return false;
            }
            return true;
        }

        @Override
        protected void setupLoadingView(LoadingView convertView, boolean enabled) {
            super.setupLoadingView(convertView, enabled);

            // Only the text colour and pixel size change; everything else is set by the base
            // class.
            convertView.getTextView().setTextColor(ContextCompat.getColor(ResultsActivity.this.context, R.color.colorAppGreyDarker));
            convertView.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, ResultsActivity.this.getResources().getDimensionPixelSize(R.dimen.text_medium));
        }
    }

    /**
     * Scans the loaded connections and stops at the first one with any legend entry, so an empty
     * list gives false.
     */
    private boolean hasLegends() {
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            CrwsConnections.CrwsConnectionInfo jInfo = adapter.getItemAt(i);
            if (jInfo.getLegend().size() > 0)
                return true;
        }
        return false;
    }

    /**
     * Example: loaded ids 11, 12, 13 and a click on position 1 give the list [11, 12, 13] with
     * index 1; the ids follow adapter order.
     */
    private ConnectionActivity.JourneyMapConnIdsList buildConnIdsList(int idx) {
        ImmutableList.Builder<Integer> builder = ImmutableList.builder();
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            CrwsConnections.CrwsConnectionInfo connInfo = adapter.getItemAt(i);
            builder.add(connInfo.getId());
        }
        return new ConnectionActivity.JourneyMapConnIdsList(builder.build(), idx);
    }
}

/*
 * Shows a Twitter user timeline, including replies and retweets, in a RecyclerView under the
 * workspace toolbar, using the Twitter Kit TweetTimelineRecyclerViewAdapter. onCreate sets up the
 * toolbar and list. When offline it shows an error dialog and attaches no adapter. Otherwise it
 * starts the refresh indicator, pads the list below the toolbar after the first layout, and stops
 * the indicator on a fixed delay. Back press finishes the activity.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;
import com.twitter.sdk.android.tweetui.TweetTimelineRecyclerViewAdapter;
import com.twitter.sdk.android.tweetui.UserTimeline;

public class CityInformationWorkspaceActivity extends WorkspaceActivity {


    private Context context;
    private Handler uiHandler;

    public static Intent newIntent(Context context) {
        return new Intent(context, CityInformationWorkspaceActivity.class);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_information_workspace);

        setupSwipeRefresh(R.color.colorAppCityInformationTwitter, R.color.colorAppCityInformationTwitter);

        context = this;
        uiHandler = new Handler();

        setupToolbar(R.drawable.ic_back_icon_black, true,
                R.drawable.ic_workspace_twitter, getString(R.string.dashboard_city_information), R.color.colorAppBlack,
                -1, true, -1,
                true, -1,
                true, -1,
                true, null);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (!Utils.isNetworkAvailable(context)) {
            showMessageDialog(
                    getString(R.string.dialog_error),
                    getString(R.string.err_no_internet_connection),
                    89);
        } else {
            getSwipeRefreshLayout().setRefreshing(true);

            // The toolbar's height is only known after layout, so the padding is applied once on
            // the first global layout pass rather than here.
            ViewUtils.onGlobalLayoutOnce(recyclerView, () -> applyListTopPadding(recyclerView));

            UserTimeline userTimeline = new UserTimeline.Builder()
                    .screenName("example_city")
                    .includeReplies(true)
                    .includeRetweets(true)
                    .build();

            TweetTimelineRecyclerViewAdapter.Builder builder = new TweetTimelineRecyclerViewAdapter.Builder(this);
            builder.setTimeline(userTimeline);
            builder.setViewStyle(R.style.tw__TweetLightWithActionsStyle);
            recyclerView.setAdapter(builder.build());


            // The indicator stops after a fixed 800 ms, whether or not the timeline has finished
            // loading.
            uiHandler.postDelayed(() -> stopRefreshing(), 800);
        }
    }

    private void applyListTopPadding(RecyclerView recyclerView) {
        // The cast binds before the division, so the status bar dimension is truncated to int and
        // then halved with integer division. For example, a 168 px toolbar and a 75 px status bar
        // give 168 + 37 = 205 px of top padding.
        int top = getToolbarLayout().getHeight() + (int) getResources().getDimension(R.dimen.status_bar_height)/2;
        recyclerView.setPadding(recyclerView.getPaddingLeft(), top, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
    }


    private void stopRefreshing() {
        getSwipeRefreshLayout().setRefreshing(false);
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.dashboard_city_information);
    }


    @Override
    public void onBackPressed() {
        finish();
    }

}

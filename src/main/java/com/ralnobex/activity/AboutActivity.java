/*
 * About screen that pages between a city fragment and a contact fragment in a ViewPager with a
 * page indicator. It also has a tinted back arrow and a feedback banner. onFeedbackClick opens
 * FeedbackActivity for result with request code 901. When that request returns RESULT_OK,
 * onActivityResult expands the banner, and the banner's close icon collapses it again. The pager's
 * visibility is switched on from a layout callback that is set up in onCreate.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.fragment.AboutCityDashboardFragment;
import com.ralnobex.fragment.AboutContactFragment;
import com.ralnobex.listeners.IFeedbackClickListener;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;
import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends BaseActivity implements IFeedbackClickListener {
    //region Instance variables

    private ViewPager viewPager;
    private ExtensiblePageIndicator pageIndicator;
    private AboutActivity.ViewPagerAdapter pagerAdapter;
    private ImageView backArrow;
    private RelativeLayout toolbar;
    private LinearLayout feedbackLayout;
    /**
     * Holds the activity itself, set at the start of onCreate, so it is null until then; it is
     * used for colour lookup.
     */
    private Context context;
    //endregion

    //region Static methods

    public static Intent getStartIntent(Context context) {
        return new Intent(context, AboutActivity.class);
    }

    //endregion

    //region Instance methods

    private void onBackClicked(View view) {
        finish();
    }

    public View getToolbar() {
        return toolbar;
    }

    private void onFeedbackCloseClicked(@SuppressWarnings("unused") View view) {
        ViewUtils.collapseView(feedbackLayout);
    }

    private void showViewPager() {
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Pages come from a list in insertion order. getCount and getItem read only that list, so
     * fragments must be added before the adapter reaches the pager. A position beyond the list
     * size throws IndexOutOfBoundsException.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 901 matches the one used in onFeedbackClick; other codes and cancelled
        // results leave the banner as it is.
        if (requestCode == 901 && resultCode == RESULT_OK) {
            ViewUtils.expandView(feedbackLayout);
        }
    }

    //endregion

    //region Override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        //region Find views

        context = this;
        toolbar = findViewById(R.id.rl_dashboard_toolbar);
        // The back arrow is looked up inside the toolbar view rather than in the whole layout.
        backArrow = toolbar.findViewById(R.id.iv_back_arrow);
        viewPager = findViewById(R.id.viewpager);
        pageIndicator = findViewById(R.id.flexibleIndicator);
        feedbackLayout = findViewById(R.id.ll_feedback_send);
        feedbackLayout.findViewById(R.id.iv_close)
                .setOnClickListener(this::onFeedbackCloseClicked);

        //endregion

        //region Load graphical elements

        pagerAdapter = new AboutActivity.ViewPagerAdapter(getSupportFragmentManager());

        AboutCityDashboardFragment aboutCityFragment = new AboutCityDashboardFragment();
        AboutContactFragment aboutContactFragment = new AboutContactFragment();

        // Insertion order fixes the positions: the city fragment is page 0 and the contact
        // fragment is page 1.
        pagerAdapter.addFragment(aboutCityFragment);
        pagerAdapter.addFragment(aboutContactFragment);

        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 on a two-page pager keeps both fragments created while the user swipes
        // between them.
        viewPager.setOffscreenPageLimit(2);

        // The indicator is bound after setAdapter, so it sees the adapter's page count.
        pageIndicator.initViewPager(viewPager);

        // showViewPager is handed over as the callback that turns the pager visible once layout
        // has run.
        ViewUtils.onGlobalLayoutOnce(viewPager, this::showViewPager);

        backArrow.setImageResource(R.drawable.ic_back_icon_black);
        // The tint targets whatever drawable is current, so it must follow setImageResource;
        // otherwise it would colour the previous image.
        DrawableCompat.setTint(backArrow.getDrawable(),
                ContextCompat.getColor(context, R.color.colorAppWhite));

        //endregion

        //region Set click listener

        backArrow.setOnClickListener(this::onBackClicked);

        //endregion
    }

    @Override
    public void onFeedbackClick(String feedbackMessage) {
        // Passing 901 ties the result of this launch to the check in onActivityResult.
        startActivityForResult(FeedbackActivity.createIntent(this, feedbackMessage, null), 901);
    }
    //endregion
}

/*
 * Fills the city page of the About screen. The layout is inflated, the top frame is padded below
 * the hosting activity's toolbar, and a version line is built from the app's version name and
 * code. The EU fund logo is then hidden.
 */
package com.ralnobex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnobex.activity.AboutActivity;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

public class AboutCityDashboardFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about_dashboard_city, container, false);
        RelativeLayout rlTopPaddedFrame = rootView.findViewById(R.id.rl_top_padded_frame);
        TextView tvVersion = rootView.findViewById(R.id.tv_version);
        ImageView ivEuFund = rootView.findViewById(R.id.iv_eu_fund_logo);

        // Top padding equals the toolbar height so the content starts below it. getActivity() must return an
        // AboutActivity or the cast fails. The height is 0 if the toolbar has not been laid out
        // yet.
        rlTopPaddedFrame.setPadding(
                rlTopPaddedFrame.getPaddingStart(),
                ((AboutActivity) getActivity()).getToolbar().getHeight(),
                rlTopPaddedFrame.getPaddingEnd(),
                rlTopPaddedFrame.getPaddingBottom());

        String appVersionName = Utils.getVersionName(getActivity());
        String appVersionCode = String.valueOf(Utils.getVersionCode(getActivity()));
        // The resource string carries placeholders: ^d^ receives the version name and ^s^ the
        // version code. For a template "Version ^d^ (^s^)" with name 2.1 and code 45, the result
        // is "Version 2.1 (45)".
        String txtVersion = getString(R.string.about_city_dashboard_text_version)
                .replace("^d^", appVersionName)
                .replace("^s^", appVersionCode);
        tvVersion.setText(txtVersion);

        // Hidden unconditionally, so the logo declared in the layout never shows on this page.
        ivEuFund.setVisibility(View.GONE);

        return rootView;
    }

}

/*
 * Shows the contact page of the About screen and turns each contact entry into an action.
 * onCreateView inflates the layout, pads it below the activity's toolbar, hides some sections and
 * wires click handlers. Phone, fax and email entries act on the text shown in their own view,
 * while web and social entries open URLs taken from string resources. The two feedback buttons
 * report to a listener that onAttach takes from the hosting context.
 */
package com.ralnobex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralnobex.activity.AboutActivity;
import com.ralnobex.listeners.IFeedbackClickListener;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

public class AboutContactFragment extends Fragment {

    /**
     * Set in onAttach only when the hosting context implements IFeedbackClickListener; otherwise
     * it stays null and feedback clicks do nothing.
     */
    private IFeedbackClickListener feedbackListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about_contact, container, false);
        final TextView tvPhoneFirst = rootView.findViewById(R.id.tv_phone_first);
        final TextView tvPhoneSecond = rootView.findViewById(R.id.tv_phone_second);
        final TextView tvPhone2 = rootView.findViewById(R.id.tv_phone2);
        final TextView tvFax = rootView.findViewById(R.id.tv_fax);
        final TextView tvEmailFirst = rootView.findViewById(R.id.tv_email1);
        final TextView tvWebFirst = rootView.findViewById(R.id.tv_web_first);
        final TextView tvWebSecond = rootView.findViewById(R.id.tv_web_second);
        final TextView tvPhone3 = rootView.findViewById(R.id.tv_phone3);
        final TextView tvEmailSecond = rootView.findViewById(R.id.tv_email2);
        final ImageView ivTwitter = rootView.findViewById(R.id.iv_twitter);
        final ImageView ivInstagram = rootView.findViewById(R.id.iv_instagram);
        final ImageView ivFacebook = rootView.findViewById(R.id.iv_facebook);
        final LinearLayout llTopPaddedFrame = rootView.findViewById(R.id.ll_top_padded_frame);
        final LinearLayout llContactCenter = rootView.findViewById(R.id.ll_contact_center);
        final LinearLayout llFeedback = rootView.findViewById(R.id.ll_feedback);
        Button btnDevelopers = rootView.findViewById(R.id.btn_feedback_developers);
        Button btnCity = rootView.findViewById(R.id.btn_feedback_city);

        // Same toolbar-height top padding as the dashboard page; getActivity() must return an AboutActivity.
        llTopPaddedFrame.setPadding(
                llTopPaddedFrame.getPaddingStart(),
                ((AboutActivity) getActivity()).getToolbar().getHeight(),
                llTopPaddedFrame.getPaddingEnd(),
                llTopPaddedFrame.getPaddingBottom());

        // The Twitter icon and the feedback block are hidden here, yet the icon and both feedback
        // buttons still get click listeners below, so they act only if made visible again.
        ivTwitter.setVisibility(View.GONE);
        llContactCenter.setVisibility(View.GONE);
        llFeedback.setVisibility(View.GONE);

        // These texts come only from the layout and are never set in code, so an entry left empty
        // there is removed instead of showing a blank, tappable line.
        tvPhoneSecond.setVisibility(TextUtils.isEmpty(tvPhoneSecond.getText()) ? View.GONE : View.VISIBLE);
        tvWebSecond.setVisibility(TextUtils.isEmpty(tvWebSecond.getText()) ? View.GONE : View.VISIBLE);

        // Each lambda passes in the TextView it belongs to, so the handler reads the number or
        // address the user actually sees.
        tvPhoneFirst.setOnClickListener(v -> dialPhoneFirst(tvPhoneFirst, v));
        tvPhoneSecond.setOnClickListener(v -> dialPhoneSecond(tvPhoneSecond, v));
        tvPhone2.setOnClickListener(v -> dialPhone2(tvPhone2, v));
        tvFax.setOnClickListener(v -> dialFax(tvFax, v));
        tvEmailFirst.setOnClickListener(v -> sendEmailFirst(tvEmailFirst, v));
        tvWebFirst.setOnClickListener(v -> openWebFirst(v));
        tvWebSecond.setOnClickListener(v -> openWebSecond(v));
        tvPhone3.setOnClickListener(v -> dialPhone3(tvPhone3, v));
        tvEmailSecond.setOnClickListener(v -> sendEmailSecond(tvEmailSecond, v));
        ivTwitter.setOnClickListener(v -> openTwitter(v));
        ivInstagram.setOnClickListener(v -> openInstagram(v));
        ivFacebook.setOnClickListener(v -> openFacebook(v));
        // The city button reports "Customer" and the developers button reports "Developer" to the
        // feedback listener.
        btnCity.setOnClickListener(v -> feedbackCustomer(v));
        btnDevelopers.setOnClickListener(v -> feedbackDeveloper(v));

        return rootView;
    }

    private void dialPhoneFirst(TextView view, View v) {
        // Hands the displayed text unchanged to Utils.dialPhoneNumber; no formatting or validation
        // happens here.
        Utils.dialPhoneNumber(getActivity(), view.getText().toString());
    }

    private void dialPhoneSecond(TextView view, View v) {
        Utils.dialPhoneNumber(getActivity(), view.getText().toString());
    }

    private void dialPhone2(TextView view, View v) {
        Utils.dialPhoneNumber(getActivity(), view.getText().toString());
    }

    private void dialFax(TextView view, View v) {
        // The fax number goes through the same dialling helper as the phone numbers.
        Utils.dialPhoneNumber(getActivity(), view.getText().toString());
    }

    private void sendEmailFirst(TextView view, View v) {
        // Only the recipient is given; the remaining three arguments are null.
        Utils.sendEmail(getActivity(), view.getText().toString(), null, null, null);
    }

    private void openWebFirst(View v) {
        // The URL comes from a string resource, not from the text shown in tvWebFirst, so the two
        // can differ.
        Utils.openUrl(getActivity(), getString(R.string.about_contact_web_first));
    }

    private void openWebSecond(View v) {
        Utils.openUrl(getActivity(), getString(R.string.about_contact_web_second));
    }

    private void dialPhone3(TextView view, View v) {
        Utils.dialPhoneNumber(getActivity(), view.getText().toString());
    }

    private void sendEmailSecond(TextView view, View v) {
        Utils.sendEmail(getActivity(), view.getText().toString(), null, null, null);
    }

    private void openTwitter(View v) {
        // Reached only from the Twitter icon, which onCreateView hides.
        Utils.openUrl(getActivity(), getString(R.string.about_contact_twitter));
    }

    private void openInstagram(View v) {
        Utils.openUrl(getActivity(), getString(R.string.about_contact_instagram));
    }

    private void openFacebook(View v) {
        Utils.openUrl(getActivity(), getString(R.string.about_contact_facebook));
    }

    private void feedbackDeveloper(View v) {
        if (feedbackListener != null) feedbackListener.onFeedbackClick("Developer");
    }

    private void feedbackCustomer(View v) {
        if (feedbackListener != null) feedbackListener.onFeedbackClick("Customer");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The instanceof check avoids a ClassCastException when the host has no feedback support.
        if (context instanceof IFeedbackClickListener)
            feedbackListener = (IFeedbackClickListener)context;
    }

}

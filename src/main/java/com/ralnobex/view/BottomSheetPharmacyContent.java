/*
 * Fills a pharmacy bottom sheet's detail area from a Pharmacy object. The view references are
 * looked up once in onFinishInflate, so setupData only works after the layout has been inflated.
 * setupData then goes section by section: photo, website line, navigation, contact row, opening
 * hours and transit icons. Each section is made visible when its data is present and GONE
 * otherwise, and some get click listeners that open a map location or the dialer. A null pharmacy
 * leaves every view as it was.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.api.BackendApi;
import com.ralnobex.model.Pharmacy;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

import java.net.MalformedURLException;
import java.net.URL;

public class BottomSheetPharmacyContent extends LinearLayout {

    /**
     * Used for the Picasso load, the map and dial intents, and the per-day not-available text.
     */
    private Context context;

    private ImageView photo;
    private TextView address;
    private LinearLayout navigation;
    private LinearLayout openingHours;
    private LinearLayout phone;
    private LinearLayout poi;
    private View dividerAbovePois;
    private TextView phoneText;
    /**
     * These are looked up inside the opening-hours container, one per weekday.
     */
    private TextView mondayValue, tuesdayValue, wednesdayValue, thursdayValue, fridayValue, saturdayValue, sundayValue;
    /**
     * Each icon is toggled on its own, and only while the transit row itself is shown.
     */
    private ImageView metroIcon, busIcon, tramIcon, trainIcon;

    public BottomSheetPharmacyContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetPharmacyContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        BaseActivity baseActivity = (BaseActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        photo = findViewById(R.id.iv_bts_content_photo);
        address = findViewById(R.id.tv_bts_content_address);
        navigation = findViewById(R.id.ll_bts_content_navigation);
        phone = findViewById(R.id.ll_bts_content_phone);
        phoneText = findViewById(R.id.tv_bts_content_phone);
        openingHours = findViewById(R.id.ll_bts_content_opening_hours);
        mondayValue = openingHours.findViewById(R.id.tv_opening_hours_monday_value);
        tuesdayValue = openingHours.findViewById(R.id.tv_opening_hours_tuesday_value);
        wednesdayValue = openingHours.findViewById(R.id.tv_opening_hours_wednesday_value);
        thursdayValue = openingHours.findViewById(R.id.tv_opening_hours_thursday_value);
        fridayValue = openingHours.findViewById(R.id.tv_opening_hours_friday_value);
        saturdayValue = openingHours.findViewById(R.id.tv_opening_hours_saturday_value);
        sundayValue = openingHours.findViewById(R.id.tv_opening_hours_sunday_value);
        poi = findViewById(R.id.ll_bts_content_poi);
        metroIcon = findViewById(R.id.iv_bts_content_metro);
        busIcon = findViewById(R.id.iv_bts_content_bus);
        tramIcon = findViewById(R.id.iv_bts_content_tram);
        trainIcon = findViewById(R.id.iv_bts_content_train);
        dividerAbovePois = findViewById(R.id.divider_above_pois);
    }

    /**
     * Can be called again for another pharmacy. Every section sets its visibility in both
     * branches, so a section hidden for one pharmacy is shown again for the next if it has data,
     * and the reverse.
     */
    public void setupData(final Pharmacy pharmacy) {
        if (pharmacy != null) {
            if (pharmacy.getAddress() != null && pharmacy.getAddress().length() > 0) {
                //set photo
                photo.setVisibility(VISIBLE);

                // The photo URL is resolved against the backend base URL. Because "/v1" plus the
                // address always starts with a slash, it replaces the base's whole path: a base
                // path /api/ with address /img/a.jpg yields /v1/img/a.jpg on the same host.
                try {
                    URL baseUrl = new URL(BackendApi.getBaseUrl());
                    String urlString = "/v1".concat(pharmacy.getAddress());
                    URL url = new URL(baseUrl, urlString);

                    Picasso.with(context)
                            .load(url.toString())
                            .into(photo);
                } catch (MalformedURLException e) {
                    // On a malformed base or path the error is only logged. The photo view stays
                    // visible and keeps whatever image it showed before.
                    Timber.e(e);
                }
            }
            else {
                photo.setVisibility(GONE);
            }

            //set address
            if (pharmacy.getWebsite() != null && !pharmacy.getWebsite().equals("")) {
                address.setVisibility(VISIBLE);
                address.setText(pharmacy.getWebsite());
            }
            else {
                address.setVisibility(GONE);
            }

            //set navigation
            if (Utils.isValidLocation(pharmacy.getLatitude(), pharmacy.getLongitude())) {
                navigation.setVisibility(VISIBLE);

                // The listener reads the captured pharmacy when tapped. Example: latitude 49.2,
                // longitude 18.7 and name X give geo:0,0?q=49.2,18.7 (X).
                navigation.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String geoUriString = "geo:0,0?q=" + pharmacy.getLatitude() + "," + pharmacy.getLongitude() + " (" + pharmacy.getName() + ")";
                        Utils.openLocation(context, geoUriString);
                    }
                });
            }
            else {
                navigation.setVisibility(GONE);
            }

            //set phone
            if (pharmacy.getEmail() != null && pharmacy.getEmail().length() > 0) {
                phone.setVisibility(VISIBLE);

                phoneText.setText(pharmacy.getEmail());

                phone.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.dialPhoneNumber(context, pharmacy.getEmail());
                    }
                });
            }
            else {
                phone.setVisibility(GONE);
            }

            //set opening hours
            if(pharmacy.getOpeningHours() != null) {
                openingHours.setVisibility(VISIBLE);
                // getTextOrNa decides per day whether the text or the not-available string is shown.
                mondayValue.setText(AppUtils.getTextOrNa(context, pharmacy.getOpeningHours().getMonday()));
                tuesdayValue.setText(AppUtils.getTextOrNa(context, pharmacy.getOpeningHours().getTuesday()));
                wednesdayValue.setText(AppUtils.getTextOrNa(context, pharmacy.getOpeningHours().getWednesday()));
                thursdayValue.setText(AppUtils.getTextOrNa(context, pharmacy.getOpeningHours().getThursday()));
                fridayValue.setText(AppUtils.getTextOrNa(context, pharmacy.getOpeningHours().getFriday()));
                saturdayValue.setText(AppUtils.getTextOrNa(context, pharmacy.getOpeningHours().getSaturday()));
                sundayValue.setText(AppUtils.getTextOrNa(context, pharmacy.getOpeningHours().getSunday()));
            }
            else {
                openingHours.setVisibility(GONE);
            }

            //set poi
            if (pharmacy.getPoi() != null &&
                (pharmacy.getPoi().hasMetro() || pharmacy.getPoi().hasBus() || pharmacy.getPoi().hasTram() || pharmacy.getPoi().hasTrain())
            ) {
                poi.setVisibility(VISIBLE);
                dividerAbovePois.setVisibility(VISIBLE);
                metroIcon.setVisibility(pharmacy.getPoi().hasMetro() ? VISIBLE : GONE);
                busIcon.setVisibility(pharmacy.getPoi().hasBus() ? VISIBLE : GONE);
                tramIcon.setVisibility(pharmacy.getPoi().hasTram() ? VISIBLE : GONE);
                trainIcon.setVisibility(pharmacy.getPoi().hasTrain() ? VISIBLE : GONE);
            }
            else {
                poi.setVisibility(GONE);
                dividerAbovePois.setVisibility(GONE);
            }
        }
    }

}

/*
 * Fills a bottom-sheet panel with the details of one ParkingLot: a photo, a paid/free type line,
 * contact texts, opening hours, payment methods, a list of amenities, transit icons and a
 * seven-day bar graph. The constructor prepares the weekday labels and the bar drawable, and
 * onFinishInflate looks up the child views and configures the graph. Only after that can setupData
 * run, because it writes into those views. setupData can be called again for another lot: each
 * section's visibility is set again, and lists and tables are cleared before they are refilled.
 * Tapping the navigation row calls showNavigation, which either opens the lot's coordinates
 * directly or offers a popup of entrances handled by onEntranceSelected.
 */
package com.ralnobex.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.api.BackendApi;
import com.ralnobex.model.Entrance;
import com.ralnobex.model.ParkingLot;
import com.ralnobex.model.ParkingOpeningHours;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;
import com.squareup.picasso.Picasso;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class BottomSheetParkingContent extends LinearLayout {

    private Context context;
    private BaseActivity activity;

    private ImageView photo;

    private ImageView parkingTypeIcon;
    private ImageView cashIcon;
    private TextView typeText;

    private TextView addressText;

    private LinearLayout navigationLayout;
    private TextView navigationText;

    private LinearLayout openingHoursLayout;
    private LinearLayout openingHoursTable;

    private LinearLayout rateLayout;
    private TextView rateText;

    private LinearLayout paymentLayout;
    private TextView paymentText;

    private LinearLayout providerLayout;
    private TextView providerText;

    private TextView accessibilityText;

    private LinearLayout poiLayout;
    private ImageView metroIcon;
    private ImageView busIcon;
    private ImageView tramIcon;
    private ImageView trainIcon;

    private LinearLayout graphContainer;
    private GraphView graph;

    /**
     * Drawables handed to the graph for its bars; the array holds a single entry,
     * R.drawable.parking_graph_bar_bg.
     */
    private Integer[] barBackgrounds;
    /**
     * Labels and values are parallel lists of seven, Monday first, passed together to
     * graph.showData.
     */
    private List<String> weekdayLabels;
    private List<Float> graphValues;


    public BottomSheetParkingContent(Context context, AttributeSet set) {
        this(context, set, 0);
    }

    public BottomSheetParkingContent(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);

        this.context = context;
        // The view can only be created inside a BaseActivity, because any other context makes this
        // cast throw ClassCastException; activity is used later for its layout inflater and
        // resources.
        this.activity = (BaseActivity) context;

        this.barBackgrounds = defaultBarBackground();

        this.weekdayLabels = weekdayShortNames(context);
        this.graphValues = new ArrayList<>();
    }

    /**
     * The order matters: index 0 is Monday and index 6 is Sunday, matching the order in which
     * setupData adds statistics to graphValues.
     */
    private List<String> weekdayShortNames(Context context) {
        ArrayList<String> days = new ArrayList<>();
        days.add(context.getString(R.string.monday_short));
        days.add(context.getString(R.string.tuesday_short));
        days.add(context.getString(R.string.wednesday_short));
        days.add(context.getString(R.string.thursday_short));
        days.add(context.getString(R.string.friday_short));
        days.add(context.getString(R.string.saturday_short));
        days.add(context.getString(R.string.sunday_short));
        return days;
    }

    private Integer[] defaultBarBackground() {
        return new Integer[]{ R.drawable.parking_graph_bar_bg };
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These lookups run once the layout's children exist, and every later call to setupData
        // depends on them, so setupData cannot be used before inflation finishes.
        photo = findViewById(R.id.iv_bts_content_photo);

        parkingTypeIcon = findViewById(R.id.iv_bts_content_parking_type);
        cashIcon = findViewById(R.id.iv_bts_content_cash);
        typeText = findViewById(R.id.tv_bts_content_type);

        addressText = findViewById(R.id.tv_bts_content_address);

        navigationLayout = findViewById(R.id.ll_bts_content_navigation);
        navigationText = findViewById(R.id.tv_bts_content_navigation);

        openingHoursLayout = findViewById(R.id.ll_bts_content_opening_hours);
        openingHoursTable = findViewById(R.id.tl_opening_hours);

        rateLayout = findViewById(R.id.ll_bts_content_rate);
        rateText = findViewById(R.id.tv_bts_content_rate);

        paymentLayout = findViewById(R.id.ll_bts_content_payment);
        paymentText = findViewById(R.id.tv_bts_content_payment);

        providerLayout = findViewById(R.id.ll_bts_content_provider);
        providerText = findViewById(R.id.tv_bts_content_provider);

        accessibilityText = findViewById(R.id.tv_bts_content_accessories_accessibility);

        poiLayout = findViewById(R.id.ll_bts_content_poi);
        metroIcon = findViewById(R.id.iv_bts_content_metro);
        busIcon = findViewById(R.id.iv_bts_content_bus);
        tramIcon = findViewById(R.id.iv_bts_content_tram);
        trainIcon = findViewById(R.id.iv_bts_content_train);

        graphContainer = findViewById(R.id.ll_container_parking_graph);
        graph = findViewById(R.id.graph_parking);
        // The graph is styled here, before any data arrives, with the bar drawable array from the
        // constructor and a grey colour for the bar titles.
        graph.setGraphBarsBackgroundDrawable(this.barBackgrounds);
        graph.setGraphBarsTitlesColor(ContextCompat.getColor(context, R.color.colorAppGreyLess));
    }

    public void setupData(ParkingLot data) {
        // A null lot leaves every view showing whatever the previous call put there.
        if (data == null) {
            return;
        }

        // The address value is used as an image path. It is prefixed with /v1 and resolved against
        // the backend base URL, and because it begins with a slash it replaces the base's path: a
        // base path of /api/ and an address of /img/1.jpg give /v1/img/1.jpg on the same host.
        if (data.getAddress() != null && data.getAddress().length() > 0) {
            photo.setVisibility(View.VISIBLE);
            try {
                URL baseUrl = new URL(BackendApi.getBaseUrl());
                URL url = new URL(baseUrl, "/v1".concat(data.getAddress()));
                Picasso.with(context).load(url.toString()).into(photo);
            } catch (MalformedURLException e) {
                // A malformed URL is only logged, and the photo view stays visible with whatever
                // image it already held.
                Timber.e(e);
            }
        } else {
            photo.setVisibility(View.GONE);
        }

        // isOpen chooses between the paid and free strings. The trailing space separates the
        // suffix appended below, and it stays at the end of the text when no suffix is added.
        String parkingType = context.getString(data.isOpen() ? R.string.parking_bts_paid : R.string.parking_bts_free) + " ";
        parkingTypeIcon.setVisibility(View.VISIBLE);

        // secondaryName is matched case-insensitively, so OnStreet and ONSTREET both select the
        // on-street icon; any other value, or null, hides the icon and adds no suffix.
        if (data.getSecondaryName() != null && data.getSecondaryName().equalsIgnoreCase("onstreet")) {
            parkingTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.legend_icon_onstreetparking));
            parkingType += context.getString(R.string.parking_on_street_parking);
        } else if (data.getSecondaryName() != null && data.getSecondaryName().equalsIgnoreCase("offstreet")) {
            parkingTypeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.legend_icon_offstreetparking));
            parkingType += context.getString(R.string.parking_off_street_parking);
        } else {
            parkingTypeIcon.setVisibility(View.GONE);
        }

        // The cash icon follows the same isOpen flag as the paid/free text.
        cashIcon.setVisibility(data.isOpen() ? View.VISIBLE : View.GONE);

        typeText.setText(parkingType);

        // The address text view shows the phone value, and is hidden when that value is null or
        // empty.
        if (data.getPhone() != null && !data.getPhone().equals("")) {
            addressText.setVisibility(View.VISIBLE);
            addressText.setText(data.getPhone());
        } else {
            addressText.setVisibility(View.GONE);
        }

        // The listener is replaced on each call so that it captures the current lot.
        navigationLayout.setOnClickListener(view -> showNavigation(data, view));

        if (data.getOpeningHours() != null && !data.getOpeningHours().isEmpty()) {
            openingHoursLayout.setVisibility(View.VISIBLE);

            // Rows from a previous lot are removed first, so repeated calls do not stack tables.
            openingHoursTable.removeAllViews();

            for (ParkingOpeningHours item : data.getOpeningHours()) {
                // One row is added for each day listed in each item, so an item covering five days
                // yields five rows with the same times.
                for (String day : item.getDays()) {
                    TableRow row = (TableRow) activity.getLayoutInflater().inflate(R.layout.layout_opening_hour_item, null);

                    TextView title = row.findViewById(R.id.tv_opening_hours_title);
                    title.setText(ParkingOpeningHours.localizeDay(context, day));

                    SimpleDateFormat timeFormat = ParkingOpeningHours.timeFormat;
                    String timeFrom = timeFormat.format(item.getTime());
                    // The end time is the start plus getDayIndex minutes: a start of 08:00 with
                    // 600 gives 18:00. Because the format keeps only hours and minutes, a span
                    // past midnight wraps, so 22:00 plus 240 reads 02:00.
                    String timeTo = timeFormat.format(new Date(item.getTime().getTime() + item.getDayIndex() * 60 * 1000));
                    // a whole day (1440 minutes) starting at midnight ends at "24:00" instead of "00:00"
                    if (timeFormat.format(item.getTime()).equals("00:00") && item.getDayIndex() == 1440) {
                        timeTo = "24:00";
                    }

                    TextView value = row.findViewById(R.id.tv_opening_hours_value);
                    value.setText(activity.getResources().getString(R.string.parking_bts_opening_hour_day, timeFrom, timeTo));

                    openingHoursTable.addView(row);
                }
            }
        } else {
            openingHoursLayout.setVisibility(View.GONE);
        }

        // The email value feeds the rate row, and the website value below feeds the provider row;
        // each row is hidden when its value is null or empty.
        if (data.getEmail() != null && data.getEmail().length() > 0) {
            rateLayout.setVisibility(View.VISIBLE);
            rateText.setText(data.getEmail());
        } else {
            rateLayout.setVisibility(View.GONE);
        }

        if (data.getPaymentMethods() != null && !data.getPaymentMethods().isEmpty()) {
            paymentLayout.setVisibility(View.VISIBLE);
            // Localized names are separated by a comma only between entries, so two methods give
            // "A, B" with no trailing separator.
            StringBuilder sb = new StringBuilder();
            for (String item : data.getPaymentMethods()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(ParkingLot.localizePaymentMethod(activity, item));
            }
            paymentText.setText(sb.toString());
        } else {
            paymentLayout.setVisibility(View.GONE);
        }

        if (data.getWebsite() != null && data.getWebsite().length() > 0) {
            providerLayout.setVisibility(View.VISIBLE);
            providerText.setText(data.getWebsite());
        } else {
            providerLayout.setVisibility(View.GONE);
        }

        // hasAccessories and hasAccessibility guard the possibly null objects used below: each is
        // true only when its object exists and has at least one flag that adds an entry.
        boolean hasAccessories = false;
        if (data.getAccessories() != null && (data.getAccessories().hasCctv() || data.getAccessories().isCovered())) {
            hasAccessories = true;
        }

        boolean hasAccessibility = false;
        if (data.getAccessibility() != null && (data.getAccessibility().hasDisabledAccess() || !data.getAccessibility().isLpgAllowed())) {
            hasAccessibility = true;
        }

        // Entries are collected in a fixed order: the non-stop string when isCovered is true, then
        // CCTV, covered, no LPG and disabled access. A lot with only CCTV, and with LPG not
        // allowed, shows those two strings joined by a comma.
        List<String> accessibilityItems = new ArrayList<>();

        if (data.isCovered()) {
            accessibilityItems.add(context.getString(R.string.parking_non_stop));
        }
        if (hasAccessories) {
            if (data.getAccessories().hasCctv()) {
                accessibilityItems.add(context.getString(R.string.parking_cctv));
            }
            if (data.getAccessories().isCovered()) {
                accessibilityItems.add(context.getString(R.string.parking_covered));
            }
        }
        if (hasAccessibility) {
            if (!data.getAccessibility().isLpgAllowed()) {
                accessibilityItems.add(context.getString(R.string.parking_no_lpg));
            }
            if (data.getAccessibility().hasDisabledAccess()) {
                accessibilityItems.add(context.getString(R.string.parking_disabled));
            }
        }

        // The text is set even when the view is hidden; an empty list joins to an empty string.
        accessibilityText.setVisibility(accessibilityItems.size() > 0 ? View.VISIBLE : View.GONE);
        accessibilityText.setText(TextUtils.join(", ", accessibilityItems));

        // The transit row appears when at least one of the four flags is set, and each icon is
        // then shown or hidden by its own flag.
        if (data.getPoi() != null && (data.getPoi().hasMetro() || data.getPoi().hasBus() || data.getPoi().hasTram() || data.getPoi().hasTrain())) {
            poiLayout.setVisibility(View.VISIBLE);

            metroIcon.setVisibility(data.getPoi().hasMetro() ? View.VISIBLE : View.GONE);
            busIcon.setVisibility(data.getPoi().hasBus() ? View.VISIBLE : View.GONE);
            tramIcon.setVisibility(data.getPoi().hasTram() ? View.VISIBLE : View.GONE);
            trainIcon.setVisibility(data.getPoi().hasTrain() ? View.VISIBLE : View.GONE);
        } else {
            poiLayout.setVisibility(View.GONE);
        }

        // Missing statistics hide the graph. Otherwise the seven daily values are divided by ten,
        // so 75 becomes 7.5, and graph.hasValues decides whether the graph is shown.
        if (data.getStatistics() == null) {
            graphContainer.setVisibility(View.GONE);
        } else {
            graphContainer.setVisibility(View.VISIBLE);

            // graphValues is reused between calls, so it is cleared before the week is added
            // Monday to Sunday, in line with weekdayLabels.
            graphValues.clear();
            graphValues.add(data.getStatistics().getMonday() / 10f);
            graphValues.add(data.getStatistics().getTuesday() / 10f);
            graphValues.add(data.getStatistics().getWednesday() / 10f);
            graphValues.add(data.getStatistics().getThursday() / 10f);
            graphValues.add(data.getStatistics().getFriday() / 10f);
            graphValues.add(data.getStatistics().getSaturday() / 10f);
            graphValues.add(data.getStatistics().getSunday() / 10f);

            // The container was made visible just above, and it is hidden again when
            // graph.hasValues rejects the values.
            if (graph.hasValues(graphValues)) {
                graphContainer.setVisibility(View.VISIBLE);
                graph.showData(weekdayLabels, graphValues, false);
            } else {
                graphContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With no entrances, the lot's own position is opened as a geo URI labelled with its name:
     * latitude 49.2 and longitude 18.7 give geo:0,0?q=49.2,18.7 followed by the name in
     * parentheses. Otherwise a popup anchored to the navigation text lists the entrances.
     */
    private void showNavigation(ParkingLot parking, View view) {
        if (parking.getEntrances() == null || parking.getEntrances().size() <= 0) {
            String geoUrl = "geo:0,0?q=" + parking.getLatitude() + "," + parking.getLongitude() + " (" + parking.getName() + ")";
            Utils.openLocation(context, geoUrl);
            return;
        }

        PopupMenu popup = new PopupMenu(context, navigationText);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_parking_entrances, popup.getMenu());

        // Each menu item gets the entrance's list index as both its id and its order. Entrances
        // that are null or fail Utils.isValidLocation are skipped without renumbering, so
        // onEntranceSelected can still find an entrance by id. An unnamed entrance gets the
        // generic entry title.
        for (int i = 0; i < parking.getEntrances().size(); i++) {
            Entrance item = parking.getEntrances().get(i);
            if (item != null && Utils.isValidLocation(item.getLatitude(), item.getLongitude())) {
                String title = item.getName() != null && item.getName().length() > 0 ? item.getName() : context.getString(R.string.parking_entry);
                popup.getMenu().add(Menu.NONE, i, i, title);
            }
        }

        popup.setOnMenuItemClickListener(item -> onEntranceSelected(parking, item));
        popup.show();
    }

    /**
     * The entrance is found by the menu item id, which equals its list index, and is opened.
     * Returning true marks the click as handled.
     */
    private boolean onEntranceSelected(ParkingLot parking, MenuItem item) {
        int index = item.getItemId();
        // The bounds and null check keep an id outside the list, or a null entry, from being
        // opened; the click is still reported as handled.
        if (index >= 0 && index < parking.getEntrances().size() && parking.getEntrances().get(index) != null) {
            Entrance entity = parking.getEntrances().get(index);
            // The geo label is the menu title, which is either the entrance name or the generic
            // entry string.
            String geoUrl = "geo:0,0?q=" + entity.getLatitude() + "," + entity.getLongitude() + " (" + item.getTitle() + ")";
            Utils.openLocation(context, geoUrl);
        }
        return true;
    }
}

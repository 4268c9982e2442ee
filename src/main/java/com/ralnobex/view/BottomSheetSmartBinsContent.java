/*
 * Renders a smart bin station's detail area: one fill-level row for each bin with valid
 * measurements and one line chart for each bin with history. setupData clears both containers,
 * walks the station's sorted bins and delegates to addVolume and addChart. Those inflate a row
 * layout, fill it and append it to the matching container. Afterwards each container is shown only
 * if it received children, and a no-information text appears when both are empty. The inflater
 * comes from the hosting BaseActivity.
 */
package com.ralnobex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Bin;
import com.ralnobex.model.BinHistory;
import com.ralnobex.model.SmartBin;
import com.ralnobex.utils.FontCache;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class BottomSheetSmartBinsContent extends LinearLayout {

    private Context context;
    /**
     * Taken from the activity in the constructor. Rows are inflated with the container as parent
     * for layout params but are not attached until addView.
     */
    private LayoutInflater layoutInflater;

    private LinearLayout volumesContainer;
    private LinearLayout chartsContainer;
    private TextView noInformationText;

    public BottomSheetSmartBinsContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetSmartBinsContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        // The cast throws ClassCastException for any context that is not a BaseActivity.
        BaseActivity baseActivity = (BaseActivity) context;
        layoutInflater = baseActivity.getLayoutInflater();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        volumesContainer = findViewById(R.id.ll_bts_content_smart_bin_volumes);
        chartsContainer = findViewById(R.id.ll_bts_content_smart_bin_charts);
        noInformationText = findViewById(R.id.tv_bts_content_smart_bin_no_information);
    }

    public void setupData(SmartBin smartBin) {
        // Clearing first keeps repeated calls from stacking rows left over from earlier stations.
        volumesContainer.removeAllViews();
        chartsContainer.removeAllViews();

        if (smartBin != null && smartBin.getSortedBins() != null) {
            for (Bin bin : smartBin.getSortedBins()) {
                if (bin.hasValidMeasurements()) {
                    addVolume(bin.getFillPercent(), bin.getCapacity(), bin.getIconRes(), bin.getTitleRes());
                }
                if (bin.hasHistory()) {
                    addChart(bin.getHistory(), bin.getHistoryTitleRes(), bin.getColorRes());
                }
            }
        }

        // Visibility depends only on what was added. A null station, or bins with neither
        // measurements nor history, end with both containers hidden and the no-information text
        // visible.
        volumesContainer.setVisibility(volumesContainer.getChildCount() != 0 ? VISIBLE : GONE);
        chartsContainer.setVisibility(chartsContainer.getChildCount() != 0 ? VISIBLE : GONE);
        noInformationText.setVisibility((volumesContainer.getVisibility() == GONE && chartsContainer.getVisibility() == GONE) ? VISIBLE : GONE);
    }

    /**
     * Draws one non-interactive cubic line of fill percentages over days. Values are grouped by
     * start of day in a TreeMap, so days come out in ascending order, and each day gets one x slot
     * labelled "d. M.". The viewport is fixed from -5 to 110, which leaves margins around the
     * 0–100 range.
     */
    private void addChart(List<BinHistory> binHistories, int historyTitleRes, int fillColorRes) {
        LinearLayout chartContainer = (LinearLayout) layoutInflater.inflate(R.layout.layout_smart_bin_chart, chartsContainer, false);

        TextView titleText = chartContainer.findViewById(R.id.tv_smart_bin_chart_title);
        LineChartView chartView = chartContainer.findViewById(R.id.lch_smart_bin_chart);

        titleText.setText(context.getString(historyTitleRes));
        chartView.setInteractive(false);

        List<AxisValue> yAxisValues = new ArrayList<>();
        List<AxisValue> xAxisValues = new ArrayList<>();
        List<PointValue> yAxisPoints = new ArrayList<>();

        int axesColor = ContextCompat.getColor(context, R.color.colorAppManatee);
        Typeface typeface = FontCache.getTypeface("fonts/ProximaNova-Regular.otf", context);
        TreeMap<Long, List<Integer>> groupedValues = new TreeMap<>();

        // The y axis always carries fixed labels at 0, 50 and 100, whatever the data.
        AxisValue fivePoint = new AxisValue(0);
        fivePoint.setLabel("0 %");
        yAxisValues.add(fivePoint);

        AxisValue tenPoint = new AxisValue(50);
        tenPoint.setLabel("50 %");
        yAxisValues.add(tenPoint);

        AxisValue fifteenPoint = new AxisValue(100);
        fifteenPoint.setLabel("100 %");
        yAxisValues.add(fifteenPoint);

        for (BinHistory binHistory : binHistories) {
            // Integer.MIN_VALUE marks a missing value. Such entries, and entries without a date,
            // are skipped. The rest are grouped by the long from getDate().withTimeAtStartOfDay().getMillis(), and entries
            // with the same key share one x slot. If every entry is skipped, the chart is still
            // added, but with no points.
            if (binHistory.getValue() != Integer.MIN_VALUE && binHistory.getDate() != null) {
                long resetHistoryDate = binHistory.getDate().withTimeAtStartOfDay().getMillis();
                List<Integer> groupedHistories = groupedValues.get(resetHistoryDate);
                if (groupedHistories == null) {
                    groupedHistories = new ArrayList<>();
                }
                groupedHistories.add(binHistory.getValue());
                groupedValues.put(resetHistoryDate, groupedHistories);
            }
        }

        // i counts the slots filled so far, so xAxisValues.add(i, c) always appends at the end.
        int i = 0;
        for (Long date : groupedValues.keySet()) {
            List<Integer> groupedHistories = groupedValues.get(date);
            if (groupedHistories != null) {
                AxisValue c = new AxisValue(i);
                c.setLabel(Utils.formatTimestamp(date, "d. M."));
                xAxisValues.add(i, c);

                // Several values from one day are spread evenly inside its slot, in arrival order.
                // Three values at slot 2 land at x 2, 2.333 and 2.667, before the next day at 3.
                for (int j = 0; j < groupedHistories.size(); j++) {
                    yAxisPoints.add(new PointValue(i + ((float) j / groupedHistories.size()), groupedHistories.get(j)));
                }
                // Points are not drawn, so a last day with a single value gets a second point half
                // a slot later. With one day and value 40, the line runs from (0, 40) to (0.5, 40)
                // instead of being a lone invisible point.
                if (i == groupedValues.size() - 1 && groupedHistories.size() == 1) {
                    yAxisPoints.add(new PointValue(i + 0.5f, groupedHistories.get(0)));
                }
                i++;
            }
        }

        Line dataSet = new Line(yAxisPoints);
        dataSet.setColor(ContextCompat.getColor(context, fillColorRes));
        dataSet.setFilled(false);
        dataSet.setHasLines(true);
        dataSet.setHasPoints(false);
        dataSet.setCubic(true);

        List<Line> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        LineChartData data = new LineChartData();
        data.setLines(dataSets);

        Axis axisX = new Axis();
        axisX.setValues(xAxisValues);
        axisX.setTextColor(axesColor);
        axisX.setLineColor(ContextCompat.getColor(context, R.color.colorAppLightGrey));
        axisX.setTypeface(typeface);

        Axis axisY = new Axis();
        axisY.setValues(yAxisValues);
        axisY.setHasLines(false);
        axisY.setTextColor(axesColor);
        axisY.setMaxLabelChars(5);
        axisY.setTypeface(typeface);

        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);

        chartView.setLineChartData(data);

        // Starts from the maximum viewport the chart computed for the data, so the x range is
        // kept. Only the vertical bounds are overridden, and the result is applied as both the
        // maximum and the current viewport.
        Viewport viewport = new Viewport(chartView.getMaximumViewport());
        viewport.bottom = -5;
        viewport.top = 110;
        chartView.setMaximumViewport(viewport);
        chartView.setCurrentViewport(viewport);

        chartsContainer.addView(chartContainer);
    }

    /**
     * percentage drives the label text, the progress value and the bar color; image and label are
     * resource ids.
     */
    private void addVolume(int percentage, int capacity, int image, int label) {
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.layout_smart_bin_volume, volumesContainer, false);
        ImageView iconView = layout.findViewById(R.id.iv_smart_bin_type);
        TextView titleView = layout.findViewById(R.id.tv_smart_bin_type);
        TextView percentageView = layout.findViewById(R.id.tv_smart_bin_level);
        ProgressBar progressBar = layout.findViewById(R.id.pg_smart_bin);
        TextView capacityView = layout.findViewById(R.id.tv_smart_bin_volume);

        //alter progress bar color when bin level reaches 90 %
        int progressBarColor;
        // The threshold is inclusive at 90: 89 draws black and 90 draws red.
        if (percentage < 90) {
            progressBarColor = Color.BLACK;
        }
        else {
            progressBarColor = Color.RED;
        }
        setProgressColor(progressBar, progressBarColor);

        iconView.setImageDrawable(ContextCompat.getDrawable(context, image));
        titleView.setText(context.getString(label));
        percentageView.setText(context.getString(R.string.smart_bin_level_hint, percentage));
        progressBar.setProgress(percentage);
        capacityView.setText(context.getString(R.string.smart_bin_volume_hint, capacity));

        volumesContainer.addView(layout);
    }

    /**
     * SRC_IN tints the progress drawable's drawn pixels with the given color value. The null
     * checks skip tinting when the bar or its drawable is absent.
     */
    private void setProgressColor(ProgressBar progressBar, int colorId) {
        if (progressBar != null &&
            progressBar.getProgressDrawable() != null
        ) {
            progressBar.getProgressDrawable().setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

}

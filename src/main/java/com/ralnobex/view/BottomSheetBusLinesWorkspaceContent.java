/*
 * Bottom sheet body that shows every line of a BusLinesObject as a tappable oval in a TableLayout,
 * packing as many per row as the table's inner width allows. Each oval's ring is black for the
 * line whose name matches the current one and white otherwise. Its fill color comes from the getId
 * value read as seconds and bucketed by minutes. A tap passes the oval's BusLine, kept as its tag,
 * to the registered callback. The oval footprint is fixed in onFinishInflate, but the row width is
 * read when populateOvals runs.
 */
package com.ralnobex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.BusLinesObject;
import com.ralnobex.zilina.R;

public class BottomSheetBusLinesWorkspaceContent extends RelativeLayout {
    private Context context;
    private BaseActivity activity;

    private LayoutInflater layoutInflater;

    private IBottomSheetCallbacks callbacks;

    private TableLayout ovalsTable;

    private int rowWidth;
    private int ovalSize;

    public BottomSheetBusLinesWorkspaceContent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetBusLinesWorkspaceContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        activity = (BaseActivity) context;
        layoutInflater = activity.getInflater();
    }

    /**
     * Integer division drops the seconds, so 659 → 10 min → white and 660 → 11 min → yellow. The
     * buckets are: up to 10 white, 11–25 yellow, 26–45 orange, above 45 red. Negative values fall
     * into white.
     */
    private int colorForDelay(int lineDelay) {
        int colorResource;

        // Get the delay in minutes
        lineDelay = lineDelay / 60;

        if (lineDelay <= 10) {
            colorResource = R.color.colorAppWhite;
        } else if (lineDelay <= 25) {
            colorResource = R.color.colorAppBusLinesYellow;
        } else if (lineDelay <= 45) {
            colorResource = R.color.colorAppBusLinesOrange;
        } else {
            colorResource = R.color.colorAppBusLinesRed;
        }

        return ContextCompat.getColor(context, colorResource);
    }

    public void populateOvals(BusLinesObject busLinesObject, BusLine busLine) {
        if (busLinesObject != null) {
            // This reads the table's current width, which is 0 before the table has been laid out.
            rowWidth = ovalsTable.getWidth() - ovalsTable.getPaddingStart() - ovalsTable.getPaddingEnd();

            if (busLinesObject.getLines() != null && busLinesObject.getLines().size() > 0) {
                // Old rows are removed only when the new list is non-empty. A null or empty list
                // leaves the previous ovals in place.
                ovalsTable.removeAllViews();
                TableRow currentRow = new TableRow(context);
                currentRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                currentRow.setGravity(Gravity.CENTER);

                // For example, a 1000 px row and 120 px ovals give 8 columns, so 20 lines make
                // rows of 8, 8 and 4. If this is 0, the counter never equals it after
                // incrementing, so every oval lands in one row added after the last item.
                int columnsNumber = rowWidth / ovalSize;
                int currentColumn = 0;

                for (int i = 0; i < busLinesObject.getLines().size(); i++) {
                    final BusLine busLineIt = busLinesObject.getLines().get(i);

                    currentColumn++;

                    int fgColor = colorForDelay(busLineIt.getId());

                    // With a null parent, the oval XML's root layout attributes are not applied.
                    // The TableRow supplies its own default params when the oval is added.
                    RelativeLayout oval = (RelativeLayout) layoutInflater.inflate(R.layout.layout_bts_worskapce_bus_lines_oval, null);
                    TextView name = oval.findViewById(R.id.tv_bts_bus_lines_workspace_oval_number);
                    ImageView bg = oval.findViewById(R.id.iv_bts_bus_lines_workspace_oval_bg);
                    ImageView fg = oval.findViewById(R.id.iv_bts_bus_lines_workspace_oval_fg);

                    name.setText(busLineIt.getName());

                    // busLine must be non-null and every line name non-null, since equals is
                    // called on them.
                    bg.getBackground().setColorFilter(busLineIt.getName().equals(busLine.getName()) ? Color.BLACK : Color.WHITE, PorterDuff.Mode.SRC_IN);
                    fg.getBackground().setColorFilter(fgColor, PorterDuff.Mode.SRC_IN);

                    oval.setTag(busLineIt);
                    
                    // The BusLine is taken from the tag at tap time. setupCallbacks must have been
                    // called before the first tap.
                    oval.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callbacks.onLineSelected((BusLine) v.getTag());
                        }
                    });

                    currentRow.addView(oval);

                    // A full row is committed and a fresh one started. The else branch commits the
                    // partly filled last row. When the last item exactly fills a row, the first
                    // branch commits it and the new empty row is never added.
                    if (currentColumn == columnsNumber) {
                        ovalsTable.addView(currentRow);
                        currentRow = new TableRow(context);
                        currentRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        currentRow.setGravity(Gravity.CENTER);
                        currentColumn = 0;
                    } else if (i == busLinesObject.getLines().size() - 1) {
                        ovalsTable.addView(currentRow);
                    }
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ovalsTable = findViewById(R.id.tl_ovals);

        // The footprint is the oval background side plus a small padding on each side, truncated
        // to whole pixels.
        ovalSize = (int) (getResources().getDimension(R.dimen.bts_bus_lines_oval_side_bg) + getResources().getDimension(R.dimen.padding_smaller)*2);

    }

    public void setupCallbacks(IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public interface IBottomSheetCallbacks {
        void onLineSelected(BusLine busLine);
    }
}

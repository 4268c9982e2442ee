/*
 * Header of the bus-lines workspace sheet. It switches between a "line <name>" title and a generic
 * lines title, depending on the owning BusLinesWorkspaceActivity's sheet id and sheet state. The
 * context must be that activity for the cast to succeed.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.BusLinesWorkspaceActivity;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.model.BusLine;
import com.ralnobex.zilina.R;

public class BottomSheetBusLinesWorkspaceHeader extends LinearLayout {
    private Context context;
    private BusLinesWorkspaceActivity activity;

    private String title;
    private TextView titleView;

    public BottomSheetBusLinesWorkspaceHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetBusLinesWorkspaceHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        activity = (BusLinesWorkspaceActivity) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = findViewById(R.id.tv_bts_header_bus_line_workspace_name);
    }

    /**
     * true shows the generic lines text. false shows the title last built by setupData, which is
     * null before the first such call.
     */
    public void setHeaderTextJustLinesTitle(boolean justLinesTitle) {
        titleView.setText(justLinesTitle ? activity.getString(R.string.bus_lines_lines) : title);
    }

    public void setupData(BusLine busLine) {
        if (busLine != null) {
            // The title is rebuilt only for a non-empty name. Otherwise the header keeps its
            // previous text.
            if (busLine.getName() != null && busLine.getName().length() > 0) {
                title = context.getString(R.string.bus_lines_line) + " " + busLine.getName();

                // The specific title shows when the sheet id is not 100, or when the sheet is
                // collapsed. Sheet 100 in any other state gets the generic title.
                if (title.length() > 0 && (activity.getSheetId() != 100 || activity.getSheetState() == WorkspaceActivity.BOTTOM_SHEET_COLLAPSED)) {
                    if (title.length() > 0) {
                        setHeaderTextJustLinesTitle(false);
                    }
                } else {
                    setHeaderTextJustLinesTitle(true);
                }
            }
        }
    }
}

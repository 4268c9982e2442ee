/*
 * Shows a stop's name and the short names of its routes as oval badges in a grid, and forwards
 * close-button taps to a callback supplied by the caller. Views are bound in onFinishInflate, so
 * setupCallbacks and setupData must follow inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Stop;
import com.ralnobex.model.VehicleRoute;
import com.ralnobex.zilina.R;

public class BottomSheetStopHeader extends LinearLayout {

    public interface IBottomSheetCallbacks {
        void onClose();
    }

    private Context context;
    private IBottomSheetCallbacks callbacks;


    private TextView stopName;
    /**
     * Rebuilt from scratch on every setupData call that has a stop.
     */
    private AutoGridLayout routesGrid;
    private LinearLayout closeButton;

    public BottomSheetStopHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetStopHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        BaseActivity baseActivity = (BaseActivity) context;
    }

    /**
     * Reads the callbacks field at tap time. It is registered only for a non-null callback.
     */
    private void onCloseClicked(View v) {
        callbacks.onClose();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        stopName = findViewById(R.id.tv_bts_header_stop_name);
        routesGrid = findViewById(R.id.gl_bts_header_stops);
        closeButton = findViewById(R.id.ll_bts_header_stop_close);
    }

    public void setupCallbacks(IBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;

        if (callbacks != null) {
            closeButton.setOnClickListener(v -> onCloseClicked(v));
        }
    }

    /**
     * With a null stop, the name falls back to the not-available string and the grid is hidden,
     * keeping its old badges until the next stop clears them.
     */
    public void setupData(Stop stop) {
        if (stop != null) {
            stopName.setText(stop.getName());

            routesGrid.setVisibility(VISIBLE);
            routesGrid.removeAllViews();
            LayoutInflater layoutInflater = LayoutInflater.from(routesGrid.getContext());
            // getRoutes() is iterated directly, so a stop passed here needs a non-null route list.
            // Routes whose short name is null or empty get no badge.
            for (VehicleRoute route : stop.getRoutes()) {
                if (!TextUtils.isEmpty(route.getShortName())) {
                    LinearLayout vehicleRouteLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_vehicle_name_oval, routesGrid, false);
                    TextView vehicleRouteName = vehicleRouteLayout.findViewById(R.id.tv_vehicle_name);
                    vehicleRouteName.setText(route.getShortName());
                    routesGrid.addView(vehicleRouteLayout);
                }
            }
        }
        else {
            stopName.setText(context.getString(R.string.string_na));
            routesGrid.setVisibility(GONE);
        }
    }

}

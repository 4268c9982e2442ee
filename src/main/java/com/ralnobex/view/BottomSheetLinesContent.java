/*
 * Builds a grid of line-number buttons for the given vehicles, grouped by vehicle type, and tracks
 * which lines the user has picked. setupData groups route short names by type, inflates one
 * AutoGridLayout per non-empty type and wires its clicks. selectAllLines and toggleLine change the
 * shared selectedLines set and pass it to the registered ILinesBottomSheetCallbacks.
 */
package com.ralnobex.view;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnobex.listeners.ILinesBottomSheetCallbacks;
import com.ralnobex.model.Vehicle;
import com.ralnobex.zilina.R;

import timber.log.Timber;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

public class BottomSheetLinesContent extends LinearLayout {

    private LinearLayout linesContainer;

    private ILinesBottomSheetCallbacks callbacks;

    /**
     * Sorted, duplicate-free set of picked line numbers; it survives setupData rebuilds so the
     * dimming can be reapplied, and this same instance is handed to the callbacks.
     */
    private TreeSet<Integer> selectedLines = new TreeSet<>();

    public BottomSheetLinesContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLinesContent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        linesContainer = this.findViewById(R.id.ll_bts_lines_content);
    }

    public void setupData(List<Vehicle> vehicles) {
        // A null or empty list also clears the selection, so an empty refresh forgets the user's
        // picks.
        if (vehicles == null || vehicles.isEmpty()) {
            linesContainer.removeAllViews();
            linesContainer.setVisibility(View.GONE);
            selectedLines.clear();
        } else {
            linesContainer.removeAllViews();
            linesContainer.setVisibility(View.VISIBLE);

            // A LinkedHashMap iterates in insertion order, so inserting the known types first
            // fixes the display order; addVehicleLine appends any other type after them.
            LinkedHashMap<String, TreeSet<Integer>> vehiclesByType = new LinkedHashMap<>();

            // for keeping the order
            vehiclesByType.put("Bus", new TreeSet<>());
            vehiclesByType.put("CableCar", new TreeSet<>());
            vehiclesByType.put("Ferry", new TreeSet<>());
            vehiclesByType.put("Funicular", new TreeSet<>());
            vehiclesByType.put("Gondola", new TreeSet<>());
            vehiclesByType.put("Rail", new TreeSet<>());
            vehiclesByType.put("Tram", new TreeSet<>());
            vehiclesByType.put("Subway", new TreeSet<>());

            for (Vehicle mVehicle : vehicles) {
                // Vehicles without a type, a route or a route short name are left out.
                if (mVehicle.getVehicleType() != null && mVehicle.getRoute() != null && !TextUtils.isEmpty(mVehicle.getRoute().getShortName())) {
                    addVehicleLine(vehiclesByType, mVehicle, mVehicle.getVehicleType());
                }
            }

            LayoutInflater inflater = LayoutInflater.from(linesContainer.getContext());
            AutoGridLayout currentLayout;
            RelativeLayout vehicleTypeOval = null;

            for (String vehicleTypeStr : vehiclesByType.keySet()) {
                TreeSet<Integer> lines = vehiclesByType.get(vehicleTypeStr);

                // A type with no numeric lines gets no grid.
                if (lines == null || lines.isEmpty()) {
                    continue;
                }

                currentLayout = (AutoGridLayout) inflater.inflate(R.layout.layout_vehicle_lines, linesContainer, false);

                vehicleTypeOval = (RelativeLayout) inflater.inflate(R.layout.layout_vehicle_type_oval, currentLayout, false);
                ((ImageView) vehicleTypeOval.findViewById(R.id.iv_vehicle_type)).setImageDrawable(vehicleTypeIcon(vehicleTypeStr));
                // Tapping the type icon replaces the whole selection with every line of that type.
                vehicleTypeOval.setOnClickListener(view -> selectAllLines(lines, view));

                currentLayout.addView(vehicleTypeOval);

                for (final Integer line : lines) {
                    LinearLayout vehicleOval = (LinearLayout) inflater.inflate(R.layout.layout_vehicle_name_oval, currentLayout, false);

                    ImageView vehicleOvalBackground = vehicleOval.findViewById(R.id.iv_vehicle_name_oval_bg);
                    TextView vehicleName = vehicleOval.findViewById(R.id.tv_vehicle_name);

                    vehicleName.setText(String.valueOf(line));
                    // Selected lines are drawn at 40% opacity; the opacity is set only here, so a
                    // click changes it only after the next setupData.
                    float alpha = selectedLines.contains(line) ? 0.4f : 1;
                    vehicleOvalBackground.setAlpha(alpha);
                    vehicleOval.findViewById(R.id.fl_vehicle_oval).setOnClickListener(view -> toggleLine(line, view));

                    currentLayout.addView(vehicleOval);
                }

                linesContainer.addView(currentLayout);
            }
        }
    }

    /**
     * Parses the route short name as an integer into the set for the type, creating the set for a
     * type not yet in the map. A name that is not a plain integer throws NumberFormatException,
     * which is logged, and that vehicle is skipped. Several vehicles on route "12" give the single
     * entry 12.
     */
    private void addVehicleLine(LinkedHashMap<String, TreeSet<Integer>> vehiclesMap, Vehicle mVehicle, String vehicleType) {
        TreeSet<Integer> lines = vehiclesMap.get(vehicleType);

        if (lines == null) {
            lines = new TreeSet<>();
        }

        try {
            lines.add(Integer.valueOf(mVehicle.getRoute().getShortName()));
        } catch (NumberFormatException e) {
            Timber.e(e);
        }

        vehiclesMap.put(vehicleType, lines);
    }

    /**
     * Returns null when Vehicle.markerForType reports -1, and the icon view is then left empty.
     */
    private VectorDrawableCompat vehicleTypeIcon(String type) {
        int resource = Vehicle.markerForType(type);

        if (resource != -1) {
            return VectorDrawableCompat.create(getResources(), resource, null);
        }

        return null;
    }

    private void selectAllLines(TreeSet lines, View view) {
        selectedLines.clear();
        selectedLines.addAll(lines);

        if (callbacks != null) {
            callbacks.onLinesSelected(selectedLines);
        }
    }

    private void toggleLine(Integer line, View view) {
        if (selectedLines.contains(line)) {
            selectedLines.remove(line);
        } else {
            selectedLines.add(line);
        }

        if (callbacks != null) {
            callbacks.onLinesSelected(selectedLines);
        }
    }

    public void setOnLinesSelectedListener(ILinesBottomSheetCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Empties the set without notifying the callbacks or redrawing.
     */
    public void clearSelection() {
        selectedLines.clear();
    }
}

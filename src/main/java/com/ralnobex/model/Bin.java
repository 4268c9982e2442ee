/*
 * Describes one waste bin: its type string, capacity, fill value and an optional list of history
 * points, with lookups that turn the type into display resources. The four type switches match the
 * same case-sensitive names but fall back differently: unknown types get a black color, an unknown
 * title or history title, and the residual icon. hasValidMeasurements treats Integer.MIN_VALUE in
 * either number as missing, and hasHistory guards getHistory, which may return null.
 */
package com.ralnobex.model;

import com.ralnobex.zilina.R;

import java.util.List;

public class Bin {
    /**
     * History points; a null list and an empty list both make hasHistory return false.
     */
    private List<BinHistory> history;
    private String type;
    private int capacity;
    /**
     * Fill value; Integer.MIN_VALUE marks it as missing, as it does for capacity.
     */
    private int fillPercent;

    public boolean hasHistory() {
        return (this.history != null) && !this.history.isEmpty();
    }

    /**
     * True only when neither number holds the Integer.MIN_VALUE marker; for example capacity 240
     * with fill Integer.MIN_VALUE gives false, and capacity 240 with fill 0 gives true.
     */
    public boolean hasValidMeasurements() {
        return (fillPercent != Integer.MIN_VALUE) && (capacity != Integer.MIN_VALUE);
    }

    /**
     * A null type makes this switch throw NullPointerException, as in the other type switches, and
     * matching is exact, so "paper" does not match "Paper".
     */
    public int getColorRes() {
        switch (type) {
            case "Paper":
                return R.color.colorWastePaper;
            case "Plastic":
                return R.color.colorWastePlastic;
            case "Metal":
                return R.color.colorWasteMetal;
            case "Organic":
                return R.color.colorWasteOrganic;
            case "ColorGlass":
                return R.color.colorWasteColorGlass;
            // The three glass variants each get their own color here, unlike the icon lookup
            // below.
            case "WhiteGlass":
                return R.color.colorWasteWhiteGlass;
            case "Glass":
                return R.color.colorWasteGlass;
            case "Electronic":
                return R.color.colorWasteElectronic;
            case "Cardboard":
                return R.color.colorWasteCardboard;
            case "Residual":
                return R.color.colorWasteResidual;
            // Any unmatched type falls back to the app's black color rather than failing.
            default:
                return R.color.colorAppBlack;
        }
    }

    /**
     * Picks the history heading for the type; unmatched names get the unknown-history title
     * instead of an exception.
     */
    public int getHistoryTitleRes() {
        switch (type) {
            case "Paper":
                return R.string.smart_bin_history_paper_title;
            case "Plastic":
                return R.string.smart_bin_history_plastic_title;
            case "Metal":
                return R.string.smart_bin_history_metal_title;
            case "Organic":
                return R.string.smart_bin_history_organic_title;
            case "WhiteGlass":
                return R.string.smart_bin_history_white_glass_title;
            case "ColorGlass":
                return R.string.smart_bin_history_color_glass_title;
            case "Glass":
                return R.string.smart_bin_history_glass_title;
            case "Electronic":
                return R.string.smart_bin_history_electronic_title;
            case "Cardboard":
                return R.string.smart_bin_history_cardboard_title;
            case "Residual":
                return R.string.smart_bin_history_residual_title;
            default:
                return R.string.smart_bin_history_unknown_title;
        }
    }

    public List<BinHistory> getHistory() {
        return this.history;
    }

    /**
     * WhiteGlass and Glass share the white glass icon, and Residual shares its icon with every
     * unmatched type, so no separate unknown icon exists.
     */
    public int getIconRes() {
        switch (type) {
            case "Paper":
                return R.drawable.ic_bin_paper;
            case "Plastic":
                return R.drawable.ic_bin_plastic;
            case "Metal":
                return R.drawable.ic_bin_metal;
            case "Organic":
                return R.drawable.ic_bin_organic;
            case "WhiteGlass":
            case "Glass":
                return R.drawable.ic_bin_glas_white;
            case "ColorGlass":
                return R.drawable.ic_bin_glas_color;
            case "Electronic":
                return R.drawable.ic_bin_electronic;
            case "Cardboard":
                return R.drawable.ic_bin_cardboard;
            case "Residual":
            default:
                return R.drawable.ic_bin_residual;
        }
    }

    /**
     * May return Integer.MIN_VALUE when no reading exists; check hasValidMeasurements before using
     * it.
     */
    public int getFillPercent() {
        return this.fillPercent;
    }

    /**
     * Short title for the type, falling back to the unknown title for unmatched names.
     */
    public int getTitleRes() {
        switch (type) {
            case "Paper":
                return R.string.smart_bin_paper_title;
            case "Plastic":
                return R.string.smart_bin_plastic_title;
            case "Metal":
                return R.string.smart_bin_metal_title;
            case "Organic":
                return R.string.smart_bin_organic_title;
            case "WhiteGlass":
                return R.string.smart_bin_white_glass_title;
            case "ColorGlass":
                return R.string.smart_bin_color_glass_title;
            case "Glass":
                return R.string.smart_bin_glass_title;
            case "Electronic":
                return R.string.smart_bin_electronic_title;
            case "Cardboard":
                return R.string.smart_bin_cardboard_title;
            case "Residual":
                return R.string.smart_bin_residual_title;
            default:
                return R.string.smart_bin_unknown_title;
        }
    }

    public String getType() {
        return this.type;
    }

    public int getCapacity() {
        return this.capacity;
    }
}

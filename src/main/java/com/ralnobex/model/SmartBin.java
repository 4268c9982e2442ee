/*
 * Describes a smart bin site with a name, location text, points and its bins. The coordinates come
 * from the first point. getSortedBins returns the bins grouped by waste type in a fixed order,
 * building that list once and caching it in sortedBins.
 */
package com.ralnobex.model;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SmartBin {
    private String name;
    private List<Point> points;
    private String location;
    private List<Bin> bins;
    private List<Bin> sortedBins;

    public String getName() {
        return name;
    }

    /**
     * Uses only the first point. With null or empty points it returns Double.MIN_VALUE, the
     * smallest positive double, not zero; getLongitude follows the same rule.
     */
    public double getLatitude() {
        if (points != null && !points.isEmpty()) {
            return points.get(0).getLatitude();
        } else {
            return Double.MIN_VALUE;
        }
    }

    public double getLongitude() {
        if (points != null && !points.isEmpty()) {
            return points.get(0).getLongitude();
        } else {
            return Double.MIN_VALUE;
        }
    }

    public String getLocation() {
        return location;
    }

    public List<Bin> getSortedBins() {

        // Once the sorted list has been built, it is returned directly. When bins is null and
        // nothing is cached, the method returns null.
        if (bins == null || sortedBins != null) {
            return sortedBins;
        }

        sortedBins = new ArrayList<>();

        List<Bin> typeInvalidBins = new ArrayList<>();
        // TreeMap iterates its keys in ascending order, so the groups come out from 0 (Residual)
        // to 8 (Organic). Within a group, bins keep their original order.
        TreeMap<Integer, List<Bin>> binsByTypeMap = new TreeMap<>();

        for (Bin bin : bins) {
            int typeOrder = -1;

            switch (bin.getType()) {
                case "Residual":
                    typeOrder = 0;
                    break;
                case "Plastic":
                    typeOrder = 1;
                    break;
                case "Paper":
                    typeOrder = 2;
                    break;
                case "Glass":
                    typeOrder = 3;
                    break;
                case "ColorGlass":
                    typeOrder = 4;
                    break;
                case "WhiteGlass":
                    typeOrder = 5;
                    break;
                case "Electronic":
                    typeOrder = 6;
                    break;
                case "Metal":
                    typeOrder = 7;
                    break;
                case "Organic":
                    typeOrder = 8;
                    break;
                default:
                    break;
            }

            // Types outside the switch, including different spelling or case, are held back here
            // and appended after all known types.
            if (typeOrder == -1) {
                typeInvalidBins.add(bin);

            } else {
                List<Bin> mapListTmp = binsByTypeMap.get(typeOrder);
                if (mapListTmp == null) {
                    mapListTmp = new ArrayList<>();
                }
                mapListTmp.add(bin);
                binsByTypeMap.put(typeOrder, mapListTmp);
            }
        }

        for (Integer typeOrderKey : binsByTypeMap.keySet()) {
            List<Bin> mapListTmp = binsByTypeMap.get(typeOrderKey);
            if (mapListTmp != null) {
                sortedBins.addAll(mapListTmp);
            }
        }

        // Example: types Glass, Foo, Residual, Plastic, Residual come out as Residual, Residual,
        // Plastic, Glass, Foo.
        sortedBins.addAll(typeInvalidBins);

        return sortedBins;
    }
}

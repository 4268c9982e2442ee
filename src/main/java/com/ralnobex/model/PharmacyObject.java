/*
 * Wraps the list of pharmacies; getPharmacies returns null until the field is assigned.
 */
package com.ralnobex.model;

import java.util.List;

public class PharmacyObject {

    private List<Pharmacy> pharmacies = null;

    public List<Pharmacy> getPharmacies() {
        return pharmacies;
    }
}

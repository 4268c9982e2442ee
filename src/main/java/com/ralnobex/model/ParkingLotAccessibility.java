package com.ralnobex.model;

/**
 * Flags for a parking lot's accessibility: wheelchair access, elevator, disabled access, and
 * whether LPG vehicles may enter. Each flag is false unless set.
 */
public class ParkingLotAccessibility {

    private boolean wheelchairAccessible;
    private boolean hasElevator;
    private boolean disabledAccess;
    private boolean lpgAllowed;

    public boolean isWheelchairAccessible() {
        return wheelchairAccessible;
    }

    public boolean hasElevator() {
        return hasElevator;
    }

    public boolean hasDisabledAccess() {
        return disabledAccess;
    }

    public boolean isLpgAllowed() {
        return lpgAllowed;
    }
}

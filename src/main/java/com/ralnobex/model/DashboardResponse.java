/*
 * Pairs a dashboard with a success flag, both fixed at construction; the dashboard may be null.
 */
package com.ralnobex.model;

public class DashboardResponse {
    private Dashboard dashboard;
    private boolean success;

    public DashboardResponse(Dashboard dashboard, boolean success) {
        this.dashboard = dashboard;
        this.success = success;
    }

    public Dashboard getDashboard() {
        return dashboard;
    }

    public boolean isSuccess() {
        return success;
    }
}

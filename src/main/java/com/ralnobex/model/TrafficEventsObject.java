/*
 * Groups the three parts of a traffic events result: traffic information, closures and roadworks.
 * They are passed in through the constructor and exposed read-only. Any part may be null, so
 * isComplete is true only when all three are present.
 */
package com.ralnobex.model;

public class TrafficEventsObject {
    private TrafficInformationObject trafficInformation;
    private ClosuresObject closures;
    private RoadworksObject roadworks;

    public TrafficEventsObject(TrafficInformationObject trafficInformation, ClosuresObject closures, RoadworksObject roadworks) {
        this.trafficInformation = trafficInformation;
        this.closures = closures;
        this.roadworks = roadworks;
    }

    public boolean isComplete() {
        return trafficInformation != null && closures != null && roadworks != null;
    }

    public ClosuresObject getClosures() {
        return closures;
    }

    public RoadworksObject getRoadworks() {
        return roadworks;
    }

    public TrafficInformationObject getTrafficInformation() {
        return trafficInformation;
    }
}

/*
 * Mutable container for the dashboard's cameras, level of service and traffic information, each
 * replaceable through its own setter.
 */
package com.ralnobex.model;

public class Dashboard {
    private CamerasObject cameras;
    private LevelOfServiceObject levelOfService;
    private TrafficInformationObject trafficInformation;

    public CamerasObject getCameras() {
        return cameras;
    }

    public LevelOfServiceObject getLevelOfService() {
        return levelOfService;
    }

    public TrafficInformationObject getTrafficInformation() {
        return trafficInformation;
    }

    /**
     * Setters store the given reference as is; passing null clears that section.
     */
    public void setCameras(CamerasObject cameras) {
        this.cameras = cameras;
    }

    public void setLevelOfService(LevelOfServiceObject levelOfService) {
        this.levelOfService = levelOfService;
    }

    public void setTrafficInformation(TrafficInformationObject trafficInformation) {
        this.trafficInformation = trafficInformation;
    }
}

/*
 * Built by RailStopsLoader, one object per stop, with route ids appended row by row; compareTo
 * makes lists of stops sortable by name.
 */
package com.ixrivo.septainstant.quavevio.model;

import java.util.ArrayList;

/**
 * A rail stop with the ids of the routes serving it. A header row has no stop id.
 */
public class RailStop implements Comparable<RailStop> {
    private Integer stopID = null;
    private String stopName = null;
    private Double stopLatitude = null;
    private Double stopLongitude = null;
    /**
     * Starts empty, and getRoutes hands out this same list, so changes made through it show up
     * here.
     */
    private ArrayList<String> routes = new ArrayList<>();
    private boolean header = false;

    /**
     * Orders stops by name.
     */
    @Override
    public int compareTo(RailStop stop) {
        // Throws NullPointerException if this stop's name is null, and String.compareTo also
        // throws if the other stop's name is null.
        return stopName.compareTo(stop.getStopName());
    }

    public void addRoute(String routeId) {
        routes.add(routeId);
    }

    public ArrayList<String> getRoutes() {
        return routes;
    }

    public Integer getStopID() {
        return stopID;
    }

    public String getStopName() {
        return stopName;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public void setStopID(Integer stopID) {
        this.stopID = stopID;
    }

    public void setStopLatitude(Double stopLatitude) {
        this.stopLatitude = stopLatitude;
    }

    public void setStopLongitude(Double stopLongitude) {
        this.stopLongitude = stopLongitude;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }
}

/*
 * Filled column by column by readSchedule. The two-stop pairing reads only the stop, the trip
 * number and the arrival time, and several fields are public so they can be read without getters.
 */
package com.ixrivo.septainstant.quavevio.model;

import java.util.Date;

/**
 * One row of the rail schedule: a trip's arrival and departure at a stop.
 */
public class RailSchedule {
    /**
     * An Integer, so callers compare it with equals; it stays null until setStop_id is called.
     */
    private Integer stop_id;
    public String route_id;
    private String stop_name;
    /**
     * Compared with after() when deciding that a destination comes later than the origin on the
     * same trip.
     */
    public Date arrival_time;
    public Date departure_time;
    private int stopSequence;
    public String route_short_name;
    private String route_long_name;
    private int direction_id;
    /**
     * The value 1 marks a trip's final stop, and the single-stop listing filters those rows out in
     * SQL.
     */
    private int last_stop;
    /**
     * Holds the trip_short_name column rather than trips.trip_id; the two-stop pairing parses it
     * as an integer.
     */
    private String trip_id;
    public String trip_headsign;
    public String block_id;
    private String service_id;

    public Date getArrival_time() {
        return arrival_time;
    }

    public Date getDeparture_time() {
        return departure_time;
    }

    public Integer getStop_id() {
        return stop_id;
    }

    public String getTrip_id() {
        return trip_id;
    }

    public void setArrival_time(Date arrival_time) {
        this.arrival_time = arrival_time;
    }

    public void setBlock_id(String block_id) {
        this.block_id = block_id;
    }

    public void setDeparture_time(Date departure_time) {
        this.departure_time = departure_time;
    }

    public void setDirection_id(int direction_id) {
        this.direction_id = direction_id;
    }

    public void setLast_stop(int last_stop) {
        this.last_stop = last_stop;
    }

    public void setRoute_id(String route_id) {
        this.route_id = route_id;
    }

    public void setRoute_long_name(String route_long_name) {
        this.route_long_name = route_long_name;
    }

    public void setRoute_short_name(String route_short_name) {
        this.route_short_name = route_short_name;
    }

    public void setService_id(String service_id) {
        this.service_id = service_id;
    }

    public void setStopSequence(int stopSequence) {
        this.stopSequence = stopSequence;
    }

    public void setStop_id(Integer stop_id) {
        this.stop_id = stop_id;
    }

    public void setStop_name(String stop_name) {
        this.stop_name = stop_name;
    }

    public void setTrip_headsign(String trip_headsign) {
        this.trip_headsign = trip_headsign;
    }

    public void setTrip_id(String trip_id) {
        this.trip_id = trip_id;
    }
}

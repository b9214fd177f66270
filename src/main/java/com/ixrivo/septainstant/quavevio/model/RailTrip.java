/*
 * A mutable pair of schedules for one train, plus live-status fields. The loaders set only the
 * schedules, leaving lateMinutes at 0 and expressTrain false until something else applies them.
 */
package com.ixrivo.septainstant.quavevio.model;

/**
 * A departure, with its arrival at the destination stop when one was asked for, and the live
 * lateness and express flag applied from the train view.
 */
public class RailTrip {
    public RailSchedule departureSchedule = null;
    /**
     * Null in single-stop listings; only the two-stop lookup sets it.
     */
    public RailSchedule arrivalSchedule = null;
    public int lateMinutes = 0;
    public boolean expressTrain = false;

    public RailSchedule getArrivalSchedule() {
        return arrivalSchedule;
    }

    public RailSchedule getDepartureSchedule() {
        return departureSchedule;
    }

    public int getLateMinutes() {
        return lateMinutes;
    }

    public void setArrivalSchedule(RailSchedule arrivalSchedule) {
        this.arrivalSchedule = arrivalSchedule;
    }

    public void setDepartureSchedule(RailSchedule departureSchedule) {
        this.departureSchedule = departureSchedule;
    }

    public void setLateMinutes(int lateMinutes) {
        this.lateMinutes = lateMinutes;
    }
}

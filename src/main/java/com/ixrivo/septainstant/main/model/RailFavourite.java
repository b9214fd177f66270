/*
 * A favourite that reports TYPE_RAIL and is never a header. Its arrival stop id, null until set,
 * is passed by MainActivity as arrival_stop_id.
 */
package com.ixrivo.septainstant.main.model;

/**
 * Simple class representing a rail favourite
 */
public class RailFavourite extends Favourite {
    private Integer arrivalStopID = null;

    public Integer getArrivalStopID() {
        return arrivalStopID;
    }

    @Override
    public int getType() {
        return TYPE_RAIL;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    public void setArrivalStopID(Integer arrivalStopID) {
        this.arrivalStopID = arrivalStopID;
    }
}

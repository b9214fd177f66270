/*
 * A favourite that reports TYPE_BUS, is never a header and carries a direction id, which
 * MainActivity passes as direction_id.
 */
package com.ixrivo.septainstant.main.model;

/**
 * Simple class representing a bus favourite
 */
public class BusFavourite extends Favourite {
    private int directionID;


    public int getDirectionID() {
        return directionID;
    }


    @Override
    public int getType() {
        return TYPE_BUS;
    }

    @Override
    public boolean isHeader() {
        return false;
    }


    public void setDirectionID(int directionID) {
        this.directionID = directionID;
    }
}

/*
 * Plain serializable holder for one direction of a route: a numeric route id, a direction id and
 * the headsign text, each set and read through its own getter and setter.
 */
package com.ixrivo.septainstant.busstops.model;

import java.io.Serializable;

public class BusDirection implements Serializable {
	/**
	 * A fixed serial version keeps saved or passed instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private int routeID;
	private int directionID;
	private String tripHeadsign;	//true direction towards e.g Uptown, Center City etc.

	public int getDirectionID() {
		return directionID;
	}

	public int getRouteID() {
		return routeID;
	}

	public String getTripHeadsign() {
		return tripHeadsign;
	}

	public void setDirectionID(int directionID) {
		this.directionID = directionID;
	}

	public void setRouteID(int routeID) {
		this.routeID = routeID;
	}

	public void setTripHeadsign(String tripHeadsign) {
		this.tripHeadsign = tripHeadsign;

	}

}

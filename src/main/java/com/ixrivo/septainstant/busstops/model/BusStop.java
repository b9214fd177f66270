/*
 * Serializable value object for one stop: id, name, location text, sequence number and
 * coordinates, read and written through plain accessors.
 */
package com.ixrivo.septainstant.busstops.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BusStop implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Gson fills these fields from the stopid, stopname, lat and lng JSON keys rather than from
	 * the field names.
	 */
	@SerializedName("stopid")
	private int stopID = 0;
	@SerializedName("stopname")
	private String stopName = "";
	private String stopLocation = "";
	private int stopSequence = 0;
	/**
	 * Coordinates are boxed Double and start as null, so a missing coordinate can be told apart
	 * from 0.0.
	 */
	@SerializedName("lat")
	private Double stopLatitude = null;
	@SerializedName("lng")
	private Double stopLongitude = null;

	public int getStopID() {
		return stopID;
	}

	public Double getStopLatitude() {
		return stopLatitude;
	}

	public String getStopLocation() {
		return stopLocation;
	}

	public Double getStopLongitude() {
		return stopLongitude;
	}

	public String getStopName() {
		return stopName;
	}

	public int getStopSequence() {
		return stopSequence;
	}

	public void setStopID(int busStopID) {
		stopID = busStopID;
	}

	public void setStopLatitude(Double latitude) {
		stopLatitude = latitude;
	}

	public void setStopLocation(String location) {
		stopLocation = location;
	}

	public void setStopLongitude(Double longitude) {
		stopLongitude = longitude;
	}

	public void setStopName(String name) {
		stopName = name;
	}

	public void setStopSequence(int sequence) {
		stopSequence = sequence;
	}

}

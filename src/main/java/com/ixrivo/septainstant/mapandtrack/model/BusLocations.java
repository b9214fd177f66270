package com.ixrivo.septainstant.mapandtrack.model;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * POJO to house locations for all Bus vehicles in the system
 *
 */
public class BusLocations implements Serializable {
    private static final long serialVersionUID = 1L;	
    /**
     * The accessors are named getBuses/setBuses while the field is named bus, so anything that
     * maps by field name sees "bus" and anything that maps by accessor sees "buses".
     */
    private List<Bus> bus;

    public List<Bus> getBuses() {
    	return bus;
    }

    /**
     * Stores the list reference as given, and null is accepted.
     */
    public void setBuses(List<Bus> buses) {
    	this.bus = buses;
    }

    /**
     * 
     * POJO for holding Bus vehicle attributes
     *
     */
    public static class Bus implements Serializable {
        private String label;                   // Gets or sets the label
        private int VehicleID;                  // Gets or sets the VehicleID
        private int BlockID;                    // Gets or sets the BlockID
        private int Offset;                     // Gets or sets the offset
        private String Direction;               // Gets or sets the direction
        private String destination;             // Gets or sets the destination
        /**
         * Boxed so that a missing position stays null; unboxing lat or lng before checking for
         * null throws NullPointerException.
         */
        private Double lat;                     // Gets or sets the Latitude
        private Double lng;                     // Gets or sets the Longitude

        /**
         * Offset starts at 1 rather than 0, and the position stays null until both setters are
         * called.
         */
        public Bus() {
            label = "";
            VehicleID = 0;
            BlockID = 0;
            Offset = 1;
            Direction = "";
            destination = "";
            lat = null;
            lng = null;
        }
        
        /// <summary>
        /// Gets or sets the label
        /// </summary>
        public String getLabel() {
            return this.label;
        }	
        public void setLabel(String v) {
        	this.label = v;
        }
        /// <summary>
        /// Gets or sets the VehicleID
        /// </summary>
        public int getVehicleID() {
            return this.VehicleID;
        }
        public void setVehicleID(int v) {
        	this.VehicleID = v;
        }
        /// <summary>
        /// Gets or sets the BlockID
        /// </summary>
        public int getBlockID() {
            return this.BlockID;
        }
        public void setBlockID(int v) {
        	this.BlockID = v;
        }
        /// <summary>
        /// Gets or sets the offset
        /// </summary>
        public int getOffset() {
            return this.Offset;
        }
        public void setOffset(int v) {
        	this.Offset = v;
        }
        /// <summary>
        /// Gets or sets the direction
        /// </summary>
        public String getDirection() {
            return this.Direction;
        }
        public void setDirection(String v) {
        	this.Direction = v;
        }
        /// <summary>
        /// Gets or sets the destination
        /// </summary>
        public String getDestination() {
            return this.destination;
        }
        public void setDestination(String v) {
        	this.destination = v;
        }
        /// <summary>
        /// Gets or sets the Latitude
        /// </summary>
        public Double getLat() {
            return this.lat;
        }
        public void setLat(Double v) {
        	this.lat = v;
        }
        /// <summary>
        /// Gets or sets the Longitude
        /// </summary>
        public Double getLng() {
            return this.lng;
        }
        public void setLng(Double v) {
        	this.lng = v;
        }
    }
}

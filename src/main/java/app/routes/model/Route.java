/*
 * Serializable holder for one route's id, short and long names and numeric type, filled by
 * RouteLoadTask from database columns and read by the list adapter, the name comparator and the
 * type switches.
 */
package app.routes.model;

import com.ixrivo.septainstant.busstops.model.BusStop;

import java.io.Serializable;
import java.util.ArrayList;

public class Route implements Serializable {

    private String routeId;
    private String longName;
    private String shortName;
    /**
     * Defaults to 0 until setRouteType is called.
     */
    private int routeType;

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public int getRouteType() {
        return routeType;
    }

    public void setRouteType(int routeType) {
        this.routeType = routeType;
    }

    public void setStops(ArrayList<BusStop> stops) {
    }

}

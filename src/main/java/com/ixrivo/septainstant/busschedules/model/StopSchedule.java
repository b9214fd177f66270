/*
 * Holds one departure at a stop and is the bus-schedule row type in the list. Fields with
 * SerializedName take their JSON keys from those annotations. dateTime, destinationName and
 * routeType have no annotation and are set through setters; TransitDeserializer sets only
 * dateTime. Rows order by departure time.
 */
package com.ixrivo.septainstant.busschedules.model;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class StopSchedule implements ScheduleRow
{
    @SerializedName("Route")
    public String route;
    @SerializedName("day")
    public String dayText;
    @SerializedName("StopName")
    public String stopName;
    @SerializedName("DateCalender")
    public String stringTime;
    @SerializedName("Direction")
    public int directionID;
    /**
     * Parsed departure time used for ordering; null until setDateTime is called.
     */
    public Date dateTime;
    public String destinationName;
    public int routeType;

    /**
     * Public no-argument constructor used by TransitDeserializer to build each row before setting
     * its time.
     */
    public StopSchedule(){};

    public String getStopName()
    {
        return stopName;
    }

    @Override
    public String getRoute()
    {
        return route;
    }

    public String getDayText()
    {
        return dayText;
    }

    public String getStringTime()
    {
        return stringTime;
    }

    @Override
    public Date getDateTime()
    {
        return dateTime;
    }

    @Override
    public int getDirectionID()
    {
        return directionID;
    }

    @Override
    public String getDestinationName() {
        return destinationName;
    }

    @Override
    public int getRouteType()
    {
        return routeType;
    }

    @Override
    public String getGenericRowText() {
        // Schedule rows carry no generic text; their content comes from the typed getters.
        return null;
    }

    @Override
    public int getItemType() {
        return ScheduleRow.TYPE_BUS_SCHEDULE;
    }

    public void setStopName(String stopName)
    {
        this.stopName = stopName;
    }

    public void setRoute(String route)
    {
        this.route = route;
    }

    public void setDayText(String dayText)
    {
        this.dayText = dayText;
    }

    public void setStringTime(String stringTime)
    {
        this.stringTime = stringTime;
    }

    public void setDateTime(Date dateTime)
    {
        this.dateTime = dateTime;
    }

    public void setDirectionID(int directionID)
    {
        this.directionID = directionID;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public void setRouteType(int routeType)
    {
        this.routeType = routeType;
    }

    @Override
    public int compareTo(@NonNull ScheduleRow scheduleRow)
    {
        // A missing time on either side counts as equal, so rows without times have no defined
        // place in a sort; against a LoadMoreRow, whose time is null, this always returns 0.
        if(this.getDateTime() == null || scheduleRow.getDateTime() == null)
            return 0;
        // Date order: an earlier departure gives a negative result and sorts first.
        return this.getDateTime().compareTo(scheduleRow.getDateTime());
    }
}

/*
 * Placeholder row that marks the load-more entry in the schedule list; it reports TYPE_LOAD_MORE
 * and returns null or zero from every data getter.
 */
package com.ixrivo.septainstant.busschedules.model;

import android.support.annotation.NonNull;

import java.util.Date;

public class LoadMoreRow implements ScheduleRow
{
    @Override
    public int getItemType() {
        return TYPE_LOAD_MORE;
    }

    @Override
    public Date getDateTime() {
        return null;
    }

    @Override
    public int getDirectionID() {
        return 0;
    }

    @Override
    public String getDestinationName() {
        return null;
    }

    @Override
    public String getRoute() {
        return null;
    }

    @Override
    public int getRouteType() {
        return 0;
    }

    @Override
    public String getGenericRowText() {
        return null;
    }

    @Override
    public int compareTo(@NonNull ScheduleRow scheduleRow)
    {
        // Always returns 1, so when it is the receiver of a comparison it sorts after the other
        // row.
        return 1;
    }
}

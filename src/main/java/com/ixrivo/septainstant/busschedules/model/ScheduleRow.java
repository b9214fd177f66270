/*
 * Common view of schedule-list rows; getItemType returns TYPE_LOAD_MORE or TYPE_BUS_SCHEDULE so
 * each row kind can be told apart.
 */
package com.ixrivo.septainstant.busschedules.model;

import java.util.Date;

public interface ScheduleRow extends Comparable<ScheduleRow>
{
    int TYPE_LOAD_MORE = 0;
    int TYPE_BUS_SCHEDULE = 1;
    int getItemType();
    Date getDateTime();
    int getDirectionID();
    String getDestinationName();
    String getRoute();
    int getRouteType();
    String getGenericRowText();
}

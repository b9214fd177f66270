/*
 * Answers schedule questions on a background thread from the local rail database: either the
 * upcoming departures at one stop, or departure and arrival pairs on the same trip between two
 * stops. doInBackground moves the stored Calendar to Eastern time and picks the path by whether a
 * destination was given. Both paths gather the day's service ids, let a calendar_dates addition
 * replace them, splice an OR filter of those ids into the SQL, and turn each row into a
 * RailSchedule through readSchedule. On failure the two-stop path returns an empty list, while the
 * single-stop path can return null.
 */
package app.common.core.regionalrail.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.database.RailDatabase;

import com.ixrivo.septainstant.helper.ScheduleTimeUtils;
import com.ixrivo.septainstant.quavevio.model.RailSchedule;
import com.ixrivo.septainstant.quavevio.model.RailTrip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Background lookup of Regional Rail schedules for one stop, or for trips from an origin stop to a
 * destination stop, read from the local rail database.
 */
public class RailTripsLoader extends AsyncTask<Void, Void, ArrayList<RailTrip>> {

    /**
     * Used in every lookup to reach the RailDatabase singleton.
     */
    protected Context context;
    protected Calendar date = null;
    /**
     * Passed unchecked to either lookup; when it is null, both return an empty list without
     * touching the database.
     */
    protected Integer originStopId = null;
    protected Integer destinationStopId = null;

    /**
     * Constructor for RailTripsLoader
     * @param originStopId - integer representing the ID of a given train schedule stop
     */
    protected RailTripsLoader(Context context, Integer originStopId, Integer destinationStopId,
                               Calendar departureTime, Calendar arrivalTime) {
        this.context = context;
        this.originStopId = originStopId;
        this.destinationStopId = destinationStopId;
        // Only the departure time is kept. It supplies both the service day and the earliest time
        // for every lookup.
        this.date = departureTime;
    }

    /**
     * Returns the service id added for this date in calendar_dates, or null when none is added or
     * the query fails. The first row with exception_type "1" wins, so a second added service on
     * the same day is ignored.
     */
    private String findAddedServiceId(Calendar dateToFind){
        String result = null;
        Cursor cursor = null;

        try {
            RailDatabase databaseHelper = RailDatabase.getInstance(context);
            SQLiteDatabase db = databaseHelper.getReadableDatabase();

            if(db != null){
                String query = String.format("select service_id, date, exception_type from calendar_dates where date = ?;");
                // calendar_dates keys are compared as yyyy-MM-dd text. The US locale keeps the
                // digits ASCII whatever the device language.
                String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dateToFind.getTime());
                String[] params = {date};
                // The date is bound through the placeholder, so it must match the stored text
                // exactly; a date stored in any other layout never matches, and the method returns
                // null.
                cursor = db.rawQuery(query, params);

                // The query has no ORDER BY, so SQLite picks the row order, and with two added
                // services on one date the one returned is not fixed.
                if(cursor.moveToFirst()){
                    do{
                        String serviceId = cursor.getString(0);
                        String action = cursor.getString(2);

                        // Only "1", the GTFS code for an added service, is acted on; other
                        // exception_type rows for the date are stepped over.
                        if(action.equals("1")){
                            result = serviceId;
                            break;
                        }
                    }
                    while (cursor.moveToNext());
                    // When the cursor is empty this close is skipped, and the finally block closes
                    // it instead.
                    cursor.close();
                }
            }
        }
        catch(SQLException ex){
            // treated as no added service
        }
        finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns origin-to-destination pairs on the same trip. An empty list means a null argument,
     * no matching rows or a failed query.
     */
    private ArrayList<RailTrip> findTripsBetweenStops(Integer fromStop, Integer toStop, Calendar departureTime){

        if(fromStop != null && toStop != null && departureTime != null) {

            ArrayList<RailSchedule> tripSchedule = new ArrayList<>(); //schedules at both stops
            ArrayList<RailTrip> directRoutes = new ArrayList<>(); //trips from the origin to the destination stop

            // This text is compared with the stored time text in SQL, so its layout must sort the
            // same way as the stored H:M:S values for the cut-off to hold.
            String time = ScheduleTimeUtils.formatScheduleTime(departureTime);
            // These are the regular service ids for the requested day, and the calendar_dates
            // check below can discard them.
            List<String> serviceIds = ScheduleTimeUtils.getServiceIdsForDay(departureTime, 2);

            String addedServiceId = findAddedServiceId(departureTime);

            // An added service for the date replaces the regular weekday service ids outright
            // rather than joining them.
            if(addedServiceId != null){
                serviceIds = new ArrayList<>();
                serviceIds.add(findAddedServiceId(departureTime));
            }

            StringBuilder statement = new StringBuilder();

            // Builds a parenthesised OR filter. For ids [A, B] it yields "(cal.service_id = 'A' OR
            // cal.service_id = 'B')", and for a single id "(cal.service_id = 'A')".
            for (int index = 0; index < serviceIds.size(); index++) {
                // An empty id list leaves the filter blank, so the query text contains "AND  OR"
                // and fails to compile; the SQLException is caught below and gives an empty list.
                statement.append((index == 0) ? "(" : " OR ");
                statement.append(String.format("cal.service_id = '%s'", serviceIds.get(index)));
                statement.append((index == serviceIds.size() - 1) ? ")" : "");
            }

            Cursor cursor = null;

            try {
                RailDatabase databaseHelper = RailDatabase.getInstance(context);
                SQLiteDatabase db = databaseHelper.getReadableDatabase();

                if (db != null) {
                    // The order must match the five placeholders: origin, time, destination, time,
                    // origin (the last feeds ORDER BY).
                    String[] params = {
                            Integer.toString(fromStop),
                            time,
                            Integer.toString(toStop),
                            time,
                            Integer.toString(fromStop)
                    };

                    // AND binds tighter than OR, so the two WHERE branches fetch origin rows
                    // departing strictly after the time and destination rows departing at or after
                    // it. Sorting on "stop_id = origin" DESC puts all origin rows first, each
                    // group by ascending arrival.
                    String query = "SELECT s.stop_id, r.route_id, s.stop_name, st.arrival_time, st.departure_time, " +
                            "st.stop_sequence, st.last_stop, r.route_short_name, r.route_long_name, " +
                            "t.direction_id, t.trip_short_name, t.trip_headsign, t.block_id, cal.service_id " +
                            "FROM stops s " +
                            "JOIN stop_times st " +
                            "ON s.stop_id = st.stop_id " +
                            "JOIN trips t " +
                            "ON st.trip_id = t.trip_id " +
                            "JOIN routes r " +
                            "ON r.route_id = t.route_id " +
                            "JOIN calendar cal on t.service_id = cal.service_id " +
                            "WHERE s.stop_id = ? AND st.departure_time > ? AND " + statement.toString() + " " +
                            "OR s.stop_id = ? AND st.departure_time >= ? AND " + statement.toString() + " " +
                            "ORDER BY s.stop_id = ? DESC, arrival_time ASC";

                    cursor = db.rawQuery(query, params);

                    if (cursor.moveToFirst()) {
                        do {
                            RailSchedule schedule = readSchedule(cursor, departureTime);
                            tripSchedule.add(schedule);
                        }
                        while (cursor.moveToNext());
                        // Every row is read before pairing starts, because each origin row must
                        // see the destination rows, and the ordering puts all of those after the
                        // origin rows.
                        cursor.close();

                        //iterate through trip schedule and isolate direct routes
                        for(RailSchedule schedule : tripSchedule){

                            // Pairing is quadratic in the row count. Each origin row scans every
                            // row for a matching destination row.
                            if (schedule.getStop_id().equals(fromStop)){

                                // Each scan restarts at the first row, so origin rows are visited
                                // too, and only the stop comparison excludes them.
                                for (RailSchedule arriveStop : tripSchedule) {

                                    // A different stop, the same trip number and a later arrival
                                    // mean the train reaches the destination after the origin.
                                    // That drops trips running the other way. Trip numbers are
                                    // parsed as integers, so a non-numeric one ends in the generic
                                    // catch and an empty result.
                                    if(!schedule.getStop_id().equals(arriveStop.getStop_id()) &&
                                            Integer.valueOf(schedule.getTrip_id()).equals(Integer.valueOf(arriveStop.getTrip_id())) &&
                                            arriveStop.getArrival_time().after(schedule.getArrival_time())){

                                        // Worked case: trip 523 has arrival 08:00 at the origin
                                        // and 08:40 at the destination, so the pair is kept; a
                                        // destination row for trip 523 at 07:20 fails the after
                                        // test and is passed over.
                                        RailTrip trip = new RailTrip();
                                        trip.setDepartureSchedule(schedule);
                                        trip.setArrivalSchedule(arriveStop);

                                        directRoutes.add(trip);
                                        // Destination rows are in arrival order, so the first
                                        // match is the earliest arrival, and each origin row
                                        // yields at most one trip.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Returned from inside try, so finally still closes the cursor; a null database
                // also ends here, with the empty list.
                return directRoutes;
            }
            catch (SQLException ex) {
                // falls through to an empty result
            }
            catch(Exception ex){
                // Runtime failures from readSchedule's time parsing land here too, so runtime
                // exceptions do not reach doInBackground; the trace is printed and an empty list
                // follows.
                ex.printStackTrace();
            }
            finally{
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * Lists upcoming departures at one stop. It returns an empty list for null arguments and null
     * when the query throws, so callers must handle both.
     */
    private ArrayList<RailTrip> findSchedulesForStop(Integer stopId, Calendar departureTime){

        if(stopId != null && departureTime != null){
            ArrayList<RailTrip> schedules = new ArrayList<>();
            RailDatabase databaseHelper = RailDatabase.getInstance(context);
            // A null database skips the query and returns the empty list created above.
            SQLiteDatabase db = databaseHelper.getReadableDatabase();

            if(db != null){

                List<String> serviceIds = ScheduleTimeUtils.getServiceIdsForDay(departureTime, 2);

                String time = ScheduleTimeUtils.formatScheduleTime(departureTime);

                String addedServiceId = findAddedServiceId(departureTime);

                // Same rule as in the two-stop lookup: an added service for the day becomes the
                // only id.
                if(addedServiceId != null){
                    serviceIds = new ArrayList<>();
                    serviceIds.add(findAddedServiceId(departureTime));
                }

                StringBuilder statement = new StringBuilder();

                // Here the filter comes first and is joined to the stop and time tests by AND, so
                // every condition applies to every row; an empty id list still breaks the query,
                // and the method returns null.
                for (int index = 0; index < serviceIds.size(); index++) {
                    statement.append((index == 0) ? "(" : " OR ");
                    statement.append(String.format("cal.service_id = '%s'", serviceIds.get(index)));
                    statement.append((index == serviceIds.size() - 1) ? ")" : "");
                }

                Cursor cursor = null;

                try{
                    // Bound in order to the stop id placeholder and the arrival cut-off
                    // placeholder.
                    String[] params = {Integer.toString(stopId), time};

                    // Rows with last_stop '1' are excluded, because a train ending at this stop
                    // has no departure from it. The cut-off compares arrival_time, not
                    // departure_time.
                    String query = "SELECT s.stop_id, r.route_id, s.stop_name, st.arrival_time, st.departure_time, " +
                            "st.stop_sequence, st.last_stop, r.route_short_name, r.route_long_name, " +
                            "t.direction_id, t.trip_short_name, t.trip_headsign, t.block_id, cal.service_id " +
                            "FROM stops s " +
                            "JOIN stop_times st " +
                            "ON s.stop_id = st.stop_id " +
                            "JOIN trips t " +
                            "ON st.trip_id = t.trip_id " +
                            "JOIN routes r " +
                            "ON r.route_id = t.route_id " +
                            "JOIN calendar cal on t.service_id = cal.service_id " +
                            "WHERE " + statement.toString() + " AND s.stop_id = ? AND st.arrival_time >= ? AND st.last_stop != '1' " +
                            "ORDER BY st.departure_time";

                    cursor = db.rawQuery(query, params);

                    if (cursor.moveToFirst()) {
                        do {
                            // A row with a null time gives null and is skipped, so the list can be
                            // shorter than the row count.
                            RailSchedule result = readSchedule(cursor, departureTime);
                            if (result != null) {
                                RailTrip trip = new RailTrip();
                                trip.setDepartureSchedule(result);
                                // Only the departure side is set, and arrivalSchedule stays null
                                // for single-stop results.
                                schedules.add(trip);
                            }

                        } while (cursor.moveToNext());
                        cursor.close();
                    }
                }
                catch (SQLException ex){
                    // finally still runs after this return and closes the cursor.
                    return null;
                }
                finally {
                    if(cursor != null && !cursor.isClosed()){
                        cursor.close();
                    }
                }
            }
            // Also reached with an empty list when the database is null or no row matches.
            return schedules;
        }

        return new ArrayList<>();
    }

    /**
     * Builds a schedule from one row in the column order of both SELECTs. It returns null when
     * either time is null. Times must be "H:M:S" text, and fewer than three parts throws.
     */
    public RailSchedule readSchedule(Cursor cursor, Calendar baseCalendarDate) {
        RailSchedule temp = null;

        // A null cursor also yields null.
        if (cursor != null){

            String departureTime = cursor.getString(4);
            String arrivalTime = cursor.getString(3);

            // Both calendars start at the current instant. The sets below overwrite year, day,
            // hour, minute and second, but the millisecond field keeps the current instant's
            // value.
            Calendar arrivalDate = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);
            Calendar departureDate = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);

            if(arrivalTime != null && departureTime != null){

                String[] departureArr = departureTime.split(":");
                departureDate.set(Calendar.YEAR, baseCalendarDate.get(Calendar.YEAR));
                // Setting DAY_OF_YEAR after YEAR makes Calendar resolve the date from year and day
                // of year, so the current month and day-of-month fields do not pull the date
                // elsewhere.
                departureDate.set(Calendar.DAY_OF_YEAR, baseCalendarDate.get(Calendar.DAY_OF_YEAR));
                // Calendar is lenient by default, so hours past 23 carry into the next day:
                // "25:10:00" on the base day becomes 01:10:00 the following day.
                departureDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(departureArr[0]));
                departureDate.set(Calendar.MINUTE, Integer.valueOf(departureArr[1]));
                departureDate.set(Calendar.SECOND, Integer.valueOf(departureArr[2]));

                String[] arrivalArr = arrivalTime.split(":");
                arrivalDate.set(Calendar.YEAR, baseCalendarDate.get(Calendar.YEAR));
                arrivalDate.set(Calendar.DAY_OF_YEAR, baseCalendarDate.get(Calendar.DAY_OF_YEAR));
                arrivalDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(arrivalArr[0]));
                arrivalDate.set(Calendar.MINUTE, Integer.valueOf(arrivalArr[1]));
                arrivalDate.set(Calendar.SECOND, Integer.valueOf(arrivalArr[2]));

                // The stored Dates are the ones rollBackToServiceDay returns for the base day, not
                // the calendars built above.
                Calendar rollBackDate = ScheduleTimeUtils.rollBackToServiceDay(baseCalendarDate, arrivalDate);
                Calendar rollbackDeparture = ScheduleTimeUtils.rollBackToServiceDay(baseCalendarDate, departureDate);

                temp = new RailSchedule();
                // Index 6 (last_stop) is read after 9 and index 10 is stored as the trip id. The
                // indices, not the setter order, must follow the SELECT list.
                temp.setStop_id(cursor.getInt(0));
                temp.setRoute_id(cursor.getString(1));
                temp.setStop_name(cursor.getString(2));
                temp.setArrival_time(rollBackDate.getTime());
                temp.setDeparture_time(rollbackDeparture.getTime());
                temp.setStopSequence(cursor.getInt(5));
                temp.setRoute_short_name(cursor.getString(7));
                temp.setRoute_long_name(cursor.getString(8));
                temp.setDirection_id(cursor.getInt(9));
                temp.setLast_stop(cursor.getInt(6));
                temp.setTrip_id(cursor.getString(10));
                temp.setTrip_headsign(cursor.getString(11));
                temp.setBlock_id(cursor.getString(12));
                temp.setService_id(cursor.getString(13));
            }
        }
        return temp;
    }

    @Override
    protected ArrayList<RailTrip> doInBackground(Void... lists) {

        ArrayList<RailTrip> trips = null;

        // A null date yields a null result. The caller's Calendar is switched to Eastern time in
        // place, which changes it for the caller too.
        if(this.date != null){

            //set the time zone of the schedule to Eastern time
            this.date.setTimeZone(TimeZone.getTimeZone("America/New_York"));

            // A destination of null or 0 means no destination, so only departures from the origin
            // are listed.
            if(destinationStopId != null && !destinationStopId.equals(0)){
                // The Calendar passed on carries the Eastern zone, so readSchedule reads its year
                // and day of year as Eastern values.
                trips = findTripsBetweenStops(originStopId, destinationStopId, this.date);
            }
            else {
                // Unlike the two-stop path, this one can return null when the query fails.
                trips = findSchedulesForStop(originStopId, this.date);
            }
        }

        return trips;
    }
}

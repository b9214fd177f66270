/*
 * Loads bus stops from the bus database on a background thread, ordered by stop sequence. It
 * returns either the stops with a given positive stop id, or all stops of one route in one
 * direction. Each row becomes a BusStop whose sequence and coordinates are parsed from text. It
 * returns the list, possibly empty, or null when the database is unavailable or any exception
 * occurs while querying or parsing.
 */
package app.routes.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.database.BusDatabase;

import com.ixrivo.septainstant.busstops.model.BusStop;

import java.util.ArrayList;

public class RouteStopsTask extends AsyncTask<Void, Void, ArrayList<BusStop>> {

    /**
     * A routeType of 4 is rewritten to 1 in this field at the start of each query.
     */
    protected int direction, routeType;
    protected Integer stopId;
    protected String routeId;
    protected Context context;

    /**
     * A stopId that is null or not positive selects the whole-route query.
     */
    protected RouteStopsTask(Context context, int type, String routeId, int direction, Integer stopId) {
        this.context = context;
        this.routeType = type;
        this.routeId = routeId;
        this.direction = direction;
        this.stopId = stopId;
    }

    private ArrayList<BusStop> queryStops(Context context, String routeId, int direction, Integer stopId) {
        ArrayList<BusStop> stops = new ArrayList<>();
        Cursor stopsCursor = null;
        try {
            if (routeType == 4) routeType = 1;

            BusDatabase dbHelper = BusDatabase.getInstance(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db != null) {
                String[] columns = {"stop_name", "stop_id", "stop_sequence", "stop_lat", "stop_lon"};
                // For example, stopId 512 queries only that stop and ignores route and direction,
                // while stopId 0 or null lists the route.
                if (stopId != null && stopId > 0) {
                    // Get a specific stop
                    stopsCursor = db.query("stops_with_routes",
                            columns,
                            "stop_id = ?",
                            new String[]{String.valueOf(stopId)},
                            null,
                            null,
                            "stop_sequence");
                } else {
                    // Get all stops for a route
                    stopsCursor = db.query("stops_with_routes",
                            columns,
                            "route_id = ? and direction_id = ?",
                            new String[] { routeId, Integer.toString(direction)},
                            null,
                            null,
                            "stop_sequence");
                }

                if (stopsCursor.moveToFirst()) {
                    do {
                        BusStop stop = new BusStop();
                        stop.setStopID(stopsCursor.getInt(1));
                        stop.setStopName(stopsCursor.getString(0));
                        // Sequence and coordinates are parsed from strings. A malformed value
                        // throws, is caught below, and makes the method return null, discarding
                        // the stops already read.
                        stop.setStopSequence(Integer.parseInt(stopsCursor.getString(2)));
                        stop.setStopLatitude(Double.valueOf(stopsCursor.getString(3)));
                        stop.setStopLongitude(Double.valueOf(stopsCursor.getString(4)));
                        stops.add(stop);
                    } while (stopsCursor.moveToNext());

                    // The cursor is closed here on success, and the finally block's isClosed check
                    // keeps it from being closed twice.
                    stopsCursor.close();
                }
                // Returned even when empty, so an empty list means no matching stops, while null
                // means a failure.
                return stops;
            }
        } catch (Exception ex) {
        } finally {
            if (stopsCursor != null && !stopsCursor.isClosed()) {
                stopsCursor.close();
            }
        }
        // Reached only when the database is null or an exception was caught.
        return null;
    }

    @Override
    protected ArrayList<BusStop> doInBackground(Void... voids) {
        return queryStops(context, routeId, direction, stopId);
    }
}

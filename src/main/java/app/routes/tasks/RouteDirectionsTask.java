/*
 * Loads the directions of one bus route from the bus database on a background thread. Each of
 * direction ids 0 and 1 gives at most one entry, named after the stop with the highest sequence in
 * that direction. The list is handed to onPostExecute, and the constructor is protected, so
 * subclasses or package classes supply the handling. An SQLException stops the loop and returns
 * whatever was collected.
 */
package app.routes.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.database.BusDatabase;

import com.ixrivo.septainstant.busstops.model.BusDirection;

import java.util.ArrayList;
import java.util.List;

public class RouteDirectionsTask extends AsyncTask<Void, Void, List<BusDirection>> {

    protected String routeId;
    protected Context context;

    protected RouteDirectionsTask(Context context, int routeType, String routeId) {
        this.context = context;
        this.routeId = routeId;
    }

    private List<BusDirection> queryDirections(Context context) {
        ArrayList<BusDirection> directions = new ArrayList<>();
        Cursor stopsCursor = null;

        BusDatabase dbHelper = BusDatabase.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db != null) {
            try {
                // Two passes, for direction 0 and then 1. A direction with no stops adds nothing,
                // so the result holds 0 to 2 entries. For example, a route with only direction 0
                // gives one entry.
                for (int dirIndex = 0; dirIndex < 2; dirIndex++) {
                    String[] args = {
                        routeId,
                        Integer.toString(dirIndex)
                    };
                    // DESC LIMIT 1 picks the stop with the highest stop_sequence as the headsign.
                    // For example, with stops 1 to 40, stop 40 names that direction.
                    String query = "SELECT route_id, stop_name, direction_id FROM " +
                            "stops_with_routes" +
                            " WHERE route_id = ? AND direction_id = ? ORDER BY stop_sequence DESC LIMIT 1;";

                    stopsCursor = db.rawQuery(query, args);

                    if (stopsCursor.moveToFirst()) {
                        do {
                            BusDirection dir = new BusDirection();
                            dir.setTripHeadsign(stopsCursor.getString(1));
                            dir.setDirectionID(stopsCursor.getInt(2));
                            // The route id is read back as an int, though it was matched as a
                            // string.
                            dir.setRouteID(stopsCursor.getInt(0));
                            directions.add(dir);
                        } while (stopsCursor.moveToNext());
                    }
                    // The cursor is closed on each pass before it is reused. The finally block
                    // closes the one left open if an SQLException breaks out mid-loop.
                    stopsCursor.close();
                }
            } catch (SQLException sqlexc) {
            } finally {
                if (stopsCursor != null && !stopsCursor.isClosed()) {
                    stopsCursor.close();
                }
            }
        }
        return directions;
    }

    @Override
    protected List<BusDirection> doInBackground(Void... voids) {
        return queryDirections(context);
    }
}

/*
 * Reads all rail stops from the local rail database on a background thread and folds the
 * one-row-per-route join into one RailStop per stop, each holding its route ids. doInBackground
 * hands the context to loadStops, which walks the ordered cursor and starts a new stop whenever
 * the stop id changes.
 */
package app.common.core.regionalrail.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.database.RailDatabase;

import com.ixrivo.septainstant.quavevio.model.RailStop;

import java.util.ArrayList;

/**
 * Loads every rail stop with the ids of the routes serving it.
 */
public class RailStopsLoader extends AsyncTask<Void, Void, ArrayList<RailStop>> {

    /**
     * Kept for the task's lifetime and handed to RailDatabase.getInstance when the query runs.
     */
    protected Context context;

    /**
     * Protected, so the task is built from a subclass or from this package.
     */
    protected RailStopsLoader(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the database is unavailable or the query throws, and an empty list when no
     * rows come back. The inner join leaves out stops that have no route.
     */
    private ArrayList<RailStop> loadStops(Context context){
        ArrayList<RailStop> stopList = new ArrayList<>();

        RailDatabase databaseHelper = RailDatabase.getInstance(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        Cursor cursor = null;

        if(db != null){

            try {

                String query = "SELECT s.stop_id, s.stop_name, s.stop_lat, s.stop_lon, rt.route_id " +
                                "FROM stops s " +
                                "JOIN stops_with_routes rt " +
                                "ON s.stop_id = rt.stop_id " +
                                "ORDER BY s.stop_id";

                // The argument array is empty because the query has no placeholders.
                cursor = db.rawQuery(query, new String[]{});

                if (cursor.moveToFirst()) {
                    int lastId = 0;
                    RailStop temp = null;

                    // rows are ordered by stop, one row per route of the stop
                    do {
                        // The null check starts the first stop even if its id equals the initial
                        // lastId of 0. Grouping relies on ORDER BY stop_id keeping each stop's
                        // rows contiguous.
                        if(temp == null || cursor.getInt(0) != lastId){

                            if(temp != null){
                                stopList.add(temp);
                            }

                            temp = new RailStop();
                            temp.setStopID(cursor.getInt(0));
                            temp.setStopName(cursor.getString(1));
                            // Coordinates are read as text and parsed, so a non-numeric value
                            // throws NumberFormatException.
                            temp.setStopLatitude(Double.valueOf(cursor.getString(2)));
                            temp.setStopLongitude(Double.valueOf(cursor.getString(3)));
                        }
                        // Every row adds its route, including the row that opened the stop, so a
                        // stop served by three routes ends with three ids, and a repeated pair
                        // from the join is added twice.
                        temp.addRoute(cursor.getString(4));
                        lastId = cursor.getInt(0);
                    }
                    while (cursor.moveToNext());

                    // The last group is never flushed inside the loop and is added here.
                    stopList.add(temp);
                }

                // Closing here and again in finally does no harm, because finally only closes a
                // cursor that is still open.
                cursor.close();

            }
            catch (SQLException ex){
                // Only SQLException is caught; a NumberFormatException from the coordinates leaves
                // the method after finally closes the cursor.
                return null;
            }
            finally {
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }

            return stopList;
        }

        return null;
    }

    @Override
    protected ArrayList<RailStop> doInBackground(Void... voids) {
        // AsyncTask hands this value, a list or null, to onPostExecute on the main thread.
        return loadStops(context);
    }
}

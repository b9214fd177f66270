/*
 * Loads the stop coordinates of one bus route from the bundled bus database off the UI thread. It
 * queries stops_with_routes for direction 0 and then direction 1, each ordered by stop_sequence,
 * and appends both into one flat list of [latitude, longitude] pairs. A null result means no
 * route, no database (including one still being copied) or an SQL error. An empty list means no
 * stops matched.
 */
package app.shapes;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.database.BusDatabase;

import java.util.ArrayList;

public class LocalShapesTask extends AsyncTask<Void, Void, ArrayList<ArrayList<Double>>> {
    protected String routeName = null;
    protected Context context;

    protected LocalShapesTask(Context context, String routeName) {
        this.routeName = routeName;
        this.context = context;
    }

    private ArrayList<ArrayList<Double>> loadShapes(String routeName) {
        if(routeName == null) {
            return null;
        }
        ArrayList<ArrayList<Double>> returnShapes = new ArrayList<>();
        Cursor vehicleCursor = null;
        try {
            final SQLiteDatabase database = BusDatabase.getInstance(context).getReadableDatabase();
            if(database != null) {
                final String vehicleCursorArgument = "route_short_name = ? AND direction_id = ?";
                final String vehicleCursorColumns[] = new String[] {"stop_lat", "stop_lon"};

                // Direction 1's stops follow direction 0's. For example, stops A, B, C one way and
                // C, B, A back give six points: A, B, C, C, B, A.
                for (int i = 0; i < 2; i++) {
                    vehicleCursor = database.query("stops_with_routes", vehicleCursorColumns,
                            vehicleCursorArgument, new String[]{routeName, Integer.toString(i)}, null,
                            null, "stop_sequence");
                    if (vehicleCursor.moveToFirst()) {
                        do {
                            final ArrayList<Double> stop = new ArrayList<>();
                            stop.add(vehicleCursor.getDouble(0));
                            stop.add(vehicleCursor.getDouble(1));
                            returnShapes.add(stop);
                        } while (vehicleCursor.moveToNext());
                    }
                    // Each pass closes its own cursor because the variable is reused. The finally
                    // block closes only a cursor left open when an exception interrupts a pass.
                    vehicleCursor.close();
                }
            } else {
                return null;
            }
        } catch(SQLException e) {
            return null;
        } finally {
            if((vehicleCursor != null) && (!vehicleCursor.isClosed())) {
                vehicleCursor.close();
            }
        }
        return returnShapes;
    }

    @Override
    protected ArrayList<ArrayList<Double>> doInBackground(Void... voids) {
        return loadShapes(routeName);
    }
}

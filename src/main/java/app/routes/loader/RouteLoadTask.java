/*
 * Reads routes from the bus database off the main thread and returns them as Route objects: either
 * every route served at one stop, or every route of one type ordered by short name. doInBackground
 * hands the fields to loadRoutes, which opens the database and stores it in a field that both
 * query helpers read, so the helpers only work after that assignment. The stop query is used
 * whenever stopId is non-null, and the type is then ignored.
 */
package app.routes.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.database.BusDatabase;
import app.routes.model.Route;

import java.util.ArrayList;

public class RouteLoadTask extends AsyncTask<Void, Void, ArrayList<Route>> {
    protected Integer stopId;

    private SQLiteDatabase database;
    private Context context;
    private Integer routeType;

    /**
     * Protected, so instances come from subclasses or this package; a null stopId selects the
     * by-type query.
     */
    protected RouteLoadTask(Context context, Integer routeType, Integer stopId) {
        this.context = context;
        this.routeType = routeType;
        this.stopId = stopId;
    }

    private Cursor queryStopRoutes(){
        Cursor routeCursor = null;

        String[] whereArgs = new String[]{Integer.toString(this.stopId)};

        // The stop id is bound as a parameter, the join on short name takes route_type from the
        // routes table, and DISTINCT drops repeated rows from the join.
        String sql = "SELECT DISTINCT stops.route_id, stops.route_short_name, stops.route_long_name, routes.route_type " +
                "FROM stops_with_routes stops " +
                "JOIN routes routes ON stops.route_short_name = routes.route_short_name " +
                "WHERE stop_id = ?;";

        if (this.database != null) {
            routeCursor = this.database.rawQuery(sql, whereArgs);
            if (routeCursor != null) {
                return routeCursor;
            }
        }

        return null;
    }

    private ArrayList<Route> loadRoutes(Context context, Integer routeType, Integer stopId){

        ArrayList<Route> routes = new ArrayList<Route>();

        // Route type 4 is loaded as route type 1
        if(this.routeType != null && this.routeType == 4) {
            // The field is overwritten rather than the parameter because queryRoutesByType reads
            // this.routeType.
            this.routeType = 1;
        }

        Cursor routeCursor = null;
        try {

            BusDatabase dbHelper = BusDatabase.getInstance(context);
            this.database = dbHelper.getReadableDatabase();
            if (this.database != null) {

                if (stopId != null) {
                    routeCursor = queryStopRoutes();
                } else {
                    routeCursor = queryRoutesByType();

                }

                // moveToFirst is false for an empty result, so no rows and a null cursor both give
                // an empty list.
                if (routeCursor != null && routeCursor.moveToFirst()) {
                    // Found some routes. This is our result
                    do {
                        Route route = new Route();
                        route.setRouteId(routeCursor.getString(0));
                        route.setShortName(routeCursor.getString(1));
                        route.setLongName(routeCursor.getString(2));
                        route.setRouteType(routeCursor.getInt(3));

                        // Matched without regard to case, these short names override the type
                        // column: a row named "BSL" stored with type 1 comes back as type 4, so
                        // the list adapter gives it its own color and icon.
                        switch (routeCursor.getString(1).toLowerCase()) {
                            case "bsl":
                                route.setRouteType(4);
                                break;
                            case "mfl":
                                route.setRouteType(1);
                                break;
                            case "nhsl":
                                route.setRouteType(5);
                                break;
                        }

                        routes.add(route);
                    } while (routeCursor.moveToNext());

                    routeCursor.close();
                }
            }
        } catch (SQLException e) {

            // A failed query ends the load with the routes read so far, possibly none; the
            // isClosed checks here and in finally keep a cursor already closed after the loop from
            // being closed again.
            if(routeCursor != null && !routeCursor.isClosed()){
                routeCursor.close();
            }


        } finally{
            if(routeCursor != null && !routeCursor.isClosed()){
                routeCursor.close();
            }
        }
        return routes;
    }


    private Cursor queryRoutesByType() {
        String[] columns = {"route_id", "route_short_name", "route_long_name","route_type"};
        String[] whereArgs = new String[]{Integer.toString(routeType)};
        String orderBy = "route_short_name";
        Cursor routeCursor = this.database.query("routes", columns, "route_type = ?",
                whereArgs, null, null, orderBy);
        if (routeCursor != null) {
            return routeCursor;
        }
        return null;
    }


    @Override
    protected ArrayList<Route> doInBackground(Void... unused) {
        return loadRoutes(this.context, this.routeType, this.stopId);
    }

}

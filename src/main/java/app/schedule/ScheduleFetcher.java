/*
 * Loads upcoming departures for one stop from a web endpoint and fills in each one's details from
 * the local bus database. getSchedules goes through fetchSchedules, which builds the request URI,
 * parses the body through splitJsonObjects and parseSchedules, then sets each schedule's date,
 * route type and destination. The database helper is assigned only inside fetchSchedules, so
 * queryStopName and getRouteType must not run before it. Route types and destination names are
 * cached per instance and stay across calls. The network call blocks, so getSchedules has to run
 * on a background thread, as ScheduleLoadTask does.
 */
package app.schedule;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import app.database.BusDatabase;
import app.database.DatabaseHelper;
import app.routes.model.Route;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busschedules.model.StopSchedule;
import com.ixrivo.septainstant.helper.AppConstants;
import com.ixrivo.septainstant.main.service.SslClientProvider;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleFetcher {
    protected Context context;
    protected int direction;

    private String routeName;
    private int stopId;
    private DatabaseHelper dbHelper;
    /**
     * Maps a route short name to its route type; entries are added only when a lookup succeeds, so
     * a missing route is queried again on each request.
     */
    private HashMap<String, Integer> routeTypeCache = new HashMap<>();
    /**
     * Maps a route short name to destination names keyed by direction ID; only 0 and 1 can appear,
     * because queryStopName rejects 2 and above.
     */
    private HashMap<String, SparseArray<String> > destinationCache = new HashMap<>();

    /**
     * The Integer direction is unboxed into the int field here, so a null direction throws
     * NullPointerException before any fetching starts.
     */
    ScheduleFetcher(Context context, int stopId, Integer direction, ArrayList<Route> routes) {
        this.context = context;
        this.stopId = stopId;
        this.direction = direction;
        // The route segment lists the short names of the stop's routes; no routes leave it empty.
        ArrayList<String> routeNames = new ArrayList<>();
        if (routes != null) {
            for (Route route : routes) {
                routeNames.add(route.getShortName());
            }
        }
        // Example: routes with short names 17 and 33 give "17,33", which becomes the route segment
        // of the request URI.
        this.routeName = StringUtils.join(routeNames, ",");
    }

    /**
     * Returns the name of the stop with the highest stop_sequence for this route and direction,
     * used as the destination. It returns null for direction 2 or more, a null name, no row, or a
     * failed query. It reads dbHelper, which fetchSchedules must have set first.
     */
    private String queryStopName(String routeShortName, int directionId) {
        if (directionId >= 2 || routeShortName == null) {
            return null;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) return null;

        // A cached name is returned without a query; a route cached only for the other direction
        // falls through to the query.
        if (destinationCache.containsKey(routeShortName)) {
            SparseArray <String> dirNames = destinationCache.get(routeShortName);
            if (dirNames.get(directionId) != null) {
                return dirNames.get(directionId);
            }
        }

        String result;
        Cursor cursor = null;

        try {
            String raw = "SELECT stop_name FROM stops_with_routes " +
                "WHERE route_short_name = ? AND direction_id = ? " +
                "ORDER BY stop_sequence DESC LIMIT 1;";
            String[] args = {routeShortName, Integer.toString(directionId)};

            cursor = db.rawQuery(raw, args);

            // LIMIT 1 allows at most one row, so the loop body runs at most once, and a null
            // stop_name is neither cached nor returned.
            if (cursor.moveToFirst()) {
                do {
                    String stopName = cursor.getString(0);
                    if (stopName != null) {
                        result = stopName;
                        // A route already cached for the other direction gets this direction added
                        // to its existing array instead of a new one.
                        if (destinationCache.containsKey(routeShortName)) {
                            SparseArray <String> destNames =
                                    destinationCache.get(routeShortName);
                            destNames.put(directionId, result);
                        } else {
                            SparseArray <String> destNames = new SparseArray<>();
                            destNames.put(directionId, stopName);
                            destinationCache.put(routeShortName, destNames);
                        }
                        if (cursor != null) { cursor.close(); }
                        return result;
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) { cursor.close(); }
        }
        // Reached when there is no row, the name is null, or an SQLException was swallowed above.
        return null;
    }

    private ArrayList <StopSchedule> fetchSchedules(int stopId, String routeName, int direction) {
        String directionId;
        // Direction 0 becomes "o", 1 becomes "i", 2 becomes an empty segment, and any other value
        // becomes null.
        switch (direction) {
            case 0: directionId = "o"; break;
            case 1: directionId = "i"; break;
            case 2: directionId = ""; break;
            default: directionId = null; break;
        }
        String rawJson;
        // The URI template is a string resource, filled with the stop ID, the comma-joined route
        // names, the direction code and the fixed value 15, all as text.
        String uri = String.format(context.getString(R.string.bus_schedules_uri),
                String.valueOf(stopId), routeName, directionId, String.valueOf(15));

        try {
            // dbHelper must be set here, before the loop below calls getRouteType and
            // queryStopName, which both read it.
            dbHelper = BusDatabase.getInstance(context);
            Request request = new Request.Builder()
                                .url(uri)
                                .build();
            // execute blocks until the response arrives; on Android's main thread a network call
            // like this throws NetworkOnMainThreadException.
            Response response = SslClientProvider.getInstance(context).getClient()
                                        .newCall(request).execute();
            rawJson = response.body().string();

            // parseSchedules gives null for malformed JSON, which skips the block below and makes
            // this method return null.
            ArrayList<StopSchedule> schedules = parseSchedules(rawJson);
            DateFormat formatter = AppConstants.shortDateTimeFormat;

            // The zone is set on the shared formatter object itself, so every user of
            // AppConstants.shortDateTimeFormat then reads times as New York local time.
            TimeZone tz = TimeZone.getTimeZone("America/New_York");
            ((SimpleDateFormat) formatter).setTimeZone(tz);

            if (schedules != null) {
                Iterator<StopSchedule> itr = schedules.iterator();
                // An explicit iterator lets entries with no time string be removed during the
                // walk.
                while (itr.hasNext()) {
                    StopSchedule schedule = itr.next();
                    String dateTimeString = schedule.getStringTime();
                    if (dateTimeString != null) {
                        Calendar calendar = Calendar.getInstance(tz, Locale.US);
                        // A time string the formatter cannot read throws ParseException, which
                        // drops the whole list and returns null.
                        Date parsedDate = formatter.parse(dateTimeString);
                        calendar.setTime(parsedDate);
                        try {
                            // The SHORT US names map "Sun".."Sat" to DAY_OF_WEEK 1..7, and an
                            // unknown day text gives null, which leaves the date unchanged.
                            // Example: parsed date Wednesday (4), day text "Mon" (2). Since 2 < 4,
                            // the date moves 2 + 7 - 4 = 5 days on, to the next Monday.
                            Integer scheduleDayNum = calendar.getDisplayNames(Calendar.DAY_OF_WEEK,
                                     Calendar.SHORT, Locale.US).get(schedule.getDayText());
                            if (scheduleDayNum != null && scheduleDayNum < calendar.get(Calendar.DAY_OF_WEEK)) {
                                calendar.add(Calendar.DAY_OF_WEEK, scheduleDayNum + 7 - calendar.get(Calendar.DAY_OF_WEEK));
                            }
                        } catch (NumberFormatException ex) {
                        }
                        // Taking the calendar's millisecond value stores the day-adjusted instant
                        // rather than the raw parsed date.
                        schedule.setDateTime(new Date(calendar.getTimeInMillis()));

                    } else {
                        // A schedule with no time string is left out of the returned list.
                        itr.remove();
                    }
                    // The database is queried only for a route or direction not yet cached on this
                    // instance; a route whose type lookup failed is queried again.
                    schedule.setRouteType(getRouteType(schedule.getRoute()));
                    schedule.setDestinationName(
                            queryStopName(schedule.getRoute(), schedule.getDirectionID()));
                }
                // The order comes from StopSchedule's own natural ordering.
                Collections.sort(schedules);
                return schedules;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException | ParseException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
        }
        // Reached after any caught exception or when parsing gave null; exceptions not caught
        // above still propagate to the caller.
        return null;
    }

    /**
     * For each JSON object text, a top-level value that is an object adds each nested object as
     * one schedule, and a top-level array is read whole as a list; other value types are ignored.
     * Example: {"a":{"x":{...},"y":{...}},"b":[{...}]} yields three schedules. Any JSON or Gson
     * error drops everything parsed so far and returns null.
     */
    private ArrayList <StopSchedule> parseSchedules(String rawResponse) {
        Gson gson = new Gson();
        ArrayList <StopSchedule> result = new ArrayList<>();
        ArrayList <String> stopScheduleJsonArray = splitJsonObjects(rawResponse);

        try {
            for (String jsonSection: stopScheduleJsonArray) {
                JSONObject response = new JSONObject(jsonSection);

                Iterator<String> iterator1 = response.keys();
                while (iterator1.hasNext()) {
                    String key1 = iterator1.next();
                    Object value1 = response.get(key1);
                    if (value1 instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) value1;
                        Iterator<String> iterator2 = jsonObject.keys();
                        while (iterator2.hasNext()) {
                            String key2 = iterator2.next();
                            Object value2 = jsonObject.get(key2);
                            if (value2 instanceof JSONObject) {
                                JSONObject jsonObject2 = (JSONObject) value2;
                                result.add(gson.fromJson(jsonObject2.toString(),
                                        new TypeToken<StopSchedule>() {
                                        }.getType()));
                            }
                        }
                    } else if (value1 instanceof JSONArray) {
                        JSONArray jsonArray = (JSONArray) value1;
                        result.addAll(gson.fromJson(jsonArray.toString(),
                                new TypeToken<ArrayList<StopSchedule>>() {
                                }.getType()));
                    }
                }
            }
        } catch (JsonParseException jpe) {
            jpe.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Splits a body made of JSON objects written back to back into one text per object, by
     * splitting on the closing pattern and adding it back. Example: X}]}Y}]} splits into X and Y,
     * because split drops the trailing empty piece, and becomes X}]} and Y}]}. The }]}{ check is
     * tried before }}}{, and a body with neither stays whole.
     */
    private ArrayList<String> splitJsonObjects(String rawString) {
        ArrayList<String> result = new ArrayList<>();
        if (rawString.contains("}]}{")) {
            // Pattern.quote makes the braces and bracket match literally rather than as regex
            // syntax.
            String[] array = rawString.split(Pattern.quote("}]}"));
            for (String arrayElement: array) {
                result.add(arrayElement.concat("}]}"));
            }
        } else if (rawString.contains("}}}{")) {
            String[] array = rawString.split(Pattern.quote("}}}"));
            for (String arrayElement: array) {
                result.add(arrayElement.concat("}}}"));
            }
        } else {
            result.add(rawString);
        }
        return result;
    }

    /**
     * Returns the route type from the routes table, with the fixed overrides below, or -1 for no
     * database, no row, or a query error. Example: a stored type of 3 for a route named BSL
     * returns 4, since the stored name is lowercased before matching.
     */
    private int getRouteType(String routeName) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (db == null) return -1;

        // The cache is checked only after the database is obtained, so a null database gives -1
        // even for a cached route.
        if (routeTypeCache.containsKey(routeName)) {
            return routeTypeCache.get(routeName);
        }
        // When a row exists, column 1 always replaces this default; with no row the method returns
        // -1 instead.
        int result = 1;
        String[] columns = {"route_short_name", "route_type"};
        String selection = "route_short_name = ?";
        String[] selectionArgs = {routeName};
        Cursor cursor = null;

        try {
            cursor = db.query("routes",
                    columns, selection, selectionArgs,
                    null, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(1);
                // Named rail lines get fixed route types instead of the stored one
                switch (cursor.getString(0).toLowerCase()) {
                    case "bsl":
                        result = 4;
                        break;
                    case "mfl":
                        result = 1;
                        break;
                    case "nhsl":
                        result = 5;
                        break;
                }
                routeTypeCache.put(routeName, result);
            } else {
                return -1;
            }
        } catch (SQLException e) {
            return -1;
        } finally {
            if (cursor != null) { cursor.close(); }
        }
        return result;
    }

    /**
     * Each call repeats the network fetch; only the route-type and destination caches carry over
     * between calls.
     */
    public ArrayList <StopSchedule> getSchedules() {
        return fetchSchedules(stopId, routeName, direction);
    }
}

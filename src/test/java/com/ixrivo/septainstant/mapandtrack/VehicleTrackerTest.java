/*
 * Exercises VehicleTrackerActivity on Robolectric, reading the GoogleMap's polylines, markers and
 * camera fields directly. A tracker is opened from StopListActivity's tracker button, from
 * StopTimesActivity's map area, or from an intent built with a routes_to_display list. Vehicle
 * data come from TransitServer on port 8765, or in one test from a JDK HttpServer bound to that
 * same port. Lines and markers appear only after background requests, so every check first waits
 * through TestSupport.waitFor. Each test ends by pausing its controller.
 */
package com.ixrivo.septainstant.mapandtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.routes.model.Route;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.TestSupport;
import com.ixrivo.septainstant.busschedules.activity.StopTimesActivity;
import com.ixrivo.septainstant.busschedules.view.VehicleIconView;
import com.ixrivo.septainstant.busstops.activity.StopListActivity;
import com.ixrivo.septainstant.mapandtrack.activity.VehicleTrackerActivity;
import com.ixrivo.septainstant.standin.TransitServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The vehicle tracker as the stop list and the stop times open it; marker, camera, toggle and refresh rules. */
@RunWith(RobolectricTestRunner.class)
public class VehicleTrackerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }


    /**
     * Collects the routes into an ArrayList so the list goes into the intent as one Serializable
     * extra.
     */
    private static Intent trackerIntent(Route... routes) {
        ArrayList<Route> list = new ArrayList<>();
        for (Route route : routes) list.add(route);
        return new Intent(RuntimeEnvironment.getApplication(), VehicleTrackerActivity.class)
                .putExtra("routes_to_display", list);
    }

    /**
     * Reaches the map through the fragment's map field rather than a callback, finding the
     * fragment by the bustracker_mapview id.
     */
    private static GoogleMap map(VehicleTrackerActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bustracker_mapview)).map;
    }

    /**
     * Route icons are the children of the horizontal scroll's inner layout; index 0 is the first
     * icon.
     */
    private static VehicleIconView icon(VehicleTrackerActivity activity, int index) {
        return (VehicleIconView) ((LinearLayout) activity.findViewById(R.id.horizontal_scroll_inner_layout)).getChildAt(index);
    }

    /**
     * Identifies the icon's current background by the resource id its drawable was created from,
     * which tells bus_round apart from greyed_button_round.
     */
    private static int iconImage(VehicleIconView icon) {
        return shadowOf(((ImageView) icon.findViewById(R.id.vehicle_icon_background)).getDrawable()).getCreatedFromResId();
    }

    /** A finger down and up on the icon, as the screen delivers a tap. */
    private static void tap(VehicleIconView icon) {
        // Both events share one down time. The up event comes 50 ms later at the same point (5, 5)
        // inside the icon, so the view receives a complete tap.
        long now = SystemClock.uptimeMillis();
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static void assertCamera(GoogleMap map, double lat, double lng, float zoom) {
        // Position must match within 1e-9 degrees; zoom must match exactly.
        assertEquals(lat, map.camera.target.latitude, 1e-9);
        assertEquals(lng, map.camera.target.longitude, 1e-9);
        assertEquals(zoom, map.camera.zoom, 0);
    }

    private static Set<String> routesMarked(GoogleMap map) {
        Set<String> routes = new HashSet<>();
        // Keeps the text before the first space, which is the route number in a title such as 9 to
        // Media #51; a title with no space is kept whole.
        for (Marker marker : map.markers) routes.add(marker.getTitle().split(" ")[0]);
        return routes;
    }

    private static MenuItem refreshItem(VehicleTrackerActivity activity) {
        // Returns null until the options menu exists, which is why the last test waits for it.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.vehicle_tracker_refresh_button);
    }

    @Test
    public void stopListOpensTheTrackerWithTheRouteLineVehiclesAndToggle() throws Exception {
        Intent list = new Intent(RuntimeEnvironment.getApplication(), StopListActivity.class)
                .putExtra("route_object", TestSupport.route("9", 3));
        StopListActivity stops = Robolectric.buildActivity(StopListActivity.class, list).setup().get();
        // The tracker button starts the tracker only as an intent, which is then fed to a fresh
        // controller.
        stops.findViewById(R.id.bus_tracker_button).performClick();
        Intent intent = shadowOf(stops).getNextStartedActivity();
        assertEquals(VehicleTrackerActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<VehicleTrackerActivity> controller =
                Robolectric.buildActivity(VehicleTrackerActivity.class, intent).setup();
        VehicleTrackerActivity activity = controller.get();
        GoogleMap map = map(activity);
        // Waits for the route line and at least two vehicles, because the icon check below
        // requires both headings.
        TestSupport.waitFor(() -> map.polylines.size() == 1 && map.markers.size() >= 2);
        assertEquals("Vehicle Tracker", activity.getSupportActionBar().getTitle().toString());

        // The line: both directions' stops in order; the camera on the point a quarter along (6 points: index 1).
        Polyline line = map.polylines.get(0);
        double[][] stopsOf9 = {{39.9490, -75.1493}, {39.9503, -75.1603}, {39.9515, -75.1706},
                {39.9498, -75.1710}, {39.9486, -75.1608}, {39.9473, -75.1497}};
        assertEquals(stopsOf9.length, line.getPoints().size());
        for (int i = 0; i < stopsOf9.length; i++) {
            assertEquals(stopsOf9[i][0], line.getPoints().get(i).latitude, 1e-9);
            assertEquals(stopsOf9[i][1], line.getPoints().get(i).longitude, 1e-9);
        }
        assertEquals(activity.getResources().getColor(R.color.route_line_fill), line.getColor());
        // Index 1 of stopsOf9 is 39.9503, -75.1603. The route view uses zoom 12, against 16 for a
        // stop and 9 for the city default in the other tests.
        assertCamera(map, 39.9503, -75.1603, 12);

        // One round bus icon for the route.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.horizontal_scroll_inner_layout)).getChildCount());
        VehicleIconView icon = icon(activity, 0);
        assertEquals("9", icon.getRouteNumber());
        assertEquals(R.drawable.bus_round, iconImage(icon));

        // The stand-in's vehicles of route 9 (every pattern has one under way at any time): the heading's icon,
        // "<route> to <destination> #<block>", "<heading> (<n> min(s) ago)", at a stop of the route.
        Pattern title = Pattern.compile("9 to (Chestnut St & 18th St|Walnut St & 5th St) #\\d+");
        Pattern snippet = Pattern.compile("(WestBound|EastBound) \\((\\d) (min|mins) ago\\)");
        Set<Integer> icons = new HashSet<>();
        for (Marker marker : map.markers) {
            // matches() tests the whole title and snippet, so any extra text fails.
            Matcher t = title.matcher(marker.getTitle()), s = snippet.matcher(marker.getSnippet());
            assertTrue(marker.getTitle(), t.matches());
            assertTrue(marker.getSnippet(), s.matches());
            // Chestnut St & 18th St marks a west-bound vehicle; the other destination, Walnut St &
            // 5th St, must pair with EastBound and the east icon.
            boolean west = t.group(1).startsWith("Chestnut");
            assertEquals(west ? "WestBound" : "EastBound", s.group(1));
            // Singular only for one: "1 min" and "3 mins" pass, while "1 mins" or "3 min" fail;
            // the single \d limits ages to 0 through 9.
            assertEquals(s.group(2).equals("1") ? "min" : "mins", s.group(3));
            assertEquals(west ? R.drawable.vehicle_west : R.drawable.vehicle_east, marker.icon.resourceId);
            icons.add(marker.icon.resourceId);
            boolean atStop = false;
            for (double[] stop : stopsOf9) {
                // Compared with ==, no tolerance: each vehicle must sit on a stop's exact
                // coordinates.
                atStop |= stop[0] == marker.getPosition().latitude && stop[1] == marker.getPosition().longitude;
            }
            assertTrue(atStop);
            assertTrue(marker.isVisible());
        }
        // Both heading icons seen means both directions had a vehicle on the map.
        assertEquals(2, icons.size());

        // While the service answers, the refresh item says so and stays disabled.
        assertEquals(activity.getString(R.string.vehicles_tracking_live_update_button), refreshItem(activity).getTitle().toString());
        // Disabled while live, so the user can't trigger a refresh the timer already covers.
        assertFalse(refreshItem(activity).isEnabled());

        // A tap (reacting on finger-up) hides the route's line and vehicles and greys the icon; a second shows them.
        tap(icon);
        // The same Polyline object is hidden rather than removed, so the reference taken earlier
        // still shows the change.
        assertFalse(line.isVisible());
        for (Marker marker : map.markers) assertFalse(marker.isVisible());
        assertEquals(R.drawable.greyed_button_round, iconImage(icon));
        tap(icon);
        assertTrue(line.isVisible());
        for (Marker marker : map.markers) assertTrue(marker.isVisible());
        assertEquals(R.drawable.bus_round, iconImage(icon));
        controller.pause();
    }

    @Test
    public void stopTimesOpensTheTrackerCentredOnTheStopWithEachOfItsRoutes() throws Exception {
        Intent times = new Intent(RuntimeEnvironment.getApplication(), StopTimesActivity.class)
                .putExtra("stop_id", 2002).putExtra("direction_id", 0).putExtra("direction_name", "WestBound");
        ActivityController<StopTimesActivity> stopController =
                Robolectric.buildActivity(StopTimesActivity.class, times).setup();
        StopTimesActivity stop = stopController.get();
        LinearLayout stopIcons = stop.findViewById(R.id.horizontal_scroll_inner_layout);
        // The stop serves two routes; waits until both icons exist before tapping the map area.
        TestSupport.waitFor(() -> stopIcons.getChildCount() == 2);
        stop.findViewById(R.id.clickable_map_area_hack).performClick();
        Intent intent = shadowOf(stop).getNextStartedActivity();
        // Paused once its intent is taken, before the tracker is built.
        stopController.pause();
        assertEquals(VehicleTrackerActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<VehicleTrackerActivity> controller =
                Robolectric.buildActivity(VehicleTrackerActivity.class, intent).setup();
        VehicleTrackerActivity activity = controller.get();
        GoogleMap map = map(activity);
        // Counts distinct routes by title prefix, since one route can show several vehicles.
        TestSupport.waitFor(() -> map.polylines.size() == 2 && routesMarked(map).size() == 2);

        // The camera stays on the stop (Chestnut St & 12th St) at the close zoom; the lines do not move it.
        assertCamera(map, 39.9503, -75.1603, 16);
        Set<String> routes = new HashSet<>();
        for (int i = 0; i < 2; i++) routes.add(icon(activity, i).getRouteNumber());
        // Set.of ignores the order of the icons.
        assertEquals(Set.of("9", "21"), routes);
        assertEquals(routes, routesMarked(map));
        controller.pause();
    }

    @Test
    public void laterPollsMoveRebuildAndRemoveMarkersWhileAHiddenRouteStaysHidden() throws Exception {
        // A vehicle-location answer the test changes between polls.
        AtomicReference<String> answer = new AtomicReference<>("{\"bus\":["
                + "{\"VehicleID\":501,\"BlockID\":51,\"Offset\":1,\"Direction\":\"Northbound\",\"destination\":\"Media\",\"lat\":39.1,\"lng\":-75.1},"
                + "{\"VehicleID\":502,\"BlockID\":52,\"Offset\":3,\"Direction\":\"southbound\",\"destination\":\"Center City\",\"lat\":39.2,\"lng\":-75.2},"
                + "{\"VehicleID\":503,\"BlockID\":53,\"Offset\":0,\"Direction\":\"NB\",\"destination\":\"Media\",\"lat\":39.3,\"lng\":-75.3},"
                + "{\"VehicleID\":504,\"BlockID\":54,\"Offset\":2,\"Direction\":\"Loop\",\"destination\":\"\",\"lat\":39.4,\"lng\":-75.4}]}");
        TransitServer.stop();
        // Binds loopback port 8765, which TransitServer has just freed; a backlog of 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        // Every path under /vehicles/ gets the current answer, so setting a new string changes
        // what the next poll sees.
        server.createContext("/vehicles/", ex -> {
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            // Sends the exact body length, so the response has a fixed size rather than chunks.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            ActivityController<VehicleTrackerActivity> controller =
                    Robolectric.buildActivity(VehicleTrackerActivity.class, trackerIntent(TestSupport.route("9", 3))).setup();
            VehicleTrackerActivity activity = controller.get();
            GoogleMap map = map(activity);
            TestSupport.waitFor(() -> map.polylines.size() == 1 && map.markers.size() == 4);
            List<String> titles = new ArrayList<>(), snippets = new ArrayList<>();
            List<Integer> icons = new ArrayList<>();
            for (Marker marker : map.markers) {
                titles.add(marker.getTitle());
                snippets.add(marker.getSnippet());
                icons.add(marker.icon.resourceId);
            }
            // Titles follow the answer's order as route, "to" destination, #block. 503, whose NB
            // heading is not recognised, becomes Unknown direction #53. 504, with no destination,
            // shows only 9 #54.
            assertEquals(List.of("9 to Media #51", "9 to Center City #52", "Unknown direction #53", "9 #54"), titles);
            // (A later poll moving 53 would set its snippet from the heading, so only the others are read.)
            assertEquals(List.of("Northbound (1 min ago)", "southbound (3 mins ago)", "Loop (2 mins ago)"),
                    List.of(snippets.get(0), snippets.get(1), snippets.get(3)));
            assertEquals(List.of(R.drawable.vehicle_north, R.drawable.vehicle_south, R.drawable.vehicle_unknown,
                    R.drawable.vehicle_unknown), icons);
            // The start's polls run side by side on the AsyncTask pool: let them all land first.
            TestSupport.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
            // Drains whatever those polls posted to the main thread, so the marker list is final
            // before references are taken.
            shadowOf(Looper.getMainLooper()).idle();
            // Kept to tell later which markers were reused and which were replaced.
            Marker first = map.markers.get(0), second = map.markers.get(1), fourth = map.markers.get(3);

            // Hidden route; then 51 moves, 52 changes its destination, 53 is no longer reported, 55 is new.
            tap(icon(activity, 0));
            answer.set("{\"bus\":["
                    + "{\"VehicleID\":501,\"BlockID\":51,\"Offset\":2,\"Direction\":\"Northbound\",\"destination\":\"Media\",\"lat\":39.5,\"lng\":-75.5},"
                    + "{\"VehicleID\":502,\"BlockID\":52,\"Offset\":0,\"Direction\":\"southbound\",\"destination\":\"Media\",\"lat\":39.2,\"lng\":-75.2},"
                    + "{\"VehicleID\":504,\"BlockID\":54,\"Offset\":2,\"Direction\":\"Loop\",\"destination\":\"\",\"lat\":39.4,\"lng\":-75.4},"
                    + "{\"VehicleID\":505,\"BlockID\":55,\"Offset\":4,\"Direction\":\"Eastbound\",\"destination\":\"Media\",\"lat\":39.6,\"lng\":-75.6}]}");
            controller.pause().resume(); // the refresh timer polls at once on resume
            // Four again once 52's old marker is gone: 53 removed, 55 added.
            TestSupport.waitFor(() -> map.markers.size() == 4 && !map.markers.contains(second));

            // 501 keeps its marker object at index 0. Only its position and snippet change, to
            // 39.5 and "2 mins ago" from the new Offset of 2.
            assertSame(first, map.markers.get(0));
            assertEquals(39.5, first.getPosition().latitude, 1e-9);
            assertEquals("Northbound (2 mins ago)", first.getSnippet());
            // 504 is unchanged, keeps its marker and moves up to index 1 once 53 and the old 52
            // are removed; the rebuilt and added markers go to the end.
            assertSame(fourth, map.markers.get(1));
            Marker rebuilt = map.markers.get(2), added = map.markers.get(3);
            // A changed destination gives 52 a new marker rather than an updated title on the old
            // one.
            assertNotSame(second, rebuilt);
            assertEquals("9 to Media #52", rebuilt.getTitle());
            assertEquals("9 to Media #55", added.getTitle());
            // Eastbound maps to vehicle_east, just as EastBound does in the first test.
            assertEquals(R.drawable.vehicle_east, added.icon.resourceId);
            // The rebuilt and added markers take on the route's hidden state too.
            for (Marker marker : map.markers) assertFalse(marker.isVisible());

            tap(icon(activity, 0));
            for (Marker marker : map.markers) assertTrue(marker.isVisible());
            assertTrue(map.polylines.get(0).isVisible());
            controller.pause();
        } finally {
            // stop(0) closes at once, freeing the port so the shared server can return for the
            // other tests.
            server.stop(0);
            TransitServer.start(8765);
        }
    }

    @Test
    public void withoutACentreOrLineTheCameraStaysOnTheCityAndRefreshFollowsTheService() throws Exception {
        // A route the bus database has no stops for: no line, so the default camera stays.
        ActivityController<VehicleTrackerActivity> controller =
                Robolectric.buildActivity(VehicleTrackerActivity.class, trackerIntent(TestSupport.route("X9", 3))).setup();
        VehicleTrackerActivity activity = controller.get();
        GoogleMap map = map(activity);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits for the camera, the menu and an idle AsyncTask pool with an empty queue, so no
        // start-up poll can still change the title once the server stops.
        TestSupport.waitFor(() -> map.camera != null && refreshItem(activity) != null
                && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // The city default is 39.9522, -75.1642 at zoom 9.
        assertCamera(map, 39.9522, -75.1642, 9);
        String live = activity.getString(R.string.vehicles_tracking_live_update_button);
        String down = activity.getString(R.string.no_vehicles_server_down_button);

        TransitServer.stop();
        try {
            // Resume polls at once, now against a closed port.
            controller.pause().resume();
            TestSupport.waitFor(() -> down.equals(refreshItem(activity).getTitle().toString()));
            // A failed poll leaves the item enabled under the server-down title.
            assertTrue(refreshItem(activity).isEnabled());
        } finally {
            TransitServer.start(8765);
        }
        // A manual refresh with the server back returns the item to the live title and disables
        // it.
        shadowOf(activity).clickMenuItem(R.id.vehicle_tracker_refresh_button);
        TestSupport.waitFor(() -> live.equals(refreshItem(activity).getTitle().toString()));
        assertFalse(refreshItem(activity).isEnabled());
        // Nothing is drawn for X9, and the camera never leaves the default.
        assertTrue(map.polylines.isEmpty() && map.markers.isEmpty());
        assertCamera(map, 39.9522, -75.1642, 9);
        controller.pause();
    }
}

/*
 * Robolectric tests for RouteListActivity and StopListActivity, backed by the bundled database.
 * Helpers open each screen with the extras the app passes and wait through TestSupport.waitFor for
 * rows or the empty text. They also read row texts, marking a visible favourite star with " *",
 * and capture the intent a tap starts. The tests cover the one-time database copy, route order per
 * type, the stop list's directions, favourites, reverse and launches, tracker styling, and the
 * lower-level comparator, type mapping and stop queries.
 */
package com.ixrivo.septainstant.busroutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.favourites.storage.FavouritesDao;
import app.routes.loader.RouteLoadTask;
import app.routes.model.Route;
import app.routes.sort.RouteNameComparator;
import app.routes.tasks.RouteStopsTask;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.TestSupport;
import com.ixrivo.septainstant.busroutes.activity.RouteListActivity;
import com.ixrivo.septainstant.busschedules.activity.StopTimesActivity;
import com.ixrivo.septainstant.busstops.activity.StopListActivity;
import com.ixrivo.septainstant.busstops.model.BusStop;
import com.ixrivo.septainstant.helper.SeptaApplication;
import com.ixrivo.septainstant.main.model.BusFavourite;
import com.ixrivo.septainstant.main.model.DatabaseInstallEvent;
import com.ixrivo.septainstant.main.model.DatabaseType;
import com.ixrivo.septainstant.mapandtrack.activity.VehicleTrackerActivity;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The route list of each transport type and the stop list of a route. */
@RunWith(RobolectricTestRunner.class)
public class RouteAndStopListTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /** Opens the route list as MainActivity's buttons do and waits for the routes or the no-routes text. */
    private RouteListActivity routeList(int transportType) throws Exception {
        // The "transport_type" extra picks the list. For example, 1 lists BSL, MFL and NHSL, and 3
        // lists buses 9, 21 and 42.
        RouteListActivity activity = Robolectric.buildActivity(RouteListActivity.class,
                new Intent(app, RouteListActivity.class).putExtra("transport_type", transportType)).setup().get();
        ListView list = activity.findViewById(R.id.routelist_listview);
        TextView pending = activity.findViewById(R.id.routelist_pending_request_text);
        // Either condition ends the wait, so a type with no routes returns as soon as the
        // no_routes text shows.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0
                || pending.getText().toString().equals(app.getString(R.string.no_routes)));
        return activity;
    }

    private static Intent tap(ListView list, int position) {
        // The click's handler may post to the main looper, so the looper is idled before the
        // started intent is read.
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Read from the application shadow, which records starts made by any activity; null means
        // nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the stop list and waits for the header and the stops or the no-stops text. */
    private ActivityController<StopListActivity> stopList(Intent intent) throws Exception {
        ActivityController<StopListActivity> controller = Robolectric.buildActivity(StopListActivity.class, intent).setup();
        TextView towards = controller.get().findViewById(R.id.route_towards_indicator);
        TextView pending = controller.get().findViewById(R.id.stoplist_pending_request_text);
        // The header must be filled, and the pending text either made INVISIBLE by loaded stops or
        // showing no_stops when there are none.
        TestSupport.waitFor(() -> towards.length() > 0 && (pending.getVisibility() == View.INVISIBLE
                || pending.getText().toString().equals(app.getString(R.string.no_stops))));
        return controller;
    }

    /** The text each row of the list shows, with " *" where it shows a favourite star. */
    private static List<String> rows(Activity activity, int listId, int textId) {
        ListView list = activity.findViewById(listId);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so it reflects the adapter's data at call
            // time without needing a layout pass.
            View row = list.getAdapter().getView(i, null, list);
            // Route rows have no star view, so star is null there and no " *" is added.
            View star = row.findViewById(R.id.stoplist_favourite_star);
            shown.add(((TextView) row.findViewById(textId)).getText() + (star != null && star.getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return shown;
    }

    private static List<String> routes(Activity activity) {
        return rows(activity, R.id.routelist_listview, R.id.vehicle_icon_route_text);
    }

    private static List<String> stops(Activity activity) {
        return rows(activity, R.id.stoplist_listview, R.id.stoplist_stoptitle);
    }

    private static boolean reverseShown(StopListActivity activity) {
        // Reads the visibility of the reverse item in the options menu Robolectric recorded for
        // the activity.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.stop_list_route_reverse_button).isVisible();
    }

    /** Saves a bus favourite as StopTimesActivity's star does (the titles don't matter here). */
    private void saveFavourite(int stopId, int directionId) {
        BusFavourite fav = new BusFavourite();
        fav.setDirectionID(directionId);
        fav.setDepartureStopID(stopId);
        FavouritesDao.getInstance().saveBusFavourite(app, fav);
    }

    @Test
    public void routeListCopiesTheDatabaseOnceAndListsEachTypeInNaturalOrder() throws Exception {
        // The bus database starts uninstalled, so the first route list has to copy it.
        assertFalse(app.getDatabasePath(DatabaseType.TYPE_BUS.name).exists());
        List<DatabaseInstallEvent> completed = new CopyOnWriteArrayList<>();
        Object installListener = new Object() {
            @Subscribe
            public void onInstall(DatabaseInstallEvent event) {
                // Only completion events are kept. Progress events for the same copy are ignored.
                if (event.isComplete) completed.add(event);
            }
        };
        SeptaApplication.eventBus.register(installListener);
        // Unregistered in finally so the listener cannot stay on the app-wide bus if the assertion
        // throws.
        try {
            assertEquals(Arrays.asList("BSL", "MFL", "NHSL"), routes(routeList(1)));
        } finally {
            SeptaApplication.eventBus.unregister(installListener);
        }
        // Exactly one completion, for TYPE_BUS at 100 percent, while the subway list loaded.
        assertEquals(1, completed.size());
        assertEquals(DatabaseType.TYPE_BUS + " 100", completed.get(0).mDatabaseType + " " + completed.get(0).percentCopied);
        assertTrue(app.getDatabasePath(DatabaseType.TYPE_BUS.name).exists());

        // 15 before 101 shows numeric order; string order would put "101" first.
        assertEquals(Arrays.asList("15", "101"), routes(routeList(0)));
        RouteListActivity buses = routeList(3);
        assertEquals(Arrays.asList("9", "21", "42"), routes(buses));

        // Tapping row 1 of the bus list starts StopListActivity with Route 21 in the
        // "route_object" extra.
        Intent stops = tap(buses.findViewById(R.id.routelist_listview), 1);
        assertEquals(StopListActivity.class.getName(), stops.getComponent().getClassName());
        assertEquals("21", ((Route) stops.getSerializableExtra("route_object")).getRouteId());

        RouteListActivity rail = routeList(2); // no routes of this type
        assertEquals(0, routes(rail).size());
        // With no routes, the pending text stays visible to show no_routes.
        assertEquals(View.VISIBLE, rail.findViewById(R.id.routelist_pending_request_text).getVisibility());
    }

    @Test
    public void stopListShowsTheDirectionWithStarsReversesAndOpensStopTimesAndTheTracker() throws Exception {
        // Stars match on both stop and direction. (2002, 0) stars a direction-0 row, while (2003,
        // 1) and (2005, 1) show only after reversing to direction 1, where 2005 stars "Walnut St &
        // 12th St".
        saveFavourite(2002, 0);
        saveFavourite(2003, 1);
        saveFavourite(2005, 1);
        RouteListActivity buses = routeList(3);
        ActivityController<StopListActivity> controller = stopList(tap(buses.findViewById(R.id.routelist_listview), 0));
        StopListActivity activity = controller.get();
        TextView towards = activity.findViewById(R.id.route_towards_indicator);
        ListView list = activity.findViewById(R.id.stoplist_listview);

        assertEquals("Bus9", activity.getSupportActionBar().getTitle().toString());
        // The header names the last stop of the direction shown. After the reverse below it names
        // Walnut St & 5th St, the new last row.
        assertEquals("Towards: Chestnut St & 18th St", towards.getText().toString());
        assertEquals(Arrays.asList("Chestnut St & 5th St", "Chestnut St & 12th St *", "Chestnut St & 18th St"),
                stops(activity));
        assertTrue(reverseShown(activity));

        Button tracker = activity.findViewById(R.id.bus_tracker_button);
        // The bus route gets bus_tracker_button. The BSL test below expects bsl_tracker_button, so
        // the drawable depends on the route.
        assertEquals(R.drawable.bus_tracker_button, shadowOf(tracker.getBackground()).getCreatedFromResId());
        tracker.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleTrackerActivity.class.getName(), map.getComponent().getClassName());
        // The tracker receives a list of routes with this one first.
        assertEquals("9", ((Route) ((List<?>) map.getSerializableExtra("routes_to_display")).get(0)).getShortName());

        // Row 2 is stop 2003 in direction 0. The intent carries the stop, the direction and the
        // direction's last stop name.
        Intent times = tap(list, 2);
        assertEquals(StopTimesActivity.class.getName(), times.getComponent().getClassName());
        assertEquals(2003, times.getIntExtra("stop_id", -1));
        assertEquals(0, times.getIntExtra("direction_id", -1));
        assertEquals("Chestnut St & 18th St", times.getStringExtra("direction_name"));

        // A stop starred in StopTimesActivity shows its star on return.
        saveFavourite(2001, 0);
        // Pausing and resuming makes the list show the star saved after it first loaded.
        controller.pause().resume();
        assertEquals("Chestnut St & 5th St *", stops(activity).get(0));

        // Reverse loads direction 1, and the wait polls until the first stop's id is 2004.
        shadowOf(activity).clickMenuItem(R.id.stop_list_route_reverse_button);
        TestSupport.waitFor(() -> ((BusStop) list.getAdapter().getItem(0)).getStopID() == 2004);
        assertEquals("Towards: Walnut St & 5th St", towards.getText().toString());
        assertEquals(Arrays.asList("Walnut St & 18th St", "Walnut St & 12th St *", "Walnut St & 5th St"),
                stops(activity));
        // After reversing, taps carry direction 1 and the new last stop name.
        times = tap(list, 0);
        assertEquals(2004, times.getIntExtra("stop_id", -1));
        assertEquals(1, times.getIntExtra("direction_id", -1));
        assertEquals("Walnut St & 5th St", times.getStringExtra("direction_name"));
    }


    @Test
    public void stopListStylesTheTrackerByTypeAndOffersReverseOnlyForTwoDirections() throws Exception {
        // Row 0 of the type-1 list is BSL, following the order checked in the first test.
        Intent bsl = tap(routeList(1).findViewById(R.id.routelist_listview), 0);
        StopListActivity subway = stopList(bsl).get();
        // The title runs two parts together with no space between them.
        assertEquals("Broad Street ServiceBSL", subway.getSupportActionBar().getTitle().toString());
        Button tracker = subway.findViewById(R.id.bus_tracker_button);
        // The subway tracker button reads "Map" and uses the BSL drawable.
        assertEquals("Map", tracker.getText().toString());
        assertEquals(R.drawable.bsl_tracker_button, shadowOf(tracker.getBackground()).getCreatedFromResId());
        assertEquals(Arrays.asList("City Hall Station", "Walnut-Locust Station", "Lombard-South Station"), stops(subway));
        assertTrue(reverseShown(subway));

        // A route passed straight in an intent, built by TestSupport.route. Route 42 has one
        // direction, so reverse stays hidden.
        StopListActivity oneWay = stopList(new Intent(app, StopListActivity.class).putExtra("route_object", TestSupport.route("42", 3))).get();
        assertEquals("Towards: Market St & 15th St", ((TextView) oneWay.findViewById(R.id.route_towards_indicator)).getText().toString());
        assertFalse(reverseShown(oneWay));

        // A route without stops: its short name for a header and the no-stops text.
        StopListActivity none = stopList(new Intent(app, StopListActivity.class).putExtra("route_object", TestSupport.route("99", 3))).get();
        // With no stops, the header falls back to the short name instead of a "Towards" line.
        assertEquals("99", ((TextView) none.findViewById(R.id.route_towards_indicator)).getText().toString());
        assertEquals(0, stops(none).size());
        assertFalse(reverseShown(none));
    }

    @Test
    public void routeOrderTypeMappingAndStopQueries() throws Exception {
        List<Route> names = new ArrayList<>();
        // A null short name is included so the test can check where it sorts.
        for (String name : new String[] {"NHSL", "101", null, "10A", "9", "BSL", "10", "42"}) names.add(TestSupport.route(name, 3));
        names.sort(new RouteNameComparator());
        StringBuilder sorted = new StringBuilder();
        for (Route r : names) sorted.append(r.getShortName()).append(' ');
        // Numbers compare numerically, a letter suffix follows its number (10 before 10A), names
        // without digits follow all the numbers, and null comes last.
        assertEquals("9 10 10A 42 101 BSL NHSL null ", sorted.toString());

        // An older installed bus database (version 78, empty here) is replaced by the bundled one, which is read at once.
        File installed = app.getDatabasePath(DatabaseType.TYPE_BUS.name);
        // openOrCreateDatabase cannot create a file in a missing directory, so the databases
        // directory is created first.
        installed.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(installed, null);
        old.setVersion(DatabaseType.TYPE_BUS.version);
        old.close();
        // Type 4 is looked up as type 1, and the short names give bsl, mfl and nhsl their own types.
        List<String> subway = new ArrayList<>();
        // get() blocks until the task's result is ready. The subway rows come back as MFL with
        // type 1, BSL with 4 and NHSL with 5.
        for (Route r : new RouteLoadTask(app, 4, null) {}.execute().get()) subway.add(r.getShortName() + "/" + r.getRouteType());
        assertEquals(Arrays.asList("BSL/4", "MFL/1", "NHSL/5"), subway);

        // A stop id asks for that stop whatever the route; none (or 0) asks for the route's direction in sequence.
        List<String> single = new ArrayList<>();
        // Stop 2002 is returned for route "MFL", and the test expects the same row twice.
        for (BusStop stop : new RouteStopsTask(app, 4, "MFL", 1, 2002) {}.execute().get()) single.add(stop.getStopID() + stop.getStopName());
        assertEquals(Collections.nCopies(2, "2002Chestnut St & 12th St"), single);
        // Stop id 0 gives bus 9's direction-1 stops in sequence. The first is stop 2004, and the
        // third has sequence 3 at latitude 39.9473.
        ArrayList<BusStop> route = new RouteStopsTask(app, 3, "9", 1, 0) {}.execute().get();
        assertEquals(Arrays.asList(2004, 3, 39.9473), Arrays.asList(route.get(0).getStopID(),
                route.get(2).getStopSequence(), route.get(2).getStopLatitude()));
    }
}

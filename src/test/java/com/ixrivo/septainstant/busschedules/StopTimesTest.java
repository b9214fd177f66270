/*
 * Robolectric tests that open StopTimesActivity with stop, direction and direction-name extras,
 * wait for its departures to load, and then check the rows, the route icons, refresh, the map and
 * the tracker it launches. The star menu is followed into FavouritesDao, and from there into
 * StopListActivity and the home spinner. ScheduleFetcher's constructor, getSchedules and private
 * parseSchedules are reached by reflection. TransitDeserializer, ScheduleAdapter and FavouritesDao
 * are also exercised directly. Expected departures are worked out from the current clock, so
 * several checks allow a minute of drift. Saved favourites persist through the FavouritesDao
 * singleton, so each test relies on setUp to begin with none.
 */
package com.ixrivo.septainstant.busschedules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.favourites.storage.FavouritesDao;
import app.routes.model.Route;
import app.schedule.adapter.ScheduleAdapter;
import app.schedule.adapter.ScheduleViewHolder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.TestSupport;
import com.ixrivo.septainstant.busschedules.activity.StopTimesActivity;
import com.ixrivo.septainstant.busschedules.helper.TransitDeserializer;
import com.ixrivo.septainstant.busschedules.model.LoadMoreRow;
import com.ixrivo.septainstant.busschedules.model.StopSchedule;
import com.ixrivo.septainstant.busschedules.view.VehicleIconView;
import com.ixrivo.septainstant.busstops.activity.StopListActivity;
import com.ixrivo.septainstant.main.activities.MainActivity;
import com.ixrivo.septainstant.main.model.BusFavourite;
import com.ixrivo.septainstant.main.model.Favourite;
import com.ixrivo.septainstant.main.model.RailFavourite;
import com.ixrivo.septainstant.mapandtrack.activity.VehicleTrackerActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Stop times and bus favourites; ScheduleFetcher, TransitDeserializer, ScheduleAdapter, StopSchedule and FavouritesDao rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class StopTimesTest {

    /**
     * Application context used to build intents, read strings and pass to every FavouritesDao
     * call.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before every test. favouritesDaoSavesFindsAndDeletes asserts an empty store
        // straight after this, so the tests depend on it to start with no saved favourites.
        TestSupport.setUp();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its load has begun
     * when this returns. The direction name is always WestBound, which the star test later reads
     * back as the favourite's subtitle.
     */
    private StopTimesActivity open(int stopId, int direction) {
        Intent intent = new Intent(app, StopTimesActivity.class);
        intent.putExtra("stop_id", stopId);
        intent.putExtra("direction_id", direction);
        intent.putExtra("direction_name", "WestBound");
        return Robolectric.buildActivity(StopTimesActivity.class, intent).setup().get();
    }

    /**
     * Reads visibility from the toolbar's own menu, so it only works for items inflated into
     * stop_times_toolbar.
     */
    private static boolean shown(StopTimesActivity activity, int item) {
        return ((Toolbar) activity.findViewById(R.id.stop_times_toolbar)).getMenu().findItem(item).isVisible();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void stopTimesShowTheStopItsRoutesDeparturesAndMap() throws Exception {
        // Stop 2002 westbound: route 21 starts there (a trip every 15 min), route 9 passes 10 min after its start.
        long minute = System.currentTimeMillis() / 60000;
        StopTimesActivity activity = open(2002, 0);
        RecyclerView list = activity.findViewById(R.id.stop_times_fragment_schedules_list);
        // childCount counts only rows that are laid out, and the h2400dp height set on the class
        // is what lets all 15 fit at once.
        TestSupport.waitFor(() -> list.getChildCount() == 15);
        assertEquals("Chestnut St & 12th St", text(activity.findViewById(R.id.stop_heading_text)));
        ViewGroup icons = activity.findViewById(R.id.horizontal_scroll_inner_layout);
        assertEquals(2, icons.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList("9", "21")), new HashSet<>(Arrays.asList(
                ((VehicleIconView) icons.getChildAt(0)).getRouteNumber(), ((VehicleIconView) icons.getChildAt(1)).getRouteNumber())));

        // US locale and New York time give strings such as "10:15 AM", lower-cased below to match
        // the row's time and am/pm texts joined by a space.
        SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        List<String> expected = new ArrayList<>();
        // t counts minutes since the epoch, and New York's offset is a whole number of quarter
        // hours, so t % 15 matches the wall-clock minute mod 15. For example, if minute % 15 == 7,
        // the list starts with route 9 three minutes on, then route 21 at eight. Sixteen entries
        // are collected so that a one-minute shift still leaves 15 to compare.
        for (long t = minute; expected.size() < 16; t++) {
            if (t % 15 == 0) expected.add("21 To Chestnut St & 30th St " + time.format(new Date(t * 60000)).toLowerCase());
            if (t % 15 == 10) expected.add("9 To Chestnut St & 18th St " + time.format(new Date(t * 60000)).toLowerCase());
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            // Each laid-out child's holder is turned into "route endpoint time ampm", the same
            // shape as the expected strings.
            ScheduleViewHolder row = (ScheduleViewHolder) list.getChildViewHolder(list.getChildAt(i));
            rows.add(row.icon.getRouteNumber() + " " + row.endpointText.getText() + " " + row.timeText.getText() + " "
                    + row.ampmText.getText());
            // The first departure can be under a minute away (HURRY!) or up to 19 minutes away.
            // Fifteen rows at two per quarter hour reach about 105 minutes out, so later rows show
            // minutes or "~1/~2 HOURS".
            assertTrue(row.fuzzyTimeText.getText().toString(), row.fuzzyTimeText.getText().toString()
                    .matches(i == 0 ? "HURRY!|IN 1?\\d MINS?" : "IN \\d+ MINS?|IN ~[12] HOURS?"));
        }
        // indexOf gives -1 when the first row is not among the expected ones, and the next assert
        // then fails.
        int first = expected.indexOf(rows.get(0)); // the stand-in may have read the clock a minute later
        assertTrue(rows.get(0), first == 0 || first == 1);
        // With first == 1 the sublist ends at index 16, the last of the 16 collected.
        assertEquals(expected.subList(first, first + 15), rows);

        // Refresh empties the list, shows the updating text, then the departures again.
        assertTrue(shown(activity, R.id.stop_times_refresh_button));
        // The checks that follow run without waiting, so clearing the list and showing the
        // updating text must happen during the click itself.
        shadowOf(activity).clickMenuItem(R.id.stop_times_refresh_button);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.schedules_updating), text(activity.findViewById(R.id.stop_times_fragment_information_text)));
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 15);
        assertEquals(View.GONE, activity.findViewById(R.id.stop_times_fragment_information_text).getVisibility());

        // The map stand-in is centred on the stop; a tap opens the tracker with the stop's routes and centre.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stop_mapview)).getMapAsync(m -> map[0] = m);
        // Idling the main looper lets getMapAsync's callback run; until then map[0] is still null.
        shadowOf(Looper.getMainLooper()).idle();
        // The camera sits on the stop's own coordinates at zoom 15, and the tracker below must get
        // the same pair.
        assertEquals(39.9503, map[0].camera.target.latitude, 1e-9);
        assertEquals(-75.1603, map[0].camera.target.longitude, 1e-9);
        assertEquals(15f, map[0].camera.zoom, 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop_mapview_container).getVisibility());
        // The view id is used as it stands; a click on it is what starts the tracker.
        activity.findViewById(R.id.clickable_map_area_hack).performClick();
        // The shadow records the start Intent instead of launching the activity.
        Intent tracker = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleTrackerActivity.class.getName(), tracker.getComponent().getClassName());
        assertArrayEquals(new double[] {39.9503, -75.1603}, tracker.getDoubleArrayExtra("center_on"), 1e-9);
        HashSet<String> routes = new HashSet<>();
        // Comparing short names as a set means the order in which routes are passed does not
        // matter.
        for (Route route : (ArrayList<Route>) tracker.getSerializableExtra("routes_to_display")) routes.add(route.getShortName());
        assertEquals(new HashSet<>(Arrays.asList("9", "21")), routes);

        // Eastbound nothing calls at 2002: the no-schedules text.
        StopTimesActivity none = open(2002, 1);
        // Direction 1 at the same stop yields no departures, so the text switches to no_schedules
        // once loading ends.
        TestSupport.waitFor(() -> text(none.findViewById(R.id.stop_times_fragment_information_text))
                .equals(none.getString(R.string.no_schedules)));
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.stop_times_fragment_schedules_list)).getAdapter().getItemCount());
    }

    @Test
    public void starSavesAndDeletesTheBusFavourite() throws Exception {
        StopTimesActivity activity = open(2002, 0);
        // The star items are only checked once the refresh item shows, after the first load has
        // updated the menu.
        TestSupport.waitFor(() -> shown(activity, R.id.stop_times_refresh_button));
        assertTrue(shown(activity, R.id.stop_times_favourites_emptystar));
        assertFalse(shown(activity, R.id.stop_times_favourites_fullstar));

        shadowOf(activity).clickMenuItem(R.id.stop_times_favourites_emptystar);
        assertEquals(activity.getString(R.string.favourite_added_text), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity, R.id.stop_times_favourites_fullstar));
        assertFalse(shown(activity, R.id.stop_times_favourites_emptystar));
        // Type 1 narrows the list to bus favourites. In the DAO test, type 2 gives the rail ones
        // and null gives all.
        ArrayList<Favourite> saved = FavouritesDao.getInstance().getFavourites(app, 1);
        assertEquals(1, saved.size());
        BusFavourite fav = (BusFavourite) saved.get(0);
        // The departure stop compares as an Integer object, hence Integer.valueOf.
        assertEquals(Integer.valueOf(2002), fav.getDepartureStopID());
        assertEquals(0, fav.getDirectionID());
        assertEquals("Chestnut St & 12th St", fav.getFavouriteTitle());
        // The subtitle is the direction_name extra passed by open, not a stop name.
        assertEquals("WestBound", fav.getFavouriteSubtitle());

        // Shown in the stop list of route 9 (2002 is its second stop westbound) and in the home spinner.
        Route route = new Route();
        // Route type 3 is what this route object carries; StopListActivity receives it whole as
        // the serializable extra "route_object".
        route.setRouteId("9");
        route.setShortName("9");
        route.setRouteType(3);
        StopListActivity stops = Robolectric.buildActivity(StopListActivity.class,
                new Intent(app, StopListActivity.class).putExtra("route_object", route)).setup().get();
        ListView stopList = stops.findViewById(R.id.stoplist_listview);
        // Route 9 has three stops here. Only the second row, stop 2002, shows the favourite star.
        TestSupport.waitFor(() -> stopList.getChildCount() == 3);
        assertEquals(View.GONE, stopList.getChildAt(0).findViewById(R.id.stoplist_favourite_star).getVisibility());
        assertEquals(View.VISIBLE, stopList.getChildAt(1).findViewById(R.id.stoplist_favourite_star).getVisibility());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner spinner = home.findViewById(R.id.main_toolbar_favourites_spinner);
        // Two entries: the header at position 0 and the one saved favourite.
        assertEquals(2, spinner.getAdapter().getCount());
        View item = spinner.getAdapter().getDropDownView(1, null, spinner);
        assertEquals("Chestnut St & 12th St", text(item.findViewById(R.id.favourites_item_text)));
        // The spinner row prefixes the saved subtitle with "Direction: ".
        assertEquals("Direction: WestBound", text(item.findViewById(R.id.favourites_item_subtext)));

        // Opened again the star is full; the full star deletes the favourite.
        StopTimesActivity again = open(2002, 0);
        TestSupport.waitFor(() -> shown(again, R.id.stop_times_refresh_button));
        assertTrue(shown(again, R.id.stop_times_favourites_fullstar));
        // The full star deletes the row saved by the first activity, because both screens share
        // the same stop and direction.
        shadowOf(again).clickMenuItem(R.id.stop_times_favourites_fullstar);
        assertEquals(again.getString(R.string.favourite_removed_text), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(again, R.id.stop_times_favourites_emptystar));
        // A null type returns favourites of every kind, so an empty result means nothing of any
        // type remains.
        assertTrue(FavouritesDao.getInstance().getFavourites(app, null).isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(Object target, String name, String arg) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        return (T) method.invoke(target, arg);
    }

    @Test
    public void scheduleFetcherParsesLooksUpAndSorts() throws Exception {
        // The class is loaded by name and its constructor opened by reflection. Its arguments are
        // context, stop id, an Integer direction and the routes serving the stop.
        Constructor<?> make = Class.forName("app.schedule.ScheduleFetcher").getDeclaredConstructor(Context.class, int.class,
                Integer.class, ArrayList.class);
        make.setAccessible(true);
        // Stop 6001, both directions (2): trolley 101 and NHSL westbound start there, NHSL eastbound ends there.
        Object fetcher = make.newInstance(app, 6001, 2, new ArrayList<>(Arrays.asList(TestSupport.route("101", 0),
                TestSupport.route("NHSL", 5))));
        // Every later check depends on the result being sorted by time and limited to 15 rows.
        ArrayList<StopSchedule> schedules = (ArrayList<StopSchedule>) fetcher.getClass().getMethod("getSchedules").invoke(fetcher);
        assertEquals(15, schedules.size());
        HashSet<String> seen = new HashSet<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < schedules.size(); i++) {
            StopSchedule s = schedules.get(i);
            // Keys such as "1010", "NHSL0" and "NHSL1" count the distinct route and direction
            // pairs, and all three must appear.
            seen.add(s.getRoute() + s.getDirectionID());
            // The joined key puts route, direction, route type and destination into one string, so
            // one contains() check covers all four.
            String route = s.getRoute() + "|" + s.getDirectionID() + "|" + s.getRouteType() + "|" + s.getDestinationName();
            assertTrue(route, Arrays.asList("101|0|0|Media Orange St", "NHSL|0|5|Norristown Transportation Center",
                    "NHSL|1|5|69th St Transportation Center").contains(route));
            // Every departure must fall between two minutes ago and three hours ahead of this
            // test's clock.
            assertTrue(s.getDateTime().getTime() > now - 120000 && s.getDateTime().getTime() < now + 3 * 3600000);
            // Each row must compare at or after the one before it, so the list is in ascending
            // order.
            if (i > 0) assertTrue(s.compareTo(schedules.get(i - 1)) >= 0);
        }
        assertEquals(3, seen.size());
        assertEquals(0, schedules.get(0).compareTo(new LoadMoreRow())); // rows without a time compare equal

        // Concatenated objects of objects (split at "}}}"), a shape the stand-in never sends; other values are skipped.
        ArrayList<StopSchedule> parsed = call(fetcher, "parseSchedules",
                "{\"count\":2,\"9\":{\"note\":\"x\",\"t1\":{\"Route\":\"9\",\"day\":\"Mon\","
                + "\"DateCalender\":\"01/05/26 10:05 AM\",\"Direction\":1}}}{\"21\":{\"t2\":{\"Route\":\"21\",\"StopName\":\"S\",\"Direction\":0}}}");
        // Non-object values such as "count":2 and "note":"x" are skipped, leaving exactly the t1
        // and t2 objects, in input order.
        assertEquals(2, parsed.size());
        assertEquals("9", parsed.get(0).getRoute());
        assertEquals("Mon", parsed.get(0).getDayText());
        // DateCalender is kept verbatim as the string time; it is not reformatted.
        assertEquals("01/05/26 10:05 AM", parsed.get(0).getStringTime());
        assertEquals(1, parsed.get(0).getDirectionID());
        assertEquals("S", parsed.get(1).getStopName());
        // A truncated array makes the whole parse return null rather than throw.
        assertNull(call(fetcher, "parseSchedules", "{\"9\":[{\"Route\":\"9\"}"));
        // A non-numeric Direction also nulls the whole result, not just that row.
        assertNull(call(fetcher, "parseSchedules", "{\"9\":[{\"Direction\":\"east\"}]}"));
    }

    @Test
    public void transitDeserializerReadsNewYorkTimesAndGivesNullOnABadTime() {
        // The deserializer is registered for this exact generic list type, so fromJson must be
        // given the same Type to use it.
        Type type = new TypeToken<ArrayList<StopSchedule>>() {}.getType();
        Gson gson = new GsonBuilder().registerTypeAdapter(type, new TransitDeserializer()).create();
        // The rows come from the "data" array, and each departure_datetime is read as "yyyy-MM-dd
        // HH:mm" wall-clock time in New York.
        ArrayList<StopSchedule> rows = gson.fromJson("{\"data\":[{\"departure_datetime\":\"2026-01-15 08:30\"},"
                + "{\"departure_datetime\":\"2026-07-15 08:30\"}]}", type);
        assertEquals(2, rows.size());
        assertEquals(Instant.parse("2026-01-15T13:30:00Z").toEpochMilli(), rows.get(0).getDateTime().getTime()); // EST, UTC-5
        assertEquals(Instant.parse("2026-07-15T12:30:00Z").toEpochMilli(), rows.get(1).getDateTime().getTime()); // EDT, UTC-4
        // One unparseable time makes the whole list null.
        assertNull(gson.fromJson("{\"data\":[{\"departure_datetime\":\"soon\"}]}", type));
    }

    /**
     * Empties the adapter, adds one route-9 row at now plus the offset, and creates and binds a
     * holder for position 0, so the text is the adapter's fuzzy label for that single gap. The
     * extra 20 s in several offsets keeps each case clear of a bucket edge while the clock moves
     * between building and binding.
     */
    private static String fuzzy(ScheduleAdapter adapter, ViewGroup parent, long offsetMillis) {
        StopSchedule row = new StopSchedule();
        row.setRoute("9");
        row.setDateTime(new Date(System.currentTimeMillis() + offsetMillis));
        adapter.clearRows();
        adapter.addRow(row);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        return ((ScheduleViewHolder) holder).fuzzyTimeText.getText().toString();
    }

    @Test
    public void scheduleAdapterFuzzyTextAndLoadMoreRow() throws Exception {
        ScheduleAdapter adapter = new ScheduleAdapter();
        ViewGroup parent = new FrameLayout(app);
        long min = 60000;
        // 20 s ahead and 40 s behind both count as HURRY!, while 2 minutes behind turns into
        // MISSED IT!
        assertEquals("HURRY!", fuzzy(adapter, parent, 20000));
        assertEquals("HURRY!", fuzzy(adapter, parent, -40000));
        assertEquals("MISSED IT!", fuzzy(adapter, parent, -2 * min));
        // 80 s shows as 1 minute, and 30 min 20 s as 30, so the leftover seconds are dropped.
        assertEquals("IN 1 MIN", fuzzy(adapter, parent, min + 20000));
        assertEquals("IN 30 MINS", fuzzy(adapter, parent, 30 * min + 20000));
        // 61 min gives ~1 HOUR and 150 min gives ~2 HOURS. 1500 min (25 h) gives ~1 DAY and 3000
        // min (50 h) gives ~2 DAYS.
        assertEquals("IN ~1 HOUR", fuzzy(adapter, parent, 61 * min));
        assertEquals("IN ~2 HOURS", fuzzy(adapter, parent, 150 * min));
        assertEquals("IN ~1 DAY", fuzzy(adapter, parent, 1500 * min));
        assertEquals("IN ~2 DAYS", fuzzy(adapter, parent, 3000 * min));

        // One load-more row at the end; its text follows loading / no more; clearing drops it and the no-more state.
        adapter.addLoadMore();
        // The second call adds nothing, so the count stays at one schedule row plus one load-more
        // row.
        adapter.addLoadMore();
        assertEquals(2, adapter.getItemCount());
        // The load-more row uses view type 1.
        assertEquals(1, adapter.getItemViewType(1));
        RecyclerView.ViewHolder more = adapter.createViewHolder(parent, 1);
        adapter.bindViewHolder(more, 1);
        assertEquals(app.getString(R.string.load_more_static), text(more.itemView.findViewById(R.id.load_more_text)));
        // Loading changes only the text shown on the next bind of the same holder.
        adapter.setLoading(true);
        adapter.bindViewHolder(more, 1);
        assertEquals(app.getString(R.string.load_more_loading), text(more.itemView.findViewById(R.id.load_more_text)));
        // A one-element array lets the observer written inline record the position.
        int[] removedAt = {-1};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removedAt[0] = positionStart;
            }
        });
        // Removal is reported at position 1, where the load-more row sat after the single schedule
        // row.
        adapter.removeLoadMore();
        assertEquals(1, adapter.getItemCount());
        assertEquals(1, removedAt[0]); // the list is told the row's own position
        // showNoMore puts the load-more row back in its no-more state.
        adapter.showNoMore();
        assertEquals(2, adapter.getItemCount());
        adapter.bindViewHolder(more, 1);
        assertEquals(app.getString(R.string.load_more_no_more), text(more.itemView.findViewById(R.id.load_more_text)));
        // Clearing drops both the schedule rows and the load-more row.
        adapter.clearRows();
        assertEquals(0, adapter.getItemCount());
        // A fresh load-more row now sits at position 0 and shows the static text, so clearing also
        // reset the no-more state.
        adapter.addLoadMore();
        adapter.bindViewHolder(more, 0);
        assertEquals(app.getString(R.string.load_more_static), text(more.itemView.findViewById(R.id.load_more_text)));
    }

    /**
     * The title and subtitle are built from the ids, so the assertions can tell which save
     * replaced which.
     */
    private static BusFavourite bus(int stop, int direction) {
        BusFavourite fav = new BusFavourite();
        fav.setDepartureStopID(stop);
        fav.setDirectionID(direction);
        fav.setFavouriteTitle("Stop " + stop);
        fav.setFavouriteSubtitle("Dir " + direction);
        return fav;
    }

    /**
     * A null arrival is stored unset, and the subtitle then reads "To null".
     */
    private static RailFavourite rail(int from, Integer to) {
        RailFavourite fav = new RailFavourite();
        fav.setDepartureStopID(from);
        fav.setArrivalStopID(to);
        fav.setFavouriteTitle("From " + from);
        fav.setFavouriteSubtitle("To " + to);
        return fav;
    }

    /**
     * Returns the first favourite in list order whose departure stop matches, or null. Several
     * rows can share a stop, as 90001 does.
     */
    private static Favourite find(ArrayList<Favourite> favourites, int stop) {
        for (Favourite fav : favourites) if (fav.getDepartureStopID() == stop) return fav;
        return null;
    }

    @Test
    public void favouritesDaoSavesFindsAndDeletes() throws Exception {
        FavouritesDao dao = FavouritesDao.getInstance();
        // Deleting from an empty store returns false.
        assertFalse(dao.deleteFavourite(app, bus(2002, 0))); // as the first call after the app starts
        assertTrue(dao.getFavourites(app, null).isEmpty());
        // A bus favourite is found by its stop alone: saving the stop again replaces the row.
        assertTrue(dao.saveBusFavourite(app, bus(2002, 0)));
        assertTrue(dao.saveBusFavourite(app, bus(2005, 0)));
        // Saving stop 2002 again with direction 1 replaces the direction-0 row, so two bus rows
        // remain and 2002 now has direction 1 and "Dir 1".
        assertTrue(dao.saveBusFavourite(app, bus(2002, 1)));
        ArrayList<Favourite> buses = dao.getFavourites(app, 1);
        assertEquals(2, buses.size());
        assertEquals(1, ((BusFavourite) find(buses, 2002)).getDirectionID());
        assertEquals("Dir 1", find(buses, 2002).getFavouriteSubtitle());
        // A rail favourite is found by both stops; one without an arrival is stored with none.
        assertTrue(dao.saveRailFavourite(app, rail(90001, 90002)));
        // Same departure but a different arrival, so this is a second row.
        assertTrue(dao.saveRailFavourite(app, rail(90001, 90003)));
        assertTrue(dao.saveRailFavourite(app, rail(90004, null)));
        // All destinations from a station with a saved destination, and a bus stop sharing a rail stop's
        // id, are rows of their own.
        assertTrue(dao.saveRailFavourite(app, rail(90001, null)));
        assertTrue(dao.saveBusFavourite(app, bus(90004, 0)));
        ArrayList<Favourite> rails = dao.getFavourites(app, 2);
        assertEquals(4, rails.size());
        assertNull(((RailFavourite) find(rails, 90004)).getArrivalStopID());
        // Seven rows in all: four rail (90001→90002, 90001→90003, 90004→none, 90001→none) and
        // three bus (2005, 2002, 90004).
        assertEquals(7, dao.getFavourites(app, null).size());

        // False for a stop never saved, and for a pair whose arrival does not match.
        assertFalse(dao.deleteFavourite(app, bus(2003, 0)));
        assertFalse(dao.deleteFavourite(app, rail(90001, 90005)));
        // Direction 5 was never saved, yet 2002 is removed, because bus rows are matched by stop
        // alone.
        assertTrue(dao.deleteFavourite(app, bus(2002, 5)));
        assertTrue(dao.deleteFavourite(app, rail(90001, 90003)));
        // Only the row with no arrival goes; 90001→90002 stays.
        assertTrue(dao.deleteFavourite(app, rail(90001, null)));
        assertTrue(dao.deleteFavourite(app, bus(90004, 0)));
        // Deleting bus 90004 leaves the rail row with the same stop id.
        assertTrue(find(dao.getFavourites(app, 2), 90004) instanceof RailFavourite);
        ArrayList<Favourite> left = dao.getFavourites(app, null);
        // Three rows remain: bus 2005, 90001→90002 and 90004 with no arrival.
        assertEquals(3, left.size());
        assertNull(find(left, 2002));
        assertEquals(Integer.valueOf(90002), ((RailFavourite) find(left, 90001)).getArrivalStopID());
    }
}

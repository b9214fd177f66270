/*
 * Robolectric tests for the rail times screen, its favourites star, the stop and trip loaders, the
 * service-day rules in ScheduleTimeUtils and the live-update handling of RailTripAdapter. The two
 * screen tests start on the home screen and capture the intent it fires. They open
 * RailTimesActivity with that intent and poll with TestSupport.waitFor until the background loads
 * fill the spinners and list. The loader test subclasses the loaders so their queries run
 * synchronously on the test thread. The adapter test builds trips relative to the current clock
 * and feeds it TrainView lists parsed from JSON.
 */
package com.ixrivo.septainstant.rail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.common.core.regionalrail.tasks.RailStopsLoader;
import app.common.core.regionalrail.tasks.RailTripsLoader;
import app.rail.RailTripAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.TestSupport;
import com.ixrivo.septainstant.helper.ScheduleTimeUtils;
import com.ixrivo.septainstant.main.activities.MainActivity;
import com.ixrivo.septainstant.quavevio.activity.RailTimesActivity;
import com.ixrivo.septainstant.quavevio.model.RailSchedule;
import com.ixrivo.septainstant.quavevio.model.RailStop;
import com.ixrivo.septainstant.quavevio.model.RailTrip;
import com.ixrivo.septainstant.quavevio.model.TrainView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

/** Rail times and rail favourites; the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RailTest {
    /**
     * Every calendar, formatter and expected date uses New York time, so the expected schedule
     * times do not depend on the machine's time zone.
     */
    static final ZoneId NY = ZoneId.of("America/New_York");
    static final Context APP = RuntimeEnvironment.getApplication();

    /**
     * Calling doInBackground directly returns the loaded stops on the calling thread, with no task
     * execution or callback.
     */
    static class Stops extends RailStopsLoader {
        Stops() { super(APP); }
        ArrayList<RailStop> run() { return doInBackground(); }
    }

    static class Trips extends RailTripsLoader {
        /**
         * from and to are stop ids; the tests pass 0 as to when they want one station's
         * departures, and those trips then have no arrival schedule.
         */
        Trips(int from, int to, Calendar day) { super(APP, from, to, day, null); }
        ArrayList<RailTrip> run() { return doInBackground(); }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /**
     * Fails with a ClassCastException if the id is not a TextView, or with a NullPointerException
     * if the row lacks it.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The to-spinner's first item is a placeholder whose stop name is null, so the result can hold
     * null.
     */
    private static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            names.add(((RailStop) spinner.getAdapter().getItem(i)).getStopName());
        }
        return names;
    }

    /** "train number|departure|fuzzy text|endpoint" of each row the list shows. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.train_number) + "|" + text(row, R.id.schedulelist_departuretime_text) + "|"
                    + text(row, R.id.schedulelist_fuzzytime_text) + "|" + text(row, R.id.schedulelist_endpoint));
        }
        return rows;
    }

    /**
     * The full and empty star are expected to be exactly one visible at a time; the helper asserts
     * this before reporting the full star's state.
     */
    private static boolean starred(RailTimesActivity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.rail_toolbar)).getMenu();
        boolean full = menu.findItem(R.id.rail_times_favourites_fullstar).isVisible();
        assertEquals(full, !menu.findItem(R.id.rail_times_favourites_emptystar).isVisible());
        return full;
    }

    /** Builds the home screen, does what the user does there, returns the intent it sends. */
    private static Intent fromHome(Consumer<MainActivity> action) {
        // Idling the main looper runs the click's posted work, so the started intent is recorded
        // before it is read; it is null if nothing was started.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        action.accept(home);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * When saved is non-null the activity is restored from that bundle; the wait ends once the
     * to-spinner holds more than its placeholder, meaning the stops have loaded.
     */
    private static RailTimesActivity open(Intent intent, Bundle saved) throws Exception {
        org.robolectric.android.controller.ActivityController<RailTimesActivity> controller =
                Robolectric.buildActivity(RailTimesActivity.class, intent);
        RailTimesActivity activity = (saved == null ? controller.setup() : controller.setup(saved)).get();
        Spinner to = activity.findViewById(R.id.rail_to_spinner);
        TestSupport.waitFor(() -> to.getAdapter().getCount() > 1);
        return activity;
    }

    /**
     * Idling lets the spinner's selection listener run, so the dependent spinner and list update
     * before the caller asserts.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void railTimesFromHomeScreen() throws Exception {
        // Opens the screen the way the home screen's rail button does.
        RailTimesActivity activity = open(fromHome(home -> home.findViewById(R.id.rail_button).performClick()), null);
        Spinner from = activity.findViewById(R.id.rail_from_spinner);
        Spinner to = activity.findViewById(R.id.rail_to_spinner);
        ListView list = activity.findViewById(R.id.rail_schedules_list);

        // The from-spinner lists every station, while the to-spinner adds a null placeholder
        // before the stations it allows.
        assertEquals(Arrays.asList("30th Street Station", "Glenside", "Lansdale", "Warminster"), names(from));
        assertEquals("From", text(from.getSelectedView(), R.id.rail_spinner_to_from_indicator));
        assertEquals(Arrays.asList(null, "Glenside", "Lansdale", "Warminster"), names(to));
        assertEquals("To", text(to.getSelectedView(), R.id.rail_spinner_to_from_indicator));
        assertEquals("Choose a station", text(to.getSelectedView(), R.id.rail_spinner_item_text));
        assertEquals("Choose a station", text(to.getAdapter().getDropDownView(0, null, to), R.id.rail_spinner_item_text));

        // Today's departures from 30th Street: all at hh:10, trips ending there left out; the train
        // view reports Warminster trains 5 minutes late (shifted, red) and Lansdale trains express.
        TestSupport.waitFor(() -> list.getAdapter() != null && (list.getAdapter().getCount() == 0
                || ((RailTrip) list.getAdapter().getItem(0)).getLateMinutes() == 5
                || ((RailTrip) list.getAdapter().getItem(0)).expressTrain));
        // Rows are "train|departure|fuzzy|endpoint"; 400-series trains leave at hh:10 and run 5
        // late, so their shown departure ends in 5.
        for (String row : rows(list)) {
            String[] r = row.split("\\|");
            if (r[0].startsWith("#4")) {
                assertTrue(row, r[1].endsWith("5") && r[2].equals("(5 MIN LATE)") && r[3].equals("to Warminster"));
            } else {
                assertTrue(row, r[0].endsWith(" Exp") && r[1].endsWith("0") && r[3].equals("to Lansdale"));
            }
        }
        // Guarded because the list is empty late in the day; the first row is red when it is a
        // late Warminster train and grey otherwise.
        if (list.getAdapter().getCount() > 0) {
            assertEquals(activity.getResources().getColor(rows(list).get(0).startsWith("#4")
                    ? R.color.rail_late_red : R.color.pleasant_dark_grey), ((TextView) list.getAdapter()
                    .getView(0, null, list).findViewById(R.id.schedulelist_departuretime_text)).getCurrentTextColor());
        }

        // The date item opens the picker on the screen's day; a picked weekend day lists its trains
        // (one that today's train view does not report).
        shadowOf(activity).clickMenuItem(R.id.select_date);
        // The date menu item shows a DatePickerDialog, which is read here as the latest dialog
        // Robolectric recorded.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The expected picker day is the New York date one hour back, so between midnight and 1 am
        // it is still the previous date.
        LocalDate today = ZonedDateTime.now(NY).minusHours(1).toLocalDate();
        assertEquals(today.getDayOfMonth(), picker.getDatePicker().getDayOfMonth());
        // True from Saturday 3 am to Sunday 3 am New York time; the test then picks a Sunday
        // instead of a Saturday.
        boolean sunday = ZonedDateTime.now(NY).minusHours(3).getDayOfWeek() == DayOfWeek.SATURDAY;
        // At least three days ahead, then the next or same weekend day; on a Wednesday,
        // plusDays(3) is Saturday and is kept as it is.
        LocalDate day = today.plusDays(3).with(TemporalAdjusters.nextOrSame(sunday ? DayOfWeek.SUNDAY : DayOfWeek.SATURDAY));
        // DatePicker months are zero-based, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> rows(list).size() == 4);
        List<String> trains = new ArrayList<>();
        // Drops the fuzzy field: "#421|8:10|x|to Warminster" becomes "#421|8:10 to Warminster",
        // then "#421 8:10 to Warminster".
        for (String row : rows(list)) trains.add(row.replaceFirst("\\|[^|]*\\|to", " to").replace("|", " "));
        assertEquals(sunday ? Arrays.asList("#431 9:10 to Warminster", "#531 1:10 to Lansdale", "#433 5:10 to Warminster",
                "#533 9:10 to Lansdale") : Arrays.asList("#421 8:10 to Warminster", "#521 12:10 to Lansdale",
                "#423 4:10 to Warminster", "#523 8:10 to Lansdale"), trains);
        // With trips listed, the pending or no-times text stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.raillist_pending_request_text).getVisibility());
        // The to-spinner keeps the stations sharing a line with the departure.
        select(from, 3);
        TestSupport.waitFor(() -> names(to).contains("30th Street Station"));
        // Warminster shares WAR only with 30th Street and Glenside, so Lansdale is left out.
        assertEquals(Arrays.asList(null, "30th Street Station", "Glenside"), names(to));
        // Leaving the screen and coming back keeps the stations picked.
        select(to, 2);
        // Keeps the current adapter so the wait below can tell when resume has installed a new
        // one.
        Object shown = to.getAdapter();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // Waits for a rebuilt adapter whose selection is restored to position 2, rather than the
        // old one still showing.
        TestSupport.waitFor(() -> to.getAdapter() != shown && to.getSelectedItemPosition() == 2);
        assertEquals("Warminster", ((RailStop) from.getSelectedItem()).getStopName());
        assertEquals("Glenside", ((RailStop) to.getSelectedItem()).getStopName());

        // Recreated on a later Monday after its last train: the no-times text.
        Bundle saved = new Bundle();
        // 90004 is 30th Street Station in the stop data checked by railQueriesAndPairing.
        saved.putInt("departure_stop_id", 90004);
        // 23:50 on a Monday is after that day's last departure from 30th Street (23:10), and only
        // later departures count, so nothing is found.
        saved.putLong("selected_date", day.with(TemporalAdjusters.next(DayOfWeek.MONDAY)).atTime(23, 50)
                .atZone(NY).toInstant().toEpochMilli());
        TextView noTimes = open(new Intent(activity, RailTimesActivity.class), saved)
                .findViewById(R.id.raillist_pending_request_text);
        TestSupport.waitFor(() -> noTimes.getText().toString().equals("No trains found"));
        assertEquals(View.VISIBLE, noTimes.getVisibility());
    }

    @Test
    public void railFavouriteStarredShownAtHomeAndUnstarred() throws Exception {
        // Starts from the home screen so the saved favourite is read back by a fresh home screen
        // later.
        RailTimesActivity activity = open(fromHome(home -> home.findViewById(R.id.rail_button).performClick()), null);
        Spinner from = activity.findViewById(R.id.rail_from_spinner);
        Spinner to = activity.findViewById(R.id.rail_to_spinner);
        // Position 2 is Lansdale, on LAN only, so its destinations are 30th Street and Glenside.
        select(from, 2);
        TestSupport.waitFor(() -> names(to).equals(Arrays.asList(null, "30th Street Station", "Glenside")));
        // Picks 30th Street; this pair is not yet saved, so the empty star shows.
        select(to, 1);
        assertFalse(starred(activity));
        // Tapping the empty star saves the pair and swaps it for the full star at once.
        shadowOf(activity).clickMenuItem(R.id.rail_times_favourites_emptystar);
        assertTrue(starred(activity));
        // Another destination and back: the star follows the saved list.
        select(to, 2);
        assertFalse(starred(activity));
        select(to, 1);
        assertTrue(starred(activity));

        // The home screen shows its favourites spinner only when favourites exist; drop-down
        // position 1 shows the saved pair, and selecting it starts the rail times screen.
        Intent intent = fromHome(home -> {
            Spinner favourites = home.findViewById(R.id.main_toolbar_favourites_spinner);
            assertEquals(View.VISIBLE, favourites.getVisibility());
            View shown = favourites.getAdapter().getDropDownView(1, null, favourites);
            assertEquals("Lansdale", text(shown, R.id.favourites_item_text));
            assertEquals("Towards 30th Street Station", text(shown, R.id.favourites_item_subtext));
            favourites.setSelection(1);
        });
        // Opening with the favourite's intent selects both of its stations and shows the full
        // star.
        RailTimesActivity reopened = open(intent, null);
        Spinner reFrom = reopened.findViewById(R.id.rail_from_spinner);
        Spinner reTo = reopened.findViewById(R.id.rail_to_spinner);
        TestSupport.waitFor(() -> reTo.getSelectedItemPosition() == 1);
        assertEquals("Lansdale", ((RailStop) reFrom.getSelectedItem()).getStopName());
        assertEquals("30th Street Station", ((RailStop) reTo.getSelectedItem()).getStopName());
        assertTrue(starred(reopened));

        // Tapping the full star removes the favourite, and switching the destination away and back
        // does not bring it back.
        shadowOf(reopened).clickMenuItem(R.id.rail_times_favourites_fullstar);
        assertFalse(starred(reopened));
        select(reTo, 2);
        select(reTo, 1);
        assertFalse(starred(reopened));
        // With no favourites left, the home screen hides its favourites spinner entirely (GONE).
        fromHome(home -> assertEquals(View.GONE, home.findViewById(R.id.main_toolbar_favourites_spinner).getVisibility()));
    }

    /**
     * clear() zeroes seconds and milliseconds, so each result is an exact minute; month is 1-based
     * here and converted to Calendar's 0-based month.
     */
    private static Calendar ny(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(NY), Locale.US);
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c;
    }

    /**
     * A new formatter per call, fixed to New York and US locale, so "h:mm" and "d HH:mm" match
     * what the app shows.
     */
    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(NY));
        return format.format(date);
    }

    /** "trip[ departure[-arrival]]" of each trip found, times as "day HH:mm" in New York. */
    private static List<String> trips(int from, int to, Calendar day, boolean idsOnly) {
        List<String> result = new ArrayList<>();
        for (RailTrip t : new Trips(from, to, day).run()) {
            RailSchedule d = t.getDepartureSchedule(), a = t.getArrivalSchedule();
            assertEquals(Integer.valueOf(from), d.getStop_id());
            result.add(d.getTrip_id() + (idsOnly ? "" : " " + format("d HH:mm", d.getDeparture_time())
                    + (a == null ? "" : "-" + format("d HH:mm", a.getArrival_time()))));
        }
        return result;
    }

    @Test
    public void railQueriesAndPairing() {
        List<String> stops = new ArrayList<>();
        for (RailStop s : new Stops().run()) {
            // Copied and sorted so the check does not depend on the order of getRoutes.
            List<String> routes = new ArrayList<>(s.getRoutes());
            Collections.sort(routes);
            stops.add(s.getStopID() + " " + s.getStopName() + " " + routes);
        }
        // Stop ids and the routes serving each; the home and screen tests rely on the same four
        // stations.
        assertEquals(Arrays.asList("90004 30th Street Station [LAN, WAR]", "90510 Warminster [WAR]",
                "90520 Glenside [LAN, WAR]", "90530 Lansdale [LAN]"), stops);

        // Monday (M1, M5): only trains reaching 30th Street after Glenside, one trip each; times past
        // midnight fall on the next day.
        assertEquals(Arrays.asList("402 7 06:20-7 06:45", "502 7 08:30-7 08:55", "404 7 10:20-7 10:45",
                "504 7 12:30-7 12:55", "406 7 14:20-7 14:45", "506 7 16:30-7 16:55", "412 7 18:00-7 18:25",
                "408 7 18:20-7 18:45", "508 7 20:30-7 20:55", "410 7 22:20-7 22:45", "510 8 00:30-8 00:55"),
                trips(90520, 90004, ny(2030, 1, 7, 3, 0), false));
        // Departures strictly after the time asked.
        assertEquals(Arrays.asList("408", "508", "410", "510"), trips(90520, 90004, ny(2030, 1, 7, 18, 0), true));
        // Friday: M2 in place of M5.
        assertEquals(Arrays.asList("402", "502", "404", "504", "406", "506", "408", "508", "410", "510", "512"),
                trips(90520, 90004, ny(2030, 1, 11, 3, 0), true));

        // One station: its departures, trips ending there left out.
        assertEquals(Arrays.asList("401 7 05:10", "501 7 07:10", "411 7 07:40", "403 7 09:10", "503 7 11:10",
                "405 7 13:10", "505 7 15:10", "407 7 17:10", "507 7 19:10", "409 7 21:10", "509 7 23:10"),
                trips(90004, 0, ny(2030, 1, 7, 3, 0), false));
        // 1 am on Saturday is still Friday's service day.
        assertEquals(Arrays.asList("511 12 01:10"), trips(90004, 0, ny(2030, 1, 12, 1, 0), false));
        // An added date (Thanksgiving, Sunday service) replaces the weekday's own.
        assertEquals(Arrays.asList("431", "531", "433", "533"), trips(90004, 0, ny(2026, 11, 26, 3, 0), true));
        // Monday 23:50 is past the 23:10 departure (509), and 511 appears only on the Friday
        // service, so the list is empty.
        assertEquals(Collections.emptyList(), trips(90004, 0, ny(2030, 1, 7, 23, 50), true));
    }

    @Test
    public void scheduleTimeUtils() {
        // A time before the 3 am service-day boundary is written as past 24 on the previous day:
        // 1:05 gives "25:05:00", while 14:05 stays as it is.
        assertEquals("25:05:00", ScheduleTimeUtils.formatScheduleTime(ny(2030, 1, 7, 1, 5)));
        assertEquals("14:05:00", ScheduleTimeUtils.formatScheduleTime(ny(2030, 1, 7, 14, 5)));

        // Thursday gives M1 and M5, Friday M1 and M2; Saturday 2:59 still counts as Friday, 3:00
        // gives M3, and Monday 1:00 counts as Sunday (M4).
        assertEquals(Arrays.asList("M1", "M5"), ScheduleTimeUtils.getServiceIdsForDay(ny(2030, 1, 10, 23, 0), 2));
        assertEquals(Arrays.asList("M1", "M2"), ScheduleTimeUtils.getServiceIdsForDay(ny(2030, 1, 11, 3, 0), 2));
        assertEquals(Arrays.asList("M1", "M2"), ScheduleTimeUtils.getServiceIdsForDay(ny(2030, 1, 12, 2, 59), 2));
        assertEquals(Arrays.asList("M3"), ScheduleTimeUtils.getServiceIdsForDay(ny(2030, 1, 12, 3, 0), 2));
        assertEquals(Arrays.asList("M4"), ScheduleTimeUtils.getServiceIdsForDay(ny(2030, 1, 14, 1, 0), 2));

        // 2 am on the 8th rolls back to the 7th, 3 am on the 7th stays on the 7th, and a null time
        // gives null.
        Calendar serviceDay = ny(2030, 1, 8, 1, 10);
        assertEquals(7, ScheduleTimeUtils.rollBackToServiceDay(ny(2030, 1, 8, 2, 0), serviceDay).get(Calendar.DAY_OF_MONTH));
        assertEquals(7, ScheduleTimeUtils.rollBackToServiceDay(ny(2030, 1, 7, 3, 0), serviceDay).get(Calendar.DAY_OF_MONTH));
        assertNull(ScheduleTimeUtils.rollBackToServiceDay(null, serviceDay));
    }

    /**
     * Trip and block ids are the train number; the departure is minutesFromNow away, and
     * withArrival adds an arrival schedule 30 minutes (1800000 ms) later.
     */
    private static RailTrip trip(String train, int minutesFromNow, boolean withArrival) {
        RailTrip trip = new RailTrip();
        long at = System.currentTimeMillis() + minutesFromNow * 60000L;
        for (int i = 0; i < (withArrival ? 2 : 1); i++) {
            RailSchedule s = new RailSchedule();
            s.setTrip_id(train);
            s.setBlock_id(train);
            s.setRoute_id("WAR");
            s.setArrival_time(new Date(at + i * 1800000L));
            s.setDeparture_time(new Date(at + i * 1800000L));
            if (i == 0) trip.setDepartureSchedule(s); else trip.setArrivalSchedule(s);
        }
        return trip;
    }

    /**
     * The TypeToken keeps the element type, so Gson builds TrainView objects rather than maps.
     */
    private static ArrayList<TrainView> trains(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<TrainView>>() {}.getType());
    }

    @Test
    public void tripAdapterFiltersAppliesLateTrainsAndSkipsStaleLists() {
        // Of the six trips, only missed (due 3 minutes ago, with no report) should be dropped;
        // leaving is due a minute ago but runs 5 late.
        RailTrip missed = trip("401", -3, false), leaving = trip("403", -1, false), later = trip("501", 30, true);
        // Due 4 minutes ago but 5 late: still to come. Cancelled (the 999 marker): shown as such.
        RailTrip stillComing = trip("405", -4, false), onTime = trip("503", 60, true), cancelled = trip("407", 90, false);
        cancelled.setLateMinutes(999);
        Date leavingAt = leaving.getDepartureSchedule().getDeparture_time();
        Date laterArrives = later.getArrivalSchedule().getArrival_time();
        // The train list given here is applied when the adapter is built: 403 late 5, 501 express,
        // 405 late 5.
        RailTripAdapter adapter = new RailTripAdapter(APP, R.layout.rail_schedule_single_row,
                new ArrayList<>(Arrays.asList(missed, leaving, later, stillComing, onTime, cancelled)),
                trains("[{\"trainno\":\"403\",\"late\":5,\"service\":\"LOCAL\"},{\"trainno\":\"501\",\"late\":0,\"service\":\"EXPRESS\"},"
                        + "{\"trainno\":\"405\",\"late\":5}]"), 2);

        // Positions: 0 leaving (403), 1 later (501), 2 stillComing (405), 3 onTime (503), 4
        // cancelled (407).
        assertEquals(5, adapter.getCount());
        assertEquals("(5 MIN LATE)", text(adapter.getView(2, null, new FrameLayout(APP)), R.id.schedulelist_fuzzytime_text));
        assertEquals("CANCELLED", text(adapter.getView(4, null, new FrameLayout(APP)), R.id.schedulelist_fuzzytime_text));
        View row = adapter.getView(0, null, new FrameLayout(APP));
        TextView departure = row.findViewById(R.id.schedulelist_departuretime_text);
        // Shown departure is the scheduled time plus the 5 minutes late (300000 ms).
        assertEquals(format("h:mm", new Date(leavingAt.getTime() + 300000)), departure.getText().toString());
        assertEquals(APP.getResources().getColor(R.color.rail_late_red), departure.getCurrentTextColor());
        assertEquals("(5 MIN LATE)", text(row, R.id.schedulelist_fuzzytime_text));
        assertEquals("#403", text(row, R.id.train_number));
        View express = adapter.getView(1, null, new FrameLayout(APP));
        assertEquals("#501 Exp", text(express, R.id.train_number));
        assertEquals(format("h:mm", laterArrives), text(express, R.id.schedulelist_arrivaltime_text));

        // A later report moves the times by the change only.
        adapter.applyLiveUpdates(trains("[{\"trainno\":\"403\",\"late\":5},{\"trainno\":\"501\",\"late\":2}]"));
        // 403 goes from 5 to 8 late, so it moves 3 more minutes; 501 goes from 0 to 2, so its
        // arrival moves 2 minutes.
        adapter.applyLiveUpdates(trains("[{\"trainno\":\"403\",\"late\":8},{\"trainno\":\"501\",\"late\":2}]"));
        // A late train then reported cancelled keeps its times.
        adapter.applyLiveUpdates(trains("[{\"trainno\":\"403\",\"late\":999}]"));
        // 403 ends up 8 minutes (480000 ms) past schedule; the 999 report did not move it further.
        assertEquals(leavingAt.getTime() + 480000, leaving.getDepartureSchedule().getDeparture_time().getTime());
        assertEquals(laterArrives.getTime() + 120000, later.getArrivalSchedule().getArrival_time().getTime());

        // Recycled rows: a one-time row for a two-time trip, a late two-time row for an on-time trip.
        View lateRow = adapter.getView(1, adapter.getView(0, null, new FrameLayout(APP)), new FrameLayout(APP));
        assertEquals(format("h:mm", later.getArrivalSchedule().getArrival_time()), text(lateRow, R.id.schedulelist_arrivaltime_text));
        // A red late row recycled for the on-time 503 has to get the grey colour back.
        View onTimeRow = adapter.getView(3, lateRow, new FrameLayout(APP));
        assertEquals(APP.getResources().getColor(R.color.pleasant_dark_grey),
                ((TextView) onTimeRow.findViewById(R.id.schedulelist_departuretime_text)).getCurrentTextColor());

        // A list whose first trip is more than six hours away is stale: no live updates.
        RailTrip tomorrow = trip("405", 7 * 60, false);
        // Built with no train list, so only the later applyLiveUpdates call could change it.
        RailTripAdapter stale = new RailTripAdapter(APP, R.layout.rail_schedule_single_row,
                new ArrayList<>(Collections.singletonList(tomorrow)), null, 2);
        stale.applyLiveUpdates(trains("[{\"trainno\":\"405\",\"late\":5}]"));
        assertEquals(1, stale.getCount());
        // The update was ignored, and the trip was neither dropped nor shifted.
        assertEquals(0, tomorrow.getLateMinutes());
    }
}

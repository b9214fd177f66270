/*
 * Robolectric tests for the alert rules. Each test builds Alert fixtures with the alert helper and
 * passes them through AlertUtils, AlertComparator, AlertRepository or AlertsAdapter. The results
 * are compared with tables written in the test. setUp resets the singletons through TestSupport
 * and then waits until the app start has stored version code 100, so every test begins after that
 * value is written.
 */
package com.ixrivo.septainstant.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.alert.data.AlertComparator;
import app.alert.data.AlertUtils;
import app.alerts.AppPreferences;
import app.alerts.list.AlertsAdapter;
import app.alerts.list.AlertsAdapter.MessageType;
import app.alerts.repo.AlertRepository;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.TestSupport;
import com.ixrivo.septainstant.alerts.model.Alert;
import com.ixrivo.septainstant.helper.AppConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

/** The rules under alerts and notification channels: AlertUtils, AlertComparator, the repository's merge, the adapter's ranking. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {

    /**
     * The application Robolectric created from the manifest, used wherever a context is needed.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // waitFor keeps running the main looper until the preference reads 100, so the app start's
        // queued work has run before the test reads or writes alerts.
        TestSupport.waitFor(() -> AppPreferences.getInstance().getLastVersionCode(app) == 100);
    }

    /**
     * Null and empty messages are both used below, and the expected results treat both as no
     * message.
     */
    private static Alert alert(String id, int type, String current, String advisory, String detour) {
        Alert alert = new Alert(id);
        alert.setTransportType(type);
        alert.setCurrentMessage(current);
        alert.setAdvisoryMessage(advisory);
        alert.setDetourMessage(detour);
        return alert;
    }

    @Test
    public void processAlertsNamesTypesAndIds() {
        // id in | name in | id out | GTFS id | type | name shown
        String[][] cases = {
            {"Generic", "Generic", "generic", "generic", "7", "All network"},
            {"BUS_ROUTE_42", "42", "bus_route_42", "42", "3", "Bus 42"},
            {"trolley_route_15", "15", "trolley_route_15", "15", "0", "Trolley 15"},
            {"rr_route_mfl", "MFL", "rr_route_mfl", "MFL", "1", "Market-Frankford Line"},
            {"rr_route_bsl", "BSL", "rr_route_bsl", "BSL", "4", "Broad Street Line"},
            {"rr_route_nhsl", "NHSL", "rr_route_nhsl", "NHSL", "5", "Norristown High Speed Line"},
            {"rr_route_warm", "Warminster", "rr_route_warm", "WAR", "2", "Warminster Line"},
            {"rr_route_apt", "Airport", "rr_route_apt", "AIR", "2", "Airport Line"},
            {"rr_route_mfo", "MFL Owl", "rr_route_mfo", "MFO", "6", "MFL Owl"},
            {"bus_route_lucy", "LUCY Gold", "bus_route_lucy", "lucy", "3", "LUCY"}};
        // An "app_alert" entry goes in first, and the expected output has only cases.length
        // entries. So processAlerts must drop it and keep the rest in order.
        List<Alert> alerts = new ArrayList<>();
        alerts.add(new Alert("app_alert"));
        for (String[] c : cases) {
            // Every input gets type 3 and an HTML advisory. The expected values show the type
            // recomputed from the id and the markup reduced to "Track work".
            Alert alert = alert(c[0], 3, null, "<b>Track</b> work", null);
            alert.setRouteName(c[1]);
            alerts.add(alert);
        }
        // assertSame requires the list to be processed in place and the same instance returned.
        assertSame(alerts, AlertUtils.processAlerts(app, alerts));
        assertEquals(cases.length, alerts.size());
        // Worked row: id "BUS_ROUTE_42" comes out as "bus_route_42", its GTFS id is the name "42",
        // its type is 3 and its shown name is "Bus 42".
        for (int i = 0; i < cases.length; i++) {
            Alert a = alerts.get(i);
            assertEquals(Arrays.asList(cases[i][2], cases[i][3], Integer.valueOf(cases[i][4]), cases[i][5], "Track work"),
                    Arrays.asList(a.getRouteId(), a.getRouteGtfsId(), a.getTransportType(), a.getRouteName(), a.getAdvisoryMessage()));
        }

        // The prefix is stripped and the rest lowercased, so "RR_ROUTE_XYZ" gives "xyz"; null
        // stays null.
        assertEquals("xyz", AlertUtils.toGtfsId("RR_ROUTE_XYZ"));
        assertNull(AlertUtils.toGtfsId(null));
        // Null, empty and unknown prefixes all fall back to type 3.
        for (String id : new String[] {null, "", "ferry_7"}) assertEquals(3, AlertUtils.getTransportType(id));
        assertEquals(6, AlertUtils.getTransportType("rr_route_bso"));

        Object[][] colours = {{"trolley_route_15", R.color.trolley_color}, {"rr_route_mfl", R.color.subway_mfl_color},
            {"rr_route_bsl", R.color.subway_bsl_color}, {"rr_route_warm", R.color.rail_color},
            {"rr_route_nhsl", R.color.trolley_nhsl_color}, {"bus_route_42", R.color.bus_color},
            {"generic", R.color.bus_color}, {null, R.color.bus_color}};
        // Ids without a colour of their own, including generic and null, get the bus colour.
        for (Object[] c : colours) assertEquals(c[1], AlertUtils.getRouteColor((String) c[0]));
    }

    @Test
    public void duplicatesDatesAndOrder() throws Exception {
        // first and again differ only in case. The expected list keeps first, checked by identity
        // below, and drops again. So matching ignores case and the earliest entry wins.
        Alert first = new Alert("bus_route_42"), again = new Alert("BUS_ROUTE_42"), other = new Alert("bus_route_9");
        assertEquals(Arrays.asList(first, other), AlertUtils.removeDuplicateRoutes(Arrays.asList(first, again, other)));
        assertSame(first, AlertUtils.removeDuplicateRoutes(Arrays.asList(first, again, other)).get(0));
        // A null input yields an empty list rather than null.
        assertTrue(AlertUtils.removeDuplicateRoutes(null).isEmpty());

        assertEquals(AppConstants.timestampFormat.parse("Dec 15 2026 01:02:03:004PM"), AlertUtils.parseDate("Dec 15 2026 01:02:03:004PM"));
        assertEquals(AppConstants.millisFormat.parse("2026-12-15 01:02:03.004"), AlertUtils.parseDate("2026-12-15 01:02:03.004"));
        // Missing, empty or unparseable text falls back to the current time, checked here to
        // within five seconds.
        for (String text : new String[] {null, "", "soon"}) {
            assertTrue(Math.abs(AlertUtils.parseDate(text).getTime() - new Date().getTime()) < 5000);
        }

        // The expected order runs by descending type: 7, 5, 3, 2, 0. Bus numbers compare
        // numerically, with a suffix after its number ("2" before "2a" before "10"), and "g1"
        // follows the numbers.
        List<String> expected = Arrays.asList("generic", "rr_route_nhsl", "bus_route_2", "bus_route_2a", "bus_route_10",
                "bus_route_g1", "rr_route_che", "rr_route_warm", "trolley_route_15");
        int[] types = {7, 5, 3, 3, 3, 3, 2, 2, 0};
        List<Alert> alerts = new ArrayList<>();
        for (int i = 0; i < types.length; i++) alerts.add(alert(expected.get(i), types[i], null, null, null));
        // Five fixed seeds make the shuffles reproducible. Every starting order must sort to the
        // same list, so the comparator has to decide between every pair of these ids.
        for (long seed = 0; seed < 5; seed++) {
            Collections.shuffle(alerts, new Random(seed));
            Collections.sort(alerts, new AlertComparator());
            List<String> ids = new ArrayList<>();
            for (Alert a : alerts) ids.add(a.getRouteId());
            assertEquals(expected, ids);
        }
    }

    @Test
    public void fetchKeepsStoredSubscriptions() {
        // Two stored alerts, only bus_route_42 subscribed. processAlerts runs first so the stored
        // ids match the ids that fetching produces.
        List<Alert> stored = AlertUtils.processAlerts(app, new ArrayList<>(Arrays.asList(new Alert("bus_route_42"), new Alert("rr_route_mfl"))));
        stored.get(0).setSubscribed(1);
        new AlertRepository().saveAlerts(app, stored).blockingFirst();

        // Fetching returns the 11 alerts from TransitServer with subscription flags taken from
        // storage. generic counts as subscribed too, while rr_route_mfl, stored unsubscribed, does
        // not.
        List<Alert> fetched = new AlertRepository().fetchAlerts(app).blockingFirst();
        assertEquals(11, fetched.size());
        List<String> subscribed = new ArrayList<>();
        for (Alert a : fetched) if (a.isSubscribed()) subscribed.add(a.getRouteId());
        assertEquals(Arrays.asList("generic", "bus_route_42"), subscribed);
        assertEquals("All network", fetched.get(0).getRouteName());
        assertEquals("Buses are running up to 15 minutes late.", fetched.get(5).getCurrentMessage());
        // getRouteIds must return the subscribed ids in the same order as the fetched list.
        assertEquals(subscribed, new AlertRepository().getRouteIds(app).blockingFirst());
    }

    @Test
    public void adapterRanksDisruptionDetourInformation() {
        // The adapter is driven only through its own methods here and never attached to a list
        // view.
        AlertsAdapter adapter = new AlertsAdapter(app, null);
        adapter.setAlerts(Arrays.asList(alert("a", 3, "c", "i", "d"), alert("b", 3, null, "i", "d"),
                alert("c", 3, "c", "i", ""), alert("d", 3, "c", null, "d"), alert("e", 3, "", "i", null),
                alert("f", 3, "", "", "")));
        // Children come in a fixed order, one per non-empty message: current gives DISRUPTION,
        // detour gives DETOUR and advisory gives INFORMATION. Alert "b", with a null current
        // message, yields DETOUR then INFORMATION.
        MessageType c = MessageType.DISRUPTION, d = MessageType.DETOUR, i = MessageType.INFORMATION;
        List<List<MessageType>> expected = Arrays.asList(Arrays.asList(c, d, i), Arrays.asList(d, i), Arrays.asList(c, i),
                Arrays.asList(c, d), Arrays.asList(i), Arrays.asList());
        for (int g = 0; g < expected.size(); g++) {
            List<MessageType> children = new ArrayList<>();
            for (int k = 0; k < adapter.getChildrenCount(g); k++) children.add(adapter.getChild(g, k));
            assertEquals(expected.get(g), children);
        }
        // Group 1's second child is INFORMATION, so its header shows the information group's
        // string.
        TextView header = adapter.getChildView(1, 1, true, null, new FrameLayout(app)).findViewById(R.id.alerts_row_message_header);
        assertEquals(app.getString(R.string.notification_group_information), header.getText().toString());
        // Group rows: an advisory alone (no detour at all) keeps the route's colour; no message greys it out.
        for (int g = 4; g < 6; g++) {
            TextView route = adapter.getGroupView(g, false, null, new FrameLayout(app)).findViewById(R.id.alertsrow_route_number_text);
            // Group 4 is alert "e" (advisory only) and expects #545454. Group 5 is alert "f"
            // (every message empty) and expects the light grey.
            assertEquals(g == 4 ? Color.parseColor("#545454") : app.getResources().getColor(R.color.pleasant_light_grey),
                    route.getCurrentTextColor());
        }
    }
}

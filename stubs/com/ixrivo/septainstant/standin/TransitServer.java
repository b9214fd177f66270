// Stand-in for the two servers the app calls: the transit data service (alerts, vehicle locations
// by route, train view, stop schedules) and the alerts registration server (register, subscribe).
// One local HTTP server on the paths res/values/strings.xml names; every answer is worked out from
// the small timetable below (routes, stops and trains as in src/main/sql/*.sql) and the clock.
package com.ixrivo.septainstant.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers transit-data and alert-registration requests over HTTP on the loopback interface,
 * working each answer out from static pipe-separated tables and the current time. start binds one
 * handler per path: alerts, vehicles, trainview and schedules build maps that GSON serializes,
 * while register and subscribe parse form bodies into the shared TOKENS and SUBSCRIPTIONS maps.
 * start does nothing while a server is running, so stop must come first before binding again, and
 * a fresh start clears both maps. The table rows are split again on every request, and stop finds
 * a stop row by id.
 */
public class TransitServer {
    /** What the registration server keeps: device id -> token, device id -> subscribed route ids. */
    public static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /**
     * A subscribe replaces the device's whole list instead of merging, and an empty route_list
     * stores an empty list.
     */
    public static final Map<String, List<String>> SUBSCRIPTIONS = new ConcurrentHashMap<>();

    /**
     * Used for alert stamps, schedule times and the train service day, so all of them follow New
     * York local time.
     */
    static final ZoneId ZONE = ZoneId.of("America/New_York");
    /** Every route and direction runs all day: a trip every HEADWAY minutes, STOP_GAP minutes between stops. */
    static final int HEADWAY = 15, STOP_GAP = 10;

    // stop id | name | lat | lon
    static final String[] STOPS = {
        "2001|Chestnut St & 5th St|39.9490|-75.1493", "2002|Chestnut St & 12th St|39.9503|-75.1603",
        "2003|Chestnut St & 18th St|39.9515|-75.1706", "2004|Walnut St & 18th St|39.9498|-75.1710",
        "2005|Walnut St & 12th St|39.9486|-75.1608", "2006|Walnut St & 5th St|39.9473|-75.1497",
        "2007|Chestnut St & 30th St|39.9530|-75.1833", "2008|Walnut St & 30th St|39.9514|-75.1837",
        "2010|Market St & 2nd St|39.9500|-75.1430", "2011|Market St & 8th St|39.9511|-75.1536",
        "2012|Market St & 15th St|39.9524|-75.1652", "3001|Girard Ave & Frankford Ave|39.9690|-75.1340",
        "3002|Girard Ave & Broad St|39.9713|-75.1595", "3003|Girard Ave & 33rd St|39.9745|-75.1880",
        "3102|Drexel Hill Junction|39.9466|-75.2925", "3103|Media Orange St|39.9180|-75.3880",
        "4001|15th St Station|39.9525|-75.1656", "4002|13th St Station|39.9526|-75.1619",
        "4003|11th St Station|39.9522|-75.1585", "4004|8th St Station|39.9516|-75.1536",
        "5001|City Hall Station|39.9529|-75.1636", "5002|Walnut-Locust Station|39.9489|-75.1645",
        "5003|Lombard-South Station|39.9445|-75.1655", "6001|69th St Transportation Center|39.9622|-75.2590",
        "6002|Bryn Mawr Station|40.0230|-75.3160", "6003|Norristown Transportation Center|40.1136|-75.3440"};

    // route | direction id | heading | stops in order (the last is the destination)
    static final String[] PATTERNS = {
        "9|0|WestBound|2001 2002 2003", "9|1|EastBound|2004 2005 2006",
        "21|0|WestBound|2002 2003 2007", "21|1|EastBound|2008 2004 2005",
        "42|0|WestBound|2010 2011 2012", "15|0|WestBound|3001 3002 3003", "15|1|EastBound|3003 3002 3001",
        "101|0|WestBound|6001 3102 3103", "MFL|0|EastBound|4001 4002 4003 4004",
        "MFL|1|WestBound|4004 4003 4002 4001", "BSL|0|SouthBound|5001 5002 5003",
        "BSL|1|NorthBound|5003 5002 5001", "NHSL|0|NorthBound|6001 6002 6003",
        "NHSL|1|SouthBound|6003 6002 6001"};

    // service id | line | first train (outbound odd, inbound even) | minutes end to end |
    // minutes late | service type | outbound starts | inbound starts (service-day times)
    static final String[] TRAINS = {
        "M1|WAR|401|45|5|LOCAL|05:10 09:10 13:10 17:10 21:10|06:00 10:00 14:00 18:00 22:00",
        "M1|LAN|501|55|0|EXPRESS|07:10 11:10 15:10 19:10 23:10|08:00 12:00 16:00 20:00 24:00",
        "M5|WAR|411|45|5|LOCAL|07:40|17:40", "M2|LAN|511|55|0|EXPRESS|25:10|24:40",
        "M3|WAR|421|45|5|LOCAL|08:10 16:10|12:00 20:00", "M3|LAN|521|55|0|EXPRESS|12:10 20:10|08:00 16:00",
        "M4|WAR|431|45|5|LOCAL|09:10 17:10|13:00 21:00", "M4|LAN|531|55|0|EXPRESS|13:10 21:10|09:00 17:00"};
    /** Dates whose service replaces the weekday's own. */
    static final String[] ADDED_SERVICE = {"2026-11-26|M4"};

    // route id | route name | current message | advisory | detour message | detour location | detour reason
    static final String[] ALERTS = {
        "generic|Generic||Regional Rail runs a Sunday schedule on Thanksgiving Day.|||",
        "bus_route_9|9|||||", "bus_route_21|21|||Westbound buses detour via Market St.|Chestnut St & 12th St|Construction",
        "bus_route_42|42|Buses are running up to 15 minutes late.||||",
        "trolley_route_15|15||Buses replace trolleys on weekends.|||", "trolley_route_101|101|||||",
        "rr_route_mfl|Market-Frankford Line||The 13th St Station elevator is out of service.|||",
        "rr_route_bsl|Broad Street Line|||||",
        "rr_route_nhsl|Norristown High Speed Line|Delays of up to 10 minutes near Bryn Mawr Station.||||",
        "rr_route_warm|Warminster|||||", "rr_route_landdoy|Lansdale/Doylestown||Track work at Glenside.|||"};

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Read and written only inside the synchronized start and stop, so the two never race on it.
     */
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        // Port 8765 when no argument is given; a non-numeric argument throws
        // NumberFormatException.
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }

    public static synchronized void start(int port) throws IOException {
        // A second start while running keeps the old server and its registrations.
        if (server != null) return;
        TOKENS.clear();
        SUBSCRIPTIONS.clear();
        // Bound to loopback only; a backlog of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // substring(8) strips "/alerts/", so "/alerts/all" asks for every route.
        server.createContext("/alerts/", ex -> send(ex, 200, GSON.toJson(alerts(ex.getRequestURI().getPath().substring(8)))));
        // substring(10) strips "/vehicles/", so "/vehicles/MFL" asks for route "MFL".
        server.createContext("/vehicles/", ex -> send(ex, 200, GSON.toJson(vehicles(ex.getRequestURI().getPath().substring(10)))));
        server.createContext("/trainview", ex -> send(ex, 200, GSON.toJson(trains())));
        server.createContext("/schedules", ex -> {
            // A request with no query gives a null raw query, which form turns into an empty map.
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            // A missing stop_id or count makes parseInt throw; a missing route or direction
            // arrives as null, which schedules treats as no filter.
            send(ex, 200, schedules(Integer.parseInt(q.get("stop_id")), q.get("route"), q.get("direction"),
                    Integer.parseInt(q.get("count"))));
        });
        server.createContext("/v1/register", ex -> {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // All four fields must be present, but their values may be empty.
            boolean ok = f.keySet().containsAll(Arrays.asList("api_key", "registration_id", "device_uuid", "user_id"));
            // Only device_uuid to registration_id is kept, and registering the same device again
            // overwrites its token.
            if (ok) TOKENS.put(f.get("device_uuid"), f.get("registration_id"));
            send(ex, ok ? 200 : 400, ok ? "{}" : "missing field");
        });
        server.createContext("/v1/subscribe", ex -> {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean ok = f.keySet().containsAll(Arrays.asList("api_key", "route_list", "device_uuid", "agency_id"));
            // Route ids are separated by whitespace, so "bus_route_9 rr_route_mfl" stores two ids.
            if (ok) SUBSCRIPTIONS.put(f.get("device_uuid"), f.get("route_list").isEmpty()
                    ? new ArrayList<>() : Arrays.asList(f.get("route_list").split("\\s+")));
            send(ex, ok ? 200 : 400, ok ? "{}" : "missing field");
        });
        server.start();
    }

    public static synchronized void stop() {
        // stop(0) closes at once without waiting for exchanges in progress; clearing the field
        // lets start bind again.
        if (server != null) server.stop(0);
        server = null;
    }

    /** Alerts of every route for "all", else of the route id asked; times relative to now. */
    static List<Map<String, String>> alerts(String routeId) {
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("MMM dd yyyy hh:mm:ss:SSSa", Locale.US);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US);
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 0; i < ALERTS.length; i++) {
            // The -1 limit keeps trailing empty fields, so "bus_route_9|9|||||" still yields seven
            // fields and a[6] exists.
            String[] a = ALERTS[i].split("\\|", -1);
            // "all" must match exactly, while route ids match ignoring case.
            if (!routeId.equals("all") && !routeId.equalsIgnoreCase(a[0])) continue;
            Map<String, String> alert = new LinkedHashMap<>();
            alert.put("route_id", a[0]);
            alert.put("route_name", a[1]);
            alert.put("current_message", a[2]);
            alert.put("advisory_message", a[3]);
            alert.put("detour_message", a[4]);
            alert.put("detour_start_location", a[5]);
            // Detour dates appear only when there is a detour message: from one day ago until
            // three days ahead.
            alert.put("detour_start_date_time", a[4].isEmpty() ? "" : now.minusDays(1).format(day));
            alert.put("detour_end_date_time", a[4].isEmpty() ? "" : now.plusDays(3).format(day));
            alert.put("detour_reason", a[6]);
            // Staggered by table index, not result index, so row 3 reads fifteen minutes old even
            // when asked for alone.
            alert.put("last_updated", now.minusMinutes(5 * i).format(stamp));
            result.add(alert);
        }
        return result;
    }

    /** Vehicles of a route's trips under way now, each where it passed its last stop. */
    static Map<String, List<Map<String, Object>>> vehicles(String route) {
        // Minutes since the epoch; a trip leaves the first stop at every multiple of HEADWAY.
        long now = System.currentTimeMillis() / 60000;
        List<Map<String, Object>> buses = new ArrayList<>();
        for (int p = 0; p < PATTERNS.length; p++) {
            String[] pattern = PATTERNS[p].split("\\|");
            String[] stops = pattern[3].split(" ");
            // Case-insensitive, and a route can match both of its directions; an unknown route
            // gives {"bus": []}.
            if (!pattern[0].equalsIgnoreCase(route)) continue;
            // Walks back from the latest departure while the trip is younger than its run to the
            // last stop. For three stops and now = 1000, k = 66 (left at 990) is kept and k = 65
            // (975) fails because 975 is not above 980.
            for (long k = Math.floorDiv(now, HEADWAY); k * HEADWAY > now - (stops.length - 1) * STOP_GAP; k--) {
                long elapsed = now - k * HEADWAY;
                // elapsed stays below (stops - 1) * STOP_GAP, so the index never reaches the last
                // stop; elapsed 10 gives index 1.
                String[] at = stop(stops[(int) (elapsed / STOP_GAP)]);
                // Pattern 2 with k = 66 gives block 1266 and vehicle 9266.
                int block = 1000 + 100 * p + (int) Math.floorMod(k, 100);
                Map<String, Object> bus = new LinkedHashMap<>();
                bus.put("label", String.valueOf(8000 + block));
                bus.put("VehicleID", 8000 + block);
                bus.put("BlockID", block);
                // Minutes since the vehicle passed the stop it is shown at.
                bus.put("Offset", elapsed % STOP_GAP);
                bus.put("Direction", pattern[2]);
                bus.put("destination", stop(stops[stops.length - 1])[1]);
                bus.put("lat", Double.valueOf(at[2]));
                bus.put("lng", Double.valueOf(at[3]));
                buses.add(bus);
            }
        }
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        // Every route, rail lines included, is answered under the "bus" key.
        result.put("bus", buses);
        return result;
    }

    /**
     * The next departures at a stop from now on, earliest first, at most count; route (short names
     * separated by commas) and direction ("o" 0, "i" 1) filter when given. One JSON object per route,
     * written one after another.
     */
    static String schedules(int stopId, String route, String direction, int count) {
        long now = System.currentTimeMillis() / 60000;
        List<long[]> departures = new ArrayList<>(); // minute, pattern
        for (int p = 0; p < PATTERNS.length; p++) {
            String[] pattern = PATTERNS[p].split("\\|");
            // The stop's position in the pattern; a trip reaches it index * STOP_GAP minutes after
            // leaving.
            int index = Arrays.asList(pattern[3].split(" ")).indexOf(String.valueOf(stopId));
            // The route filter is upper-cased and split on commas, so "mfl,9" matches MFL and 9; a
            // direction other than "o" or "i" filters nothing.
            if (index < 0 || (route != null && !route.isEmpty() && !Arrays.asList(route.toUpperCase(Locale.US).split(",")).contains(pattern[0]))
                    || ("o".equals(direction) && !pattern[1].equals("0")) || ("i".equals(direction) && !pattern[1].equals("1"))) continue;
            // A ceiling division giving the first trip at the stop at or after now. With index 1,
            // now = 1000 gives k = 66 (arrives 1000), and now = 1001 gives k = 67 (arrives 1015).
            long k = Math.floorDiv(now - index * STOP_GAP + HEADWAY - 1, HEADWAY);
            // Each pattern offers count candidates, so the first count of the merged list are
            // always right.
            for (int n = 0; n < count; n++) departures.add(new long[]{(k + n) * HEADWAY + index * STOP_GAP, p});
        }
        // The sort is stable, so equal minutes keep pattern order.
        departures.sort((a, b) -> Long.compare(a[0], b[0]));
        Map<String, List<Map<String, Object>>> byRoute = new LinkedHashMap<>();
        DateTimeFormatter time = DateTimeFormatter.ofPattern("MM/dd/yy hh:mm a", Locale.US);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("EEE", Locale.US);
        // A count of 0 keeps nothing and the answer is "{}".
        for (long[] d : departures.subList(0, Math.min(count, departures.size()))) {
            String[] pattern = PATTERNS[(int) d[1]].split("\\|");
            ZonedDateTime at = ZonedDateTime.ofInstant(Instant.ofEpochSecond(d[0] * 60), ZONE);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Route", pattern[0]);
            row.put("day", at.format(day));
            row.put("StopName", stop(String.valueOf(stopId))[1]);
            row.put("DateCalender", at.format(time));
            row.put("Direction", Integer.valueOf(pattern[1]));
            // Routes appear in the order of their earliest departure.
            byRoute.computeIfAbsent(pattern[0], r -> new ArrayList<>()).add(row);
        }
        StringBuilder body = new StringBuilder();
        // Each route becomes its own object, written back to back with no separator, as
        // {"9":[...]}{"21":[...]}.
        byRoute.forEach((r, rows) -> body.append(GSON.toJson(Collections.singletonMap(r, rows))));
        return body.length() == 0 ? "{}" : body.toString();
    }

    /** Trains of today's service (days start at 3 am) that have not yet reached their last stop. */
    static List<Map<String, Object>> trains() {
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        // Subtracting three hours gives the service date, so 01:30 still belongs to the previous
        // day.
        ZonedDateTime serviceDay = now.minusHours(3);
        // Times before 3 am count past 24:00, so 01:30 becomes 1530, which compares with table
        // starts such as "25:10" (1510).
        int minute = now.getHour() * 60 + now.getMinute() + (now.getHour() < 3 ? 1440 : 0);
        DayOfWeek dow = serviceDay.getDayOfWeek();
        // Saturday runs M3, Sunday M4, Friday M1 and M2, and other weekdays M1 and M5.
        List<String> services = dow == DayOfWeek.SATURDAY ? Arrays.asList("M3") : dow == DayOfWeek.SUNDAY
                ? Arrays.asList("M4") : Arrays.asList("M1", dow == DayOfWeek.FRIDAY ? "M2" : "M5");
        for (String added : ADDED_SERVICE) {
            // A listed service date replaces the whole weekday list.
            if (added.startsWith(serviceDay.toLocalDate().toString())) services = Arrays.asList(added.split("\\|")[1]);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (String group : TRAINS) {
            String[] g = group.split("\\|");
            if (!services.contains(g[0])) continue;
            for (int dir = 0; dir < 2; dir++) {
                // Column 6 holds outbound starts and column 7 inbound starts.
                String[] starts = g[6 + dir].split(" ");
                for (int i = 0; i < starts.length; i++) {
                    String[] hm = starts[i].split(":");
                    int end = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) + Integer.parseInt(g[3]);
                    // Trains stay listed until their end time passes, including ones not started
                    // yet; a 05:10 start with 45 minutes drops after 05:55.
                    if (end < minute) continue;
                    Map<String, Object> train = new LinkedHashMap<>();
                    // Outbound numbers stay odd and inbound even: first train 401 gives 401, 403
                    // outbound and 402, 404 inbound.
                    train.put("trainno", String.valueOf(Integer.parseInt(g[2]) + 2 * i + dir));
                    train.put("late", Integer.parseInt(g[4]));
                    train.put("service", g[5]);
                    result.add(train);
                }
            }
        }
        return result;
    }

    private static String[] stop(String id) {
        // The trailing "|" keeps id "200" from matching "2001". Unknown ids give null, but callers
        // only pass ids taken from PATTERNS, and all of those are in STOPS.
        for (String s : STOPS) if (s.startsWith(id + "|")) return s.split("\\|");
        return null;
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                // A pair without '=' maps to an empty value, a repeated key keeps its last value,
                // and '+' decodes to a space.
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Only 200 answers are labelled JSON; the 400 answers are plain text.
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain");
        // The length is known in advance, so the response is sent fixed-length; closing the stream
        // completes the exchange.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}

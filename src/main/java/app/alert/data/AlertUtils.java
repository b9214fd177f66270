/*
 * Holds shared helpers that turn raw alerts into the form the app stores and shows. processAlerts
 * is the main path: it lower-cases each route ID, derives a GTFS ID with toGtfsId and a numeric
 * transport type with getTransportType, strips HTML from the messages with cleanMessage, and
 * rewrites the route name into a display label. getTransportType also drives getRouteColor, and
 * AlertComparator orders alerts by the same numeric codes, with TYPE_GENERIC placed first.
 */
package app.alert.data;

import android.content.Context;
import android.text.Html;
import android.util.Pair;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.alerts.model.Alert;
import com.ixrivo.septainstant.helper.AppConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Contains miscellaneous utilities for the alert functionality.
 */
public class AlertUtils {
    /**
     * Passed to SQLiteOpenHelper by AlertDatabaseHelper; raising it makes an existing database go
     * through onUpgrade.
     */
    public static final int DATABASE_VERSION = 20;

    /**
     * getTransportType returns this for any ID containing "generic", and AlertComparator sorts
     * alerts of this type ahead of all others.
     */
    public static final int TYPE_GENERIC = 7;

    /**
     * Convert an HTML message to plain text.
     * */
    private static String cleanMessage(String message) {
        // A null message gives null. Otherwise Html.fromHtml renders the markup as plain text, and
        // the two exact whitespace runs in the pattern are then deleted.
        String result = null;

        if (message != null) {
            result = Html.fromHtml(message).toString();

            // Strip leftover runs of tabs and line breaks.
            result = result.replaceAll("\\n\\n\\t\\t\\t \\n\\n|\\t\\t\\t\\t \\n\\n","");
        }

        return result;
    }

    /**
     * Keeps the first alert for each route ID, compared case-insensitively, and preserves input
     * order. A null input gives an empty list, and each alert needs a non-null route ID because it
     * is lower-cased. The contains lookup scans the list, so the cost grows with the square of the
     * count.
     */
    public static ArrayList<Alert> removeDuplicateRoutes(final Iterable<Alert> alerts) {
        ArrayList<String> routeIDsCollector = new ArrayList<>();
        ArrayList<Alert> result = new ArrayList<>();

        if (alerts != null) {
            for (Alert a : alerts) {
                if (!routeIDsCollector.contains(a.getRouteId().toLowerCase())) {
                    result.add(a);
                    routeIDsCollector.add(a.getRouteId().toLowerCase());
                }
            }
        }

        return result;
    }

    /**
     * Changes the given alerts in place and returns the same list, which must support
     * Iterator.remove. Running it twice on the same alerts prefixes the label again, for example a
     * bus name "23" would gain the bus label twice.
     */
    public static List<Alert> processAlerts(Context context, List<Alert> alerts) {
        if (alerts != null && context != null) {
            Iterator<Alert> it = alerts.iterator();

            while (it.hasNext()) {
                Alert a = it.next();

                // Drop the app's own alert.
                if (a.getRouteId().equals(context.getString(R.string.route_septa_app_alert_id))) {
                    // This ID check is case-sensitive because it runs before the ID is
                    // lower-cased.
                    it.remove();
                    continue;
                }

                // Lower-casing first matters: getTransportType matches its route prefixes
                // case-sensitively.
                String id = a.getRouteId().toLowerCase();
                a.setRouteId(id);
                a.setRouteGtfsId(toGtfsId(a.getRouteId()));

                a.setAdvisoryMessage(cleanMessage(a.getAdvisoryMessage()));
                a.setCurrentMessage(cleanMessage(a.getCurrentMessage()));
                a.setDetourMessage(cleanMessage(a.getDetourMessage()));

                String displayText = null;

                int transportType = getTransportType(a.getRouteId());

                if (a.getRouteId() != null) {
                    // Transport types: 0 trolley, 1 MFL, 2 rail, 3 bus, 4 BSL, 5 NHSL, 7 generic.
                    switch (transportType) {
                        case 4:
                            displayText = context.getString(R.string.route_type_bss);
                            break;
                        case 3:
                            displayText = context.getString(R.string.route_type_bus) + " " + a.getRouteName();
                            break;
                        case 1:
                            displayText = context.getString(R.string.route_type_mfl);
                            break;
                        case 2:
                            displayText = a.getRouteName() + " " + context.getString(R.string.line_term);
                            break;
                        case 5:
                            displayText = context.getString(R.string.route_type_nhsl);
                            break;
                        // Type 6, from _mfo or _bso IDs, has no case here and falls to default,
                        // which keeps the raw route name.
                        case 0:
                            displayText = context.getString(R.string.trolley) + " " + a.getRouteName();
                            break;
                        case TYPE_GENERIC:
                            displayText = context.getString(R.string.alert_all_network);
                            break;
                        default:
                            displayText = a.getRouteName();
                    }

                    // Any lower-cased ID containing "lucy" gets this label, whatever its transport
                    // type.
                    if (id.contains("lucy")) {
                        displayText = context.getString(R.string.route_type_lucy);
                    }
                }

                a.setTransportType(transportType);
                a.setRouteName(displayText);
            }
        }

        return alerts;
    }

    // Parse a date in any one of several formats.
    public static Date parseDate(String date) {
        // Tries timestampFormat first, then millisFormat, and returns the first successful parse.
        final List<DateFormat> formats = Arrays.asList(AppConstants.timestampFormat,
                AppConstants.millisFormat);

        if (date != null && !date.isEmpty()) {
            for (DateFormat format : formats) {
                try {
                    return format.parse(date);
                } catch (ParseException ex) {
                    continue;
                }
            }
        }

        // Fall back to the current date.
        return new Date();
    }

    /**
     * Replaces the first key found anywhere in the lower-cased ID with its upper-cased value and
     * stops there. List order matters: the specific rail keys must come before the bare prefixes.
     * For example "rr_route_med" gives "MED", "bus_route_23" gives "23", and "rr_route_xyz" gives
     * "xyz". A null ID gives null, and an ID with no matching key comes back lower-cased.
     */
    public static String toGtfsId(String localId) {
        List<Pair<String, String>> mappings = new ArrayList<>();

        mappings.add(new Pair<String, String>("rr_route_apt", "air"));
        mappings.add(new Pair<String, String>("rr_route_che", "che"));
        mappings.add(new Pair<String, String>("rr_route_chw", "chw"));
        mappings.add(new Pair<String, String>("rr_route_cyn", "cyn"));
        mappings.add(new Pair<String, String>("rr_route_fxc", "fox"));
        mappings.add(new Pair<String, String>("rr_route_landdoy", "lan"));
        mappings.add(new Pair<String, String>("rr_route_med", "med"));
        mappings.add(new Pair<String, String>("rr_route_pao", "pao"));
        mappings.add(new Pair<String, String>("rr_route_nor", "nor"));
        mappings.add(new Pair<String, String>("rr_route_trent", "tre"));
        mappings.add(new Pair<String, String>("rr_route_warm", "war"));
        mappings.add(new Pair<String, String>("rr_route_wilm", "wil"));
        mappings.add(new Pair<String, String>("rr_route_wtren", "wtr"));
        mappings.add(new Pair<String, String>("rr_route_mfl", "mfl"));
        mappings.add(new Pair<String, String>("rr_route_mfo", "mfo"));
        mappings.add(new Pair<String, String>("rr_route_bso", "bso"));
        mappings.add(new Pair<String, String>("rr_route_bsl", "bsl"));
        mappings.add(new Pair<String, String>("rr_route_nhsl", "nhsl"));
        mappings.add(new Pair<String, String>("rr_route_", ""));
        mappings.add(new Pair<String, String>("bus_route_", ""));
        mappings.add(new Pair<String, String>("trolley_route_", ""));

        if (localId != null) {
            localId = localId.toLowerCase();

            for (Pair<String, String> m : mappings) {
                if (localId.contains(m.first)) {
                    localId = localId.replace(m.first, m.second.toUpperCase());
                    break;
                }
            }
        }

        return localId;
    }

    /**
     * Maps the transport type to a colour resource. A null or empty ID, or type 6 or 7, falls back
     * to the bus colour.
     */
    public static int getRouteColor(String routeID) {
        if (routeID != null && !routeID.isEmpty()) {
            Integer type = new Integer(getTransportType(routeID));

            if (type == 0) {
                return R.color.trolley_color;
            } else if (type == 1) {
                return R.color.subway_mfl_color;
            } else if (type == 4) {
                return R.color.subway_bsl_color;
            } else if (type == 2) {
                return R.color.rail_color;
            } else if (type == 5) {
                return R.color.trolley_nhsl_color;
            } else if (type == 3) {
                return R.color.bus_color;
            }
        }

        return R.color.bus_color;
    }

    /**
     * Order decides the result: "generic" is checked first and ignores case, and the exact rail
     * IDs come before the broad "rr_route_" test. So "rr_route_mfl" gives 1, while "rr_route_che"
     * gives 2. Every test after "generic" is case-sensitive, and a null, empty or unmatched ID
     * gives 3.
     */
    public static int getTransportType(final String id) {
        if (id != null && !id.isEmpty()) {
            if (id.toLowerCase().contains("generic")) {
                return AlertUtils.TYPE_GENERIC;
            }

            // Because this runs first, any ID containing _mfo or _bso gives 6.
            if (id.contains("_mfo") || id.contains("_bso")) {
                return 6;
            } else if (id.equals("rr_route_mfl")) {
                return 1;
            } else if (id.equals("rr_route_mfo")) {
                return 3;
            } else if (id.equals("rr_route_bso")) {
                return 3;
            } else if (id.equals("rr_route_bsl")) {
                return 4;
            } else if (id.equals("rr_route_nhsl")) {
                return 5;
            } else if (id.contains("rr_route_")) {
                return 2;
            } else if (id.contains("bus_route_")) {
                return 3;
            } else if (id.contains("trolley_route_")) {
                return 0;
            }
        }

        return 3;
    }
}

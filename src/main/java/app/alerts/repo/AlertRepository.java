package app.alerts.repo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.alert.data.AlertComparator;
import app.alert.data.AlertDatabaseHelper;
import app.alert.data.AlertUtils;

import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.alerts.model.Alert;
import com.ixrivo.septainstant.main.service.SslClientProvider;

import d.a.c_2;
import d.a.d_2;
import d.a.f_2;
import d.a.l.b_2;
import d.a.l.e_2;

import e.g0;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AlertRepository {

    private static final String TAG = "b";

    /**
     * Fetches all available alerts from the SEPTA api.
     *
     * @param context Context
     * @return The stored alerts after the update.
     */
    public c_2<List<Alert>> fetchAlerts(final Context context) {

        return c_2.a(new d.a.e_2<List<Alert>>() {
            @Override
            public void a(d_2<List<Alert>> emitter) throws Exception {
                try {
                    String uri_format = context.getString(R.string.alerts_septa_uri);
                    // The URI resource is a format string whose placeholder is filled with "all".
                    String formatted_uri = String.format(uri_format, "all");

                    g0 request = new g0.a()
                            .b(formatted_uri)
                            .a("Accept-Encoding", "")
                            .a("Origin", "http://www3.septa.org")
                            .a();

                    SslClientProvider sslClientProvider = SslClientProvider.getInstance(context);
                    String json_response = sslClientProvider.getClient().a(request).j().j().m();
                    Type listAlertType = new TypeToken<ArrayList<Alert>>(){}.getType();
                    List<Alert> alerts = new Gson().fromJson(json_response, listAlertType);

                    // When the response body parses to null, nothing is emitted here.
                    if (alerts != null) {
                        AlertUtils.processAlerts(context, alerts);
                        emitter.a(alerts);
                    }
                } catch (JsonParseException | IllegalStateException | IOException e) {
                    emitter.a(e);
                }
            }
        }).a(loadAlerts(context), new AlertMerger()).a(new e_2<List<Alert>, c_2<Boolean>>() {
            @Override
            public c_2<Boolean> a(List<Alert> alerts) throws Exception {
                return saveAlerts(context, alerts);
            }
        }).a(new e_2<Boolean, f_2<List<Alert>>>() {
            @Override
            public f_2<List<Alert>> a(Boolean saved) throws Exception {
                return loadAlerts(context);
            }
        });
    }

    /**
     * Adds the list of provided alerts to the database.
     *
     * @param context Context
     * @param alerts List of alerts to save.
     * @return True once the alerts have been saved.
     */
    public c_2<Boolean> saveAlerts(final Context context, final List<Alert> alerts) {
        return c_2.a(new d.a.e_2<Boolean>() {
            @Override
            public void a(d_2<Boolean> emitter) throws Exception {
                AlertDatabaseHelper dbHelper = new AlertDatabaseHelper(context);

                SQLiteDatabase db = null;

                try {
                    String generic_id = context.getString(R.string.alert_id_generic);
                    String all_network = context.getString(R.string.alert_all_network);

                    db = dbHelper.getWritableDatabase();

                    if (alerts != null && db != null) {

                        for (Alert alert : alerts) {

                            // The alerts passed in are modified in place: the generic route is
                            // renamed and every alert is stamped with the save time.
                            if (generic_id.equals(alert.getRouteId())) {
                                alert.setRouteName(all_network);
                            }

                            // Store the current update datetime for the alert.
                            alert.setLastUpdated(new Date());

                            ContentValues populatedValues = dbHelper.toContentValues(alert);

                            // An alert that yields no ContentValues is skipped without an error.
                            if (populatedValues != null) {
                                // CONFLICT_REPLACE overwrites any row with the same key, so the
                                // subscribed value written is whatever the alert carries. After a
                                // fetch, that value is the one copied from the cache by
                                // AlertMerger.
                                db.insertWithOnConflict(
                                        "alerts",
                                        null,
                                        populatedValues,
                                        SQLiteDatabase.CONFLICT_REPLACE
                                );
                            }
                        }
                    }
                    // true is emitted even when alerts or the database is null.
                    emitter.a(true);
                } catch (SQLException e) {
                    emitter.a(e);
                } finally {
                    if (db != null) db.close();
                }
            }
        });
    }

    /**
     * The route ids are those of subscribed alerts, in AlertComparator order.
     */
    public c_2<List<String>> getRouteIds(Context context) {
        return loadSubscribedAlerts(context).a(new e_2<List<Alert>, f_2<List<String>>>() {
            @Override
            public f_2<List<String>> a(List<Alert> alerts) throws Exception {
                List<String> routeIds = new ArrayList<>();
                for (Alert alert : alerts) {
                    routeIds.add(alert.getRouteId());
                }
                return c_2.a(routeIds);
            }
        });
    }

    private class AlertMerger implements b_2<List<Alert>, List<Alert>, List<Alert>> {

        @Override
        public List<Alert> a(List<Alert> recentAlerts1, List<Alert> recentAlerts2) throws Exception {

            // Merge the recent and cached list of alerts.
            List<Alert> mergedAlerts = new ArrayList<>();

            // Both empty gives an empty list; one empty gives a copy of the other.
            if (CollectionUtils.isEmpty(recentAlerts1) && CollectionUtils.isEmpty(recentAlerts2)) {
                // There are no alerts to merge.
                String tag = TAG;
            } else if (CollectionUtils.isEmpty(recentAlerts1)) {
                mergedAlerts.addAll(recentAlerts2);
            } else if (CollectionUtils.isEmpty(recentAlerts2)) {
                mergedAlerts.addAll(recentAlerts1);
            } else {

                // Merge the alerts preserving favourite information, if present.
                for (Alert recentAlert : recentAlerts1) {

                    boolean cacheMatchFound = false;

                    cached_alerts: for (Alert cachedAlert : recentAlerts2) {

                        if (cachedAlert.getRouteId().equals(recentAlert.getRouteId())) {
                            // If the recent alert is still there, preserve only its favourite status.
                            cacheMatchFound = true;
                            recentAlert.setSubscribed(cachedAlert.getSubscribed());
                            mergedAlerts.add(recentAlert);
                            break cached_alerts;
                        }
                    }

                    if (!cacheMatchFound) {
                        // Add this recent alert if it isn't already cached.
                        mergedAlerts.add(recentAlert);
                    }
                }
            }

            // Sort the final list.
            Collections.sort(mergedAlerts, new AlertComparator());
            return mergedAlerts;
        }

    }

    public c_2<List<Alert>> loadAlerts(final Context context) {

        return c_2.a((d_2<List<Alert>> emitter) -> {

                ArrayList<Alert> alerts = new ArrayList<Alert>();
                AlertDatabaseHelper dbHelper = new AlertDatabaseHelper(context);

                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // The cursor reads columns by position, so this order must match the indices 0 to
                // 12 used below.
                String[] projection = {
                        "route_id",
                        "route_gtfs_id",
                        "route_name",
                        "current_message",
                        "advisory_message",
                        "detour_message",
                        "detour_start_location",
                        "detour_start_date",
                        "detour_end_date",
                        "detour_reason",
                        "transport_type",
                        "last_updated",
                        "subscribed"
                };

                Cursor c = null;

                try {

                    if (db != null) {

                        c = db.query("alerts", projection,
                                null, null, null, null, null);

                        // An empty table emits an empty list.
                        if (c.moveToFirst()) {

                            do {
                                Alert alert = new Alert(c.getString(0));
                                alert.setRouteGtfsId(c.getString(1));
                                alert.setRouteName(c.getString(2));
                                alert.setCurrentMessage(c.getString(3));
                                alert.setAdvisoryMessage(c.getString(4));
                                alert.setDetourMessage(c.getString(5));
                                alert.setDetourStartLocation(c.getString(6));
                                alert.setDetourStartDateText(c.getString(7));
                                alert.setDetourEndDateText(c.getString(8));
                                alert.setDetourReason(c.getString(9));
                                alert.setTransportType(c.getInt(10));
                                alert.setLastUpdatedText(c.getString(11));
                                alert.setSubscribed(c.getInt(12));
                                alerts.add(alert);

                            } while (c.moveToNext());
                        }
                    }

                    Collections.sort(alerts, new AlertComparator());
                    emitter.a(alerts);

                } catch (Exception ex) {
                    String error_msg = "Error performing favourite database query. %s";
                    String error = String.format(error_msg, ex.toString());
                    emitter.a(ex);
                } finally {
                    if (c != null) c.close();
                    if (db != null) db.close();
                }
        });

    }

    public c_2<List<Alert>> loadSubscribedAlerts(final Context context) {
        // Keeps only subscribed alerts; a null list gives an empty result.
        return loadAlerts(context).a(new e_2<List<Alert>, f_2<List<Alert>>>() {
            @Override
            public f_2<List<Alert>> a(List<Alert> alerts) throws Exception {
                List<Alert> subscribed = new ArrayList<>();
                if (alerts != null) {
                    for (Alert alert : alerts) {
                        if (alert.isSubscribed()) {
                            subscribed.add(alert);
                        }
                    }
                }
                return c_2.a(subscribed);
            }
        });
    }

}

/*
 * Keeps alerts in a local SQLite table named alerts and refreshes it from a remote JSON endpoint,
 * exposing each step as an RxJava Observable that does its work only when subscribed. fetchAlerts
 * downloads and parses the list and zips it with the rows loadAlerts reads. AlertMerger then
 * merges the two so each route keeps its stored subscribed flag. The result is written through
 * saveAlerts, and a fresh loadAlerts read is emitted. loadSubscribedAlerts and getRouteIds are
 * filters over loadAlerts, and every method opens its own database handle from a new
 * AlertDatabaseHelper and closes it itself.
 */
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

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import okhttp3.Request;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Holds no state; each method builds a new Observable from the Context it is given.
 */
public class AlertRepository {

    /**
     * Fetches all available alerts from the SEPTA api.
     *
     * @param context Context
     * @return The stored alerts after the update.
     */
    public Observable<List<Alert>> fetchAlerts(final Context context) {

        // The request runs synchronously with execute() inside subscribe, so it blocks whichever
        // thread the subscription happens on.
        return Observable.create(new io.reactivex.ObservableOnSubscribe<List<Alert>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Alert>> emitter) throws Exception {
                try {
                    String uri_format = context.getString(R.string.alerts_septa_uri);
                    // The URI resource is a format string, and "all" is substituted into it.
                    String formatted_uri = String.format(uri_format, "all");

                    Request request = new Request.Builder()
                            .url(formatted_uri)
                            .header("Accept-Encoding", "")
                            .header("Origin", "http://www3.septa.org")
                            .build();

                    SslClientProvider sslClientProvider = SslClientProvider.getInstance(context);
                    // body().string() reads the whole response body into memory and closes it.
                    String json_response = sslClientProvider.getClient().newCall(request).execute().body().string();
                    // TypeToken keeps the ArrayList<Alert> generic type, so Gson builds Alert
                    // objects rather than maps.
                    Type listAlertType = new TypeToken<ArrayList<Alert>>(){}.getType();
                    List<Alert> alerts = new Gson().fromJson(json_response, listAlertType);

                    // A response body that parses to null (an empty body) is an error.
                    if (alerts != null) {
                        AlertUtils.processAlerts(context, alerts);
                        emitter.onNext(alerts);
                    } else {
                        emitter.onError(new JsonParseException("Empty alerts response"));
                    }
                } catch (JsonParseException | IllegalStateException | IOException e) {
                    emitter.onError(e);
                }
            }
        }).zipWith(loadAlerts(context), new AlertMerger()).flatMap(new Function<List<Alert>, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> apply(List<Alert> alerts) throws Exception {
                return saveAlerts(context, alerts);
            }
        }).flatMap(new Function<Boolean, ObservableSource<List<Alert>>>() {
            @Override
            public ObservableSource<List<Alert>> apply(Boolean saved) throws Exception {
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
    public Observable<Boolean> saveAlerts(final Context context, final List<Alert> alerts) {
        return Observable.create(new io.reactivex.ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                AlertDatabaseHelper dbHelper = new AlertDatabaseHelper(context);

                SQLiteDatabase db = null;

                try {
                    // The generic route id gets the all-network display name before it is stored,
                    // so its shown name comes from resources rather than from the response.
                    String generic_id = context.getString(R.string.alert_id_generic);
                    String all_network = context.getString(R.string.alert_all_network);

                    db = dbHelper.getWritableDatabase();

                    if (alerts != null && db != null) {

                        for (Alert alert : alerts) {

                            if (generic_id.equals(alert.getRouteId())) {
                                alert.setRouteName(all_network);
                            }

                            // Store the current update datetime for the alert.
                            alert.setLastUpdated(new Date());

                            // If the helper returns null ContentValues, the alert is skipped
                            // without an error.
                            ContentValues populatedValues = dbHelper.toContentValues(alert);

                            if (populatedValues != null) {
                                // CONFLICT_REPLACE deletes any row that clashes on a unique or
                                // primary key and then inserts the new one, so saving a route
                                // again overwrites its earlier row.
                                db.insertWithOnConflict(
                                        "alerts",
                                        null,
                                        populatedValues,
                                        SQLiteDatabase.CONFLICT_REPLACE
                                );
                            }
                        }
                    }
                    // Emits true whenever no SQLException occurs, including when alerts or the
                    // database is null.
                    emitter.onNext(true);
                } catch (SQLException e) {
                    emitter.onError(e);
                } finally {
                    if (db != null) db.close();
                }
            }
        });
    }

    /**
     * Returns the route ids of subscribed alerts only, in the order loadAlerts sorted them.
     */
    public Observable<List<String>> getRouteIds(Context context) {
        return loadSubscribedAlerts(context).flatMap(new Function<List<Alert>, ObservableSource<List<String>>>() {
            @Override
            public ObservableSource<List<String>> apply(List<Alert> alerts) throws Exception {
                List<String> routeIds = new ArrayList<>();
                for (Alert alert : alerts) {
                    routeIds.add(alert.getRouteId());
                }
                return Observable.just(routeIds);
            }
        });
    }

    /**
     * Combines the fetched list (first argument) with the stored list (second), keeping the stored
     * subscribed flag for routes present in both.
     */
    private class AlertMerger implements BiFunction<List<Alert>, List<Alert>, List<Alert>> {

        @Override
        public List<Alert> apply(List<Alert> recentAlerts, List<Alert> cachedAlerts) throws Exception {

            // Merge the recent and cached list of alerts.
            List<Alert> mergedAlerts = new ArrayList<>();

            // If either side is empty, the other side is used whole, which covers a first run
            // against an empty table.
            if (CollectionUtils.isEmpty(recentAlerts) && CollectionUtils.isEmpty(cachedAlerts)) {
                // There are no alerts to merge.
            } else if (CollectionUtils.isEmpty(recentAlerts)) {
                mergedAlerts.addAll(cachedAlerts);
            } else if (CollectionUtils.isEmpty(cachedAlerts)) {
                mergedAlerts.addAll(recentAlerts);
            } else {

                // Merge the alerts preserving favourite information, if present.
                for (Alert recentAlert : recentAlerts) {

                    // Example: recent [A, B] and cached [B subscribed, C] give [A, B subscribed];
                    // C is left out because only recent alerts are added. Routes are matched by
                    // route id, and the labeled break stops at the first cached match, so a
                    // duplicated cached route uses its first entry.
                    boolean cacheMatchFound = false;

                    cached_alerts: for (Alert cachedAlert : cachedAlerts) {

                        if (cachedAlert.getRouteId().equals(recentAlert.getRouteId())) {
                            // If the recent alert is still there, preserve only its favourite status.
                            cacheMatchFound = true;
                            // This changes the fetched Alert object itself; the merged list holds
                            // those same instances.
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

    /**
     * Reads every row of the alerts table, builds one Alert per row and emits a single list sorted
     * by AlertComparator; an empty table gives an empty list.
     */
    public Observable<List<Alert>> loadAlerts(final Context context) {

        return Observable.create((ObservableEmitter<List<Alert>> emitter) -> {

                ArrayList<Alert> alerts = new ArrayList<Alert>();
                AlertDatabaseHelper dbHelper = new AlertDatabaseHelper(context);

                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // This column order fixes the cursor indexes used below: transport_type at 10 and
                // subscribed at 12 are read as ints, and every other column, the dates included,
                // is read as a string.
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

                        // moveToFirst returns false on an empty result, so the do-while body never
                        // runs.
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
                    emitter.onNext(alerts);

                } catch (Exception ex) {
                    emitter.onError(ex);
                } finally {
                    if (c != null) c.close();
                    if (db != null) db.close();
                }
        });

    }

    /**
     * Keeps the alerts whose isSubscribed is true, in the sorted order; a null list gives an empty
     * one.
     */
    public Observable<List<Alert>> loadSubscribedAlerts(final Context context) {
        return loadAlerts(context).flatMap(new Function<List<Alert>, ObservableSource<List<Alert>>>() {
            @Override
            public ObservableSource<List<Alert>> apply(List<Alert> alerts) throws Exception {
                List<Alert> subscribed = new ArrayList<>();
                if (alerts != null) {
                    for (Alert alert : alerts) {
                        if (alert.isSubscribed()) {
                            subscribed.add(alert);
                        }
                    }
                }
                return Observable.just(subscribed);
            }
        });
    }

}

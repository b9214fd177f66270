/*
 * Creates and fills the SQLite store for alerts: a database named alerts_sqlite, with its version
 * taken from AlertUtils.DATABASE_VERSION, holding one alerts table keyed by route ID. When the
 * database is first created, onCreate builds the table and then seeds it with one generic alert.
 * That alert runs through AlertUtils.processAlerts before toContentValues turns it into a row, so
 * the stored values already carry the processed ID, GTFS ID, transport type and display name.
 */
package app.alert.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.alerts.model.Alert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Kept from the constructor so that insertGenericAlert can read string resources while
     * onCreate runs.
     */
    private Context context = null;

    public AlertDatabaseHelper(Context context) {
        super(context, "alerts_sqlite", null, AlertUtils.DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public void onCreate(SQLiteDatabase db) {
        // route_id is the primary key, so an insert with CONFLICT_REPLACE for an ID that already
        // exists overwrites that row instead of adding a second one.
        String sqlStatement = "create table alerts(route_id text primary key, route_gtfs_id text not null, route_name text not null, " +
                "current_message text, advisory_message text, detour_message text, detour_start_location text, " +
                "detour_start_date text, detour_end_date text, detour_reason text, transport_type integer not null, " +
                "last_updated text not null, subscribed integer not null);";

        db.execSQL(sqlStatement);

        insertGenericAlert(db);
    }

    private void insertGenericAlert(SQLiteDatabase db) {
        if (db != null) {
            List<Alert> genericAlert = new ArrayList<>();

            String alertId = context.getString(R.string.alert_id_generic);
            String alertName = context.getString(R.string.alert_id_generic);

            Alert alert = new Alert(alertId);
            // processAlerts later replaces this with toGtfsId of the lower-cased ID.
            alert.setRouteGtfsId(alertId);
            alert.setRouteName(alertName);
            alert.setSubscribed(1);
            // processAlerts recomputes the type from the route ID, and it keeps TYPE_GENERIC only
            // if that ID contains "generic" in any case.
            alert.setTransportType(AlertUtils.TYPE_GENERIC);
            alert.setLastUpdated(new Date());

            genericAlert.add(alert);

            try {
                genericAlert = AlertUtils.processAlerts(context, genericAlert);

                for (Alert a : genericAlert) {
                    db.insertWithOnConflict("alerts", null, toContentValues(a),
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            } catch (SQLException ex) {
            }
        }
    }

    public ContentValues toContentValues(Alert a) {
        ContentValues initialValues = null;

        // Returns null for a null alert or one whose route ID is null or empty; otherwise it fills
        // every column of the table.
        if (a != null && !org.apache.commons.lang3.StringUtils.isEmpty(a.getRouteId())) {
            initialValues = new ContentValues();

            // Route IDs are stored in lower case.
            initialValues.put("route_id", a.getRouteId().toLowerCase());
            initialValues.put("route_gtfs_id", a.getRouteGtfsId());

            initialValues.put("route_name", a.getRouteName());
            initialValues.put("current_message", a.getCurrentMessage());
            initialValues.put("advisory_message", a.getAdvisoryMessage());
            initialValues.put("detour_message", a.getDetourMessage());
            initialValues.put("detour_start_location", a.getDetourStartLocation());
            initialValues.put("detour_start_date", a.getDetourStartDateText());
            initialValues.put("detour_end_date", a.getDetourEndDateText());
            initialValues.put("detour_reason", a.getDetourReason());
            initialValues.put("transport_type", a.getTransportType());
            initialValues.put("last_updated", a.getLastUpdatedText());
            initialValues.put("subscribed", a.getSubscribed());
        }

        return initialValues;
    }

}

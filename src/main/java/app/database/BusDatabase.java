/*
 * Provides one shared helper for the bundled bus database. It is built on the first call from the
 * application context, and synchronization ensures concurrent first calls create only one
 * instance.
 */
package app.database;

import android.content.Context;

import com.ixrivo.septainstant.main.model.DatabaseType;

public class BusDatabase extends DatabaseHelper {
    private static BusDatabase instance = null;

    private BusDatabase(Context context, DatabaseType type) {
        super(context, type);
    }

    public static synchronized BusDatabase getInstance(Context context) {
        if(instance == null) {
            instance = new BusDatabase(context.getApplicationContext(), DatabaseType.TYPE_BUS);
        }
        return instance;
    }
}

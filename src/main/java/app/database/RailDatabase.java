/*
 * Provides one shared helper for the bundled rail database. It is built on the first call from the
 * application context, and synchronization ensures concurrent first calls create only one
 * instance.
 */
package app.database;

import android.content.Context;

import com.ixrivo.septainstant.main.model.DatabaseType;

public class RailDatabase extends DatabaseHelper {
    private static RailDatabase instance = null;

    private RailDatabase(Context context, DatabaseType type) {
        super(context, type);
    }

    public static synchronized RailDatabase getInstance(Context context) {
        if(instance == null) {
            instance = new RailDatabase(context.getApplicationContext(), DatabaseType.TYPE_RAIL);
        }
        return instance;
    }
}

/*
 * Ships a prebuilt SQLite file as an app asset named by the database type and copies it into
 * database storage when the file is missing at construction or when the open helper reports an
 * upgrade. It never builds a schema itself. While copying, it posts a DatabaseInstallEvent on the
 * app event bus each time the whole-number percentage changes, then once more with isComplete set.
 * The copying flag makes getReadableDatabase return null during a copy. The replaced flag, set by
 * onUpgrade, makes it close and reopen so the handle points at the freshly copied file.
 */
package app.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.os.Build;

import com.ixrivo.septainstant.helper.SeptaApplication;
import com.ixrivo.septainstant.helper.StorageUtils;
import com.ixrivo.septainstant.main.model.DatabaseInstallEvent;
import com.ixrivo.septainstant.main.model.DatabaseType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {
    private boolean copying = false;
    private boolean replaced = false;
    private Context context;
    private DatabaseType type;

    DatabaseHelper(final Context context, DatabaseType type) {
        // The open helper compares type.version + 1 with the version stored in the opened file. A
        // lower stored version calls onUpgrade, and a stored version of zero calls onCreate.
        super(context, type.name, null, type.version + 1);
        this.context = context;
        this.type = type;
        // Copying runs inside the constructor, so the first getInstance call blocks until the
        // whole asset has been written.
        prepareDatabase();
    }

    private synchronized void copyDatabase() throws IOException {
        if(!copying) {
            InputStream databaseInput = null;
            OutputStream databaseOutput = null;

            copying = true;

            // The output stream below opens in append mode, so the old file must be removed first,
            // or the asset bytes would be added after its contents.
            deleteDatabase();

            DatabaseInstallEvent statusEvent = new DatabaseInstallEvent(type);
            final File databaseFile = StorageUtils.getDatabaseFile(context, type.name);

            try {
                databaseOutput = new FileOutputStream(databaseFile, true);
                databaseInput = context.getAssets().open(type.name, AssetManager.ACCESS_BUFFER);
                byte[] buffer = new byte[1024];
                int read, bytesCopied = 0, percentComplete, completeLast = -1;
                // Falls back to type.size when available() reports 0. For example, with max 2048
                // and 1024-byte reads, the posts carry 50 and then 100.
                int max = (databaseInput.available() > 0) ? databaseInput.available() : type.size;
                while ((read = databaseInput.read(buffer)) != -1) {
                    databaseOutput.write(buffer, 0, read);
                    bytesCopied += read;
                    percentComplete = (bytesCopied * 100) / max;
                    // The same event object is updated and posted again, and only when the integer
                    // percentage changes.
                    if(completeLast != percentComplete) {
                        completeLast = percentComplete;
                        statusEvent.percentCopied = completeLast;
                        SeptaApplication.eventBus.post(statusEvent);
                    }
                }
                statusEvent.isComplete = true;
                SeptaApplication.eventBus.post(statusEvent);
            } catch(Exception e) {
                // Any failure during the copy removes the partial file, so databaseExists reports
                // it missing.
                deleteDatabase();
            } finally {
                if(databaseOutput != null) {
                    databaseOutput.flush();
                    databaseOutput.close();
                }
                if(databaseInput != null) {
                    databaseInput.close();
                }
                // Reset in finally so a failed copy does not leave getReadableDatabase returning
                // null afterwards.
                copying = false;
            }
        }
    }

    private synchronized void prepareDatabase() {
        try {
            if(!copying && !databaseExists()) {
                copyDatabase();
            }
        } catch(IOException ignored) {
            // The only IOException that reaches here comes from flushing or closing streams in
            // copyDatabase's finally block, because the copy itself catches every Exception.
            throw new Error("Unable to find / create database");
        }
    }

    private void deleteDatabase() {
        final File file = StorageUtils.getDatabaseFile(context, type.name);
        if(file != null) {
            file.delete();
        }
    }

    private boolean databaseExists() {
        final File file = StorageUtils.getDatabaseFile(context, type.name);
        // A null file or an unreadable file both count as absent, which triggers a copy.
        return ((file != null) && file.canRead());
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase returnDatabase = null;
        try {
            // Callers must handle null, returned both during a copy and on a read-only exception.
            if(!copying) {
                returnDatabase = super.getReadableDatabase();
                // onUpgrade replaced the file under the handle just opened: open the new file.
                if(replaced) {
                    replaced = false;
                    close();
                    returnDatabase = super.getReadableDatabase();
                }
            }
        } catch(SQLiteReadOnlyDatabaseException ignored) {}
        return returnDatabase;
    }

    /**
     * No schema is created because the tables arrive with the copied asset.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // DO NOTHING
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        // disableWriteAheadLogging exists only from API 16, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            database.disableWriteAheadLogging();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Upgrades replace the whole file with the asset instead of migrating it. The asset
            // carries the new version, and getReadableDatabase reopens it.
            copyDatabase();
            // Set only when the copy returned without an IOException. The SQLite exceptions below
            // likewise delete the file instead.
            replaced = true;
        } catch(IOException e) {
            deleteDatabase();
        } catch(SQLiteDatabaseCorruptException e1) {
            deleteDatabase();
        } catch(SQLiteException e) {
            deleteDatabase();
        }
    }
}

/*
 * Tracks one database install: its type, the percent copied (starting at 0) and whether it is
 * complete.
 */
package com.ixrivo.septainstant.main.model;

public class DatabaseInstallEvent {
    public DatabaseType mDatabaseType;
    public int percentCopied;
    public boolean isComplete = false;

    public DatabaseInstallEvent(DatabaseType type) {
        mDatabaseType = type;
        percentCopied = 0;
    }
}

/*
 * Each database type carries its file name, its size and its version number, all fixed as
 * constants on the enum.
 */
package com.ixrivo.septainstant.main.model;

public enum DatabaseType {
    TYPE_BUS("bus_gtfs_sqlite.db", 2489344, 78),
    TYPE_RAIL("rail_gtfs_sqlite.db", 2605056, 78);

    public String name;
    public int size;
    public int version;

    DatabaseType(String name, int size, int version) {
        this.name = name;
        this.size = size;
        this.version = version;
    }
}

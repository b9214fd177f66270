/*
 * Keeps the user's favourites in a database the open helper creates at version 20, with one table.
 * Each row holds a type, a required departure id, optional arrival and direction ids, a title, a
 * subtitle and a sort order. favourite_id is assigned automatically.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavouritesDatabase extends SQLiteOpenHelper {
    public FavouritesDatabase(Context context) {
        super(context, "favourites_sqlite", null, 20);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String string = "create table favourites(" +
                "favourite_id integer primary key autoincrement, " +
                "favourite_type integer not null, " +
                "departure_id integer not null, " +
                "arrival_id integer, " +
                "direction_id integer, " +
                "favourite_title text not null, " +
                "favourite_subtitle text not null, " +
                "favourites_sort_order integer);";
        db.execSQL(string);
    }

    /**
     * Existing files keep their current table when the version number rises, since nothing is
     * migrated here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // DO NOTHING
    }
}

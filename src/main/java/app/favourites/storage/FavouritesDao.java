/*
 * Stores user favourites of two kinds, bus and rail, in a "favourites" SQLite table through a
 * lazily created singleton that keeps one database helper. Saves first look up a matching row with
 * findFavouriteId and write the found favourite_id back with replace, so an existing match is
 * rewritten under its own id. Deletes use the same lookup. Reads map each row back to a
 * BusFavourite or RailFavourite by its type column. SQL errors are swallowed and show up only as
 * false, null or a shorter list.
 */
package app.favourites.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.database.FavouritesDatabase;

import com.ixrivo.septainstant.main.model.BusFavourite;
import com.ixrivo.septainstant.main.model.Favourite;
import com.ixrivo.septainstant.main.model.RailFavourite;

import java.util.ArrayList;

public class FavouritesDao {

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static FavouritesDao instance;
    /**
     * Built from the first Context passed in; the contexts passed to later calls are not used for
     * it.
     */
    private FavouritesDatabase databaseHelper = null;
    /**
     * This order fixes the cursor indexes used below: 0 id, 1 type, 2 departure, 3 arrival, 4
     * direction, 5 title, 6 subtitle, 7 sort order.
     */
    private String[] columns = {
      "favourite_id",
      "favourite_type",
      "departure_id",
      "arrival_id",
      "direction_id",
      "favourite_title",
      "favourite_subtitle",
      "favourites_sort_order"
    };

    private FavouritesDao() { }

    public static FavouritesDao getInstance() {
        if (instance == null) {
            instance = new FavouritesDao();
        }
        return instance;
    }

    private FavouritesDatabase getDatabaseHelper(Context context) {
        if (databaseHelper == null) {
            databaseHelper = new FavouritesDatabase(context);
        }
        return databaseHelper;
    }

    /**
     * Returns the id of the first matching row in sort order. It returns null for a null
     * favourite, no database, no match, an SQLException, or a type that is neither bus nor rail,
     * since the cursor then stays null.
     */
    private Integer findFavouriteId(Context context, Favourite favourite) {
        databaseHelper = getDatabaseHelper(context);
        Cursor cursor = null;

        try {
            if (favourite == null || databaseHelper == null) return null;
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            if (db == null) return null;

            // Only rows of the favourite's own type match. Type 1 matches on departure only. Type 2
            // matches on departure and arrival.
            if (favourite.getType() == Favourite.TYPE_BUS) {
                cursor = db.query("favourites",
                        columns,
                        "departure_id = ? AND favourite_type = ?",
                        new String[]{String.valueOf(favourite.getDepartureStopID()), String.valueOf(favourite.getType())},
                        null,
                        null,
                        "favourites_sort_order");
            } else if (favourite.getType() == Favourite.TYPE_RAIL) {
                // The arrival needs its own IS NULL query because "arrival_id = ?" never matches a
                // NULL column in SQL.
                if (((RailFavourite) favourite).getArrivalStopID() != null) {
                    cursor = db.query("favourites",
                            columns,
                            "departure_id = ? AND arrival_id = ? AND favourite_type = ?",
                            new String[]{
                                    String.valueOf(favourite.getDepartureStopID()),
                                    String.valueOf(((RailFavourite) favourite).getArrivalStopID()),
                                    String.valueOf(favourite.getType())
                            },
                            null,
                            null,
                            "favourites_sort_order");
                } else {
                    // Without an arrival stop, only the row with this departure and no arrival
                    // matches.
                    cursor = db.query("favourites",
                            columns,
                            "departure_id = ? AND arrival_id IS NULL AND favourite_type = ?",
                            new String[]{String.valueOf(favourite.getDepartureStopID()), String.valueOf(favourite.getType())},
                            null,
                            null,
                            "favourites_sort_order");
                }
            }
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is favourite_id.
                return cursor.getInt(0);
            }
        } catch (SQLException e) {
        } finally {
            // The cursor is closed on every path, including the early returns inside the try.
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * A null type returns all favourites, and otherwise only that type is returned, both ordered
     * by sort order. Any exception keeps the rows already read and returns them.
     */
    public ArrayList<Favourite> getFavourites(Context context, Integer type) {
        ArrayList<Favourite> favs = new ArrayList<>();

        databaseHelper = getDatabaseHelper(context);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        Cursor cursor = null;
        if (db != null) {
            try {
                if (type != null) {
                    cursor = db.query("favourites",
                            columns,
                            "favourite_type = ?",
                            new String[]{ String.valueOf(type)},
                            null,
                            null,
                            "favourites_sort_order");
                } else {
                    cursor = db.query("favourites",
                            columns,
                            null,
                            null,
                            null,
                            null,
                            "favourites_sort_order");
                }

                // An empty result gives an empty list, never null.
                if (cursor.moveToFirst()) {
                    do {
                        Favourite fav;
                        // Any type value other than bus is built as a rail favourite.
                        if (cursor.getInt(1) == Favourite.TYPE_BUS) {
                            fav = new BusFavourite();
                            fav.setDepartureStopID(cursor.getInt(2));
                            ((BusFavourite) fav).setDirectionID(cursor.getInt(4));
                            fav.setFavouriteTitle(cursor.getString(5));
                            fav.setFavouriteSubtitle(cursor.getString(6));
                            fav.setSortOrder(cursor.getInt(7));
                        } else {
                            fav = new RailFavourite();
                            fav.setDepartureStopID(cursor.getInt(2));
                            // An arrival read as 0 is treated as no arrival and left unset, so it
                            // reads back as null.
                            if (cursor.getInt(3) != 0) {
                                ((RailFavourite) fav).setArrivalStopID(cursor.getInt(3));
                            }
                            fav.setFavouriteTitle(cursor.getString(5));
                            fav.setFavouriteSubtitle(cursor.getString(6));
                            fav.setSortOrder(cursor.getInt(7));
                        }
                        favs.add(fav);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return favs;
    }

    /**
     * Returns true once replace has been called. It returns false only for null input, a missing
     * database or an SQLException.
     */
    public boolean saveBusFavourite(Context context, BusFavourite busFavourite) {
        databaseHelper = getDatabaseHelper(context);

        try {
            if (busFavourite != null && databaseHelper != null) {
                SQLiteDatabase favsDb = databaseHelper.getWritableDatabase();
                if (favsDb != null) {
                    // Bus rows match on departure alone. For example, if departure 100 with
                    // direction 0 is stored, saving departure 100 with direction 1 finds that id
                    // and overwrites the row.
                    Integer favouriteId = findFavouriteId(context, busFavourite);

                    ContentValues favVals = new ContentValues();
                    favVals.put("favourite_id", favouriteId);
                    favVals.put("departure_id", busFavourite.getDepartureStopID());
                    favVals.put("direction_id", busFavourite.getDirectionID());
                    favVals.put("favourite_title", busFavourite.getFavouriteTitle());
                    favVals.put("favourite_subtitle", busFavourite.getFavouriteSubtitle());
                    // No arrival or sort order is written for bus rows.
                    favVals.put("favourite_type", busFavourite.getType());

                    favsDb.replace("favourites", null, favVals);
                    return true;
                }
            }
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * Returns false when the favourite is null or no matching row exists, and true after the
     * delete is issued.
     */
    public boolean deleteFavourite(Context context, Favourite favourite) {
        databaseHelper = getDatabaseHelper(context);
        SQLiteDatabase favsDb = this.databaseHelper.getWritableDatabase();
        try {
            if (favourite != null && databaseHelper != null && favsDb != null) {
                Integer favouriteId = findFavouriteId(context, favourite);
                if (favouriteId == null) {
                    return false;
                }
                // Removes the row by the id found above, so the matching rules of findFavouriteId
                // decide which row goes.
                favsDb.delete("favourites", "favourite_id = ?", new String[]{String.valueOf(favouriteId)});
                return true;
            }
        } catch (SQLException e) {
        }
        return false;
    }

    /**
     * Rail rows match on departure and arrival, so the same departure with different arrivals
     * gives separate rows, and a null arrival matches only the row stored without one.
     */
    public boolean saveRailFavourite(Context context, RailFavourite railFavourite) {
        databaseHelper = getDatabaseHelper(context);

        try {
            if (railFavourite != null && databaseHelper != null) {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                if (db != null) {
                    Integer favouriteId = findFavouriteId(context, railFavourite);

                    ContentValues vals = new ContentValues();
                    vals.put("favourite_id", favouriteId);
                    vals.put("departure_id", railFavourite.getDepartureStopID());
                    // A null arrival is stored as NULL, which the IS NULL lookup then finds.
                    vals.put("arrival_id", railFavourite.getArrivalStopID());
                    vals.put("favourite_title", railFavourite.getFavouriteTitle());
                    vals.put("favourite_subtitle", railFavourite.getFavouriteSubtitle());
                    vals.put("favourite_type", railFavourite.getType());

                    db.replace("favourites", null, vals);
                    return true;
                }
            }
        } catch (SQLException e) {
        }
        return false;
    }
}

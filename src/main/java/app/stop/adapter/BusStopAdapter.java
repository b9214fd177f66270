/*
 * Shows bus stops as rows with a sequence number, a name, and a star for stops saved as bus
 * favourites in the adapter's direction. refreshFavourites matches favourites to list positions,
 * and getView reads those positions. The stars therefore follow the stops list as it was at the
 * last refresh.
 */
package app.stop.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.favourites.storage.FavouritesDao;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busstops.model.BusStop;
import com.ixrivo.septainstant.main.model.BusFavourite;
import com.ixrivo.septainstant.main.model.Favourite;

import java.util.ArrayList;

public class BusStopAdapter extends ArrayAdapter<BusStop> {

    private int direction = 0;
    private Context context;
    private Typeface typeface;
    private ArrayList<BusStop> stops;
    private ArrayList<Integer> favouriteIndices = new ArrayList<>();

    public BusStopAdapter(Context context, int resource, ArrayList<BusStop> stops,
                          int direction) {
        super(context, resource, stops);
        this.stops = stops;
        this.context = context;
        this.direction = direction;
        // The font is loaded from assets once per adapter and reused for every row.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "Roboto-Regular.ttf");
        refreshFavourites();
    }

    /**
     * Positions are added in ascending order, and the break adds each stop at most once; if the
     * stops or the favourites are null, the previous positions are kept.
     */
    public void refreshFavourites() {
        ArrayList <Favourite> busFavourites = FavouritesDao.getInstance()
                .getFavourites(context, Favourite.TYPE_BUS);

        if (stops != null && busFavourites != null) {
            favouriteIndices = new ArrayList<>();
            for (int i=0; i < stops.size(); i++) {
                BusStop stop = stops.get(i);
                // The raw cast treats every TYPE_BUS favourite as a BusFavourite; any other
                // element type throws ClassCastException here.
                for (BusFavourite fav : (ArrayList<BusFavourite>) (ArrayList) busFavourites) {
                    if (fav.getDepartureStopID().equals(stop.getStopID())) {
                        if (fav.getDirectionID() == direction) {
                            favouriteIndices.add(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the lowest matching position, or -1 when no stop matches.
     */
    public int getFirstFavouritePosition() {
        if (!favouriteIndices.isEmpty()) {
            return favouriteIndices.get(0);
        } else {
            return -1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.stop_list_row, parent, false);
        }
        BusStop stop = stops.get(position);
        if (stop != null) {
            TextView stopNum = v.findViewById(R.id.stoplist_stopnumber);
            TextView stopName = v.findViewById(R.id.stoplist_stoptitle);
            View seperatorLine = v.findViewById(R.id.stoplist_seperator_line);
            ImageView favouriteImage = v.findViewById(R.id.stoplist_favourite_star);
            stopName.setTypeface(typeface);
            // Visibility is reset on every call because a recycled row may still show the
            // separator or star state of an earlier position.
            seperatorLine.setVisibility(View.VISIBLE);
            favouriteImage.setVisibility(View.GONE);

            if (stopNum != null) {
                stopNum.setText(Integer.toString(stop.getStopSequence()));
            }
            stopName.setText(stop.getStopName());
            // first in direction -> hide seperator line
            if (position == 0) {
                // INVISIBLE rather than GONE keeps the line's space in the row layout.
                seperatorLine.setVisibility(View.INVISIBLE);
            }
            if (favouriteIndices.contains(position)) {
                favouriteImage.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }
}

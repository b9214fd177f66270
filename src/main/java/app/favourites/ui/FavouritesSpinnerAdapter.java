/*
 * Adapts a list of favourites for a Spinner, inserting an extra entry at position zero of the
 * caller's list. The closed spinner shows a fixed label for a header entry and hides the title of
 * any other selection. The dropdown shows the header with its icon and label. Each favourite
 * appears with its title and a subtitle whose wording depends on whether it is a bus favourite or
 * a rail favourite with or without an arrival stop.
 */
package app.favourites.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.main.model.Favourite;
import com.ixrivo.septainstant.main.model.RailFavourite;

import java.util.ArrayList;

public class FavouritesSpinnerAdapter extends ArrayAdapter<Favourite> implements SpinnerAdapter {

    ArrayList<Favourite> favourites;
    Context context;

    /**
     * The caller's own list is changed, and ArrayAdapter keeps the same list, so the count
     * includes the added entry. For example, 3 favourites become 4 items with the first favourite
     * at position 1. An empty list gets no added entry, and passing the same list again adds
     * another.
     */
    public FavouritesSpinnerAdapter(Context context, int simpleId, ArrayList<Favourite> favourites) {
        super(context, simpleId, favourites);
        this.context = context;
        this.favourites = favourites;
        // Insert a header item at the top of the list
        if (favourites.size() > 0) {
            this.favourites.add(0, new Favourite());
        }
    }

    // Drop down items
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled through convertView, so each branch below sets the icon and subtext
        // visibility for its own case instead of relying on the inflated defaults.
        View row = convertView;
        Favourite favourite = favourites.get(position);
        if (favourite != null) {
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.favourites_spinner_item, parent, false);
            }
            ImageView icon = row.findViewById(R.id.favourite_item_image);
            if (favourite.isHeader()) {
                // Weight 1 with wrap-content lets the header label take the row's remaining width,
                // centred vertically beside the icon.
                LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                icon.setVisibility(View.VISIBLE);
                TextView txt = row.findViewById(R.id.favourites_item_text);
                TextView subText = row.findViewById(R.id.favourites_item_subtext);
                subText.setVisibility(View.GONE);
                txt.setText(R.string.spinner_favourites);

                linLayoutParams.weight = 1.0f;
                linLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                linLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                txt.setLayoutParams(linLayoutParams);
            } else {
                TextView txt = row.findViewById(R.id.favourites_item_text);
                icon.setVisibility(View.GONE);
                // The typeface is reset to normal for favourite rows.
                txt.setTypeface(null, Typeface.NORMAL);
                txt.setText(favourite.getFavouriteTitle());

                TextView subText = row.findViewById(R.id.favourites_item_subtext);
                subText.setVisibility(View.VISIBLE);
                // Bus favourites show the direction label plus the subtitle. Rail favourites
                // overwrite this below with "heading towards" plus the subtitle when an arrival is
                // set, or the all-destinations label when it is not.
                subText.setText(context.getString(R.string.favourite_direction) + favourite.getFavouriteSubtitle());
                if (favourite.getType() == Favourite.TYPE_RAIL) {
                    subText.setVisibility(View.VISIBLE);
                    subText.setText(((RailFavourite)favourite).getArrivalStopID() != null ?
                            context.getString(R.string.favourite_heading_towards) + favourite.getFavouriteSubtitle() :
                            context.getString(R.string.favourite_all_destinations));
                }
            }
        }
        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.favourites_spinner_main, parent, false);
        }

        // The closed spinner shows the label for the header. For other selections the title is set
        // but made INVISIBLE, so nothing shows while the row keeps its size.
        if (favourites.get(position).isHeader()) {
            TextView txt = row.findViewById(R.id.favourites_item_text);
            txt.setText(R.string.spinner_favourites);
            txt.setVisibility(View.VISIBLE);
        } else {
            Favourite favourite = favourites.get(position);
            if (favourite != null) {
                TextView txt = row.findViewById(R.id.favourites_item_text);
                txt.setText(favourite.getFavouriteTitle());
                txt.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }
}

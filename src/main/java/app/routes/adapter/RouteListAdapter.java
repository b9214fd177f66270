/*
 * Fills each row of a route list from a Route: the long name in Roboto Regular, the short name and
 * vehicle icon in a VehicleIconView, and colored top and bottom lines that join the rows into one
 * line down the list. getView inflates a row only when no recycled view is given, caches its child
 * views in a RouteViewHolder stored as the view's tag, and then rebinds every field, because a
 * recycled row still holds the visibility and colors of the route it showed before.
 */
package app.routes.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busschedules.view.VehicleIconView;

import app.routes.model.Route;

import java.util.ArrayList;

public class RouteListAdapter extends ArrayAdapter<Route> {
    private Context context;
    private ArrayList<Route> routes;
    private Typeface typeface = null;
    private LayoutInflater inflater;

    /**
     * The typeface and inflater are loaded once here so getView reuses them for every row; getView
     * reads positions from resultList directly.
     */
    public RouteListAdapter(Context context, int viewResourceId, ArrayList<Route> resultList) {
        super(context, viewResourceId, resultList);
        this.routes = resultList;
        this.context = context;
        typeface = Typeface.createFromAsset(this.context.getAssets(), "Roboto-Regular.ttf");

        inflater = (LayoutInflater)
                this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a freshly inflated row gets a holder; a recycled convertView already carries one
        // from an earlier call, which the tag lookup below relies on.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.route_list_row, null);
            RouteViewHolder holder = new RouteViewHolder();
            holder.topLine = convertView.findViewById(R.id.routelist_top_line);
            holder.bottomLine = convertView.findViewById(R.id.routelist_bottom_line);
            holder.icon = convertView.findViewById(R.id.routelist_icon);
            holder.titleText = convertView.findViewById(R.id.routelist_titletext);
            holder.separatorLine = convertView.findViewById(R.id.routelist_seperator_line);
            convertView.setTag(holder);
        }

        Route route = routes.get(position);
        // A null entry returns the row without rebinding, so it keeps its earlier content.
        if (route != null) {

            RouteViewHolder holder = (RouteViewHolder)convertView.getTag();
            holder.titleText.setTypeface(typeface);
            holder.titleText.setText(route.getLongName());
            holder.icon.setRouteNumberText(route.getShortName());
            // Both lines are reset to visible first because the position rules below only hide
            // lines; without this a recycled row from the first or last position would keep a
            // hidden line.
            holder.topLine.setVisibility(View.VISIBLE);
            holder.bottomLine.setVisibility(View.VISIBLE);


            // For three routes: row 0 shows only its bottom line, row 1 shows both, row 2 shows
            // only its top line, and the separator is hidden only on row 0.
            if(position == 0){
                holder.separatorLine.setVisibility(View.INVISIBLE);
                holder.topLine.setVisibility(View.INVISIBLE);
                // The only row is the last row too.
                if (routes.size() == 1) holder.bottomLine.setVisibility(View.INVISIBLE);
            } else if (position != routes.size()-1){
                holder.separatorLine.setVisibility(View.VISIBLE);
            } else {
                holder.separatorLine.setVisibility(View.VISIBLE);
                holder.bottomLine.setVisibility(View.INVISIBLE);
            }

            // The type picks the line color and the first argument to setVehicleIcon, which here
            // equals the type; any other type changes neither, leaving the recycled row's colors
            // and icon.
            switch(route.getRouteType()){
                case 0:
                    holder.topLine.setBackgroundResource(R.color.trolley_color);
                    holder.bottomLine.setBackgroundResource(R.color.trolley_color);
                    holder.icon.setVehicleIcon(0, 1);
                    break;
                case 1:
                    holder.topLine.setBackgroundResource(R.color.subway_mfl_color);
                    holder.bottomLine.setBackgroundResource(R.color.subway_mfl_color);
                    holder.icon.setVehicleIcon(1, 1);
                    break;
                case 2:
                    holder.topLine.setBackgroundResource(R.color.rail_color);
                    holder.bottomLine.setBackgroundResource(R.color.rail_color);
                    holder.icon.setVehicleIcon(2, 1);
                    break;
                case 3:
                    holder.topLine.setBackgroundResource(R.color.bus_color);
                    holder.bottomLine.setBackgroundResource(R.color.bus_color);
                    holder.icon.setVehicleIcon(3, 1);
                    break;
                case 4:
                    holder.topLine.setBackgroundResource(R.color.subway_bsl_color);
                    holder.bottomLine.setBackgroundResource(R.color.subway_bsl_color);
                    holder.icon.setVehicleIcon(4, 1);
                    break;
                case 5:
                    holder.topLine.setBackgroundResource(R.color.trolley_nhsl_color);
                    holder.bottomLine.setBackgroundResource(R.color.trolley_nhsl_color);
                    holder.icon.setVehicleIcon(5, 1);
                    break;
            }


        }
        return convertView;

    }

    /**
     * Child views are found once per inflated row, so rebinding skips findViewById.
     */
    static class RouteViewHolder {
        View topLine;
        View bottomLine;
        VehicleIconView icon;
        TextView titleText;
        View separatorLine;
    }

}

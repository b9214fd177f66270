/*
 * Feeds a spinner of rail stops: the closed spinner row shows a stop name with a From or To label
 * picked once by fromSide, and the open list shows only the name. Both views inflate their layout
 * only when no recycled view is passed in, and a stop flagged as header shows a fixed header
 * string instead of its name.
 */
package app.rail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.quavevio.model.RailStop;

import java.util.ArrayList;

public class RailStopAdapter extends ArrayAdapter<RailStop> implements SpinnerAdapter {

	private Context context;
	private ArrayList<RailStop> stops;
	/**
	 * Set at construction; true labels the closed row with the From string, false with the To
	 * string.
	 */
	private boolean fromSide = true;

	public RailStopAdapter(Context context, int textViewResourceId, ArrayList<RailStop> stops, boolean fromSide) {
		super(context, textViewResourceId, stops);
		this.context = context;
		this.stops = stops;
		this.fromSide = fromSide;
	}

	@Override
	public View getDropDownView(int position, View listItemView, ViewGroup parent){
		// A null stop skips binding and returns listItemView as passed, which may itself be null.
		RailStop item = stops.get(position);
		if(item != null){
			if(listItemView == null){
				LayoutInflater inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItemView = inflate.inflate(R.layout.rail_spinner_dropdown_item, parent, false);
			}
			TextView stopName = listItemView.findViewById(R.id.rail_spinner_item_text);
			if(item.isHeader()){
				stopName.setText(R.string.rail_spinner_header);
			}else{
				stopName.setText(item.getStopName());
			}
		}
		return listItemView;
	}

	@Override
	public View getView(int position, View listItemView, ViewGroup parent) {
		if(position >= stops.size()) position--; // a position past the end shows the previous stop
		RailStop item = stops.get(position);
		String fromText = context.getString(R.string.rail_spinner_from);
		String toText = context.getString(R.string.rail_spinner_to);

		if(item != null){
			if(listItemView == null){
				LayoutInflater inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Inflated with no parent, so layout parameters declared on the layout's root are
				// dropped.
				listItemView = inflate.inflate(R.layout.rail_spinner_item, null); 
			}


			TextView listItemText = listItemView.findViewById(R.id.rail_spinner_item_text);
			TextView toFromIndicator = listItemView.findViewById(R.id.rail_spinner_to_from_indicator);
			toFromIndicator.setVisibility(View.VISIBLE);
			if(item.isHeader()){
				// The header and a real stop get the same label; only the main text differs.
				toFromIndicator.setText((fromSide) ? fromText : toText);
				listItemText.setText(R.string.rail_spinner_header);
			}else{
				toFromIndicator.setText((fromSide) ? fromText : toText);
				listItemText.setText(item.getStopName());
			}
		}

		return listItemView;
	}

}

package com.ixrivo.septainstant.busstops.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busschedules.activity.StopTimesActivity;
import com.ixrivo.septainstant.busstops.model.BusDirection;
import com.ixrivo.septainstant.busstops.model.BusStop;
import com.ixrivo.septainstant.helper.AppConstants;
import com.ixrivo.septainstant.main.activities.BaseActivity;
import com.ixrivo.septainstant.mapandtrack.activity.VehicleTrackerActivity;

import app.routes.model.Route;
import app.routes.tasks.RouteDirectionsTask;
import app.routes.tasks.RouteStopsTask;
import app.stop.adapter.BusStopAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the stops of one route in one direction, and lets the user reverse direction, open a
 * stop's times, or open the tracker for the route.
 */
public class StopListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private BusStopAdapter stopListAdapter;
	/**
	 * Both the direction id sent to the stop query and the index into directions; reversing
	 * toggles it between 0 and 1.
	 */
	private int directionIndex = 0;  //0 by default
	private Route selectedRoute = null;
	/**
	 * Replaced by LoadDirectionsTask's result and empty until then, so headsign lookups made
	 * earlier find no entry.
	 */
	private ArrayList<BusDirection> directions = new ArrayList<>();
	private ListView stopListView = null;
	private TextView pendingRequestText = null;

	private class LoadDirectionsTask extends RouteDirectionsTask {

		public LoadDirectionsTask(int routeType, String routeID){
			super(StopListActivity.this.getApplicationContext(),routeType, routeID);
		}

		@Override
		protected void onPostExecute(List<BusDirection> result){
				// A null result leaves directions null, which onPrepareOptionsMenu checks before
				// use.
				directions = (ArrayList<BusDirection>) result;
			TextView routetowards = findViewById(R.id.route_towards_indicator);
				// With no directions the header falls back to the route's short name instead of a
				// headsign.
				if (result == null || result.isEmpty()) {
					if (routetowards != null)
						routetowards.setText(selectedRoute.getShortName());
				} else {
					if (routetowards != null) {
						routetowards.setText(buildTowardsHeader());
					}

					if (result.size() > 1) {
						StopListActivity.this.supportInvalidateOptionsMenu();
					}
				}// else
		}
	}

	private class FetchStopsTask extends RouteStopsTask {
		public FetchStopsTask(int routeType, String routeID, int directionID) {
			super(StopListActivity.this.getApplicationContext(), routeType, routeID, directionID, null);
		}

		@Override
		protected void onPostExecute(ArrayList<BusStop> result) {
			// An empty or failed load hides the list and shows the pending text as the no-stops
			// message.
			if (result == null || result.isEmpty()) {
				pendingRequestText.setText(com.ixrivo.septainstant.R.string.no_stops);
				pendingRequestText.setVisibility(View.VISIBLE);
				stopListView.setVisibility(View.INVISIBLE);
			} else {
				// The adapter is rebuilt on each load so it carries the direction this load asked
				// for.
				stopListAdapter = new BusStopAdapter(this.context, com.ixrivo.septainstant.R.layout.stop_list_row, result, direction);
				stopListView.setAdapter(stopListAdapter);
				stopListView.setVisibility(View.VISIBLE);
				pendingRequestText.setVisibility(View.INVISIBLE);
				// The stops are kept on the same Route object that onClick hands to the tracker.
				selectedRoute.setStops(result);  //set the stoplist data for selected route
				int position = stopListAdapter.getFirstFavouritePosition();
				// -1 means no favourite, and position 0 is already at the top, so only a later
				// favourite needs scrolling.
				if (position != -1 && position!=0) {
					stopListView.setSelection(position);
				}//if position
			}// else
		}
	}


	@SuppressLint("NewApi")
	private void loadStopsAndDirections() {
		//fetch directions for this route and show the heading towards which it runs
		LoadDirectionsTask loadDirectionsTask = new LoadDirectionsTask(selectedRoute.getRouteType(), selectedRoute.getRouteId());
		// Directions and stops load in parallel on the thread pool, and either may finish first.
		loadDirectionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		//fetch list of stops for this route and load on listview
		FetchStopsTask fetchStopsTask = new FetchStopsTask(selectedRoute.getRouteType(), selectedRoute.getRouteId(), directionIndex);
		fetchStopsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}//fetch stops

	/**
	 * Example: headsign "Center City" gives "Towards: Center City"; indices 0-6 ("Towards") get
	 * the normal span, index 8 onward (space and headsign) is bold, and the colon at 7 is
	 * unstyled. Throws if directions has no entry at directionIndex.
	 */
	private Spannable buildTowardsHeader() {
		String towards = "Towards: "+directions.get(directionIndex).getTripHeadsign();
		Spannable spannable = new SpannableString(towards);
		spannable.setSpan(
				new StyleSpan(Typeface.NORMAL),                     // Span to add
				0,                                          // Start of the span (inclusive)
				7,                                         // End of the span (exclusive)
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        // Do not extend the span when text add later
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 8, spannable.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannable;
	}


	@Override
	public void onClick(View v) {
		// The tracker receives a one-element list holding this route, as a serializable extra
		// under "routes_to_display".
		ArrayList<Route> routes2display = new ArrayList<>();
		routes2display.add(this.selectedRoute);
		Intent startBusTrackerIntent = new Intent(this, VehicleTrackerActivity.class);
		startBusTrackerIntent.putExtra("routes_to_display",routes2display);
		startActivity(startBusTrackerIntent);
	}//onClick


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_list);
		Button _busTrackerButton = findViewById(R.id.bus_tracker_button);
		stopListView = findViewById(R.id.stoplist_listview);
		Typeface face = Typeface.createFromAsset(getApplicationContext().getAssets(), "Roboto-Medium.ttf");
		pendingRequestText = findViewById(R.id.stoplist_pending_request_text);
		pendingRequestText.setTypeface(face);
		// The launching intent must carry a serializable Route under "route_object"; without
		// extras this throws.
		selectedRoute = (Route) getIntent().getExtras().getSerializable("route_object");
		// An empty adapter is set up front so the list and its click listener exist before the
		// stops arrive.
		stopListAdapter = new BusStopAdapter(this, com.ixrivo.septainstant.R.layout.stop_list_row, new ArrayList<BusStop>(),directionIndex);
		stopListView.setAdapter(stopListAdapter);
		stopListView.setOnItemClickListener(this);
		// The route type indexes AppConstants.routeTypeNames, so it must be 0-7; the short name is
		// appended with no separator.
		String header = AppConstants.routeTypeNames[selectedRoute.getRouteType()].concat(selectedRoute.getShortName());
		getSupportActionBar().setTitle(header);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		_busTrackerButton.setTypeface(Typeface.createFromAsset(getApplicationContext().getAssets(), "transportm.ttf"));
		_busTrackerButton.setOnClickListener(this);

		//load drawable for bus tracker button, keyed by route type
		switch (selectedRoute.getRouteType()) {
			case 3: // Bus
				_busTrackerButton.setBackgroundResource(R.drawable.bus_tracker_button);
				break;
			case 0: // Trolley
				_busTrackerButton.setBackgroundResource(R.drawable.trolley_tracker_button);
				break;
			case 1: // Market Frankford Line
				_busTrackerButton.setBackgroundResource(R.drawable.mfl_tracker_button);
				_busTrackerButton.setText("Map");
				break;
			case 4: // Broad Street Service
				_busTrackerButton.setBackgroundResource(R.drawable.bsl_tracker_button);
				_busTrackerButton.setText("Map");
				break;
			case 5: // Norristown High Speed Line
				_busTrackerButton.setBackgroundResource(R.drawable.nhsl_tracker_button);
				_busTrackerButton.setText("Map");
			break;
			default:
				break;
		}//switch


	// Loading starts only after the views and adapter exist, because the task callbacks write to
	// them.
	loadStopsAndDirections();
	}//onCreate//


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stop_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BusStop selectedStop = stopListAdapter.getItem(position);
		try {
				// Before the directions load, or with none, the stop opens without a direction name.
				Intent stoplistIntent = new Intent(this, StopTimesActivity.class);
				stoplistIntent.putExtra("stop_id", selectedStop.getStopID());
				stoplistIntent.putExtra("direction_id", directionIndex);
				stoplistIntent.putExtra("direction_name", directionIndex < directions.size()
						? directions.get(directionIndex).getTripHeadsign() : null);
				startActivity(stoplistIntent);
		}catch(Exception ex){
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();

		switch(itemId){
			// There is no break, but the switch ends here anyway; the reverse check below runs for
			// every item.
			case android.R.id.home:
				onBackPressed();
		}//switch

		if(itemId == R.id.stop_list_route_reverse_button){
			try {
				//use XOR with 1 to flip the bit to change direction from 0 to 1 and vice-versa
				//this is because direction is zero-based and serves as an index
				directionIndex ^= 1;
				TextView routetowards = findViewById(R.id.route_towards_indicator);
				if(routetowards !=null){
					routetowards.setText(buildTowardsHeader());
				}
				(new FetchStopsTask(selectedRoute.getRouteType(), selectedRoute.getRouteId(), directionIndex)).execute();
			}catch(Exception ex){
			}
		}//if reverse directions

		// Returning false lets normal menu processing go on even for items handled here.
		return false;
	}//onOptions

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//currently only display the reverse route button when there is more than one route direction
		if (directions != null && !directions.isEmpty() && directions.size() > 1) {
			MenuItem _routeReverseButton = menu.findItem(R.id.stop_list_route_reverse_button);
			_routeReverseButton.setVisible(true);
		}//if
		return super.onPrepareOptionsMenu(menu);  //calls superClass onPrepareOptionsMenu
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Favourites may have changed while away, so the rows are refreshed on every return.
		if (stopListAdapter != null) {
			stopListAdapter.refreshFavourites();
			stopListAdapter.notifyDataSetChanged();
		}
	}//onResume


}//Stop List Activity//

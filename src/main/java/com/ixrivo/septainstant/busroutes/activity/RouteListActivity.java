/*
 * Lists the routes for the transport type given in the launching intent. onCreate binds an adapter
 * to an empty list and starts RouteListTask on the thread pool. When the task finishes, the
 * results are sorted by name and copied into the adapter, or a no-routes message is shown if there
 * are none. Tapping a row opens StopListActivity with that Route, and the home button returns to
 * MainActivity.
 */
package com.ixrivo.septainstant.busroutes.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.routes.adapter.RouteListAdapter;
import app.routes.loader.RouteLoadTask;
import app.routes.model.Route;
import app.routes.sort.RouteNameComparator;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busstops.activity.StopListActivity;
import com.ixrivo.septainstant.helper.SeptaApplication;
import com.ixrivo.septainstant.main.activities.BaseActivity;
import com.ixrivo.septainstant.main.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;

public class RouteListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

  private RouteListAdapter adapter;
  /**
   * Starts empty so the adapter can be built before any routes arrive.
   */
  private ArrayList<Route> routes = new ArrayList<Route>();
  /**
   * Shows the pending state until routes arrive; it is hidden on success or its text replaced when
   * none are found.
   */
  private TextView pendingText = null;
  private int transportType;

  private void loadRoutes(int transportType) {

    RouteListTask task = new RouteListTask(transportType);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_route_list);
    SeptaApplication.eventBus.register(this);

    getSupportActionBar().setTitle(R.string.routes_activity_title);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(false);

    adapter = new RouteListAdapter(this, R.layout.route_list_row, routes);

    ListView list = this.findViewById(R.id.routelist_listview);
    list.setAdapter(adapter);
    list.setOnItemClickListener(this);

    Typeface robotoMedium = Typeface.createFromAsset(getApplicationContext()
        .getAssets(), "Roboto-Medium.ttf");
    pendingText = findViewById(R.id.routelist_pending_request_text);
    pendingText.setTypeface(robotoMedium);

    Bundle extras = getIntent().getExtras();
    // Bundle.getInt gives 0 when the key is absent, so a launch without this extra loads transport
    // type 0.
    transportType = extras.getInt("transport_type");

    loadRoutes(this.transportType);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // The adapter supplies the item at the tapped position, which follows the sorted order set in
    // onPostExecute.
    Route selectedRoute = adapter.getItem(position);
    Intent intent = new Intent(this, StopListActivity.class);
    intent.putExtra("route_object", selectedRoute);

    startActivity(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        return true;
      default:
        break;
    }
    // Items other than home return false without calling the superclass.
    return false;
  }

  private class RouteListTask extends RouteLoadTask {

    public RouteListTask(int transportType) {

      // Passes the transport type with a null third argument; StopTimesActivity instead passes
      // null here and a stop id.
      super(RouteListActivity.this.getApplicationContext(),
          transportType, null);
    }

    @Override
    protected void onPostExecute(ArrayList<Route> result) {
      // Clearing first means a repeated load replaces the list instead of appending to it.
      adapter.clear();

      // Sorting happens before the adapter is filled, so rows appear in the comparator's name
      // order.
      Collections.sort(result, new RouteNameComparator());

      if (result.size() > 0) {
        routes = result;

        for (int i = 0; i < result.size(); i++) {
          adapter.add(routes.get(i));
        }
        // INVISIBLE hides the text but keeps its space in the layout.
        pendingText.setVisibility(View.INVISIBLE);
      }
      else {
        // With no routes the pending text stays visible and now reads as the no-routes message.
        pendingText.setText(R.string.no_routes);
      }
      adapter.notifyDataSetChanged();
    }
  }
}

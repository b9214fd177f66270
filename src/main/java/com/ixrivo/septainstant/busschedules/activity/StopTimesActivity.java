/*
 * Shows a stop's upcoming times, a static map of the stop and icons for the routes that serve it.
 * onCreate reads the direction and stop id from the intent and starts StopLoadTask. When that
 * finishes, it fills the heading, calls updateMap and starts RouteIconsTask, which sets routes,
 * draws the icons and asks the list fragment to load schedules. The map callback and the stop load
 * can finish in either order, so both call updateMap, and it waits for both. While resumed, a
 * Timer refreshes the fragment's adapter every 15 seconds.
 */
package com.ixrivo.septainstant.busschedules.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.favourites.storage.FavouritesDao;
import app.routes.loader.RouteLoadTask;
import app.routes.model.Route;
import app.routes.tasks.RouteStopsTask;

import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busschedules.fragment.StopTimesListFragment;
import com.ixrivo.septainstant.busschedules.view.VehicleIconView;
import com.ixrivo.septainstant.busstops.model.BusStop;
import com.ixrivo.septainstant.main.activities.BaseActivity;
import com.ixrivo.septainstant.main.model.BusFavourite;
import com.ixrivo.septainstant.main.model.Favourite;
import com.ixrivo.septainstant.mapandtrack.activity.VehicleTrackerActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StopTimesActivity extends BaseActivity {

  private StopTimesListFragment timesFragment = null;
  private SupportMapFragment mapFragment = null;
  protected GoogleMap googleMap = null;

  protected Timer refreshTimer = null;
  /**
   * Null until RouteIconsTask finishes; onMapClicked does nothing while it is null.
   */
  protected ArrayList<Route> routes = null;

  private Menu menu = null;
  protected int directionId;
  protected String directionName = null;
  protected BusStop stop = null;
  /**
   * Screen density, stored in onCreate and used by RouteIconsTask to turn dp sizes into pixels.
   */
  private float density = 0;
  private Typeface headingTypeface;

  /**
   * Set once the stop has loaded and the route task has started; onCreateOptionsMenu shows the
   * refresh item only after that.
   */
  private boolean routesLoaded = false;
  /**
   * Set by MapReadyListener; while false, updateMap, onPause and onResume leave the map fragment
   * alone.
   */
  private boolean mapReady = false;
  Toolbar mActionBarToolbar;

  private void updateMap() {
    // Whichever of the map callback and StopLoadTask finishes second gets past these two guards
    // and positions the map.
    if (!mapReady || googleMap == null) {
      return;
    }

    if (stop == null) {
      return;
    }

    int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());
    // When Play Services is not available, the map container is never made visible here.
    if (check != ConnectionResult.SUCCESS) {
      // Google Play Services unavailable; nothing to show

    } else {

      LatLng myLocation = new LatLng(stop.getStopLatitude(), stop.getStopLongitude());
      // Centers the camera on the stop at zoom level 15.
      CameraUpdate update = CameraUpdateFactory.newLatLngZoom(myLocation, 15.0f);
      googleMap.moveCamera(update);

      LinearLayout ll = this.findViewById(R.id.stop_mapview_container);
      ll.setVisibility(View.VISIBLE);

      googleMap.getUiSettings().setMapToolbarEnabled(true);
      googleMap.getUiSettings().setScrollGesturesEnabled(false);
      googleMap.getUiSettings().setZoomGesturesEnabled(false);
      // All gestures are turned off, so the map stays fixed on the stop; taps reach onMapClicked
      // through the view bound in StopTimesActivity_ViewBinding.
      googleMap.getUiSettings().setAllGesturesEnabled(false);

    }

  }

  private void startRefreshTimer() {

    // Only one timer is created; onPause cancels it and sets it to null so the next onResume can
    // start a new one.
    if (this.refreshTimer == null) {
      this.refreshTimer = new Timer();
      this.refreshTimer.schedule(new TimerTask() {
        @Override
        public void run() {

          // Timer tasks run on the Timer's own thread, so the adapter refresh is posted to the UI
          // thread.
          StopTimesActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

              if (StopTimesActivity.this.timesFragment != null) {
                StopTimesActivity.this.timesFragment.refreshAdapter();
              }
            }
          });
        }
      },0,15000);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_stop_times);
    // Binding fills mActionBarToolbar, so it must run before the toolbar is used on the next
    // lines.
    ButterKnife.bind(this);
    mActionBarToolbar.inflateMenu(R.menu.stop_times_menu);
    setSupportActionBar(mActionBarToolbar);
    getSupportActionBar().setDisplayUseLogoEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    density = displayMetrics.density;

    timesFragment = (StopTimesListFragment) getSupportFragmentManager().findFragmentById(R.id.stop_times_list_fragment);
    Bundle extras = getIntent().getExtras();
    directionId = extras.getInt("direction_id");
    directionName = extras.getString("direction_name");
    int stopId = extras.getInt("stop_id");

    try {
      mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.stop_mapview);
      // With no map fragment, findFragmentById returns null and this call throws; the catch lets
      // the screen run without a map, and mapReady stays false.
      mapFragment.getMapAsync(new MapReadyListener());
    } catch (NullPointerException ex) {
      // no map fragment: carry on without the map
    }

    StopLoadTask task = new StopLoadTask(stopId);

    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu optionsMenu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.stop_times_menu, optionsMenu);

    menu = optionsMenu;
    // On the first call stop is still null, so the star keeps its default state. StopLoadTask
    // invalidates the menu later, and this runs again with the stop set.
    ArrayList<Favourite> list = FavouritesDao.getInstance().getFavourites(this, Favourite.TYPE_BUS);
    if (stop != null) {

      for (Favourite fav : list) {

        // A saved favourite whose departure stop id matches this stop switches the menu to the
        // filled star.
        if (fav.getDepartureStopID().equals(stop.getStopID())) {
          menu.findItem(R.id.stop_times_favourites_emptystar).setVisible(false);
          menu.findItem(R.id.stop_times_favourites_fullstar).setVisible(true);
        }
      }
    }

    if (routesLoaded) {
      menu.findItem(R.id.stop_times_refresh_button).setVisible(true);
    }

    return super.onCreateOptionsMenu(menu);
  }

  public void onMapClicked() {

      if (routes != null) {
        // Sends the stop as a two-element array, latitude first and longitude second, for the
        // tracker to center on.
        double[] arr = {stop.getStopLatitude(), stop.getStopLongitude()};
        Intent i = new Intent(this, VehicleTrackerActivity.class);
        i.putExtra("routes_to_display", routes);
        i.putExtra("center_on", arr);
        startActivity(i);
      }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int itemId = item.getItemId();

    MenuItem empty;
    MenuItem full;
    // The favourite is built from the current stop before the branches, so both star actions save
    // or delete the same favourite.
    BusFavourite fav = new BusFavourite();

    if (stop != null) {
      fav.setDirectionID(directionId);
      fav.setFavouriteTitle(stop.getStopName());
      fav.setFavouriteSubtitle(directionName);
      fav.setDepartureStopID(stop.getStopID());
    }

    if (itemId == android.R.id.home) {
      onBackPressed();
      // handle close button click here
      finish();
    }
    else if (itemId == R.id.stop_times_refresh_button) {
      if (timesFragment != null) {
        // Clears the current schedules before reloading them with the routes and stop already
        // loaded.
        timesFragment.resetSchedules();
        timesFragment.loadSchedules(routes, stop.getStopID(), directionId);
      }
    }
    else if (itemId == R.id.stop_times_favourites_emptystar && stop != null) {
      empty = menu.findItem(R.id.stop_times_favourites_emptystar);
      full = menu.findItem(R.id.stop_times_favourites_fullstar);
      // The two stars swap visibility so the menu matches the saved state without being rebuilt.
      empty.setVisible(false);
      full.setVisible(true);
      FavouritesDao.getInstance().saveBusFavourite(this, fav);
      Toast.makeText(this,
          getString(R.string.favourite_added_text),
          Toast.LENGTH_SHORT).show();
    }
    else if (itemId == R.id.stop_times_favourites_fullstar && stop != null) {
      empty = menu.findItem(R.id.stop_times_favourites_emptystar);
      full = menu.findItem(R.id.stop_times_favourites_fullstar);
      empty.setVisible(true);
      full.setVisible(false);
      FavouritesDao.getInstance().deleteFavourite(this, fav);
      Toast.makeText(this,
          getString(R.string.favourite_removed_text),
          Toast.LENGTH_SHORT).show();
    }

    // Returns false for every item, including the ones handled above.
    return false;
  }

  @Override
  protected void onPause() {

    super.onPause();

    // Stops the periodic refresh while the screen is not visible.
    if (this.refreshTimer != null) {
      this.refreshTimer.cancel();
      this.refreshTimer = null;
    }

    if (mapReady) {
      // Pause and resume are only forwarded to the map fragment after the map has reported ready.
      this.mapFragment.onPause();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {

    super.onPostCreate(savedInstanceState);
    // StopLoadTask applies this typeface to the heading when the stop arrives.
    headingTypeface = Typeface.createFromAsset(getAssets(),
        "Roboto-Regular.ttf");
  }

  @Override
  protected void onResume() {

    super.onResume();

    if (mapReady) {
      mapFragment.onResume();
    }

    this.startRefreshTimer();
  }

  private class MapReadyListener implements OnMapReadyCallback {

    @Override
    public void onMapReady(GoogleMap googleMap) {
      // Records readiness before calling updateMap so its guard passes if the stop has already
      // loaded.
      mapReady = true;
      StopTimesActivity.this.googleMap = googleMap;
      updateMap();
    }
  }

  private class RouteIconsTask extends RouteLoadTask {

    RouteIconsTask(Integer stopId) {

      super(StopTimesActivity.this.getApplicationContext(), null, stopId);
      // Clearing routes here keeps onMapClicked from opening the tracker with the previous list
      // while this load runs.
      StopTimesActivity.this.routes = null;
    }

    @Override
    protected void onPostExecute(ArrayList<Route> result) {
      StopTimesActivity.this.routes = result;

      LinearLayout ll = StopTimesActivity.this.findViewById(R.id.horizontal_scroll_inner_layout);

      for (int i = 0; i < result.size(); i++) {
        Route route = result.get(i);
        Animation anim = AnimationUtils.loadAnimation(
            StopTimesActivity.this.getApplicationContext(),
            R.anim.vehicle_bounce_fade_in_anim);

        VehicleIconView v = new VehicleIconView(StopTimesActivity.this, null, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        // Converts 32 dp to pixels and adds 0.5 to round to the nearest pixel: at density 2.0,
        // 64.5 becomes 64; the 3 dp margin at density 1.5 gives 4.5 + 0.5 = 5.
        params.width = (int) (32 * StopTimesActivity.this.density + 0.5f);
        params.height = (int) (32 * StopTimesActivity.this.density + 0.5f);
        params.rightMargin = (int) (3 * StopTimesActivity.this.density + 0.5f);
        v.setLayoutParams(params);
        v.setRouteNumberText(route.getShortName());
        v.setVehicleIcon(route.getRouteType(), 1);
        ll.addView(v);

        if (i != 0 && anim != null) {
          // Each icon starts 200 ms after the one before it, so the icon at index 2 starts 400 ms
          // late; the first icon keeps no offset.
          anim.setStartOffset(i * 200);
        }

        v.setAnimation(anim);
      }

      if (StopTimesActivity.this.timesFragment != null) {
        // Schedules load only after the routes are known, because the fragment needs them together
        // with the stop and direction.
        timesFragment.loadSchedules(StopTimesActivity.this.routes,
            StopTimesActivity.this.stop.getStopID(),
            StopTimesActivity.this.directionId);
      }
    }
  }

  private class StopLoadTask extends RouteStopsTask {

    StopLoadTask(Integer stopID) {

      super(StopTimesActivity.this.getApplicationContext(),
          0, null, 0, stopID);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onPostExecute(ArrayList<BusStop> result) {

      // A missing or empty result closes the activity, because every later step needs a stop.
      if (result == null || result.isEmpty()) {
        StopTimesActivity.this.finish();
        return;
      }

      // Only the first stop in the result is used.
      StopTimesActivity.this.stop = result.get(0);

      StopTimesActivity.this.updateMap();

      TextView heading = StopTimesActivity.this.findViewById(R.id.stop_heading_text);
      heading.setText(StopTimesActivity.this.stop.getStopName());
      heading.setTypeface(StopTimesActivity.this.headingTypeface);

      // A TextView scrolls as a marquee only while it is selected, if its layout sets marquee
      // ellipsizing.
      heading.setSelected(true);

      RouteIconsTask routeIconsTask = new RouteIconsTask(
          StopTimesActivity.this.stop.getStopID());

      routeIconsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      // Set as soon as the route task starts, not when it finishes, so the refresh item can appear
      // before routes is filled.
      StopTimesActivity.this.routesLoaded = true;

      // Rebuilds the menu so onCreateOptionsMenu runs again with the loaded stop and the refresh
      // flag.
      StopTimesActivity.this.supportInvalidateOptionsMenu();
    }
  }
}

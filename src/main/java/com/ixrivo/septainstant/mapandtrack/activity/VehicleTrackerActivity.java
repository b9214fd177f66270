/*
 * Shows a Google map with the lines of a set of transit routes and live markers for their
 * vehicles, refreshed on a timer. onCreate reads the routes and an optional center from the intent
 * and asks for the map. onMapReady configures the map, adds a route icon for each route, and
 * starts a shape task and a location task for it. A timer started in onResume reruns the location
 * tasks every 15 seconds, and each result moves, replaces or removes markers through shared maps
 * keyed by block id and route name. Route icons call back to show or hide a route's line and
 * markers, and onPause stops the timer and cancels tasks.
 */
package com.ixrivo.septainstant.mapandtrack.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import app.routes.model.Route;
import app.shapes.BusLocationsTask;
import app.shapes.LocalShapesTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.busschedules.view.VehicleIconView;
import com.ixrivo.septainstant.main.activities.BaseActivity;
import com.ixrivo.septainstant.mapandtrack.model.BusLocations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Displays maps of Philadelphia region and live vehicle locations.
 */
public class VehicleTrackerActivity extends BaseActivity implements GoogleMap.OnCameraMoveListener, OnMapReadyCallback, VehicleIconView.RouteSelectionListener {

    /**
     * Set only in onMapReady, so it is null until the map is ready; a location task finishing
     * before then adds no markers.
     */
    private GoogleMap map;              // reference to VehicleTrackerActivity.map in use
    /**
     * Holds latitude at index 0 and longitude at index 1, from the "center_on" extra; when null,
     * the camera starts at fixed default coordinates and each loaded route shape may recenter it.
     */
    protected double[] center;
    protected ArrayList<Route> routes;
    private boolean serverDown = false;

    // active async tasks for vehicle and route polyline searches
    private RoutePolylineTask routeTask = null;
    /**
     * Reassigned for every location task started, so it points at the most recently started one.
     */
    private BusLocationTask locationTask = null;

    /**
     * Keyed by block id. Every id listed in blockIdsByRoute has an entry here: entries are added
     * and removed in step with those lists, which hideRouteMarkers and showRouteMarkers rely on.
     */
    private ConcurrentHashMap<Integer, TrackedVehicle> trackedVehicles = new ConcurrentHashMap<>();
    /**
     * Route short name to the block ids whose markers were created for that route.
     */
    private HashMap<String, ArrayList<Integer>> blockIdsByRoute = new HashMap<>();
    /**
     * Filled by RoutePolylineTask with the polylines drawn for each route, so they can be hidden
     * and shown later.
     */
    private HashMap<String, ArrayList<Polyline>> polylinesByRoute = new HashMap<>();
    /**
     * Routes the user has deselected. New vehicle markers for these routes are created invisible.
     */
    private HashSet<String> hiddenRoutes = new HashSet<>();

    /**
     * Null whenever no timer is running; startRefreshTimer checks this so only one timer exists at
     * a time.
     */
    protected Timer refreshTimer;
    /**
     * Zoom used at the default coordinates when no center was given; ROUTE_ZOOM frames a route
     * shape and CENTER_ZOOM is used for a given center.
     */
    int DEFAULT_ZOOM = 9;
    int ROUTE_ZOOM = 12;
    int CENTER_ZOOM = 16;

    int DASH_LENGTH = 20;
    int GAP_LENGTH = 10;
    PatternItem DOT = new Dot();
    PatternItem DASH = new Dash(DASH_LENGTH);
    PatternItem GAP = new Gap(GAP_LENGTH);

    /**
     * Caches the map marker for one vehicle together with the fields that isSameVehicle compares
     * against the next report.
     */
    protected class TrackedVehicle {
        private Marker marker = null;
        private String direction = null;
        private String destination = null;
        private Integer vehicleId = null;
        private Integer blockId = null;

        /**
         * A null vehicle leaves the block id, vehicle id, direction and destination null, holding
         * only the marker.
         */
        public TrackedVehicle(Marker marker, BusLocations.Bus vehicle) {
            this.marker = marker;
            if (vehicle != null) {
                this.blockId = vehicle.getBlockID();
                this.vehicleId = vehicle.getVehicleID();
                this.direction = vehicle.getDirection();
                this.destination = vehicle.getDestination();
            }
        }

        public Integer getBlockID() { return this.blockId; }

        public void setMarker(Marker marker) { this.marker = marker; }

        public String getDestination() { return this.destination; }

        public String getDirection() { return this.direction; }

        public Integer getVehicleID() { return this.vehicleId; }

        public Marker getMarker() { return this.marker; }
    }

    /**
     * Fetches live vehicle locations for a route on a background thread, then on the UI thread
     * moves, adds or removes the route's vehicle markers.
     */
    private class BusLocationTask extends BusLocationsTask {

        BusLocationTask(Context context, String routeName) {
            super(context, routeName);
        }

        /**
         * Runs on the UI thread. A null result means the request failed, which flips the refresh
         * menu item to its server-down state; a non-null result clears that state.
         */
        @Override
        protected void onPostExecute(final BusLocations locations) {

            if (locations != null) {
                serverDown = false;
                // Rebuilds the options menu so onCreateOptionsMenu picks up the new serverDown
                // value.
                supportInvalidateOptionsMenu();

                ArrayList<Integer> knownBlockIds = new ArrayList<>();

                // When the route is already known, this is the same list object stored in the map,
                // so removals made by removeStaleBuses and removeBus show up in it before new ids
                // are appended.
                if (blockIdsByRoute.containsKey(routeName)) {
                    knownBlockIds = blockIdsByRoute.get(routeName);
                }

                if (locations.getBuses() != null && !locations.getBuses().isEmpty()) {

                    // Runs first so markers for block ids missing from this report are gone before
                    // the reported vehicles are placed. An empty or null list skips this, and the
                    // route's markers stay as they were.
                    removeStaleBuses(locations.getBuses(), routeName);

                    for (int i = 0; i < locations.getBuses().size(); i++) {

                        BusLocations.Bus vehicle = locations.getBuses().get(i);
                        LatLng location = new LatLng(vehicle.getLat(), vehicle.getLng());

                        String destination = vehicle.getDestination();
                        String heading = vehicle.getDirection();
                        // Singular only for exactly one, e.g. offset 1 gives " (1 min ago)" and
                        // offset 5 gives " (5 mins ago)".
                        String offset = vehicle.getOffset() == 1 ? " min ago" : " mins ago";
                        String offsetText = " (" + vehicle.getOffset() + offset + ")";
                        // For example, route "23" heading to a destination X becomes "23 to X",
                        // and later gets " #" plus the block id.
                        String description = routeName;

                        if (!destination.isEmpty()) {
                            description += " to " + vehicle.getDestination();
                        }

                        String snippet = vehicle.getDirection() + offsetText;
                        Marker vehicleMarker;

                        // Same block id with the same vehicle id, destination and direction keeps
                        // the existing marker; any change in those fields makes a new marker.
                        if (isSameVehicle(vehicle)) {

                            // Same vehicle as before: move its marker and update the snippet.

                            vehicleMarker = trackedVehicles.get(vehicle.getBlockID()).getMarker();
                            vehicleMarker.setPosition(location);
                            vehicleMarker.setSnippet(snippet);
                            // An open info window is closed and reopened so it shows the new
                            // snippet.
                            if (vehicleMarker.isInfoWindowShown()) {
                                vehicleMarker.hideInfoWindow();
                                vehicleMarker.showInfoWindow();
                            }
                            trackedVehicles.get(vehicle.getBlockID()).setMarker(vehicleMarker);
                        }
                        else {
                            int imageResource;
                            // Drops any older marker for this block id and removes the id from
                            // every route's list, so the list never holds it twice once it is
                            // added again below.
                            removeBus(vehicle.getBlockID());
                            // Headings of two characters or fewer are treated as unknown: the
                            // title and snippet are replaced with placeholder text and the unknown
                            // icon is used. Longer headings that match none of the four names also
                            // get the unknown icon, but keep the normal text.
                            if (heading.length() > 2) {
                                if (heading.toLowerCase().equals("northbound")) {
                                    imageResource = R.drawable.vehicle_north;
                                }
                                else if (heading.toLowerCase().equals("eastbound")) {
                                    imageResource = R.drawable.vehicle_east;
                                }
                                else if (heading.toLowerCase().equals("southbound")) {
                                    imageResource = R.drawable.vehicle_south;
                                }
                                else if (heading.toLowerCase().equals("westbound")) {
                                    imageResource = R.drawable.vehicle_west;
                                }
                                else {
                                    imageResource = R.drawable.vehicle_unknown;
                                }
                            }
                            else {
                                description = "Unknown direction";
                                snippet = "Please wait for further updates";
                                imageResource = R.drawable.vehicle_unknown;
                            }

                            /* Create and add each marker to the map as we iterate through the list */

                            if (description != null && map != null) {
                                description += " #" + vehicle.getBlockID();

                                // The anchor at the image center places the icon over the
                                // coordinate. Vehicles on deselected routes are added hidden, so
                                // they stay hidden until the route is selected again.
                                vehicleMarker = map.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 0.5f)
                                        .position(location)
                                        .title(description)
                                        .visible(hiddenRoutes.contains(routeName) != true)
                                        .snippet(snippet)
                                        .icon(BitmapDescriptorFactory.fromResource(imageResource)));

                                TrackedVehicle vehicleEntry = new TrackedVehicle(vehicleMarker, vehicle);
                                trackedVehicles.put(vehicle.getBlockID(), vehicleEntry);
                                knownBlockIds.add(vehicle.getBlockID());
                            }
                        }
                    }
                }

                // Stores the list even when it is new, so the next report can compare against
                // these block ids.
                blockIdsByRoute.put(routeName, knownBlockIds);
            }
            else {
                serverDown = true;
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looks through the tracked block ids of a route and removes those, with their markers,
     * that are no longer being reported.
     *
     * @param vehicles - vehicles being reported by the server
     * @param routeName - route name; used to remove block ids in the local cache that are no longer reported
     */

    private void removeStaleBuses(List<BusLocations.Bus> vehicles, String routeName) {

        // For example, with tracked ids [101, 102, 103] and a report holding 101 and 103, id 102
        // is dropped from the list and from trackedVehicles, and its marker leaves the map.
        if (blockIdsByRoute.containsKey(routeName)) {

            Iterator<Integer> it = blockIdsByRoute.get(routeName).iterator();

            while (it.hasNext()) {

                int trackedVehicle = it.next();
                boolean removeThis = true;

                for (BusLocations.Bus vehicle : vehicles) {
                    if (vehicle.getBlockID() == trackedVehicle) {
                        removeThis = false;
                        break;
                    }
                }

                if (removeThis) {
                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    it.remove();
                    Marker staleVehicle = trackedVehicles.get(trackedVehicle).getMarker();
                    trackedVehicles.remove(trackedVehicle);
                    staleVehicle.remove();
                }
            }
        }
    }

    /**
     * Compares a BusLocations Bus response object with the object stored in the local ConcurrentHashMap.
     * If the BlockID is already in the cache we can compare it against what we have in the cache.
     *
     * @param b - vehicle being reported by the API endpoint
     * @return boolean indication if this is the same vehicle previously returned by the server
     *
     */

    private boolean isSameVehicle(BusLocations.Bus b) {

        // A block id not yet tracked yields null, so the method returns false and the caller
        // creates a new marker.
        TrackedVehicle trackedVehicle = trackedVehicles.get(b.getBlockID());

        return (trackedVehicle != null &&
                b.getDestination().equals(trackedVehicle.getDestination()) &&
                b.getVehicleID() == trackedVehicle.getVehicleID() &&
                b.getBlockID() == trackedVehicle.getBlockID() &&
                b.getDirection().equals(trackedVehicle.getDirection()));
    }

    /**
     * When a vehicle is new or has changed on the server API,
     * the vehicle's map marker must be removed from the map and the local cache.
     *
     * @param blockId - block id of the vehicle to remove.
     */

    private void removeBus(int blockId) {

        // Removes the marker from the map before dropping the cache entry, because the entry holds
        // the only reference to that marker here.
        if (trackedVehicles.containsKey(blockId)) {
            TrackedVehicle staleVehicle = trackedVehicles.get(blockId);
            staleVehicle.getMarker().remove();
            trackedVehicles.remove(blockId);
        }

        // Scans every route, not only one, so the block id is gone from all lists that could refer
        // to the removed entry.
        for (Map.Entry<String, ArrayList<Integer>> busEntry : blockIdsByRoute.entrySet()) {

            ArrayList<Integer> knownBuses = busEntry.getValue();
            if (knownBuses != null) {
                Iterator<Integer> it = knownBuses.iterator();

                while (it.hasNext()) {
                    if (it.next().equals(blockId)) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Hides the Google Maps Polylines of the route with the provided name.
     *
     * @param routeName - route to hide
     */

    private void hideRoute(String routeName) {
        // Routes with no drawn polylines are still recorded as hidden, so vehicles added for them
        // later start invisible.
        if (hiddenRoutes != null) {

            ArrayList<Polyline> polylines = polylinesByRoute.get(routeName);

            if (polylines != null) {
                for (Polyline polyline : polylines) {
                    polyline.setVisible(false);
                }
            }

            if (hiddenRoutes != null && routeName != null) {
                hiddenRoutes.add(routeName);
            }
        }
    }

    /**
     * Hides every marker currently tracked for the route; markers created later stay hidden
     * through hiddenRoutes.
     */
    private void hideRouteMarkers(String routeName) {
        ArrayList<Integer> vehicleIds = blockIdsByRoute.get(routeName);

        if (vehicleIds != null) {
            for (Integer id : vehicleIds) {
                TrackedVehicle v = trackedVehicles.get(id);
                Marker trackedVehicleMarker = v.getMarker();
                trackedVehicleMarker.setVisible(false);
            }
        }
    }

    /**
     * Shows the Google Maps Polylines of the route with the provided name.
     *
     * @param routeName - route to show
     */

    private void showRoute(String routeName) {

        if (hiddenRoutes != null) {
            ArrayList<Polyline> polylines = polylinesByRoute.get(routeName);

            // The route leaves hiddenRoutes only when it has polylines; a route with none stays
            // hidden, so vehicles added for it later are still created invisible.
            if (polylines != null && !polylines.isEmpty()) {
                for (Polyline polyline : polylines) {
                    polyline.setVisible(true);
                }
                hiddenRoutes.remove(routeName);
            }

        }
    }

    /**
     * Makes every marker currently tracked for the route visible again, including those created
     * hidden while the route was deselected.
     */
    private void showRouteMarkers(String routeName) {

        ArrayList<Integer> vehicleIds = blockIdsByRoute.get(routeName);

        if (vehicleIds != null) {
            for (Integer id : vehicleIds) {
                TrackedVehicle v = trackedVehicles.get(id);
                Marker trackedVehicleMarker = v.getMarker();
                trackedVehicleMarker.setVisible(true);
            }
        }
    }

    /**
     * Starts a timer that refreshes vehicle locations on the UI thread every 15 seconds.
     */

    private void startRefreshTimer() {

        if (refreshTimer == null) {

            // A cancelled Timer cannot be reused, which is why onPause sets the field back to null
            // and a fresh Timer is made here.
            refreshTimer = new Timer();

            int REFRESH_RATE = 15000;         // milliseconds
            // A delay of 0 makes the first refresh happen at once, then every 15 seconds. The work
            // is posted to the UI thread because AsyncTasks are created and started from there,
            // and the timer runs on its own thread.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshVehicles();
                        }
                    });
                }
             }, 0, REFRESH_RATE);
        }
    }

    /**
     * Add a Route to draw its line and query for vehicle locations.
     *
     * @param route - route to search for.
     */

    protected void addRoute(Route route) {

        // Both tasks go to the thread pool executor so the route shape and vehicle locations load
        // in parallel instead of queuing on the default serial executor.
        try {
            routeTask = new RoutePolylineTask(route.getShortName());
            routeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            locationTask = new BusLocationTask(this, route.getShortName());
            locationTask.executeOnExecutor((AsyncTask.THREAD_POOL_EXECUTOR));
        }
        catch (Exception e) {
        }
    }

    /**
     * Loads a route's shape on a background thread, then draws it on the map as a polyline.
     */

    private class RoutePolylineTask extends LocalShapesTask {

        RoutePolylineTask(String routeName) {
            super(getApplicationContext(), routeName);
        }

        @Override
        protected void onPostExecute(final ArrayList<ArrayList<Double>> shapes) {

            // Every loaded shape becomes a single polyline in this color; the list only ever holds
            // one polyline per route.
            int polylineColor = context.getResources().getColor(R.color.route_line_fill);
            ArrayList<Polyline> polylines = new ArrayList<>();

            if (shapes != null && !shapes.isEmpty()) {

                // Without a given center, each route's shape moves the camera when it loads, so
                // with several routes the last shape to finish decides the view.
                if (center == null) {
                    // Integer division comes first, so a shape of 10 points gives 10/4 = 2 and the
                    // third point anchors the camera.
                    ArrayList<Double> zoomAnchor = shapes.get((int) Math.ceil(shapes.size()/4));
                    LatLng coordinates = new LatLng(zoomAnchor.get(0), zoomAnchor.get(1));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, ROUTE_ZOOM));
                }

                PolylineOptions options = new PolylineOptions();

                for (ArrayList<Double> points : shapes) {
                    // Points whose latitude is null are skipped, so gaps in the data do not stop
                    // the line being drawn.
                    if (points.get(0) != null) {
                        options.add(new LatLng(points.get(0), points.get(1)));
                    }
                }

                options.color(polylineColor);
                options.width(10.0f);
                options.jointType(2);
                polylines.add(map.addPolyline(options));

                // Replaces any polylines stored earlier for this route name in the map used by
                // showRoute and hideRoute.
                polylinesByRoute.put(routeName, polylines);
            }
        }
    }

    /**
     * Required by GoogleMap.OnCameraMoveListener and registered in onMapReady; it does nothing on
     * each move.
     */
    @Override
    public void onCameraMove() {

    }

    /**
     * Configures the map, centers the camera and adds a route icon, route line and
     * vehicle markers for each route to display.
     */

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        // Rotation is turned off among the settings below, so the compass-style direction icons
        // always match the screen.
        map.setOnCameraMoveListener(this);
        map.setIndoorEnabled(false);
        map.setBuildingsEnabled(false);

        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);

        // A missing style resource leaves the map with its default style.
        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.google_map_style));
        } catch (Resources.NotFoundException e) {
            // Can't find style. Error
        }

        // A given center is shown close up at CENTER_ZOOM; otherwise the camera starts at fixed
        // coordinates at DEFAULT_ZOOM.
        if (this.center != null) {
            double lat = this.center[0];
            double lng = this.center[1];

            final LatLng coordinates = new LatLng(lat, lng);
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, CENTER_ZOOM));

        }
        else {
            final LatLng coordinates = new LatLng(Double.valueOf("39.9522"), Double.valueOf("-75.1642"));
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, DEFAULT_ZOOM));
        }

        LinearLayout scrollLayout = this.findViewById(R.id.horizontal_scroll_inner_layout);
        // Converts dp to pixels at 1.3 times the density. With a density of 2.0 the scale is 2.6,
        // so the icon becomes (int)(32 × 2.6 + 0.5) = 83 px and the margin (int)(3 × 2.6 + 0.5) =
        // 8 px.
        double scale = this.getResources().getDisplayMetrics().density * 1.3;

        // Relies on routes set in onCreate, which always happens before the map is requested.
        for (Route route : this.routes) {

            VehicleIconView scrollIcon = new VehicleIconView(this, null, this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int dpLayoutSize = (int) ((32) * scale + 0.5f);
            int dpMarginSize = (int) ((3) * scale + 0.5f);

            lp.height = lp.width = dpLayoutSize;
            lp.rightMargin = dpMarginSize;

            scrollIcon.setLayoutParams(lp);
            scrollIcon.setRouteNumberText(route.getShortName());
            scrollIcon.setVehicleIcon(route.getRouteType(), 1);

            scrollLayout.addView(scrollIcon);
            // Starts the shape and location tasks now that map is set, since both results are
            // drawn onto it.
            addRoute(route);
        }
    }

    /**
     * Implements VehicleIconView.RouteSelectionListener; shows the route's line and vehicle markers.
     *
     * @param routeName - route name from the vehicle icon callback.
     */

    @Override
    public void onRouteSelected(String routeName) {
        // Shows the line first, which also takes the route out of hiddenRoutes when it has
        // polylines, then shows its existing markers.
        if (routeName != null) {
            showRoute(routeName);
            showRouteMarkers(routeName);
        }
    }

    /**
     * Implements VehicleIconView.RouteSelectionListener; hides the route's line and vehicle markers.
     *
     * @param routeName - route name from the vehicle icon callback.
     */

    @Override
    public void onRouteDeselected(String routeName) {
        // Hides the line and records the route as hidden before hiding its current markers.
        if (routeName != null) {
            hideRoute(routeName);
            hideRouteMarkers(routeName);
        }
    }

    /**
     * Requests fresh vehicle locations for every route.
     */

    protected synchronized void refreshVehicles() {

        // Starts one location task per route, each on the thread pool. Results arrive separately
        // in BusLocationTask.onPostExecute, one route at a time.
        try {
            for (Route route : routes) {
                locationTask = new BusLocationTask(this, route.getShortName());
                locationTask.executeOnExecutor((AsyncTask.THREAD_POOL_EXECUTOR));
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads the routes to display and the optional map center from the intent extras,
     * then loads the map.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_tracker);

        Bundle extras = getIntent().getExtras();
        getSupportActionBar().setTitle(R.string.bus_tracker_activity_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Passed to the Play Services error dialog as its request code.
        int ERROR_REQUEST_CODE = 69;

        int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getApplicationContext());

        // When Play Services is unavailable, routes and center stay unset and the map is never
        // requested, so onMapReady never runs.
        if (availability != ConnectionResult.SUCCESS) {

            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(availability, this, ERROR_REQUEST_CODE);

            if (dialog != null) {
                dialog.show();
            }
        }
        else {

            // The cast is unchecked; the extras must hold a serializable list of Route under this
            // key.
            this.routes = (ArrayList<Route>) extras.getSerializable("routes_to_display");
            this.center = extras.getDoubleArray("center_on");

            SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bustracker_mapview));

            // Get notified when the map is ready to be used then initialize the map.
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Sets the R.menu.vehicle_tracker_menu overflow menu.
     *
     * @param menu - menu to inflate.
     * @return boolean indicator whether menu was created or not.
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vehicle_tracker_menu, menu);

        // While the server is down, the refresh item shows the server-down text and is enabled so
        // the user can retry. Otherwise it shows the live-update text and is disabled, since the
        // timer keeps refreshing.
        if (this.serverDown) {
            menu.findItem(R.id.vehicle_tracker_refresh_button)
                    .setTitle(getString(R.string.no_vehicles_server_down_button));
            menu.findItem(R.id.vehicle_tracker_refresh_button).setEnabled(true);
        }
        else {
            menu.findItem(R.id.vehicle_tracker_refresh_button)
                    .setTitle(getString(R.string.vehicles_tracking_live_update_button));
            menu.findItem(R.id.vehicle_tracker_refresh_button).setEnabled(false);
        }


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the Home/Up button and the refresh button.
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Goes back and also finishes the activity.
            onBackPressed();
            finish();
        }

        if (id == R.id.vehicle_tracker_refresh_button) {
            refreshVehicles();
        }

        // Returns false for every item, including the two handled above.
        return false;
    }

    /**
     * Stops the refresh timer and cancels the running tasks.
     */

    @Override
    protected void onPause() {

        super.onPause();

        if (this.refreshTimer != null) {
            // Cancelling and clearing the timer stops refreshes while the activity is in the
            // background; onResume starts a new one.
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }

        if (this.routeTask != null) {
            // Cancelling with interruption allowed stops a running task from drawing after the
            // pause.
            this.routeTask.cancel(true);
        }

        if (this.locationTask != null) {
            this.locationTask.cancel(true);
        }
    }

    /**
     * Starts refreshing vehicle locations.
     */

    @Override
    protected void onResume() {
        super.onResume();
        // Starts refreshing every time the activity comes back to the foreground, including the
        // first time after onCreate.
        startRefreshTimer();
    }
}

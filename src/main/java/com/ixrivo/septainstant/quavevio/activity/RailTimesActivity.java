/*
 * Shows regional rail trips between a departure and an arrival stop for a chosen day, with live
 * train data laid over the schedule. onResume loads the stop list in the background and starts a
 * refresh timer; StopListTask fills the departure spinner, and picking a departure builds the
 * arrival spinner from stops that share one of its routes. Picking an arrival, or a new date, runs
 * TripScheduleTask, whose non-empty result starts TrainViewTask. The timer reloads live data once
 * more than 10 seconds have passed since the last request. The selected stop IDs, calendar, live
 * trains and refresh time are shared across these steps, and onPause cancels the timer and the
 * tracked tasks.
 */
package com.ixrivo.septainstant.quavevio.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.favourites.storage.FavouritesDao;
import app.rail.RailStopAdapter;
import app.rail.RailTripAdapter;
import app.common.core.regionalrail.tasks.RailStopsLoader;
import app.common.core.regionalrail.tasks.RailTripsLoader;
import app.common.core.regionalrail.tasks.TrainViewLoader;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.helper.SeptaApplication;
import com.ixrivo.septainstant.main.activities.BaseActivity;
import com.ixrivo.septainstant.main.activities.MainActivity;
import com.ixrivo.septainstant.main.model.Favourite;
import com.ixrivo.septainstant.main.model.RailFavourite;
import com.ixrivo.septainstant.quavevio.model.RailStop;
import com.ixrivo.septainstant.quavevio.model.RailTrip;
import com.ixrivo.septainstant.quavevio.model.TrainView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class RailTimesActivity extends BaseActivity
        implements AdapterView.OnItemSelectedListener, DatePickerDialog.OnDateSetListener {

    /**
     * Each adapter and view below is set in onCreate or by a task callback, so each stays null
     * until that point.
     */
    private ListView scheduleList = null;
    private SpinnerAdapter fromAdapter = null;
    private SpinnerAdapter toAdapter = null;
    private Context appContext = null;
    /**
     * Sorted stop list from StopListTask; it is the source for every arrival list built in
     * onItemSelected.
     */
    private ArrayList<RailStop> stops = null;
    private Menu optionsMenu = null;
    private Spinner fromSpinner = null;
    private Spinner toSpinner = null;
    private TextView pendingText = null;
    private Timer refreshTimer = null;
    private ArrayList<Favourite> favourites = new ArrayList<Favourite>();
    /**
     * Latest live train data; it stays null until the first TrainViewTask returns, and each new
     * RailTripAdapter receives it.
     */
    private ArrayList<TrainView> trainViews = null;
    private RailTripAdapter tripAdapter = null;
    private TripScheduleTask tripTask = null;
    private TrainViewTask trainTask = null;
    private StopListTask stopTask = null;
    /**
     * Set when a TrainViewTask is constructed and read by the refresh timer to decide whether live
     * data is stale.
     */
    protected Date lastRefresh = new Date();
    /**
     * Eastern-time calendar that holds the date used for trip queries; onSaveInstanceState saves
     * it and onCreate restores it.
     */
    private Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"), Locale.US);

    /**
     * A value of 0 means no stop is chosen; toStopId goes back to 0 when the header item is
     * picked.
     */
    private Integer fromStopId = 0;
    private Integer toStopId = 0;
    /**
     * Stops to select again when the lists are rebuilt; they come from the Intent, saved state or
     * the user's latest picks.
     */
    private Integer initialDepartureStopId = 0;
    private Integer initialArrivalStopId = 0;

    /**
     * Builds a favourite from the current spinner selections and never returns null; before both
     * adapters exist it returns an empty favourite, and each side is filled only when its selected
     * stop has a non-null ID.
     */
    private RailFavourite buildFavourite() {
        RailFavourite fav = new RailFavourite();

        if (fromAdapter != null && toAdapter != null) {
            final RailStop fromItem = (RailStop) fromSpinner.getSelectedItem();
            final RailStop toItem = (RailStop) toSpinner.getSelectedItem();
            if (fromItem.getStopID() != null) {
                fav.setFavouriteTitle(fromItem.getStopName());
                fav.setDepartureStopID(fromItem.getStopID());
            }

            if (toItem.getStopID() != null) {
                fav.setFavouriteSubtitle(toItem.getStopName());
                fav.setArrivalStopID(toItem.getStopID());
            }
        }

        return fav;
    }

    /**
     * Each load method starts a new background task and keeps a reference to it so that onPause
     * can cancel it.
     */
    private void loadStops() {
        stopTask = new StopListTask();
        stopTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadTrips() {
        tripTask = new TripScheduleTask(this.appContext, this.fromStopId, this.toStopId, this.calendar);
        tripTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadTrainViews() {
        trainTask = new TrainViewTask(this.appContext);
        trainTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The null guard stops repeated onResume calls from stacking timers; onPause cancels the timer
     * and clears it so the next resume creates a new one.
     */
    private void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on a background thread, so the check is posted to the UI
                    // thread before it touches adapters.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Date currentTime = new Date();
                            final long currentSeconds = currentTime.getTime() / 1000;
                            final long refreshSeconds = lastRefresh.getTime() / 1000;
                            final long intervalSeconds = currentSeconds - refreshSeconds;

                            // Example: last request at 100 s, now 112 s, gives 12 > 10, so live
                            // data reloads; at 108 s the list is only redrawn. Seconds come from
                            // integer division, so fractions are dropped.
                            if (intervalSeconds > 10) {
                                loadTrainViews();
                            }
                            else if (tripAdapter != null) {
                                tripAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }, 0, 10000);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rail_times);
        this.appContext = this.getApplicationContext();

        // Registers this activity with the application-wide event bus.
        SeptaApplication.eventBus.register(this);

        // Adjust calendar time to allow showing the previous hour
        calendar.add(Calendar.HOUR_OF_DAY, -1);

        this.fromSpinner = this.findViewById(R.id.rail_from_spinner);
        this.toSpinner = this.findViewById(R.id.rail_to_spinner);
        this.scheduleList = this.findViewById(R.id.rail_schedules_list);

        // Use Roboto Medium for the pending-request text
        Typeface robotoMedium = Typeface.createFromAsset(
                this.getApplicationContext().getAssets(),
                "Roboto-Medium.ttf");

        this.pendingText = this.findViewById(R.id.raillist_pending_request_text);
        this.pendingText.setTypeface(robotoMedium);

        final Toolbar toolbar = findViewById(R.id.rail_toolbar);
        toolbar.inflateMenu(R.menu.rail_menu);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize spinners with a single header item
        final ArrayList<RailStop> loadingItem = new ArrayList<RailStop>();
        RailStop loadingStop = new RailStop();
        loadingStop.setHeader(true);
        loadingItem.add(loadingStop);

        // A single header item fills both spinners until StopListTask supplies real stops.
        final RailStopAdapter loadingAdapter = new RailStopAdapter(
                this.appContext,
                R.layout.rail_spinner_item,
                loadingItem,
                false);
        this.fromSpinner.setAdapter(loadingAdapter);
        toSpinner.setAdapter(loadingAdapter);

        // A restored date replaces the one-hour-earlier time set above, and a missing key makes
        // getInt return 0, which means no initial stop.
        if (savedInstanceState != null) {
            this.initialDepartureStopId = savedInstanceState.getInt("departure_stop_id");
            this.initialArrivalStopId = savedInstanceState.getInt("arrival_stop_id");

            Date savedDate = new Date(savedInstanceState.getLong("selected_date"));
            calendar.setTime(savedDate);
        }
        // Check for initial departure/arrival stops in the Intent extras
        else {
            Bundle extras = this.getIntent().getExtras();

            this.initialDepartureStopId = extras.getInt("departure_stop_id");
            this.initialArrivalStopId = extras.getInt("arrival_stop_id");
        }
    }

    /**
     * Runs again whenever supportInvalidateOptionsMenu is called, so the star always reflects the
     * current departure and arrival pair.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.rail_menu, menu);
        this.optionsMenu = menu;
        favourites = FavouritesDao.getInstance().getFavourites(appContext, Favourite.TYPE_RAIL);

        final RailFavourite favourite = this.buildFavourite();
        // A stored favourite matches when departure IDs are equal and the arrivals are equal or
        // both unset, as FavouritesDao matches them.
        if (favourite != null && this.favourites != null) {
            for (Favourite fav : this.favourites) {
                if (fav.getDepartureStopID().equals(favourite.getDepartureStopID())
                        && Objects.equals(favourite.getArrivalStopID(), ((RailFavourite) fav).getArrivalStopID())) {
                    this.optionsMenu.findItem(R.id.rail_times_favourites_emptystar).setVisible(false);
                    this.optionsMenu.findItem(R.id.rail_times_favourites_fullstar).setVisible(true);
                    break;
                }
            }
        }

        return super.onCreateOptionsMenu(this.optionsMenu);
    }

    /**
     * Month is zero-based in both DatePicker and Calendar, so it passes through unchanged. Only
     * the hour is forced to 3, so minutes and seconds keep the current time's values.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar newDate = Calendar.getInstance(
                TimeZone.getTimeZone("America/New_York"),
                        Locale.US);

        newDate.set(Calendar.YEAR, year);
        newDate.set(Calendar.MONTH, month);
        newDate.set(Calendar.DAY_OF_MONTH, day);
        newDate.set(Calendar.HOUR_OF_DAY, 3);

        calendar = newDate;

        // This task is not stored in tripTask, so onPause does not cancel it.
        final TripScheduleTask task = new TripScheduleTask(
                this.appContext,
                this.fromStopId,
                this.toStopId,
                newDate);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The departure branch fires only after StopListTask has set fromAdapter and registered this
     * listener.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.rail_from_spinner) {
            if (fromAdapter != null) {
                final RailStop fromStop = (RailStop) fromAdapter.getItem(position);

                if (fromStop.getStopID() != null) {
                    this.fromStopId = fromStop.getStopID();
                    // The stops picked last are the ones selected again when onResume reloads.
                    this.initialDepartureStopId = this.fromStopId;
                    // The header always takes index 0 of the arrival list, and offset holds the
                    // index the next added stop will get.
                    final ArrayList<RailStop> toStops = new ArrayList<RailStop>();
                    final RailStop header = new RailStop();
                    header.setHeader(true);
                    toStops.add(0, header);

                    int selectedArrivalIndex = 0;
                    int offset = 1;

                    for (RailStop stop : this.stops) {
                        // The match is checked before the stop is added, so offset is still its
                        // future index. Example: the header is at 0 and A is added, making offset
                        // 2; if B matches next, its index is 2 and B is then added there.
                        if (!this.initialArrivalStopId.equals(0)
                                && stop.getStopID().equals(this.initialArrivalStopId)) {
                            selectedArrivalIndex = offset;
                        }
                        for (int r = 0; r < stop.getRoutes().size(); r++) {
                            String route = stop.getRoutes().get(r);
                            // A stop with several shared routes is added once, and the departure
                            // stop itself is never offered as an arrival.
                            if (fromStop.getRoutes().contains(route)
                                    && !toStops.contains(stop)
                                    && !stop.getStopID().equals(fromStop.getStopID())) {
                                toStops.add(stop);
                                offset++;
                            }
                        }
                    }

                    toAdapter = new RailStopAdapter(
                            this.appContext,
                            R.layout.rail_spinner_item,
                            toStops,
                            false);

                    if (this.toSpinner != null) {
                        this.toSpinner.setAdapter(toAdapter);
                        this.toSpinner.setSelection(selectedArrivalIndex);
                        // To-spinner selections are handled only from here on, once its
                        // route-filtered list exists.
                        this.toSpinner.setOnItemSelectedListener(this);
                    }
                }
            }
        }
        else if (parent.getId() == R.id.rail_to_spinner) {
            final RailStop toStop = (RailStop) this.toAdapter.getItem(position);

            // The header item means no arrival stop is selected
            if (toStop.isHeader()) {
                // With no arrival stop, trips are loaded with an arrival ID of 0.
                this.toStopId = 0;
                loadTrips();
            }
            else {
                this.toStopId = toStop.getStopID();
                if (this.toStopId != null && this.fromStopId != null) {
                    loadTrips();
                }
            }
            this.initialArrivalStopId = this.toStopId;

            // Rebuilds the menu so onCreateOptionsMenu checks the new pair against stored
            // favourites.
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The favourite is built from the selections at the time of the press, so the star saves
        // or deletes the pair shown on screen.
        final RailFavourite favourite = buildFavourite();

        switch (itemId) {
            case android.R.id.home:
                // Up navigation starts MainActivity and closes this screen.
                this.startActivity(new Intent(this, MainActivity.class));
                this.finish();
                return false;
            case R.id.select_date:
                final int year = calendar.get(Calendar.YEAR);
                final int month = calendar.get(Calendar.MONTH);
                final int day = calendar.get(Calendar.DAY_OF_MONTH);

                if (this.fromStopId != null) {
                    // The dialog starts on the calendar's current date, and onDateSet receives the
                    // picked day.
                    DatePickerDialog datePicker = new DatePickerDialog(this, this, year, month, day);
                    datePicker.show();
                }

                return false;
            case R.id.rail_times_favourites_emptystar:
                // User has pressed the empty star menu item...
                // Update the UI with a full star
                final MenuItem emptyStar = this.optionsMenu.findItem(R.id.rail_times_favourites_emptystar);
                final MenuItem fullStar = this.optionsMenu.findItem(R.id.rail_times_favourites_fullstar);
                emptyStar.setVisible(false);
                fullStar.setVisible(true);

                // The star icons are swapped before the save, so the menu changes at once.
                FavouritesDao.getInstance().saveRailFavourite(this.appContext, favourite);
                Toast.makeText(
                        this.appContext,
                        getString(R.string.favourite_added_text),
                        Toast.LENGTH_SHORT).show();

                break;
            case R.id.rail_times_favourites_fullstar:
                // User has pressed the full star menu item...
                // Update the UI with an empty star
                final MenuItem inactiveStar = this.optionsMenu.findItem(R.id.rail_times_favourites_emptystar);
                final MenuItem activeStar = this.optionsMenu.findItem(R.id.rail_times_favourites_fullstar);
                inactiveStar.setVisible(true);
                activeStar.setVisible(false);

                // Deletes the stored favourite that matches the current pair and shows the empty
                // star again.
                FavouritesDao.getInstance().deleteFavourite(this.appContext, favourite);
                Toast.makeText(
                        this.appContext,
                        getString(R.string.favourite_removed_text),
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }

        // Every handled item falls through to return false.
        return false;
    }

    @Override
    protected void onPause() {
        // Each reference is cleared after cancelling so later calls start new timers and tasks. A
        // cancelled AsyncTask does not run onPostExecute.
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }

        if (tripTask != null) {
            tripTask.cancel(true);
            tripTask = null;
        }

        if (stopTask != null) {
            stopTask.cancel(true);
            stopTask = null;
        }

        if (trainTask != null) {
            trainTask.cancel(true);
            trainTask = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Stops reload on every resume, and StopListTask selects initialDepartureStopId again,
        // which onItemSelected keeps current.
        this.loadStops();
        this.startRefreshTimer();
        super.onResume();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The Integer IDs are unboxed for the bundle; an arrival of 0 means no arrival stop was
        // chosen.
        outState.putInt("departure_stop_id", this.fromStopId);
        outState.putInt("arrival_stop_id", this.toStopId);
        outState.putLong("selected_date", calendar.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads all rail stops; context comes from RailStopsLoader.
     */
    private class StopListTask extends RailStopsLoader {

        StopListTask() {
            super(getApplicationContext());
        }

        @Override
        protected void onPostExecute(ArrayList<RailStop> result) {
            // A null or empty result leaves the single-item loading adapter in place.
            if (result != null && result.size() > 0) {
                Collections.sort(result);
                stops = result;
                fromAdapter = new RailStopAdapter(context, R.layout.rail_spinner_item, stops, true);
                fromSpinner.setAdapter(fromAdapter);

                // Select & set the initial departure stop
                if (!initialDepartureStopId.equals(0)) {
                    // The loop does not stop at a match, so the last matching index is the one
                    // selected.
                    for (int i = 0; i < result.size(); i++) {
                        if (result.get(i).getStopID().equals(initialDepartureStopId)) {
                            fromSpinner.setSelection(i);
                        }
                    }
                }

                fromSpinner.setOnItemSelectedListener(RailTimesActivity.this);
            }
        }
    }

    /**
     * Fetches trips for one departure, arrival and date, passing null as the loader's last
     * argument.
     */
    private class TripScheduleTask extends RailTripsLoader {
        TripScheduleTask(Context context, Integer departureStopId, Integer arrivalStopId, Calendar calendar) {
            super(context, departureStopId, arrivalStopId, calendar, null);
        }

        @Override
        protected void onPostExecute(ArrayList<RailTrip> result) {
            // A null result changes nothing on screen, while an empty list gives a new, empty
            // adapter and the no-times message.
            if (result != null) {
                RailTimesActivity activity = RailTimesActivity.this;

                // A new adapter is built for every result, using whatever live data is held at
                // that moment.
                activity.tripAdapter = new RailTripAdapter(
                        activity,
                        R.layout.rail_schedule_single_row,
                        result,
                        activity.trainViews,
                        2);

                activity.scheduleList.setAdapter(activity.tripAdapter);

                if (result.isEmpty()) {
                    activity.pendingText.setVisibility(View.VISIBLE);
                    activity.pendingText.setText(R.string.rail_no_times);
                }
                else {
                    activity.pendingText.setVisibility(View.INVISIBLE);
                    activity.scheduleList.setVisibility(View.VISIBLE);
                    // Live data is fetched only when there are trips to lay it over.
                    loadTrainViews();
                }
            }
        }
    }

    /**
     * Fetches live train positions and merges them into the trip list.
     */
    protected class TrainViewTask extends TrainViewLoader {
        TrainViewTask(Context context) {
            super(context);
            // The refresh time is stamped when the request is created, not when it finishes, so
            // the timer counts from the start of the request.
            lastRefresh.setTime(new Date().getTime());
        }

        @Override
        protected void onPostExecute(ArrayList<TrainView> result) {
            // The result is kept for future trip adapters and also applied to the current one.
            trainViews = result;

            if (tripAdapter != null) {
                tripAdapter.applyLiveUpdates(result);
                tripAdapter.notifyDataSetChanged();
            }
        }
    }
}

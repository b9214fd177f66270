/*
 * Home screen. After the layout is inflated and ButterKnife binds the spinner and the five mode
 * buttons, onCreate sets a pictogram font on the buttons, starts a background storage check and
 * pre-loads alerts. Each onResume sets up the toolbar again and reloads favourites from
 * FavouritesDao into the spinner. Button taps reach onClick, which picks the target activity and
 * extras by view id. Spinner picks reach FavouriteSelectedListener, which reads the chosen entry
 * from mFavourites by position, so that list is state shared with loadFavourites.
 */
package com.ixrivo.septainstant.main.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import butterknife.ButterKnife;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.alerts.activity.AlertsActivity;
import com.ixrivo.septainstant.busroutes.activity.RouteListActivity;
import com.ixrivo.septainstant.busschedules.activity.StopTimesActivity;
import com.ixrivo.septainstant.helper.StorageUtils;
import com.ixrivo.septainstant.main.model.BusFavourite;
import com.ixrivo.septainstant.main.model.Favourite;
import com.ixrivo.septainstant.main.model.RailFavourite;
import com.ixrivo.septainstant.preferences.activity.SettingsActivity;
import com.ixrivo.septainstant.quavevio.activity.RailTimesActivity;
import app.alerts.repo.AlertRepository;
import app.favourites.storage.FavouritesDao;
import app.favourites.ui.FavouritesSpinnerAdapter;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * MainActivity_ViewBinding assigns these fields, so they stay null until ButterKnife.bind(this)
     * runs in onCreate.
     */
    Spinner mFavouritesSpinner;
    Button mSubwayButton;
    Button mBusButton;
    Button mRailButton;
    Button mTrolleyButton;
    Button mAlertButton;

    /**
     * Set to this in onCreate and used as the context for every Intent, the DAO call and the
     * spinner adapter, so it must be assigned before any of them run.
     */
    private Context mContext = null;
    /**
     * Replaced on every onResume and holds the same list given to the spinner adapter, which keeps
     * a spinner position equal to an index in this list.
     */
    private ArrayList<Favourite> mFavourites = null;


    /**
     * The space check runs on the io scheduler, and its result is delivered on the main thread,
     * where the dialog can be shown. A true result shows nothing, and so does an error, because
     * onError is empty.
     */
    private void warnIfLowStorage() {
        io.reactivex.Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            emitter.onNext(StorageUtils.hasEnoughSpace(20L));
        })


                                       .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                       .observeOn(AndroidSchedulers.mainThread())
                                       .subscribe(new Observer<Boolean>() {
                                           @Override
                                           public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

                                           }

                                           @Override
                                           public void onNext(Boolean hasSpace) {
                                               // Only a false result builds the dialog; it is
                                               // cancelable and its single button just dismisses
                                               // it.
                                               if (!hasSpace) {
                                                   AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                   builder.setMessage(getString(R.string.low_space_warning_text))
                                                          .setCancelable(true)
                                                          .setTitle(R.string.low_space_warning_title)
                                                          .setPositiveButton("Got it.", new DialogInterface.OnClickListener() {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int id) {
                                                                  dialog.dismiss();
                                                              }
                                                          });
                                                   AlertDialog dialog = builder.create();
                                                   dialog.show();
                                               }
                                           }

                                           @Override
                                           public void onError(Throwable e) {

                                           }

                                           @Override
                                           public void onComplete() {

                                           }
                                       });
    }

    /**
     * Runs on every resume and so rebuilds the toolbar each time. getSupportActionBar() is
     * non-null here because the toolbar was installed on the line before.
     */
    private void loadFavourites() {
        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        mFavourites = FavouritesDao.getInstance().getFavourites(mContext, null);
        // A null or empty result hides the spinner and leaves its old adapter and listener as they
        // were; they are not reached while it is hidden.
        if (mFavourites == null || mFavourites.isEmpty()) {
            mFavouritesSpinner.setVisibility(View.GONE);
        } else {
            FavouritesSpinnerAdapter favouritesAdapter = new FavouritesSpinnerAdapter(mContext, R.layout.favourites_spinner_main, mFavourites);
            mFavouritesSpinner.setAdapter(favouritesAdapter);
            mFavouritesSpinner.setVisibility(View.VISIBLE);
            // The listener is set after the adapter, so every position it receives indexes into
            // the mFavourites list that was just loaded.
            mFavouritesSpinner.setOnItemSelectedListener(new FavouriteSelectedListener());
        }
    }

    /**
     * A view has only one id, so at most one of these independent checks matches. Subway, trolley
     * and bus all open RouteListActivity and differ only in transport_type (1, 0 and 3). Rail
     * opens RailTimesActivity with both stop ids set to 0. Any other id starts nothing.
     */
    @Override
    public void onClick(View view) {
        // this is an intent!
        Intent goToTransit = new Intent(mContext, RouteListActivity.class);

        if (view.getId() == R.id.subway_button) {
            goToTransit.putExtra("transport_type", 1);
            startActivity(goToTransit);
        }

        if (view.getId() == R.id.trolley_button) {
            goToTransit.putExtra("transport_type", 0);
            startActivity(goToTransit);
        }

        if (view.getId() == R.id.bus_button) {
            goToTransit.putExtra("transport_type", 3);
            startActivity(goToTransit);
        }

        if (view.getId() == R.id.rail_button) {
            Intent goToRail = new Intent(mContext, RailTimesActivity.class);
            goToRail.putExtra("departure_stop_id", 0);
            goToRail.putExtra("arrival_stop_id", 0);
            startActivity(goToRail);
        }

        if (view.getId() == R.id.alert_button) {
            startActivity(new Intent(mContext, AlertsActivity.class));
        }
    }

    /**
     * The order matters. setContentView must come before ButterKnife.bind, which looks the views
     * up in that layout. bind must come before the setTypeface calls, which would throw on the
     * still-null button fields.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mContext = this;
        ButterKnife.bind(this);

        // One asset font is shared by all five buttons, so their labels render as pictograms
        // rather than as plain text.
        Typeface pictogram = Typeface.createFromAsset(getApplicationContext().getAssets(), "transportm.ttf");
        mSubwayButton.setTypeface(pictogram);
        mRailButton.setTypeface(pictogram);
        mBusButton.setTypeface(pictogram);
        mTrolleyButton.setTypeface(pictogram);
        mAlertButton.setTypeface(pictogram);

        // Fire-and-forget: the activity keeps no handle to this subscription or to the alerts one
        // below.
        warnIfLowStorage();

        // Pre-load the alerts on startup. A failed pre-load (no network) is dropped.
        new AlertRepository()
                       .fetchAlerts(mContext)
                       .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(alerts -> { }, error -> { });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Each known item id is checked on its own. Settings opens SettingsActivity, the about item
     * shows a cancelable dialog, and the last item opens a web page. The method returns false in
     * every case, whether or not an item matched.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int menuItemSelected = item.getItemId();

        if (menuItemSelected == R.id.open_preferences_menu) {
            startActivity(new Intent(mContext, SettingsActivity.class));
        }

        if (menuItemSelected == R.id.love_menu) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder
                    .setTitle(R.string.about_activity_title)
                    .setMessage(R.string.about_body)
                    .setCancelable(true)
                    .show();
        }

        if (menuItemSelected == R.id.twitter_menu) {
            // open the twitter feed
            Intent openBrowser = new Intent(Intent.ACTION_VIEW);
            openBrowser.setData(Uri.parse("http://twitter.com/exampleaccount"));
            startActivity(openBrowser);
        }

        return false;
    }


    /**
     * Reloading here rather than only in onCreate means the spinner shows the stored favourites
     * each time the screen comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadFavourites();
    }


    /**
     * The position indexes mFavourites directly. Header entries return without doing anything, and
     * so does any type other than bus or rail. The casts rely on only BusFavourite returning
     * TYPE_BUS and only RailFavourite returning TYPE_RAIL. For example, a RailFavourite at
     * position 2 starts RailTimesActivity with its departure and arrival stop ids.
     */
    private class FavouriteSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mFavourites != null) {
                Favourite clickedFavourite = mFavourites.get(position);

                if (clickedFavourite.isHeader()) {
                    return;
                }

                Intent startNewTask = null;
                if (clickedFavourite.getType() == Favourite.TYPE_BUS) {
                    startNewTask = new Intent(mContext, StopTimesActivity.class);
                    startNewTask.putExtra("stop_id", clickedFavourite.getDepartureStopID());
                    startNewTask.putExtra("direction_id", ((BusFavourite) clickedFavourite).getDirectionID());

                } else if (clickedFavourite.getType() == Favourite.TYPE_RAIL) {
                    startNewTask = new Intent(mContext, RailTimesActivity.class);
                    startNewTask.putExtra("departure_stop_id", clickedFavourite.getDepartureStopID());
                    startNewTask.putExtra("arrival_stop_id", ((RailFavourite) clickedFavourite).getArrivalStopID());
                } else {
                    return;
                }

                startActivity(startNewTask);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}

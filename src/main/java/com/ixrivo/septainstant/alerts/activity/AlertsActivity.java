/*
 * Lists the route alerts the user is subscribed to and lets them add or remove subscriptions. At
 * startup, subscribed alerts load on an IO thread and reach the shared AlertsSubscriber, which
 * fills the adapter on the main thread. The floating button loads the stored routes, fetching them
 * when none are stored, and opens a multi-choice dialog. Confirming that dialog, or removing one
 * alert through the adapter's callback, runs saveSubscriptions, which saves, registers the device,
 * subscribes the route ids and reloads the list into the same subscriber. A route id in the
 * launching or a new intent scrolls the list to that route and clears its notification.
 */
package com.ixrivo.septainstant.alerts.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import app.alert.data.AlertUtils;
import app.alerts.list.AlertsAdapter;
import app.alerts.repo.AlertRepository;
import app.favourites.storage.AlertRegistrar;

import com.google.android.gms.common.util.CollectionUtils;
import com.melnykov.fab.FloatingActionButton;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.alerts.model.Alert;
import com.ixrivo.septainstant.main.activities.BaseActivity;
import com.ixrivo.septainstant.main.activities.MainActivity;

import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An activity that controls the user interface for the alerts UI.
 */
public class AlertsActivity extends BaseActivity
        implements AlertsAdapter.RemoveListener {

    /**
     * One instance serves the startup load and every saveSubscriptions chain, so each reload ends
     * in onAlertsLoaded.
     */
    private final AlertsSubscriber alertsSubscriber = new AlertsSubscriber();
    /**
     * Created in onCreate with this activity as its RemoveListener, so removal requests come back
     * through removeAlert.
     */
    protected AlertsAdapter adapter;
    /**
     * Set only when the fetch-routes button is tapped; showAlertChooser calls dismiss on it, so it
     * must be non-null by then.
     */
    private ProgressDialog progressDialog = null;
    /**
     * ButterKnife.bind in onCreate assigns this and the other four view fields, so none of them
     * can be used before that call.
     */
    Toolbar mActionBarToolbar;

    FloatingActionButton fab;

    ExpandableListView alertsListView;
    TextView listLoadingText;
    RelativeLayout rootView;
    /**
     * Set to this activity in onCreate; the repository and registrar calls take it.
     */
    private Context context;
    /**
     * Route to scroll to, read from the EXTRA_ROUTE_ID extra; it stays set until a match is found,
     * so the scroll can be retried on resume or on reload.
     */
    private String routeId = null;
    /**
     * Category from EXTRA_ROUTE_CATEGORY; when it is empty, scrollToRequestedRoute uses the route
     * id as the category.
     */
    private String routeCategory;

    /**
     * Cancels the notification whose tag is "category-routeId" and whose id is that tag's
     * hashCode, e.g. category "bus" and route "42" give tag "bus-42" with id "bus-42".hashCode();
     * nothing happens if either argument is empty.
     */
    private void cancelRouteNotification(final String routeId, final String category) {
        if (!org.apache.commons.lang3.StringUtils.isEmpty(routeId) && !org.apache.commons.lang3.StringUtils.isEmpty(category)) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            String topic = category + '-' + routeId;
            manager.cancel(topic, topic.hashCode());
            // Clearing both fields stops later resumes and reloads from scrolling to or cancelling
            // this route again.
            this.routeId = null;
            this.routeCategory = null;
        }
    }

    /**
     * Saves the given alerts, then registers the device, reads back the stored route ids,
     * subscribes those routes and reloads the subscribed alerts, in that order. Each flatMap
     * ignores the Boolean before it, so only an error breaks the chain, and any error falls back
     * to reloading the subscribed alerts, so the list still refreshes when a step fails.
     */
    private void saveSubscriptions(final List<Alert> alerts) {
        new AlertRepository().saveAlerts(context, alerts)
                .flatMap(new Function<Boolean, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(Boolean aBoolean) throws Exception {
                        return new AlertRegistrar().registerDevice(AlertsActivity.this.getApplicationContext());
                    }
                })
                .flatMap(new Function<Boolean, ObservableSource<List<String>>>() {
                    @Override
                    public ObservableSource<List<String>> apply(Boolean aBoolean) throws Exception {
                        return new AlertRepository().getRouteIds(context);
                   }
                })
                .flatMap(new Function<List<String>, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(List<String> routeIds) throws Exception {
                        return new AlertRegistrar().subscribeRoutes(context, routeIds);
                    }
                })
                .flatMap(new Function<Boolean, ObservableSource<List<Alert>>>() {
                    @Override
                    public ObservableSource<List<Alert>> apply(Boolean aBoolean) throws Exception {
                        return new AlertRepository().loadSubscribedAlerts(context);
                    }
                })
                .onErrorResumeNext(new Function<Throwable, ObservableSource<List<Alert>>>() {
                    @Override
                    public ObservableSource<List<Alert>> apply(Throwable t) throws Exception {
                        return new AlertRepository().loadSubscribedAlerts(context);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(alertsSubscriber);
    }

    /**
     * Opens a multi-choice dialog with one row per route, ticking those whose subscribed flag is
     * 1. The list is copied but its Alert objects are not, so ticking edits the caller's objects.
     * Nothing is saved until Add passes the whole list to saveSubscriptions. A null or empty list
     * opens nothing.
     */
    private void showAlertChooser(final List<Alert> routes) {
        if (routes == null || routes.isEmpty()){
            return;
        }
        final List<Alert> alertList = new ArrayList<>(routes);
        // Both arrays share alertList's indexes, so the index the click listener receives selects
        // the matching Alert.
        final boolean[] areRoutesSubscribed = new boolean[alertList.size()];
        final CharSequence[] routeNamesList = new CharSequence[alertList.size()];

        for (int i = 0; i < alertList.size(); i++){
            Alert route = alertList.get(i);
            areRoutesSubscribed[i] = route.getSubscribed() == 1;
            routeNamesList[i] = route.getRouteName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(AlertsActivity.this);

        builder.setTitle("Add route alerts");
        builder.setCancelable(true);
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                saveSubscriptions(alertList);
            }
        });

        builder.setMultiChoiceItems(routeNamesList, areRoutesSubscribed, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                // Writes the checkbox state into the 1/0 flag that the dialog's ticks are built
                // from; e.g. unticking the third row sets alertList.get(2) to 0.
                alertList.get(which).setSubscribed(isChecked ? 1  : 0);
            }
        });

        // The progress dialog was created by FetchRoutesClickListener before the routes loaded.
        progressDialog.dismiss();
        builder.create().show();
    }

    /**
     * runOnUiThread runs the block at once on the main thread, which is where alertsSubscriber
     * already receives results, and posts it otherwise.
     */
    private void onAlertsLoaded(final List<Alert> alerts) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty list empties the adapter and shows the prompt text; on a null list the
                // adapter keeps whatever alerts it showed before.
                if (alerts == null || alerts.isEmpty()) {
                    listLoadingText.setVisibility(View.VISIBLE);
                    listLoadingText.setText(R.string.alerts_add_routes_text);
                    adapter.setAlerts(alerts);
                    return;
                }

                listLoadingText.setVisibility(View.GONE);
                adapter.setAlerts(alerts);
                // The scroll looks up groups in the adapter, so it has to come after setAlerts.
                scrollToRequestedRoute();


            }
        });

    }

    /**
     * Checks every group for the requested route id; on a match it scrolls there, expands the
     * group with animation and cancels that route's notification.
     */
    private void scrollToRequestedRoute() {
        //If a route has been passed in through the intent, scroll to that route.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(routeId)) {

            for (int i = 0; i < adapter.getGroupCount(); i++){
                // The group id is lowercased but routeId is not, so only a lowercase routeId can
                // match. Once cancelRouteNotification clears routeId, later groups no longer match.
                if (adapter.getGroup(i).getRouteId().toLowerCase().equals(routeId)){
                    alertsListView.smoothScrollToPosition(i);
                    alertsListView.expandGroup(i, true);

                    // E.g. route "42" with no category cancels the notification tagged "42-42".
                    String category = !org.apache.commons.lang3.StringUtils.isEmpty(routeCategory) ? routeCategory : routeId;
                    cancelRouteNotification(routeId, category);
                }
            }
        }
    }

    /**
     * Called by the adapter when the user asks to remove an alert; null alerts and alerts without
     * a route id are ignored, and the rest get a confirmation dialog first.
     */
    @Override
    public void removeAlert(final Alert alert) {
        if (alert != null && alert.getRouteId() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(AlertsActivity.this);

            builder.setMessage(getString(R.string.alerts_remove_alert_body))
                    .setTitle(String.format(getString(R.string.alerts_remove_alert_title), alert.getRouteName()))
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel saves nothing and only asks the adapter to redraw its rows from
                        // its current data.
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Marks the alert unsubscribed and saves only that one alert; the
                            // chain then reloads the list through alertsSubscriber.
                            alert.setSubscribed(0);
                            saveSubscriptions(Collections.singletonList(alert));
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);

        //Bind the view
        ButterKnife.bind(this);
        // Binding must follow setContentView, because every line below uses the bound views.
        context = this;


        // The menu goes into the toolbar before the toolbar becomes the action bar.
        mActionBarToolbar.inflateMenu(R.menu.alerts_menu);
        setSupportActionBar(mActionBarToolbar);

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        //Get the route id from the passed in intent
        routeId = getIntent().getStringExtra("EXTRA_ROUTE_ID");
        // Either extra may be absent; a null routeId makes scrollToRequestedRoute do nothing.
        routeCategory = getIntent().getStringExtra("EXTRA_ROUTE_CATEGORY");

        // The adapter gets this activity as both its context and its RemoveListener.
        adapter = new AlertsAdapter(this, this);
        alertsListView.setAdapter(adapter);

        alertsListView.setOnGroupExpandListener(new GroupExpandListener());

        fab.attachToListView(alertsListView);
        // On click of the fab, fetch the list of routes.
        fab.setOnClickListener(new FetchRoutesClickListener());

        // Query for active alerts and display the subscription status
        new AlertRepository().loadSubscribedAlerts(context)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(list -> new AlertRepository().loadSubscribedAlerts(context))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(alertsSubscriber);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * On a reused instance, the new intent's extras replace the requested route and the scroll is
     * tried at once against the adapter's current groups; getIntent() still returns the first
     * intent, because setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //Get the route id from the passed in intent
        routeId = intent.getStringExtra("EXTRA_ROUTE_ID");
        routeCategory = intent.getStringExtra("EXTRA_ROUTE_CATEGORY");
        //Scroll to the requested route
        scrollToRequestedRoute();
    }

    /**
     * Home starts MainActivity and finishes this activity; every item, home included, ends by
     * returning false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(this, MainActivity.class));
                AlertsActivity.this.finish();
            default:
                return false;
        }
    }

    /**
     * Shows a progress dialog, then loads the stored routes on the IO thread, falling back to
     * fetchAlerts when none are stored, and on the main thread passes the list through
     * AlertUtils.removeDuplicateRoutes and into showAlertChooser; a failure dismisses the progress
     * dialog and shows the connection snackbar.
     */
    protected class FetchRoutesClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Replaces any earlier progressDialog reference; showAlertChooser later dismisses this
            // instance.
            progressDialog = ProgressDialog.show(AlertsActivity.this, "Fetching Routes", "Please wait..");
            progressDialog.show();

            new AlertRepository().loadAlerts(context)
                    .flatMap(new Function<List<Alert>, ObservableSource<List<Alert>>>() {
                        @Override
                        public ObservableSource<List<Alert>> apply(List<Alert> alerts) throws Exception {
                            // A null or empty stored list both lead to fetchAlerts; a non-empty
                            // one is passed on as it is.
                            if (CollectionUtils.isEmpty(alerts)){
                                return new AlertRepository().fetchAlerts(context);
                            }
                            return io.reactivex.Observable.just(alerts);
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<Alert>>() {
                        @Override
                        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

                        }

                        @Override
                        public void onNext(final List<Alert> alerts) {
                            ArrayList<Alert> uniqueAlerts = AlertUtils.removeDuplicateRoutes(alerts);

                            progressDialog.dismiss();
                            showAlertChooser(uniqueAlerts);
                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialog.dismiss();
                            Snackbar.make(rootView, getString(R.string.alerts_bad_connection_text), Snackbar.LENGTH_LONG).show();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Scrolls to a group when it expands, but only when it has children, so expanding an empty
     * group leaves the list where it is.
     */
    protected class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {

        @Override
        public void onGroupExpand(int i) {
            if (adapter.getChildrenCount(i) != 0) {
                alertsListView.smoothScrollToPosition(i);

                // setSelection jumps the list to the group's position, in addition to the smooth
                // scroll above.
                alertsListView.setSelection(i);
            }
        }
    }

    /**
     * Runs after onCreate, which has set context and bound listLoadingText, and this method uses
     * both.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Typeface robotoMedium = Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
        listLoadingText.setTypeface(robotoMedium);
    }

    /**
     * The requested-route scroll is retried each time the activity resumes; it only acts while
     * routeId is set and the adapter holds a matching group.
     */
    @Override
    protected void onResume() {
        super.onResume();

        scrollToRequestedRoute();

    }

    /**
     * Receives every alert list loaded by this activity; each list goes to onAlertsLoaded, while
     * an error only shows the connection snackbar and leaves the adapter unchanged.
     */
    protected class AlertsSubscriber implements Observer<List<Alert>> {
        @Override
        public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
        }


        @Override
        public void onNext(List<Alert> alerts) {
            onAlertsLoaded(alerts);
        }

        @Override
        public void onError(Throwable e) {
            Snackbar.make(rootView, getString(R.string.alerts_bad_connection_text), Snackbar.LENGTH_LONG).show();

        }

        @Override
        public void onComplete() {
        }
    }
}

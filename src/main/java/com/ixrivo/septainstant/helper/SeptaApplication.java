/*
 * Sets New York as the process default time zone at startup. When the installed version code is
 * newer than the stored one, or the stored registration is invalid, it runs a chained background
 * job. That job registers the device, loads route ids and subscribes them. Only a true subscribe
 * result stores the version code and creates the notification channel, so a failed run repeats on
 * the next launch. A static Otto bus is also kept for app-wide events.
 */
package com.ixrivo.septainstant.helper;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.squareup.otto.ThreadEnforcer;

import app.alerts.repo.AlertRepository;
import app.alerts.repo.NotificationChannels;
import app.main.BooleanResultObserver;
import app.favourites.storage.AlertRegistrar;
import app.alerts.AppPreferences;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.List;
import java.util.TimeZone;

public class SeptaApplication extends Application{
    /**
     * ThreadEnforcer.ANY lets events be posted and handlers registered from any thread, not only
     * the main thread.
     */
    public static com.squareup.otto.Bus eventBus = new com.squareup.otto.Bus(ThreadEnforcer.ANY);

    /*
     * Sets the default time zone and refreshes the registration when the app was updated
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Done first so Calendar and date formats created afterwards without an explicit zone use
        // New York time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // If the package lookup throws NameNotFoundException it is swallowed, and startup just
            // skips the update check.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            int appVersionCode = info.versionCode;
            if (isUpdateNeeded(appVersionCode)) {
                runDataUpdate(appVersionCode);
            }
        }catch(PackageManager.NameNotFoundException e){

        }

    }


    /*
     Update if the version is newer than the last recorded one or the registration is invalid
      */
    private boolean isUpdateNeeded(int appVersionCode ) {
        boolean shouldUpdate = false;
        // A version code of zero or below never triggers an update.
        if (appVersionCode > 0) { //valid app version
            int lastVersion = AppPreferences.getInstance().getLastVersionCode(this);
            boolean invalidRegistration = !AppPreferences.getInstance().isRegistrationValid(this);
            // Example: stored 12 and installed 13 gives an update; installed 12 with an invalid
            // registration also does.
            if (appVersionCode > lastVersion || invalidRegistration ) { //app updated
                shouldUpdate = true;
            }
        }
            return shouldUpdate;
    }


    /*
    Registers the device, subscribes its route ids, then records the version code
    and creates the notification channel.
     */
    private void runDataUpdate(final int versionCode) {
        (new AlertRegistrar()).registerDevice(getApplicationContext()).flatMap(new Function<Boolean, ObservableSource<List<String>>>() {
                // Each flatMap starts only after the previous step emits; an error in any step
                // skips the rest and goes to the observer. Work runs on the io scheduler and
                // results arrive on the main thread.
                @Override
                public ObservableSource<List<String>> apply(Boolean aBoolean) throws Exception {
                    // The registration Boolean is ignored; route ids are fetched whatever it
                    // returned.
                    return (new AlertRepository()).getRouteIds(getApplicationContext());
                }
            }).flatMap(new Function<List<String>, ObservableSource<Boolean>>() {

                @Override
                public ObservableSource<Boolean> apply(List<String> strings) throws Exception {
                    return (new AlertRegistrar()).subscribeRoutes(getApplicationContext(), strings);
                }
            }).flatMap(new Function<Boolean, ObservableSource<Boolean>>() {

                @Override
                public ObservableSource<Boolean> apply(Boolean aBoolean) throws Exception {
                    // A false result leaves the stored version unchanged, so the whole chain runs
                    // again next launch.
                    if (aBoolean) {
                        AppPreferences.getInstance().setLastVersionCode(getApplicationContext(), versionCode);
                        return (new NotificationChannels()).createAppChannel(getApplicationContext());
                    } else {
                        //always return an Observerable
                        return io.reactivex.Observable.just(true);
                    }
                }
            })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new BooleanResultObserver());

    }//runDataUpdate

}

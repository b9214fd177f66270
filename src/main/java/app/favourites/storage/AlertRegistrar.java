/*
 * Posts this device's push registration and its route subscriptions to an alerts server as
 * form-encoded HTTP POSTs, each wrapped in an Observable that runs the blocking request when
 * subscribed. Registration sends the instance id, a push token and an app-version tag. Any failure
 * of registration clears the stored registered-with-server flag and still reaches the subscriber.
 * Route subscription clears the same flag on failure but swallows the error. It then loads the
 * subscribed alerts and builds notification channels from them, so its emitted values come from
 * that last step rather than from the server reply.
 */
package app.favourites.storage;

import android.content.Context;
import android.content.pm.PackageInfo;

import app.alerts.AppPreferences;
import app.alerts.repo.AlertRepository;
import app.alerts.repo.NotificationChannels;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.alerts.model.Alert;
import com.ixrivo.septainstant.main.service.SslClientProvider;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AlertRegistrar {
    public AlertRegistrar() {
    }

    /**
     * Passing null means the current token from getToken is used.
     */
    public Observable<Boolean> registerDevice(final Context context) {
        return registerDevice(context, null);
    }

    /**
     * A non-empty registration replaces the token lookup. A 2xx reply emits one true value, and
     * any other reply or an IOException is sent as an error.
     */
    public Observable<Boolean> registerDevice(final Context context, final String registration) {
        // execute() blocks, so the whole body runs synchronously on whichever thread subscribes.
        return Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {

                final String uuid = FirebaseInstanceId.getInstance().getId();
                // isEmpty treats null and "" alike, so both fall back to the stored token.
                final String token = (org.apache.commons.lang3.StringUtils.isEmpty(registration)) ?
                        FirebaseInstanceId.getInstance().getToken() : registration;

                // A NameNotFoundException thrown here escapes the lambda, and Observable.create
                // delivers it to onError, so it also triggers the flag reset below.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                // The user id is "v" followed by the version code. For example, versionCode 42
                // gives "v42".
                String userId = String.format(Locale.getDefault(), "v%d", packageInfo.versionCode);

                final FormBody formBody = new FormBody.Builder()
                        .add("api_key", context.getString(R.string.commute_server_api_key))
                        .add("registration_id", token)
                        .add("device_uuid", uuid)
                        .add("user_id", userId)
                        .build();

                final Request request = new Request.Builder()
                        .url(context.getString(R.string.gcm_v1_register_uri))
                        .post(formBody)
                        .build();

                Response response = null;

                try {
                    response = SslClientProvider.getInstance(context)
                            .getClient()
                            .newCall(request).execute();

                    if (response.isSuccessful()) {
                        emitter.onNext(response.isSuccessful());
                    } else {
                        // Message and code are joined with no separator. For example, a 404 with
                        // message "Not Found" gives "Not Found404".
                        emitter.onError(new Exception(response.message() + response.code()));
                    }

                } catch (IOException exc) {
                    emitter.onError(exc);
                } finally {
                    // The response is closed in finally so the connection is released even after
                    // onError.
                    if (response != null) {
                        response.close();
                    }
                }
        })
        .doOnError(new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Runs for every error from the block above, clearing the registered flag;
                        // the error still propagates afterwards.
                        AppPreferences.getInstance().setRegisteredWithServer(context, false);
                    }
        });
    }

    /**
     * Sends the route subscriptions to the alerts server
     */
    public Observable<Boolean> subscribeRoutes(final Context context, final List<String> routeIds) {
        return Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {

                // A null list fails before any request is made, while an empty list goes ahead and
                // sends an empty route_list.
                if (routeIds == null) {
                    emitter.onError(new Exception("Requires GCM Subscriptions"));
                    return;
                }

                final String uuid = FirebaseInstanceId.getInstance().getId();
                // Route ids are space-separated. For example, ["10", "23"] becomes "10 23".
                final String routes = org.apache.commons.lang3.StringUtils.join(routeIds, " ").trim();

                // The agency id is always sent as the fixed value "1".
                final FormBody formBody = new FormBody.Builder()
                        .add("api_key", context.getString(R.string.commute_server_api_key))
                        .add("route_list", routes)
                        .add("device_uuid", uuid)
                        .add("agency_id", "1")
                        .build();

                Request request = new Request.Builder()
                        .url(context.getString(R.string.gcm_v1_subscribe_uri))
                        .post(formBody)
                        .build();

                Response response = null;

                try {
                    response = SslClientProvider
                            .getInstance(context)
                            .getClient()
                            .newCall(request)
                            .execute();

                    if (response.isSuccessful()) {
                        emitter.onNext(true);
                    } else {
                        // A non-2xx reply carries only the HTTP message, not the code.
                        emitter.onError(new Throwable(response.message()));
                    }

                } catch (IOException exc) {
                    emitter.onError(exc);
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
        })
        .onErrorResumeNext(new io.reactivex.functions.Function<Throwable, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(Throwable throwable) throws Exception {
                // Every upstream error, including the null-list case, is replaced by a single true
                // after clearing the flag, so alert loading and channel creation run even when the
                // server call failed.
                AppPreferences.getInstance()
                        .setRegisteredWithServer(context, false);
                // Ignore the error and continue
                return Observable.just(true);
            }
        })
        .flatMap(new io.reactivex.functions.Function<Boolean, ObservableSource<List<Alert>>>() {
            @Override
            public ObservableSource<List<Alert>> apply(Boolean success) throws Exception {
                // The success value is ignored; the alerts are loaded in every case.
                return new AlertRepository()
                        .loadSubscribedAlerts(context);
            }
        })
        .flatMap(new io.reactivex.functions.Function<List<Alert>, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(List<Alert> alerts) throws Exception {
                // The Booleans seen by subscribers are whatever createChannels emits.
                return new NotificationChannels()
                        .createChannels(context, alerts);
            }
        });
    }
}

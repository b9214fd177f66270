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

import d.a.c_2;
import d.a.e_2;
import d.a.f_2;

import e.g0;
import e.i0;
import e.x;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AlertRegistrar {
    private final static String TAG = "d";

    public AlertRegistrar() {
    }

    /**
     * Delegates with a null registration.
     */
    public c_2<Boolean> registerDevice(final Context context) {
        return registerDevice(context, null);
    }

    public c_2<Boolean> registerDevice(final Context context, final String registration) {
        return c_2.a((e_2<Boolean>) emitter -> {

                final String uuid = FirebaseInstanceId.j().a();
                final String token = (g.a.a.a.a.b(registration)) ?
                        FirebaseInstanceId.j().b() : registration;

                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                // Example: versionCode 42 gives the user_id "v42".
                String userId = String.format(Locale.getDefault(), "v%d", packageInfo.versionCode);

                final x formBody = new x.a()
                        .a("api_key", context.getString(R.string.commute_server_api_key))
                        .a("registration_id", token)
                        .a("device_uuid", uuid)
                        .a("user_id", userId)
                        .a();

                final g0 request = new g0.a()
                        .b(context.getString(R.string.gcm_v1_register_uri))
                        .a(formBody)
                        .a();

                i0 response = null;

                try {
                    response = SslClientProvider.getInstance(context)
                            .getClient()
                            .a(request).j();

                    if (response.o()) {
                        String msg = String.format("Registered with App Server: [%s] %s", registration, uuid);
                        emitter.a(response.o());
                    } else {
                        emitter.a(new Exception(response.p() + response.l()));
                    }

                } catch (IOException exc) {
                    emitter.a(exc);
                } finally {
                    // The response is closed on every path, including the failure and IOException
                    // paths.
                    if (response != null) {
                        response.close();
                    }
                }
        })
        .a(new d.a.l.d_2<Throwable>() {
                    @Override
                    public void a(Throwable throwable) throws Exception {
                        // This callback receives a Throwable and marks the device as not
                        // registered with the server.
                        AppPreferences.getInstance().setRegisteredWithServer(context, false);
                    }
        });
    }

    /**
     * Sends the route subscriptions to the alerts server
     */
    public c_2<Boolean> subscribeRoutes(final Context context, final List<String> stops) {
        return c_2.a((e_2<Boolean>) emitter -> {

                // A null list is rejected with an exception before any request is built.
                if (stops == null) {
                    emitter.a(new Exception("Requires GCM Subscriptions"));
                    return;
                }

                final String uuid = FirebaseInstanceId.j().a();
                // The joined route list is trimmed before sending.
                final String routes = g.a.a.a.a.a(stops, " ").trim();

                final x formBody = new x.a()
                        .a("api_key", context.getString(R.string.commute_server_api_key))
                        .a("route_list", routes)
                        .a("device_uuid", uuid)
                        .a("agency_id", "1")
                        .a();

                g0 request = new g0.a()
                        .b(context.getString(R.string.gcm_v1_subscribe_uri))
                        .a(formBody)
                        .a();

                i0 response = null;

                try {
                    response = SslClientProvider
                            .getInstance(context)
                            .getClient()
                            .a(request)
                            .j();

                    if (response.o()) {
                        String msg = String.format("Subscribed alerts with Commute Alerts Server: %s", routes);
                        emitter.a(true);
                    } else {
                        emitter.a(new Throwable(response.p()));
                    }

                } catch (IOException exc) {
                    emitter.a(exc);
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
        })
        .b(new d.a.l.e_2<Throwable, f_2<Boolean>>() {
            @Override
            public f_2<Boolean> a(Throwable throwable) throws Exception {
                // Any Throwable from the subscription step clears the registered flag and is
                // replaced by true. Alert loading and channel creation therefore still run after a
                // failed subscription.
                AppPreferences.getInstance()
                        .setRegisteredWithServer(context, false);
                // Ignore the error and continue
                return c_2.a(true);
            }
        })
        .a(new d.a.l.e_2<Boolean, f_2<List<Alert>>>() {
            @Override
            public f_2<List<Alert>> a(Boolean success) throws Exception {
                // The Boolean passed in is not read; subscribed alerts are loaded in every case.
                return new AlertRepository()
                        .loadSubscribedAlerts(context);
            }
        })
        .a(new d.a.l.e_2<List<Alert>, f_2<Boolean>>() {
            @Override
            public f_2<Boolean> a(List<Alert> alerts) throws Exception {
                // Notification channels are built from the loaded alerts.
                return new NotificationChannels()
                        .createChannels(context, alerts);
            }
        });
    }
}

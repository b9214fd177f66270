/*
 * Checks how the app and SeptaFirebaseMessagingService turn start-up registration and incoming
 * push data into server calls, stored preferences and posted notifications. TransitServer keeps
 * tokens and subscriptions per device id in its TOKENS and SUBSCRIPTIONS maps, which the tests
 * clear and then read. setUp waits for the app start's channels, then swaps Rx's io scheduler for
 * trampoline, so each send or subscribe has finished when it returns. tearDown undoes that swap
 * and any SDK_INT change. Notifications are looked up by tag, with the tag's hashCode as the id.
 */
package com.ixrivo.septainstant.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.alerts.AppPreferences;
import app.alerts.repo.AlertRepository;
import app.favourites.storage.AlertRegistrar;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.TestSupport;
import com.ixrivo.septainstant.alerts.activity.AlertsActivity;
import com.ixrivo.septainstant.alerts.model.Alert;
import com.ixrivo.septainstant.main.service.SeptaFirebaseMessagingService;
import com.ixrivo.septainstant.standin.TransitServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** The registration at app start; push messages handed to the messaging service. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * Tag and channel id for app-wide notifications; route notifications are tagged as category,
     * hyphen, route id.
     */
    private static final String APP_TAG = "app-general";
    private Application app;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;
    private SeptaFirebaseMessagingService service;
    /**
     * The key under which TransitServer files this install's token and subscriptions.
     */
    private String deviceId;
    /**
     * The installed version code, which the app must store as its last version after the start-up
     * run.
     */
    private int versionCode;

    /** The app starts (and registers) before @Before: the registration stand-in must already listen. */
    @BeforeClass
    public static void startServer() throws Exception {
        TransitServer.start(8765);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
        deviceId = FirebaseInstanceId.getInstance().getId();
        versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Let the app start's update finish (its last step: the generic route's 3 channels, then the app channel),
        // then run the Rx io work in line so each step is done when it returns.
        TestSupport.waitFor(() -> manager.getNotificationChannels().size() == 4);
        // From here on, Rx io work runs on the calling thread; a test that needs real threads
        // resets this itself.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        service = Robolectric.buildService(SeptaFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        // Restores the real API level after quietHoursLeaveTheSoundOut lowers it, since a static
        // field outlives the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        RxJavaPlugins.reset();
    }

    private void send(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("device");
        // Reads the arguments as key and value pairs, so the count must be even.
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(message.build());
        // Drains the main looper, so any posting or cancelling handed to it is done before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the alerts screen subscribes: the alert saved as subscribed, then the routes sent (and their channels made). */
    private void subscribe(String routeId, String routeName) {
        // The route name also serves as the GTFS id, for example 15 for trolley_route_15.
        Alert alert = new Alert(routeId);
        alert.setRouteGtfsId(routeName);
        alert.setRouteName(routeName);
        alert.setSubscribed(1);
        new AlertRepository().saveAlerts(app, Collections.singletonList(alert)).blockingFirst();
        // generic is always sent together with the route, matching the list the server keeps for
        // this device.
        new AlertRegistrar().subscribeRoutes(app, Arrays.asList("generic", routeId)).blockingFirst();
    }

    private Notification posted(String tag) {
        // Returns null when nothing is posted under that tag.
        return notifications.getNotification(tag, tag.hashCode());
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void setPreference(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    private void setRegisteredDaysAgo(int days) {
        // One day is 86400000 ms; the L keeps the product in long, so 8 days gives 691200000 ms
        // back from now.
        app.getSharedPreferences(app.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE).edit()
                .putLong("registered_with_server_time", System.currentTimeMillis() - days * 86400000L).commit();
    }

    @Test
    public void appStartRegistersSubscribesStoresTheVersionAndCreatesTheAppChannel() {
        assertEquals(versionCode, AppPreferences.getInstance().getLastVersionCode(app));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), TransitServer.TOKENS.get(deviceId));
        assertEquals(Collections.singletonList("generic"), TransitServer.SUBSCRIPTIONS.get(deviceId));
        assertNotNull(manager.getNotificationChannel(APP_TAG));
    }

    @Test
    public void appStartRerunsOnANewerVersionOrAWeekOldRegistrationOnly() {
        // A subscribed route, so a rerun has more than generic to send.
        subscribe("trolley_route_15", "15");
        AppPreferences.getInstance().setRegisteredWithServer(app, true);
        assertTrue(AppPreferences.getInstance().isRegistrationValid(app));
        // Cleared so that only a rerun can fill them again.
        TransitServer.TOKENS.clear();
        TransitServer.SUBSCRIPTIONS.clear();

        // At 0 and 6 days the registration still counts as valid, so onCreate sends nothing.
        for (int days : new int[] {0, 6}) {
            setRegisteredDaysAgo(days);
            app.onCreate();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(TransitServer.TOKENS.isEmpty());
        }
        // At 8 days it is invalid. The check runs right after onCreate because the io steps run in
        // line, and it expects both generic and the saved trolley route.
        setRegisteredDaysAgo(8);
        assertFalse(AppPreferences.getInstance().isRegistrationValid(app));
        app.onCreate();
        assertEquals(new HashSet<>(Arrays.asList("generic", "trolley_route_15")),
                new HashSet<>(TransitServer.SUBSCRIPTIONS.get(deviceId)));

        TransitServer.SUBSCRIPTIONS.clear();
        setRegisteredDaysAgo(0);
        // A stored version one below the installed one triggers the rerun even with a fresh
        // registration, and the stored version is then brought up to date.
        AppPreferences.getInstance().setLastVersionCode(app, versionCode - 1);
        app.onCreate();
        assertNotNull(TransitServer.SUBSCRIPTIONS.get(deviceId));
        assertEquals(versionCode, AppPreferences.getInstance().getLastVersionCode(app));
    }

    @Test
    public void notifyForASubscribedRoutePostsItsNotificationAndCancelRemovesIt() {
        subscribe("trolley_route_15", "15");
        // Each category with the title it must produce; TYPE_WEATHER gives "alert", and an unknown
        // type falls back to "advisory", posted under TYPE_INFORMATION.
        String[][] categories = {{"TYPE_DETOUR", "15 detour"}, {"TYPE_DISRUPTION", "15 disruption"},
                {"TYPE_WEATHER", "15 alert"}, {"no such type", "15 advisory"}};
        for (String[] category : categories) {
            send("type", "message_notify", "route_id", "trolley_route_15", "route_name", "15",
                    "alert_category", category[0], "alert_message", "<b>Buses</b> replace trolleys");
        }
        assertEquals("15 advisory", title(posted("TYPE_INFORMATION-trolley_route_15")));
        for (int i = 0; i < 3; i++) assertEquals(categories[i][1], title(posted(categories[i][0] + "-trolley_route_15")));

        Notification detour = posted("TYPE_DETOUR-trolley_route_15");
        // Markup is stripped from the message: "<b>Buses</b> replace trolleys" shows as "Buses
        // replace trolleys".
        assertEquals("Buses replace trolleys", detour.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The colour follows the route's type, trolley here.
        assertEquals(app.getResources().getColor(R.color.trolley_color), detour.color);
        assertEquals("Settings", detour.actions[0].title.toString());
        Intent settings = shadowOf(detour.actions[0].actionIntent).getSavedIntent();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        Intent open = shadowOf(detour.contentIntent).getSavedIntent();
        assertEquals(AlertsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("trolley_route_15", open.getStringExtra("EXTRA_ROUTE_ID"));
        assertEquals("TYPE_DETOUR", open.getStringExtra("EXTRA_ROUTE_CATEGORY"));
        // The notification's channel must exist before it is posted.
        assertNotNull(manager.getNotificationChannel(detour.getChannelId()));

        // A cancel names only the route and category, which together give the tag.
        send("type", "message_cancel", "route_id", "trolley_route_15", "alert_category", "TYPE_DETOUR");
        assertNull(posted("TYPE_DETOUR-trolley_route_15"));
        // The other three notifications remain.
        assertEquals(3, notifications.size());

        manager.cancelAll();
        // Turning off either the route-alerts setting or the master setting suppresses posting;
        // each is restored before the next is tried.
        for (String off : new String[] {"preferences_notification_alerts_enabled", "preferences_notification_enabled"}) {
            setPreference(off, false);
            send("type", "message_notify", "route_id", "trolley_route_15", "route_name", "15",
                    "alert_category", "TYPE_DETOUR", "alert_message", "Detour");
            assertEquals(0, notifications.size());
            setPreference(off, true);
        }
    }

    @Test
    public void anotherRouteRegistrationAndNewTokenResubscribe() throws Exception {
        TransitServer.SUBSCRIPTIONS.clear();
        // bus_route_42 isn't subscribed, so nothing is posted; the subscriptions are sent again,
        // and the server receives generic alone.
        send("type", "message_notify", "route_id", "bus_route_42", "route_name", "42",
                "alert_category", "TYPE_DETOUR", "alert_message", "Detour");
        assertEquals(0, notifications.size());
        assertEquals(Collections.singletonList("generic"), TransitServer.SUBSCRIPTIONS.get(deviceId));

        TransitServer.SUBSCRIPTIONS.clear();
        assertFalse(AppPreferences.getInstance().isRegistrationValid(app));
        // registered_on_network marks the registration valid and sends the subscriptions again.
        send("type", "registered_on_network");
        assertTrue(AppPreferences.getInstance().isRegistrationValid(app));
        assertNotNull(TransitServer.SUBSCRIPTIONS.get(deviceId));

        TransitServer.SUBSCRIPTIONS.clear();
        send("type", "resend_subscriptions");
        assertNotNull(TransitServer.SUBSCRIPTIONS.get(deviceId));

        TransitServer.SUBSCRIPTIONS.clear();
        RxJavaPlugins.reset(); // as the app runs it: every step on an io thread, only the result on the main thread
        service.onNewToken("new-token");
        long end = System.currentTimeMillis() + 15000; // the main looper is not run: the steps must not need it
        while (!TransitServer.SUBSCRIPTIONS.containsKey(deviceId) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(TransitServer.SUBSCRIPTIONS.containsKey(deviceId));
        // The new token replaces the old one on the server.
        assertEquals("new-token", TransitServer.TOKENS.get(deviceId));
    }

    @Test
    public void inAppMessagePostsTheAppNotificationOnTheAppChannel() {
        // TYPE_IN_APP needs no route: it is posted under APP_TAG with the default title Message.
        send("type", "message_notify", "alert_category", "TYPE_IN_APP", "alert_message", "Hello");
        Notification message = posted(APP_TAG);
        assertEquals("Message", title(message));
        assertEquals("Hello", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(manager.getNotificationChannel(message.getChannelId()));
        assertEquals("TYPE_IN_APP", shadowOf(message.contentIntent).getSavedIntent().getStringExtra("EXTRA_ROUTE_CATEGORY"));

        // route_name, when given, becomes the title.
        send("type", "message_notify", "alert_category", "TYPE_IN_APP", "route_name", "News", "alert_message", "Hi");
        assertEquals("News", title(posted(APP_TAG)));

        send("type", "message_cancel", "alert_category", "TYPE_IN_APP");
        assertNull(posted(APP_TAG));
        // A notify without alert_message posts nothing.
        send("type", "message_notify", "alert_category", "TYPE_IN_APP", "route_name", "News");
        assertEquals(0, notifications.size());
    }

    /** Sets the zone the app reads the hour in so that it is now that hour there. */
    private static void setHourNow(int hour) {
        // The offset is the wanted hour minus the current UTC hour; asking for 3 at 22 UTC gives
        // -19 hours, and 22 - 19 = 3.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "test"));
    }

    /** From Android O on the support library leaves the sound to the channel: the quiet hours show on older ones. */
    @Test
    public void quietHoursLeaveTheSoundOut() {
        // N_MR1 is below O, so the sound is set on the notification itself and can be read back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        AppPreferences.getInstance().setNotificationSound(app, sound);

        // 3 o'clock falls in quiet hours while the business-hours setting is on, so no sound is
        // set.
        setHourNow(3);
        send("type", "message_notify", "alert_category", "TYPE_IN_APP", "alert_message", "Night");
        assertNull(posted(APP_TAG).sound);
        // With that setting off, the same hour keeps the sound.
        setPreference("preferences_businesshours_enabled", false);
        send("type", "message_notify", "alert_category", "TYPE_IN_APP", "alert_message", "Night");
        assertEquals(sound, posted(APP_TAG).sound);

        setPreference("preferences_businesshours_enabled", true);
        // Noon, with the setting back on, lies outside quiet hours, so the sound stays.
        setHourNow(12);
        send("type", "message_notify", "alert_category", "TYPE_IN_APP", "alert_message", "Noon");
        assertEquals(sound, posted(APP_TAG).sound);
    }
}

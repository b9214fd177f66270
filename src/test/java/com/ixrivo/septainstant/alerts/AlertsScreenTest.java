/*
 * Robolectric tests for AlertsActivity and the notification channels, run against TransitServer.
 * The helpers read what the screen shows: the group names of the expandable list, the chooser
 * dialog opened by the add button, which chooser rows are checked, and the route ids TransitServer
 * recorded for this FirebaseInstanceId. The tests cover a failed fetch from an empty store
 * followed by adding and removing routes, a push message opening its route, and the channels
 * created at app start.
 */
package com.ixrivo.septainstant.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.alert.data.AlertDatabaseHelper;
import app.alerts.AppPreferences;
import app.alerts.repo.AlertRepository;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.TestSupport;
import com.ixrivo.septainstant.alerts.activity.AlertsActivity;
import com.ixrivo.septainstant.alerts.model.Alert;
import com.ixrivo.septainstant.main.service.SeptaFirebaseMessagingService;
import com.ixrivo.septainstant.standin.TransitServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The alerts screen; the notification channels its subscriptions (and the app start) create. */
@RunWith(RobolectricTestRunner.class)
public class AlertsScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to look up channels and groups, and through its shadow to count and read posted
     * notifications.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        // The app start registers and subscribes too: let it finish first.
        TestSupport.waitFor(() -> AppPreferences.getInstance().getLastVersionCode(app) == 100);
    }

    /**
     * Names are read through the adapter rather than the views, so every group counts whether or
     * not it was drawn.
     */
    private static List<String> groupNames(AlertsActivity activity) {
        ExpandableListView list = activity.findViewById(R.id.alerts_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            names.add(((Alert) list.getExpandableListAdapter().getGroup(i)).getRouteName());
        }
        return names;
    }

    private static AlertDialog chooser(AlertsActivity activity) throws Exception {
        // Reset first so that getLatestAlertDialog can only return a dialog opened by this click.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.alerts_add_fab).performClick();
        // The dialog may appear only after a background load, so the wait covers both the dialog
        // and its list view.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> ticked(ListView items) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            items.getAdapter().getView(i, null, items); // ticks the list's item as the dialog's adapter does
            if (items.isItemChecked(i)) names.add(items.getItemAtPosition(i).toString());
        }
        return names;
    }

    private static void tick(AlertDialog dialog, String name) {
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Every row whose label matches is clicked, so a name listed twice would be toggled
            // twice.
            if (items.getItemAtPosition(i).toString().equals(name)) shadowOf(dialog).clickOnItem(i);
        }
    }

    private static List<String> subscribed() {
        // Keyed by instance id. null means this device never sent a subscription, which differs
        // from the empty list left after removing every route.
        List<String> routes = TransitServer.SUBSCRIPTIONS.get(FirebaseInstanceId.getInstance().getId());
        // Copied into a new list, so the caller compares a snapshot rather than the server's live
        // list.
        return routes == null ? null : new ArrayList<>(routes);
    }

    @Test
    public void addRemoveAndFailedLoad() throws Exception {
        // None stored yet (not even the network alert), so the add button fetches; first with the server down.
        new AlertDatabaseHelper(app).getWritableDatabase().delete("alerts", null, null);
        // Stopped before the activity starts, so the fetch behind the add button fails.
        TransitServer.stop();
        AlertsActivity activity = Robolectric.buildActivity(AlertsActivity.class, new Intent(app, AlertsActivity.class)).setup().get();
        // The add-routes prompt in the empty indicator shows that the activity found no stored
        // alerts.
        TestSupport.waitFor(() -> app.getString(R.string.alerts_add_routes_text)
                .equals(((TextView) activity.findViewById(R.id.alerts_empty_list_indicator)).getText().toString()));
        activity.findViewById(R.id.alerts_add_fab).performClick();
        // snackbar_text exists only once a Snackbar is shown, so finding it marks the failed load.
        TestSupport.waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.alerts_bad_connection_text),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // Restarted on the same port so the next click can fetch.
        TransitServer.start(8765);

        AlertDialog dialog = chooser(activity);
        ListView items = dialog.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) names.add(items.getItemAtPosition(i).toString());
        // Eleven entries in descending transport type: the network alert, NHSL (5), BSL (4), the
        // buses (3), the rail lines (2), MFL (1), then the trolleys (0).
        assertEquals(Arrays.asList("All network", "Norristown High Speed Line", "Broad Street Line", "Bus 9", "Bus 21",
                "Bus 42", "Lansdale/Doylestown Line", "Warminster Line", "Market-Frankford Line", "Trolley 15",
                "Trolley 101"), names);
        // The stored alerts were deleted, so no row starts ticked.
        assertEquals(Arrays.asList(), ticked(items));
        tick(dialog, "Market-Frankford Line");
        tick(dialog, "Bus 42");
        // Confirming sends the ticked routes. The wait needs both the server's record and the two
        // list groups.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> Arrays.asList("bus_route_42", "rr_route_mfl").equals(subscribed())
                && groupNames(activity).size() == 2);
        assertEquals(Arrays.asList("Bus 42", "Market-Frankford Line"), groupNames(activity));
        // The token stored for this instance id must equal the current FirebaseInstanceId token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), TransitServer.TOKENS.get(FirebaseInstanceId.getInstance().getId()));
        assertEquals(View.GONE, activity.findViewById(R.id.alerts_empty_list_indicator).getVisibility());

        // A channel per subscribed route and category group.
        for (String route : new String[] {"bus_route_42", "rr_route_mfl"}) {
            for (String group : new String[] {"TYPE_INFORMATION", "TYPE_DISRUPTION", "TYPE_DETOUR"}) {
                // Channel ids join category and route id with a hyphen, for example
                // "TYPE_DETOUR-bus_route_42". Each channel belongs to the group whose id is its
                // category.
                NotificationChannel channel = notifications.getNotificationChannel(group + "-" + route);
                assertNotNull(group + "-" + route, channel);
                assertEquals(group, channel.getGroup());
            }
        }
        assertEquals("Bus 42", notifications.getNotificationChannel("TYPE_DETOUR-bus_route_42").getName().toString());
        // Bus 9 was never subscribed, so none of its channels exist.
        assertNull(notifications.getNotificationChannel("TYPE_DETOUR-bus_route_9"));

        // Remove: the first row's button asks, Remove unsubscribes it.
        ExpandableListView list = activity.findViewById(R.id.alerts_list);
        // Group 0 is Bus 42. Its row is built directly from the adapter so its buttons can be
        // reached.
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.alert_current_indicator).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.alert_advisory_indicator).getVisibility());
        ShadowAlertDialog.reset();
        // The remove button opens a confirmation whose title formats the route name into
        // alerts_remove_alert_title.
        row.findViewById(R.id.remove_alert_button).performClick();
        AlertDialog remove = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(app.getString(R.string.alerts_remove_alert_title), "Bus 42"),
                shadowOf(remove).getTitle().toString());
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> Arrays.asList("rr_route_mfl").equals(subscribed())
                && groupNames(activity).size() == 1);
        assertEquals(Arrays.asList("Market-Frankford Line"), groupNames(activity));

        // The chooser now comes from the stored alerts, the subscribed one ticked.
        AlertDialog choose = chooser(activity);
        // Only MFL is ticked: the chooser now reads storage, where Bus 42 is no longer subscribed.
        assertEquals(Arrays.asList("Market-Frankford Line"), ticked(choose.getListView()));
        // Dismissed without confirming, so the subscriptions stay as they are.
        choose.dismiss();

        // Removing the last one empties the list and brings the prompt back.
        ShadowAlertDialog.reset();
        list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.remove_alert_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for an empty list, not null: the server keeps this device's entry after its last
        // route is removed.
        TestSupport.waitFor(() -> Arrays.asList().equals(subscribed()) && groupNames(activity).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alerts_empty_list_indicator).getVisibility());
    }

    @Test
    public void notificationOpensItsRouteExpandedAndIsCancelled() throws Exception {
        // Fetches the alerts and marks bus_route_21 subscribed, keeping every other alert's flag,
        // then stores the list.
        List<Alert> alerts = new AlertRepository().fetchAlerts(app).blockingFirst();
        for (Alert alert : alerts) alert.setSubscribed(alert.getRouteId().equals("bus_route_21") ? 1 : alert.getSubscribed());
        new AlertRepository().saveAlerts(app, alerts).blockingFirst();
        // The push posts the notification; its tap intent opens the screen.
        Robolectric.setupService(SeptaFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("type", "message_notify").addData("route_id", "bus_route_21").addData("route_name", "Bus 21")
                .addData("alert_category", "TYPE_DETOUR").addData("alert_message", "Detour").build());
        // Exactly one notification must be posted for the message.
        TestSupport.waitFor(() -> shadowOf(notifications).size() == 1);
        // The notification's content intent is unwrapped to the Intent it would start, so the
        // activity is built as a tap would build it.
        Intent intent = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        AlertsActivity activity = Robolectric.buildActivity(AlertsActivity.class, intent).setup().get();
        ExpandableListView list = activity.findViewById(R.id.alerts_list);
        // Two groups are expected: the network alert, subscribed since app start, and
        // bus_route_21.
        TestSupport.waitFor(() -> groupNames(activity).size() == 2);
        assertEquals(Arrays.asList("All network", "Bus 21"), groupNames(activity));
        assertFalse(list.isGroupExpanded(0));
        // Only the route named in the notification is expanded.
        assertTrue(list.isGroupExpanded(1));
        // Opening the screen from the notification cancels it.
        assertEquals(0, shadowOf(notifications).size());

        // The message text is the fetched alert's detour, not the alert_message carried by the
        // push.
        View child = list.getExpandableListAdapter().getChildView(1, 0, true, null, new FrameLayout(app));
        assertEquals("Detour", ((TextView) child.findViewById(R.id.alerts_row_message_header)).getText().toString());
        assertEquals("Westbound buses detour via Market St.",
                ((TextView) child.findViewById(R.id.alerts_row_route_message_text)).getText().toString());
    }

    @Test
    public void appStartCreatesChannelsForTheStoredSubscriptions() throws Exception {
        // Through the app start: the app channel, and the network alert (subscribed from the start) in each group.
        TestSupport.waitFor(() -> notifications.getNotificationChannel("app-general") != null);
        // app-general is the one channel checked outside the route channels, and it must have high
        // importance.
        NotificationChannel general = notifications.getNotificationChannel("app-general");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, general.getImportance());
        for (String group : new String[] {"TYPE_INFORMATION", "TYPE_DISRUPTION", "TYPE_DETOUR"}) {
            assertEquals("All network", notifications.getNotificationChannel(group + "-generic").getName().toString());
        }
        // Four groups in all, one more than the three category names checked above.
        assertEquals(4, notifications.getNotificationChannelGroups().size());
    }
}

/*
 * Drives MainActivity under Robolectric, with the local TransitServer and shadowed file-system
 * stats. It checks where each home button and menu item leads, that the alerts pre-load lands in
 * the alert database, and when the low-space dialog appears. Every test fakes the free space
 * through freeMegabytes before building the activity, because setup is when the activity runs. The
 * click helper taps a view, drains the main looper and pops the next started intent.
 */
package com.ixrivo.septainstant.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import app.alert.data.AlertDatabaseHelper;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.TestSupport;
import com.ixrivo.septainstant.alerts.activity.AlertsActivity;
import com.ixrivo.septainstant.busroutes.activity.RouteListActivity;
import com.ixrivo.septainstant.main.activities.MainActivity;
import com.ixrivo.septainstant.preferences.activity.SettingsActivity;
import com.ixrivo.septainstant.quavevio.activity.RailTimesActivity;
import com.ixrivo.septainstant.standin.TransitServer;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The home screen's buttons, the low-space dialog, the alerts pre-load and the menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
    }

    /**
     * Reports the same free space for both the data and the download-cache directory, so whichever
     * one the activity checks sees it. With Robolectric's 4096-byte StatFs block, 256 blocks make
     * one megabyte, so 500 becomes 128000 free and available blocks out of 1000000.
     */
    private static void freeMegabytes(int megabytes) {
        for (String path : new String[] {Environment.getDataDirectory().getPath(),
                Environment.getDownloadCacheDirectory().getPath()}) {
            ShadowStatFs.registerStats(path, 1000000, 256 * megabytes, 256 * megabytes);
        }
    }

    private static Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs any click handling posted to the main looper before the started intent is read;
        // otherwise the intent may not have been started yet and the call returns null.
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the intent, so each click's intent is read once and in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void buttonsOpenTheirScreensAndAlertsArePreloaded() throws Exception {
        // 500 megabytes keeps the free space well clear of the warning, which the final assertNull
        // relies on.
        freeMegabytes(500);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The subway button's typeface is the reference; the loop then demands the very same
        // instance on the other four buttons, not just an equal one.
        Typeface pictogram = ((Button) activity.findViewById(R.id.subway_button)).getTypeface();
        assertNotEquals(Typeface.DEFAULT, pictogram);
        for (int id : new int[] {R.id.bus_button, R.id.rail_button, R.id.trolley_button, R.id.alert_button}) {
            assertSame(pictogram, ((Button) activity.findViewById(id)).getTypeface());
        }

        // Pairs each route button with the transport_type extra it must send: subway 1, trolley 0,
        // bus 3.
        int[][] routeButtons = {{R.id.subway_button, 1}, {R.id.trolley_button, 0}, {R.id.bus_button, 3}};
        for (int[] button : routeButtons) {
            Intent intent = click(activity, button[0]);
            assertEquals(RouteListActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(button[1], intent.getIntExtra("transport_type", -1));
        }
        Intent rail = click(activity, R.id.rail_button);
        assertEquals(RailTimesActivity.class.getName(), rail.getComponent().getClassName());
        // Both stop extras must be present as 0, not missing, which would read as the -1 default.
        assertEquals(0, rail.getIntExtra("departure_stop_id", -1));
        assertEquals(0, rail.getIntExtra("arrival_stop_id", -1));
        assertEquals(AlertsActivity.class.getName(), click(activity, R.id.alert_button).getComponent().getClassName());

        // A fresh helper on the application context reads the alert table; the loop waits until
        // the pre-load has stored exactly one row for bus_route_42.
        AlertDatabaseHelper alerts = new AlertDatabaseHelper(RuntimeEnvironment.getApplication());
        TestSupport.waitFor(() -> {
            try (Cursor c = alerts.getReadableDatabase().rawQuery("SELECT route_id FROM alerts WHERE route_id = ?",
                    new String[] {"bus_route_42"})) {
                return c.getCount() == 1;
            }
        });
        // No dialog at 500 megabytes means the low-space warning stayed hidden.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void offlineStartDropsTheFailedAlertsPreload() throws Exception {
        freeMegabytes(500);
        // A copy-on-write list, because the error handler can be called from an Rx worker thread
        // while the test thread reads the list.
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add); // where an error nobody handles goes (on a device: a crash)
        // With the server down, the alerts request made during setup can only fail.
        TransitServer.stop();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Spins for two seconds, draining the main looper every 20 ms, so a failure delivered
            // late still has time to reach the handler.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // An empty list means the app consumed the failed pre-load itself instead of letting
            // it reach the global handler.
            assertEquals(Collections.emptyList(), unhandled);
        } finally {
            // Resetting the plugins and restarting the server on 8765 in the finally block keeps
            // this test from leaking into others, even when an assertion fails.
            RxJavaPlugins.reset();
            TransitServer.start(8765);
        }
    }

    @Test
    public void lowSpaceShowsTheWarning() throws Exception {
        // 20 megabytes is low enough to raise the warning.
        freeMegabytes(20);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog appears after setup returns, so the test waits for it instead of checking at
        // once.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.low_space_warning_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void menuOpensSettingsAboutAndTheSocialLink() throws Exception {
        freeMegabytes(500);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each clickMenuItem goes straight to the activity's options-menu handling;
        // getNextStartedActivity then pops the intent it started.
        shadowOf(activity).clickMenuItem(R.id.open_preferences_menu);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.love_menu);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.about_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(activity).clickMenuItem(R.id.twitter_menu);
        Intent social = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, social.getAction());
        // Only the view action and a non-null data Uri are checked, not the address itself.
        assertNotNull(social.getData());
    }
}

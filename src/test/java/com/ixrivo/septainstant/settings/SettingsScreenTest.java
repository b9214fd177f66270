/*
 * Robolectric tests for the settings screen and the about screen. The click helper finds a
 * preference's row in the fragment's flattened list by identity, clicks that position and returns
 * the intent the activity started. Tests check the intents behind each entry, store the ringtone
 * picker's result through AppPreferences, and force Build.VERSION.SDK_INT to 25 to run the pre-O
 * notification checkboxes. SDK_INT is static, so every test restores it afterwards.
 */
package com.ixrivo.septainstant.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import app.alerts.AppPreferences;
import app.settings.SettingsFragment;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.about.AboutActivity;
import com.ixrivo.septainstant.preferences.activity.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen and its entries; the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Captured per test instance before any test overwrites the static SDK_INT, so tearDown can
     * put back the real value; without this the forced level would carry into later tests in the
     * same run.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static ActivityController<SettingsActivity> open() {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup();
    }

    private static SettingsFragment fragment(Activity activity) {
        // The fragment is looked up in the activity's content container, as the activity places it
        // there.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the row of the given key in the shown list and returns what the screen started. */
    private static Intent click(Activity activity, String key) {
        PreferenceScreen screen = fragment(activity).getPreferenceScreen();
        ListView list = fragment(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == fragment(activity).findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void entriesOpenTheirTargetsAndThePickedToneIsStored() {
        Activity activity = open().get();
        PreferenceScreen screen = fragment(activity).getPreferenceScreen();
        // Two top-level entries, but the root adapter flattens categories and their children into
        // 10 rows.
        assertEquals(2, screen.getPreferenceCount());
        assertEquals(10, screen.getRootAdapter().getCount());

        Intent notifications = click(activity, "preferences_notification_enabled");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(activity.getString(R.string.app_package), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        Intent chooser = click(activity, "preferences_contact_dev");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {activity.getString(R.string.help_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the app name followed by " 1.0".
        assertEquals(activity.getString(R.string.app_name) + " 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Both the review entry and the beta entry open the same store page for the app's package.
        Uri store = Uri.parse("market://details?id=" + activity.getString(R.string.app_package));
        for (String key : new String[] {"preferences_review_app", "preferences_join_beta"}) {
            Intent market = click(activity, key);
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals(store, market.getData());
        }

        // From API 26 the tone entry has no click handler; the picker's result still lands here.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // A cancelled result leaves the sound unset, and an OK result stores the picked URI.
        fragment(activity).onActivityResult(5, Activity.RESULT_CANCELED, null);
        assertNull(AppPreferences.getInstance().getNotificationSound(activity));
        fragment(activity).onActivityResult(5, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, AppPreferences.getInstance().getNotificationSound(activity));
    }

    /** The pre-O branch (SDK_INT set to 25): options follow the master box, also after a stop and restart. */
    @Test
    public void beforeChannelsTheOptionsFollowTheMasterBoxAcrossARestart() {
        // Set before the activity is built so the fragment takes its pre-O branch; the stop and
        // restart check that the checkbox state survives.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        ActivityController<SettingsActivity> controller = open();
        controller.pause().stop().restart().start().resume();
        Activity activity = controller.get();
        SettingsFragment fragment = fragment(activity);
        CheckBoxPreference master = (CheckBoxPreference) fragment.findPreference("preferences_notification_enabled");
        CheckBoxPreference alerts = (CheckBoxPreference) fragment.findPreference("preferences_notification_alerts_enabled");
        CheckBoxPreference app = (CheckBoxPreference) fragment.findPreference("preferences_notification_app_enabled");

        // Unchecking the master box disables the sub-options, and rechecking it checks and enables
        // both.
        click(activity, "preferences_notification_enabled");
        assertFalse(master.isChecked());
        assertFalse(alerts.isEnabled());
        click(activity, "preferences_notification_enabled");
        assertTrue(master.isChecked() && alerts.isChecked() && app.isChecked() && alerts.isEnabled());
        click(activity, "preferences_notification_alerts_enabled");
        click(activity, "preferences_notification_app_enabled");
        // Unchecking both sub-options clears the master box and disables them.
        assertFalse(master.isChecked());
        assertFalse(app.isEnabled());

        // Before O, the tone entry starts the system ringtone picker.
        Intent picker = click(activity, "preferences_notification_sound");
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/9");
        tearDown(); // Robolectric picks its own calls by the SDK level
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, AppPreferences.getInstance().getNotificationSound(activity));
    }

    @Test
    public void aboutShowsItsTextInItsFontUnderItsTitle() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)).setup().get();
        // The title comes from a string resource and is shown on the support action bar.
        assertEquals(activity.getString(R.string.about_activity_title), activity.getSupportActionBar().getTitle());
        TextView text = activity.findViewById(R.id.about_text);
        assertEquals(activity.getString(R.string.about_body), text.getText().toString());
        assertNotEquals(Typeface.DEFAULT, text.getTypeface());
        // The text uses Roboto-Regular from the app's assets rather than the default typeface.
        assertEquals(Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf"), text.getTypeface());
    }
}

/*
 * Stores and reads a few app settings in one private SharedPreferences file whose name comes from
 * a string resource: the last seen version code, a notification sound URI kept as its string form,
 * and the time the app registered with the server. Registration counts as valid only while the
 * stored time is later than exactly one week before now. Each method does nothing and returns its
 * default (0, null or false) when the context is null. The single instance is created lazily and
 * holds no state of its own.
 */
package app.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixrivo.septainstant.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppPreferences {
    private static AppPreferences instance = null;

    private AppPreferences() {}

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    /**
     * Returns 0 both for a null context and when no version code has been stored yet.
     */
    public int getLastVersionCode(Context context) {
        int returnInt = 0;
        if (context != null) {
            final SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
            returnInt = preferences.getInt("last_app_version_code", 0);
        }
        return returnInt;
    }

    public void setLastVersionCode(Context context, int version) {
        if (context != null) {
            final SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("last_app_version_code", version);
            // apply makes the value visible to later reads at once and writes it to disk in the
            // background.
            editor.apply();
        }
    }

    public void setNotificationSound(Context context, Uri value) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
            // A null URI leaves any stored sound unchanged, so this method cannot clear the
            // setting.
            if (value != null) {
                preferences.edit().putString("preferences_notification_sound", value.toString()).apply();
            }
        }
    }

    public void setRegisteredWithServer(Context context, boolean didRegister) {
        if (context != null) {
            Calendar calendar = Calendar.getInstance(Locale.US);
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            if (didRegister) {
                // Only the epoch milliseconds are stored, so the US locale of the calendar does
                // not affect the saved value.
                editor.putLong("registered_with_server_time", calendar.getTimeInMillis());
            } else {
                // With the key removed, isRegistrationValid reads the default 0, the 1970 epoch,
                // which falls before the one-week cutoff.
                editor.remove("registered_with_server_time");
            }
            editor.apply();
        }
    }

    public Uri getNotificationSound(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
            String uriString = preferences.getString("preferences_notification_sound", null);
            if (uriString != null) {
                // Uri.parse reverses the toString used when saving.
                return Uri.parse(uriString);
            }
        }
        return null;
    }

    public boolean isRegistrationValid(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
            long registrationTime = preferences.getLong("registered_with_server_time", 0);
            Calendar minimumCalendar = Calendar.getInstance(Locale.US);
            // Subtracting one week gives the cutoff. For example, if now is the 10th at noon, the
            // cutoff is the 3rd at noon. A registration on the 3rd at 13:00 is valid, but one at
            // 11:00 is not. A time equal to the cutoff is not "after" it, so it also fails.
            minimumCalendar.add(Calendar.WEEK_OF_YEAR, -1);
            Calendar registeredCalendar = Calendar.getInstance(Locale.US);
            registeredCalendar.setTime(new Date(registrationTime));
            return registeredCalendar.after(minimumCalendar);
        }
        return false;
    }
}

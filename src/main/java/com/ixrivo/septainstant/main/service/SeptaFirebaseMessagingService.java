/*
 * Receives FCM data messages and turns them into Android notifications, cancellations or
 * subscription refreshes. onMessageReceived reads the "type" and "alert_category" entries and
 * routes to cancelNotification, showAppNotification, showAlertNotification or
 * refreshSubscriptions. Both show methods build a notification and hand it to
 * dispatchNotification. Each notification is keyed by a tag string, and posting and cancelling
 * both use that tag plus its hashCode as the id, so the cancel path must rebuild exactly the tag
 * the show path used. Subscription work (register device, read stored route ids, subscribe those
 * routes) runs in that order on the io scheduler, from a server request or from onNewToken.
 */
package com.ixrivo.septainstant.main.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;

import app.alert.data.AlertUtils;
import app.alert.type.AlertType;
import app.alerts.AppPreferences;
import app.alerts.repo.AlertRepository;
import app.favourites.storage.AlertRegistrar;
import app.main.BooleanResultObserver;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.alerts.activity.AlertsActivity;
import com.ixrivo.septainstant.preferences.activity.SettingsActivity;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A Service for FCM push notifications.
 */
public class SeptaFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Chooses the notification sound, applying the business-hours preference (on by default). When
     * it is on, hours 20 through 5 give a null sound. Any other case reads the user's chosen sound
     * from AppPreferences.
     */
    private Uri getSoundUri(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        final Calendar businessHoursCalendar = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
        final int hour = businessHoursCalendar.get(Calendar.HOUR_OF_DAY);

        boolean businessHoursEnabled = sharedPreferences.getBoolean("preferences_businesshours_enabled", true);
        // Worked example: at 05:59 the hour is 5 and at 20:00 it is 20, so both return null; at
        // 06:00 (6) and 19:59 (19) the chosen sound is returned.
        if (businessHoursEnabled && (hour < 6 || hour > 19)) {
            return null;
        } else return AppPreferences.getInstance().getNotificationSound(context);
    }

    private void dispatchNotification(Context context, NotificationCompat.Builder notificationBuilder, String tag) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // If the user has blocked this app's notifications, the notification is dropped without
        // any error.
        if (notificationManager.areNotificationsEnabled()) {
            // Using the tag and its hash as the tag/id pair means a later notification with the
            // same tag replaces the earlier one, and cancelNotification can remove it with the
            // same pair.
            notificationManager.notify(tag, tag.hashCode(), notificationBuilder.build());
        }
    }

    /**
     * Shows a general in-app message. It needs both the master notification preference and the
     * app-notification preference, each true by default.
     */
    private void showAppNotification(Context context, String title, String message) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean notificationsEnabled = sharedPreferences.getBoolean("preferences_notification_enabled", true);
        final boolean appNotificationsEnabled = sharedPreferences.getBoolean("preferences_notification_app_enabled", true);

        if (notificationsEnabled && appNotificationsEnabled) {
            String notificationGroup = context.getString(R.string.notification_group_app_id);
            // The tag is the app group id, a dash and the general channel id, so every app message
            // shares one tag. The cancel branch of onMessageReceived rebuilds this same string.
            String notificationTag = notificationGroup
                    + "-" + context.getString(R.string.notification_channel_app_general_id);

            NotificationCompat.BigTextStyle bigNotificationStyle = new NotificationCompat.BigTextStyle();
            bigNotificationStyle.bigText(message);
            bigNotificationStyle.setSummaryText(title);
            bigNotificationStyle.setBigContentTitle(title);

            Intent notificationIntent = new Intent(this, AlertsActivity.class);
            notificationIntent.putExtra("EXTRA_ROUTE_ID", notificationTag);
            notificationIntent.putExtra("EXTRA_ROUTE_CATEGORY", AlertType.TYPE_IN_APP.name());
            // The fixed request code 995 with FLAG_UPDATE_CURRENT means each new app notification
            // updates the extras of the same content PendingIntent.
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 995, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent settingsIntent;
            // From Android O onward this opens the system notification settings for the app
            // package. Older versions open the in-app SettingsActivity with the route extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getString(R.string.app_package));
            } else {
                settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.putExtra("EXTRA_ROUTE_ID", context.getString(R.string.notification_channel_app_general_id));
                settingsIntent.putExtra("EXTRA_ROUTE_CATEGORY", AlertType.TYPE_IN_APP.name());
            }

            // It shares no request code with the content intent, and the two intents also differ
            // in target, so they stay separate PendingIntents.
            PendingIntent settingsPendingIntent = PendingIntent.getActivity(this, notificationTag.hashCode(), settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationTag);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            notificationBuilder.setChannelId(notificationTag);
            notificationBuilder.setGroup(notificationGroup);
            notificationBuilder.setColor(context.getResources().getColor(R.color.commute_pink));
            notificationBuilder.setSmallIcon(R.drawable.notification_alert_route);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentIntent(notificationPendingIntent);
            // The sound follows getSoundUri, so the business-hours silence applies here too.
            notificationBuilder.setSound(getSoundUri(context));
            notificationBuilder.setContentText(message);
            notificationBuilder.addAction(R.drawable.notifications_none, getString(R.string.notification_action_settings_title)
                    , settingsPendingIntent);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setStyle(bigNotificationStyle);

            dispatchNotification(context, notificationBuilder, notificationTag);
        }
    }

    /**
     * Shows a route alert. Its caller has already checked that routeId, routeName and message are
     * non-empty. The same two preferences gate it as in showAppNotification, using the alerts flag
     * instead of the app flag.
     */
    private void showAlertNotification(Context context, String routeId, String routeName, String message, AlertType alertType) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean notificationsEnabled = sharedPreferences.getBoolean("preferences_notification_enabled", true);
        final boolean alertNotificationsEnabled = sharedPreferences.getBoolean("preferences_notification_alerts_enabled", true);

        if (notificationsEnabled && alertNotificationsEnabled) {
            String notificationGroup = alertType.name();
            // Example: TYPE_DETOUR on route "42" gives group "TYPE_DETOUR" and tag
            // "TYPE_DETOUR-42". Alerts therefore group by type, and a new alert for the same type
            // and route replaces the old one.
            String notificationTag = notificationGroup + "-" + routeId;

            // The message arrives as HTML. fromHtml drops the markup, so both the collapsed text
            // and the expanded text show plain text.
            String bigText = Html.fromHtml(message).toString();
            // This default title stays for any alert type not matched by the switch below.
            String title = String.format(context.getString(R.string.notification_default_alert_title_text), routeName);

            switch (alertType) {
                case TYPE_INFORMATION: {
                    title = String.format(context.getString(R.string.notification_advisory_alert_title_text), routeName);
                    break;
                }
                case TYPE_DISRUPTION: {
                    title = String.format(context.getString(R.string.notification_current_alert_title_text), routeName);
                    break;
                }
                case TYPE_DETOUR: {
                    title = String.format(context.getString(R.string.notification_detour_alert_title_text), routeName);
                    break;
                }
            }

            Intent notificationIntent = new Intent(this, AlertsActivity.class);
            notificationIntent.putExtra("EXTRA_ROUTE_ID", routeId);
            notificationIntent.putExtra("EXTRA_ROUTE_CATEGORY", alertType.name());
            // The request code comes from the tag, so each type and route keeps its own content
            // PendingIntent and its own extras. The settings intent reuses this code, but its
            // different target keeps it distinct.
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, notificationTag.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent settingsIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getString(R.string.app_package));
            } else {
                settingsIntent = new Intent(this, SettingsActivity.class);
                settingsIntent.putExtra("EXTRA_ROUTE_ID", routeId);
                settingsIntent.putExtra("EXTRA_ROUTE_CATEGORY", alertType.name());
            }

            PendingIntent settingsPendingIntent = PendingIntent.getActivity(this, notificationTag.hashCode(), settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.BigTextStyle bigNotificationStyle = new NotificationCompat.BigTextStyle();
            bigNotificationStyle.bigText(bigText);
            bigNotificationStyle.setSummaryText(title);
            bigNotificationStyle.setBigContentTitle(title);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationTag);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            notificationBuilder.setChannelId(notificationTag);
            notificationBuilder.setGroup(notificationGroup);
            // AlertUtils supplies a color resource for this route, which gives the notification
            // its accent color.
            notificationBuilder.setColor(context.getResources().getColor(AlertUtils.getRouteColor(routeId)));
            notificationBuilder.setSmallIcon(R.drawable.notification_alert_route);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentIntent(notificationPendingIntent);
            notificationBuilder.setSound(getSoundUri(context));
            notificationBuilder.setContentText(bigText);
            notificationBuilder.addAction(R.drawable.notifications_none, getString(R.string.notification_action_settings_title)
                    , settingsPendingIntent);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setStyle(bigNotificationStyle);

            dispatchNotification(context, notificationBuilder, notificationTag);
        }
    }

    /**
     * Keys read from the FCM data map; code holds the literal key string.
     */
    private enum AlertKey {
        KEY_ALERT_ROUTE_ID("route_id"),
        KEY_ALERT_ROUTE_NAME("route_name"),
        KEY_ALERT_CATEGORY("alert_category"),
        KEY_ALERT_MESSAGE("alert_message");

        private String code;

        AlertKey(String code) {
            this.code = code;
        }
    }

    /**
     * Accepted values of the "type" entry in the FCM data map; code holds the literal value.
     */
    private enum MessageType {
        TYPE_MESSAGE_NOTIFY("message_notify"),
        TYPE_MESSAGE_CANCEL("message_cancel"),
        TYPE_REGISTRATION_COMPLETE("registered_on_network"),
        TYPE_RESEND_SUBSCRIPTIONS("resend_subscriptions");

        private String code;

        MessageType(String code) {
            this.code = code;
        }
    }

    /**
     * Re-registers the device with the server and re-subscribes all stored routes. The single
     * result goes to a BooleanResultObserver.
     */
    private void refreshSubscriptions() {
        final SeptaFirebaseMessagingService service = this;
        AlertRegistrar alertRegistrar = new AlertRegistrar();
        // flatMap chains the steps. Route ids are read only after registration emits, and
        // subscribeRoutes runs only once those ids arrive. The whole chain runs on io and delivers
        // on the main thread.
        alertRegistrar.registerDevice(service)
                .flatMap(new Function<Boolean, ObservableSource<List<String>>>() {
                    @Override
                    public ObservableSource<List<String>> apply(Boolean aBoolean) throws Exception {
                        return new AlertRepository().getRouteIds(service);
                    }
                })
                .flatMap(new Function<List<String>, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(List<String> subscriptionList) {
                        AlertRegistrar alertRegistrar = new AlertRegistrar();
                        return alertRegistrar.subscribeRoutes(service, subscriptionList);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new BooleanResultObserver());
    }

    /**
     * A null or empty tag is ignored. Otherwise the cancel uses the same tag and hash that
     * dispatchNotification posted with, and does nothing if no such notification is showing.
     */
    private void cancelNotification(String notificationTag) {
        if (!(org.apache.commons.lang3.StringUtils.isEmpty(notificationTag))) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
            notificationManagerCompat.cancel(notificationTag, notificationTag.hashCode());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        final Map<String, String> messageData = remoteMessage.getData();
        final String type = messageData.get("type");
        // A message without a "type" entry is ignored.
        if (!messageData.containsKey("type") || type == null) return;

        // The category stays TYPE_INFORMATION when alert_category is missing or matches no enum
        // name.
        AlertType alertType = AlertType.TYPE_INFORMATION;

        if (messageData.containsKey(AlertKey.KEY_ALERT_CATEGORY.code)) {
            for (AlertType alertTypeCheck : AlertType.values()) {
                // The match is exact and case-sensitive against the enum names, so "type_detour"
                // would not match and stays TYPE_INFORMATION.
                if (alertTypeCheck.name().equals(messageData.get(AlertKey.KEY_ALERT_CATEGORY.code))) {
                    alertType = alertTypeCheck;
                    break;
                }
            }
        }

        // Cancel is checked before the category branches, so a cancel message with category
        // TYPE_IN_APP removes the app notification instead of showing one.
        if (type.equals(MessageType.TYPE_MESSAGE_CANCEL.code)) {
            String routeId = messageData.get(AlertKey.KEY_ALERT_ROUTE_ID.code);

            // Rebuilds the tag each show method uses: type name plus route id for alerts, or the
            // shared group and channel string for in-app messages.
            String notificationTag = (!alertType.equals(AlertType.TYPE_IN_APP))
                    ? alertType.name() + "-" + routeId
                    : getString(R.string.notification_group_app_id)
                    + "-" + getString(R.string.notification_channel_app_general_id);
            cancelNotification(notificationTag);
        } else if (AlertType.TYPE_IN_APP.equals(alertType)) {
            // Any type other than cancel reaches here when the category is TYPE_IN_APP; for
            // example, "message_notify" with TYPE_IN_APP shows an app notification. The route_name
            // entry is used as the title.
            String title = messageData.get(AlertKey.KEY_ALERT_ROUTE_NAME.code);
            String message = messageData.get(AlertKey.KEY_ALERT_MESSAGE.code);

            // A blank title falls back to the default string. An empty message shows nothing.
            if (org.apache.commons.lang3.StringUtils.isBlank(title)) {
                title = getString(R.string.notification_title_app_general);
            }
            if (!org.apache.commons.lang3.StringUtils.isEmpty(message)) {
                showAppNotification(this, title, message);
            }
        } else if (type.equals(MessageType.TYPE_MESSAGE_NOTIFY.code)) {
            final String routeId = messageData.get(AlertKey.KEY_ALERT_ROUTE_ID.code);
            final String routeName = messageData.get(AlertKey.KEY_ALERT_ROUTE_NAME.code);
            final String alertMessage = messageData.get(AlertKey.KEY_ALERT_MESSAGE.code);
            final AlertType category = alertType;
            final Context context = this;

            // Any of the three entries being empty drops the message.
            if (!org.apache.commons.lang3.StringUtils.isEmpty(routeId)
                    && !org.apache.commons.lang3.StringUtils.isEmpty(routeName)
                    && !org.apache.commons.lang3.StringUtils.isEmpty(alertMessage)) {

                AlertRepository alertRepository = new AlertRepository();
                // Reads the stored route ids on io and handles the result on the main thread.
                // Errors are swallowed and nothing is shown.
                alertRepository.getRouteIds(this).subscribeOn(Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.observers.DisposableObserver<List<String>>() {
                            @Override
                            public void onNext(List<String> subscriptions) {
                                // Only routes in the stored list produce a notification. An
                                // unknown route triggers a resubscribe instead, and this message
                                // is not shown.
                                if (subscriptions.contains(routeId)) {
                                    showAlertNotification(context, routeId, routeName, alertMessage, category);
                                } else {
                                    refreshSubscriptions();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Failures are ignored.
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        } else if (type.equals(MessageType.TYPE_REGISTRATION_COMPLETE.code)) {
            // Marks the device as registered before subscribing the stored routes.
            AppPreferences.getInstance().setRegisteredWithServer(this, true);
            refreshSubscriptions();
        } else if (type.equals(MessageType.TYPE_RESEND_SUBSCRIPTIONS.code)) {
            // The server asked for the subscriptions again; nothing is shown.
            refreshSubscriptions();
        }
    }

    /**
     * Runs when FCM issues a new token. It registers that token and then resubscribes all stored
     * routes, so the server links them to the new token.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        AlertRegistrar alertRegistrar = new AlertRegistrar();
        // subscribeOn affects the whole chain whatever its position, so registration, reading ids
        // and subscribing all run on io.
        alertRegistrar.registerDevice(getApplicationContext(), token)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Boolean, ObservableSource<List<String>>>() {
                    @Override
                    public ObservableSource<List<String>> apply(Boolean completed) throws Exception {
                        AlertRepository alertRepository = new AlertRepository();
                        return alertRepository.getRouteIds(getApplicationContext());
                    }
                })
                .flatMap(new Function<List<String>, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(List<String> subscriptions) throws Exception {
                        AlertRegistrar alertRegistrar = new AlertRegistrar();
                        return alertRegistrar.subscribeRoutes(getApplicationContext(), subscriptions);
                    }
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new BooleanResultObserver());
    }
}

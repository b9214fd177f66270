/*
 * Registers Android notification channels, which exist only from API 26, so both public methods
 * check the SDK level at run time before using channel classes. createChannels makes three groups,
 * one per AlertType, and uses buildChannels to add one channel per route in each group, so every
 * route gets a separate channel for each alert type. createAppChannel makes a single app group
 * holding one general high-importance channel. Both return Observables that do this work when
 * subscribed and emit a Boolean.
 */
package app.alerts.repo;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.alert.type.AlertType;

import com.ixrivo.septainstant.R;
import com.ixrivo.septainstant.alerts.model.Alert;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationChannels {

    /**
     * Builds the cross product of alerts and groups: 3 groups and 2 usable alerts give 6 channels.
     * Each id is the group id, a hyphen and the route id, for example TYPE_DETOUR-12 for route 12.
     * Every channel is named after its route, so channels with the same name differ only by group.
     * Any null argument gives an empty list.
     */
    private List<NotificationChannel> buildChannels(Context context, List<NotificationChannelGroup> groups, List<Alert> alerts) {
        List<NotificationChannel> channels = new ArrayList<>();
        if (context == null || groups == null || alerts == null) {
            return channels;
        }

        for (Alert alert : alerts) {
            // An alert with an empty route id, GTFS id or name gets no channels.
            if (StringUtils.isEmpty(alert.getRouteId())
                    || StringUtils.isEmpty(alert.getRouteGtfsId())
                    || StringUtils.isEmpty(alert.getRouteName())) {
                continue;
            }
            for (NotificationChannelGroup group : groups) {
                // Locale.US keeps the id format independent of the device locale.
                String channelId = String.format(Locale.US, "%1$s-%2$s", group.getId(), alert.getRouteId());
                NotificationChannel channel = new NotificationChannel(channelId, alert.getRouteName(), NotificationManager.IMPORTANCE_DEFAULT);
                channel.setGroup(group.getId());
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * TargetApi only silences lint; the SDK_INT check inside is what keeps older devices away from
     * the channel classes.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public Observable<Boolean> createChannels(final Context context, final List<Alert> alerts) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                boolean successful = false;
                if (alerts != null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    List<NotificationChannelGroup> channelGroups = new ArrayList<>();
                    // Group ids are the AlertType constant names, and buildChannels also puts them
                    // at the front of each channel id.
                    channelGroups.add(new NotificationChannelGroup(AlertType.TYPE_INFORMATION.name(), context.getString(R.string.notification_group_information)));
                    channelGroups.add(new NotificationChannelGroup(AlertType.TYPE_DISRUPTION.name(), context.getString(R.string.notification_group_disruption)));
                    channelGroups.add(new NotificationChannelGroup(AlertType.TYPE_DETOUR.name(), context.getString(R.string.notification_group_detour)));

                    List<NotificationChannel> channels = buildChannels(context, channelGroups, alerts);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Creating a group or channel whose id already exists does not duplicate it
                    // and keeps the user's settings, so this can run again after each refresh.
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannelGroups(channelGroups);
                        notificationManager.createNotificationChannels(channels);
                    }
                    // Reports true even when the NotificationManager was null and nothing was
                    // created; it is false only for a null list or an SDK below 26.
                    successful = true;
                }
                emitter.onNext(successful);
            }
        });
    }

    /**
     * Always emits true, whether or not the SDK level allowed the channel to be created.
     */
    public ObservableSource<Boolean> createAppChannel(final Context context) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && notificationManager != null) {

                    NotificationChannelGroup appChannelGroup = new NotificationChannelGroup(context.getString(R.string.notification_group_app_id),
                            context.getString(R.string.notification_group_app));

                    // The channel id joins the group id and the general channel id resource with a
                    // hyphen, in the same form buildChannels uses.
                    NotificationChannel generalChannel = new NotificationChannel(String.format(Locale.US, "%1$s-%2$s", appChannelGroup.getId(), context.getString(R.string.notification_channel_app_general_id)),
                            context.getString(R.string.notification_channel_app_general),
                            NotificationManager.IMPORTANCE_HIGH);

                    notificationManager.createNotificationChannelGroup(appChannelGroup);
                    notificationManager.createNotificationChannel(generalChannel);
                }
                emitter.onNext(true);
            }
        });
    }
}

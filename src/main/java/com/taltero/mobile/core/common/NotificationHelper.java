/*
 * Registers the app's notification channel groups and channels, and posts its notifications
 * through NotificationCompat builders. Every show method goes through buildNotification, which
 * picks the channel by using the caller's notification id as an index into channelIds; the show
 * methods then post under that same id with NotificationManager.notify.
 * startForegroundNotification instead hands its notification to Service.startForeground under a
 * fixed id. The three tables are linked by string resource ids, so on platforms with channels,
 * notifications land only in channels that createNotificationChannels has registered. Channel
 * creation and the per-channel enabled check run only when SystemUtils.isDarkThemeAllowed returns
 * true.
 */
package com.taltero.mobile.core.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Build;

import com.taltero.mobile.core.lma.ShowImePickerActivity;
import com.taltero.mobile.core.startpage.EnableGuideActivity;
import com.taltero.mobile.core.startpage.StartPageActivity;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.List;

public abstract class NotificationHelper {
    /**
     * Each row is {group id resource, group name resource}; createNotificationChannels resolves
     * both strings and creates one NotificationChannelGroup per row, three in all.
     */
    private static final int[][] groupSpecs = {
        /* group-id */{R.string.notify_group_id_important, /* group-name */R.string.notify_group_name_important},
        {R.string.notify_group_id_notice, R.string.notify_group_name_notice},
        {R.string.notify_group_id_error, R.string.notify_group_name_error},
    };

    /**
     * Each row is {group id, channel id, channel name, importance}. The first three are string
     * resources resolved at creation time, while the fourth is a NotificationManager importance
     * constant stored directly. Every channel id used by channelIds appears here, and every group
     * id here matches a row of groupSpecs.
     */
    private static final int[][] channelSpecs = {
        /* group-id, channel-id, channel-name, importance */
        {R.string.notify_group_id_important, R.string.notify_channel_id_app_warning, R.string.notify_channel_name_app_warning, NotificationManager.IMPORTANCE_DEFAULT},
        {R.string.notify_group_id_notice, R.string.notify_channel_id_app_releasenote, R.string.notify_channel_name_app_releasenote, NotificationManager.IMPORTANCE_LOW,},
        {R.string.notify_group_id_notice, R.string.notify_channel_id_keyword_update, R.string.notify_channel_name_keyword_update, NotificationManager.IMPORTANCE_LOW,},
        {R.string.notify_group_id_notice, R.string.notify_channel_id_new_contents, R.string.notify_channel_name_new_contents, NotificationManager.IMPORTANCE_LOW,},
        {R.string.notify_group_id_notice, R.string.notify_channel_id_new_service_info, R.string.notify_channel_name_new_service_info, NotificationManager.IMPORTANCE_LOW,},
        {R.string.notify_group_id_error, R.string.notify_channel_id_sync_err, R.string.notify_channel_name_sync_err, NotificationManager.IMPORTANCE_DEFAULT,},
        {R.string.notify_group_id_error, R.string.notify_channel_id_feed_err, R.string.notify_channel_name_feed_err, NotificationManager.IMPORTANCE_DEFAULT,},
        {R.string.notify_group_id_error, R.string.notify_channel_id_torvilix_err, R.string.notify_channel_name_torvilix_err, NotificationManager.IMPORTANCE_DEFAULT,},
        {R.string.notify_group_id_error, R.string.notify_channel_id_clouddic_err, R.string.notify_channel_name_clouddic_err, NotificationManager.IMPORTANCE_DEFAULT,},
        {R.string.notify_group_id_important, R.string.notify_channel_id_need_action, R.string.notify_channel_name_need_action, NotificationManager.IMPORTANCE_HIGH,},
        {R.string.notify_group_id_notice, R.string.notify_channel_id_trial_induction, R.string.notify_channel_name_trial_induction, NotificationManager.IMPORTANCE_DEFAULT,},
        {R.string.notify_group_id_important, R.string.notify_channel_id_not_related_purchase, R.string.notify_channel_name_not_related_purchase, NotificationManager.IMPORTANCE_DEFAULT,},
        {R.string.notify_group_id_notice, R.string.notify_channel_id_dic_update, R.string.notify_channel_name_dic_update, NotificationManager.IMPORTANCE_LOW,},
        {R.string.notify_group_id_notice, R.string.notify_channel_id_recommend, R.string.notify_channel_name_recommend, NotificationManager.IMPORTANCE_LOW,},
    };

    // Channel id resource for each notification id (indexed by notification id)
    private static final int[] channelIds = {
        R.string.notify_channel_id_app_warning,
        R.string.notify_channel_id_sync_err,
        R.string.notify_channel_id_new_contents,
        R.string.notify_channel_id_keyword_update,
        R.string.notify_channel_id_feed_err,
        R.string.notify_channel_id_new_contents,
        R.string.notify_channel_id_torvilix_err,
        R.string.notify_channel_id_torvilix_err,
        R.string.notify_channel_id_new_service_info,
        R.string.notify_channel_id_clouddic_err,
        R.string.notify_channel_id_app_releasenote,
        R.string.notify_channel_id_app_warning,
        R.string.notify_channel_id_app_warning,
        R.string.notify_channel_id_need_action,
        R.string.notify_channel_id_trial_induction,
        R.string.notify_channel_id_not_related_purchase,
        R.string.notify_channel_id_dic_update,
        R.string.notify_channel_id_new_contents,
        R.string.notify_channel_id_recommend,
    };

    /**
     * channelId is a string resource id naming a channel, not a notification id. On the gated
     * branch the result is true only when the app's notifications are on overall and that
     * channel's importance is not IMPORTANCE_NONE; the channel must already exist, as registered
     * by createNotificationChannels. Otherwise only the app-wide switch from
     * NotificationManagerCompat is consulted, and channelId is ignored.
     */
    public static boolean areNotificationsEnabledFor(Context context, int channelId) {
        if (SystemUtils.isDarkThemeAllowed()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String channelIdString = context.getString(channelId);

            boolean enabled = notificationManager.areNotificationsEnabled();
            int importance = notificationManager.getNotificationChannel(channelIdString).getImportance();
            if (enabled && importance != NotificationManager.IMPORTANCE_NONE) {
                return true;
            }
            return false;
        } else {
            androidx.core.app.NotificationManagerCompat manager = androidx.core.app.NotificationManagerCompat.from(context);
            return manager.areNotificationsEnabled();
        }
    }

    /**
     * Common base for every notification here: the channel comes from
     * channelIdFor(notificationId), and the builder auto-cancels on tap and stamps the current
     * time. titleTicker is optional and set only when non-null. atok raises priority to 2,
     * NotificationCompat.PRIORITY_MAX, which decides presentation on platforms where priority
     * rather than channel importance applies.
     */
    private static androidx.core.app.NotificationCompat.Builder buildNotification(int notificationId, Context context, String titleTicker, String contentTitle, String contentText, PendingIntent pendingIntent,
                                                               boolean atok) {
        String channelIdString = context.getResources().getString(channelIdFor(notificationId));
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelIdString)
                .setSmallIcon(R.drawable.icon_atok_status)
                .setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());

        if (titleTicker != null) {
            builder.setTicker(titleTicker);
        }

        if (atok) {
            builder.setPriority(2);
        }
        return builder;
    }

    /**
     * Removes the trial_info channel, which channelSpecs never creates, so a device that already
     * has it stops listing it.
     */
    private static void deleteTrialInfoChannel(Context context) {
        String channelIdString = context.getString(R.string.notify_channel_id_trial_info);
        context.getSystemService(NotificationManager.class).deleteNotificationChannel(channelIdString);
    }

    /**
     * The notification id is used directly as an index, so ids 0 through 18 are valid and anything
     * else throws ArrayIndexOutOfBoundsException. For example id 3 selects
     * notify_channel_id_keyword_update, and ids 2, 5 and 17 all share new_contents.
     */
    private static int channelIdFor(int notificationId) {
        return channelIds[notificationId];
    }

    /**
     * Posting again with an id that is already shown replaces that notification instead of adding
     * a second one.
     */
    private static void postNotification(Context context, int id, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }

    /**
     * notificationId only chooses the channel here; the notification itself is always shown under
     * the fixed id 0x0010. The content intent is left null, so the optional action is the only tap
     * target, and that action is added only when actionIntent is non-null. The progress bar is
     * indeterminate, with max and current both 0.
     */
    public static void startForegroundNotification(int notificationId, String titleTicker, String title, String text, Service service, String actionTitle, PendingIntent actionIntent, boolean atok) {
        androidx.core.app.NotificationCompat.Builder builder = buildNotification(notificationId, service, titleTicker, title, text, /*pendingIntent=*/null, atok);
        if (actionIntent != null) {
            builder.addAction(0x0010, actionTitle, actionIntent);
        }

        Notification notification = builder
                .setProgress(/*progressMax=*/0, /*progressCurrent=*/0, /*indeterminate=*/true)
                .build();

        // From API 29, startForeground takes a foreground service type, and data sync is declared
        // here; older platforms use the two-argument form.
        if (Build.VERSION.SDK_INT >= 29) {
            service.startForeground(0x0010, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            service.startForeground(0x0010, notification);
        }
    }

    /**
     * FLAG_CANCEL_CURRENT cancels an earlier PendingIntent matching this intent and replaces it
     * with one carrying the new extras. FLAG_IMMUTABLE satisfies the mutability flag that
     * platforms from API 31 require. No ticker is set and atok is false.
     */
    public static void showIntentNotification(int notificationId, String title, String text, Context context, Intent intent) {
        showActivityNotification(notificationId, /*titleTicker=*/null, title, text, context, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE, false);
    }

    /**
     * NEW_TASK is needed because a notification launches the activity from outside any activity
     * task, and CLEAR_TOP brings an existing instance forward and finishes the activities above
     * it.
     */
    public static void showClassNotification(int notificationId, String title, String text, Context context, Class clss) {
        Intent intent = new Intent(context, clss);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        showIntentNotification(notificationId, title, text, context, intent);
    }

    public static void showPendingNotification(int notificationId, String titleTicker, String title, String text, Context context, PendingIntent pendingIntent, boolean atok) {
        Notification notification = buildNotification(notificationId, context, titleTicker, title, text, pendingIntent, atok).build();
        postNotification(context, notificationId, notification);
    }

    /**
     * Request code 0 is used on every call, so intents that compare equal under
     * Intent.filterEquals share one PendingIntent, and flags decide whether it is replaced or
     * updated.
     */
    public static void showActivityNotification(int notificationId, String titleTicker, String title, String text, Context context, Intent intent, int flags, boolean atok) {
        showPendingNotification(notificationId, titleTicker, title, text, context, PendingIntent.getActivity(context, 0, intent, flags), atok);
    }

    /**
     * The BigTextStyle constructor attaches the style to builder, and bigStyle.build() returns the
     * builder's notification with the style applied. The same text shows collapsed and expanded.
     */
    public static void showExpandableNotification(int notificationId, String titleTicker, String title, String text, Context context, PendingIntent pendingIntent, boolean atok) {
        androidx.core.app.NotificationCompat.Builder builder = buildNotification(notificationId, context, titleTicker, title, text, pendingIntent, atok);
        androidx.core.app.NotificationCompat.BigTextStyle bigStyle = new androidx.core.app.NotificationCompat.BigTextStyle(/*builder=*/builder);
        bigStyle.bigText(text);
        Notification notification = bigStyle.build();
        postNotification(context, notificationId, notification);
    }

    /**
     * Works like showExpandableNotification, except that the PendingIntent is made here from
     * intent and flags with request code 0.
     */
    public static void showExpandableActivityNotification(int notificationId, String titleTicker, String title, String text, Context context, Intent intent, int flags, boolean atok) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        androidx.core.app.NotificationCompat.Builder builder = buildNotification(notificationId, context, titleTicker, title, text, pendingIntent, atok);
        androidx.core.app.NotificationCompat.BigTextStyle bigStyle = new androidx.core.app.NotificationCompat.BigTextStyle(/*builder=*/builder);
        bigStyle.bigText(text);
        Notification notification = bigStyle.build();
        postNotification(context, notificationId, notification);
    }

    /**
     * The notification has no content intent, only two actions. One opens StartPageActivity with
     * route set to notification, and the other opens ShowImePickerActivity. Both PendingIntents
     * use request code 0, but their intents target different activities, so neither replaces the
     * other.
     */
    public static void showStartPageNotification(int notificationId, String titleTicker, String title, String text, Context context, boolean atok) {
        Intent startPageIntent = StartPageActivity.createIntent(context, notificationId);
        startPageIntent.putExtra("route", "notification");
        final int intentFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent startPageAction = PendingIntent.getActivity(context, 0, startPageIntent, intentFlags);
        androidx.core.app.NotificationCompat.Builder builder = buildNotification(notificationId, context, titleTicker, title, text, /*pendingIntent=*/null, atok);
        builder.addAction(R.drawable.icon_atok_status, context.getString(R.string.transit_to_enable_guide), startPageAction);

        PendingIntent showImePickerAction = PendingIntent.getActivity(context, 0, ShowImePickerActivity.createIntent(context, notificationId), intentFlags);
        builder.addAction(R.drawable.icon_atok_status, context.getString(R.string.change_to_other_keyboards), showImePickerAction);

        Notification notification = builder
                .build();
        postNotification(context, notificationId, notification);
    }

    /**
     * Mirrors showStartPageNotification, except that the first action opens the intent from
     * EnableGuideActivity.createStartIntent.
     */
    public static void showEnableGuideNotification(int notificationId, String titleTicker, String title, String text, Context context, boolean atok) {
        Intent enableIntent = EnableGuideActivity.createStartIntent(context, notificationId);
        enableIntent.putExtra("route", "notification");
        final int intentFlags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent enableAction = PendingIntent.getActivity(context, 0, enableIntent, intentFlags);
        androidx.core.app.NotificationCompat.Builder builder = buildNotification(notificationId, context, titleTicker, title, text, /*pendingIntent=*/null, atok);
        builder.addAction(R.drawable.icon_atok_status, context.getString(R.string.transit_to_enable_guide), enableAction);

        PendingIntent showImePickerAction = PendingIntent.getActivity(context, 0, ShowImePickerActivity.createIntent(context, notificationId), intentFlags);
        builder.addAction(R.drawable.icon_atok_status, context.getString(R.string.change_to_other_keyboards), showImePickerAction);
        Notification notification = builder
                .build();
        postNotification(context, notificationId, notification);
    }

    public static void createNotificationChannels(Context context) {
        if (SystemUtils.isDarkThemeAllowed()) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the method returns before creating any group or
            // channel.
            if (manager == null) {
                return;
            }
            Resources resources = context.getResources();

            List<NotificationChannelGroup> groups = new ArrayList<>();
            for (int i = 0; i < groupSpecs.length; i++) {
                String groupIdString = resources.getString(groupSpecs[i][0]);
                String groupNameString = resources.getString(groupSpecs[i][1]);
                groups.add(new NotificationChannelGroup(groupIdString, groupNameString));
            }
            // Groups are registered before channels so that every group named by setGroup below
            // already exists when the channels are created.
            manager.createNotificationChannelGroups(groups);

            List<NotificationChannel> channels = new ArrayList<>();
            for (int i = 0; i < channelSpecs.length; i++) {
                String groupIdString = resources.getString(channelSpecs[i][0]);
                String channelIdString = resources.getString(channelSpecs[i][1]);
                String channelNameString = resources.getString(channelSpecs[i][2]);
                int importance = channelSpecs[i][3];
                NotificationChannel channel = new NotificationChannel(channelIdString, channelNameString, importance);
                channel.setGroup(groupIdString);
                // Private visibility shows only a redacted form on a secure lock screen. Vibration
                // is enabled for every channel, whatever its importance.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.enableVibration(true);
                channels.add(channel);
            }
            // Creating a channel whose id already exists does not add a second one; the platform
            // updates its name and keeps settings the user has changed.
            manager.createNotificationChannels(channels);

            // The deletion runs after creation on every call through this branch.
            deleteTrialInfoChannel(context);
        }
    }
}

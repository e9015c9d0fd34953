/*
 * Keeps one shared NotificationCompat.Builder in static fields, along with the last title, status
 * text and icon, and uses them to draw the timer as a single notification with id 1.
 * showProgressNotification must run first. On first use it creates the builder and the channels,
 * and on every call it rebuilds a custom layout from the current TimerModel and resets the builder
 * to quiet progress mode. alertSitting or alertWalking may then switch that same builder to an
 * alarm channel with alarm settings. showNotification or showForeground posts it, and because
 * progress and alerts share the builder and the id, each post replaces the previous one in place.
 */
package yar.eim.stopsitting.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.activity.MainActivity;
import app.evvalor.fragments.TimerFragment;
import yar.eim.stopsitting.service.TimerService;
import yar.eim.stopsitting.timer.TimerModel;
import yar.eim.evvalor.utils.FaceIndicator;
import yar.eim.evvalor.utils.TimeFormat;

/**
 * Builds and emits system notifications for timers
 */
public final class NotificationHelper {

    /**
     * Last title shown. updateTitle only assigns it while sitting or walking, so a stopped timer
     * keeps the old title, or an empty string before any run.
     */
    private static String timerTitle = "";

    /**
     * Last status text, which a stopped timer also leaves unchanged.
     */
    private static String statusText = "";

    /**
     * Small icon resource. It starts as the platform error icon and stays so until updateIcon
     * first sees a sitting or walking timer.
     */
    private static int iconRes = android.R.drawable.stat_notify_error;

    /**
     * Created lazily by showProgressNotification. The other public methods dereference it
     * directly, so they must not run before the first showProgressNotification call.
     */
    private static NotificationCompat.Builder builder;

    /**
     * Moves the shared builder to the sitting channel on Android 8.0 and later, where the channel
     * decides importance and light, and applies the alarm settings. It does not post, so
     * showNotification or showForeground has to follow.
     */
    public static void alertSitting() {
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("SITTING_ALARM");
        }
        configureAlarm();
    }

    /**
     * Same as alertSitting but on the walking channel, whose light is green.
     */
    public static void alertWalking() {
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("WALKING_ALARM");
        }
        configureAlarm();
    }

    /**
     * Registers the high-importance sitting channel on API 26 and later: red light, no sound, no
     * vibration, bypasses Do Not Disturb, full content on the lock screen, no badge. Registering
     * an existing channel id again only updates its name and description, so rerunning this keeps
     * the user's channel settings.
     */
    private static void createSittingChannel(NotificationManager notificationManager) {
        NotificationChannel notificationChannel;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationChannel = new NotificationChannel("SITTING_ALARM", EvvaLor.getContext().getString(R.string.sitting_alarm_notification_channel_title), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(EvvaLor.getContext().getString(R.string.sitting_alarm_notification_channel_description));
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setBypassDnd(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Creates all three channels, then a builder on the progress channel whose tap opens
     * MainActivity with the TimerFragment class name as the intent action. The notification is
     * ongoing and not auto-cancelled, so it stays until replaced, and it shows no timestamp.
     */
    private static void initBuilder() {
        Context context = EvvaLor.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createTimerProgressChannel(notificationManager);
        createSittingChannel(notificationManager);
        createWalkingChannel(notificationManager);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(TimerFragment.class.getName());
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, -1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder = new NotificationCompat.Builder(context, "TIMER_PROGRESS");
        builder.setContentIntent(pendingNotificationIntent);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setShowWhen(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    /**
     * Progress channel at default importance with no light, sound or vibration, so the frequent
     * progress updates stay silent.
     */
    private static void createTimerProgressChannel(NotificationManager notificationManager) {
        NotificationChannel notificationChannel;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationChannel = new NotificationChannel("TIMER_PROGRESS", EvvaLor.getContext().getString(R.string.timer_progress_notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(EvvaLor.getContext().getString(R.string.timer_progress_notification_channel_description));
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setLightColor(Color.TRANSPARENT);
            notificationChannel.setBypassDnd(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Walking counterpart of createSittingChannel, differing only in the channel id, the strings
     * and the green light.
     */
    private static void createWalkingChannel(NotificationManager notificationManager) {
        NotificationChannel notificationChannel;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationChannel = new NotificationChannel("WALKING_ALARM", EvvaLor.getContext().getString(R.string.walking_alarm_notification_channel_title), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(EvvaLor.getContext().getString(R.string.walking_alarm_notification_channel_description));
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setBypassDnd(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Before Android 8.0, where there are no channels, the maximum priority and alarm category on
     * the builder are what make the alert stand out. showProgressNotification undoes all three
     * settings.
     */
    public static void configureAlarm() {
        builder.setVibrate(new long[]{0});
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
    }

    /**
     * showProgressNotification runs first because it clears the lights to 0. The colour is then
     * set to blink 1000 ms on and 500 ms off. Since that call also creates the builder, this
     * method may run before any other notification call.
     */
    public static void setLightColor(int color) {
        showProgressNotification();
        builder.setLights(color, 1000, 500);
    }

    /**
     * Posts the builder's current state under id 1, replacing any earlier notification with that
     * id.
     */
    public static void showNotification() {
        NotificationManager notificationManager = (NotificationManager) EvvaLor.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, builder.build());
    }

    /**
     * With a service, posts the same notification as that service's foreground notification, also
     * under id 1. With null it falls back to a plain post, so callers without a service get the
     * same visible notification.
     */
    public static void showForeground(Service service) {
        if (service != null) {
            service.startForeground(1, builder.build());
        } else {
            showNotification();
        }
    }

    /**
     * Shows the countdown of the running timer, or a stop message once it has reached zero. For
     * example, a sitting timer with 0 seconds left shows the stop_sitting string instead of a
     * duration. The text goes to both the standard content and the custom layout.
     */
    private static void updateStatusText(RemoteViews remoteViews) {
        if (EvvaLor.getTimer().isSitting()) {
            if (!EvvaLor.getTimer().isFinished()) {
                statusText = TimeFormat.formatDuration(EvvaLor.getTimer().getSittingSeconds());
            } else {
                statusText = EvvaLor.getContext().getString(R.string.stop_sitting);
            }
        } else if (EvvaLor.getTimer().isWalking()) {
            if (!EvvaLor.getTimer().isFinished()) {
                statusText = TimeFormat.formatDuration(EvvaLor.getTimer().getWalkingSeconds());
            } else {
                statusText = EvvaLor.getContext().getString(R.string.stop_walking);
            }
        }
        builder.setContentText(statusText);
        remoteViews.setTextViewText(R.id.status_bar_content_text, statusText);
    }

    private static void updateTitle(RemoteViews remoteViews) {
        if (EvvaLor.getTimer().isSitting()) {
            timerTitle = EvvaLor.getContext().getString(R.string.sitting_timer);
        } else if (EvvaLor.getTimer().isWalking()) {
            timerTitle = EvvaLor.getContext().getString(R.string.walking_timer);
        }
        builder.setContentTitle(timerTitle);
        remoteViews.setTextViewText(R.id.status_bar_content_title, timerTitle);
    }

    /**
     * Picks the sitting or walking icon and switches to its warning variant once that timer has
     * reached zero. It also tints the indicator background with FaceIndicator.currentColor.
     */
    private static void updateIcon(RemoteViews remoteViews) {
        TimerModel model = EvvaLor.getTimer();
        if (model.isSitting()) {
            iconRes = R.drawable.ic_stat_sitting;
            if (model.isFinished()) {
                iconRes = R.drawable.ic_stat_sitting_warn;
            }
        } else if (model.isWalking()) {
            iconRes = R.drawable.ic_stat_walking;
            if (model.isFinished()) {
                iconRes = R.drawable.ic_stat_walking_warn;
            }
        }
        builder.setSmallIcon(iconRes);
        remoteViews.setImageViewResource(R.id.status_bar_activity_indicator, iconRes);
        remoteViews.setInt(R.id.status_bar_activity_indicator_background, "setColorFilter", FaceIndicator.currentColor());
    }

    /**
     * Scales the 0 to 1 activity ratio to the integer maximum from resources, truncating: with a
     * maximum of 1000 and ratio 0.4567 the progress is 456. Every bar in
     * FaceIndicator.progressBarIds gets the same values, but only the one matching
     * currentProgressBarId stays visible and the rest are set GONE.
     */
    private static void updateProgress(RemoteViews remoteViews) {
        double activityRatio = EvvaLor.getTimer().getActivityRatio();
        int maxProgress = EvvaLor.getContext().getResources().getInteger(R.integer.activity_ratio_seekbar_progress);
        int progress = (int) (activityRatio * maxProgress);
        builder.setProgress(maxProgress, progress, false);
        builder.setColor(FaceIndicator.currentColor());
        int currProgressBarId = FaceIndicator.currentProgressBarId();
        for (int progressBarId : FaceIndicator.progressBarIds) {
            remoteViews.setProgressBar(progressBarId, maxProgress, progress, false);
            remoteViews.setInt(progressBarId, "setVisibility", progressBarId == currProgressBarId ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Tapping the reverse button sends an intent with the reverse action to TimerService instead
     * of opening an activity.
     */
    private static void bindReverseButton(RemoteViews remoteViews) {
        Intent intent = new Intent(EvvaLor.getContext(), TimerService.class);
        intent.setAction("yar.eim.stopsitting.reverse");
        PendingIntent pendingIntent = PendingIntent.getService(EvvaLor.getContext(), 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.status_bar_reverse_button, pendingIntent);
    }

    /**
     * Builds a new layout on each call and fills it in a fixed order; the icon, text, title and
     * progress steps also set the matching standard builder fields. The same views serve the
     * collapsed, expanded and heads-up forms.
     */
    private static void buildRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(EvvaLor.getContext().getPackageName(), R.layout.status_bar_notification);
        updateIcon(remoteViews);
        updateStatusText(remoteViews);
        updateTitle(remoteViews);
        updateProgress(remoteViews);
        bindReverseButton(remoteViews);
        builder.setContent(remoteViews);
        builder.setCustomContentView(remoteViews);
        builder.setCustomBigContentView(remoteViews);
        builder.setCustomHeadsUpContentView(remoteViews);
    }

    /**
     * Refreshes the layout from the timer, then resets vibration, lights, category, priority and
     * channel to progress values. This undoes anything an earlier alert set on the shared builder.
     * It only prepares the builder; posting is left to showNotification or showForeground.
     */
    public static void showProgressNotification() {
        if (builder == null) {
            initBuilder();
        }
        buildRemoteViews();
        builder.setVibrate(null);
        builder.setLights(0, 0, 0);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("TIMER_PROGRESS");
        }
    }

}

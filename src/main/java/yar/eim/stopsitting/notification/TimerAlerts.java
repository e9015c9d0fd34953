/*
 * Turns a due timer repeat into an alert. It refreshes the shared notification, switches it to the
 * sitting or walking alarm channel and posts it, then plays the ringtone and vibration the sound
 * profile selects. A single lazily created instance holds the two ringtones loaded from
 * preferences. notifyIfNeeded is the entry point, and after each alert it updates the timer's
 * repeat counters and saves the timer.
 */
package yar.eim.stopsitting.notification;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import yar.eim.stopsitting.EvvaLor;
import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.timer.persistence.TimerPersistence;
import yar.eim.evvalor.utils.WakeLocks;
import yar.eim.evvalor.vibration.VibrationController;

/**
 * Controls all alerting for timers
 */
public class TimerAlerts {

    /**
     * Shared instance, created on the first getInstance call.
     */
    protected static TimerAlerts instance;

    private Ringtone sittingRingtone;

    private Ringtone walkingRingtone;

    public TimerAlerts() {
        loadRingtones();
    }

    public static TimerAlerts getInstance() {
        if (instance == null) {
            instance = new TimerAlerts();
        }
        return instance;
    }

    /**
     * Stops sound and vibration from an earlier alert first so the two never overlap. With the
     * screen off, the notification is rebuilt with a red blinking light, and if the preference is
     * on the screen is lit for 1000 ms. Sound profile default plays the ringtone and vibrates,
     * profile one only plays the ringtone, and profile two only vibrates.
     */
    private void notifySitting(Service service) {
        stopRingtones();
        if (!WakeLocks.getPowerManager().isInteractive()) {
            NotificationHelper.setLightColor(Color.RED);
            if (AppPreferences.getInstance().isSittingScreenOn()) {
                WakeLocks.getScreenWakeLock().acquire(1000);
            }
        }
        NotificationHelper.alertSitting();
        NotificationHelper.showForeground(service);
        if (sittingRingtone != null) {
            if (AppPreferences.getInstance().isSoundProfileDefault() || AppPreferences.getInstance().isSoundProfileOne()) {
                sittingRingtone.play();
            }
        }
        if (AppPreferences.getInstance().isSoundProfileDefault() || AppPreferences.getInstance().isSoundProfileTwo()) {
            VibrationController.getInstance().applySittingPattern(true);
        }
        EvvaLor.getContext().sendBroadcast(new Intent("yar.eim.stopsiting.intent.action.ACTION_SITTING_TIMER_NOTIFICATION"));
        EvvaLor.writeLog("sittingTimerNotification");
    }

    /**
     * Walking counterpart of notifySitting, with a green light and the walking ringtone, screen
     * preference and vibration pattern.
     */
    private void notifyWalking(Service service) {
        stopRingtones();
        if (!WakeLocks.getPowerManager().isInteractive()) {
            NotificationHelper.setLightColor(Color.GREEN);
            if (AppPreferences.getInstance().isWalkingScreenOn()) {
                WakeLocks.getScreenWakeLock().acquire(1000);
            }
        }
        NotificationHelper.alertWalking();
        NotificationHelper.showForeground(service);
        if (walkingRingtone != null) {
            if (AppPreferences.getInstance().isSoundProfileDefault() || AppPreferences.getInstance().isSoundProfileOne()) {
                walkingRingtone.play();
            }
        }
        if (AppPreferences.getInstance().isSoundProfileDefault() || AppPreferences.getInstance().isSoundProfileTwo()) {
            VibrationController.getInstance().applyWalkingPattern(true);
        }
        EvvaLor.getContext().sendBroadcast(new Intent("yar.eim.stopsiting.intent.action.ACTION_WALKING_TIMER_NOTIFICATION"));
        EvvaLor.writeLog("walkingTimerNotification");
    }

    /**
     * Reads both ringtone URIs from preferences. Either ringtone may be null, and the other
     * methods skip a null one. The usage change is posted to a Handler bound to the calling
     * thread's Looper, so the caller needs a Looper, and the change takes effect after the current
     * message completes.
     */
    public void loadRingtones() {
        sittingRingtone = RingtoneManager.getRingtone(EvvaLor.getContext(), Uri.parse(AppPreferences.getInstance().getSittingSound()));
        walkingRingtone = RingtoneManager.getRingtone(EvvaLor.getContext(), Uri.parse(AppPreferences.getInstance().getWalkingSound()));
        new Handler().post(this::applyAudioUsage);
    }

    /**
     * Chooses media usage by default, notification for stream one and alarm for stream two, with
     * the later check winning if both hold. It does nothing unless both ringtones exist, and only
     * rebuilds attributes whose usage differs.
     */
    public void applyAudioUsage() {
        if (sittingRingtone != null && walkingRingtone != null) {
            AudioAttributes.Builder attributesBuilder;
            int alarm = AudioAttributes.USAGE_MEDIA;
            if (AppPreferences.getInstance().isAudioStreamOne()) {
                alarm = AudioAttributes.USAGE_NOTIFICATION;
            }
            if (AppPreferences.getInstance().isAudioStreamTwo()) {
                alarm = AudioAttributes.USAGE_ALARM;
            }
            if (sittingRingtone.getAudioAttributes().getUsage() != alarm) {
                attributesBuilder = new AudioAttributes.Builder();
                attributesBuilder.setUsage(alarm);
                sittingRingtone.setAudioAttributes(attributesBuilder.build());
            }
            if (walkingRingtone.getAudioAttributes().getUsage() != alarm) {
                attributesBuilder = new AudioAttributes.Builder();
                attributesBuilder.setUsage(alarm);
                walkingRingtone.setAudioAttributes(attributesBuilder.build());
            }
        }
    }

    /**
     * Runs the check with no service, so a due alert is posted as a plain notification.
     */
    public void notifyDefault() {
        EvvaLor.writeLog("notifyIfNeeded");
        notifyIfNeeded(null);
    }

    /**
     * Alerts only when isRepeatDue holds: the countdown is at zero, alerts remain and the delay
     * has run out. Afterwards the delay restarts from the repeat interval, one alert is used up
     * and the model is saved. For example, with 3 alerts left and a 5 minute interval, the next
     * alert comes after 300 delay ticks with 2 left.
     */
    public void notifyIfNeeded(Service service) {
        if (EvvaLor.getTimer().isRepeatDue()) {
            if (EvvaLor.getTimer().isSitting()) {
                notifySitting(service);
            } else if (EvvaLor.getTimer().isWalking()) {
                notifyWalking(service);
            }
            if (!EvvaLor.getTimer().isStopped()) {
                EvvaLor.getTimer().resetFinishedNotificationDelay();
            }
            EvvaLor.getTimer().decrementRepeatFinishedNotification();
            TimerPersistence.save(EvvaLor.getTimer());
        }
    }

    /**
     * Also cancels vibration, so every kind of alert this class starts is silenced.
     */
    public void stopRingtones() {
        if (sittingRingtone != null) {
            if (sittingRingtone.isPlaying()) {
                sittingRingtone.stop();
            }
        }
        if (walkingRingtone != null) {
            if (walkingRingtone.isPlaying()) {
                walkingRingtone.stop();
            }
        }
        VibrationController.getInstance().cancelVibration();
    }

}

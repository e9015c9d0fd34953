package yar.eim.stopsitting.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.alarm.TimerAlarms;
import yar.eim.stopsitting.notification.NotificationHelper;
import yar.eim.stopsitting.notification.TimerAlerts;
import yar.eim.stopsitting.timer.persistence.TimerPersistence;

/**
 * Receiver for the timer finish action. It reloads the stored timer state, notifies with
 * {@link TimerAlerts#notifyDefault()} and schedules the timer again with {@link TimerAlarms#scheduleTimer()}.
 */
public class TimerFinishReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EvvaLor.writeLog("TimerFinishReceiver onReceive");

        // The timers are refreshed from stored state first, so the alert and the next alarm use
        // the saved values rather than whatever this process holds in memory.
        EvvaLor.getTimer().copyFrom(TimerPersistence.load());
        // The builder still holds what this process built before the reload (in a new process the
        // idle timer's blank title and text): its progress content follows the reloaded timer, so
        // the alert shows that timer's title, text and icon whether the screen is on or off.
        NotificationHelper.showProgressNotification();

        TimerAlerts.getInstance().notifyDefault();

        TimerAlarms.scheduleTimer();
    }

}

package yar.eim.stopsitting.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.alarm.TimerAlarms;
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

        TimerAlerts.getInstance().notifyDefault();

        TimerAlarms.scheduleTimer();
    }

}

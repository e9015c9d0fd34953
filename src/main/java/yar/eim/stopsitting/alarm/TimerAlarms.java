package yar.eim.stopsitting.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.receiver.TimerFinishReceiver;
import yar.eim.stopsitting.timer.TimerModel;

/**
 * Keeps one exact wake-up alarm that fires TimerFinishReceiver when the running timer reaches 0 or,
 * once finished, when the next repeat is due, so alerts come on time after the process is gone.
 */
public final class TimerAlarms {

    public static void scheduleTimer() {
        Context context = EvvaLor.getContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TimerFinishReceiver.class), 0);
        alarmManager.cancel(pendingIntent);

        TimerModel model = EvvaLor.getTimer();
        int seconds;
        if (model.isStopped()) {
            return;
        } else if (model.isFinished()) {
            // No alarm once every repeat is used up.
            if (model.getRepeatFinishedNotification() < 1) {
                return;
            }
            seconds = model.getFinishedNotificationDelaySeconds();
        } else {
            seconds = model.isSitting() ? model.getSittingSeconds() : model.getWalkingSeconds();
        }
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, pendingIntent);
    }

}

/*
 * Reacts to a schedule broadcast. A stop extra sets the shared timer's activity state to NONE.
 * Otherwise a stopped timer is switched to walking or sitting and TimerService is started, while a
 * timer that is already running is left untouched. Alarms are re-applied after every broadcast,
 * including one with a null intent.
 */
package evvalor.schedule_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.jetbrains.annotations.Nullable;

import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.service.TimerService;
import yar.eim.stopsitting.timer.ActivityState;
import yar.eim.evvalor.utils.WakeLocks;

public final class ScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (intent != null) {
            boolean stopTimer = intent.getBooleanExtra("SCHEDULE_IS_STOP_TIMER_EXTRA", false);
            boolean walkingTimer = intent.getBooleanExtra("SCHEDULE_IS_WALKING_TIMER_EXTRA", false);

            // The stop extra wins over the walking extra when both are true.
            if (stopTimer) {
                EvvaLor.writeLog("ScheduleReceiver userActivity NONE");
                EvvaLor.getTimer().setActivityState(ActivityState.NONE);
            } else {
                if (EvvaLor.getTimer().isStopped()) {
                    String actionMessage;
                    if (walkingTimer) {
                        // Walking pairs ratio 0.0 with WALKING, and sitting pairs ratio 1.0 with
                        // SITTING.
                        EvvaLor.getTimer().setActivityRatio(0.0);
                        EvvaLor.getTimer().setActivityState(ActivityState.WALKING);
                        actionMessage = "ScheduleReceiver userActivity WALKING";
                    } else {
                        EvvaLor.getTimer().setActivityRatio(1.0);
                        EvvaLor.getTimer().setActivityState(ActivityState.SITTING);
                        actionMessage = "ScheduleReceiver userActivity SITTING";
                    }
                    EvvaLor.writeLog(actionMessage);
                    // On API 23 and later, when doze restrictions apply, the screen wake lock is
                    // acquired with a 1000 ms timeout, so it releases itself after at most one
                    // second.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && WakeLocks.isDozingRestricted()) {
                        EvvaLor.writeLog("ScheduleReceiver getScreenOnWakeLock acquire");
                        WakeLocks.getScreenWakeLock().acquire(1000);
                    }
                    EvvaLor.writeLog("ScheduleReceiver startService");
                    EvvaLor.getContext().startService(new Intent(EvvaLor.getContext(), TimerService.class));
                }
            }
        }
        // This runs outside the null check, so every call, including one with a null intent, sets
        // the alarms again.
        ScheduleStore.INSTANCE.refreshAlarms();
    }
}

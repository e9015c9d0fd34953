/*
 * Handles any broadcast by re-applying alarms for the current schedule list through
 * ScheduleStore.refreshAlarms; the context and intent are not read.
 */
package evvalor.schedule_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.jetbrains.annotations.Nullable;

public final class ScheduleAlarmUpdaterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        ScheduleStore.INSTANCE.refreshAlarms();
    }
}

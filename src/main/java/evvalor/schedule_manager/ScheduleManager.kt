/*
 * Finds the earliest upcoming start or end time among switched-on schedules and sets one exact
 * wake-up alarm that delivers it to ScheduleReceiver. reschedule builds the intent from the list,
 * cancels any existing alarm, then sets the new one. Every alarm uses the same PendingIntent
 * identity (request code 1), so at most one is pending.
 */
package evvalor.schedule_manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar
import yar.eim.stopsitting.EvvaLor

class ScheduleManager {
    /**
     * Returns null when the time is null or the day set is empty. Example: reference Monday 10:00,
     * timeAsMinutes 570 (09:30), days {Calendar.WEDNESDAY}: Monday 09:30 is past, so one day is
     * added (Tuesday 09:30), then the weekday loop moves it to Wednesday 09:30.
     */
    private fun computeNextTrigger(reference: Calendar, timeAsMinutes: Int?, scheduleDays: Set<Int>): Calendar? {
        var nextEvent: Calendar? = null
        timeAsMinutes?.let {
            if (0 < scheduleDays.size) {
                nextEvent = reference.clone() as Calendar

                (nextEvent as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, timeAsMinutes / 60)
                    set(Calendar.MINUTE, timeAsMinutes % 60)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }

                // The one-second margin pushes a time equal to now, or less than a second ahead,
                // to the next day.
                while ((nextEvent as Calendar).timeInMillis < reference.timeInMillis + 1000) {
                    (nextEvent as Calendar).add(Calendar.DAY_OF_MONTH, 1)
                }

                // Bring date to nearest schedule day
                for (day in 1..7) {
                    // Seven steps reach every weekday; if no value in the set is a Calendar
                    // day-of-week, the result ends seven days after the first candidate.
                    if (scheduleDays.contains((nextEvent as Calendar).get(Calendar.DAY_OF_WEEK))) {
                        break
                    }

                    (nextEvent as Calendar).add(Calendar.DAY_OF_MONTH, 1)
                }
            }
        }

        return nextEvent
    }

    private fun cancelAlarm() {
        val alarmManager = EvvaLor.getContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(EvvaLor.getContext(), ScheduleReceiver::class.java)
        val pendingIntent = getAlarmPendingIntent(intent)
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Matching context, request code and receiver class make cancel and set refer to the same
     * alarm; FLAG_CANCEL_CURRENT drops the earlier PendingIntent so the new extras take effect.
     */
    private fun getAlarmPendingIntent(intent: Intent): PendingIntent {
        return PendingIntent.getBroadcast(EvvaLor.getContext(), 1, intent, PendingIntent.FLAG_CANCEL_CURRENT)
    }

    private fun buildNextIntent(schedules: List<ScheduleTimerEntity>): Intent? {
        
        var nextEvent: Calendar? = null
        var intent: Intent? = null
        
        var isStopTimer = false
        var isWalkingTimer = false

        val now = Calendar.getInstance()
        
        schedules.forEach {
            if (it.switchedOn == 1) {
                val nextStart = computeNextTrigger(now, it.start, it.weekDays)
                val nextEnd = computeNextTrigger(now, it.end, it.weekDays)
                
                // use start only schedules (without end time) and end only schedules (without start time)
                val candidate = if ((null != nextStart && null != nextEnd && nextStart.timeInMillis <= nextEnd.timeInMillis)
                    || null == nextEnd) nextStart else nextEnd

                // Among schedules, only a strictly earlier candidate replaces the current one, so
                // on equal times the first schedule in the list wins.
                if (null != candidate) {
                    if (null ==  nextEvent || (nextEvent as Calendar).timeInMillis > candidate.timeInMillis) {
                        nextEvent = candidate

                        // Compared with equals, so a start and end at the same instant mark the
                        // event as a stop.
                        isStopTimer = candidate == nextEnd
                        isWalkingTimer = it.walking == 1
                    }
                }
            }
        }

        if (null != nextEvent) {
            intent = Intent(EvvaLor.getContext(), ScheduleReceiver::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    
            intent.putExtra("SCHEDULE_TIMER_TIME_IN_MILLIS_EXTRA", nextEvent!!.timeInMillis)
    
            intent.putExtra("SCHEDULE_IS_STOP_TIMER_EXTRA", isStopTimer)
            intent.putExtra("SCHEDULE_IS_WALKING_TIMER_EXTRA", isWalkingTimer)
        }

        return intent
    }

    private fun scheduleAlarm(intent: Intent?) {
        intent?.let { 
            val timeInMillis = intent.getLongExtra("SCHEDULE_TIMER_TIME_IN_MILLIS_EXTRA", 0L)
            // Only a positive trigger time is set; a missing extra reads as 0 and nothing is
            // scheduled.
            if (0 < timeInMillis) {
                val pendingIntent = getAlarmPendingIntent(intent)

                val alarmManager = EvvaLor.getContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarmManager.cancel(pendingIntent)
                
                // From API 23 the idle-allowed variant lets the alarm fire during Doze.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                }
            }
        }
    }

    fun reschedule(schedules: List<ScheduleTimerEntity>) {
        val intent = buildNextIntent(schedules)
        // Cancel runs even when the intent is null, so an empty or all-off list leaves no alarm
        // pending.
        cancelAlarm()
        scheduleAlarm(intent)
    }
}

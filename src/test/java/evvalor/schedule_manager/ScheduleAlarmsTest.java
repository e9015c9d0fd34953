/*
 * Drives the schedule alarm path under Robolectric. Schedules are added, edited or removed through
 * ScheduleStore, and the single pending alarm in the shadow AlarmManager is checked for its
 * trigger time and stop flag. Firing that alarm runs the receiver on the main looper, after which
 * the timer state is checked. Schedule times come from the captured now through slot and
 * slotMillis, so the minute-of-day and millisecond forms agree. setUp pins the default zone before
 * reading now, and tearDown resets shared static state and restores the zone.
 */
package evvalor.schedule_manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.TestState;
import yar.eim.stopsitting.service.TimerService;
import yar.eim.stopsitting.timer.ActivityState;

/**
 * ScheduleStore arms one exact alarm at the next start or end; ScheduleReceiver starts or
 * stops the timer and re-arms; ScheduleAlarmUpdaterReceiver re-arms. ScheduleManager reads the wall
 * clock through Calendar, so 'now' is read here too and every schedule time lies hours away from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmsTest {

    /**
     * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so a schedule with this set
     * matches whatever day a slot falls on.
     */
    private static final Set<Integer> EVERY_DAY = new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7));
    /**
     * Taken at construction, before setUp replaces the JVM-wide default, so that tearDown can put
     * it back for later tests.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private Application app;
    private ShadowAlarmManager alarms;
    /**
     * Read once per test, and both helpers derive from it, so a slot and its millisecond form stay
     * consistent even if the wall clock moves on during the test.
     */
    private Calendar now;

    @Before
    public void setUp() {
        // This must come before Calendar.getInstance below, which takes the default zone as it is
        // at that moment.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no daylight saving jumps
        app = RuntimeEnvironment.getApplication();
        // The shadow records the alarms set on the real AlarmManager service, and onlyAlarm reads
        // them from here.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        now = Calendar.getInstance();
    }

    @After
    public void tearDown() {
        // Removes the stored schedules and clears the app's static singletons, so the next test's
        // application starts them anew.
        TestState.reset();
        TimeZone.setDefault(defaultZone);
    }

    /** Minutes of the day at hh:30, hoursAhead hours from now. */
    private int slot(int hoursAhead) {
        // For example, at 22:10 with hoursAhead 4, (22 + 4) % 24 = 2, giving 2 * 60 + 30 = 150,
        // which is 02:30. The wrap into the next day is dropped here, and EVERY_DAY schedules make
        // that day irrelevant.
        return ((now.get(Calendar.HOUR_OF_DAY) + hoursAhead) % 24) * 60 + 30;
    }

    /** Wall time of slot(hoursAhead). */
    private long slotMillis(int hoursAhead) {
        // Works on a clone, so the shared now is not moved.
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Adding the hours after pinning minute 30 lets Calendar roll over midnight: 22:10 plus 4
        // hours gives 02:30 the next day, which matches slot(4).
        at.add(Calendar.HOUR_OF_DAY, hoursAhead);
        return at.getTimeInMillis();
    }

    /**
     * Asserts that the store keeps exactly one pending alarm, set as an exact RTC wakeup alarm
     * with zero window that is allowed while idle, then returns it. Every other helper here passes
     * through this check.
     */
    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(0, alarm.getWindowLengthMs());
        return alarm;
    }

    private Intent alarmIntent() {
        // The stop flag travels as an extra on the intent saved inside the alarm's PendingIntent.
        return shadowOf(onlyAlarm().operation).getSavedIntent();
    }

    private void fire() {
        alarms.fireAlarm(onlyAlarm());
        // Running the main looper lets the broadcast receiver, and whatever it posts, finish
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmStartsIdleTimerLeavesRunningOneStopsAtEndAndRearms() {
        // Start two hours ahead and end four hours ahead, with null as the fourth argument and 1
        // as the fifth, which switches the schedule on.
        ScheduleTimerEntity sitting = new ScheduleTimerEntity(slot(2), slot(4), EVERY_DAY, null, 1);
        ScheduleStore.INSTANCE.addSchedule(sitting);
        // The start at slot 2 comes before the end at slot 4, so the start is the armed boundary.
        assertEquals(slotMillis(2), onlyAlarm().getTriggerAtMs());
        // The default of true makes this fail if the extra is missing, so a start alarm must carry
        // false explicitly.
        assertFalse(alarmIntent().getBooleanExtra("SCHEDULE_IS_STOP_TIMER_EXTRA", true));

        fire();
        assertTrue(EvvaLor.getTimer().isSitting());
        assertEquals(TimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Firing early does not consume the slot: on the wall clock slot 2 is still ahead, so
        // re-arming picks the same start again.
        assertEquals(slotMillis(2), onlyAlarm().getTriggerAtMs()); // re-armed

        // A running timer is left alone by a start.
        EvvaLor.getTimer().setActivityState(ActivityState.WALKING);
        fire();
        assertTrue(EvvaLor.getTimer().isWalking());
        // The service start from the first fire was already taken above, so null means this second
        // fire started nothing.
        assertNull(shadowOf(app).getNextStartedService());

        // The end comes first now: it stops the timer.
        ScheduleTimerEntity ending = new ScheduleTimerEntity(slot(5), slot(3), EVERY_DAY, null, 1);
        // editSchedule swaps the old entity for the new one. The new end at slot 3 now precedes
        // its start at slot 5, so the stop alarm is armed.
        ScheduleStore.INSTANCE.editSchedule(sitting, ending);
        assertEquals(slotMillis(3), onlyAlarm().getTriggerAtMs());
        // The default of false means only an explicit true passes.
        assertTrue(alarmIntent().getBooleanExtra("SCHEDULE_IS_STOP_TIMER_EXTRA", false));
        fire();
        assertTrue(EvvaLor.getTimer().isStopped());

        // A walking schedule starts the walking timer full.
        ScheduleStore.INSTANCE.editSchedule(ending, new ScheduleTimerEntity(slot(1), null, EVERY_DAY, 1, 1));
        // The start at slot 1 is now the earliest boundary, and this schedule's fourth argument is
        // 1.
        fire();
        assertTrue(EvvaLor.getTimer().isWalking());
        // Checked with zero tolerance.
        assertEquals(0.0, EvvaLor.getTimer().getActivityRatio(), 0.0);

        // Boot or a clock change re-arms through ScheduleAlarmUpdaterReceiver.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(onlyAlarm().operation);
        // Cancelling through the real service empties the shadow list, so the alarm checked below
        // can only have been set by the boot broadcast.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(slotMillis(1), onlyAlarm().getTriggerAtMs());
    }

    @Test
    public void nextTriggerRulesAndStoreLimits() {
        // A disabled schedule arms nothing.
        ScheduleTimerEntity off = new ScheduleTimerEntity(slot(1), slot(2), EVERY_DAY, null, 0);
        ScheduleStore.INSTANCE.addSchedule(off);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The earliest enabled boundary wins, here another schedule's start before this end.
        ScheduleTimerEntity late = new ScheduleTimerEntity(slot(6), slot(5), EVERY_DAY, null, 1);
        ScheduleStore.INSTANCE.addSchedule(late);
        assertEquals(slotMillis(5), onlyAlarm().getTriggerAtMs());
        ScheduleTimerEntity early = new ScheduleTimerEntity(slot(3), slot(4), EVERY_DAY, null, 1);
        ScheduleStore.INSTANCE.addSchedule(early);
        // early's start at slot 3 beats late's end at slot 5, and each add re-arms from the whole
        // store.
        assertEquals(slotMillis(3), onlyAlarm().getTriggerAtMs());
        ScheduleStore.INSTANCE.removeSchedule(early);
        // Only the disabled schedule remains, so the next schedule added is the only source of an
        // alarm.
        ScheduleStore.INSTANCE.removeSchedule(late);

        // Only schedule days count: a day three days ahead at noon.
        Calendar day = (Calendar) now.clone();
        // Three days ahead is never today's weekday, because 3 is not a multiple of 7. With only
        // that weekday in the set, the alarm skips today and the next two days.
        day.add(Calendar.DAY_OF_MONTH, 3);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // 720 minutes is 12:00.
        ScheduleTimerEntity weekly = new ScheduleTimerEntity(720, null,
                Collections.singleton(day.get(Calendar.DAY_OF_WEEK)), null, 1);
        ScheduleStore.INSTANCE.addSchedule(weekly);
        assertEquals(day.getTimeInMillis(), onlyAlarm().getTriggerAtMs());

        // Duplicates (also with switchedOn unset) and the 51st schedule are refused.
        ScheduleStore.INSTANCE.addSchedule(new ScheduleTimerEntity(720, null,
                new HashSet<>(weekly.getWeekDays()), null, null));
        // The line above passes a copied HashSet with switchedOn null, and this one passes the
        // same set object with switchedOn 1. Both are refused as duplicates of weekly.
        ScheduleStore.INSTANCE.addSchedule(new ScheduleTimerEntity(720, null, weekly.getWeekDays(), null, 1));
        List<ScheduleTimerEntity> stored = ScheduleStore.INSTANCE.getSchedulesObservable().blockingFirst();
        // The disabled schedule is still stored, and the list keeps the order of the adds.
        assertEquals(Arrays.asList(off, weekly), stored);
        ScheduleStore.INSTANCE.editSchedule(off, new ScheduleTimerEntity(720, null, weekly.getWeekDays(), null, 1));
        // An edit that would turn off into a copy of weekly is refused as well, so the list is
        // unchanged.
        assertEquals(stored, ScheduleStore.INSTANCE.getSchedulesObservable().blockingFirst());
        for (int minute = 0; !ScheduleStore.INSTANCE.isFull(); minute++) {
            // Disabled fillers at distinct minutes, so none is refused as a duplicate and none
            // arms an alarm.
            ScheduleStore.INSTANCE.addSchedule(new ScheduleTimerEntity(minute, null, EVERY_DAY, null, 0));
        }
        // 1439 is 23:59 and differs from every filler and from weekly, so only the size limit can
        // refuse it.
        ScheduleStore.INSTANCE.addSchedule(new ScheduleTimerEntity(1439, null, EVERY_DAY, null, 1));
        assertEquals(50, ScheduleStore.INSTANCE.getSchedulesObservable().blockingFirst().size());
        // A fresh repository reads the persisted copy, which shows the limit holds in storage too.
        assertEquals(50, new ScheduleRepository().loadSchedules().size());
    }
}

/*
 * Drives the sitting and walking timer end to end under Robolectric. Each test starts the timer
 * from the main screen or a shortcut intent, hands the recorded start request to a built
 * TimerService, then advances the main looper's clock so the service ticks. The tests then check
 * its foreground notification, its exact finish alarm and its alert broadcasts. Process death is
 * imitated by destroying the service and resetting the shared model, or by TestState.newProcess,
 * so later steps run from what TimerPersistence saved.
 */
package yar.eim.stopsitting.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.evvalor.fragments.AboutFragment;
import app.evvalor.fragments.TimerFragment;
import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.evvalor.vibration.VibrationController;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.R;
import yar.eim.stopsitting.TestState;
import yar.eim.stopsitting.activity.MainActivity;
import yar.eim.stopsitting.timer.ActivityState;
import yar.eim.stopsitting.timer.TimerModel;
import yar.eim.stopsitting.timer.persistence.TimerPersistence;

/** The running timer as TimerService drives it. */
@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

    /**
     * Robolectric's application for the current test; system services and the records of started
     * services, activities and broadcasts are all read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, since the tests change the timer from EvvaLor.getTimer and the
        // AppPreferences singleton.
        TestState.reset();
    }

    /**
     * Moves the paused main looper's clock forward and runs every task due on the way, which is
     * what produces the service's one-second ticks; for example, idle(3) takes the default 1500 s
     * sitting timer to 1497.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * A null action uses the package's launcher intent, as a home-screen start; any other action
     * targets MainActivity directly, as the shortcut test does. The idle after setup runs work the
     * launch posted.
     */
    private ActivityController<MainActivity> launch(String action) {
        Intent intent = action == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(action).setClass(app, MainActivity.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Read on each call and not kept in a field, so steps after a reset or TestState.newProcess
     * see whatever EvvaLor.getTimer returns at that point.
     */
    private static TimerModel model() {
        return EvvaLor.getTimer();
    }

    /**
     * Starts sitting as the user does, then leaves the app (so screen redraws don't shift the
     * looper clock) and runs the service the app asked for, as the system would.
     */
    private ServiceController<TimerService> startSittingAndLeave() {
        ActivityController<MainActivity> activity = launch(null);
        // The click on the status button starts sitting, and the tests expect it to request
        // TimerService, which runStartedService then picks up.
        activity.get().findViewById(R.id.sitting_status_button).performClick();
        activity.pause().stop().destroy();
        return runStartedService();
    }

    /** The single finish alarm is an exact RTC wake-up at now (wall clock, since before) + seconds. */
    private void assertAlarmIn(int seconds, long before) {
        // A second alarm fails here, so every re-arm is checked to replace the earlier one.
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Backs the start time out of the trigger time, which must fall between before and now;
        // for example, with 1490 s left and a trigger at T + 1 490 000 ms, at is T.
        long at = alarm.triggerAtTime - seconds * 1000L;
        assertTrue(at >= before && at <= System.currentTimeMillis());
    }

    private ServiceController<TimerService> runStartedService() {
        // Takes the oldest recorded start request and removes it, so each call uses up one
        // request. The component check fails if something other than TimerService was started
        // first.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
        // Runs create and then onStartCommand with flags 0 and start id 1, as the system would for
        // a first start.
        return Robolectric.buildService(TimerService.class, started).create().startCommand(0, 1);
    }

    private static Notification foreground(ServiceController<TimerService> service) {
        // The notification last passed to startForeground, so each read shows the latest tick.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing extra into the text "null" rather than throwing, so an
        // absent field fails the equality check.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private List<ScheduledAlarm> alarms() {
        // Alarms still held by the shadow AlarmManager; cancelled ones leave the list, so an empty
        // list means none is armed.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private int alerts() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The tests use this count as the number of alerts fired so far, the first one and
            // each repeat.
            if ("yar.eim.stopsiting.intent.action.ACTION_SITTING_TIMER_NOTIFICATION".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void serviceCountsDownInNotificationReverseSwitchesAndStopEndsIt() {
        ServiceController<TimerService> service = startSittingAndLeave();
        Notification progress = foreground(service);
        assertEquals("TIMER_PROGRESS", progress.getChannelId());
        assertEquals(app.getString(R.string.sitting_timer), title(progress));
        // The default 25-minute sitting limit, shown before any tick.
        assertEquals("25:00", text(progress));

        idle(3);
        // Three ticks: 1500 − 3 = 1497 s, shown as 24:57.
        assertEquals(1497, model().getSittingSeconds());
        Notification ticked = foreground(service);
        assertEquals("24:57", text(ticked));
        assertEquals(R.drawable.ic_stat_sitting, ticked.getSmallIcon().getResId());
        int max = ticked.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
        assertEquals(app.getResources().getInteger(R.integer.activity_ratio_seekbar_progress), max);
        // The progress is the activity ratio times the seekbar maximum, truncated; with ratio
        // 1497/1500 and a maximum of M, it shows (int)(0.998 × M).
        assertEquals((int) (model().getActivityRatio() * max), ticked.extras.getInt(Notification.EXTRA_PROGRESS));

        // Tap opens the timer screen.
        Intent tap = shadowOf(foreground(service).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The action carries the fragment class name, so the tap opens on the timer screen.
        assertEquals(TimerFragment.class.getName(), tap.getAction());

        // The reverse button, clicked in the notification's own view, switches the timer.
        foreground(service).contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.status_bar_reverse_button).performClick();
        // The click fires a pending intent that posts a service start, and idle lets it land
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent reverse = shadowOf(app).getNextStartedService();
        assertEquals("yar.eim.stopsitting.reverse", reverse.getAction());
        // Goes to the same running service as a second start command, with start id 2.
        service.withIntent(reverse).startCommand(0, 2);
        assertTrue(model().isWalking());
        assertEquals(app.getString(R.string.walking_timer), title(foreground(service)));
        // Switching re-arms the finish alarm for the walking timer, still as a single alarm.
        assertEquals(1, alarms().size());

        // Stopping the timer: the next tick ends the service, its notification and alarm.
        model().setActivityState(ActivityState.NONE);
        // Setting the state does not stop the service by itself; the service reacts to NONE on its
        // next one-second tick.
        idle(1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
        // Id 1 is the notification id these tests read for both progress and alerts.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void limitReachedAlertsOnAlarmChannelAndRepeatsCountTimesEveryInterval() {
        AppPreferences preferences = AppPreferences.getInstance();
        // A one-minute limit with two repeats one minute apart gives alerts at 60 s, 120 s and 180
        // s.
        preferences.setSittingLimit(1);
        preferences.setSittingRepeatCount(2);
        preferences.setSittingRepeatInterval(1);
        model().forceUpdateSeconds(); // as the settings screen does on a limit change
        ServiceController<TimerService> service = startSittingAndLeave();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // After 59 s one second is still left, so no alert has come; the 60th tick finishes the
        // timer.
        idle(59);
        assertEquals(0, alerts());
        idle(1);
        assertTrue(model().isFinished());
        Notification alert = foreground(service);
        assertEquals("SITTING_ALARM", alert.getChannelId());
        assertEquals(app.getString(R.string.stop_sitting), text(alert));
        assertEquals(R.drawable.ic_stat_sitting_warn, alert.getSmallIcon().getResId());
        assertEquals(1, alerts());
        assertTrue(shadowOf(vibrator).isVibrating());
        // The vibration uses the sitting pattern chosen in the preferences.
        assertArrayEquals(VibrationController.getPattern(preferences.getSittingVibrationPattern()),
                shadowOf(vibrator).getPattern());

        // Two repeats, one a minute, then no more.
        idle(59);
        // Still one, because the repeat waits the full 60 s interval.
        assertEquals(1, alerts());
        idle(1);
        assertEquals(2, alerts());
        idle(60);
        assertEquals(3, alerts());
        // Two repeats after the first alert make three in all, and after that no more fire and the
        // alarm is removed.
        idle(180);
        assertEquals(3, alerts());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void savedStateSurvivesProcessDeathAndAlarmWakesReceiverToAlertAndRearm() throws Exception {
        ServiceController<TimerService> service = startSittingAndLeave();
        // The wall-clock lower bound for assertAlarmIn.
        long before = System.currentTimeMillis();
        idle(10);
        // 1500 − 10 = 1490 s left.
        assertAlarmIn(1490, before);

        // Process dies, 100 s pass, the system restarts the sticky service with a null intent.
        service.destroy();
        // Empties the in-memory timer as a dead process would, so only the saved state is left.
        model().reset();
        idle(100);
        // Loading takes off the time passed since saving: 1490 − 100 = 1390.
        assertEquals(1390, TimerPersistence.load().getSittingSeconds());
        ServiceController<TimerService> restarted = Robolectric.buildService(TimerService.class).create();
        // A null intent is how the system restarts a sticky service, so the timer must be rebuilt
        // from storage.
        restarted.get().onStartCommand(null, 0, 1);
        restarted.destroy();
        assertTrue(model().isSitting());
        assertEquals(1390, model().getSittingSeconds());

        // Dead again until past the end: the alarm wakes the receiver, which alerts by the sound
        // profile (Sound only: no vibration) and re-arms for the repeat a minute later.
        model().reset();
        AppPreferences.getInstance().cycleSoundProfile();
        // 1400 s is more than the 1390 s left, so the saved timer has finished by the time the
        // alarm fires.
        idle(1400);
        before = System.currentTimeMillis();
        // Fires the finish alarm's PendingIntent directly, as the system would at trigger time.
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(model().isSitting() && model().isFinished());
        assertEquals(1, alerts());
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("SITTING_ALARM", alert.getChannelId());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertAlarmIn(60, before);
        idle(25);
        // The repeat delay saved 25 s into the 60 s wait: 60 − 25 = 35.
        assertEquals(35, TimerPersistence.load().getFinishedNotificationDelaySeconds());

    }

    @Test
    public void afterARebootTheSavedTimerLosesTheTimeSinceBoot() throws Exception {
        // The service is destroyed at once, so only the saved state carries the timer.
        startSittingAndLeave().destroy();
        idle(100);
        // The device restarts: its boot clock begins again, below the value saved before.
        File saved = new File(app.getCacheDir(), "timer_configuration_recovery");
        JSONObject state = new JSONObject(new String(Files.readAllBytes(saved.toPath())));
        // Sets the saved boot-clock stamp an hour later than now, so the current elapsedRealtime
        // is smaller than the saved one, as after a reboot.
        Files.write(saved.toPath(), state.put("elapsedRealtime", SystemClock.elapsedRealtime() + 3_600_000L).toString().getBytes());
        // Only the current boot time is taken off the saved seconds, not the negative gap; for
        // example, 1500 saved with 200 s since boot gives 1300.
        assertEquals(state.getInt("sittingSeconds") - SystemClock.elapsedRealtime() / 1000, TimerPersistence.load().getSittingSeconds());
    }

    /**
     * A one-minute sitting timer runs, its process dies at once, and past the end the finish alarm
     * wakes TimerFinishReceiver in a new process (screen on): returns the alert it posted.
     */
    private Notification alertFromFinishAlarmInNewProcess() throws Exception {
        AppPreferences.getInstance().setSittingLimit(1);
        // Applies the one-minute limit to the current timer before it starts.
        model().forceUpdateSeconds();
        startSittingAndLeave().destroy();
        TestState.newProcess();
        // 61 s is one second past the 60 s end.
        idle(61);
        alarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void finishAlarmInNewProcessAlertsWithTheReloadedTimersTitleTextAndIcon() throws Exception {
        Notification alert = alertFromFinishAlarmInNewProcess();
        assertEquals("SITTING_ALARM", alert.getChannelId());
        assertEquals(app.getString(R.string.sitting_timer), title(alert));
        assertEquals(app.getString(R.string.stop_sitting), text(alert));
        assertEquals(R.drawable.ic_stat_sitting_warn, alert.getSmallIcon().getResId());
    }

    @Test
    public void alertsReverseButtonInNewProcessSwitchesTheSavedTimer() throws Exception {
        Notification alert = alertFromFinishAlarmInNewProcess();
        // Another new process, so the reverse click must work from the saved timer alone.
        TestState.newProcess();
        alert.contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.status_bar_reverse_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<TimerService> service = runStartedService();
        assertTrue(model().isWalking());
        // The switch is also saved, not just held in memory.
        assertTrue(TimerPersistence.load().isWalking());
        assertEquals(app.getString(R.string.walking_timer), title(foreground(service)));
        assertEquals(1, alarms().size());
    }

    @Test
    public void shortcutsStartTimerFromFullRatioAndNotificationTapShowsTimer() throws Exception {
        ActivityController<MainActivity> controller = launch("SITTING_TIMER");
        MainActivity activity = controller.get();
        idle(1); // the appearance animation ends
        assertTrue(model().isSitting());
        // The SITTING_TIMER action starts sitting from a full ratio, 1500 s.
        assertEquals(1.0, model().getActivityRatio(), 0);
        assertEquals(1500, model().getSittingSeconds());
        ServiceController<TimerService> service = runStartedService();
        Notification progress = foreground(service);

        // Moves to another screen so that the tap's return to TimerFragment can be seen.
        activity.showFragment(AboutFragment.class, null, true);
        shadowOf(Looper.getMainLooper()).idle();
        progress.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(app).getNextStartedActivity();
        // The tap's activity intent is delivered to the running activity as a new intent.
        controller.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TimerFragment);

        service.destroy();
        launch("WALKING_TIMER");
        idle(1);
        assertTrue(model().isWalking());
        assertEquals(0.0, model().getActivityRatio(), 0);
        // WALKING_TIMER starts walking from ratio 0, which is the full five-minute walk of 300 s.
        assertEquals(300, model().getWalkingSeconds());
    }
}

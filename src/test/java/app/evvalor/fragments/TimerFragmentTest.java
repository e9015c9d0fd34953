/*
 * Drives the main screen's timer through Robolectric the way a user would, then checks the shared
 * timer model, the on-screen labels and seek bar, started services, toasts, vibration and menu
 * items. Each test launches MainActivity through the package's launch intent, acts through the
 * small helpers below, and advances the paused main looper so posted work and animations run.
 * Timer state lives in the application-wide model from EvvaLor.getTimer(), so tearDown resets it
 * with TestState and shuts down the static shake detector between tests. Started services are
 * popped one at a time from the shadow application, so each assertServiceStarted call consumes one
 * start.
 */
package app.evvalor.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.tbouron.shakedetector.library.ShakeDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.R;
import yar.eim.stopsitting.TestState;
import yar.eim.stopsitting.activity.MainActivity;
import yar.eim.stopsitting.service.TimerService;
import yar.eim.stopsitting.timer.ActivityState;
import yar.eim.stopsitting.timer.TimerModel;
import yar.eim.stopsitting.timer.persistence.TimerPersistence;

/** The timer screen as a user drives it: buttons, gestures, shaking, volume keys, seek bar, toolbar. */
@RunWith(RobolectricTestRunner.class)
public class TimerFragmentTest {

    /**
     * The application Robolectric creates for the test; the launch intent and the queue of started
     * services both come from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // ShakeDetector is driven through static calls, so its state outlives the activity;
        // stopping and destroying it here keeps one test's listener out of the next.
        ShakeDetector.stop();
        ShakeDetector.destroy();
        TestState.reset();
    }

    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the work those steps posted to the main looper run before the test acts.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        idle(1000);
        return activity;
    }

    private static void idle(long millis) {
        // The main looper is paused under Robolectric, so time only moves here: idleFor advances
        // the clock by millis and runs the tasks that fall due, which is how countdown ticks,
        // gesture timeouts and animations happen in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static TimerModel timer() {
        return EvvaLor.getTimer();
    }

    private String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // A second of idling after each click lets the click's posted effects, such as a started
        // countdown, settle before the next assertion.
        idle(1000);
    }

    private Intent assertServiceStarted() {
        // getNextStartedService removes the start it returns, so a later call sees only newer
        // starts and returns null when none are left.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static void touch(View view, int action, long down, long at, float x, float y) {
        // Coordinates are relative to the view and the last argument is the meta state; recycle
        // hands the event back to the MotionEvent pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void fling(float dx, float dy) {
        View indicator = activity.findViewById(R.id.activity_ratio_indicator);
        long down = SystemClock.uptimeMillis();
        // The swipe starts at (100, 100), moves in quarter steps 10 ms apart and lifts at the full
        // offset after 40 ms; for fling(0, 400) the moves reach y 200, 300 and 400 and the lift y
        // 500, so the motion reads as one fast stroke in the given direction.
        touch(indicator, MotionEvent.ACTION_DOWN, down, down, 100, 100);
        for (int i = 1; i <= 3; i++) {
            touch(indicator, MotionEvent.ACTION_MOVE, down, down + 10 * i, 100 + dx * i / 4, 100 + dy * i / 4);
        }
        touch(indicator, MotionEvent.ACTION_UP, down, down + 40, 100 + dx, 100 + dy);
    }

    private void seekTo(float fraction) {
        SeekBar bar = activity.findViewById(R.id.activity_ratio_seekbar);
        // The touch point lies inside the padded track: with fraction 0.25 it is a quarter of the
        // way from the left padding to the right padding, so it maps to a quarter of the bar's
        // range.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long down = SystemClock.uptimeMillis();
        // Down and up at the same spot 20 ms apart act as a single tap on that point.
        touch(bar, MotionEvent.ACTION_DOWN, down, down, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, down, down + 20, x, bar.getHeight() / 2f);
        idle(1000);
    }

    private boolean press(int keyCode) {
        // Only the down event's result is returned, telling whether the activity consumed the key;
        // the up event completes the press.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(1000);
        return handled;
    }

    @Test
    public void job3_statusButtonStartsServiceCountsDownAndStops() {
        launch();
        click(R.id.sitting_status_button);
        assertTrue(timer().isSitting());
        Intent started = assertServiceStarted();

        // Android runs the started service; each second the running timer counts down on screen.
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class, started)
                .create().startCommand(0, 1);
        // 3.5 s of looper time lets three one-second ticks fire but not a fourth, so the sitting
        // countdown reads 25:00 minus 3 s.
        idle(3500);
        assertEquals("24:57", label(R.id.sitting_timer_label));
        assertEquals("0:01", label(R.id.walking_timer_label)); // round(3 / 1500 * 300 s)
        // The bar shows the remaining sitting share in thousandths: 1497 of 1500 seconds left
        // gives 998.
        assertEquals(998, ((SeekBar) activity.findViewById(R.id.activity_ratio_seekbar)).getProgress());

        click(R.id.sitting_status_button);
        assertTrue(timer().isStopped());
        // Three more seconds with the timer stopped leave the label at 24:57, showing the
        // countdown halts, and the service is reported as having stopped itself.
        idle(3000);
        assertEquals("24:57", label(R.id.sitting_timer_label));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void job4_gesturesOnIndicatorSwitchStartStopAndSetRatio() {
        launch();
        // Starting from a middle ratio tests the gestures away from either end of the range.
        timer().setActivityRatio(0.5);
        idle(1000);

        fling(0, 400); // down while stopped: sitting
        idle(1000);
        assertTrue(timer().isSitting());
        assertServiceStarted();

        View indicator = activity.findViewById(R.id.activity_ratio_indicator);
        long t = SystemClock.uptimeMillis();
        // Two 30 ms taps whose downs are 120 ms apart form a double tap on the indicator.
        touch(indicator, MotionEvent.ACTION_DOWN, t, t, 100, 100);
        touch(indicator, MotionEvent.ACTION_UP, t, t + 30, 100, 100);
        touch(indicator, MotionEvent.ACTION_DOWN, t + 120, t + 120, 100, 100);
        touch(indicator, MotionEvent.ACTION_UP, t + 120, t + 150, 100, 100);
        idle(1000);
        assertTrue("double tap switches", timer().isWalking());

        fling(400, 0); // horizontal while running: switch
        idle(1000);
        assertTrue(timer().isSitting());

        fling(0, 400); // vertical while running: stop
        idle(1000);
        assertTrue(timer().isStopped());

        fling(0, -400); // up while stopped: walking
        idle(1000);
        assertTrue(timer().isWalking());
        assertServiceStarted();

        t = SystemClock.uptimeMillis();
        touch(indicator, MotionEvent.ACTION_DOWN, t, t, 100, 100);
        // Holding the finger down for 1.5 s of looper time lets the long press register before the
        // up arrives.
        idle(1500);
        touch(indicator, MotionEvent.ACTION_UP, t, SystemClock.uptimeMillis(), 100, 100);
        assertTrue("long press stops", timer().isStopped());
        idle(1000);

        // Left/right while stopped: ratio 0/1, applied at the middle of the flip.
        double before = timer().getActivityRatio();
        fling(-400, 0);
        // Checked before any idling: the swipe alone leaves the ratio at its old value.
        assertEquals(before, timer().getActivityRatio(), 0);
        idle(1000);
        assertEquals(0, timer().getActivityRatio(), 0);
        // With ratio 0 the sitting share is 0:00 and walking shows its full 5:00; ratio 1 below
        // gives the full 25:00 of sitting.
        assertEquals("0:00", label(R.id.sitting_timer_label));
        assertEquals("5:00", label(R.id.walking_timer_label));
        // A scale of 1 after the idle shows the flip animation has finished.
        assertEquals(1f, indicator.getScaleX(), 0);
        fling(400, 0);
        idle(1000);
        assertEquals(1, timer().getActivityRatio(), 0);
        assertEquals("25:00", label(R.id.sitting_timer_label));
        // Each earlier start was consumed by an assertServiceStarted call, so null here means
        // switching, stopping and the ratio flips queued no further start.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void job5_shakeSwitchesRunningTimerWhenSettingOn() {
        launch();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        controller.pause().resume(); // the screen comes back with an accelerometer present
        idle(1000);
        // One listener after resume shows the screen registers for the accelerometer on resume
        // once one exists.
        assertEquals(1, shadowSensors.getListeners().size());

        shake(shadowSensors, accelerometer);
        assertTrue("a stopped timer is left alone", timer().isStopped());
        assertNull(ShadowToast.getLatestToast());

        click(R.id.sitting_status_button);
        shake(shadowSensors, accelerometer);
        assertTrue(timer().isWalking());
        assertEquals(activity.getString(R.string.switching_timer), ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern {0, 200} means no delay, then 200 ms of vibration.
        assertArrayEquals(new long[] {0, 200}, shadowOf(vibrator).getPattern());

        controller.pause();
        assertTrue("not listening while paused", shadowSensors.getListeners().isEmpty());
        // Turning the setting off while paused makes the next resume skip registration entirely.
        AppPreferences.getInstance().setShakeSwitching(false);
        controller.resume();
        idle(1000);
        assertTrue("setting off: no listener", shadowSensors.getListeners().isEmpty());
    }

    private static void shake(ShadowSensorManager sensors, Sensor accelerometer) {
        // Six readings alternate between +6 and -6 on all three axes, one second apart in
        // nanoseconds, giving the detector repeated direction changes; the idle afterwards lets
        // the resulting switch, toast and vibration run.
        for (int i = 0; i < 6; i++) {
            float g = i % 2 == 0 ? 6f : -6f;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {g, g, g}).setTimestamp(1_000_000_000L * (i + 1)).build());
        }
        idle(1000);
    }

    @Test
    public void job6_volumeKeysChangeRatioOrToggleOrPassThrough() {
        launch();
        timer().setActivityRatio(0.5);
        // In the default mode volume up raises the ratio by 0.1 and returns true, meaning the key
        // was consumed.
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0.6, timer().getActivityRatio(), 1e-9);
        TimerModel saved = TimerPersistence.load(); // read back from the recovery file
        // A different instance carrying the same ratio shows the value came back from storage, not
        // from the live model.
        assertNotSame(timer(), saved);
        assertEquals(0.6, saved.getActivityRatio(), 1e-9);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0.4, TimerPersistence.load().getActivityRatio(), 1e-9);
        // 0.4 of the 25-minute sitting time is 600 s, shown as 10:00.
        assertEquals("10:00", label(R.id.sitting_timer_label));

        // Action 1 makes the keys drive the timer: up starts walking, then down switches walking
        // to sitting and a second down stops it.
        AppPreferences.getInstance().setVolumeButtonAction(1);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(timer().isWalking());
        assertServiceStarted();
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(timer().isSitting());
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(timer().isStopped());

        // With volume switching off the keys return false, leaving them to the system, and neither
        // the timer state nor the ratio moves.
        AppPreferences.getInstance().setVolumeButtonSwitching(false);
        double ratio = timer().getActivityRatio();
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(timer().isStopped());
        assertEquals(ratio, timer().getActivityRatio(), 0);
    }

    @Test
    public void job7_seekBarSetsRatioWhileStoppedAndIsLockedWhileRunning() {
        launch();
        SeekBar bar = activity.findViewById(R.id.activity_ratio_seekbar);
        seekTo(0.25f);
        assertEquals(0.25, timer().getActivityRatio(), 1e-9);
        // 0.25 of 25 minutes is 375 s (6:15); walking gets the other 0.75 of 5 minutes, 225 s
        // (3:45).
        assertEquals("6:15", label(R.id.sitting_timer_label));
        assertEquals("3:45", label(R.id.walking_timer_label));

        click(R.id.sitting_status_button);
        seekTo(0.75f);
        // While running the tap is ignored: the ratio stays 0.25, the bar shows 375 of 1500
        // sitting seconds as 250, and an alpha of 0 hides the thumb.
        assertEquals(0.25, timer().getActivityRatio(), 1e-9);
        assertEquals(250, bar.getProgress());
        assertEquals(0, bar.getThumb().getAlpha());

        click(R.id.sitting_status_button);
        seekTo(0.75f);
        assertEquals(0.75, timer().getActivityRatio(), 1e-9);
        // After stopping, the bar works again: 0.75 × 1500 s = 1125 sitting seconds.
        assertEquals(1125, timer().getSittingSeconds());
    }

    @Test
    public void limitReachedWhilePausedShakesNoButtonOnceTheScreenIsDestroyed() throws Exception {
        launch();
        click(R.id.sitting_status_button);
        controller.pause();
        timer().setActivityAndSeconds(ActivityState.SITTING, 0); // the service's last tick, in the background
        // The fragment's private timer field is read by reflection: it is set once the limit is
        // hit while paused, and destroying the screen must leave it null.
        Field shakeTimer = TimerFragment.class.getDeclaredField("timer");
        shakeTimer.setAccessible(true);
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNotNull(shakeTimer.get(fragment));
        controller.stop().destroy();
        assertNull(shakeTimer.get(fragment));
    }

    @Test
    public void job9_soundProfileActionCyclesTitleAndIcon() {
        launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Each row pairs the title string and icon drawable expected after one more tap, in cycle
        // order; four taps lead from the default profile back round to it.
        int[][] expected = {
                {R.string.sound_profile_sound_only, R.drawable.ic_sound_profile_sound_only},
                {R.string.sound_profile_vibration_only, R.drawable.ic_sound_profile_vibration_only},
                {R.string.sound_profile_silent, R.drawable.ic_sound_profile_no_sound_no_vibration},
                {R.string.sound_profile_general, R.drawable.ic_sound_profile_general}};
        assertTrue(AppPreferences.getInstance().isSoundProfileDefault());
        for (int[] step : expected) {
            // performIdentifierAction runs the menu item's action as a tap would; the short idle
            // lets the title and icon update.
            toolbar.getMenu().performIdentifierAction(R.id.sound_profile_action, 0);
            idle(100);
            MenuItem item = toolbar.getMenu().findItem(R.id.sound_profile_action);
            assertEquals(activity.getString(step[0]), item.getTitle().toString());
            // getCreatedFromResId tells which drawable resource the icon was created from.
            assertEquals(step[1], shadowOf(item.getIcon()).getCreatedFromResId());
        }
        assertTrue(AppPreferences.getInstance().isSoundProfileDefault());
    }
}

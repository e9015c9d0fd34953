/*
 * Exercises TimerModel directly, with each hand-called tick counting as one second and no service
 * or looper involved. The tests check how the sitting and walking seconds follow from the activity
 * ratio, how a switch keeps that ratio, and how the repeats of the finished alert count down.
 * Repeat counts and intervals come from the AppPreferences singleton, which tearDown resets
 * through TestState after each test.
 */
package yar.eim.stopsitting.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.TestState;

/**
 * The TimerModel rules that the timer screen, the service and the alerts rest on (default limits
 * 25 and 5 minutes).
 */
@RunWith(RobolectricTestRunner.class)
public class TimerModelTest {

    @After
    public void tearDown() {
        TestState.reset();
    }

    private static void tick(TimerModel model, int times) {
        for (int i = 0; i < times; i++) {
            // One call is one timer second, and no clock takes part.
            model.tick();
        }
    }

    @Test
    public void switchingKeepsRatioAndDerivesOtherTimerAndTickStopsAtZero() {
        TimerModel model = new TimerModel();
        // With no timer running, switchTimer and tick leave the default 1500 s as it is.
        model.switchTimer(); // idle: nothing to switch
        model.tick();
        assertTrue(model.isStopped());
        assertEquals(1500, model.getSittingSeconds());

        model.setActivityState(ActivityState.SITTING);
        tick(model, 300);
        assertEquals(1200, model.getSittingSeconds());
        // The ratio is sitting seconds over the limit, 1200/1500 = 0.8; the walking owed is (1 −
        // 0.8) × 300 = 60.
        assertEquals(0.8, model.getActivityRatio(), 1e-9);
        assertEquals(60, model.getWalkingSeconds()); // the 20% used, of 5 minutes

        model.switchTimer();
        assertTrue(model.isWalking());
        assertEquals(0.8, model.getActivityRatio(), 1e-9);
        assertEquals(1200, model.getSittingSeconds());
        tick(model, 30); // each walking second gives back 5 sitting seconds
        assertEquals(30, model.getWalkingSeconds());
        // 30 walking seconds give back 30 × 5 = 150 sitting seconds: 1200 + 150 = 1350.
        assertEquals(1350, model.getSittingSeconds());
        // 31 ticks is one more than the 30 left; the tick at zero changes nothing, so walking
        // stays at 0 and sitting stays capped at 1500.
        tick(model, 31);
        assertEquals(0, model.getWalkingSeconds());
        assertEquals(1.0, model.getActivityRatio(), 1e-9);
        assertEquals(1500, model.getSittingSeconds());
        assertTrue(model.isFinished());

        model.switchTimer();
        assertTrue(model.isSitting());
        // Switching clears the finished flag, and so does stopping.
        assertFalse(model.isFinished());
        model.setActivityState(ActivityState.NONE);
        assertFalse(model.isFinished());

        // A start with given seconds is a change of state for the screen's animations.
        model.setActivityAndSeconds(ActivityState.WALKING, 100);
        assertTrue(model.isStateChanged());
    }

    @Test
    public void repeatAlertsComeCountPlusOneTimesEachAfterTheInterval() {
        AppPreferences.getInstance().setSittingRepeatCount(2);
        AppPreferences.getInstance().setSittingRepeatInterval(1);
        TimerModel model = new TimerModel();
        // One second left, so the next tick finishes the timer.
        model.setActivityAndSeconds(ActivityState.SITTING, 1);
        model.prepareRepeatNotification();
        assertFalse(model.isRepeatDue());
        model.tick();
        assertTrue(model.isFinished());

        int alerts = 0;
        // 400 one-second steps cover the first alert and the two repeats 60 s apart, with room to
        // show no fourth one comes.
        for (int second = 0; second < 400; second++) {
            model.prepareRepeatNotification(); // no effect once finished
            if (model.isRepeatDue()) {
                alerts++;
                // Each alert restarts the 60 s delay and uses up one repeat.
                model.resetFinishedNotificationDelay();
                model.decrementRepeatFinishedNotification();
                assertEquals(60, model.getFinishedNotificationDelaySeconds());
            }
            model.tickFinishedNotificationDelay();
        }
        // Two repeats plus the first alert make 3; the counter then stays at 0 instead of going
        // negative.
        assertEquals(3, alerts);
        assertEquals(0, model.getRepeatFinishedNotification());
        model.decrementRepeatFinishedNotification();
        assertEquals(0, model.getRepeatFinishedNotification());

        // Walking uses its own count; a restart of the timer re-arms the alerts.
        AppPreferences.getInstance().setWalkingRepeatCount(4);
        model.setActivityState(ActivityState.WALKING);
        model.prepareRepeatNotification();
        // A new state re-arms the alerts: count 4 + 1 = 5, with the delay back at 0.
        assertEquals(5, model.getRepeatFinishedNotification());
        assertEquals(0, model.getFinishedNotificationDelaySeconds());
    }

    @Test
    public void activityRatioIsClampedAndRewritesBothTimers() {
        TimerModel model = new TimerModel();
        // Ratio 0.25 gives sitting 0.25 × 1500 = 375 and walking 0.75 × 300 = 225.
        model.setActivityRatio(0.25);
        assertEquals(375, model.getSittingSeconds());
        assertEquals(225, model.getWalkingSeconds());
        // A ratio above 1 is clamped to 1.
        model.setActivityRatio(1.7);
        assertEquals(1.0, model.getActivityRatio(), 0);
        assertEquals(1500, model.getSittingSeconds());
        assertEquals(0, model.getWalkingSeconds());
        model.setActivityState(ActivityState.SITTING);
        // A ratio below 0 is clamped to 0, which empties sitting, and a sitting timer at 0 s
        // counts as finished.
        model.setActivityRatio(-0.5);
        assertEquals(0.0, model.getActivityRatio(), 0);
        assertEquals(0, model.getSittingSeconds());
        assertEquals(300, model.getWalkingSeconds());
        assertTrue(model.isFinished());
    }
}

/*
 * Checks helpers that the timer labels, the notification and the alerts depend on. It covers
 * duration and minute formatting, the mapping from the timer's activity ratio to an index from 0
 * to 24 with its colour, status bar view and face drawables, and the vibration pattern table with
 * its out-of-range cases. The ratio test sets state on the shared timer, so tearDown resets static
 * state.
 */
package yar.eim.evvalor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yar.eim.evvalor.vibration.VibrationController;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.R;
import yar.eim.stopsitting.TestState;

/**
 * Rules that the timer labels, the notification colours and the alert patterns rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @After
    public void tearDown() {
        TestState.reset();
    }

    @Test
    public void durationsGainAnHourFieldAndScheduleTimesMayBeUnset() {
        // 1497 seconds is 24 minutes and 57 seconds. 3605 goes past an hour, so an hour field is
        // added: 1:00:05.
        assertEquals("24:57", TimeFormat.formatDuration(1497));
        assertEquals("1:00:05", TimeFormat.formatDuration(3605));
        assertEquals("9:30", TimeFormat.formatMinutesSeconds(570));
        // 570 = 9 * 60 + 30 gives 9:30. A null value stands for an unset schedule time and gives
        // dashes.
        assertEquals("--:--", TimeFormat.formatMinutesSeconds(null));
    }

    @Test
    public void ratioPicksColourBarAndFaceFromOneIndex() {
        EvvaLor.getTimer().setActivityRatio(0.5);
        // Ratio 0.5 gives index 12, halfway up the range from 0 to 24, along with the matching
        // status bar view and the neutral face.
        assertEquals(12, FaceIndicator.currentIndex());
        assertEquals(R.id.status_bar_progressbar_12, FaceIndicator.currentProgressBarId());
        assertEquals(R.drawable.neutral, FaceIndicator.smileIcon());
        EvvaLor.getTimer().setActivityRatio(1);
        assertEquals(24, FaceIndicator.currentIndex());
        // Ratio 1 gives the top index, 24, and the last entry of the colour table.
        assertEquals(FaceIndicator.ratioColors[24], FaceIndicator.currentColor());
        assertEquals(R.drawable.smile, FaceIndicator.smileIcon());
        assertEquals(R.drawable.upset, FaceIndicator.faceIcon());
        EvvaLor.getTimer().setActivityRatio(0);
        assertEquals(R.drawable.sad, FaceIndicator.smileIcon());
        // Ratio 0 gives the sad and cry drawables.
        assertEquals(R.drawable.cry, FaceIndicator.faceIcon());
    }

    @Test
    public void patternZeroAndOutOfRangeGiveNoVibration() {
        assertArrayEquals(new long[0], VibrationController.getPattern(0));
        // Index 0, and patterns.length (one past the end of the table), both give an empty
        // pattern.
        assertArrayEquals(new long[0], VibrationController.getPattern(VibrationController.patterns.length));
        String[] first = EvvaLor.getContext().getResources().getStringArray(R.array.vibration_pattern1);
        assertEquals(first.length, VibrationController.getPattern(1).length);
        // Pattern 1 has the same length as its string array resource and the same value at
        // position 1.
        assertEquals(Long.parseLong(first[1]), VibrationController.getPattern(1)[1]);
    }
}

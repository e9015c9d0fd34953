/*
 * Maps the timer's activity ratio to a position in a color table read from resources. That one
 * position then picks a tint color, a status-bar progress bar id and a face drawable. Every public
 * method recomputes the position from EvvaLor.getTimer().getActivityRatio(), so each result
 * reflects the timer at the moment of the call. The color table is loaded in the static
 * initializer, so EvvaLor.getContext() must return a context before the class is first used.
 */
package yar.eim.evvalor.utils;

import android.graphics.drawable.Drawable;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.EvvaLor;

public final class FaceIndicator {
    public static final int[] ratioColors =  EvvaLor.getContext().getResources().getIntArray(R.array.activity_ratio_colors);

    /**
     * Progress bar ids belonging to status bar notifications
     */
    public static final int[] progressBarIds = {
            R.id.status_bar_progressbar_0,
            R.id.status_bar_progressbar_1,
            R.id.status_bar_progressbar_2,
            R.id.status_bar_progressbar_3,
            R.id.status_bar_progressbar_4,
            R.id.status_bar_progressbar_5,
            R.id.status_bar_progressbar_6,
            R.id.status_bar_progressbar_7,
            R.id.status_bar_progressbar_8,
            R.id.status_bar_progressbar_9,
            R.id.status_bar_progressbar_10,
            R.id.status_bar_progressbar_11,
            R.id.status_bar_progressbar_12,
            R.id.status_bar_progressbar_13,
            R.id.status_bar_progressbar_14,
            R.id.status_bar_progressbar_15,
            R.id.status_bar_progressbar_16,
            R.id.status_bar_progressbar_17,
            R.id.status_bar_progressbar_18,
            R.id.status_bar_progressbar_19,
            R.id.status_bar_progressbar_20,
            R.id.status_bar_progressbar_21,
            R.id.status_bar_progressbar_22,
            R.id.status_bar_progressbar_23,
            R.id.status_bar_progressbar_24
    };

    /**
     * Passes the drawable and the color for the current ratio to DrawableUtils.tint.
     */
    public static void applyTint(Drawable drawable) {
        int color = currentColor();
        DrawableUtils.tint(drawable, color);
    }

    public static int currentColor() {
        return ratioColors[currentIndex()];
    }

    /**
     * Uses the same currentIndex as currentColor, so the chosen bar and the tint come from the
     * same position.
     */
    public static int currentProgressBarId() {
        return progressBarIds[currentIndex()];
    }

    public static int currentIndex() {
         // Scales the ratio to the range 0 to n-1, where n is the color count, then truncates
         // after adding 0.2, so a fractional part of 0.8 or more rounds up. With n = 25, a ratio
         // of 0.5 gives 0.2 + 12 = 12.2, which is index 12. A ratio of 0.16 gives 0.2 + 3.84 =
         // 4.04, which is index 4. A ratio of 1 gives n-1.
         return (int)(0.2 + EvvaLor.getTimer().getActivityRatio() * (ratioColors.length - 1));
    }

    public static int smileIcon() {
        // Compares the 1-based position (index + 1) against fractions of n. With n = 25, positions
        // above 17 (0.68 × 25) give smile. Positions 8 to 17 give neutral. Positions 1 to 7 (at
        // most 0.28 × 25) give sad.
        double currentIndex = currentIndex() + 1;
        if (currentIndex > 0.68 * ratioColors.length) {
            return R.drawable.smile;
        } else if (currentIndex <= 0.68 * ratioColors.length && currentIndex > 0.28 * ratioColors.length) {
            return R.drawable.neutral;
        } else if (currentIndex <= 0.28 * ratioColors.length) {
            return R.drawable.sad;
        }
        return android.R.color.transparent;
    }

    public static int faceIcon() {
        // Splits the same 1-based position into fifteen bands, from upset at the top to cry at the
        // bottom. Most bands are 8% of n wide and some are 4%. With n = 25, position 25 (above 24)
        // gives upset, positions 23 and 24 (above 22) give big_smile, and position 22 gives kiki.
        double currentIndex = currentIndex() + 1;
        if (currentIndex > 0.96 * ratioColors.length) {
            return R.drawable.upset;
        } else if (currentIndex <= 0.96 * ratioColors.length && currentIndex > 0.88 * ratioColors.length) {
            return R.drawable.big_smile;
        } else if (currentIndex <= 0.88 * ratioColors.length && currentIndex > 0.80 * ratioColors.length) {
            return R.drawable.kiki;
        } else if (currentIndex <= 0.80 * ratioColors.length && currentIndex > 0.72 * ratioColors.length) {
            return R.drawable.wink;
        } else if (currentIndex <= 0.72 * ratioColors.length && currentIndex > 0.68 * ratioColors.length) {
            return R.drawable.squint;
        } else if (currentIndex <= 0.68 * ratioColors.length && currentIndex > 0.60 * ratioColors.length) {
            return R.drawable.neutral_surprise;
        } else if (currentIndex <= 0.60 * ratioColors.length && currentIndex > 0.52 * ratioColors.length) {
            return R.drawable.tongue;
        } else if (currentIndex <= 0.52 * ratioColors.length && currentIndex > 0.44 * ratioColors.length) {
            return R.drawable.neutral_squint;
        } else if (currentIndex <= 0.44 * ratioColors.length && currentIndex > 0.36 * ratioColors.length) {
            return R.drawable.surprised;
        } else if (currentIndex <= 0.36 * ratioColors.length && currentIndex > 0.28 * ratioColors.length) {
            return R.drawable.strong_tongue;
        } else if (currentIndex <= 0.28 * ratioColors.length && currentIndex > 0.20 * ratioColors.length) {
            return R.drawable.unsure;
        } else if (currentIndex <= 0.20 * ratioColors.length && currentIndex > 0.12 * ratioColors.length) {
            return R.drawable.unsure_squint;
        } else if (currentIndex <= 0.12 * ratioColors.length && currentIndex > 0.08 * ratioColors.length) {
            return R.drawable.sad_cry;
        } else if (currentIndex <= 0.08 * ratioColors.length && currentIndex > 0.04 * ratioColors.length) {
            return R.drawable.grumpy;
        } else if (currentIndex <= 0.04 * ratioColors.length) {
            return R.drawable.cry;
        }
        return android.R.color.transparent;
    }
}

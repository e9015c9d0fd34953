package yar.eim.evvalor.vibration;

import android.content.Context;
import android.os.Vibrator;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.evvalor.preferences.AppPreferences;

/**
 * Plays taps, long buzzes and the timer patterns. Index 0 of patterns is null and stands for no
 * vibration. Valid indexes start at 1.
 */
public class VibrationController
{
    /**
     * Predefined vibration patterns
     *
     * <p>
     * Each sample in array contains periods in milliseconds.
     * First value is the amount of time to wait (off) before
     * starting the vibration, second value is the amount of time
     * to vibrate, then the next number is the amount of time to wait,
     * etc.
     */
    public final static String[][] patterns = { null,
            EvvaLor.getContext().getResources().getStringArray(R.array.vibration_pattern1),
            EvvaLor.getContext().getResources().getStringArray(R.array.vibration_pattern2),
            EvvaLor.getContext().getResources().getStringArray(R.array.vibration_pattern3),
            EvvaLor.getContext().getResources().getStringArray(R.array.vibration_pattern4),
            EvvaLor.getContext().getResources().getStringArray(R.array.vibration_pattern5),
            EvvaLor.getContext().getResources().getStringArray(R.array.vibration_pattern6),
            EvvaLor.getContext().getResources().getStringArray(R.array.vibration_pattern7),
            EvvaLor.getContext().getResources().getStringArray(R.array.vibration_pattern8),
            EvvaLor.getContext().getResources().getStringArray(R.array.vibration_pattern9)
    };

    protected static VibrationController instance;
    private Vibrator vibrator;

    /*
     * Whether a running vibration may be stopped by cancelVibration()
     */
    private boolean enabled = true;

    /**
     * Public, so instances can be created besides the shared one from getInstance().
     */
    public VibrationController()
    {
        vibrator = (Vibrator) EvvaLor
                .getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static VibrationController getInstance()
    {
        if (instance != null)
            return instance;

        instance = new VibrationController();

        return instance;
    }

    /**
     * Get pattern of vibration which is one of {@link #patterns}.
     *
     * @param index the index of the pattern in {@link #patterns}
     * @return a pattern which is a vibration schedule
     * represented by off and on intervals, empty for an index out of range
     */
    public static long[] getPattern(int index)
    {
        // Index 0 and out-of-range indexes give an empty schedule rather than failing.
        if (index <= 0 || index >= patterns.length)
            return new long[0];

        long[] pattern = new long[patterns[index].length];

        for (int i = 0; i < patterns[index].length; i++)
        {
            // Parsed on every call. Each resource entry must be a plain integer string, or
            // parseLong throws NumberFormatException.
            pattern[i] = Long.parseLong(patterns[index][i]);
        }

        return pattern;
    }

    public void cancelVibration()
    {
        // While enabled is false, a running vibration survives this call.
        if (hasVibrator() && enabled)
        {
            vibrator.cancel();
        }
    }

    public boolean hasVibrator()
    {
        return vibrator.hasVibrator();
    }

    public void vibrateTap()
    {
        if (!EvvaLor.isHapticFeedbackEnabled())
            return;

        if (hasVibrator())
        {
            // The cancel must come before enabled is cleared. Otherwise it would be skipped and
            // the tap would overlap a running pattern.
            cancelVibration();

            // Protects the tap from being cut off by a later cancelVibration() until the flag is
            // set again.
            enabled = false;
            vibrator.vibrate(new long[] {0, 50}, -1);
        }
    }

    public void vibrateLong()
    {
        if (hasVibrator())
        {
            cancelVibration();

            enabled = false;
            vibrator.vibrate(new long[] {0, 200}, -1);
        }
    }

    /**
     * Vibrate the device with the pattern used to notify the sitting timer gone off
     *
     * @param enable whether vibrations may be stopped by {@link #cancelVibration()}
     */
    public void applySittingPattern(boolean enable)
    {
        // Set before vibratePattern() runs, so with false the previous vibration is not cancelled
        // either.
        enabled = enable;

        vibratePattern(AppPreferences.getInstance().getSittingVibrationPattern());
    }

    public void vibratePattern(int index)
    {
        if (hasVibrator())
        {
            cancelVibration();
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(getPattern(index),-1);
        }
    }

    /**
     * Vibrate the device with the pattern used to notify the walking timer gone off
     *
     * @param enable whether vibrations may be stopped by {@link #cancelVibration()}
     */
    public void applyWalkingPattern(boolean enable)
    {
        enabled = enable;

        vibratePattern(AppPreferences.getInstance().getWalkingVibrationPattern());
    }
}

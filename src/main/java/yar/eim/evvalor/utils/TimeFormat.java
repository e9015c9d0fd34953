package yar.eim.evvalor.utils;

import java.util.Locale;

/**
 * A collection of static methods for time conversions
 */
public final class TimeFormat
{
    /**
     * Formats a time passed in seconds into the format `minutes:seconds`
     *
     * Example: 5334 seconds become 88:54
     *
     * @param seconds the duration to be formatted
     * @return a string of format MM:SS
     */
    public static String formatMinutesSeconds(Integer seconds)
    {
        if (seconds == null)
            return "--:--";

        // Minutes are not wrapped into hours. For example, 5334 gives 88 minutes and 54 seconds.
        int minutes =   seconds / 60;
        int secs = seconds % 60;

        // Locale.US keeps the digits and separators the same whatever the device language.
        return String.format(Locale.US,"%d:%02d", minutes, secs);
    }

    /**
     * Formats a time passed in seconds into the format `hours:minutes:seconds`
     *
     * Example: 5334 seconds become 1:28:54;
     * 83 seconds become 1:23
     *
     * @param seconds the duration to be formatted
     * @return a string of format H:MM:SS or M:SS
     */
    public static String formatDuration(int seconds)
    {
        // At one hour or more the output gains an hour field. For example, 3605 becomes 1:00:05.
        int hours = seconds / 3600;

        if (hours > 0)
        {
            int minutes = seconds % 3600 / 60;
            int secs = seconds % 3600 % 60;
            return String.format(Locale.US,"%d:%02d:%02d", hours, minutes, secs);
        }
        else
        {
            return String.format(Locale.US,"%d:%02d", seconds / 60, seconds % 60);
        }
    }
}

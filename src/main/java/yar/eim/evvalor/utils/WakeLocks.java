package yar.eim.evvalor.utils;

import android.content.Context;
import android.os.PowerManager;

import yar.eim.stopsitting.EvvaLor;

/**
 * This class contains methods to deal with wake lock and power functionality.
 */
public final class WakeLocks
{
    /**
     * Each field is created lazily by its getter and then reused, so callers share one lock of
     * each kind.
     */
    protected static PowerManager.WakeLock screenWakeLock;
    protected static PowerManager powerManager;
    protected static PowerManager.WakeLock partialWakeLock;

    /**
     * Gets a power manager instance
     * Also initializes if called the first time
     *
     * @return the power manager
     */
    public static PowerManager getPowerManager()
    {
        if (powerManager != null)
            return powerManager;

        powerManager = (PowerManager) EvvaLor.getContext()
                .getSystemService(Context.POWER_SERVICE);

        return powerManager;
    }

    /**
     * Returns a screen wake-lock lock instance
     * Also initializes if called the first time
     *
     * @return a wake-lock
     */
    public static PowerManager.WakeLock getScreenWakeLock()
    {
        if (screenWakeLock != null)
            return screenWakeLock;

        // When acquired, this lock turns the screen on and keeps it bright. Both locks use the
        // EvvaLor class name as their tag.
        screenWakeLock = getPowerManager().newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                EvvaLor.class.getName());

        return screenWakeLock;
    }

    /**
     * Returns a partial wake-lock instance
     * Also initializes if called the first time
     *
     * @return a wake-lock
     */
    public static PowerManager.WakeLock getPartialWakeLock()
    {
        if (partialWakeLock != null)
            return partialWakeLock;

        // Keeps the CPU running while the screen may stay off.
        partialWakeLock = getPowerManager().
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        EvvaLor.class.getName());

        return partialWakeLock;
    }

    /**
     * Checks whether the app is in list of those the system will not
     * apply any battery optimization to.
     * See {@link PowerManager#isIgnoringBatteryOptimizations(String)}
     *
     * @return boolean
     */
    public static boolean isBatteryOptimizationIgnored()
    {
        boolean disabledOptimization;

        String packageName = EvvaLor.getContext().getPackageName();

        PowerManager powerManager = getPowerManager();

        // This PowerManager method exists only from API level 23.
        disabledOptimization = powerManager.isIgnoringBatteryOptimizations(packageName);

        return disabledOptimization;
    }

    /**
     * Checks whether the device is in Doze mode while the app is not
     * exempted from battery optimizations.
     *
     * @return boolean
     */
    public static boolean isDozingRestricted()
    {
        // True only when the device is idling in Doze and the app is not exempt from battery
        // optimization.
        return getPowerManager().isDeviceIdleMode()
                && (!isBatteryOptimizationIgnored());
    }
}

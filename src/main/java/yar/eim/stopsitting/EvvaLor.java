/*
 * Holds process-wide state in static fields: the application context and a shared timer model,
 * both set in onCreate when the process starts and read by other code through static getters. On
 * first run, onCreate writes default preferences, then shows the progress notification and creates
 * the alert singleton. writeLog appends timestamped lines to a file in app-specific external
 * storage, but only in debuggable builds. isHapticFeedbackEnabled reads a system setting, and
 * shouldShowAds reads an app preference.
 */
package yar.eim.stopsitting;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import yar.eim.stopsitting.notification.TimerAlerts;
import yar.eim.stopsitting.notification.NotificationHelper;
import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.timer.TimerModel;
import yar.eim.evvalor.utils.DebugFlags;

public class EvvaLor extends Application {

    private static Context appContext;
    private static TimerModel appTimers;

    public static Context getContext() {
        return appContext;
    }

    public static TimerModel getTimer() {
        // Creates the model on demand if none exists yet; onCreate assigns a new instance
        // regardless of this one.
        if (appTimers == null) appTimers = new TimerModel();
        return appTimers;
    }

    private void applyDefaultPreferences() {
        // Writes the defaults only while the first-time flag is set. The flag is cleared only
        // after every value is written. Limits and vibration patterns come from integer resources,
        // while repeat counts, intervals and switching options are fixed literals.
        if (AppPreferences.getInstance().isFirstTime()) {
            AppPreferences.getInstance().setSittingLimit(appContext.getResources().getInteger(R.integer.default_sitting_timer_limit));
            AppPreferences.getInstance().setWalkingLimit(appContext.getResources().getInteger(R.integer.default_walking_timer_limit));
            AppPreferences.getInstance().setSittingVibrationPattern(appContext.getResources().getInteger(R.integer.default_sitting_timer_vibration_pattern));
            AppPreferences.getInstance().setWalkingVibrationPattern(appContext.getResources().getInteger(R.integer.default_walking_timer_vibration_pattern));
            AppPreferences.getInstance().setSittingRepeatCount(3);
            AppPreferences.getInstance().setSittingRepeatInterval(1);
            AppPreferences.getInstance().setWalkingRepeatCount(1);
            AppPreferences.getInstance().setWalkingRepeatInterval(3);
            AppPreferences.getInstance().setVolumeButtonSwitching(true);
            AppPreferences.getInstance().setVolumeButtonAction(0);
            AppPreferences.getInstance().setShakeSwitching(true);
            AppPreferences.getInstance().setSwipeSwitching(true);
            
            AppPreferences.getInstance().setFirstTime(false);
        }
    }

    public static boolean isHapticFeedbackEnabled() {
        // A missing setting defaults to 0 and counts as off; any nonzero value counts as enabled.
        return Settings.System.getInt(appContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
    }

    public static void writeLog(String log) {
        // When DebugFlags does not report the app as debuggable, the call does nothing.
        if (DebugFlags.isDebuggable(appContext)) {
            File logFile = new File(getContext().getExternalFilesDir(""), "log.txt");
            try {
                if (!logFile.exists())
                    logFile.createNewFile();
                // Opens in append mode, so each call adds one line of the form "<date> :
                // <message>". The finally block closes the writer even when the write throws.
                FileWriter writer = new FileWriter(logFile, true);
                try {
                    writer.write(new Date() + " : " + log + "\n");
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                // The IOException is printed and swallowed, so callers never see a logging
                // failure.
                e.printStackTrace();
            }
        }
    }

    public static void setContext(Context context) {
        // A null argument is ignored, so a stored context is never cleared through this method.
        if (context != null) {
            appContext = context;
        }
    }

    public static boolean shouldShowAds() {
        return !AppPreferences.getInstance().isAdsRemoved();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stores the application context rather than an activity, so the static reference does not
        // tie up any activity.
        appContext = getApplicationContext();
        appTimers = new TimerModel();
        // Defaults are written before the progress notification is shown and before TimerAlerts is
        // first created.
        applyDefaultPreferences();
        NotificationHelper.showProgressNotification();
        TimerAlerts.getInstance(); // instance is created for its initialization only
    }


}

package yar.eim.stopsitting;

import androidx.appcompat.app.AppCompatDelegate;

import com.android.billingclient.api.BillingClient;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;

import evvalor.schedule_manager.ScheduleStore;
import evvalor.schedule_manager.ScheduleTimerEntity;
import yar.eim.stopsitting.timer.ActivityState;

/**
 * The app keeps singletons in static fields, which outlive one Robolectric test. Call reset() after
 * each test so that the next test's application starts them anew.
 */
public final class TestState {

    public static void reset() {
        for (ScheduleTimerEntity schedule : ScheduleStore.INSTANCE.getSchedulesObservable().blockingFirst()) {
            ScheduleStore.INSTANCE.removeSchedule(schedule);
        }
        BillingClient.setOwnedForTest(Collections.<String>emptyList());
        clear("yar.eim.stopsitting.notification.NotificationHelper", "builder", null);
        clear("yar.eim.stopsitting.notification.NotificationHelper", "timerTitle", "");
        clear("yar.eim.stopsitting.notification.NotificationHelper", "statusText", "");
        clear("yar.eim.stopsitting.notification.NotificationHelper", "iconRes", android.R.drawable.stat_notify_error);
        clear("yar.eim.stopsitting.notification.TimerAlerts", "instance", null);
        clear("yar.eim.evvalor.vibration.VibrationController", "instance", null);
        clear("yar.eim.evvalor.utils.WakeLocks", "powerManager", null);
        clear("yar.eim.evvalor.utils.WakeLocks", "screenWakeLock", null);
        clear("yar.eim.evvalor.utils.WakeLocks", "partialWakeLock", null);
        clear("yar.eim.evvalor.utils.DebugFlags", "appDebuggable", null);
        clear("yar.eim.evvalor.preferences.AppPreferences", "instance", null);
        clear("yar.eim.stopsitting.ads.AdManager", "instance", null);
        clear("yar.eim.stopsitting.timer.TimerModel", "previousUserActivity", ActivityState.NONE);
        // Activities of earlier tests are never destroyed: forget them, so that a night mode
        // change recreates only the current test's activity.
        ((Collection<?>) get("androidx.appcompat.app.AppCompatDelegate", "sActivityDelegates")).clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** The app as a new process starts it after the old one died: statics cleared, then EvvaLor.onCreate. */
    public static void newProcess() {
        reset();
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static Object get(String className, String fieldName) {
        try {
            return field(className, fieldName).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(String className, String fieldName, Object value) {
        try {
            field(className, fieldName).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}

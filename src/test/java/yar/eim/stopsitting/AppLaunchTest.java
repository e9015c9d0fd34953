/*
 * Launches the app as a launcher tap would, runs the main looper, and checks that the timer screen
 * sits inside the drawer layout with the starting labels. It then reads the preference defaults
 * written on first launch. Finally it calls the application's onCreate a second time to show that
 * a changed value survives another start. tearDown resets shared static state.
 */
package yar.eim.stopsitting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.evvalor.fragments.TimerFragment;
import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.activity.MainActivity;

/**
 * Starts the app as a launcher tap would: the manifest's application, then MainActivity through
 * its launcher intent. Run alone (see README) it prints the screen that is up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    @After
    public void tearDown() {
        TestState.reset();
    }

    @Test
    public void launcherTapShowsTimerAndWritesDefaultsOnce() {
        EvvaLor app = (EvvaLor) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, and the idle below lets posted work finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof TimerFragment);
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        TextView sitting = activity.findViewById(R.id.sitting_timer_label);
        TextView walking = activity.findViewById(R.id.walking_timer_label);
        assertEquals("25:00", sitting.getText().toString());
        // The sitting label shows the 25-minute default limit, and walking starts at zero.
        assertEquals("0:00", walking.getText().toString());
        System.out.println("Screen up: " + activity.getTitle() + " (" + shown.getClass().getSimpleName()
                + "), sitting " + sitting.getText() + ", walking " + walking.getText());

        // First-launch defaults are written once: a second start keeps a changed value.
        AppPreferences preferences = AppPreferences.getInstance();
        // The first onCreate has already written the defaults, so this is no longer the first
        // time.
        assertFalse(preferences.isFirstTime());
        assertEquals(25, preferences.getSittingLimit());
        assertEquals(3, preferences.getSittingRepeatCount());
        assertEquals(1, preferences.getSittingVibrationPattern());
        assertTrue(preferences.isShakeSwitchingEnabled());
        preferences.setSittingRepeatCount(7);
        app.onCreate();
        // A second onCreate keeps the changed repeat count of 7 instead of writing the default 3
        // again.
        assertEquals(7, preferences.getSittingRepeatCount());
    }
}

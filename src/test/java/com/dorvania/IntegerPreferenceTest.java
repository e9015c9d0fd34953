/*
 * Exercises the integer seek-bar preference on the Settings screen: each test opens MainActivity,
 * shows SettingsFragment, finds a preference's row in the fragment's RecyclerView and taps its
 * plus and minus buttons with raw touch events. Results are checked in three places: the value in
 * the app's SharedPreferences, the number shown in the row, and the seek bar's progress, which
 * counts whole steps from the minimum. The looper is paused, so the helpers advance it after every
 * action to let repeats, layout and stored changes happen.
 */
package com.dorvania;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.evvalor.fragments.SettingsFragment;
import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.R;
import yar.eim.stopsitting.TestState;
import yar.eim.stopsitting.activity.MainActivity;

/** The +/- seek-bar preference on the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class IntegerPreferenceTest {

    /**
     * Key of the sitting limit, used both to find its row and to read the stored value.
     */
    private static final String SITTING_LIMIT = "pref_key_sitting_timer_limit";

    private SettingsFragment fragment;
    private SharedPreferences prefs;

    @Before
    public void openSettings() {
        EvvaLor app = (EvvaLor) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        // The 100 ms advance that follows lets the fragment transaction and the list's first
        // layout finish.
        activity.showFragment(SettingsFragment.class, null, true);
        advance(100);
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Values are read from the same SharedPreferences the preference writes to.
        prefs = AppPreferences.getInstance().getSharedPreferences();
    }

    @After
    public void tearDown() {
        TestState.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(String key) {
        advance(100);
        RecyclerView list = fragment.getListView();
        // The adapter implements PreferencePositionCallback, which maps a key to its adapter
        // position; scrolling there and advancing again lays that row out, since
        // findViewHolderForAdapterPosition only finds rows that are currently laid out.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        advance(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the button, so (0, 0) falls inside its own bounds.
        MotionEvent event = MotionEvent.obtain(now, now, action, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Each tap is a down then an up with no time between, far short of the hold delay, so it steps
     * once.
     */
    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            touch(view, MotionEvent.ACTION_DOWN);
            touch(view, MotionEvent.ACTION_UP);
        }
        idle();
    }

    private static void assertShown(View row, int value, int progress) {
        assertEquals(String.valueOf(value), ((TextView) row.findViewById(R.id.seekbar_value)).getText().toString());
        assertEquals(progress, ((SeekBar) row.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void plusAndMinusStepOnceOnATapAndRepeatWhileHeld() {
        View row = row(SITTING_LIMIT);
        View plus = row.findViewById(R.id.increase);
        // Sitting limit: 1..120 minutes in steps of 1, stored 25.
        assertEquals(119, ((SeekBar) row.findViewById(R.id.seekbar)).getMax());
        assertShown(row, 25, 24);

        tap(plus, 1);
        assertEquals(26, prefs.getInt(SITTING_LIMIT, 0));
        assertShown(row, 26, 25);

        // Holding: nothing changes for 399 ms, the first repeat lands at 400 ms, and after 600 ms
        // in all plus the release the value stands three steps above 26.
        touch(plus, MotionEvent.ACTION_DOWN);
        advance(399);
        assertEquals(26, prefs.getInt(SITTING_LIMIT, 0));
        advance(1);
        assertEquals(27, prefs.getInt(SITTING_LIMIT, 0));
        advance(200);
        touch(plus, MotionEvent.ACTION_UP);
        // The long advance after release checks that no repeat keeps running once the finger is
        // up.
        advance(1000);
        assertEquals(29, prefs.getInt(SITTING_LIMIT, 0));
        assertShown(row, 29, 28);

        tap(row.findViewById(R.id.decrease), 1);
        assertEquals(28, prefs.getInt(SITTING_LIMIT, 0));
        assertShown(row, 28, 27);
        // The settings screen hands the stored limit to the stopped timer.
        assertEquals(28 * 60, EvvaLor.getTimer().getSittingSeconds());
    }

    @Test
    public void valueStaysWithinMinMaxInStepsAndAValidatorCanRefuseIt() {
        // min 10, max 52, step 5 (attrs minValue, maxValue, step), default 25.
        IntegerPreferenceCompat preference = new IntegerPreferenceCompat(fragment.requireContext(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.minValue, "10")
                        .addAttribute(R.attr.maxValue, "52")
                        .addAttribute(R.attr.step, "5")
                        .addAttribute(android.R.attr.defaultValue, "25")
                        .build());
        // The preference is added to the live screen so it gets a row and a stored value like the
        // real ones, under its own key.
        preference.setKey("test_int");
        fragment.getPreferenceScreen().addPreference(preference);
        View row = row("test_int");
        View plus = row.findViewById(R.id.increase);
        View minus = row.findViewById(R.id.decrease);
        // The bar spans (52 - 10) / 5 = 8.4 steps, rounded down to 8; the default 25 is (25 - 10)
        // / 5 = 3 steps in.
        assertEquals(8, ((SeekBar) row.findViewById(R.id.seekbar)).getMax());
        // Progress counts whole steps from min.
        assertShown(row, 25, 3);
        tap(plus, 1);
        assertEquals(30, prefs.getInt("test_int", 0));
        assertShown(row, 30, 4);

        // Clamped at max and at min; off the step grid the progress rounds down, the value stays.
        tap(plus, 6);
        // Six taps from 30 give 35, 40, 45, 50, then 52 where the max clamps; 52 is 8.4 steps,
        // shown as progress 8.
        assertEquals(52, prefs.getInt("test_int", 0));
        assertShown(row, 52, 8);
        tap(minus, 2);
        assertEquals(42, prefs.getInt("test_int", 0));
        // Two minus taps from 52 give 47 and 42, progress 6 for 6.4 steps, so stepping keeps the
        // off-grid offset instead of snapping to it.
        assertShown(row, 42, 6);
        tap(minus, 12);
        // Twelve taps more than cover the way down; the minimum clamps at 10 with progress 0.
        assertEquals(10, prefs.getInt("test_int", 0));
        assertShown(row, 10, 0);

        // A change listener that refuses a value keeps the old one everywhere.
        preference.setOnPreferenceChangeListener((p, newValue) -> (Integer) newValue != 15);
        // The one step to 15 is refused by the listener, so storage, label and bar all keep 10.
        tap(plus, 1);
        assertEquals(10, prefs.getInt("test_int", 0));
        assertShown(row, 10, 0);
    }
}

/*
 * Robolectric tests for SettingsFragment. Each test starts MainActivity from its launcher intent,
 * selects Settings in the drawer and takes the fragment from fragment_container. It then changes
 * preferences through the preference objects or straight through AppPreferences, and idles the
 * main looper so listeners run. The checks cover: every expected key being shown; changes reaching
 * the timer, theme, vibrator, ringtone and volume stream; enabled states and summaries following
 * the values; and the storage-permission path of the sound picker. TestState.reset runs after each
 * test.
 */
package app.evvalor.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.evvalor.vibration.VibrationController;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.R;
import yar.eim.stopsitting.TestState;
import yar.eim.stopsitting.activity.MainActivity;
import yar.eim.stopsitting.notification.TimerAlerts;
import yar.eim.stopsitting.timer.TimerModel;
import yar.eim.stopsitting.timer.persistence.TimerPersistence;

/** The Settings screen, opened from the drawer of the started app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Suffixes that exist once for the sitting timer and once for the walking timer; their 6
     * entries give 12 keys.
     */
    private static final String[] TIMER_KEYS = {"limit", "vibration_pattern", "notification_sound",
            "number_of_repeat_notification", "notification_repeats_interval", "turn_screen_on"};
    /**
     * Keys present only once; together with the 12 timer keys the first check covers 19
     * preferences.
     */
    private static final String[] OTHER_KEYS = {"sound_profile", "sound_audio_stream_type", "app_theme",
            "switching_by_volume_buttons", "switching_by_volume_buttons_action",
            "switching_by_device_shaking", "switching_by_swipe_gesture"};

    /**
     * A file sound registered with the media player below, used as the picked ringtone.
     */
    private static final Uri DING = Uri.parse("file:///sdcard/Notifications/ding.ogg");

    private EvvaLor app;
    private MainActivity activity;
    private SettingsFragment fragment;

    @Before
    public void openSettings() {
        app = (EvvaLor) RuntimeEnvironment.getApplication();
        // Robolectric's media player opens only sources it is told about.
        for (Uri uri : new Uri[]{Settings.System.DEFAULT_NOTIFICATION_URI, DING, Uri.parse("")}) {
            // Each URI gets media info with a 1000 ms duration and zero preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start, post-create, resume and visible.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Selects the Settings item through the menu, as a drawer tap would.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Runs the main-looper tasks due within the next two seconds, so work the menu action
        // posted with a delay is done before the fragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @After
    public void tearDown() {
        TestState.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Preference> T pref(String key) {
        return fragment.findPreference(key);
    }

    /**
     * Reads TimerAlerts' private sittingRingtone by reflection, so the tests can see whether a
     * change built a new Ringtone.
     */
    private static Ringtone sittingRingtone() throws Exception {
        Field field = TimerAlerts.class.getDeclaredField("sittingRingtone");
        field.setAccessible(true);
        return (Ringtone) field.get(TimerAlerts.getInstance());
    }

    @Test
    public void scrollingTheListDownAndBackStoresNothing() {
        // Snapshot of every stored preference before the list scrolls.
        Map<String, ?> stored = AppPreferences.getInstance().getSharedPreferences().getAll();
        RecyclerView list = fragment.getListView();
        for (int direction : new int[]{1, -1}) {
            while (list.canScrollVertically(direction)) {
                // Scrolls in 40-pixel steps to the bottom, then back to the top, binding rows as
                // they come into view.
                list.scrollBy(0, direction * 40);
                idle();
            }
        }
        // Binding rows must write nothing, so the map stays the same.
        assertEquals(stored, AppPreferences.getInstance().getSharedPreferences().getAll());
    }

    @Test
    public void settingsShowEveryPreferenceAndLimitsReloadTheTimer() {
        assertEquals(activity.getString(R.string.settings), activity.getTitle().toString());
        List<String> keys = new ArrayList<>();
        for (String key : TIMER_KEYS) {
            // Each suffix yields a sitting and a walking key, for example
            // pref_key_sitting_timer_limit.
            keys.add("pref_key_sitting_timer_" + key);
            keys.add("pref_key_walking_timer_" + key);
        }
        for (String key : OTHER_KEYS) {
            keys.add("pref_key_" + key);
        }
        for (String key : keys) {
            // The key is the failure message, so a missing or hidden preference is named.
            assertTrue(key, pref(key) != null && pref(key).isVisible());
        }
        // Stored as the +/- editor stores it; the timer (full sitting ratio) follows and is saved.
        AppPreferences.getInstance().setSittingLimit(40);
        idle();
        // 40 minutes become 40*60 = 2400 seconds.
        assertEquals(40 * 60, EvvaLor.getTimer().getSittingSeconds());
        TimerModel saved = TimerPersistence.load();
        // A different object shows the value was read back from storage, not taken from the live
        // timer.
        assertNotSame(EvvaLor.getTimer(), saved);
        assertEquals(40 * 60, saved.getSittingSeconds());

        ((ListPreference) pref("pref_key_app_theme")).setValue("2");
        idle();
        // Theme value 2 selects night mode and value 1 selects day mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ((ListPreference) pref("pref_key_app_theme")).setValue("1");
        idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void vibrationSoundAndStreamChangesApplyAtOnce() throws Exception {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        ((ListPreference) pref("pref_key_sitting_timer_vibration_pattern")).setValue("3");
        idle();
        // Pattern value 3 is played at once as VibrationController.getPattern(3); repeat -1 means
        // it plays a single time.
        assertTrue(Arrays.equals(VibrationController.getPattern(3), shadowOf(vibrator).getPattern()));
        assertEquals(-1, shadowOf(vibrator).getRepeat());

        Ringtone before = sittingRingtone();
        AppPreferences.getInstance().setSittingSound(DING.toString());
        idle();
        assertNotNull(sittingRingtone());
        // A new sound builds a new Ringtone rather than keeping the old one.
        assertNotSame(before, sittingRingtone());

        ((ListPreference) pref("pref_key_sound_audio_stream_type")).setValue("2");
        idle();
        assertEquals(AudioManager.STREAM_ALARM, activity.getVolumeControlStream());
        // Stream value 2 moves both the activity's volume keys and the ringtone's usage to alarm;
        // value 1 moves them back to notification.
        assertEquals(AudioAttributes.USAGE_ALARM, sittingRingtone().getAudioAttributes().getUsage());
        ((ListPreference) pref("pref_key_sound_audio_stream_type")).setValue("1");
        idle();
        assertEquals(AudioManager.STREAM_NOTIFICATION, activity.getVolumeControlStream());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, sittingRingtone().getAudioAttributes().getUsage());
    }

    @Test
    public void enabledStatesAndSummariesFollowTheValues() {
        Preference interval = pref("pref_key_sitting_timer_notification_repeats_interval");
        assertTrue(interval.isEnabled());
        AppPreferences.getInstance().setSittingRepeatCount(0);
        idle();
        // A repeat count of 0 disables the repeat interval; 2 enables it again.
        assertFalse(interval.isEnabled());
        AppPreferences.getInstance().setSittingRepeatCount(2);
        idle();
        assertTrue(interval.isEnabled());

        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        AppPreferences.getInstance().setSittingRepeatCount(3);
        idle();
        // With the vibrator reported missing, the next stored change hides both vibration pattern
        // preferences.
        assertFalse(pref("pref_key_sitting_timer_vibration_pattern").isVisible());
        assertFalse(pref("pref_key_walking_timer_vibration_pattern").isVisible());

        String on = activity.getString(R.string.on);
        String off = activity.getString(R.string.off);
        // Volume-button switching reads On without any change made in this test.
        assertEquals(on, pref("pref_key_screen_switching_by_volume_buttons").getSummary().toString());
        AppPreferences.getInstance().setShakeSwitching(false);
        idle();
        // Turning shaking off changes only its own summary; swipe stays On.
        assertEquals(off, pref("pref_key_screen_switching_by_device_shaking").getSummary().toString());
        assertEquals(on, pref("pref_key_screen_switching_by_swipe_gesture").getSummary().toString());

        // The nested volume screen explains only the chosen action.
        pref("pref_key_screen_switching_by_volume_buttons").performClick();
        idle();
        // The click opens the nested volume-button screen as a new fragment, so it is looked up
        // again; the timer limit is absent there.
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNull(pref("pref_key_sitting_timer_limit"));
        assertTrue(pref("pref_key_switching_by_volume_buttons_summary_action_value").isVisible());
        // With the stored action, only the value explanation is visible.
        assertFalse(pref("pref_key_switching_by_volume_buttons_summary_action_switch").isVisible());
        ((ListPreference) pref("pref_key_switching_by_volume_buttons_action")).setValue("1");
        idle();
        assertFalse(pref("pref_key_switching_by_volume_buttons_summary_action_value").isVisible());
        // Action value 1 swaps which explanation is visible.
        assertTrue(pref("pref_key_switching_by_volume_buttons_summary_action_switch").isVisible());
    }

    @Test
    public void soundPickAsksForStorageThenStoresTheChosenSound() {
        Preference sound = pref("pref_key_sitting_timer_notification_sound");
        ShadowActivity shadowActivity = shadowOf(activity);
        sound.performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        // The first click, without storage permission, asks for READ_EXTERNAL_STORAGE. Robolectric
        // records the request both as a permission request and as a started activity with the
        // request-permissions action.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowActivity.getNextStartedActivityForResult().intent.getAction());

        // The granted request opens the picker with the stored (default) sound preselected.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant result is delivered by hand, as Robolectric shows no permission dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        ShadowActivity.IntentForResult picker = shadowActivity.getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // The picker preselects the stored sound.
        assertEquals(Uri.parse(AppPreferences.getInstance().getSittingSound()),
                picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        // Before any pick, the summary is the title of the default notification ringtone.
        assertEquals(RingtoneManager.getRingtone(app, Settings.System.DEFAULT_NOTIFICATION_URI).getTitle(app),
                sound.getSummary().toString());
        shadowActivity.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, DING));
        idle();
        assertEquals(DING.toString(), AppPreferences.getInstance().getSittingSound());
        // The picked URI is stored as text and the summary reads ding.ogg.
        assertEquals("ding.ogg", sound.getSummary().toString());

        // With the permission, a click opens the picker at once; a silent pick stores "".
        sound.performClick();
        idle();
        picker = shadowActivity.getNextStartedActivityForResult();
        // The picker now preselects the sound stored by the previous pick.
        assertEquals(DING, picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        shadowActivity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertEquals("", AppPreferences.getInstance().getSittingSound());
        sound.performClick();
        idle();
        picker = shadowActivity.getNextStartedActivityForResult();
        assertTrue(picker.intent.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        // After the pick without a URI, the existing-sound extra is still sent but holds null.
        assertNull(picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
    }

    @Test
    public void soundPickShowsTheRationaleSnackbarWhenAskedBefore() {
        // Marks the permission as one whose rationale should be shown.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, true);
        pref("pref_key_sitting_timer_notification_sound").performClick();
        idle();
        // No request is made before the user acts on the snackbar.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        TextView text = activity.findViewById(R.id.snackbar_text);
        assertNotNull(text);
        assertEquals(activity.getString(R.string.notification_sound_external_storage_permission_hint), text.getText().toString());
        // The snackbar's action then requests READ_EXTERNAL_STORAGE.
        activity.findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}

/*
 * Runs the settings screen inflated from the preferences XML. It caches the sound, vibration,
 * repeat-interval and switching-screen preferences and keeps their summaries, visibility and
 * enabled state in step with AppPreferences. It also lets the user pick a notification sound for
 * the sitting or walking timer. A sound click goes through pickRingtone, then a storage-permission
 * request if one is needed, coded as picker type plus 111, then the system ringtone picker, coded
 * as the picker type itself. onActivityResult stores the chosen uri, and stored changes reach
 * onSharedPreferenceChanged, which applies them to the app and refreshes the screen.
 */
package app.evvalor.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.dorvania.IntegerPreferenceCompat;

import yar.eim.stopsitting.R;
import yar.eim.stopsitting.EvvaLor;
import yar.eim.stopsitting.activity.MainActivity;
import yar.eim.stopsitting.ads.AdManager;
import yar.eim.stopsitting.notification.TimerAlerts;
import yar.eim.evvalor.preferences.AppPreferences;
import yar.eim.stopsitting.timer.persistence.TimerPersistence;
import yar.eim.evvalor.vibration.VibrationController;

/**
 * Settings screen. While its view exists it listens to the shared preferences, pushes changed
 * values into the timer, vibration, alert sounds and host activity, and then refreshes every
 * summary. The listener is registered in onViewCreated and unregistered in onDestroyView.
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Handles found by key in the inflated preference tree. Any of them is null when its key is
     * absent from the tree, which is why every update method checks for null before using it.
     */
    private Preference sittingSoundPreference;
    private Preference walkingSoundPreference;
    private ListPreference sittingVibrationPreference;
    private ListPreference walkingVibrationPreference;
    private IntegerPreferenceCompat sittingRepeatsPreference;
    private IntegerPreferenceCompat walkingRepeatsPreference;
    private PreferenceScreen volumeButtonScreen;
    private Preference volumeActionSummaryPreference;
    private Preference volumeSwitchSummaryPreference;
    /**
     * Hint shown when the storage permission needs a rationale. It is rebuilt for each view in
     * onViewCreated, and onPause dismisses it if it is still showing.
     */
    private Snackbar permissionSnackbar;
    private PreferenceScreen shakeScreen;
    private PreferenceScreen swipeScreen;


    /**
     * Creates the ringtone picker intent.
     */
    private Intent createRingtonePickerIntent() {
        // Asks for notification sounds only, and offers both a default entry and a silent entry.
        // The default entry points at the system default notification uri.
        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

        return intent;
    }

    /**
     * Parses the ringtone uri from the returned result.
     */
    private String parseRingtoneUri(Intent data) {
        // A null picked uri comes back when the user picks the silent entry, so it is stored as
        // the empty string; launchRingtonePicker turns that back into a null existing uri.
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        return uri != null ? uri.toString() : "";
    }

    /**
     * Returns the title of the notification specified by a given uri.
     *
     * @param uri The uri.
     * @return The title.
     */
    private String getRingtoneTitle(String uri) {
        // When RingtoneManager cannot resolve the uri, the summary falls back to the platform's
        // unknown-name string instead of being left blank.
        final Ringtone ringtone = RingtoneManager.getRingtone(EvvaLor.getContext(), Uri.parse(uri));

        return ringtone == null ? getString(android.R.string.unknownName) : ringtone.getTitle(EvvaLor.getContext());
    }

    /**
     * Sets an action bar title.
     */
    private void updateActionBarTitle() {
        // The cast requires the host to be MainActivity and throws ClassCastException otherwise.
        // The fragment's class name is passed to onFragmentChanged.
        MainActivity activity = ((MainActivity) getActivity());

        activity.setTitle(R.string.settings);
        activity.onFragmentChanged(getClass().getName());
    }

    /**
     * Binds to some preferences.
     */
    private void bindPreferences() {
        // Keys come from string resources so they match the preference XML. The casts require
        // those keys to map to a ListPreference and an IntegerPreferenceCompat.
        sittingSoundPreference = findPreference(EvvaLor.getContext().getString(R.string.pref_key_sitting_timer_notification_sound));
        walkingSoundPreference = findPreference(EvvaLor.getContext().getString(R.string.pref_key_walking_timer_notification_sound));
        sittingVibrationPreference = (ListPreference) findPreference(EvvaLor.getContext().getString(R.string.pref_key_sitting_timer_vibration_pattern));
        walkingVibrationPreference = (ListPreference) findPreference(EvvaLor.getContext().getString(R.string.pref_key_walking_timer_vibration_pattern));
        sittingRepeatsPreference = (IntegerPreferenceCompat) findPreference(EvvaLor.getContext().getString(R.string.pref_key_sitting_timer_notification_repeats_interval));
        walkingRepeatsPreference = (IntegerPreferenceCompat) findPreference(EvvaLor.getContext().getString(R.string.pref_key_walking_timer_notification_repeats_interval));

        bindVolumePreferences();
    }

    /**
     * Creates the permission snackbar.
     */
    private void createPermissionSnackbar(View view) {
        // LENGTH_INDEFINITE keeps the hint on screen until the user taps OK or onPause dismisses
        // it; the text is allowed up to five lines so the long hint is not cut off.
        permissionSnackbar = Snackbar.make(view, R.string.notification_sound_external_storage_permission_hint, Snackbar.LENGTH_INDEFINITE);
        ((TextView) permissionSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
    }

    /**
     * Binds the switching preferences.
     */
    private void bindVolumePreferences() {
        // These keys are string literals rather than resources, so they must match the XML keys
        // exactly, or the handles stay null and their summaries are never updated.
        volumeButtonScreen = (PreferenceScreen) findPreference("pref_key_screen_switching_by_volume_buttons");
        volumeActionSummaryPreference = findPreference("pref_key_switching_by_volume_buttons_summary_action_value");
        volumeSwitchSummaryPreference = findPreference("pref_key_switching_by_volume_buttons_summary_action_switch");

        shakeScreen = (PreferenceScreen) findPreference("pref_key_screen_switching_by_device_shaking");
        swipeScreen = (PreferenceScreen) findPreference("pref_key_screen_switching_by_swipe_gesture");
    }

    /**
     * Requests permission to read the external storage.
     */
    private void requestStoragePermission(int pickerType, View view) {
        // The request code is the picker type plus 111, so 112 is sitting and 113 is walking. onRequestPermissionsResult
        // subtracts 111 to get the type back.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, pickerType + 111);
    }

    /**
     * Picks a ringtone, asking for the storage permission first if needed.
     *
     * @param pickerType The picker type (1 - sitting, 2 - walking).
     */
    private void pickRingtone(int pickerType) {
        // With the permission already granted, the picker opens at once with that timer's current
        // sound preselected.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            launchRingtonePicker(pickerType == 1 ? AppPreferences.getInstance().getSittingSound()
                    : AppPreferences.getInstance().getWalkingSound(), pickerType);
        } else {
            showPermissionRationale(pickerType);
        }
    }

    /**
     * Shows a permission rationale.
     *
     * @param pickerType The picker type (1 - sitting, 2 - walking).
     */
    private void showPermissionRationale(int pickerType) {
        // After an earlier denial the snackbar explains first and the request is sent only when OK
        // is tapped. Otherwise the request goes out straight away, using the same picker type plus
        // 111 code.
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // permissionSnackbar is created in onViewCreated before bindPreferences, so it exists before any
            // preference click reaches here.
            permissionSnackbar.setAction(android.R.string.ok, view -> requestStoragePermission(pickerType, view));
            permissionSnackbar.show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, pickerType + 111);
        }
    }

    /**
     * Launches ringtone picker.
     *
     * @param uri        The current uri.
     * @param pickerType The picker type (1 - sitting, 2 - walking).
     */
    private void launchRingtonePicker(String uri, int pickerType) {
        final Intent intent = createRingtonePickerIntent();

        // Existing-uri mapping: a null stored value preselects the system default, an empty string
        // (the silent choice) passes null, and any other value is parsed. For example, a stored
        // empty string gives null, so no sound is preselected.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                uri != null ? (uri.length() == 0 ? null : Uri.parse(uri)) : Settings.System.DEFAULT_NOTIFICATION_URI);
        // The picker type doubles as the result request code, 1 or 2, which onActivityResult matches.
        startActivityForResult(intent, pickerType);
    }

    /**
     * Refreshes all summaries.
     */
    private void refreshAllSummaries() {
        // Refreshes sounds, vibration visibility, repeat-interval enabling and then the switching
        // summaries. All of them read the current AppPreferences values, so the call order does
        // not change the result.
        updateSoundSummaries();
        updateVibrationSummaries();
        updateRepeatIntervalsEnabled();
        updateToggleSummaries();
    }

    /**
     * Updates repeat intervals enabled state.
     */
    private void updateRepeatIntervalsEnabled() {
        if (sittingRepeatsPreference != null) {
            // Posted to the view's message queue, so setEnabled runs after the current pass.
            // getView() must be non-null, so this path only works while the view exists. A repeat
            // count of 0 disables the interval preference; a count of 3 enables it.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    sittingRepeatsPreference.setEnabled(AppPreferences.getInstance().getSittingRepeatCount() > 0);
                }
            });
        }

        if (walkingRepeatsPreference != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    walkingRepeatsPreference.setEnabled(AppPreferences.getInstance().getWalkingRepeatCount() > 0);
                }
            });
        }
    }

    /**
     * Updates the sound summaries.
     */
    private void updateSoundSummaries() {
        if (sittingSoundPreference != null) {
            sittingSoundPreference.setSummary(getRingtoneTitle(AppPreferences.getInstance().getSittingSound()));
        }

        if (walkingSoundPreference != null) {
            walkingSoundPreference.setSummary(getRingtoneTitle(AppPreferences.getInstance().getWalkingSound()));
        }
    }

    /**
     * Updates the vibration summaries.
     */
    private void updateVibrationSummaries() {
        if (sittingVibrationPreference != null) {
            // Without a vibrator, the pattern lists are hidden entirely rather than shown with a
            // summary.
            sittingVibrationPreference.setVisible(VibrationController.getInstance().hasVibrator());
        }

        if (walkingVibrationPreference != null) {
            walkingVibrationPreference.setVisible(VibrationController.getInstance().hasVibrator());
        }
    }

    /**
     * Updates the volume summaries.
     */
    private void updateVolumeSummaries() {
        if (volumeActionSummaryPreference != null) {
            // Each explanatory entry is visible only while its own volume-action flag is true.
            volumeActionSummaryPreference.setVisible(AppPreferences.getInstance().isVolumeActionDefault());
        }

        if (volumeSwitchSummaryPreference != null) {
            volumeSwitchSummaryPreference.setVisible(AppPreferences.getInstance().isVolumeActionSwitch());
        }
    }

    /**
     * Updates the toggle summaries.
     */
    private void updateToggleSummaries() {
        if (volumeButtonScreen != null) {
            // Each switching sub-screen shows on or off for its method, read from AppPreferences;
            // the volume explanations are updated afterwards.
            volumeButtonScreen.setSummary(AppPreferences.getInstance().isVolumeButtonSwitchingEnabled() ? R.string.on : R.string.off);
        }

        if (shakeScreen != null) {
            shakeScreen.setSummary(AppPreferences.getInstance().isShakeSwitchingEnabled() ? R.string.on : R.string.off);
        }

        if (swipeScreen != null) {
            swipeScreen.setSummary(AppPreferences.getInstance().isSwipeSwitchingEnabled() ? R.string.on : R.string.off);
        }

        updateVolumeSummaries();
    }

    /**
     * Codes 112 and 113 map back to picker types 1 and 2. Any other code misses both cases and
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission request codes are the picker type plus 111.
        switch (requestCode - 111) {
            case 1:
            case 2:
                launchRingtonePicker(requestCode - 111 == 1 ? AppPreferences.getInstance().getSittingSound()
                        : AppPreferences.getInstance().getWalkingSound(), requestCode - 111);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Ad lifecycle hooks run only when EvvaLor.shouldShowAds() is true; the same check gates
        // every AdManager call in this class.
        if (EvvaLor.shouldShowAds()) {
            AdManager.getInstance().onFragmentResumed(this);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The snackbar must exist before any preference click or onPause, and refreshAllSummaries
        // needs both the bound handles and getView(), which is non-null here. That is why these
        // steps run in this order.
        AppPreferences.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        createPermissionSnackbar(view);
        bindPreferences();
        refreshAllSummaries();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflating at rootKey lets the same fragment show a nested preference screen when it is
        // given one.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set once the activity is attached, since updateActionBarTitle dereferences
        // getActivity().
        updateActionBarTitle();

        if (EvvaLor.shouldShowAds()) {
            AdManager.getInstance().onFragmentCreated(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent leaves the stored sound unchanged and passes the result to the
        // superclass. Summaries are refreshed in every case.
        if (requestCode == 1 && data != null) {
            AppPreferences.getInstance().setSittingSound(parseRingtoneUri(data));
        } else if (requestCode == 2 && data != null) {
            AppPreferences.getInstance().setWalkingSound(parseRingtoneUri(data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        refreshAllSummaries();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Only the two sound keys are handled here; returning true tells the framework the click
        // was consumed. Any other key goes to the superclass.
        if (preference.getKey().equals(EvvaLor.getContext().getString(R.string.pref_key_sitting_timer_notification_sound))) {
            pickRingtone(1);
        } else if (preference.getKey().equals(EvvaLor.getContext().getString(R.string.pref_key_walking_timer_notification_sound))) {
            pickRingtone(2);
        } else {
            return super.onPreferenceTreeClick(preference);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change to either limit makes the shared timer recompute its seconds, and the timer is
        // then saved through TimerPersistence.
        if (key.equals(EvvaLor.getContext().getString(R.string.pref_key_sitting_timer_limit))
                || key.equals(EvvaLor.getContext().getString(R.string.pref_key_walking_timer_limit))) {
            EvvaLor.getTimer().forceUpdateSeconds();
            TimerPersistence.save(EvvaLor.getTimer());
        } else if (key.equals(EvvaLor.getContext().getString(R.string.pref_key_sitting_timer_vibration_pattern))) {
            VibrationController.getInstance().applySittingPattern(false);
        } else if (key.equals(EvvaLor.getContext().getString(R.string.pref_key_walking_timer_vibration_pattern))) {
            VibrationController.getInstance().applyWalkingPattern(false);
        } else if (key.equals(EvvaLor.getContext().getString(R.string.pref_key_sitting_timer_notification_sound)) ||
                key.equals(EvvaLor.getContext().getString(R.string.pref_key_walking_timer_notification_sound))) {
            // A change to either sound key reloads the ringtones through TimerAlerts.
            TimerAlerts.getInstance().loadRingtones();
        } else if (key.equals(EvvaLor.getContext().getString(R.string.pref_key_sound_audio_stream_type))) {
            TimerAlerts.getInstance().applyAudioUsage();

            // The instanceof check is false for a null activity, so a detached fragment or a host
            // that is not MainActivity skips the activity update.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).applyVolumeStream();
            }
        } else if (key.equals(EvvaLor.getContext().getString(R.string.pref_key_app_theme))) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).applyNightMode();
            }
        }

        // Every change, including keys not matched above, refreshes all summaries.
        refreshAllSummaries();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This pairs with the registration in onViewCreated, so no callback reaches a fragment
        // whose view is gone.
        AppPreferences.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        if (EvvaLor.shouldShowAds()) {
            AdManager.getInstance().onFragmentDestroyed(this);
        }
    }

    @Override
    public void onPause() {
        if (EvvaLor.shouldShowAds()) {
            AdManager.getInstance().onFragmentPaused(this);
        }

        // This relies on onViewCreated having created the snackbar before the first pause.
        if (permissionSnackbar.isShown()) {
            permissionSnackbar.dismiss();
        }

        super.onPause();
    }

}

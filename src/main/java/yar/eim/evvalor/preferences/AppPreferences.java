/*
 * Typed front end for the app's saved settings. Each getter reads one fixed key through
 * PreferenceStore with a hard-coded default, and each setter writes that same key back. Several
 * numeric choices are stored as strings, so list-style settings compare against "0" to "3", and
 * vibration pattern indexes go through Integer.toString on write and Integer.parseInt on read.
 * Callers normally use getInstance, which creates one shared object on first use. With no
 * application context, every getter returns its default and every write is dropped.
 */
package yar.eim.evvalor.preferences;

import android.content.SharedPreferences;
import android.media.RingtoneManager;

public class AppPreferences
{
    /**
     * Stays null until the first getInstance call creates the shared object.
     */
    protected static AppPreferences instance;
    protected PreferenceStore store;

    public AppPreferences()
    {
        store = new PreferenceStore();
    }

    /**
     * Creates the shared object on the first call and returns that same object afterwards. The
     * public constructor still allows separate objects, but they all read the same underlying
     * storage.
     */
    public static AppPreferences getInstance()
    {
        if (instance != null)
            return instance;

        instance = new AppPreferences();

        return instance;
    }

    public boolean isAdsRemoved()
    {
        // Defaults to true, so ads count as removed when nothing is stored or no context is
        // available.
        return store.getBoolean("pref_key_remove_ads", true);
    }

    /**
     * The stored schedules, "[]" if none are stored
     *
     * @return string as described
     */
    public String getSchedules()
    {
        return store.getString("pref_key_schedules", "[]");
    }

    public void setSchedules(String schedules)
    {
        store.putString("pref_key_schedules", schedules);
    }

    public boolean isFirstTime()
    {
        // True until setFirstTime(false) is stored, and also whenever no context is available.
        return store.getBoolean("pref_key_first_time", true);
    }

    public boolean isLightTheme()
    {
        // The theme is a string choice: "1" means light and "2" means dark. The default "0" makes
        // isLightTheme and isDarkTheme both false.
        return store.getString("pref_key_app_theme", "0").equals("1");
    }

    public boolean isDarkTheme()
    {
        return store.getString("pref_key_app_theme", "0").equals("2");
    }

    public boolean isVolumeActionSwitch()
    {
        // setVolumeButtonAction stores this as a string. "0", which is also the default, matches
        // isVolumeActionDefault, "1" matches this method, and any other value matches neither.
        return store.getString("pref_key_switching_by_volume_buttons_action", "0").equals("1");
    }

    public boolean isVolumeActionDefault()
    {
        return store.getString("pref_key_switching_by_volume_buttons_action", "0").equals("0");
    }

    public int getSittingLimit()
    {
        // The sitting and walking limits default to 25 and 5 when unset.
        return store.getInt("pref_key_sitting_timer_limit", 25);
    }

    public int getWalkingLimit()
    {
        return store.getInt("pref_key_walking_timer_limit", 5);
    }

    public String getSittingSound()
    {
        // Falls back to the system's default notification sound URI as a string, so an unset key
        // still yields a usable URI.
        return store.getString("pref_key_sitting_timer_notification_sound",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    public String getWalkingSound()
    {
        return store.getString("pref_key_walking_timer_notification_sound",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
    }

    public SharedPreferences getSharedPreferences()
    {
        return store.getSharedPreferences();
    }

    public boolean isSittingScreenOn()
    {
        return store.getBoolean("pref_key_sitting_timer_turn_screen_on", false);
    }

    public boolean isWalkingScreenOn()
    {
        return store.getBoolean("pref_key_walking_timer_turn_screen_on", false);
    }

    public int getWalkingRepeatInterval()
    {
        // For both timers, the repeat interval and repeat count default to 0 when unset.
        return store.getInt("pref_key_walking_timer_notification_repeats_interval", 0);
    }

    public int getWalkingRepeatCount()
    {
        return store.getInt("pref_key_walking_timer_number_of_repeat_notification", 0);
    }

    public void setWalkingRepeatCount(int count)
    {
        store.putInt("pref_key_walking_timer_number_of_repeat_notification", count);
    }

    public int getSittingRepeatInterval()
    {
        return store.getInt("pref_key_sitting_timer_notification_repeats_interval", 0);
    }

    public int getSittingRepeatCount()
    {
        return store.getInt("pref_key_sitting_timer_number_of_repeat_notification", 0);
    }

    public void setSittingRepeatCount(int count)
    {
        store.putInt("pref_key_sitting_timer_number_of_repeat_notification", count);
    }

    public boolean isSoundProfileDefault()
    {
        // The profile is one of "0" to "3", and exactly one isSoundProfile method is true for each
        // of those values. Any other stored string makes all four false.
        return store.getString("pref_key_sound_profile", "0").equals("0");
    }

    public boolean isSoundProfileOne()
    {
        return store.getString("pref_key_sound_profile", "0").equals("1");
    }

    public boolean isSoundProfileTwo()
    {
        return store.getString("pref_key_sound_profile", "0").equals("2");
    }

    public boolean isSoundProfileThree()
    {
        return store.getString("pref_key_sound_profile", "0").equals("3");
    }

    public boolean isAudioStreamOne()
    {
        // Only "1" and "2" have checks, so the default "0" makes both stream methods false.
        return store.getString("pref_key_sound_audio_stream_type", "0").equals("1");
    }

    public boolean isAudioStreamTwo()
    {
        return store.getString("pref_key_sound_audio_stream_type", "0").equals("2");
    }

    public int getSittingVibrationPattern()
    {
        // Parsed from a stored string, so a non-numeric value makes Integer.parseInt throw
        // NumberFormatException. For example, setSittingVibrationPattern(3) stores "3", which
        // reads back here as 3.
        return Integer.parseInt(store.getString("pref_key_sitting_timer_vibration_pattern", "0"));
    }

    public int getWalkingVibrationPattern()
    {
        return Integer.parseInt(store.getString("pref_key_walking_timer_vibration_pattern", "0"));
    }

    public boolean isSwipeSwitchingEnabled()
    {
        return store.getBoolean("pref_key_switching_by_swipe_gesture", true);
    }

    public boolean isShakeSwitchingEnabled()
    {
        return store.getBoolean("pref_key_switching_by_device_shaking", true);
    }

    public boolean isVolumeButtonSwitchingEnabled()
    {
        return store.getBoolean("pref_key_switching_by_volume_buttons", true);
    }

    public void setVolumeButtonSwitching(boolean bool)
    {
        store.putBoolean("pref_key_switching_by_volume_buttons", bool);
    }

    public void setSwipeSwitching(boolean bool)
    {
        store.putBoolean("pref_key_switching_by_swipe_gesture", bool);
    }

    public void setShakeSwitching(boolean bool)
    {
        store.putBoolean("pref_key_switching_by_device_shaking", bool);
    }

    public void setVolumeButtonAction(int action)
    {
        // Converted to a string to match how the volume-action checks read this key.
        // setVolumeButtonAction(1) stores "1", so isVolumeActionSwitch becomes true and
        // isVolumeActionDefault becomes false.
        store.putString("pref_key_switching_by_volume_buttons_action", Integer.toString(action));
    }

    public void setSittingVibrationPattern(int index)
    {
        store.putString("pref_key_sitting_timer_vibration_pattern", Integer.toString(index));
    }

    public void setWalkingVibrationPattern(int index)
    {
        store.putString("pref_key_walking_timer_vibration_pattern", Integer.toString(index));
    }

    public void setAdsRemoved(boolean areRemoved)
    {
        store.putBoolean("pref_key_remove_ads", areRemoved);
    }

    public void setFirstTime(boolean isFirstTime)
    {
        store.putBoolean("pref_key_first_time", isFirstTime);
    }

    public void setSittingSound(String sound)
    {
        store.putString("pref_key_sitting_timer_notification_sound", sound);
    }

    public void setWalkingSound(String sound)
    {
        store.putString("pref_key_walking_timer_notification_sound", sound);
    }

    public void setSittingLimit(int limit)
    {
        store.putInt("pref_key_sitting_timer_limit", limit);
    }

    public void setWalkingLimit(int limit)
    {
        store.putInt("pref_key_walking_timer_limit", limit);
    }

    public void setSittingRepeatInterval(int interval)
    {
        store.putInt("pref_key_sitting_timer_notification_repeats_interval", interval);
    }

    public void setWalkingRepeatInterval(int interval)
    {
        store.putInt("pref_key_walking_timer_notification_repeats_interval", interval);
    }

    /**
     * Changes between sound profiles: 0, 1, 2, 3
     */
    public void cycleSoundProfile()
    {
        // An unset key reads as "0", so it counts as profile 0.
        String value = store.getString("pref_key_sound_profile", "0");

        // Starts as "0", so any value not matched below wraps back to "0". "0" becomes "1", "1"
        // becomes "2", "2" becomes "3", and "3" or an unexpected string becomes "0".
        String defaultValue = "0";
        if (value.equals(defaultValue))
        {
            defaultValue = "1";
        }
        else if (value.equals("1"))
        {
            defaultValue = "2";
        }
        else if (value.equals("2"))
        {
            defaultValue = "3";
        }

        // Because the store uses apply, the next isSoundProfile call already sees the new value.
        store.putString("pref_key_sound_profile", defaultValue);
    }
}

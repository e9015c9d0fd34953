/*
 * Thin wrapper over the default SharedPreferences of EvvaLor's context, looked up again on every
 * call rather than cached. Each typed get and put first checks for a null context. In that case
 * getters return the caller's default and puts return without writing. Puts save through apply,
 * which updates the in-memory values at once and writes to disk in the background. The get and put
 * methods are package-private, so only classes in this package, such as AppPreferences, can call
 * them.
 */
package yar.eim.evvalor.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import yar.eim.stopsitting.EvvaLor;

public class PreferenceStore
{
    int getInt(String key, int defValue)
    {
        if (EvvaLor.getContext() == null)
            return defValue;

        return getSharedPreferences().getInt(key, defValue);
    }

    String getString(String key, String defValue)
    {
        if (EvvaLor.getContext() == null)
            return defValue;

        return getSharedPreferences().getString(key, defValue);
    }

    boolean getBoolean(String key, boolean defValue)
    {
        if (EvvaLor.getContext() == null)
            return defValue;

        return getSharedPreferences().getBoolean(key, defValue);
    }

    void putInt(String key, int value)
    {
        if (EvvaLor.getContext() == null)
            return;

        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putInt(key, value);

        editor.apply();
    }

    void putBoolean(String key, boolean value)
    {
        if (EvvaLor.getContext() == null)
            return;

        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putBoolean(key, value);

        editor.apply();
    }

    void putString(String key, String value)
    {
        if (EvvaLor.getContext() == null)
            return;

        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putString(key, value);

        editor.apply();
    }

    public SharedPreferences getSharedPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(EvvaLor.getContext());
    }
}

/*
 * Build-type checks: isTestBuild is fixed to false, while isDebuggable reads the debuggable flag
 * from the application info once and caches it.
 */
package yar.eim.evvalor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class DebugFlags
{
    private static Boolean appDebuggable;

    public static boolean isTestBuild()
    {
        return false;
    }

    public static boolean isDebuggable(Context context)
    {
        // We detect whether the application is debuggable in runtime.
        if (appDebuggable == null)
        {
            // Computed from the first caller's context and reused for every later call.
            appDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        return appDebuggable;
    }
}

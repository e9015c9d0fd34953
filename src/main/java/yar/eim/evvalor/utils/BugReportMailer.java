/*
 * Opens the user's email app with a prefilled bug report. sendBugReport builds a subject from the
 * app name and a fixed version string, plus a body with a placeholder for the user's description
 * followed by OS and device details, then passes both to sendEmail. sendEmail can also be called
 * directly with any address, subject and body text.
 */
package yar.eim.evvalor.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import yar.eim.stopsitting.R;

public final class BugReportMailer
{
    public static void sendBugReport(Context context)
    {
        sendEmail(context,
                "bugreport@mail.example",
                buildSubject(context),
                buildDeviceInfo());
    }

    private static String buildSubject(Context context)
    {
        // Produces, for example, "Bug report - <app name>, 1.3.0". The version string also appears
        // in the body, so both must change together.
        return "Bug report - " + context.getString(R.string.app_name) + ", " +
                "1.3.0";
    }

    private static String buildDeviceInfo()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("[describe the problem here]\n\n--\n").
                append("Android OS version: ").append(Build.VERSION.RELEASE).append(";\n").
                append("Device name: ").append(Build.BRAND).append(" ").
                append(Build.DEVICE).append(" ").
                append("(").append(Build.MANUFACTURER).append(" ").
                append(Build.PRODUCT).append(");\n").
                append("Application version: ").
                append("1.3.0");

        return sb.toString();
    }

    public static void sendEmail(Context context,
                                 String email,
                                 String subject,
                                 String deviceInfo)
    {
        // ACTION_SENDTO with a mailto URI offers only apps that handle email. The address is also
        // set in EXTRA_EMAIL for apps that read recipients from there.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
            // When no app can handle mailto, a long toast is shown instead of letting the
            // exception propagate.
            Toast.makeText(context,
                    R.string.report_bug_email_app_not_found, Toast.LENGTH_LONG).show();
        }
    }
}

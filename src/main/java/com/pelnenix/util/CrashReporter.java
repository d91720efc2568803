package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/* *
 * Class which manages all of the crash-related data
 */
public class CrashReporter {

    /**
     * Created lazily on the first getInstance call.
     */
    private static CrashReporter instance;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }

        return instance;
    }

    /**
     * Writes header lines (UTC time, app, build and event identifiers), a gap, then the stack
     * trace. Only the most recent crash is kept.
     */
    public void saveCrashReportToFile(@NonNull Throwable throwable) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        formatter.setTimeZone(utc);
        Calendar currentDate = Calendar.getInstance(utc);

        String crashDate = "CC App Crash Date: " + formatter.format(currentDate.getTime());
        String appOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String buildEnvironment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildSha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File file = getCrashFile();
        // Deleted first so an older report never survives alongside the new one.
        if (file.exists()) {
            file.delete();
        }

        // Creates the files directory if it does not exist yet, so createNewFile has somewhere to
        // write.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            file.createNewFile();
            PrintWriter out = new PrintWriter(file);
            out.println(crashDate);
            out.println(appOid);
            out.println(buildEnvironment);
            out.println(buildSha);
            out.println(releaseVersion);
            // The event line is written only when an event is selected.
            if (!TextUtils.isEmpty(Event.getSelectedEventOid()))
                out.println(eventOid);

            // The gap separates the header lines from the stack trace.
            out.println("\n\n");

            throwable.printStackTrace(out);

            out.close();
        } catch (IOException e) {
            // Failures writing the report are ignored
        }
    }

    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    @NonNull
    private File getCrashFile() {
        // One fixed file in the app's internal files directory, used by the save method, the
        // exists check and the email attachment.
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    /**
     * Send exception report via email
     */
    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        // Email Recipient
        String email = getEmailRecipient();
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});

        // Email Subject
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());

        // Email Body
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getCrashReportEmailBody());

        // Flags
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the receiving app open the FileProvider URI attached below. NEW_TASK,
        // set on the chooser below too, allows starting from a non-Activity context.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Permissions to FileProvider

        // Including the crash report in the email
        File file = getCrashFile();
        if (file.exists()) {
            // The authority must match the FileProvider configured for the app, or getUriForFile
            // throws. Without a report, the email is sent without an attachment.
            Uri uri = FileProvider.getUriForFile(context, "com.pelnenix.appS7XEmueSXG.file.provider", file);

            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        // Starting the Activity
        try {
            // The chooser lets the user pick an app; if none handles ACTION_SEND, a toast is shown
            // instead.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.universal_action_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /* *
     * Crash report email will be sent to current user's provided email if they're app admin, else to app support
     */
    @NonNull
    protected String getEmailRecipient() {
        if (User.getInstance().isAdminAtAppLevel()) {
            // if app admin, send it to their email
            return User.getInstance().getDisplayEmail();
        }

        // send email to app support
        return "appsupport@support.example";
    }

    /* *
     * Builds the email subject from the app display name.
     */
    @NonNull
    protected String getCrashReportEmailSubject() {
        // The subject and body string resources both take the app display name as their format
        // argument.
        String appNameString = ApplicationDelegate.getContext().getString(R.string.app_display_name);

        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appNameString);
    }

    /* *
     * Builds the email body from the app display name.
     */
    @NonNull
    protected String getCrashReportEmailBody() {
        String appNameString = ApplicationDelegate.getContext().getString(R.string.app_display_name);

        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appNameString);
    }

}

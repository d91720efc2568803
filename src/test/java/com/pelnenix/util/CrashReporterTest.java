/*
 * Drives CrashReporter through the default uncaught-exception handler and through its email method
 * under Robolectric. setUp clears the static selected event and the shared user's admin flag and
 * email, since both outlive a test and change the report header and the recipient. Reports are
 * read back from crash_report.txt in the app's files directory. Sent mail is read from the chooser
 * intent that the app started.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Event.setSelectedEventOid(null);
        User.getInstance().setAdminAtAppLevel(false);
        User.getInstance().setDisplayEmail(null);
    }

    @Test
    public void uncaughtExceptionLeavesOnlyTheNewestReport() throws Exception {
        CrashReporter reporter = CrashReporter.getInstance();
        File report = new File(application.getFilesDir(), "crash_report.txt");
        assertFalse(reporter.crashReportExists());

        crash(new RuntimeException("first crash"));
        String first = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(first.startsWith("CC App Crash Date: "));
        // The header runs from the crash date to the release version, followed by three blank
        // lines and the stack trace. With no event selected, no event line appears.
        assertTrue(first.contains("UTC\nCC App Oid: bearing\nCC Build Environment: development\n"
                + "CC Build Sha: local-build\nCC Release Version: 1.0\n\n\n\n"
                + "java.lang.RuntimeException: first crash\n\tat "));
        assertTrue(reporter.crashReportExists());

        Event.setSelectedEventOid("event-7");
        crash(new IllegalStateException("second crash"));
        String second = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(second.contains("CC Release Version: 1.0\nCC Event Oid: event-7\n\n\n\n"
                + "java.lang.IllegalStateException: second crash"));
        // The second crash replaces the file's contents rather than adding to them.
        assertFalse(second.contains("first crash"));
    }

    @Test
    public void emailGoesToAdminOrSupportWithReportAttachedOrToastWithoutApp() {
        CrashReporter reporter = CrashReporter.getInstance();

        // With no report and no admin email, mail goes to the support address with no attachment.
        reporter.sendCrashReportViaEmail();
        Intent send = sentIntent();
        assertEquals("appsupport@support.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Bearing crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Bearing"));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        crash(new RuntimeException("boom"));
        // An admin user with an email gets the mail instead, and the saved report is attached as a
        // content URI from the app's file provider.
        User.getInstance().setAdminAtAppLevel(true);
        User.getInstance().setDisplayEmail("admin@example.com");
        reporter.sendCrashReportViaEmail();
        send = sentIntent();
        assertEquals("admin@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.pelnenix.appS7XEmueSXG.file.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("crash_report.txt"));

        // With activity checking on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, and the reporter shows a toast instead.
        shadowOf(application).checkActivities(true);
        reporter.sendCrashReportViaEmail();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }

    private static void crash(Throwable throwable) {
        // Calls whatever default handler is installed, so the report is written as it would be on
        // a real crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
    }

    private Intent sentIntent() {
        // Each send is wrapped in a chooser, and the ACTION_SEND intent travels in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }
}

/*
 * Checks paid-feature gating and crash reporting: the ad banner when no licence key is present,
 * the expired-trial dialog, the unlock dialog's verify and account-link buttons, an in-app
 * purchase answered as cancelled, and two crash handlers that write a report and start a screen
 * that shows it. Several tests change state that lives for the whole process, namely Config.TRIAL,
 * the default uncaught-exception handler, Log's static fields and ResponseHandler's registered
 * observer, then put it back in finally blocks or at the end, because tests share one JVM. Crash
 * handlers start their screen from the crashing thread, so startedByTheCrashHandler polls with
 * sleeps instead of idling the main looper.
 */
package com.pelmetro.businfo.android;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pelmetro.businfo.android.config.Config;
import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.exceptionreporter.ExceptionReporterActivity;
import com.pelmetro.exceptionreporter.ExceptionReporterHandler;
import com.pelmetro.inappbilling.BillingService;
import com.pelmetro.inappbilling.Consts;
import com.pelmetro.inappbilling.PurchaseObserver;
import com.pelmetro.inappbilling.ResponseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ad removal, licence, trial and purchase checks; the crash log. */
public class LicenceAndCrashTest extends AppTest {
    @Test
    public void withoutAValidKeyTheBannerStays() throws Exception {
        RouteSearch rs = RouteSearchTest.open(new Intent());
        AdView ad = rs.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The banner is visible and has asked for at least one ad.
        assertTrue(ad.getLoadCount() > 0);
        // verifyKey gives -1 for "SKBI" here, the same value expected after a failed account link
        // below.
        assertEquals(-1, ResponseHandler.verifyKey(app, "SKBI"));
    }

    @Test
    public void aPassedTrialShowsTheExpiredDialogInstead() throws Exception {
        // Kept aside and restored in finally because TRIAL is a static field that later tests
        // read.
        Calendar trial = Config.TRIAL;
        try {
            // A trial end in the past makes MainActivity show the expired dialog as soon as it is
            // set up.
            Config.TRIAL = new GregorianCalendar(2026, Calendar.JANUARY, 31);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            androidx.appcompat.app.AlertDialog expired = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(((android.widget.TextView) expired.findViewById(android.R.id.message)).getText().toString().startsWith("This version is expired."));
            // While expired, the main screen's buttons get no click listeners.
            assertFalse(main.findViewById(R.id.Button01).hasOnClickListeners());
            // Confirming the dialog finishes the activity once its posted work has run.
            expired.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
            idleFor(50);
            assertTrue(main.isFinishing());
        } finally {
            Config.TRIAL = trial;
        }
    }

    BusInfoPreferenceActivity unlock() {
        // Marks the prompt as already shown before settings open; clicking the unlock preference
        // then opens the dialog that callers read as the latest.
        app.getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheckprompted", true).commit();
        BusInfoPreferenceActivity settings = Robolectric.buildActivity(BusInfoPreferenceActivity.class).setup().get();
        SettingsAndUpdateTest.preferences(settings).findPreference("unlock").performClick();
        return settings;
    }

    @Test
    public void verifyIsRefusedByTheLicenceServerAndNoAccountLinks() throws Exception {
        BusInfoPreferenceActivity settings = unlock();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // (?s) lets .* span newlines; the message must end with "SKBI:" followed by eight
        // lowercase hex digits.
        assertTrue(shadowOf(dialog).getMessage().toString().matches("(?s).*Device ID for support: SKBI:[0-9a-f]{8}"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Verify
        // Verify contacts the licence server; four seconds let its refusal arrive and a new dialog
        // appear.
        idleFor(4000);
        assertEquals("Your device is not registered. Note that it takes a few days to process your request.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The first dialog's negative button is still clicked through the saved reference, after
        // the refusal dialog has appeared.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Link with Google Account
        idleFor(50);
        // Linking starts a sign-in for result; answering its request code with RESULT_CANCELED
        // imitates a device without an account.
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        settings.onActivityResult(signIn.requestCode, android.app.Activity.RESULT_CANCELED, null); // no account here
        idleFor(100);
        // After the cancelled link, no key is stored and verifyKey still gives -1.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("lm_key", null));
        assertEquals(-1, ResponseHandler.verifyKey(app, "SKBI"));
    }

    @Test
    public void withoutADeviceIdTheDialogSaysIncompatible() throws Exception {
        // With ANDROID_ID removed, unlock shows the incompatible message instead of the device-id
        // dialog.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        unlock();
        assertEquals("This function is not availabe on your device.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPurchaseIsAnsweredUnpaid() throws Exception {
        final List<String> heard = new ArrayList<>();
        // The observer turns just two callbacks into strings; the other three do nothing.
        ResponseHandler.register(new PurchaseObserver() {
            public void onBillingSupported(boolean supported) {}
            public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {}
            public void postPurchaseStateChange(Consts.PurchaseState state, String itemId, int quantity, long time, String payload) {
                heard.add(state + " " + itemId);
            }
            public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode code) {
                heard.add(code + " " + request.mProductId);
            }
            public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode code) {}
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the purchase on a main-looper handler with a new BillingService bound to the
        // activity.
        ResponseHandler.preparePurchase(main, new Handler(Looper.getMainLooper()), "SKBI", new BillingService(main));
        // Polls up to 50 times at 100 ms, about five seconds, stopping once two events are heard.
        for (int i = 0; i < 50 && heard.size() < 2; i++) idleFor(100);
        // The purchase-state change is heard before the request response, and both report a cancel
        // for the full version.
        assertEquals("[RESULT_USER_CANCELED fullversion, CANCELED fullversion]", heard.toString());
        // Nothing is written to the "SKLM" preferences.
        assertNull(app.getSharedPreferences("SKLM", 0).getString("lm_key", null));
        ResponseHandler.unregister(null);
    }

    /** The screen that a crash handler starts from a thread of its own, once it has. */
    Intent startedByTheCrashHandler() throws InterruptedException {
        // Polls up to 20 times with 50 ms sleeps, about one second, and returns null if no screen
        // has been started by then.
        Intent shown = null;
        for (int i = 0; i < 20 && shown == null; i++) {
            Thread.sleep(50);
            shown = shadowOf(app).getNextStartedActivity();
        }
        return shown;
    }

    @Test
    public void aCrashWritesItsReportAndShowsIt() throws Exception {
        // the handler is installed once per process: start from the host's own
        ReflectionHelpers.setStaticField(Log.class, "_bw", null);
        ReflectionHelpers.setStaticField(Log.class, "_ueh", null);
        // With the JVM default cleared too, the MainActivity setup below is what installs the
        // logging crash handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // This line is logged before the crash and must appear in the report.
            Log.i("test", "before the crash");
            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
            crashing.start();
            // join returns only after the thread has died, and the uncaught handler runs on that
            // thread before it ends, so the report file exists for the next lines.
            crashing.join();
            File log = new File(Environment.getExternalStorageDirectory(), "skbilog.txt");
            String report = new String(Files.readAllBytes(log.toPath()));
            assertTrue(report.contains("[INFO]test: before the crash"));
            assertTrue(report.contains("java.lang.IllegalStateException: boom"));
            assertTrue(report.contains("Version Name: 4.0.26"));
            Intent shown = startedByTheCrashHandler();
            assertEquals(AlertDialogActivity.class.getName(), shown.getComponent().getClassName());
            // The message shown ends with the report's path under /sdcard/.
            assertTrue(shown.getStringExtra("msg").endsWith("/sdcard/" + log.getName()));
        } finally {
            // All three are reset again so later tests do not inherit this handler or log writer.
            Thread.setDefaultUncaughtExceptionHandler(null);
            ReflectionHelpers.setStaticField(Log.class, "_bw", null);
            ReflectionHelpers.setStaticField(Log.class, "_ueh", null);
        }
    }

    @Test
    public void theExceptionReporterDumpsCopiesShowsAndPassesTheCrashOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        List<Intent> shownBefore = new ArrayList<>(); // the screen is started before the crash is passed on
        // The recording handler saves the throwable and peeks, without consuming, the next started
        // activity, which proves the reporter screen was started before the crash reached it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { passedOn.add(e); shownBefore.add(shadowOf(app).peekNextStartedActivity()); });
        try {
            android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
            String dumpfile = new File(app.getFilesDir(), "crash.txt").getPath();
            // The reporter replaces the recorder as default, yet the asserts below show the crash
            // still reaches the recorder afterwards.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporterHandler(activity, "BusInfo", dumpfile));
            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
            crashing.start();
            crashing.join();
            String report = new String(Files.readAllBytes(new File(dumpfile).toPath()));
            // The report begins with the exception line and ends with the closing line and a
            // newline.
            assertTrue(report, report.startsWith("java.lang.IllegalStateException: boom") && report.endsWith("End of report.\n"));
            // The same text is placed on the clipboard, read back through the legacy text
            // ClipboardManager.
            assertEquals(report, ((android.text.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
            assertEquals("boom", passedOn.get(0).getMessage());
            assertNotNull(shownBefore.get(0));
            // The earlier peek did not consume the intent, so polling here returns the same
            // reporter screen.
            Intent shown = startedByTheCrashHandler();
            // Building ExceptionReporterActivity from that intent shows a summary dialog naming
            // the app.
            ExceptionReporterActivity reporter = Robolectric.buildActivity(ExceptionReporterActivity.class, shown).setup().get();
            androidx.appcompat.app.AlertDialog summary = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) summary.findViewById(android.R.id.message)).getText().toString().startsWith("BusInfo has trigger"));
            summary.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // View Stacktrace
            // idleFor(0) runs the posted click work so the stack-trace dialog appears.
            idleFor(0);
            androidx.appcompat.app.AlertDialog trace = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(report, ((TextView) trace.findViewById(android.R.id.message)).getText().toString());
            trace.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Close
            idleFor(0);
            // Closing the trace dialog finishes the reporter activity.
            assertTrue(reporter.isFinishing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}

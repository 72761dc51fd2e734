/*
 * Checks the preferences screen, the data update check and the privacy page against a configurable
 * HTTP server. Helpers read a dialog's message, fetch the latest dialog, find the preference
 * fragment and pick a row in a list preference's dialog. Another helper looks up a route's
 * starting place through the app's content provider. Tests set server values with setConfig before
 * building an activity, then idle long enough for the network work to answer before reading the
 * resulting dialog. Setting autocheckprompted or autocheck beforehand decides whether the
 * first-run prompt or an automatic check runs at start.
 */
package com.pelmetro.businfo.android;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelmetro.businfo.android.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the data update check and the privacy page. */
public class SettingsAndUpdateTest extends AppTest {
    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static PreferenceFragmentCompat preferences(BusInfoPreferenceActivity settings) {
        // The preference fragment is looked up by the container id android.R.id.text1; the cast
        // fails if another fragment sits there.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.text1);
    }

    /** Taps a list setting and picks a row of the dialog that opens. */
    static void choose(Preference p, int row) {
        p.performClick();
        // Idling after the click lets the dialog show, and after the row tap lets the choice's
        // listeners run.
        ShadowLooper.idleMainLooper();
        ListView rows = latest().getListView();
        // The row's view, position and id are all row, so the id passed equals the position.
        rows.performItemClick(rows.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
    }

    String routeStart(int id) {
        // Queries the route-info URI r/i/<id>; column 2 of the first row is the route's starting
        // place, and a route with no row gives null.
        Cursor c = app.getContentResolver().query(DatabaseProvider.Contract.getUri("r/i/" + id), null, null, null, null);
        String start = c.moveToFirst() ? c.getString(2) : null;
        c.close();
        return start;
    }

    @Test
    public void settingsShowAndStoreValuesAndALanguageChangeRestartsInIt() throws Exception {
        // Marks the first-run prompt as already shown, so no update dialog opens over the settings
        // flow.
        app.getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheckprompted", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_pref);
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        BusInfoPreferenceActivity settings = Robolectric.buildActivity(BusInfoPreferenceActivity.class, toSettings).setup().get();
        PreferenceFragmentCompat prefs = preferences(settings);
        assertEquals("Remind 2 stops before the destination", prefs.findPreference("navigationreminder").getSummary().toString());
        assertEquals("Data date: 2026/11/1", prefs.findPreference("checknow").getSummary().toString());

        // Row 2 of the night dialog stores "2" under night and sets the summary to never showing
        // night routes.
        choose(prefs.findPreference("night"), 2);
        assertEquals("Never show night routes", prefs.findPreference("night").getSummary().toString());
        assertEquals("2", app.getSharedPreferences("BusInfoNG", 0).getString("night", ""));

        prefs.findPreference("about").performClick();
        assertTrue(message(latest()).startsWith("Mobile BusInfo NG V4.0.26"));
        prefs.findPreference("fence").performClick();
        assertEquals(FenceListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        prefs.findPreference("navnoti").performClick();
        Intent channel = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals("CHANNEL_NAV2", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        assertEquals("Central Terminus", routeStart(1));
        // Row 2 of the language dialog changes the language: the settings screen finishes and
        // starts itself again. The main screen, given RESULT_OK, finishes and restarts with
        // showsettings, and route 1's start is then read in the new language.
        choose(prefs.findPreference("language"), 2);
        assertTrue(settings.isFinishing());
        assertEquals(BusInfoPreferenceActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        main.onActivityResult(1, android.app.Activity.RESULT_OK, null); // the settings screen answers
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("showsettings", false));
        assertEquals("中環總站", routeStart(1));

        // the keypad setting: off, the system keyboard is used
        app.getSharedPreferences("BusInfoNG", 0).edit().putBoolean("osk", false).commit();
        RouteSearch rs = RouteSearchTest.open(new Intent());
        // With osk off, the keypad row is GONE and the system keyboard is left to take input.
        assertEquals(View.GONE, RouteSearchTest.page(rs, 0).findViewById(R.id.kbLayout1).getVisibility());
    }

    @Test
    public void theFirstRunPromptLeadsToTheDownloadOfNewerData() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no autocheckprompted flag the main screen opens with the first-run prompt;
        // accepting it turns on autocheck and runs a check.
        assertEquals(main.getString(R.string.ac_prompt), message(latest()));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(4000);
        assertTrue(app.getSharedPreferences("BusInfoNG", 0).getBoolean("autocheck", false));
        // The server offers newer data, so the question names its date, and accepting it starts
        // the download.
        assertEquals(main.getString(R.string.ac_question, "2026/12/1"), message(latest()));
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(4000);
        assertEquals(main.getString(R.string.ac_updated), message(latest()));
        assertEquals("2026/12/1", app.getSharedPreferences("BusInfoNG", 0).getString("dbdate", ""));
        // The new data is installed as busdata2.db in the app's files, and the stored data date
        // moves to the server's.
        assertTrue(app.getFileStreamPath("busdata2.db").exists());
        assertEquals("Station Square", routeStart(5)); // route 3, new in this data
        assertTrue(Utility.getTimetable(app, 0, "3").contains("every 10 min"));
        // a favourite stop is kept by name, so the new data finds it again
        android.os.Bundle stop = com.pelmetro.businfo.extra.StopFence.findStopWithBundle(app, com.pelmetro.businfo.extra.StopFence.jsonToIntent(
                new org.json.JSONObject("{db:0,r:'1',b:1,st:3,nm:'Market Street (East)',rd:'Market Street'}")).getExtras());
        // The stop is found again in the new data by its name and road, giving route id 1 and
        // latitude 22.3.
        assertEquals(1, stop.getInt("trid"));
        assertEquals(22.3, stop.getDouble("tlat"), 1e-9);
    }

    @Test
    public void dataWhoseZipEntriesGiveNoSizeAheadIsInstalledWhole() throws Exception {
        // Copies the update archive entry by entry into a new zip whose entries carry only a name,
        // so ZipOutputStream writes them deflated with the sizes after each entry's data.
        java.io.File zip = new java.io.File(app.getCacheDir(), "streamed.zip");
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.FileInputStream("stubs/server/update.zip"));
             java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
                out.putNextEntry(new java.util.zip.ZipEntry(e.getName())); // deflated: the sizes follow the data
                in.transferTo(out);
            }
        }
        // The data URL now points at the rewritten local file, so the update installs that copy.
        StandInServer.setConfig("data", zip.toURI().toString());
        app.getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheckprompted", true).commit();
        BusInfoPreferenceActivity settings = Robolectric.buildActivity(BusInfoPreferenceActivity.class).setup().get();
        preferences(settings).findPreference("checknow").performClick();
        idleFor(4000);
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(4000);
        assertEquals(settings.getString(R.string.ac_updated), message(latest()));
        assertEquals("Station Square", routeStart(5));
    }

    @Test
    public void aCheckWithNoNewerDataSaysTheDataIsCurrent() throws Exception {
        // The server reports the data version the app already has, so no download runs and
        // busdata2.db is never created.
        StandInServer.setConfig("dbversion", "2026-11-1");
        app.getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheckprompted", true).commit();
        BusInfoPreferenceActivity settings = Robolectric.buildActivity(BusInfoPreferenceActivity.class).setup().get();
        preferences(settings).findPreference("checknow").performClick();
        idleFor(4000);
        assertEquals(settings.getString(R.string.ac_current), message(latest()));
        assertFalse(app.getFileStreamPath("busdata2.db").exists());
    }

    @Test
    public void aTooOldAppIsToldToUpdate() throws Exception {
        // A minimum version above the app's own makes the automatic check demand an app update.
        StandInServer.setConfig("minversion", "142");
        app.getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheck", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(4000);
        AlertDialog forced = latest();
        assertEquals(app.getString(R.string.ac_forceupdate), message(forced));
        assertEquals(app.getString(R.string.ac_update), forced.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The forced-update dialog cannot be cancelled, leaving only its buttons.
        assertFalse(shadowOf(forced).isCancelable());
    }

    @Test
    public void privacyPageComesFromTheRemotePrivacyUrl() throws Exception {
        app.getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheck", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup(); // the check fetches the remote values
        idleFor(4000);
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView page = null;
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) privacy.findViewById(android.R.id.content)).getChildAt(0);
        // Scans the direct children of the content view's first child; if more than one is a
        // WebView, the last one is checked.
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof WebView) page = (WebView) root.getChildAt(i);
        // The page loads the privacy URL taken from the server's values, with the language as its
        // query, here "en".
        assertEquals(System.getProperty("businfo.stub.server") + "/privacy?en", shadowOf(page).getLastLoadedUrl());
    }
}

/*
 * Drives RouteSearch and other screens through Robolectric to check the navigation drawer, the
 * release-notes dialog that shows once per version, and speech input. rootRouteSearch clears
 * BaseActivity's static root flags before opening, so the RouteSearch it returns is built as the
 * root screen that carries the drawer, while a screen built directly gets an up arrow instead. The
 * release-notes test sets the "autocheckprompted" preference before opening, then relies on
 * "lastversion" being stored so that a second open shows no dialog. speak and recognized fake the
 * recogniser round trip: a click must first start ACTION_RECOGNIZE_SPEECH, and the test then feeds
 * a result intent back as that request's answer.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ActionBar;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.pelmetro.businfo.android.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer, the release notes and voice input. */
public class DrawerNotesAndVoiceTest extends AppTest {
    static RouteSearch rootRouteSearch() throws Exception {
        // Static fields outlive a single test in the same process, so both are reset to make the
        // next RouteSearch count as the first, root activity again.
        ReflectionHelpers.setStaticField(BaseActivity.class, "rootActivityCreated", false);
        ReflectionHelpers.setStaticField(BaseActivity.class, "rootActivity", null);
        return RouteSearchTest.open(new Intent());
    }

    @Test
    public void theRootRouteSearchDrawerOpensEachScreen() throws Exception {
        RouteSearch rs = rootRouteSearch();
        assertNotNull(rs.drawer);
        List<IDrawerItem> items = rs.drawer.getDrawerItems();
        // Entries match the drawer items by position; the null at index 4 stands for a divider
        // that starts no screen, so the loop skips it.
        Class<?>[] screens = {A2b.class, RouteList.class, WhereAmI.class, StopSearchActivity.class, null, BusInfoPreferenceActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] == null) continue; // the divider
            // A null view with the item's index as the position imitates a tap on that drawer row.
            rs.onItemClick(null, i, items.get(i));
            Intent next = shadowOf(rs).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // the route list answers with a route
        rs.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("id", 2));
        // Request code 3 answered with an "id" extra of 2 must switch the current route to 2.
        assertEquals(2, rs.currentRoute);
        // settings answer that something changed: the screen starts again
        rs.onActivityResult(98, Activity.RESULT_OK, null);
        // A RESULT_OK for request 98 makes RouteSearch finish and start a fresh RouteSearch, so
        // both the finishing flag and the next started activity are checked.
        assertTrue(rs.isFinishing());
        assertEquals(RouteSearch.class.getName(), shadowOf(rs).getNextStartedActivity().getComponent().getClassName());

        // other screens have an up arrow that goes back
        A2b a2b = Robolectric.buildActivity(A2b.class).setup().get();
        // A2b built on its own is not the root screen, so it has no drawer.
        assertNull(a2b.drawer);
        // Masking tests only the DISPLAY_HOME_AS_UP bit among the action bar's display options.
        assertTrue((a2b.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(a2b).clickMenuItem(android.R.id.home);
        assertTrue(a2b.isFinishing());
    }

    @Test
    public void releaseNotesShowOncePerVersion() throws Exception {
        // Stored before the screen opens; with this flag already true, the test expects the latest
        // dialog on open to be the release notes.
        app.getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheckprompted", true).commit();
        RouteSearchTest.open(new Intent());
        AlertDialog notes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notes.isShowing());
        // The notes are HTML loaded into a WebView that is the dialog's custom view; reflection
        // reaches the dialog's "mAlert" controller and its "mView" to read the loaded data.
        assertTrue(shadowOf((WebView) ReflectionHelpers.getField(ReflectionHelpers.getField(notes, "mAlert"), "mView"))
                .getLastLoadData().data.contains("Version 4.0.26"));
        // Showing the notes records the current version code under "lastversion", which the second
        // open compares against.
        assertEquals(141, app.getSharedPreferences("BusInfoNG", 0).getInt("lastversion", 0));
        notes.dismiss();
        // Clearing Robolectric's dialog record means getLatestDialog returns null unless the
        // second open shows a new dialog.
        ShadowDialog.reset();
        RouteSearchTest.open(new Intent());
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Packs the candidates into EXTRA_RESULTS as an ArrayList, the shape a recogniser result has;
     * with no arguments the list is empty.
     */
    static Intent recognized(String... candidates) {
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(candidates)));
    }

    /** A tap on the speech button, and the recogniser's answer. */
    static void speak(Activity activity, View button, Intent answer) {
        button.performClick();
        // If the click started nothing, ask is null and the next line throws rather than failing
        // the assertion.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        // Delivers the answer as the result of that very request, so the screen's onActivityResult
        // runs just as it would for a real recogniser.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, answer);
    }

    @Test
    public void speechFillsTheSearchWhenARecognizerAnswers() throws Exception {
        RouteSearch rs = RouteSearchTest.open(new Intent());
        // With no recogniser available, the speech button stays hidden.
        assertEquals(View.GONE, RouteSearchTest.page(rs, 0).findViewById(R.id.as_speech).getVisibility());

        provideSpeechRecognizer();
        // A fresh RouteSearch is opened after the recogniser is provided, because the earlier
        // instance keeps its hidden button.
        rs = RouteSearchTest.open(new Intent());
        RouteSearch.InfoFragment info = (RouteSearch.InfoFragment) RouteSearchTest.page(rs, 0);
        EditText edit = (EditText) info.findViewById(R.id.edit2);
        View speech = info.findViewById(R.id.as_speech);
        assertEquals(View.VISIBLE, speech.getVisibility());
        speak(rs, speech, recognized());
        assertEquals("", edit.getText().toString()); // nothing heard: nothing changes
        speak(rs, speech, recognized("十號"));
        assertEquals("1", edit.getText().toString()); // spoken numerals become digits
        // Two candidates do not fill the field; a choice dialog lists them instead.
        speak(rs, speech, recognized("二號", "N一"));
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView candidates = choice.getListView();
        // Picks the candidate at position 1; idleFor lets the work posted by the click run before
        // the text is read.
        candidates.performItemClick(null, 1, 1);
        idleFor(50);
        assertEquals("N1", edit.getText().toString());

        // AreaSelector is built with its source and srctype extras; its own speech button fills
        // as_criteria with a single candidate exactly as heard.
        AreaSelector selector = Robolectric.buildActivity(AreaSelector.class, new Intent().putExtra("source", true)
                .putExtra("srctype", -1)).setup().get();
        speak(selector, selector.findViewById(R.id.as_speech), recognized("park"));
        assertEquals("park", ((EditText) selector.findViewById(R.id.as_criteria)).getText().toString());
    }
}

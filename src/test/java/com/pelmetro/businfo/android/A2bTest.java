/*
 * Robolectric tests of A2b, the search from one area to another. The helper choose drives the real
 * flow: it clicks an end button, builds AreaSelector from the intent that click started, taps rows
 * or types text, and then hands the selector's result back to A2b. Results are read from
 * listview1, and dialogs from ShadowDialog's latest one. The interchange search is given time to
 * finish through idleFor. interchangeDetails is shared and returns an A2bDetails opened on the
 * best two-leg result.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelmetro.businfo.android.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class A2bTest extends AppTest {
    /**
     * The label helper reads from this field, so a test must set it before calling label.
     */
    A2b a2b;

    /** Opens the area selector from the given button, taps the rows (or types text), returns its answer. */
    static void choose(A2b a2b, int button, String text, int... rows) throws Exception {
        a2b.findViewById(button).performClick();
        // The click must have started AreaSelector; building the selector from the same intent
        // keeps the extras that A2b put on it.
        Intent toSelector = shadowOf(a2b).getNextStartedActivity();
        AreaSelector selector = Robolectric.buildActivity(AreaSelector.class, toSelector).setup().get();
        if (text != null) ((EditText) selector.findViewById(R.id.as_criteria)).setText(text);
        ListView list = selector.findViewById(R.id.as_result);
        for (int row : rows) list.performItemClick(null, row, 0);
        // The last pick must finish the selector, since its result intent is then passed to A2b as
        // RESULT_OK.
        assertTrue(selector.isFinishing());
        shadowOf(a2b).receiveResult(toSelector, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
    }

    String label(int id) {
        return ((TextView) a2b.findViewById(id)).getText().toString();
    }

    @Test
    public void searchWithAnEndMissingSaysSo() throws Exception {
        a2b = Robolectric.buildActivity(A2b.class).setup().get();
        choose(a2b, R.id.ab_area1, null, 0, 1, 1); // Harbour District > Central > the whole area
        a2b.findViewById(R.id.button1).performClick();
        // The search runs with only one end set, so the newest dialog must show the no-area error.
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a2b.getString(R.string.err_noarea), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theStartCanBeLocatedAndARefusedPermissionIsExplained() throws Exception {
        a2b = Robolectric.buildActivity(A2b.class).setup().get();
        a2b.findViewById(R.id.ab_area1).performClick();
        Intent toSelector = shadowOf(a2b).getNextStartedActivity();
        AreaSelector selector = Robolectric.buildActivity(AreaSelector.class, toSelector).setup().get();
        // No permission has been granted yet, and the rationale flag is set, so the menu item is
        // expected to show the no-permission message.
        shadowOf(selector.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(selector).clickMenuItem(R.id.menu_pos); // refused once before
        assertEquals(a2b.getString(R.string.ns_nopermission), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // After the permission is granted and the device is placed, 300 ms on the main looper let
        // the lookup show its list of nearby areas.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        RouteSearchTest.location(22.3000, 114.1700); // at Market Street (East)
        shadowOf(selector).clickMenuItem(R.id.menu_pos);
        idleFor(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // its area
        assertTrue(selector.isFinishing());
        // The chosen area comes back by name in result_str.
        assertEquals("Market", shadowOf(selector).getResultIntent().getStringExtra("result_str"));
    }

    @Test
    public void directSearchListsRoutesAndOpensOneWithBothEndsMarked() throws Exception {
        a2b = Robolectric.buildActivity(A2b.class).setup().get();
        choose(a2b, R.id.ab_area1, null, 0, 1, 1); // Harbour District > Central > the whole area
        assertEquals("Central (area)", label(R.id.ab_area1));
        choose(a2b, R.id.ab_area2, "park", 0); // typed: the area Park
        assertEquals("Park (area)", label(R.id.ab_area2));

        a2b.findViewById(R.id.button1).performClick();
        ListView results = a2b.findViewById(R.id.listview1);
        // Two direct routes link Central and Park, and the first of them has no second leg.
        assertEquals(2, results.getAdapter().getCount());
        A2b.A2bAdvancedResult first = (A2b.A2bAdvancedResult) results.getAdapter().getItem(0);
        assertEquals("1", first.route1item.route);
        assertEquals(null, first.route2item);
        assertEquals("10  P", ((A2b.A2bAdvancedResult) results.getAdapter().getItem(1)).route1item.route);
        // the interchange search is offered; not now
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        results.performItemClick(null, 0, 0);
        Intent toRoute = shadowOf(a2b).getNextStartedActivity();
        assertEquals(RouteSearch.class.getName(), toRoute.getComponent().getClassName());
        // Opening the first result passes route id, direction, and source and destination ids to
        // RouteSearch, with srctype 1.
        assertEquals(1, toRoute.getIntExtra("id", 0));
        assertEquals(1, toRoute.getIntExtra("bound", 0));
        assertEquals(1, toRoute.getIntExtra("src", 0));
        assertEquals(3, toRoute.getIntExtra("dst", 0));
        assertEquals(1, toRoute.getIntExtra("srctype", 0));

        // copy the destination to the source
        a2b.findViewById(R.id.button05).performClick();
        // The copy button sets the source label to the destination's label.
        assertEquals("Park (area)", label(R.id.ab_area1));
    }

    /** Central to Airport: nothing direct, so the interchange search runs; the best result's details. */
    static A2bDetails interchangeDetails() throws Exception {
        A2b a2b = Robolectric.buildActivity(A2b.class).setup().get();
        choose(a2b, R.id.ab_area1, null, 0, 1, 1); // Central
        choose(a2b, R.id.ab_area2, "airport", 0); // the area Airport
        a2b.findViewById(R.id.button1).performClick(); // nothing direct: the interchange search starts
        // The adapter appears only after the background search, so 4000 ms are idled before it is
        // checked.
        idleFor(4000);
        ListView results = a2b.findViewById(R.id.listview1);
        assertNotNull(results.getAdapter());
        A2b.A2bAdvancedResult best = (A2b.A2bAdvancedResult) results.getAdapter().getItem(0);
        assertEquals("1", best.route1item.route);
        assertEquals("2", best.route2item.route);
        // However many pairs of routes match, the list holds at most ten.
        assertTrue(results.getAdapter().getCount() <= 10);

        results.performItemClick(null, 0, 0);
        Intent toDetails = shadowOf(a2b).getNextStartedActivity();
        assertEquals(A2bDetails.class.getName(), toDetails.getComponent().getClassName());
        A2bDetails details = Robolectric.buildActivity(A2bDetails.class, toDetails).setup().get();
        // A short idle after setup lets the details screen settle before it is returned.
        idleFor(200);
        return details;
    }

    @Test
    public void interchangeSearchFindsTwoLegsAndShowsThem() throws Exception {
        A2bDetails details = interchangeDetails();
        A2b.A2bAdvancedResult best = (A2b.A2bAdvancedResult) details.getIntent().getParcelableExtra("data");
        StaticList leg1 = details.findViewById(R.id.list1), leg2 = details.findViewById(R.id.list2);
        // Central Terminus .. Market Street (East), then Market Street (West) .. Airport
        assertEquals(3, leg1.getAdapter().getCount());
        assertEquals(3, leg2.getAdapter().getCount());
        // The price label is HK$ followed by the result's totalprice, and the distance label ends
        // in KM.
        assertEquals("HK$" + best.totalprice, ((TextView) details.findViewById(R.id.text4)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.text3)).getText().toString().endsWith("KM"));

        shadowOf(details).clickMenuItem(R.id.menu_map);
        Intent toMap = shadowOf(details).getNextStartedActivity();
        ArrayList<NavigationService.NavigationItem.Stop> stops = toMap.getParcelableArrayListExtra("stops");
        assertEquals(6, stops.size());
    }

    @Test
    public void neverShowingNightRoutesHoldsInTheInterchangeSearch() throws Exception {
        // With night stored as "2", N1 must not appear: the first result starts with route 2, and
        // no row's first leg is N1.
        app.getSharedPreferences("BusInfoNG", 0).edit().putString("night", "2").commit();
        a2b = Robolectric.buildActivity(A2b.class).setup().get();
        choose(a2b, R.id.ab_area1, "airport", 0, 1); // the area Airport, the whole area
        choose(a2b, R.id.ab_area2, null, 0, 1, 1); // Central
        a2b.findViewById(R.id.button1).performClick(); // only N1 runs direct: the interchange search starts
        idleFor(4000);
        ListView results = a2b.findViewById(R.id.listview1);
        assertEquals("2", ((A2b.A2bAdvancedResult) results.getAdapter().getItem(0)).route1item.route);
        for (int i = 0; i < results.getAdapter().getCount(); i++)
            assertNotEquals("N1", ((A2b.A2bAdvancedResult) results.getAdapter().getItem(i)).route1item.route);
    }
}

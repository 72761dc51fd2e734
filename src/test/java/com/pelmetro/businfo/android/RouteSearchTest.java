/*
 * Tests the route search screen: its keypad, route info panel, schedule page, stop lists, nearby
 * and favourite sorting, and history. Helpers reach into the ViewPager by position (0 the keypad
 * and route info, 1 the schedule web view, 2 and 3 the two directions' stop lists). They also
 * press keypad buttons by row and id and feed simulated GPS fixes. The tests rely on fixed test
 * data with routes 1, 2, N1 and "10  P" and stops such as Market Street and Station Square.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.pelmetro.businfo.android.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RouteSearchTest extends AppTest {
    static RouteSearch.BaseFragment page(RouteSearch rs, int i) {
        return (RouteSearch.BaseFragment) ((ViewPager) rs.findViewById(R.id.viewpager)).getAdapter().instantiateItem(
                (ViewGroup) rs.findViewById(R.id.viewpager), i);
    }

    static RouteSearch open(Intent intent) throws InterruptedException {
        RouteSearch rs = Robolectric.buildActivity(RouteSearch.class, intent).setup().get();
        idleFor(300);
        return rs;
    }

    static Button key(RouteSearch rs, int row, int i) {
        // row is a keypad row layout id and i a raw view id looked up inside that row, not a child
        // index.
        return (Button) ((ViewGroup) page(rs, 0).findViewById(row)).findViewById(i);
    }

    static void location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        // simulateLocation passes the fix to listeners registered with the location manager, so an
        // open screen or service reacts to it at once.
        shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    @Test
    public void keypadOffersOnlyContinuationsAndASingleHitOpensTheRoute() throws Exception {
        RouteSearch rs = open(new Intent());
        RouteSearch.InfoFragment info = (RouteSearch.InfoFragment) page(rs, 0);
        // routes 1, 2, N1 and "10  P": digits 1 and 2 and the letter N start a route
        assertTrue(key(rs, R.id.kbLayout1, 1).isEnabled());
        assertTrue(key(rs, R.id.kbLayout1, 2).isEnabled());
        assertFalse(key(rs, R.id.kbLayout1, 3).isEnabled());
        assertEquals("N", key(rs, R.id.kbLayout2, 1).getText().toString());

        // After typing 1, only keys that continue a route stay enabled: key 10 stays on for route
        // 10, while 2 goes off because no route starts with 12.
        key(rs, R.id.kbLayout1, 1).performClick();
        ListView list = (ListView) info.findViewById(R.id.listview2);
        // The adapter's first row is a header, so subtracting one gives the number of matching
        // routes.
        assertEquals(2, list.getAdapter().getCount() - 1); // "1" and "10  P", below the header
        assertTrue(key(rs, R.id.kbLayout1, 10).isEnabled()); // "10"
        assertFalse(key(rs, R.id.kbLayout1, 2).isEnabled());

        info.findViewById(R.id.button02).performClick();
        key(rs, R.id.kbLayout2, 1).performClick(); // N -> only N1
        // A single match shows the route panel at once: label3 holds the route number, and label2
        // starts with the single-route prefix and the route's two ends, then gives fare, journey
        // time and length.
        assertEquals(View.VISIBLE, info.findViewById(R.id.linear1).getVisibility());
        assertEquals("N1", ((TextView) info.findViewById(R.id.label3)).getText().toString());
        String panel = ((TextView) info.findViewById(R.id.label2)).getText().toString();
        assertTrue(panel, panel.startsWith(rs.getString(R.string.main_single) + "Airport→Central Terminus"));
        assertTrue(panel, panel.contains("HK$9.0(4.5)") && panel.contains("25 min") && panel.contains("7.0 km"));

        ((EditText) info.findViewById(R.id.edit2)).setText("10");
        // Typing the full number picks the route shown as the number joined with the db_nwst_p
        // resource string.
        assertEquals("10 " + rs.getString(R.string.db_nwst_p), ((TextView) info.findViewById(R.id.label3)).getText().toString());
    }

    @Test
    public void scheduleStopsAndNextDepartureOfARoute() throws Exception {
        RouteSearch rs = open(new Intent().putExtra("id", 1));
        ShadowWebView web = shadowOf((android.webkit.WebView) page(rs, 1).findViewById(R.id.webView));
        // The schedule page loads its HTML through loadDataWithBaseURL, so the check reads the
        // data passed to that call.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("every 10 min"));

        ListView go = (ListView) page(rs, 2).findViewById(R.id.list1);
        ListView back = (ListView) page(rs, 3).findViewById(R.id.list1);
        // Both directions list five stops, and the outbound page's title gives its two ends.
        assertEquals(5, go.getAdapter().getCount());
        assertEquals(5, back.getAdapter().getCount());
        assertEquals("Central Terminus→University", ((TextView) page(rs, 2).findViewById(R.id.text1)).getText().toString());

        go.performItemClick(null, 2, 0); // Market Street (East)
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) details.findViewById(android.R.id.message)).getText().toString().contains("Market Street (East)"));
        // The neutral button asks for arrival times; the long idle lets that request finish before
        // the next dialog is read.
        details.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleFor(4000);
        AlertDialog arrivals = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(arrivals);
        TextView message = arrivals.findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("(+"));
        assertTrue(arrivals.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    /**
     * Joins the route column (index 2) of each cursor row after the header at position 0, with a *
     * after rows whose column 3 is 1; the trailing space is trimmed. For rows N1 (marked), "10  P"
     * and 2 the result is "N1* 10  P 2".
     */
    static String routesListed(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            android.database.Cursor c = (android.database.Cursor) list.getAdapter().getItem(i);
            sb.append(c.getString(2)).append(c.getInt(3) == 1 ? "*" : "").append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void favouriteAndNearbyRoutesFollowTheLocationAfterThePermissionIsGranted() throws Exception {
        location(22.3000, 114.1700); // Market Street
        // The flag is static and would carry over from an earlier test, so it is cleared to make
        // this screen ask again.
        RouteSearch.BaseFragment.permissionAsked = false;
        RouteSearch rs = open(new Intent());
        RouteSearch.InfoFragment info = (RouteSearch.InfoFragment) page(rs, 0);
        // asked from the fragment; granting it lets the fragment hear the answer
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(rs).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        rs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        idleFor(300);
        ListView list = (ListView) info.findViewById(R.id.listview2);
        assertEquals("1 2 N1", routesListed(list));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) info.findViewById(R.id.swipeRefresh);
        assertTrue(swipe.isRefreshing()); // waiting for a fresh fix
        location(22.3000, 114.1600); // Station Square
        idleFor(300);
        assertFalse(swipe.isRefreshing());
        // The fix at Station Square ends the refresh and rebuilds the list from routes near there,
        // "10  P" and 2.
        assertEquals("10  P 2", routesListed(list));

        ((EditText) info.findViewById(R.id.edit2)).setText("N");
        TextView favorite = (TextView) info.findViewById(R.id.favorite);
        favorite.performClick();
        assertEquals(rs.getString(R.string.favorite_yes), favorite.getText().toString());
        // The favourite is stored as one string under the favorites key of the favorites
        // preferences.
        assertEquals("1.N1", app.getSharedPreferences("favorites", 0).getString("favorites", ""));
        ((EditText) info.findViewById(R.id.edit2)).setText("");
        idleFor(300);
        // With the entry cleared, the favourite N1 comes first with its mark, ahead of the nearby
        // routes.
        assertEquals("N1* 10  P 2", routesListed(list));
    }

    @Test
    public void historySavesTheRouteAndLoadsItBack() throws Exception {
        RouteSearch rs = open(new Intent().putExtra("id", 2));
        RouteSearch.InfoFragment info = (RouteSearch.InfoFragment) page(rs, 0);
        info.findViewById(R.id.button01).performClick();
        Intent toHistory = shadowOf(rs).getNextStartedActivity();
        // Route id 2 is saved as the tab-separated text "0\t2", the same form the loaddata extra
        // takes at the end of this test.
        assertEquals("0\t2", toHistory.getStringExtra("savedata"));

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, toHistory).setup().get();
        shadowOf(history.getListView()).populateItems();
        history.getListView().performItemClick(history.getListView().getChildAt(0), 0, 0);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the save finishes the history screen; the dialog message is the assertion
        // text, so a failure shows what the dialog said.
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(String.valueOf(((TextView) save.findViewById(android.R.id.message)).getText()), history.isFinishing());

        // another route is open when the saved one is picked
        ((EditText) info.findViewById(R.id.edit2)).setText("N");
        history = Robolectric.buildActivity(HistoryActivity.class, toHistory).setup().get();
        assertEquals(2, history.getListView().getCount());
        shadowOf(history.getListView()).populateItems();
        // Row 1 is the entry saved above; its result intent is passed back by hand with
        // receiveResult, because each activity here is built on its own.
        history.getListView().performItemClick(history.getListView().getChildAt(1), 1, 1);
        shadowOf(rs).receiveResult(toHistory, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        idleFor(100);
        // Picking it switches the open screen from N1 back to route id 2.
        assertEquals(2, rs.currentRoute);

        // a "loaddata" launch extra opens the route the same way
        RouteSearch loaded = open(new Intent().putExtra("loaddata", "1\tN1"));
        // "1\tN1" opens route id 3, the id that N1 has in the test data.
        assertEquals(3, loaded.currentRoute);
    }
}

/*
 * Checks favourite stops, stop alerts (fences) and their two list screens through StopFence, which
 * keeps favourites and fences as JSON arrays in shared preferences and tracks the alerts being
 * watched in the static activeFences set. Entries are added either through the screens' context
 * menus and dialogs, or by writing JSON straight into StopFence's preferences with storeFence, and
 * are read back through getFences and getFavorites. Location permission is granted before every
 * test so that alert scheduling and location fixes can run. Arrival times come from StandInServer,
 * which the stored-items test stops near its end to see how a row reports a failed fetch.
 */
package com.pelmetro.businfo.android;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.businfo.extra.StopFence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite stops with arrival times, stop alerts, and the stored-items screen. */
public class FavouritesAndAlertsTest extends AppTest {
    @org.junit.Before
    public void allowLocation() {
        // Runs before each test, since alert scheduling and the location fixes fed to RouteSearch
        // need fine location.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Route 1's stops of direction 1, in RouteSearch's first Stops tab. */
    ListView stopsOfRoute1(RouteSearch rs) {
        // Page 2 of the RouteSearch pager holds the Stops list; populateItems makes the ListView
        // create its rows so context-menu actions can target them by position.
        ListView stops = (ListView) RouteSearchTest.page(rs, 2).findViewById(R.id.list1);
        shadowOf(stops).populateItems();
        return stops;
    }

    JSONArray fences() {
        // Read afresh on every call, so each assertion sees what the code under test has committed
        // by then.
        return StopFence.getFences(app);
    }

    @Test
    public void aStopsMenuAddsAFavouriteAndAnAlertButNoFifthAlert() throws Exception {
        RouteSearch rs = RouteSearchTest.open(new Intent().putExtra("id", 1));
        ListView stops = stopsOfRoute1(rs);
        // Action 7 on the row at position 2 opens a dialog whose positive button stores a
        // favourite; as the "st" check shows, that row is stop sequence 3.
        contextMenuAction(stops, 2, 7);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(50);
        JSONObject favorite = StopFence.getFavorites(app).getJSONObject(0);
        assertEquals("Market Street (East)", favorite.getString("nm"));
        assertEquals(3, favorite.getInt("st"));

        // Four alerts are added through action 6, each starting at 07:30; idleFor lets each save
        // finish before the next menu opens.
        for (int i = 0; i < 4; i++) {
            contextMenuAction(stops, i, 6);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) alert.findViewById(android.R.id.text1)).setText("07:30");
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleFor(50);
        }
        assertEquals(4, fences().length());
        assertEquals("07:30", fences().getJSONObject(3).getString("startTime"));
        // Adding an alert switches alerts on, so all four end up watched at once.
        assertEquals(4, StopFence.activeFences.size()); // adding one turns alerts on

        // A fifth request shows the fc_limit message and stores nothing, so the stored count stays
        // at four.
        contextMenuAction(stops, 4, 6);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(rs.getString(R.string.fc_limit), shadowOf(refused).getMessage().toString());
        assertEquals(4, fences().length());
    }

    /**
     * Builds a favourite without a list screen: the bundle keys are the same names as the stored
     * JSON fields, and showing the dialog first creates the views and buttons that configure and
     * getButton use.
     */
    void addFavorite(String route, int db, int bound, int seq, String name, String road) throws Exception {
        android.os.Bundle b = new android.os.Bundle();
        b.putInt("db", db); b.putString("r", route); b.putInt("b", bound); b.putInt("st", seq);
        b.putString("nm", name); b.putString("rd", road);
        AlertDialog dialog = (AlertDialog) StopFence.getInstance().createFavoriteStopDialog(
                Robolectric.buildActivity(android.app.Activity.class).setup().get());
        dialog.show();
        StopFence.getInstance().configureFavoriteStopDialog(dialog, null, b);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(20);
        // Two favourites added within the same millisecond would get the same id, so a short sleep
        // keeps them distinct.
        Thread.sleep(2); // ids are creation times
    }

    @Test
    public void storedItemsListFavouritesWithArrivalsAndDeleteOnLongPress() throws Exception {
        addFavorite("1", 0, 1, 3, "Market Street (East)", "Market Street");
        addFavorite("2", 0, 2, 4, "Station Square", "Station Road");
        FavoriteStopListActivity stored = Robolectric.buildActivity(FavoriteStopListActivity.class).setup().get();
        ListView list = stored.findViewById(R.id.fenceListView);
        shadowOf(list).populateItems();
        // Four seconds of idle time let the arrival requests to StandInServer return and fill each
        // row.
        idleFor(4000);
        assertEquals(2, list.getAdapter().getCount());
        TextView eta = list.getChildAt(0).findViewById(android.R.id.text2);
        // The row text is passed as the failure message; the ETA must read as a number and " min",
        // for example "5 min".
        assertTrue(eta.getText().toString(), eta.getText().toString().matches("\\d+ min"));
        assertFalse(((SwipeRefreshLayout) stored.findViewById(R.id.swipeRefresh)).isRefreshing());

        // Tapping a row opens a dialog listing all arrival times for that stop.
        list.performItemClick(list.getChildAt(0), 0, 0);
        androidx.appcompat.app.AlertDialog all = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        String arrivals = ((TextView) all.findViewById(android.R.id.message)).getText().toString();
        // Counts "(+" markers by splitting with limit -1, which keeps trailing empty pieces; for
        // example "a(+1 b(+2 c(+3" splits into 4 pieces, giving 3 buses.
        assertEquals(arrivals, 3, arrivals.split("\\(\\+", -1).length - 1); // three buses
        list.performItemClick(list.getChildAt(0), 0, 0); // again: the same times
        assertEquals(arrivals, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // the row reused for the other stop keeps none of these times while its own are fetched
        assertNull(list.getAdapter().getView(1, list.getChildAt(0), list).findViewById(android.R.id.text1).getTag());
        // Binding row 0 back into the shared view and idling leaves that row showing its own times
        // again before the delete below.
        list.getAdapter().getView(0, list.getChildAt(0), list);
        idleFor(1000);

        // Context action 0 on the first favourite deletes it, leaving Station Square as the only
        // entry.
        contextMenuAction(list, 0, 0);
        idleFor(100);
        assertEquals(1, StopFence.getFavorites(app).length());
        assertEquals("Station Square", StopFence.getFavorites(app).getJSONObject(0).getString("nm"));

        // the server does not answer: the row says so
        StandInServer.stop();
        ((SwipeRefreshLayout) stored.findViewById(R.id.swipeRefresh)).setRefreshing(true);
        // With the server stopped, refreshList fetches again; after the wait, the ETA column shows
        // "!" for the failed fetch.
        stored.refreshList();
        shadowOf(list).populateItems();
        idleFor(4000);
        assertEquals("!", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    JSONObject storeFence(String startTime, String endTime, int days) throws Exception {
        // A nanoTime id keeps fences stored in the same test distinct; the other fields describe
        // route 1's stop at Market Street (East).
        JSONObject fence = new JSONObject().put("id", System.nanoTime()).put("db", 0).put("r", "1").put("b", 1).put("st", 3)
                .put("nm", "Market Street (East)").put("rd", "Market Street")
                .put("startTime", startTime).put("endTime", endTime).put("days", days);
        // put appends to the array just read, so earlier fences stay and the new one is last.
        JSONArray all = fences().put(fence);
        // Writes under "fences" in StopFence's own preference file, skipping the dialogs entirely.
        app.getSharedPreferences(StopFence.class.getName(), 0).edit().putString("fences", all.toString()).commit();
        return fence;
    }

    @Test
    public void fenceListSwitchesEditsAndSetsTheSensitivity() throws Exception {
        storeFence("08:00", "09:00", 0x3e);
        FenceListActivity screen = Robolectric.buildActivity(FenceListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.fenceListView);
        shadowOf(list).populateItems();
        // A row title is route, "@", then stop name, and its second line is the start time.
        assertEquals("1@Market Street (East)", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("08:00", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

        Switch enabled = screen.findViewById(R.id.fenceSwitch);
        // Storing a fence does not switch alerts on: the switch starts off, and toggling it adds
        // the fence to activeFences or removes it.
        assertFalse(enabled.isChecked());
        enabled.setChecked(true);
        assertEquals(1, StopFence.activeFences.size());
        enabled.setChecked(false);
        assertEquals(0, StopFence.activeFences.size());

        // Tapping a row opens the time dialog filled with the stored start; saving edits that
        // fence in place, so the count stays one.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("08:00", ((EditText) edit.findViewById(android.R.id.text1)).getText().toString());
        ((EditText) edit.findViewById(android.R.id.text1)).setText("08:15");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(50);
        assertEquals("08:15", fences().getJSONObject(0).getString("startTime"));
        assertEquals(1, fences().length());

        // RoboMenu lets the test build and click the options menu without a window; item 0 opens
        // the sensitivity dialog.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click(); // sensitivity
        AlertDialog sensitivity = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) sensitivity.findViewById(android.R.id.edit)).setText("400");
        sensitivity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(50);
        // The sensitivity is stored as a string in the "StopFence" preferences.
        assertEquals("400", app.getSharedPreferences("StopFence", 0).getString("globalAcceptArea", ""));
    }

    @Test
    public void anEnabledAlertNotifiesNearItsStopOnlyInItsTimeAndDays() throws Exception {
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so today maps to one of bits 0 to 6, and 0x7f
        // covers all seven days.
        int today = 1 << (now.get(Calendar.DAY_OF_WEEK) - 1);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // Clearing today's bit gives a fence that is valid every day except today.
        storeFence("00:00", "23:59", 0x7f & ~today); // not today
        // The window runs from the start of next hour to half past it, with % 24 wrapping 23 to
        // 00; at 23:40, for example, it is 00:00 to 00:30, so it has not begun yet.
        storeFence(String.format("%02d:00", (hour + 1) % 24), String.format("%02d:30", (hour + 1) % 24), 0x7f); // later
        // Enabled before RouteSearch opens so that opening it schedules these fences.
        app.getSharedPreferences(StopFence.class.getName(), 0).edit().putBoolean("enabled", true).commit();
        RouteSearchTest.open(new Intent()); // schedules the alerts
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        RouteSearchTest.location(22.3001, 114.1701);
        idleFor(100);
        // At the stop, with one fence outside its days and one outside its hours, nothing is
        // notified.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // This fence covers every day and all day; scheduleFences runs again so the new fence is
        // watched too.
        storeFence("00:00", "23:59", 0x7f);
        StopFence.scheduleFences(app);
        RouteSearchTest.location(22.3100, 114.1800); // University, far away
        idleFor(100);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        RouteSearchTest.location(22.3001, 114.1701); // at Market Street (East)
        idleFor(100);
        // Reaching the stop during an active window posts exactly one notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("CHANNEL_NAV3", n.getChannelId());
        assertEquals("1@Market Street (East)", shadowOf(n).getContentText().toString());
        RouteSearchTest.location(22.3002, 114.1702); // once a day
        idleFor(100);
        // A second fix beside the stop leaves the count at one.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}

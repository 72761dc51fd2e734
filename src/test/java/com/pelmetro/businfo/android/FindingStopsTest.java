/*
 * Exercises the screens that find routes and stops against the test data: the route list (also
 * started for a result from MainActivity), the text stop search, FindStopResult listing the routes
 * through one stop or a stop group, and WhereAmI, which maps or lists the stops near a location
 * fix. rows flattens a cursor-backed list into one column's values joined by semicolons, so a
 * whole list is checked in one assertion. Screens hand off through started intents, which each
 * test reads with getNextStartedActivity and often uses to build the next screen.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.pelmetro.businfo.android.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Route list, stop search, where am I, and the routes through a stop. */
public class FindingStopsTest extends AppTest {
    /**
     * Each adapter item is a Cursor positioned on its row; newlines in the column become spaces,
     * so rows "1" and "2" give "1;2;".
     */
    static String rows(ListView list, int column) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            sb.append(((Cursor) list.getAdapter().getItem(i)).getString(column).replace('\n', ' ')).append(';');
        return sb.toString();
    }

    @Test
    public void routeListOpensThePickedRouteAlsoFromTheStartScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Button03 starts the route list; Robolectric records the intent instead of running it, so
        // the test builds RouteList itself.
        main.findViewById(R.id.Button03).performClick();
        Intent toList = shadowOf(main).getNextStartedActivity();
        ActivityController<RouteList> started = Robolectric.buildActivity(RouteList.class, toList);
        // Setting the calling activity before setup makes RouteList act as started for a result,
        // so picking a route returns to its caller instead of starting RouteSearch.
        shadowOf(started.get()).setCallingActivity(main.getComponentName()); // started for a result, as the host knows
        RouteList list = started.setup().get();
        idleFor(200);
        ListView routes = list.findViewById(R.id.listview1);
        assertEquals("1;2;", rows(routes, 1));

        list.findViewById(R.id.dbbutton).performClick();
        // Item 1 in the dialog opened by dbbutton switches the list to company 1, whose routes
        // load during the idle time.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // company 1
        idleFor(500);
        assertEquals("N1;10  P;", rows(routes, 1));

        routes.performItemClick(null, 0, 0); // N1
        assertTrue(list.isFinishing());
        assertNull(shadowOf(list).getNextStartedActivity()); // no plain route search in its place
        // Handing the route list's result back to MainActivity makes it open RouteSearch with the
        // picked route's id, 3.
        shadowOf(main).receiveResult(toList, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RouteSearch.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("id", 0));
    }

    @Test
    public void stopSearchListsMatchesAndShowsTheRoutesThroughOne() throws Exception {
        StopSearchActivity search = Robolectric.buildActivity(StopSearchActivity.class).setup().get();
        EditText criteria = search.findViewById(R.id.edit2);
        ListView results = search.findViewById(R.id.listview1);
        // Blank criteria leave the list without any adapter.
        criteria.setText("  ");
        assertNull(results.getAdapter());
        criteria.setText("market");
        assertEquals("Market Street (East);Market Street (West);", rows(results, 1));

        results.performItemClick(null, 0, 0);
        Intent toRoutes = shadowOf(search).getNextStartedActivity();
        // Picking a stop passes index -1 together with the stop's road name.
        assertEquals(-1, toRoutes.getIntExtra("index", 0));
        assertEquals("Market Street", toRoutes.getStringExtra("road"));
        FindStopResult fsr = Robolectric.buildActivity(FindStopResult.class, toRoutes).setup().get();
        idleFor(100);
        ListView routes = fsr.findViewById(android.R.id.list);
        assertEquals("Routes through Market Street (East)", fsr.getTitle().toString());
        assertEquals(3, routes.getAdapter().getCount()); // 1 both ways, N1

        // Row 1 is clicked; the route intent's id and bound must equal that row's cursor columns 0
        // and 3.
        routes.performItemClick(null, 1, 0);
        Intent toRoute = shadowOf(fsr).getNextStartedActivity();
        Cursor row = (Cursor) routes.getAdapter().getItem(1);
        assertEquals(row.getInt(0), toRoute.getIntExtra("id", 0));
        assertEquals(row.getInt(3), toRoute.getIntExtra("bound", 0));
        assertEquals(3, toRoute.getIntExtra("src", 0)); // the stop's id
        assertEquals(2, toRoute.getIntExtra("srctype", 0));

        // by stop group: both sides of Market Street
        fsr = Robolectric.buildActivity(FindStopResult.class, new Intent().putExtra("index", 103)
                .putExtra("sg", true).putExtra("itemstring", "Market Street")).setup().get();
        idleFor(100);
        // Searching by stop group covers both Market Street stops, giving five route rows.
        assertEquals(5, ((ListView) fsr.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void whereAmIListsAndMapsTheStopsNearTheLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WhereAmI where = Robolectric.buildActivity(WhereAmI.class).setup().get();
        // Permission is granted and time has passed but no location is set yet, so the position
        // reads gps_nofix and the map button stays hidden.
        idleFor(200);
        // no fix yet
        assertEquals(where.getString(R.string.gps_nofix), ((TextView) where.findViewById(R.id.GPSPositionValue)).getText().toString());
        assertEquals(View.GONE, where.findViewById(R.id.map_button).getVisibility());

        RouteSearchTest.location(22.3000, 114.1700);
        // menu_pos asks for the position after the fix is set; the idle time lets the search and
        // map load.
        shadowOf(where).clickMenuItem(R.id.menu_pos);
        idleFor(300);
        // The position text begins with the coordinates rounded, with N and E suffixes.
        assertTrue(((TextView) where.findViewById(R.id.GPSPositionValue)).getText().toString().startsWith("22.3N, 114.17E"));
        Fragment shown = where.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof MapFragment);
        // MapFragment's "map" field is private, so reflection reads it to inspect the markers.
        Field mapField = MapFragment.class.getDeclaredField("map");
        mapField.setAccessible(true);
        GoogleMap map = (GoogleMap) mapField.get(shown);
        List<Marker> markers = map.getMarkers();
        // Three nearby stops become markers, in the same order as the list shown later.
        assertEquals(3, markers.size());
        assertEquals("Market Street (East)", markers.get(0).getTitle());
        assertEquals("Harbour Road", markers.get(2).getTitle());
        assertNotNull(map.getCameraPosition());
        // Tapping the middle marker's info window opens the routes through that stop, index 7.
        map.clickInfoWindow(markers.get(1));
        Intent toRoutes = shadowOf(where).getNextStartedActivity();
        assertEquals(7, toRoutes.getIntExtra("index", 0));

        where.findViewById(R.id.map_button).performClick();
        idleFor(100);
        ListView list = ((WhereAmI.ResultListFragment) where.getFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        // Item 2 of the list is Harbour Road, matching the third marker.
        assertTrue(((Utility.PositionSearchResult) list.getAdapter().getItem(2)).nm.equals("Harbour Road"));
        list.performItemClick(null, 0, 0);
        // Row 0 opens index 3.
        assertEquals(3, shadowOf(where).getNextStartedActivity().getIntExtra("index", 0));

        // back to the map: a new map with only the current markers
        where.findViewById(R.id.map_button).performClick();
        idleFor(100);
        map = (GoogleMap) mapField.get(where.getFragmentManager().findFragmentById(R.id.content_frame));
        // The rebuilt map holds three markers again, none carried over from the first map; its
        // third marker opens index 2.
        assertEquals(3, map.getMarkers().size());
        map.clickInfoWindow(map.getMarkers().get(2));
        assertEquals(2, shadowOf(where).getNextStartedActivity().getIntExtra("index", 0));
    }
}

/*
 * Exercises the map screen and the trip-following service through Robolectric. One test opens a
 * route's stop on the map and moves focus with the next button and marker taps. It also opens
 * Street View and sets the map preference, so the relaunched screen has no base map type. Another
 * test checks that a permission answer reaching a recreated activity starts no service. The
 * longest test feeds location fixes stop by stop into NavigationService and reads each alert
 * intent it starts and the text on the bound NavigationActivity. It runs until the service stops
 * itself, then replays the last alert through AlertDialogActivity.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.Marker;
import com.pelmetro.businfo.android.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapAndNavigationTest extends AppTest {
    /**
     * Reads the map through two private fields by reflection: the activity's _mapFragment, then
     * that fragment's map field; renaming either field breaks every test that uses this helper.
     */
    static GoogleMap map(ShowMap showMap) {
        MapFragment fragment = ReflectionHelpers.getField(showMap, "_mapFragment");
        return ReflectionHelpers.getField(fragment, "map");
    }

    /** The icon of the marker with that title. */
    static int icon(ShowMap showMap, String title) {
        // Titles are compared exactly, so the stop number prefix is part of the key, as in "3:
        // Market Street (East)"; a title with no marker fails the test with the title as its
        // message.
        for (Marker m : map(showMap).getMarkers()) if (m.getTitle().equals(title)) return m.getIconResource();
        throw new AssertionError(title);
    }

    @Test
    public void aStopsMapShowsTheRouteWithTheStopInFocus() throws Exception {
        RouteSearch rs = RouteSearchTest.open(new Intent().putExtra("id", 1));
        ListView stops = (ListView) RouteSearchTest.page(rs, 2).findViewById(R.id.list1);
        // Position 2 is the third stop of the outbound list; the dialog that opens is answered
        // with its negative button, the choice that leads on to the map here.
        stops.performItemClick(null, 2, 0); // Market Street (East)
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(50);
        Intent toMap = shadowOf(rs).getNextStartedActivity();
        ShowMap showMap = Robolectric.buildActivity(ShowMap.class, toMap).setup().get();
        idleFor(100);
        List<Marker> markers = map(showMap).getMarkers();
        // One marker per stop of the five-stop route, in list order, so the third stop is
        // markers.get(2).
        assertEquals(5, markers.size());
        assertEquals("3: Market Street (East)", markers.get(2).getTitle());
        // The stop in focus is drawn with dot2 and every other shown stop with dot, so the icon
        // tells which stop is current.
        assertEquals(R.drawable.dot2, icon(showMap, "3: Market Street (East)"));
        assertEquals(R.drawable.dot, icon(showMap, "2: Harbour Road"));
        // The camera centres on the focused stop; the 1e-9 tolerance allows only floating point
        // noise.
        assertEquals(22.3000, map(showMap).getCameraPosition().target.latitude, 1e-9);
        Button current = ReflectionHelpers.getField(showMap, "_currentButton");
        assertEquals("3: Market Street (East)", current.getText().toString());

        ((Button) ReflectionHelpers.getField(showMap, "_nextButton")).performClick();
        idleFor(50);
        // The next button moved focus one stop on, from stop 3 to stop 4: the icons swap and the
        // camera moves to the new stop's latitude, 22.3050 instead of 22.3000.
        assertEquals("4: Park Gate", current.getText().toString());
        assertEquals(R.drawable.dot2, icon(showMap, "4: Park Gate"));
        assertEquals(R.drawable.dot, icon(showMap, "3: Market Street (East)"));
        assertEquals(22.3050, map(showMap).getCameraPosition().target.latitude, 1e-9);

        List<Marker> overlay = ReflectionHelpers.getField(showMap, "_overlayItems");
        // A marker tap also moves focus: index 4 is the fifth stop, so the current button now
        // reads stop 5.
        map(showMap).clickMarker(overlay.get(4)); // a tap on University's marker
        idleFor(50);
        assertEquals("5: University", current.getText().toString());
        // An info window tap opens details for that marker's own stop, index 3 being Park Gate,
        // whichever stop is in focus.
        map(showMap).clickInfoWindow(overlay.get(3));
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) details.findViewById(android.R.id.message)).getText().toString().contains("Park Gate"));
        // The details dialog's neutral button swaps the fragment in mapview for a Street View
        // panorama.
        details.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleFor(50);
        assertTrue(showMap.getFragmentManager().findFragmentById(R.id.mapview) instanceof StreetViewPanoramaFragment);

        while (shadowOf(app).getNextStartedActivity() != null) ;
        RoboMenu menu = new RoboMenu(showMap);
        showMap.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(R.id.menu_switchmap)).click();
        // The switch is stored in the BusInfoNG preferences under UseOSM, which the relaunched
        // screen reads.
        assertTrue(showMap.getSharedPreferences("BusInfoNG", 0).getBoolean("UseOSM", false));
        // The start queue was emptied first, so this loop sees only starts caused by the switch
        // and skips them until one targets ShowMap.
        Intent again;
        do again = shadowOf(app).getNextStartedActivity(); while (!again.getComponent().getClassName().equals(ShowMap.class.getName()));
        ShowMap osm = Robolectric.buildActivity(ShowMap.class, again).setup().get();
        idleFor(100);
        // With UseOSM set, the rebuilt screen leaves the map type at MAP_TYPE_NONE.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map(osm).getMapType());
    }

    /**
     * Moves the simulated device to a stop's coordinates and idles before the caller checks the
     * outcome.
     */
    void at(NavigationService.NavigationItem.Stop stop) throws InterruptedException {
        RouteSearchTest.location(stop.lat, stop.lng);
        idleFor(50);
    }

    @Test
    public void aTripAskedForBeforeTheScreenTurnsWaitsForTheUserAgain() throws Exception {
        org.robolectric.android.controller.ActivityController<RouteSearch> controller =
                Robolectric.buildActivity(RouteSearch.class, new Intent().putExtra("id", 1)).setup();
        idleFor(300);
        ListView go = (ListView) RouteSearchTest.page(controller.get(), 2).findViewById(R.id.list1);
        contextMenuAction(go, 2, 3); // navigate to this stop: the location permission is asked
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        // recreate destroys and rebuilds the activity, so the permission answer below reaches a
        // new instance that never asked.
        controller.recreate(); // the device turns while the prompt shows
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{0});
        // No service may start, because the grant arrives at an instance with no pending trip.
        assertNull(shadowOf(controller.get()).getNextStartedService());
    }

    /**
     * Holds the last alert intent taken by alert(), so the end of the trip test can replay it
     * through AlertDialogActivity.
     */
    Intent lastAlert;

    /**
     * Consumes the service's next started activity, requires it to be AlertDialogActivity and
     * returns its msg extra; each call replaces lastAlert.
     */
    String alert(NavigationService service) {
        Intent i = lastAlert = shadowOf(service).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), i.getComponent().getClassName());
        return i.getStringExtra("msg");
    }

    @Test
    public void aTripIsFollowedByFixesWithAlertsToItsEnd() throws Exception {
        // Granted up front so the menu action starts the service straight away instead of asking
        // for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        A2bDetails details = A2bTest.interchangeDetails();
        shadowOf(details).clickMenuItem(R.id.menu_pos); // navigate to the final stop
        Intent toService = shadowOf(details).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1; the second trip below uses start id
        // 2.
        ServiceController<NavigationService> controller = Robolectric.buildService(NavigationService.class, toService).create().startCommand(0, 1);
        NavigationService service = controller.get();
        // The service runs in the foreground on CHANNEL_NAV2, which must also be registered with
        // the notification manager, and its notification carries a content intent.
        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals("CHANNEL_NAV2", status.getChannelId());
        NotificationManager manager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("CHANNEL_NAV2"));
        assertNotNull(status.contentIntent);

        // Registers this service's binder, so that NavigationActivity's bindService connects to
        // the instance built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NavigationService.class), service.onBind(toService));
        Intent toScreen = shadowOf(details).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), toScreen.getComponent().getClassName());
        while (shadowOf(app).getNextStartedActivity() != null) ; // the screens of the search before
        org.robolectric.android.controller.ActivityController<NavigationActivity> screenController =
                Robolectric.buildActivity(NavigationActivity.class, toScreen).setup();
        NavigationActivity screen = screenController.get();
        idleFor(100);
        TextView text = screen.findViewById(R.id.text5);
        List<NavigationService.NavigationItem> legs = service.getItems();
        NavigationService.NavigationItem leg1 = legs.get(0), leg2 = legs.get(1);
        // Two legs of three stops each, the change being at the last stop of the first leg.
        assertEquals(3, leg1.stops.size());
        assertEquals(3, leg2.stops.size());

        // The first fix only places the trip: the screen shows 2 stops left on the leg and no
        // alert starts.
        at(leg1.stops.get(0));
        assertEquals(String.format(app.getString(R.string.ns_left2), 2), text.getText().toString());
        assertNull(shadowOf(service).getNextStartedActivity()); // no alert at the first match
        at(leg1.stops.get(1));
        assertEquals(app.getString(R.string.ns_prepare4), alert(service));
        at(leg1.stops.get(2));
        // The last stop of leg 1 raises the change alert; the first stop of leg 2, two stops short
        // of the destination, then raises the reminder.
        assertEquals(app.getString(R.string.ns_prepare2), alert(service)); // change here
        at(leg2.stops.get(0));
        assertEquals(String.format(app.getString(R.string.ns_left1), 2), alert(service)); // the reminder, at 2 stops
        assertEquals(String.format(app.getString(R.string.ns_left1), 2), text.getText().toString());
        android.view.View leftRow = ((android.view.ViewGroup) screen.findViewById(R.id.list1)).getChildAt(2);
        // Once leg 2 starts, row 2 of the first list loses its highlight image and its parent's
        // background colour becomes 0.
        assertNull(((android.widget.ImageView) leftRow.findViewById(R.id.image1)).getDrawable()); // the first list's highlight goes
        assertEquals(0, ((android.graphics.drawable.ColorDrawable) ((android.view.View) leftRow.findViewById(R.id.image1).getParent()).getBackground()).getColor());
        at(leg2.stops.get(1));
        assertEquals(app.getString(R.string.ns_prepare3), alert(service));
        at(leg2.stops.get(2));
        assertEquals(app.getString(R.string.ns_prepare1), alert(service));
        // Reaching the final stop ends the trip: the service stops itself, and destroying it
        // finishes the screen.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(screen.isFinishing());
        // Cancel with the service already gone must not fail; destroying the screen then leaves
        // exactly one unbound connection.
        shadowOf(screen).clickMenuItem(R.id.menu_cancel); // nothing left to cancel
        screenController.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        // a trip cancelled from its screen
        NavigationService again = Robolectric.buildService(NavigationService.class, toService).create().startCommand(0, 2).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NavigationService.class), again.onBind(toService));
        NavigationActivity screen2 = Robolectric.buildActivity(NavigationActivity.class, toScreen).setup().get();
        idleFor(100);
        // Cancel from the screen stops this second service, started with id 2.
        shadowOf(screen2).clickMenuItem(R.id.menu_cancel);
        assertTrue(shadowOf(again).isStoppedBySelf());

        // Registers the default notification sound's length with the media player shadow, so
        // AlertDialogActivity has media info when it plays that sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0)); // the host's notification sound
        // Replays the final alert kept by alert(): its dialog repeats the last message and its
        // positive button finishes the activity.
        AlertDialogActivity finalAlert = Robolectric.buildActivity(AlertDialogActivity.class, lastAlert).setup().get();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ns_prepare1), ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertTrue(finalAlert.isFinishing());
    }
}

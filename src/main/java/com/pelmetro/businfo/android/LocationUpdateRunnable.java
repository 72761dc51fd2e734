/*
 * Refreshes the route search info screen from the device location, running against an InfoFragment
 * whose fields it reads and writes. Without fine-location permission it hides the location button
 * and lists only favorites. With permission it asks the fused location client for the last
 * location, and mPostMatch then picks one of two paths. After a route match it passes the fix to
 * the activity and either picks a stop side or fetches arrivals for both sides in the background.
 * Otherwise it merges nearby routes from the content provider with favorites and may request one
 * fresh fix, whose callback posts the fragment's updateLocationRunnable again.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.pelmetro.businfo.android.RouteSearch.InfoFragment;
import com.pelmetro.businfo.android.RouteSearch.InfoFragment.RouteItemAdapter;
import com.pelmetro.businfo.android.RouteSearch.PagerAdapter;
import com.pelmetro.businfo.android.RouteSearch.StationsFragment;
import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.businfo.extra.ATF;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the fragment; every piece of state it reads or changes, such as mPostMatch,
 * mUpdateLocation and mLocationRefreshed, lives in InfoFragment.
 */
class LocationUpdateRunnable implements Runnable {
    final InfoFragment infoFragment;

    LocationUpdateRunnable(final InfoFragment infoFragment) {
        this.infoFragment = infoFragment;
    }

    @Override
    public void run() {
        // A detached fragment has no views to update, so the run ends before touching any of them.
        if (infoFragment.isDetached()) {
            return;
        }

        // Only fine location counts here; holding coarse location alone still takes the
        // no-location path below.
        boolean locationPermitted = ContextCompat.checkSelfPermission(infoFragment.getRouteSearchActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!locationPermitted) {
            Log.w(infoFragment.LOGTAG, "Location Service not available");
            infoFragment.rootView.findViewById(R.id.floatingActionButton1).setVisibility(View.GONE);
            // While a route match is pending (mPostMatch) the list is left as it is; only the
            // refresh spinner is stopped below.
            if (!infoFragment.mPostMatch) {
                // Columns are the row id, database number, route string and a favorite flag, which
                // is 1 for every row added here.
                final MatrixCursor cursor1 = new MatrixCursor(new String[]{
                        BaseColumns._ID, "db", "rt",
                        "fav"});
                int id = 0;
                for (String favorite : infoFragment.favoriteList) {
                    // Favorites are stored as "db.route": an entry "3.A12" becomes row (-1, 3,
                    // "A12", 1) and the next favorite gets id -2. Entries without a dot are
                    // skipped, and a non-numeric first part makes parseInt throw.
                    String[] splits = favorite.split("\\.");
                    if (splits.length > 1) {
                        cursor1.addRow(new Object[]{--id,
                                Integer.parseInt(splits[0]), splits[1], 1});
                    }
                }
                infoFragment.mListTypeTextView.setText(infoFragment.getString(R.string.main_resultgps));
                infoFragment.findViewById(R.id.linear1).setVisibility(View.GONE);
                ListView view = (ListView) infoFragment.findViewById(R.id.listview2);
                int idx = -1;
                int offset = 0;
                // Remembers the first visible row and its pixel offset below the top padding so
                // the new adapter can restore the same scroll position; an empty list keeps idx at
                // -1 and skips the restore.
                if (view.getCount() > 0) {
                    idx = view.getFirstVisiblePosition();
                    View vi = view.getChildAt(0);
                    if (vi != null) {
                        offset = vi.getTop()
                                - view.getPaddingTop();
                    }
                }
                view.setAdapter(new RouteItemAdapter(
                        infoFragment.getRouteSearchActivity(), cursor1));
                if (idx != -1) {
                    view.setSelectionFromTop(idx, offset);
                }
                infoFragment.findViewById(R.id.swipeRefresh).setVisibility(View.VISIBLE);
            }
            ((SwipeRefreshLayout) infoFragment.findViewById(R.id.swipeRefresh)).setRefreshing(false);
            return;
        } else { // locationPermitted
            // Setting it visible here means a button hidden by an earlier run without permission
            // reappears once permission is granted.
            infoFragment.rootView.findViewById(R.id.floatingActionButton1).setVisibility(View.VISIBLE);
        }

        // The result arrives asynchronously; everything below runs in the listener, and a failed
        // task is treated as a null location.
        final Task<Location> task = infoFragment.mFusedLocationProviderClient.getLastLocation();
        task.addOnCompleteListener(task1 -> {
            Location result = task1.isSuccessful() ? task1.getResult() : null;
            Log.i(infoFragment.LOGTAG, "Play Services connected, last location=" + result);
            LocationServices.getFusedLocationProviderClient(infoFragment.getRouteSearchActivity()).flushLocations();
            // mPostMatch marks the first run after a route was matched. It is cleared so later
            // runs take the nearby-routes branch, and mLocationRefreshed is reset so that branch
            // requests a fresh fix on its next run.
            if (infoFragment.mPostMatch) {
                infoFragment.mPostMatch = false;
                infoFragment.mLocationRefreshed = false;
                // The location may be null here when the task failed or no last fix exists.
                infoFragment.getRouteSearchActivity().updateStationsLocation(result);
                // mUpdateLocation asks for a side choice; the pager's items 2 and 3 are the two
                // stations fragments, matching tabs 2 and 3.
                if (infoFragment.mUpdateLocation) {
                    infoFragment.mUpdateLocation = false;
                    PagerAdapter adapter = (PagerAdapter) ((ViewPager) infoFragment.activity.
                            findViewById(R.id.viewpager)).getAdapter();
                    final StationsFragment sf1 = (StationsFragment) adapter.getItem(2);
                    final StationsFragment sf2 = (StationsFragment) adapter.getItem(3);
                    Details.StopItemAdapter a1 = sf1.getAdapter();
                    Details.StopItemAdapter a2 = sf2.getAdapter();
                    NavigationService.NavigationItem.Stop stop1 = a1 == null ? null : a1.getLocationStop();
                    NavigationService.NavigationItem.Stop stop2 = a2 == null ? null : a2.getLocationStop();
                    Log.i(infoFragment.LOGTAG, "stop1=" + stop1 + " stop2=" + stop2);
                    // When both sides resolve to the same stop, the side whose stop has st equal
                    // to 1 keeps it and the other is dropped; if neither has st 1, both stay.
                    if (stop1 != null && stop2 != null && stop1.equals(stop2)) {
                        if (stop1.st == 1) {
                            stop2 = null;
                        } else if (stop2.st == 1) {
                            stop1 = null;
                        }
                    }
                    // With two stops, a dialog lists each stop name with its destination. Choosing
                    // item 0 marks sf1 for autoshow and selects tab 2; item 1 does the same for
                    // sf2 and tab 3.
                    if (stop1 != null && stop2 != null) {
                        Utility.RouteItem item = infoFragment.getRouteSearchActivity().currentRouteItem;
                        new AlertDialog.Builder(infoFragment.getRouteSearchActivity()).setItems(new String[]{
                                        infoFragment.getString(R.string.main_side, stop1.nm, item.dst1),
                                        infoFragment.getString(R.string.main_side, stop2.nm, item.dst2)},
                                (dialog, which) -> {
                                    StationsFragment sf = (which == 0 ? sf1 : sf2);
                                    sf.setAutoshow();
                                    ((TabLayout) infoFragment.getRouteSearchActivity().findViewById(R.id.sliding_tabs)).getTabAt(
                                            which + 2).select();
                                }).show();
                    } else if (stop1 == null && stop2 == null) {
                        // With no stop on either side, only an informational dialog is shown and
                        // no tab changes.
                        new AlertDialog.Builder(infoFragment.getRouteSearchActivity()).setTitle(R.string.main_cs_title)
                                .setMessage(R.string.main_cs_msg).setIcon(
                                        android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, null).show();
                    } else {
                        (stop1 == null ? sf2 : sf1).setAutoshow();
                        ((TabLayout) infoFragment.getRouteSearchActivity().findViewById(R.id.sliding_tabs)).getTabAt(
                                stop1 == null ? 3 : 2).select();
                    }
                } else {
                    // Without a side choice, the stops of both fragments are looked up and their
                    // arrivals are fetched off the UI thread to extend the label text.
                    PagerAdapter adapter = (PagerAdapter) ((ViewPager) infoFragment.activity.
                            findViewById(R.id.viewpager)).getAdapter();
                    final StationsFragment sf1 = (StationsFragment) adapter.getItem(2);
                    final StationsFragment sf2 = (StationsFragment) adapter.getItem(3);
                    Details.StopItemAdapter a1 = sf1.getAdapter();
                    Details.StopItemAdapter a2 = sf2.getAdapter();
                    NavigationService.NavigationItem.Stop stop1 = a1 == null ? null : a1.getLocationStop();
                    NavigationService.NavigationItem.Stop stop2 = a2 == null ? null : a2.getLocationStop();
                    // Executed with (stop1, stop2), so doInBackground receives two entries, either
                    // of which may be null, and the result holds one row per entry in the same
                    // order.
                    new AsyncTask<NavigationService.NavigationItem.Stop, Void, String[][]>() {
                        Utility.RouteItem routeItem;
                        NavigationService.NavigationItem.Stop[] stops;

                        @Override
                        protected void onPreExecute() {
                            // Captured on the UI thread so onPostExecute can tell whether the user
                            // switched routes while the fetch ran.
                            routeItem = infoFragment.getRouteSearchActivity().currentRouteItem;
                        }

                        @Override
                        protected String[][] doInBackground(NavigationService.NavigationItem.Stop... stops) {
                            final List<String[]> list = new ArrayList<>(stops.length);
                            String dbDate = Utility.getDbDate(infoFragment.getRouteSearchActivity());
                            this.stops = stops;
                            for (int i = 0; i < stops.length; i++) {
                                // A null stop still adds an empty row, so list indexes keep
                                // matching stop indexes.
                                if (stops[i] == null) {
                                    list.add(new String[0]);
                                    continue;
                                }
                                // The direction passed is i + 1, so stop1 is queried as direction
                                // 1 and stop2 as direction 2; a null answer is stored as an empty
                                // array.
                                ATF.getInstance().fetchArrivals(infoFragment.getRouteSearchActivity(), dbDate, routeItem.db, routeItem.rid, null, i + 1,
                                        stops[i].st, "", stops[i].lat, stops[i].lng, new ATF.ResultCallback() {
                                            @Override
                                            public void atfr(String[] res) {
                                                if (res == null) {
                                                    res = new String[0];
                                                }
                                                list.add(res);
                                            }
                                        });
                                // wait until the callback has delivered the result for this stop
                                try {
                                    // Polls every 100 ms until the callback has appended row i; an
                                    // interrupt ends the wait for this stop and the loop moves on
                                    // to the next one.
                                    while (i >= list.size()) {
                                        Thread.sleep(100);
                                    }
                                } catch (InterruptedException e) {
                                    // ignore
                                }
                            }
                            return list.toArray(new String[list.size()][]);
                        }

                        @Override
                        protected void onPostExecute(String[][] result) {
                            StringBuilder sb = new StringBuilder();
                            TextView tv = (TextView) infoFragment.rootView.findViewById(R.id.label2);
                            // Identity check: results for a route that is no longer current are
                            // dropped without touching the label.
                            if (routeItem != infoFragment.getRouteSearchActivity().currentRouteItem) {
                                return;
                            }
                            for (int i = 0; i < result.length; i++) {
                                if (result[i].length > 0) { // has something
                                    // The header, made of the label's current text followed by the
                                    // nearby heading, is added once, before the first side that
                                    // has results.
                                    if (sb.length() == 0) {
                                        sb.append(tv.getText());
                                        sb.append("\n");
                                        sb.append(infoFragment.getString(R.string.rs_nearby));
                                        sb.append("\n");
                                    }
                                    sb.append(infoFragment.getString(R.string.main_side, stops[i].nm, i == 0 ? routeItem.dst1 : routeItem.dst2));
                                    sb.append("\n");
                                    // Only the first entry of each side is shown. A line starting
                                    // with "* " is shown whole; otherwise it is split on "|" and
                                    // its first field is shown, followed by the atf_e text when
                                    // there is no second field or it equals "1". So "5 min|1" and
                                    // "5 min" get atf_e, and "5 min|0" does not.
                                    if (result[i][0].startsWith("* ")) {
                                        sb.append(result[i][0]);
                                    } else {
                                        String[] splits = result[i][0].split("\\|");
                                        sb.append(splits[0]).append(splits.length != 1 && !splits[1].equals("1") ? "" : infoFragment.getString(R.string.atf_e));
                                    }
                                    sb.append("\n\n");
                                }
                            }
                            // If no side has results, the label keeps its previous text.
                            if (sb.length() > 0) {
                                tv.setText(sb.toString());
                            }
                        }
                    }.execute(stop1, stop2);
                }
            } else { // fetch items near to me and append to the list
                // Nearby routes are merged in only while the search field edit2 is empty; a typed
                // query leaves the list alone.
                if (((EditText) infoFragment.findViewById(R.id.edit2)).getText().length() == 0) {
                    Location lastLocation = infoFragment.getRouteSearchActivity().lastLocation;
                    boolean reload = true;
                    // Favorites go in first with negative ids, exactly as in the no-permission
                    // path.
                    final MatrixCursor cursor1 = new MatrixCursor(new String[]{
                            BaseColumns._ID, "db", "rt",
                            "fav"});
                    int id = 0;
                    for (String favorite : infoFragment.favoriteList) {
                        String[] splits = favorite.split("\\.");
                        if (splits.length > 1) {
                            cursor1.addRow(new Object[]{--id, Integer
                                    .parseInt(splits[0]), splits[1], 1});
                        }
                    }
                    // A null fix, or one with exactly the same coordinates as the stored
                    // lastLocation, skips both the query and the list update.
                    if (result == null
                            || (lastLocation != null
                            && lastLocation.getLatitude() == result
                            .getLatitude() && lastLocation.getLongitude() == result
                            .getLongitude())) { // same location
                        reload = false;
                    } else {
                        // Stored before querying, so a later run with an unchanged fix takes the
                        // skip path.
                        infoFragment.getRouteSearchActivity().lastLocation = result;
                        // The four selection arguments form a box around the fix: latitude and
                        // longitude each plus and minus 0.0014325. For example, latitude 43.0
                        // gives 42.9985675 to 43.0014325.
                        Cursor nearbyRoutes = infoFragment.getRouteSearchActivity().getContentResolver().query(DatabaseProvider.Contract.getUri("r/c/"),
                                null,
                                null,
                                new String[]{
                                        Double.toString(result.getLatitude() - 0.0014325),
                                        Double.toString(result.getLatitude() + 0.0014325),
                                        Double.toString(result.getLongitude() - 0.0014325),
                                        Double.toString(result.getLongitude() + 0.0014325)},
                                null);
                        Log.i(infoFragment.LOGTAG, "Search result: " + nearbyRoutes.getCount());
                        // The event label joins latitude, longitude and the match count with "/".
                        infoFragment.getTracker().send(new HitBuilders.EventBuilder(
                                "info", "autodetect").setLabel(
                                result.getLatitude() + "/"
                                        + result.getLongitude()
                                        + "/" + nearbyRoutes.getCount()).build());
                        // Nearby rows keep their provider id, database and route, get favorite
                        // flag 0, and follow the favorites.
                        if (nearbyRoutes.getCount() > 0) {
                            nearbyRoutes.moveToFirst();
                            do {
                                cursor1.addRow(new Object[]{nearbyRoutes.getInt(0),
                                        nearbyRoutes.getInt(1), nearbyRoutes.getString(2),
                                        0});
                            } while (nearbyRoutes.moveToNext());
                        }
                        nearbyRoutes.close();
                    }
                    if (reload) {
                        // An empty merged cursor hides the list area instead of installing an
                        // empty adapter.
                        if (cursor1.getCount() > 0) {
                            Log.i(infoFragment.LOGTAG, "cursor1.count=" + cursor1.getCount());
                            infoFragment.findViewById(R.id.linear1).setVisibility(View.GONE);
                            ListView view = (ListView) infoFragment.findViewById(R.id.listview2);
                            int idx = -1;
                            int offset = 0;
                            if (view.getCount() > 0) {
                                idx = view.getFirstVisiblePosition();
                                View vi = view.getChildAt(0);
                                if (vi != null) {
                                    offset = vi.getTop()
                                            - view.getPaddingTop();
                                }
                            }
                            view.setAdapter(new RouteItemAdapter(
                                    infoFragment.getRouteSearchActivity(), cursor1));
                            if (idx != -1) {
                                view.setSelectionFromTop(idx, offset);
                            }
                            infoFragment.findViewById(R.id.swipeRefresh).setVisibility(View.VISIBLE);
                        } else {
                            infoFragment.findViewById(R.id.swipeRefresh)
                                    .setVisibility(View.INVISIBLE);
                        }
                    } else {
                        Log.i(infoFragment.LOGTAG, "Same location: skip reload");
                    }
                }
                // Without a fresh fix since the last match, one update is requested: a single
                // result, 100 ms interval, 1 m minimum displacement, expiring after 10000 ms, at
                // balanced power priority.
                if (!infoFragment.mLocationRefreshed) {
                    infoFragment.mListTypeTextView.setText(infoFragment.getString(R.string.main_resultgps) + " " + infoFragment.getString(R.string.main_updating));
                    LocationRequest request = LocationRequest.create().setNumUpdates(1).setInterval(100).setSmallestDisplacement(1).setExpirationDuration(10000).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    infoFragment.mFusedLocationProviderClient.requestLocationUpdates(request, new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            // Set before reposting, so the repeated run takes the else branch and
                            // stops the spinner instead of requesting again; the callback
                            // unregisters itself after its one result.
                            infoFragment.mLocationRefreshed = true;
                            infoFragment.mFusedLocationProviderClient.removeLocationUpdates(this);
                            infoFragment.mFusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
                                Log.i(infoFragment.LOGTAG, "onLocationChanged: location = " + (task.isSuccessful() ? task.getResult() : null));
                                infoFragment.rootView.post(infoFragment.updateLocationRunnable);
                            });
                        }
                    }, null);
                    // The spinner and the "updating" text stay up until the callback's repost runs
                    // with mLocationRefreshed set.
                    infoFragment.rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            ((SwipeRefreshLayout) infoFragment.rootView.findViewById(R.id.swipeRefresh)).setRefreshing(true);
                        }
                    });
                } else {
                    ((SwipeRefreshLayout) infoFragment.rootView.findViewById(R.id.swipeRefresh)).setRefreshing(false);
                    infoFragment.mListTypeTextView.setText(infoFragment.getString(R.string.main_resultgps));
                }
                // Drops any updateLocationRunnable still queued on the root view, so earlier posts
                // do not repeat this pass.
                infoFragment.rootView.removeCallbacks(infoFragment.updateLocationRunnable);
            }
        });
    }
}

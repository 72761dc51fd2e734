/*
 * Finds bus stops near the device's last known position and shows them either on a map or as a
 * list. onCreate calls findMyLocation, which handles the fine location permission and reads the
 * fused provider's last location. It then fills the position text, searches stops into results,
 * sends an analytics event and opens the map through onFloatingButtonClick. The results list and
 * the markers list are paired by index, which is how a tapped info window is traced back to its
 * stop. The menu refresh clears results and both fragments before searching again, so the next
 * toggle builds them from the new data.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelmetro.businfo.android.Utility.PositionSearchResult;
import com.pelmetro.businfo.android.pro.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WhereAmI extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {
	private final String LOGTAG = "SKBI-WAI";
	/**
	 * Shown before the location request, and cancelled in both the fix and the no-fix branch of
	 * the completion listener.
	 */
	ProgressDialog mProgressDialog;
	private String mStatusMsg;

	private MapFragment mapFragment;
	/**
	 * Filled in the same order as results, so marker i stands for result i; it is rebuilt on every
	 * onMapReady call.
	 */
	private ArrayList<Marker> markers;
	private ResultListFragment resultListFragment;

	/**
	 * Replaced by each successful search; set to null by the menu refresh until the next fix
	 * arrives.
	 */
	private ArrayList<PositionSearchResult> results;
	private Location mLastLocation;
	private final Handler mHandler = new Handler();

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // A new list on each map callback, so markers from an earlier map instance are never
        // looked up.
        markers = new ArrayList<>();

        LatLngBounds.Builder builder = LatLngBounds.builder();

        // One marker per result, added in list order, and every position is fed to the bounds
        // builder so the camera can frame them all.
        for (PositionSearchResult result : results) {
            MarkerOptions options = new MarkerOptions().position(new LatLng(result.lat, result.lng))
                    .title(result.nm)
                    .snippet(result.rd);
            markers.add(googleMap.addMarker(options));
            builder.include(options.getPosition());
        }
        // The my-location layer is enabled only when the permission is held, since the map throws
        // SecurityException otherwise.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.setOnInfoWindowClickListener(this);
        googleMap.getUiSettings()
                .setMyLocationButtonEnabled(false);
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // an empty result set skips the camera fit.
        if (markers.size() > 0) {
            final LatLngBounds latLngBounds = builder
                    .build();
            View mapView = findViewById(R.id.content_frame);
            // Fit the camera once the container has been laid out
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    // The menu refresh sets mapFragment to null; if that happens before this
                    // posted task runs, the camera move is skipped.
                    if (mapFragment != null) {
                        // Padding is 20 dp converted to pixels, e.g. 40 px on each side at density
                        // 2.0.
                        googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngBounds(latLngBounds,(int)(20*getResources().getDisplayMetrics().density)));
                    }
                }
            });
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The marker's position in markers is the index of its stop in results, because onMapReady
        // added them in the same order.
        int i = markers.indexOf(marker);
        PositionSearchResult result = results.get(i);
        Intent intent = new Intent(this, FindStopResult.class);
        // The same extras as a list-item tap: the stop id, "sg" false and the stop name.
        intent.putExtra("index", result._id);
        intent.putExtra("sg", false);
        intent.putExtra("itemstring", result.nm);
        startActivity(intent);
    }

	/**
	 * Needs fine location permission. If it is missing and a rationale should be shown, dialog 1
	 * says why, and nothing is requested and no search runs. Otherwise the grant comes back through
	 * onRequestPermissionsResult, which calls this again.
	 */
	protected void findMyLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Request permission. It's possible this can be auto answered if device policy
                // sets the permission in a given state or the user denied the permission
                // previously and checked "Never ask again".
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission
                                .ACCESS_FINE_LOCATION}, 0);
            } else
                showDialog(1); // the permission was refused before: say why it is needed
            return;
        }
        // Arguments make the dialog indeterminate and cancelable by the user.
        mProgressDialog = ProgressDialog.show(WhereAmI.this, getTitle(), getString(R.string.gps_seeking),true, true);
        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        // A failed task is treated like a null last location, which the provider returns when it
        // has no recent fix. The listener runs on the main thread, so the views can be updated
        // directly.
        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(task -> {
            final Location lastLocation = task.isSuccessful() ? task.getResult() : null;
             Log.i(LOGTAG, "Play Services connected, last location=" + lastLocation);
            if (lastLocation != null) {
                mProgressDialog.setMessage(getString(R.string.gps_searching));
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                cal.setTimeInMillis(lastLocation.getTime());
                Log.i(LOGTAG, "[OLC] Last location=" + lastLocation);
                Log.i(LOGTAG, "[OLC] ts=" + cal.getTime());
                mLastLocation = lastLocation;

                ((TextView)WhereAmI.this.findViewById(R.id.GPSPositionValue))
                        .setText(mLastLocation.getLatitude()+"N, "+mLastLocation.getLongitude()+"E");

                double longitude = mLastLocation.getLongitude();
                double latitude = mLastLocation.getLatitude();

                // Replaces results with the stops near this fix; the map and list built below read
                // this list.
                results = Utility.findStopsWithCoordinate(WhereAmI.this, latitude, longitude);
                // An empty search sends a "dataerror" event labelled "lat/lng" and hides the map
                // button, since there would be nothing to show.
                if (results.size() == 0) {
                    BusInfoNGApplication.TrackerWrapper t = ((BusInfoNGApplication)getApplication()).getDefaultTracker();
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("dataerror")
                            .setAction("whereami")
                            .setLabel(latitude + "/" + longitude)
                            .build());
                    WhereAmI.this.findViewById(R.id.map_button).setVisibility(View.GONE);
                } else {
                    BusInfoNGApplication.TrackerWrapper t = ((BusInfoNGApplication)getApplication()).getDefaultTracker();
                    // The label adds the hit count, e.g. "43.6/-79.6/5" for five stops.
                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("info")
                            .setAction("whereami")
                            .setLabel(latitude + "/" + longitude+"/"+results.size())
                            .build());
                    WhereAmI.this.findViewById(R.id.map_button).setVisibility(View.VISIBLE);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On the first search or after a refresh both fragments are null, so the
                        // toggle takes its map branch.
                        onFloatingButtonClick(null);
                        mProgressDialog.cancel();
                    }
                });
            } else {
                // No fix: say so, and offer no map of old or missing results.
                ((TextView) findViewById(R.id.GPSPositionValue)).setText(R.string.gps_nofix);
                findViewById(R.id.map_button).setVisibility(View.GONE);
                mProgressDialog.cancel();
            }
        });
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 matches the requestPermissions call; only the first grant is checked because only
        // one permission is asked for.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                findMyLocation();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whereami2);
        setTitle(R.string.gps_title);
        // The search starts as soon as the layout exists, because the callbacks write into its
        // views.
        findMyLocation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.whereami, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()) {
            case R.id.menu_pos:
                // Cached fragments and results are dropped so the next toggle rebuilds the map and
                // list from the new search rather than the old adapter.
                resultListFragment = null;
                mapFragment = null;
                results = null;
                findMyLocation();
                break;
        }
        // Every item is reported as handled, whatever the superclass returned.
        return true;
    }

    public void onFloatingButtonClick(final View view) {
        // Switches between the map and the result list
        Fragment targetFragment;
        // Takes the map branch when nothing has been built yet or the list is currently showing;
        // otherwise it switches to the list.
        if ((resultListFragment == null && mapFragment == null)
                || getFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultListFragment) {
            if (mapFragment == null) {
                mapFragment = MapFragment.newInstance();
            }
            targetFragment = mapFragment;
            // The map is put in place here without animation, then again by the animated
            // transaction below; both target the same container.
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, mapFragment)
                    .commit();
            // Each map display requests onMapReady again, which re-adds the markers and rebuilds
            // the markers list.
            mapFragment.getMapAsync(this);
        } else {
            if (resultListFragment == null) {
                // The list is built once per results set, with its adapter over that list, and
                // reused on later toggles.
                resultListFragment = new ResultListFragment();
                resultListFragment.updateSearchResult(WhereAmI.this, results);
            }
            targetFragment = resultListFragment;
        }
        // Card-flip animations for entering, exiting and their back-stack counterparts.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                        R.animator.card_flip_left_in, R.animator.card_flip_left_out)
                .replace(R.id.content_frame, targetFragment)
                .commit();
    }

    @Override
    public void finish() {
        // Utility.removeLastTask runs before super.finish, while the activity is still alive.
        Utility.removeLastTask(this);

        super.finish();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Static nested fragment, as the framework needs to be able to instantiate fragment classes
     * without an outer instance.
     */
    public static class ResultListFragment extends ListFragment {
        public void updateSearchResult(Context context, List<Utility.PositionSearchResult> _lst) {
            setListAdapter(new PositionSearchResultAdapter(context, _lst));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The row's stop comes from the adapter, so the list position maps straight to the
            // result.
            PositionSearchResult result = (PositionSearchResult)getListAdapter().getItem(position);
            Intent intent = new Intent(getActivity(), FindStopResult.class);
            intent.putExtra("index", result._id);
            intent.putExtra("sg", false);
            intent.putExtra("itemstring", result.nm);
            startActivity(intent);
        }

        private class PositionSearchResultAdapter extends ArrayAdapter<PositionSearchResult> {
            private LayoutInflater _li = null;
            private Context _ct;

            public PositionSearchResultAdapter(Context ct, List<PositionSearchResult> lst) {
                // Uses the platform single-line layout; getView writes the text into its text1
                // view.
                super(ct,android.R.layout.simple_list_item_1, android.R.id.text1, lst);
                _ct = ct;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View vw = super.getView(position, convertView, parent);
                PositionSearchResult r = getItem(position);
                TextView tx = (TextView)vw.findViewById(android.R.id.text1);
                // E.g. name "Main St", distance 12.345 and road "King" give "Main St(12.35m)" then
                // "King" on a new line; the format follows the default locale, so the decimal mark
                // may be a comma.
                tx.setText(r.nm+"("+ String.format("%.2f", r.distance)+"m)"+"\n"+r.rd);
                return vw;
            }
        }
    }
}

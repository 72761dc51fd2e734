/*
 * Shows bus stops passed in the launching intent's extras as map markers, with one focused stop
 * highlighted and a top bar for stepping through them. onCreate builds the bar and requests the
 * map. onMapReady adds optional tile overlays from preferences, then initData turns the "stops"
 * list into markers, keeping _overlayItems in the same order as _stops so that one index links a
 * marker to its stop. Focus changes from the buttons, marker taps, the picker dialog and seekTo
 * all go through updateFocusItem, which updates the bar, moves the camera and repositions any
 * street view panorama. Street view works by swapping the map fragment through the back stack, and
 * onBackStackChanged closes the screen when it was opened for street view only.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.pelmetro.businfo.android.NavigationService.NavigationItem.Stop;
import com.pelmetro.businfo.android.pro.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ShowMap extends BaseActivity implements MapUpdateInterface, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, FragmentManager.OnBackStackChangedListener {

	static private String LOGTAG = "SKBI-SM";
	static final public String _apikey_debug = "YOUR_DEBUG_MAPS_API_KEY";
	static final public String _apikey_release = "YOUR_RELEASE_MAPS_API_KEY";
	/**
	 * Value of the "type" extra; 0 makes an info-window tap show a stop details dialog, and any
	 * other value opens FindStopResult.
	 */
	private int mType;

	/**
	 * Marker currently drawn with the dot2 icon; null until initData or updateFocusItem sets it,
	 * and replaced by the new instance whenever markers are re-created.
	 */
	private Marker _focusItem = null;

	/**
	 * Stops from the "stops" extra, index-aligned with _overlayItems; onInfoWindowClick finds a
	 * marker's stop by that shared index.
	 */
	private ArrayList<Stop> _stops;

	/**
	 * Markers in stop order; the arrow buttons, the picker dialog and seekTo all index into this
	 * list.
	 */
	private ArrayList<Marker> _overlayItems = new ArrayList<Marker>();

	/**
	 * When set through setCallback, info-window taps go to it as a marker index instead of the
	 * built-in handling.
	 */
	private MapUpdateCallback _callback = null;

	private Button _lastButton;
	private Button _currentButton;
	private Button _nextButton;
	/**
	 * Position the panorama should show, kept in a field so an async panorama callback reads the
	 * latest focus rather than an older one.
	 */
	private LatLng _streetViewLatLng;
	private MapFragment _mapFragment;
	/**
	 * Top navigation bar; set to null once hidden, at a non-default scale or in embedded mode,
	 * which initData and onBackStackChanged treat as meaning there is no bar.
	 */
	private LinearLayout _navLayout;

	/**
	 * Without an "embed" extra this layers optional tiles, builds markers and may open street
	 * view; with it, the map only shows a fixed overview and the bar is removed.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		Log.i(LOGTAG, "onMapReady");
		map.setOnInfoWindowClickListener(this);

		final Bundle data = getIntent().getExtras();
		if (!data.containsKey("embed")) {
			final SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
			// UseOpenPT adds a transit tile overlay on top of the base map, so it can be combined
			// with either base map choice below.
			if (sp.getBoolean("UseOpenPT", false)) {
				final UrlTileProvider mapTileProvider = new UrlTileProvider(256, 256) {
					@Override
					public synchronized URL getTileUrl(int x, int y, int z) {
						// Zoom levels above 17 return null, which UrlTileProvider treats as no
						// tile for that square.
						if (z > 17) {
							return null;
						}

						URL rc = null;
						try {
							rc = new URL("http://www.openptmap.org/tiles/" + z + "/" + x + "/" + y + ".png");
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						return rc;
					}
				};

				map.addTileOverlay(new TileOverlayOptions().tileProvider(mapTileProvider));
			}

			// UseOSM hides the built-in base map with MAP_TYPE_NONE and draws OpenStreetMap tiles
			// in its place.
			if (sp.getBoolean("UseOSM", false)) {
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				final UrlTileProvider mapTileProvider = new UrlTileProvider(256, 256) {
					@Override
					public synchronized URL getTileUrl(int x, int y, int z) {
						if (z > 17) {
							return null;
						}

						URL rc = null;
						try {
							rc = new URL("https://tile.openstreetmap.org/" + z + "/" + x + "/" + y + ".png");
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						return rc;
					}
				};

				map.addTileOverlay(new TileOverlayOptions().tileProvider(mapTileProvider));
			}

			// Markers must exist before the street view step below, because it focuses the
			// _focusItem chosen here.
			initData(data, map);

			final boolean isStreetView = getIntent().getBooleanExtra("streetview", false);
			// In street-view mode the panorama replaces the map fragment at once; the back-stack
			// entry lets onBackStackChanged notice a return to the map.
			if (isStreetView) {
				final StreetViewPanoramaFragment fragment = StreetViewPanoramaFragment.newInstance(new StreetViewPanoramaOptions()
						.useViewLifecycleInFragment(true));

				final FragmentTransaction ft = getFragmentManager().beginTransaction();
				final FragmentTransaction tx = ft.replace(R.id.mapview, fragment);
				tx.addToBackStack(null);
				tx.commit();

				fragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {

					@Override
					public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
						// Re-focusing the current stop makes updateFocusItem find the panorama
						// fragment and move it to that stop.
						updateFocusItem(_focusItem, null, false);
					}
				});
			}
		} else {
			// Embedded mode shows a fixed overview at zoom 11 with no tilt or bearing, adds no
			// stop markers and removes the bar.
			_mapFragment.getMapAsync(new OnMapReadyCallback() {

				@Override
				public void onMapReady(GoogleMap map) {
					map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(22.369761, 114.110184), 11.f, 0.f, 0.f)));

					_navLayout.setVisibility(View.GONE);
					_navLayout = null;
				}
			});
		}
	}

	/**
	 * Builds the layout and a semi-transparent three-button bar overlaid at the top of the map,
	 * then requests the map; marker data arrives later in onMapReady.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle data = getIntent().getExtras();

		setContentView(R.layout.showmap_ps);
		// The mapview container starts with a MapFragment, and street view later replaces it, so
		// this reference is kept for map access.
		_mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);

		final Intent intent = getIntent();

		_mapFragment.getMapAsync(this);

		final FrameLayout flayout = (FrameLayout) findViewById(R.id.mainlayout);
		_navLayout = new LinearLayout(this);
		flayout.addView(_navLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		final LinearLayout navLayout = _navLayout;
		navLayout.setOrientation(LinearLayout.HORIZONTAL);

		_lastButton = new Button(this);
		final Button lastButton = _lastButton;
		lastButton.setBackgroundColor(0x80000000);
		lastButton.setText("\u25C0");
		lastButton.setTextColor(0xffffffff);
		navLayout.addView(lastButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		_currentButton = new Button(this);
		final Button currentButton = _currentButton;
		currentButton.setBackgroundColor(0x80000000);
		currentButton.setText("...");
		currentButton.setTextColor(0xffffffff);
		// Width 0 with weight 1 lets the middle button take all the space the arrow buttons leave.
		navLayout.addView(currentButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f));

		_nextButton = new Button(this);
		final Button nextButton = _nextButton;
		nextButton.setBackgroundColor(0x80000000);
		nextButton.setText("\u25B6");
		nextButton.setTextColor(0xffffffff);
		navLayout.addView(nextButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		if (intent.hasExtra("title")) {
			setTitle(intent.getStringExtra("title"));
		}

		((BusInfoNGApplication) getApplication()).getDefaultTracker().send(
                new HitBuilders.EventBuilder()
                        .setCategory("info")
                        .setAction("showmap")
                        .setLabel(getTitle().toString())
                        .build());

		lastButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Steps to the previous marker in list order; at index 0, or when the focus is not
				// in the list (-1), nothing happens.
				final int index = _overlayItems.indexOf(_focusItem);
				if (index > 0) {
					updateFocusItem(_overlayItems.get(index - 1), null, false);
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Steps to the next marker; a focus missing from the list gives -1, so with 5
				// markers -1 < 4 holds and index 0 is selected.
				final int index = _overlayItems.indexOf(_focusItem);
				if (index < _overlayItems.size() - 1) {
					updateFocusItem(_overlayItems.get(index + 1), null, false);
				}
			}
		});

		currentButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a picker of every marker by title; choosing one focuses it.
				final AlertDialog.Builder builder = new AlertDialog.Builder(ShowMap.this);
				// ArrayAdapter would show Marker.toString(), so getView overwrites the text with
				// the marker title.
				final ArrayAdapter<Marker> adapter = new ArrayAdapter<Marker>(ShowMap.this, android.R.layout.select_dialog_item, android.R.id.text1, _overlayItems) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						final View view = super.getView(position, convertView, parent);
						final TextView tv = (TextView) view.findViewById(android.R.id.text1);
						tv.setText(getItem(position).getTitle());
						return view;
					}
				};
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateFocusItem(_overlayItems.get(which), null, false);
					}
				}).show();
			}
		});

		gLockCount++;

		// Lets this screen detect a return from a street view fragment.
		getFragmentManager().addOnBackStackChangedListener(this);
	}

	/**
	 * Moves focus to oi: swaps icons, updates the bar, centres the map and opens the info window,
	 * syncs a panorama, then runs rHandler. All of it happens inside the map-ready callback, so
	 * callers see the change asynchronously; noanimate skips the camera animation for callers that
	 * place the camera themselves.
	 */
	private void updateFocusItem(final Marker oi, final Runnable rHandler, final boolean noanimate) {
		Log.i(LOGTAG, "updateFocusItem: oi=" + oi + " focusItem=" + _focusItem);

		_mapFragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap map) {
				Marker newFocus = oi;
				if (_focusItem == null || !oi.equals(_focusItem)) {
					// re-create the old and new focus markers with their swapped icons
					for (final Marker m : new Marker[] { _focusItem, oi }) {
						if (m != null) {
							// The index is read before removal so the replacement goes back into
							// the same slot, keeping _overlayItems aligned with _stops. Because
							// the old focus is handled first, newFocus ends up as the re-created
							// oi.
							final int index = _overlayItems.indexOf(m);
							m.remove();
							_overlayItems.remove(m);
							newFocus = map.addMarker(new MarkerOptions().title(m.getTitle()).snippet(m.getSnippet()).position(m.getPosition())
									.icon(BitmapDescriptorFactory.fromResource(m == oi ? R.drawable.dot2 : R.drawable.dot)));
							_overlayItems.add(index, newFocus);
						}
					}

				}
				// If oi was already the focus, no markers are re-created and oi itself stays
				// focused.
				_focusItem = newFocus;

				_currentButton.setText(newFocus.getTitle());
				// Arrow buttons are disabled at the list ends; with 3 markers and focus at index
				// 2, next is disabled and previous enabled.
				final int index = _overlayItems.indexOf(newFocus);
				_lastButton.setEnabled(index > 0);
				_nextButton.setEnabled(index < _overlayItems.size() - 1);

				if (map != null) {
					if (!noanimate)
						map.animateCamera(CameraUpdateFactory.newLatLng(_focusItem.getPosition()));
					_focusItem.showInfoWindow();
				}

				// When street view has replaced the map, the panorama follows the new focus; the
				// field is read inside the callback so a later focus change wins.
				final Fragment fragment = getFragmentManager().findFragmentById(R.id.mapview);
				if (fragment instanceof StreetViewPanoramaFragment) {
					_streetViewLatLng = _focusItem.getPosition();
					((StreetViewPanoramaFragment) fragment).getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
						@Override
						public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
							streetViewPanorama.setPosition(_streetViewLatLng);
						}
					});

				}

				// Runs after the focus update, so initData's camera move takes the place of the
				// skipped animation.
				if (rHandler != null)
					rHandler.run();
			}
		});
	}

	/**
	 * Closing through finish(), including the menu restarts and the street-view exit, also runs
	 * Utility.removeLastTask first.
	 */
	@Override
	public void finish() {
		Log.i(LOGTAG, "finish()");
		Utility.removeLastTask(this);
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Map menu items are added only when the screen is not in street-view-only mode.
		final boolean isStreetView = getIntent().getBooleanExtra("streetview", false);
		if (!isStreetView) {
			final SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
			menu.add(0, R.id.menu_switchmap, 0, sp.getBoolean("UseOSM", false) ? R.string.sm2_switch : R.string.sm1_switch).setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(final MenuItem item) {
							final SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
							final Editor editor = sp.edit();
							// Tile choices are applied only in onMapReady, so after toggling, the
							// screen is relaunched with the same extras through
							// Utility.getMapClass and this instance finished.
							editor.putBoolean("UseOSM", !sp.getBoolean("UseOSM", false));
							editor.commit();

							final Intent intent = Utility.getMapClass(ShowMap.this);
							intent.putExtras(getIntent().getExtras());
							startActivity(intent);
							finish();
							return true;
						}
					});

			menu.add(0, R.id.menu_openpt, 0, R.string.sm1_openpt).setCheckable(true).setChecked(sp.getBoolean("UseOpenPT", false)).setOnMenuItemClickListener(
					new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(final MenuItem item) {
							final SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
							final Editor editor = sp.edit();
							// Same restart pattern as the switch item, for the transit overlay
							// preference.
							editor.putBoolean("UseOpenPT", !sp.getBoolean("UseOpenPT", false));
							editor.commit();

							final Intent intent = Utility.getMapClass(ShowMap.this);
							intent.putExtras(getIntent().getExtras());
							startActivity(intent);
							finish();
							return true;
						}
					});
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Rebuilds all markers from the Bundle, highlights the matching stops and picks the first
	 * highlighted one as focus. It then either fits all stops (scale 11) or zooms to the focus.
	 * Keys read: area1, area2, name1, scale (default 16), type, stops and focus.
	 */
	public void initData(final Bundle data, final GoogleMap map) {
		final int area1 = data.getInt("area1", -1);
		final int area2 = data.getInt("area2", -1);
		final int name1 = data.getInt("name1", -1);
		final int zoomLevel = data.getInt("scale", 16);

		// Any of area1, area2 or name1 being present switches highlighting from the single "focus"
		// stop number to search matches, where several stops can be highlighted.
		final boolean isSearch = area1 != -1 || area2 != -1 || name1 != -1;

		// The my-location layer is enabled only if fine location is already granted; this screen
		// does not request it.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
			final UiSettings setting = map.getUiSettings();
			setting.setCompassEnabled(true);
		}

		if (_navLayout != null) {
			// The bar shows only at the default scale 16. Its height is unknown until layout, so
			// the map padding is set in a posted runnable; the padding keeps the camera and
			// controls clear of the overlaid bar.
			_navLayout.setVisibility(zoomLevel == 16 ? View.VISIBLE : View.GONE);
			if (zoomLevel != 16) {
				_navLayout = null;
			} else {
				Log.i(LOGTAG, "_navLayout.height=" + _navLayout.getHeight());
				_navLayout.post(new Runnable() {

					@Override
					public void run() {
						map.setPadding(0, _navLayout.getHeight(), 0, 0);
					}
				});
			}
		}
		// Returning true consumes the tap, so updateFocusItem's centring and info window take the
		// place of the default ones.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				updateFocusItem(marker, null, false);
				return true;
			}
		});

		final BitmapDescriptor bmp = BitmapDescriptorFactory.fromResource(R.drawable.dot);
		final BitmapDescriptor bmp2 = BitmapDescriptorFactory.fromResource(R.drawable.dot2);

		// Removes markers from any earlier call so repeated calls do not stack markers.
		for (final Marker marker : _overlayItems) {
			marker.remove();
		}

		_overlayItems.clear();
		_focusItem = null;

		mType = data.getInt("type", 0);
		_stops = data.getParcelableArrayList("stops");
		boolean isFocusInited = false;
		LatLng center = null;
		// A missing "focus" reads as 0, so without search keys a stop whose st is 0 would be
		// highlighted.
		final int focus = data.getInt("focus");
		for (final Stop aStop : _stops) {
			final LatLng point = new LatLng(aStop.lat,
                    aStop.lng);
			// Marker title is "st: nm" and the snippet is rd.
			final MarkerOptions mo = new MarkerOptions().title(aStop.st + ": " + aStop.nm).position(point);
			if (center == null)
				center = point;
			mo.snippet(aStop.rd);
			BitmapDescriptor image = bmp;

			Log.i(LOGTAG, "overlayitem lat=" + aStop.lat + " lng=" + aStop.lng + " pt=" + point + " c=" + aStop._id + " focus=" + focus + " focusCriteria=" + isSearch);
			Log.i(LOGTAG, "Match: nmn=" + aStop.nmn + " name1=" + name1);
			if (isSearch) {
				// A stop matches if its arn equals area1 or area2 or its nmn equals name1; each
				// check applies only when its key was given.
				if ((area1 != -1 && aStop.arn == area1) || (area2 != -1 && aStop.arn == area2) || (name1 != -1 && aStop.nmn == name1)) {
					image = bmp2;
				}
			} else
				image = aStop.st == focus ? bmp2 : bmp;

			Marker ni;
			if(image == bmp2){
				mo.icon(image);
				ni = map.addMarker(mo);
				// Only the first highlighted stop in list order becomes the focus and centre; if
				// stops 2 and 4 match, stop 2 is focused.
				if (isFocusInited == false) {
					_focusItem = ni;
					center = point;
					isFocusInited = true;
				}
			}else{
				mo.icon(image);
				ni = map.addMarker(mo);
			}
			_overlayItems.add(ni);
		}

		// Scale 11 is an overview: the camera fits a box around every marker with 10 px padding.
		// Markers at (22.3, 114.1) and (22.4, 114.2) give bounds from the first point to the
		// second.
		if (_overlayItems.size() > 0 && zoomLevel == 11) {
			// The maxima start at -Double.MAX_VALUE rather than Double.MIN_VALUE, the smallest
			// positive double, so negative coordinates still register.
			double maxLat = -Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
			double minLat = Double.MAX_VALUE, minLng = Double.MAX_VALUE;

			for (final Marker oi : _overlayItems) {
				final double lat = oi.getPosition().latitude;
				final double lng = oi.getPosition().longitude;

				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLng = Math.max(lng, maxLng);
				minLng = Math.min(lng, minLng);
			}

			final LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
		} else {
			Log.i(LOGTAG, "Pre: _focusItem=" + _focusItem);
			// With no highlighted stop, the first marker becomes the focus.
			if (_focusItem == null && _overlayItems.size() > 0) {
				_focusItem = _overlayItems.get(0);
			}

			if (_focusItem != null) {
				// noanimate is true and the runnable jumps straight to the focus at the requested
				// zoom; a plain newLatLng would keep the current zoom.
				updateFocusItem(_focusItem, new Runnable() {

					@Override
					public void run() {
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(_focusItem.getPosition(), (float) zoomLevel));
					}
				}, true);
			}
		}
		Log.i(LOGTAG, "Max zoom level=" + map.getMaxZoomLevel() + ", current=" + map.getCameraPosition() + ", scale=" + zoomLevel);
	}

	/**
	 * Focuses the marker at index in stop order; the index must be within _overlayItems.
	 */
	@Override
	public void seekTo(int index) {
		updateFocusItem(_overlayItems.get(index), null, false);
	}

	@Override
	public void setCallback(MapUpdateCallback callback) {
		_callback = callback;
	}

	@Override
	public void onInfoWindowClick(final Marker marker) {
		final String title = marker.getTitle();

		final MapUpdateCallback callback = _callback;
		// A registered callback gets the marker index and replaces all built-in handling.
		if (callback == null) {
			// A marker without a title only shows its snippet as a toast.
			if (title == null) {
				Toast.makeText(this, marker.getSnippet(), Toast.LENGTH_LONG).show();
			} else {
				// Finds the stop through the index shared by _overlayItems and _stops.
				final Stop aStop = _stops.get(_overlayItems.indexOf(marker));

				if (mType == 0) {
						final Resources r = getResources();
						final StringBuffer buffer = new StringBuffer();

						buffer.append(r.getString(R.string.details_stop) + aStop.st + "\n");
						buffer.append(r.getString(R.string.details_area) + aStop.ar + "\n");
						buffer.append(r.getString(R.string.details_name) + aStop.nm + "\n");
						buffer.append(r.getString(R.string.details_location) + aStop.rd + "\n");
						// When nc is 0, the bracketed fare is derived from ac: ac 9.4 gives
						// round(9.45*10/2) = round(47.25) = 47, so 4.7. The fare line is skipped
						// when ac is 0.
						double normalFare = aStop.nc == 0 ? (Math.round((aStop.ac + .05) * 10 / 2) / 10.) : aStop.nc;
						if (aStop.ac != 0)
							buffer.append(r.getString(R.string.main_ac) + aStop.ac + " (" + normalFare + ")" + "\n");

						new AlertDialog.Builder(ShowMap.this).setMessage(buffer.toString()).setTitle(R.string.details_title).setPositiveButton(R.string.common_ok, null)
						.setNeutralButton(R.string.details_sview, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							final LatLng pos = marker.getPosition();
							_streetViewLatLng = pos;

							final StreetViewPanoramaFragment fragment = StreetViewPanoramaFragment.newInstance(new StreetViewPanoramaOptions()
							.position(pos)
							.useViewLifecycleInFragment(true));

							final FragmentTransaction ft = getFragmentManager().beginTransaction();
							final FragmentTransaction tx = ft.replace(R.id.mapview, fragment);
							tx.addToBackStack("map");
							tx.commit();

						}
					}).show();
				} else {
					final Intent intent = new Intent(this, FindStopResult.class);
					// With the "sg" extra the result is looked up by the stop's sg; otherwise it
					// uses nmn, and when nmn is -1 the name and road are passed as well.
					if (getIntent().getBooleanExtra("sg", false)) {
						intent.putExtra("index", aStop.sg);
						intent.putExtra("sg", true);
					} else {
						intent.putExtra("index", aStop.nmn);
						if (aStop.nmn == -1) {
							intent.putExtra("name", aStop.nm);
							intent.putExtra("road", aStop.rd);
						}
					}

					intent.putExtra("itemstring", aStop.nm);
					startActivity(intent);
				}
			}
		} else {
			callback.onTap(_overlayItems.indexOf(marker));
		}
	}

	private static int gLockCount = 0;

	@Override
	public void onBackStackChanged() {
		Log.i(LOGTAG, "onBackStackChanged");
		// Acts only while the bar still exists. When the container shows the map again and the
		// screen was opened for street view only, the map is hidden and the activity finished.
		if (_navLayout != null) {
			final Fragment fragment = getFragmentManager().findFragmentById(R.id.mapview);
			Log.i(LOGTAG, "bottom=" + _navLayout.getTop() + " screenbottom=" + findViewById(R.id.mapview).getTop() + " fragment=" + fragment);
			if (fragment instanceof MapFragment) {
				final boolean isStreetView = getIntent().getBooleanExtra("streetview", false);
				if (isStreetView) {
					_mapFragment.getView().setVisibility(View.INVISIBLE);
					finish();
				}
			}

		}
	}
}

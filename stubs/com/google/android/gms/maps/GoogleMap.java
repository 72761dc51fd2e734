// Stand-in for the Google Maps SDK (a renderer, not rebuilt here): keeps the markers, camera
// and listeners it is given, draws nothing, and calls the listeners when a marker is clicked.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private CameraPosition cameraPosition;
    private int mapType = MAP_TYPE_NORMAL;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) { return new TileOverlay(); }

    public void setMapType(int type) { mapType = type; }

    public void setMyLocationEnabled(boolean enabled) {}

    public UiSettings getUiSettings() { return uiSettings; }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public void moveCamera(CameraUpdate update) { cameraPosition = update.apply(cameraPosition); }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void setPadding(int left, int top, int right, int bottom) {}

    public float getMaxZoomLevel() { return 21; }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    /** The markers on the map now, as a user sees them. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public int getMapType() { return mapType; }

    /** A tap on a marker: its listener, or else nothing more here (no info window is drawn). */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
    }

    /** A tap on a marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }
}

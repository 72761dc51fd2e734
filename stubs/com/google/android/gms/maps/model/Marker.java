// Stand-in for the Google Maps SDK: a marker kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() { map.remove(this); }

    public String getTitle() { return options.title; }

    public String getSnippet() { return options.snippet; }

    public LatLng getPosition() { return options.position; }

    /** The drawable resource of the marker's icon, 0 for the default pin. */
    public int getIconResource() { return options.icon == null ? 0 : options.icon.resourceId; }

    public void showInfoWindow() {}
}

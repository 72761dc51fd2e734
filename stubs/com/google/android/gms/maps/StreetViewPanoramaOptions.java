// Stand-in for the Google Maps SDK: street view options.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanoramaOptions {
    LatLng position;

    public StreetViewPanoramaOptions useViewLifecycleInFragment(boolean use) { return this; }

    public StreetViewPanoramaOptions position(LatLng position) { this.position = position; return this; }
}

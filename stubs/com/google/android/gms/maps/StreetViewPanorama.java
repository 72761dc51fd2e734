// Stand-in for the Google Maps SDK (a renderer): a street view that only keeps its position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {
    LatLng position;

    public void setPosition(LatLng position) { this.position = position; }
}

// Stand-in for the Google Maps SDK: a camera move, applied to the map's camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        float z = zoom != null ? zoom : current != null ? current.zoom : 15;
        return new CameraPosition(target, z, 0, 0);
    }
}

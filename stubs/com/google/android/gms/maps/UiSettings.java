// Stand-in for the Google Maps SDK: map controls, nothing to draw.
package com.google.android.gms.maps;

public class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {}

    public void setCompassEnabled(boolean enabled) {}
}

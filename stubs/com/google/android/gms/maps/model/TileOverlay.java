// Stand-in for the Google Maps SDK: an added tile overlay.
package com.google.android.gms.maps.model;

public final class TileOverlay {
}

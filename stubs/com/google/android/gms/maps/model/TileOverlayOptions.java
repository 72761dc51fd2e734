// Stand-in for the Google Maps SDK: a tile overlay to add.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    public TileOverlayOptions tileProvider(TileProvider provider) { return this; }
}

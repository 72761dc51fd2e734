// Stand-in for the Google Maps SDK: a source of map tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {
}

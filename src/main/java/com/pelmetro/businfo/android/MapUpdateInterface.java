/*
 * Declares hooks to register a MapUpdateCallback and to seek to an index.
 */
package com.pelmetro.businfo.android;

public interface MapUpdateInterface {
	public void setCallback(MapUpdateCallback callback);
	public void seekTo(int index);
}

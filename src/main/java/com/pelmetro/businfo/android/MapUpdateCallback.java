package com.pelmetro.businfo.android;

/**
 * Told which marker's info window was tapped on a map that has this callback.
 */
public interface MapUpdateCallback {
	void onTap(int position);
}

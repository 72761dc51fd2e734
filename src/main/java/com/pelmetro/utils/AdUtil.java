package com.pelmetro.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Device identity for the licence code.
 */
public class AdUtil {
	/**
	 * The device's Android id, or null where the device has none.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}

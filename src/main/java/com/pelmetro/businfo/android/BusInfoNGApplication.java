/*
 * Application object that lazily creates one TrackerWrapper, which turns hit builders into
 * Firebase Analytics events, and logs low-memory and trim callbacks with their level.
 */
package com.pelmetro.businfo.android;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BusInfoNGApplication extends Application {

	private TrackerWrapper tracker;

	/**
	 * Synchronized so concurrent first calls still create a single wrapper shared by every caller.
	 */
	public synchronized TrackerWrapper getDefaultTracker()
	{
		if(tracker==null)
			tracker = new TrackerWrapper();
		return tracker;
	}

	public class TrackerWrapper
	{
		private FirebaseAnalytics firebaseAnalytics;
		public String screenName;

		public TrackerWrapper()
		{
			firebaseAnalytics = FirebaseAnalytics.getInstance(BusInfoNGApplication.this);
		}

		/**
		 * A ScreenViewBuilder becomes a VIEW_ITEM event named after the last setScreenName value,
		 * so the name must be set before sending; any other builder becomes SELECT_CONTENT with
		 * its category, action and label.
		 */
		public void send(HitBuilders.EventBuilder eb)
		{
			if(eb instanceof HitBuilders.ScreenViewBuilder)
			{
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
			}
			else
			{
				Bundle bundle = new Bundle();
				bundle.putString("category", eb.category);
				bundle.putString("action", eb.action);
				bundle.putString("label", eb.label);
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			}
		}

		public void setScreenName(String s)
		{
			screenName = s;
		}
	}


	@Override
	public void onLowMemory() {
		Log.i(getClass().getSimpleName(), "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		Log.i(getClass().getSimpleName(), "onTrimMemory: " + level);
		super.onTrimMemory(level);
	}
}

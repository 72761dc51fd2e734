/*
 * Follows the user along a planned trip made of one or more route legs, each an ordered list of
 * stops, and raises status notifications and alerts as stops are reached. startNavigation stops
 * any running instance, starts the service with the legs as a parcelable list, and opens the
 * navigation screen. onStartCommand stores the legs, requests high-accuracy fused location updates
 * and holds a partial wake lock. Each update in _lc scans forward from the current leg and stop
 * for a stop whose box holds the location, then updates _navIndex, _stopIndex and _instop. A bound
 * listener receives position, status and accuracy changes, and onDestroy undoes the updates,
 * notification and wake lock.
 */
package com.pelmetro.businfo.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.inappbilling.ResponseHandler;

import java.util.ArrayList;
import java.util.ListIterator;

public class NavigationService extends Service
{
	/**
	 * Screen-waking lock taken when an alert is shown; it is static so it can be reached through
	 * getWakeLock and dropped with resetWakeLock.
	 */
	private static PowerManager.WakeLock sWakelock;

	private static String LOGTAG = "SKBI-NS";
	/**
	 * _navIndex is the leg and _stopIndex the stop within that leg last matched; both are -1 until
	 * the first match. _instop is true while the latest fix lies inside that stop's box.
	 */
	private int _navIndex, _stopIndex;
	private boolean _instop;
	/**
	 * Partial wake lock held from start until destroy so location fixes keep being processed with
	 * the screen off.
	 */
	private PowerManager.WakeLock _wl;
	private ArrayList<NavigationItem> _items;
	private final IBinder _binder = new NavigationServiceBinder();
	private NotificationManager _nm;
	private PendingIntent _pi;
	private String _title;
	private OnNavigationChangeListener _oncl = null;
	/**
	 * Last status text shown, replayed to a listener that attaches later.
	 */
	private String _lastStatus = null;
	/**
	 * When true, attaching a listener invalidates it and stops the service instead of registering
	 * it.
	 */
	private boolean _nostart = false;
	private boolean _approachTrigger = false; // 접근 알림은 한번만.
	private FusedLocationProviderClient fusedLocationProviderClient;

	public static PowerManager.WakeLock getWakeLock()
	{
		return sWakelock;
	}

	public static void resetWakeLock()
	{
		sWakelock = null;
	}

	public static abstract class OnNavigationChangeListener
	{
		public abstract void onNavigationChange(int navIndex, int stopIndex, boolean reEnter);
		public abstract void onStatusTextChange(String status);
		public abstract void reportAccuracy(float accuracy);
		public abstract void invalidate();
	}

	/**
	 * Invalidates the previous listener before replacing it, then replays the current position and
	 * last status so a screen that binds mid-trip starts in sync; passing null only detaches. The
	 * reEnter argument is !_instop, true once the user has left the matched stop.
	 */
	public void setOnNavigationChangeListener(OnNavigationChangeListener oncl)
	{
		if (oncl != null && _nostart)
		{
			oncl.invalidate();
			stopSelf();
		}
		else
		{
			if (_oncl != null)
				_oncl.invalidate();

			_oncl = oncl;
			if (_oncl != null)
			{
				// A value of -1 means no stop has matched yet, so there is no position to report.
				if (_stopIndex != -1)
					_oncl.onNavigationChange(_navIndex, _stopIndex, !_instop);
				if (_lastStatus != null)
					_oncl.onStatusTextChange(_lastStatus);
			}
		}
	}

	public final ArrayList<NavigationItem> getItems()
	{
		return _items;
	}

	/**
	 * One leg of the trip: a route with its bound value and ordered stops, made parcelable so the
	 * whole list can travel in the start intent.
	 */
	public static class NavigationItem implements android.os.Parcelable
	{
		public int db;
		public String route;
		public int bound;
		public ArrayList<Stop> stops;

		public static class Stop implements android.os.Parcelable
		{
			int _id;
			int st;
			String ar;
			String nm;
			String rd;
			double nc;
			double ac;
			double lat, lng;
			int arn, nmn;
			int sg;
			/**
			 * When set, ptInRect uses the doubled half-width; it is not written to the Parcel, so
			 * an unparcelled stop starts false.
			 */
			boolean last;

			/**
			 * Half-width of the square match box, in degrees of latitude and of longitude.
			 */
			private static double PTINRECT_LIMIT = 0.0004775;
			private static double PTINRECT_LIMIT_LAST = PTINRECT_LIMIT * 2;

			public Stop(int stopId, int stopNumber, String areaName, String stopName, String roadName,
						double normalFare, double airConditionedFare,  double lat, double lng,
						int areaNumber, int nameNumber, int stopGroup)
			{
				this._id = stopId;
				this.st = stopNumber;
				this.ar = areaName;
				this.nm = stopName;
				this.rd = roadName;
				this.nc = normalFare;
				this.ac = airConditionedFare;
				this.lat = lat;
				this.lng = lng;
				this.arn = areaNumber;
				this.nmn = nameNumber;
				this.sg = stopGroup;
				last = false;
			}

			/**
			 * Expects the cursor positioned on a row whose columns 0 to 11 follow the main
			 * constructor's parameter order.
			 */
			public Stop(Cursor cursor)
			{
				this(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4), cursor.getDouble(5),
						cursor.getDouble(6), cursor.getDouble(7), cursor.getDouble(8),
						cursor.getInt(9), cursor.getInt(10), cursor.getInt(11));
			}

			/**
			 * Shorter layout with id, name, road, lat, lng and group in columns 0 to 5; the
			 * remaining fields become 0 or empty. The boolean only selects this overload and is
			 * not read.
			 */
			public Stop(Cursor cursor, boolean f)
			{
				this(cursor.getInt(0), 0, "", cursor.getString(1), cursor.getString(2),
						0.0,0.0, cursor.getDouble(3), cursor.getDouble(4), 0, 0,
						cursor.getInt(5));
			}

			/**
			 * a is latitude and b longitude, matching the caller's order; edges count as inside.
			 * Example: a stop at lat 37.5 matches a fix at 37.5004 (0.0004 ≤ 0.0004775) but not
			 * one at 37.5005.
			 */
			boolean ptInRect(double a, double b)
			{
				double d = PTINRECT_LIMIT;
				if (last)
					d = PTINRECT_LIMIT_LAST;

				if (b < lng - d || b > lng + d || a < lat - d || a > lat + d)
					return false;
				return true;
			}

			@Override
			public int describeContents()
			{
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags)
			{
				// The write order must match the read order in CREATOR.
				dest.writeInt(_id);
				dest.writeInt(st);
				dest.writeString(ar);
				dest.writeString(nm);
				dest.writeString(rd);
				dest.writeDouble(nc);
				dest.writeDouble(ac);
				dest.writeDouble(lat);
				dest.writeDouble(lng);
				dest.writeInt(arn);
				dest.writeInt(nmn);
				dest.writeInt(sg);
			}

			public static final Parcelable.Creator<Stop> CREATOR
					= new Parcelable.Creator<Stop>()
			{
				public Stop createFromParcel(Parcel in)
				{
					return new Stop(in.readInt(), in.readInt(), in.readString(),
								in.readString(), in.readString(), in.readDouble(),
								in.readDouble(), in.readDouble(), in.readDouble(),
								in.readInt(), in.readInt(), in.readInt());
				}

				public Stop[] newArray(int size)
				{
					return new Stop[size];
				}
			};

			public String toString()
			{
				return "#" + _id + ":" + st + " " + ar + "/" + nm;
			}

			/**
			 * Two stops are equal when area, name, road and both coordinates match exactly; id,
			 * number and fares are not compared.
			 */
			public boolean equals(Object _obj)
			{
				Stop s = (Stop)_obj;
				if (ar.equals(s.ar) && nm.equals(s.nm) && rd.equals(s.rd)
					&& lat == s.lat && lng == s.lng)
					return true;
				return false;
			}
		}

		public NavigationItem(int db, String route, int bound, ArrayList<Stop> stops)
		{
			this.db = db;
			this.route = route;
			this.bound = bound;
			this.stops = stops;
		}

		/**
		 * Builds one Stop per row from the first row on, in row order; an empty cursor gives an
		 * empty list.
		 */
		public NavigationItem(int db, String route, int bound, Cursor cursor)
		{
			this.db = db;
			this.route = route;
			this.bound = bound;
			stops = new ArrayList<>();
			if (cursor.moveToFirst())
			{
				do
				{
					Stop stop = new Stop(cursor);
					stops.add(stop);
				} while (cursor.moveToNext());
			}
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(db);
			dest.writeString(route);
			dest.writeInt(bound);
			// writeList records each element's class, so createFromParcel reads it back with
			// Stop's class loader.
			dest.writeList(stops);
		}

		public static final Parcelable.Creator<NavigationItem> CREATOR
				= new Parcelable.Creator<NavigationItem>()
		{
			public NavigationItem createFromParcel(Parcel in)
			{
				return new NavigationItem(in.readInt(), in.readString(),
						in.readInt(), in.readArrayList(Stop.class.getClassLoader()));
			}

			public NavigationItem[] newArray(int size)
			{
				return new NavigationItem[size];
			}
		};
	}

	public class NavigationServiceBinder extends Binder
	{
		/**
		 * Lets a client bound in the same process call the service directly.
		 */
		NavigationService getService()
		{
			return NavigationService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return _binder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// Forwards to onStartCommand so both start entry points share the same logic.
		onStartCommand(intent, 0, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Without a "data" extra there is no trip, so the service reports the error and stops at
		// once.
		if (!intent.hasExtra("data"))
		{
			((BusInfoNGApplication)getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
					.setCategory("error").setAction("navigation").setLabel("nodata").build());
			Log.e(LOGTAG, "onStartCommand(): data not available!");
			stopSelf();
			return START_NOT_STICKY;
		}

		((BusInfoNGApplication)getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
				.setCategory("info").setAction("navigation").setLabel("start").build());

		fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

		// Asks for a fix about every second, accepting them as often as every 500 ms.
		LocationRequest locationRequest = new LocationRequest()
				.setInterval(1000)
				.setFastestInterval(500)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		fusedLocationProviderClient.requestLocationUpdates(
				locationRequest,
				_lc,
				null);

		Log.i(LOGTAG, "Received start id " + startId + ": " + intent);
		// _items must be set before showNotification, since its first call builds the title from
		// the last stop of the last leg.
		_items = intent.getExtras().getParcelableArrayList("data");
		showNotification(R.string.ns_wait2);
		// Reset on every start, so a redelivered intent searches again from the first leg.
		_navIndex = _stopIndex = -1;
		_instop = false;
		_wl = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, LOGTAG);
		_wl.acquire();
		Log.i(LOGTAG, "Added: START_REDELIVER_INTENT");
		// After a kill the system restarts the service with the same intent.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		// Updates are removed before the client field is cleared; notification 1 is the one posted
		// by startForeground.
		if (fusedLocationProviderClient != null)
		{
			fusedLocationProviderClient.removeLocationUpdates(_lc);
			fusedLocationProviderClient = null;
		}
		if (_oncl != null)
			_oncl.invalidate();
		if (_nm != null)
			_nm.cancel(1);
		if (_wl != null)
		{
			_wl.release();
		}
		// Cleared so the next start shows its first status even if the text is identical.
		lastNotificationString = null;
		Toast.makeText(this, getString(R.string.ns_end), Toast.LENGTH_SHORT).show();
		super.onDestroy();
	}

	private String lastNotificationString = null;

	/**
	 * The first call sets up the manager, a tap intent to NavigationActivity, the channels and the
	 * title, which ends with the last leg's final stop name; this needs a non-empty last leg. The
	 * string resource is formatted with param as its argument.
	 */
	private void showNotification(int id, int param)
	{
		if (_nm == null)
		{
			_nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(this, NavigationActivity.class);
			_pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			RouteSearch.createNotificationChannels(this);
			ArrayList<NavigationItem.Stop> stops = _items.get(_items.size() - 1).stops;
			_title = getString(R.string.ns_title) + stops.get(stops.size() - 1).nm;
			Toast.makeText(this, getString(R.string.ns_start), Toast.LENGTH_SHORT).show();
		}

		final String status = String.format(getString(id), param);

		// Repeated fixes at the same position yield the same text; returning here also leaves the
		// listener and _lastStatus untouched.
		if (status.equals(lastNotificationString))
			return;

		lastNotificationString = status;

		NotificationCompat.Builder builder;
		// From Android 8.0 a notification needs a channel id, so the builder is given one there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder = new NotificationCompat.Builder(this, "CHANNEL_NAV2");
		else
			builder = new NotificationCompat.Builder(this);

		builder
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(_title)
				.setContentText(status)
				.setContentIntent(_pi);
		startForeground(1, builder.build());
		if (_oncl != null)
			_oncl.onStatusTextChange(status);
		_lastStatus = status;
	}

	private void showNotification(int id)
	{
		showNotification(id, 0);
	}

	/**
	 * Stopping first tears down the previous trip's updates, wake lock and state before the new
	 * list arrives; the activity gets a new-task flag because ctx need not be an activity.
	 */
	public static void startNavigation(Context ctx, ArrayList<NavigationItem> items)
	{
		Intent intent = new Intent(ctx, NavigationService.class);
		ctx.stopService(intent);
		intent.putParcelableArrayListExtra("data", items);
		ctx.startService(intent);
		intent = new Intent(ctx, NavigationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	LocationCallback _lc = new LocationCallback()
	{
		@Override
		public void onLocationResult(LocationResult locationResult)
		{
			// Each update reads the last known location; the delivered result stands in when there
			// is none.
			fusedLocationProviderClient.getLastLocation()
					.addOnCompleteListener(task ->
					{
						Location location = task.isSuccessful() && task.getResult() != null ? task.getResult() : locationResult.getLastLocation();

						boolean found = false;
						// oldNavIndex and oldStopIndex keep the position from before the search so a
						// change can be detected.
						int navIndex = _navIndex, stopIndex = _stopIndex, oldNavIndex = navIndex, oldStopIndex = stopIndex;
						// True when nothing had matched before this fix; used below so the first
						// match never fires the approach alert.
						boolean outside = _stopIndex == -1;
						// The scan starts at the current leg and stop, so matching only moves
						// forward. Example: _navIndex 1 and _stopIndex 3 scan leg 1 from stop 3,
						// then later legs from stop 0; staying at the current stop finds the same
						// indices, so nothing changes.
						if (navIndex == -1)
							navIndex = 0;
						if (stopIndex == -1)
							stopIndex = 0;

						ListIterator<NavigationItem> it = _items.listIterator(navIndex);
						NavigationItem item = null;
						ListIterator<NavigationItem.Stop> stopIterator = null;
						NavigationItem.Stop stop;

						items:
						while (it.hasNext())
						{
							item = it.next();
							stopIterator = item.stops.listIterator(stopIndex);
							while (stopIterator.hasNext())
							{
								stop = stopIterator.next();
								if (stop.ptInRect(location.getLatitude(), location.getLongitude()))
								{
									found = true;
									break items;
								}
								// Only advanced on a miss, so after a match it holds the matched
								// stop's index.
								stopIndex++;
							}
							stopIndex = 0;
							navIndex++;
						}

						// No box holds the fix while the user was in a stop, so they have left it;
						// the listener gets reEnter true.
						if (!found && _instop)
						{
							Log.i(LOGTAG, "Leave Stop");
							_instop = false;
							if (_oncl != null)
								_oncl.onNavigationChange(_navIndex, _stopIndex, !_instop);
						}

						if (!found)
						{
							// Before the first match the waiting text stays in place.
							if (_navIndex == -1)
								showNotification(R.string.ns_wait1);
						}

						// Work is done only when the match differs from the previous one.
						if (found && (oldNavIndex != navIndex || oldStopIndex != stopIndex))
						{
							boolean notify = false;
							// previous() returns the element just returned by next(), i.e. the
							// matched stop.
							stop = stopIterator.previous();
							Log.i(LOGTAG,
									"Matching stop: " + item.route + "@"
											+ stop.st + "["
											+ stop.nm + "] c=" + navIndex
											+ " _ni=" + _navIndex + " c2="
											+ stopIndex + " _si=" + _stopIndex);
							_navIndex = navIndex;
							_stopIndex = stopIndex;
							_instop = true;
							if (_oncl != null)
								_oncl.onNavigationChange(_navIndex,
										_stopIndex, !_instop);

							ResponseHandler.verifyKey(getBaseContext(), "SKBI");

							SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
							// Reaching the final stop of the last leg ends the trip: it shows
							// arrival text, stops updates and the service, and alerts.
							if (_navIndex == _items.size() - 1)
							{
								// 가장 마지막 버스 도착
								int someStops = _items.get(_navIndex).stops.size();
								// Example with 10 stops: index 9 is arrival, index 8 leaves one
								// stop and shows ns_prepare3, index 5 shows ns_left1 with 4.
								if (someStops == _stopIndex + 1)
								{
									((BusInfoNGApplication) getApplication()).getDefaultTracker().
											send(new HitBuilders.EventBuilder().setCategory("info").setAction("navigation").setLabel("normalend").build());
									showNotification(R.string.ns_prepare1);
									fusedLocationProviderClient.removeLocationUpdates(_lc);
									stopSelf();
									notify = true;
								}
								else
								{
									// The preference holds the approach threshold, default 2; 0
									// turns the approach alert off. Example: reminder 2 with 2
									// stops left, not the first match, not yet triggered, alerts
									// once, and _approachTrigger blocks a repeat.
									int reminder = Integer.parseInt(sp.getString("navigationreminder", "2"));
									if (someStops - _stopIndex - 1 == 1)
									{
										showNotification(R.string.ns_prepare3);
										notify = true;
									}
									else
									{
										showNotification(
												R.string.ns_left1,
												someStops - _stopIndex - 1);
										if (reminder != 0 && (someStops - _stopIndex - 1) <= reminder && !outside && !_approachTrigger)
										{
											_approachTrigger = true;
											notify = true;
										}
									}
								}
							}
							else
							{
								// An earlier leg's final stop is a transfer point: it always
								// alerts and re-arms the approach alert for the next leg.
								int someStops = _items.get(navIndex).stops.size();
								if (someStops == stopIndex + 1)
								{
									showNotification(R.string.ns_prepare2);
									_approachTrigger = false;
									notify = true; // 버스 변경할 떈 알려야해
								}
								else
								{
									int reminder = Integer.parseInt(sp.getString("navigationreminder", "2"));
									// _stopIndex equals stopIndex here.
									if (someStops - _stopIndex - 1 == 1)
									{
										showNotification(R.string.ns_prepare4);
										notify = true;
									}
									else
									{
										showNotification(R.string.ns_left2, someStops - _stopIndex - 1);
										if (reminder != 0 && (someStops - _stopIndex - 1) <= reminder && !outside && !_approachTrigger)
										{
											_approachTrigger = true;
											notify = true;
										}
									}
								}
							}
							// Wakes the screen with a bright lock kept in sWakelock, then opens
							// AlertDialogActivity with the title and the status most recently
							// shown.
							if (notify)
							{
								sWakelock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
										| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
										NavigationService.class.getSimpleName());
								sWakelock.acquire();

								Intent alertIntent = new Intent(NavigationService.this,
										AlertDialogActivity.class);
								alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								alertIntent.putExtra("title", _title);
								alertIntent.putExtra("msg", _lastStatus);
								alertIntent.putExtra("icon",
										android.R.drawable.ic_dialog_info);
								startActivity(alertIntent);
							}
						}
						// Accuracy is reported on every fix that carries it, whether or not a stop
						// matched.
						if (location.hasAccuracy() && _oncl != null)
							_oncl.reportAccuracy(location.getAccuracy());
					});
		}
	};
}

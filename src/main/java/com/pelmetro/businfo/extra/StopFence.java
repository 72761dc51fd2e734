package com.pelmetro.businfo.extra;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.pelmetro.businfo.android.DatabaseProvider;
import com.pelmetro.businfo.android.RouteSearch;
import com.pelmetro.businfo.android.pro.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.WeakHashMap;

/**
 * Favourite stops and stop alerts ("fences"). Both are kept by company, route, direction and
 * stop name, not by database id, so they survive a data update; findStopWithBundle finds the stop
 * again in the current data. An alert is a fence around a stop that is watched from its start to
 * its end time on its days: coming within the accept area there posts a notification on channel
 * CHANNEL_NAV3, once a day.
 */
public class StopFence {
	private static final String FENCES = "fences", FAVORITES = "favorites";
	private static final int NOTIFICATION_BASE = 100;

	/** The fences watched in this process. */
	public static final ArrayList<JSONObject> activeFences = new ArrayList<>();
	private static FusedLocationProviderClient sClient;
	private static final LocationCallback sCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult result) {
			checkFences(sContext, result.getLastLocation(), Calendar.getInstance());
		}
	};
	private static Context sContext;
	private static StopFence instance;

	/** What the open dialog adds or edits: a stop's bundle, or a stored fence. */
	private Bundle mStop;
	private JSONObject mFence;
	/** The views of each alert dialog, which are its content only once it is shown. */
	private final WeakHashMap<Dialog, View> mLayouts = new WeakHashMap<>();

	public static StopFence getInstance() {
		if (instance == null) instance = new StopFence();
		return instance;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(StopFence.class.getName(), Context.MODE_PRIVATE);
	}

	private static JSONArray load(Context context, String key) {
		try {
			return new JSONArray(prefs(context).getString(key, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private static void store(Context context, String key, JSONArray array) {
		prefs(context).edit().putString(key, array.toString()).commit();
	}

	/** Replaces the element with the same id, or adds it; a null item removes the id. */
	private static void put(Context context, String key, long id, JSONObject item) {
		JSONArray array = load(context, key), result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o.optLong("id") != id) result.put(o);
			else if (item != null) {
				result.put(item);
				item = null;
			}
		}
		if (item != null) result.put(item);
		store(context, key, result);
	}

	private static JSONObject fromBundle(Bundle b) {
		JSONObject o = new JSONObject();
		try {
			o.put("id", System.currentTimeMillis());
			for (String key : new String[]{"db", "r", "b", "st", "nm", "rd"}) o.put(key, b.get(key));
		} catch (JSONException ignored) {
		}
		return o;
	}

	public static JSONArray getFavorites(Context context) {
		return load(context, FAVORITES);
	}

	public static void deleteFavorite(Context context, long id) {
		put(context, FAVORITES, id, null);
	}

	public static JSONArray getFences(Context context) {
		return load(context, FENCES);
	}

	/** The stop of a favourite or fence as the extras of a stop's menu (db, r, b, st, nm, rd). */
	public static Intent jsonToIntent(JSONObject item) {
		Intent intent = new Intent();
		intent.putExtra("db", item.optInt("db"));
		intent.putExtra("r", item.optString("r"));
		intent.putExtra("b", item.optInt("b"));
		intent.putExtra("st", item.optInt("st"));
		intent.putExtra("nm", item.optString("nm"));
		intent.putExtra("rd", item.optString("rd"));
		return intent;
	}

	/**
	 * Finds the stop in the current data: route id "trid", direction "b", stop sequence "tst" and
	 * position "tlat"/"tlng" of the stop with that name (else on that road) nearest to the stored
	 * sequence; null when the route no longer stops there.
	 */
	public static Bundle findStopWithBundle(Context context, Bundle extras) {
		Cursor c = context.getContentResolver().query(
				DatabaseProvider.Contract.getUri(DatabaseProvider.Contract.ACTION_FINDSTOPSFORFENCE), null, null,
				new String[]{Integer.toString(extras.getInt("db")), extras.getString("r"),
						Integer.toString(extras.getInt("b")), extras.getString("nm"), extras.getString("rd")}, null);
		Bundle best = null;
		int bestScore = Integer.MAX_VALUE;
		while (c.moveToNext()) {
			int score = Math.abs(c.getInt(2) - extras.getInt("st")) + (c.getString(3).equals(extras.getString("nm")) ? 0 : 1000);
			if (score < bestScore) {
				bestScore = score;
				best = new Bundle();
				best.putInt("trid", c.getInt(1));
				best.putInt("b", extras.getInt("b"));
				best.putInt("tst", c.getInt(2));
				best.putDouble("tlat", c.getDouble(5));
				best.putDouble("tlng", c.getDouble(6));
			}
		}
		c.close();
		return best;
	}

	/** Watches the stored fences while alerts are enabled and the location may be read. */
	public static void scheduleFences(Context context) {
		removeFences(context);
		if (!prefs(context).getBoolean("enabled", false) || ContextCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
		JSONArray fences = getFences(context);
		for (int i = 0; i < fences.length(); i++) activeFences.add(fences.optJSONObject(i));
		if (activeFences.isEmpty()) return;
		sContext = context.getApplicationContext();
		sClient = LocationServices.getFusedLocationProviderClient(sContext);
		sClient.requestLocationUpdates(LocationRequest.create().setInterval(30000)
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY), sCallback, Looper.getMainLooper());
	}

	public static void removeFences(Context context) {
		if (sClient != null) sClient.removeLocationUpdates(sCallback);
		activeFences.clear();
	}

	private static int minutes(String hhmm) {
		String[] t = hhmm.split(":");
		return Integer.parseInt(t[0].trim()) * 60 + Integer.parseInt(t[1].trim());
	}

	/** Notifies each active fence whose stop is within the accept area now, in its time and days. */
	static void checkFences(Context context, Location location, Calendar now) {
		int area = Integer.parseInt(context.getSharedPreferences(StopFence.class.getSimpleName(), Context.MODE_PRIVATE)
				.getString("globalAcceptArea", "250"));
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		String today = new SimpleDateFormat("yyyyMMdd").format(now.getTime());
		for (JSONObject fence : activeFences) {
			if ((fence.optInt("days") & (1 << (now.get(Calendar.DAY_OF_WEEK) - 1))) == 0
					|| minute < minutes(fence.optString("startTime")) || minute > minutes(fence.optString("endTime"))
					|| today.equals(fence.optString("notified"))) continue;
			Bundle stop = findStopWithBundle(context, jsonToIntent(fence).getExtras());
			if (stop == null) continue;
			float[] distance = new float[1];
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), stop.getDouble("tlat"), stop.getDouble("tlng"), distance);
			if (distance[0] > area) continue;
			Intent open = new Intent(context, RouteSearch.class).putExtra("id", stop.getInt("trid"))
					.putExtra("bound", stop.getInt("b")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			int id = NOTIFICATION_BASE + activeFences.indexOf(fence);
			RouteSearch.createNotificationChannels(context);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id,
					new NotificationCompat.Builder(context, "CHANNEL_NAV3")
							.setSmallIcon(R.drawable.icon)
							.setContentTitle(context.getString(R.string.adn))
							.setContentText(fence.optString("r") + "@" + fence.optString("nm"))
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setAutoCancel(true)
							.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE))
							.build());
			try {
				fence.put("notified", today);
			} catch (JSONException ignored) {
			}
			put(context, FENCES, fence.optLong("id"), fence);
		}
	}

	/** The alert dialog: start and end time and the days of the week. */
	public Dialog createAddDialog(final Activity activity) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(activity);
		label.setId(android.R.id.title);
		layout.addView(label);
		for (int id : new int[]{android.R.id.text1, android.R.id.text2}) {
			EditText time = new EditText(activity);
			time.setId(id);
			time.setHint("HH:mm");
			layout.addView(time);
		}
		String[] names = new DateFormatSymbols().getShortWeekdays();
		LinearLayout days = new LinearLayout(activity);
		days.setId(android.R.id.list);
		for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
			CheckBox box = new CheckBox(activity);
			box.setText(names[d]);
			days.addView(box);
		}
		layout.addView(days);
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.adn)
				.setView(layout)
				.setPositiveButton(R.string.common_ok, (d, which) -> saveFence(activity, (AlertDialog) d))
				.setNeutralButton(R.string.fc_delete, (d, which) -> {
					if (mFence != null) put(activity, FENCES, mFence.optLong("id"), null);
					scheduleFences(activity);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		mLayouts.put(dialog, layout);
		return dialog;
	}

	/** Fills the alert dialog for a new alert at the stop of a stop's menu. */
	public void configureAddDialog(AlertDialog dialog, Activity activity, Bundle args) {
		mStop = args;
		mFence = null;
		Calendar now = Calendar.getInstance();
		String start = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		fill(dialog, args.getString("r") + "@" + args.getString("nm"), start, "23:59", 0x7f);
	}

	/** Fills the alert dialog to edit a stored alert. */
	public void configureAddDialog(AlertDialog dialog, Activity activity, JSONObject fence) {
		mStop = null;
		mFence = fence;
		fill(dialog, fence.optString("r") + "@" + fence.optString("nm"), fence.optString("startTime"),
				fence.optString("endTime"), fence.optInt("days"));
	}

	private void fill(AlertDialog dialog, String title, String start, String end, int days) {
		View layout = mLayouts.get(dialog);
		((TextView) layout.findViewById(android.R.id.title)).setText(title);
		((EditText) layout.findViewById(android.R.id.text1)).setText(start);
		((EditText) layout.findViewById(android.R.id.text2)).setText(end);
		LinearLayout boxes = layout.findViewById(android.R.id.list);
		for (int i = 0; i < 7; i++) ((CheckBox) boxes.getChildAt(i)).setChecked((days & (1 << i)) != 0);
	}

	private void saveFence(Context context, AlertDialog dialog) {
		JSONObject fence = mFence != null ? mFence : fromBundle(mStop);
		View layout = mLayouts.get(dialog);
		LinearLayout boxes = layout.findViewById(android.R.id.list);
		int days = 0;
		for (int i = 0; i < 7; i++) if (((CheckBox) boxes.getChildAt(i)).isChecked()) days |= 1 << i;
		try {
			String start = ((EditText) layout.findViewById(android.R.id.text1)).getText().toString();
			String end = ((EditText) layout.findViewById(android.R.id.text2)).getText().toString();
			minutes(start);
			minutes(end);
			fence.put("startTime", start);
			fence.put("endTime", end);
			fence.put("days", days);
		} catch (Exception e) {
			return;
		}
		put(context, FENCES, fence.optLong("id"), fence);
		if (mFence == null) prefs(context).edit().putBoolean("enabled", true).commit();
		scheduleFences(context);
	}

	public Dialog createFavoriteStopDialog(final Activity activity) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.fsl_create)
				.setMessage("")
				.setPositiveButton(R.string.common_ok, (dialog, which) -> {
					JSONObject favorite = fromBundle(mStop);
					put(activity, FAVORITES, favorite.optLong("id"), favorite);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	public void configureFavoriteStopDialog(AlertDialog dialog, Activity activity, Bundle args) {
		mStop = args;
		dialog.setMessage(args.getString("r") + " " + args.getString("nm") + "\n" + args.getString("rd"));
	}
}

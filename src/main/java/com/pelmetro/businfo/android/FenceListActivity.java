/*
 * Manages stop fences. It lists StopFence.getFences and shows whether the app is exempt from
 * battery optimizations. A switch persists "enabled" and schedules or removes all fences. Tapping
 * a row opens StopFence's add dialog configured with that row's JSON, and dismissing that dialog
 * rebuilds the list. The options menu edits the numeric "globalAcceptArea" in dialog 3, opens the
 * notification channel settings (API 26+) and opens the battery optimization settings.
 */
package com.pelmetro.businfo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.businfo.extra.StopFence;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenceListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fence_list);
		((ListView) findViewById(R.id.fenceListView)).setOnItemClickListener((parent, view, position, id) -> {
			Bundle b = new Bundle(1);
			// Only the position is passed; onPrepareDialog looks the item up from the adapter
			// current at that moment.
			b.putInt("i", position);
			showDialog(1, b);
		});
		((Switch)findViewById(R.id.fenceSwitch)).setChecked(getSharedPreferences(StopFence.class.getName(), MODE_PRIVATE).getBoolean("enabled", false));
		((Switch)findViewById(R.id.fenceSwitch)).setOnCheckedChangeListener((buttonView, isChecked) -> {
			// Stored in the preferences file named by StopFence's full class name, then fences are
			// scheduled or removed to match.
			getSharedPreferences(StopFence.class.getName(), MODE_PRIVATE).edit().putBoolean("enabled", isChecked).apply();
			if (isChecked)
				StopFence.scheduleFences(FenceListActivity.this);
			else
				StopFence.removeFences(FenceListActivity.this);
		});
		((ListView) findViewById(R.id.fenceListView)).setEmptyView(findViewById(R.id.listViewPlaceholderTextView));
	}

	void refreshList() {
		((ListView)findViewById(R.id.fenceListView)).setAdapter(new FenceListAdapter(this, StopFence.getFences(this)));
		TextView w = ((TextView)findViewById(R.id.whitelistTextView));
		// Black text when the app is exempt from battery optimizations, red otherwise; rechecked
		// on every resume, so it updates after returning from the settings screen.
		if (((PowerManager)getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
			w.setTextColor(0xff000000);
			w.setText(R.string.fl_doze_whitelist_yes);
		} else {
			w.setTextColor(0xffff0000);
			w.setText(R.string.fl_doze_whitelist_no);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.fl_change_sensitivity).setOnMenuItemClickListener(
				item -> {
					Bundle extras = new Bundle();
					extras.putString("title", item.getTitle().toString());
					showDialog(3, extras);
					return true;
				}
		);
		// Channel notification settings exist only from Android O, so the item is added only
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			menu.add(R.string.fl_change_notification_options).setOnMenuItemClickListener(
					item -> {
						Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
						intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
						intent.putExtra(Settings.EXTRA_CHANNEL_ID, "CHANNEL_NAV3");
						startActivity(intent);
						return true;
					}
			);
		}
		menu.add(R.string.fl_doze_settings).setOnMenuItemClickListener(
				item -> {
					startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
					return true;
				}
		);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog( int id, final Bundle b )
	{
		// StopFence builds the dialog; the dismiss listener rebuilds the list so edits to the
		// fence appear.
		if(id == 1) {
			Dialog d = StopFence.getInstance().createAddDialog(this);
			d.setOnDismissListener(dialog -> refreshList());
			return d;
		}
		else if (id == 2) {
			// Reads "id" and "title" from the bundle given to showDialog(2, ...).
			String myId = b.getString("id");
			return new AlertDialog.Builder(this)
				.setTitle(b.getString("title"))
				.setMessage(myId + "\n\n" + "This ID is only used for troubleshooting when you reported an issue of using this function.")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		else if (id == 3) {
			// The id android.R.id.edit lets the OK handler and onPrepareDialog find the field
			// through the dialog. onPrepareDialog pre-fills it with the stored value, or "250" if
			// none is stored.
			EditText et = new EditText(this);
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			et.setId(android.R.id.edit);

			return new AlertDialog.Builder(this)
					.setTitle(b.getString("title"))
					.setView(et)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
		{
			try {
				String value = ((EditText)((AlertDialog) dialog).findViewById(android.R.id.edit)).getText().toString();
				// parseInt only validates the text; the value is stored as a string. Input such as
				// "", "12a" or "3000000000" overflows or fails, shows dialog 4 and stores nothing.
				Integer.parseInt(value);
				// Uses the file named by StopFence's simple name, the same file onPrepareDialog
				// reads for dialog 3.
				getSharedPreferences(StopFence.class.getSimpleName(), MODE_PRIVATE)
						.edit().putString("globalAcceptArea", value).apply();
			} catch (NumberFormatException e) {
				showDialog(4);
			}
		}
	} )
					.setNegativeButton(android.R.string.cancel, null)
			.create();
		}
		else if (id == 4) {
			return new AlertDialog.Builder(this).setTitle("Error")
					.setMessage("Invalid parameter")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id,b);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, final Bundle b) {
		if(id == 1)
		{
			// The bundle carries the row position "i"; getItem throws if that position is no
			// longer in the adapter.
			StopFence.getInstance().configureAddDialog((AlertDialog)dialog,
					this,
					((FenceListAdapter)((ListView)findViewById(R.id.fenceListView)).getAdapter())
							.getItem(b.getInt("i")));
		}
		else if (id == 3) {
			((EditText)dialog.findViewById(android.R.id.edit))
					.setText(getSharedPreferences(StopFence.class.getSimpleName(), MODE_PRIVATE)
							.getString("globalAcceptArea", "250"));
		}
		else
			super.onPrepareDialog(id,dialog,b);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshing on every resume picks up changes made elsewhere and re-reads the battery
		// exemption.
		refreshList();
	}

	/**
	 * Backed directly by the JSONArray from StopFence.getFences, like the favorites adapter.
	 */
	public static class FenceListAdapter extends ArrayAdapter<JSONObject> {

		private JSONArray a;

		public FenceListAdapter(Context context, JSONArray a) {
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
			this.a = a;
		}

		@Override
		public int getCount() {
			return a.length();
		}

		@Override
		public JSONObject getItem(int position) {
			try {
				return a.getJSONObject(position);
			} catch (JSONException e) {
				throw new ArrayIndexOutOfBoundsException();
			}
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			v = super.getView(position,v,parent);

			final JSONObject item = getItem(position);
			// A missing key stops filling at that point and the row is still returned.
			try {
				((TextView)v.findViewById(android.R.id.text1)).setText(item.getString("r") + "@" + item.getString("nm"));
				((TextView)v.findViewById(android.R.id.text2)).setText(getDOW(item.getString("startTime"), item.getInt("days")));
			} catch (JSONException e) {
			}
			return v;
		}

		/**
		 * Returns startTime unchanged; days is not used.
		 */
		private String getDOW(String startTime, int days) {
			return startTime;
		}

	}

}

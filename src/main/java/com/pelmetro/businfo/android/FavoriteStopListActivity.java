/*
 * Lists the user's favorite stops and fetches the next arrival for each row in the background.
 * refreshList stamps the request time and installs a FavoriteListAdapter over
 * StopFence.getFavorites. Each getView queues one AsyncTask per row item, which calls
 * ATF.fetchArrivals and waits for its callback. onPostExecute stores the arrival lines as the tag
 * of the row's text1 and shows the ETA; tapping a row hands that tag to dialog 1. The swipe
 * spinner is switched on when the list has rows and switched off once the fetch queue drains, and
 * a long-press deletes the favorite by its "id" and rebuilds the list.
 */
package com.pelmetro.businfo.android;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.businfo.extra.ATF;
import com.pelmetro.businfo.extra.StopFence;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteStopListActivity extends BaseActivity {

	/**
	 * Set by each refreshList and shown as HH:mm in dialog 1, so the dialog reports when the shown
	 * arrivals were requested.
	 */
	Date refreshDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_stop_list);
		((ListView) findViewById(R.id.fenceListView)).setOnItemClickListener((parent, view, position, id) -> {
			// The text1 tag holds the String[] written by onPostExecute; it stays null until that
			// row's fetch finishes, and then the dialog shows atf_no.
			Bundle b = new Bundle(1);
			b.putStringArray("s", (String[])view.findViewById(android.R.id.text1).getTag());
			showDialog(1, b);
		});
		((ListView) findViewById(R.id.fenceListView)).setOnCreateContextMenuListener((menu, view, menuInfo) -> menu.add(R.string.fc_delete)
				.setOnMenuItemClickListener(item -> {
					{
						// targetView's tag is the row's JSONObject set in getView; optLong yields
						// 0 when the row has no "id".
						StopFence.deleteFavorite(
								FavoriteStopListActivity.this,
								((JSONObject)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView.getTag()).optLong("id")
						);
						// Rebuilding the adapter drops the deleted row and restarts every row's
						// fetch.
						refreshList();
						return true;
					}
				}));
		((ListView) findViewById(R.id.fenceListView)).setEmptyView(findViewById(R.id.listViewPlaceholderTextView));
		((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setOnRefreshListener(() -> refreshList());
	}

	/**
	 * Called from onResume, from swipe-to-refresh and after a delete; each call builds a new
	 * adapter, so all arrivals are fetched again.
	 */
	void refreshList() {
		Context context = getApplicationContext();
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		refreshDate = new Date();
		((TextView)findViewById(R.id.updateTimeTextView)).setText(getString(R.string.fsl_updateTime,
				dateFormat.format(refreshDate),
				timeFormat.format(refreshDate)));
		((ListView)findViewById(R.id.fenceListView)).setAdapter(new FavoriteListAdapter(
				this, StopFence.getFavorites(this),
				((SwipeRefreshLayout)findViewById(R.id.swipeRefresh))));
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle b ) {
		// Dialog 1 is built once with an empty message; onPrepareDialog fills in the text on every
		// showing from the tapped row's lines.
		if(id == 1)
		{
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setPositiveButton(R.string.common_ok, null );
			ab.setMessage("");
			return ab.create();
		}
		return super.onCreateDialog(id,b);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle b)
	{
		if(id == 1)
		{
			String[] s = b.getStringArray("s") == null ? null : b.getStringArray("s").clone(); // a copy: the row keeps its own
			AlertDialog ad = (AlertDialog)dialog;
			// s is null while the row's fetch is still running, and empty when the stop was not
			// found or the callback delivered null.
			if(s == null || s.length == 0)
			{
				ad.setMessage(getString(R.string.atf_no));
			}
			else
			{
				for(int x=0;x<s.length;x++)
				{
					// Lines starting with "* " pass through unchanged; others are split on '|'.
					// For "X|0" only "X" is kept. For "X|1", or plain "X" with no bar, atf_e is
					// appended.
					if(!s[x].startsWith("* "))
					{
						String[] ss = s[x].split("\\|");
						s[x] = ss[0] + ( (ss.length != 1 && !ss[1].equals("1")) ? "" : getString(R.string.atf_e) );
					}
				}
				// The message is the request time, a blank line, the lines joined by newlines,
				// another blank line, then atf_note.
				ad.setMessage(getString(R.string.atf_request, new SimpleDateFormat("HH:mm").format(refreshDate))
								+ "\n\n" + TextUtils.join("\n",s) + "\n\n" + getString(R.string.atf_note));
			}
		}
		super.onPrepareDialog(id,dialog,b);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refreshList();
	}

	/**
	 * Rows come from the JSONArray a rather than ArrayAdapter's own list, which is why getCount
	 * and getItem are overridden.
	 */
	public static class FavoriteListAdapter extends ArrayAdapter<JSONObject> {

		private JSONArray a;
		SwipeRefreshLayout swipeRefreshLayout;

		public FavoriteListAdapter(Context context, JSONArray a, SwipeRefreshLayout swipeRefreshLayout) {
			super(context, R.layout.left_right_list_item, android.R.id.text1);
			this.swipeRefreshLayout = swipeRefreshLayout;
			// The spinner is only turned on when there are rows; with zero rows no task would ever
			// run to turn it off.
			swipeRefreshLayout.setRefreshing(a.length() > 0);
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
				// A bad index or a non-object entry surfaces as ArrayIndexOutOfBoundsException.
				throw new ArrayIndexOutOfBoundsException();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			final JSONObject item = getItem(position);
			// A recycled convertView still carries the previous row's item; cancelling that item's
			// task stops a late result from being written into this row.
			final JSONObject prevItem = (JSONObject)v.getTag();
			if (prevItem != null)
				removeFromQueue(prevItem);
			v.setTag(item);

			try {
				((TextView)v.findViewById(android.R.id.text1)).setText(item.getString("r") + " " + item.getString("nm"));
				((TextView)v.findViewById(android.R.id.text2)).setText("...");
				// Clearing the old lines means a tap before the new fetch ends shows atf_no rather
				// than another row's arrivals.
				v.findViewById(android.R.id.text1).setTag(null);
			} catch (JSONException e) {
			}
			addToQueue(v);
			return v;
		}

		/**
		 * Holds at most one pending task per item. It is only touched from getView and
		 * onPostExecute, both on the main thread, so the HashMap needs no locking.
		 */
		private HashMap<JSONObject, AsyncTask<View, Void, String[]>> fetchQueue = new HashMap<>();

		public void removeFromQueue(JSONObject item) {
			AsyncTask<View, Void, String[]> oldTask = fetchQueue.get(item);
			if (oldTask != null) {
				fetchQueue.remove(item);
				// cancel(true) interrupts the worker's sleep loop, and a cancelled task skips
				// onPostExecute, so the view is left alone.
				oldTask.cancel(true);
			}
		}

		public void addToQueue(View v) {
			final JSONObject item = (JSONObject)v.getTag();
			// Replacing any existing task keeps a single fetch per item when the same row is bound
			// twice.
			removeFromQueue(item);
			AsyncTask<View, Void, String[]> fetchTask = new AsyncTask<View, Void, String[]>() {
				private Context context;
				private View view;

				// Written by the ATF callback and polled by the worker thread; volatile makes the
				// write visible to the polling loop.
				private volatile String[] result = null;

				@Override
				protected String[] doInBackground(View... view) {
					this.view = view[0];
					JSONObject item = (JSONObject)this.view.getTag();
					Bundle extras = StopFence.jsonToIntent(item).getExtras();
					Bundle b = StopFence.findStopWithBundle(context, extras);
					// If the stop cannot be resolved, an empty array is returned, which
					// onPostExecute shows as "!".
					if (b == null)
						return new String[0];
					// The negative defaults (-1 to -6) are passed when the keys are absent from
					// the item or the stop bundle.
					ATF.getInstance().fetchArrivals(
							context,
							Utility.getDbDate(context),
							item.optInt("db", -1),
							b.getInt("trid", -2),
							null,
							b.getInt("b", -3),
							b.getInt("tst", -4),
							"",
							b.getDouble("tlat", -5),
							b.getDouble("tlng", -6),
							new ATF.ResultCallback() { @Override public void atfr(String[] r) {
								result = r;
								// A null delivery becomes an empty array so that the wait loop
								// below terminates.
								if (result == null)
									result = new String[0];
							} }
					);
					// wait for the callback to deliver the arrival lines
					try {
						// Polls every 100 ms. An interrupt from cancel(true) ends the wait early.
						while (result == null)
							Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					return result;
				}

				@Override
				protected void onPostExecute(String[] result) {
					// Saving the lines on text1 is what the item-click handler reads for dialog 1.
					this.view.findViewById(android.R.id.text1).setTag(result);
					if (result.length == 0 || result[0].startsWith("* "))
						((TextView)this.view.findViewById(android.R.id.text2)).setText("!");
					else {
						if (result[0].contains("(") && result[0].contains(")")) {
							// Takes the text between two characters after the last '(' and the
							// last ')'. For "A (~12)" this gives "12", shown as "12 min".
							String eta = result[0].substring(result[0].lastIndexOf('(') + 2, result[0].lastIndexOf(')'));
							((TextView)this.view.findViewById(android.R.id.text2)).setText(eta + " min");
						}
					}

					JSONObject item = (JSONObject)this.view.getTag();
					// The finished task removes itself; when it was the last one pending, the
					// spinner stops.
					removeFromQueue(item);
					if (fetchQueue.size() == 0)
						swipeRefreshLayout.setRefreshing(false);
				}

				// Returns this so the context can be injected during construction; it is the row
				// view's context, used for the stop lookup and the fetch.
				public AsyncTask<View, Void, String[]> setContext(Context context) {
					this.context = context;
					return this;
				}
			}.setContext(v.getContext());
			// The task is registered before execute so that onPostExecute always finds its own
			// entry to remove.
			fetchQueue.put(item, fetchTask);
			fetchTask.execute(v);
		}
	}

}

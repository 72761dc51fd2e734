/*
 * Shows the details of a one- or two-leg journey result, passed in as the "data" extra. Route
 * labels, logos, total distance and fare are filled in at once, while each leg's stops are loaded
 * from the "a2b/gsa" provider query into its own list after a post. Both lists share one
 * item-click listener, which shows a stop info dialog, and one context menu listener, which offers
 * maps, routes through the stop and navigation. Navigation builds one NavigationService item per
 * leg from the list cursors, trimmed to a destination stop. The activity is pushed onto the
 * Utility task stack in onCreate and removed in finish().
 */
package com.pelmetro.businfo.android;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelmetro.businfo.android.pro.R;

import java.util.ArrayList;

public class A2bDetails extends BaseActivity {

	private final static String LOGTAG = "SKBI-A2BD";

	/**
	 * Journey result from the launching intent, kept so the context menu handlers and
	 * startNavigation can reach route items, bounds and the second leg after onCreate returns.
	 */
	private A2b.A2bAdvancedResult _ar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getResources().getDisplayMetrics();

		setContentView(R.layout.a2bdetails);
		setTitle(R.string.a2bd_title);

		// The intent must carry a "data" extra of this type; the route1 fields are always read,
		// while route2item may be null for a one-leg journey.
		final A2b.A2bAdvancedResult advancedResult = (A2b.A2bAdvancedResult) getIntent()
				.getExtras().get("data");
		_ar = advancedResult;

		final StaticList stopList1 = (StaticList) findViewById(R.id.list1);
		final StaticList stopList2 = (StaticList) findViewById(R.id.list2);

		// Posting defers the query and adapter setup until after onCreate, on the UI thread, so
		// getAdapter() on this list returns null until the runnable has run.
		stopList1.post(new Runnable() {
			@Override
			public void run() {

				// Selection arguments are the first leg's route, bound, from stop and to stop, in
				// that order.
				Cursor curs = getContentResolver().query(
						DatabaseProvider.Contract.getUri("a2b/gsa"),
						null,
						null,
						new String[] {
								Integer.toString(advancedResult.route1),
								Integer.toString(advancedResult.route1bound),
								Integer.toString(advancedResult.route1from),
								Integer.toString(advancedResult.route1to) },
						null);

				Bundle bundle = getIntent().getExtras();

				// The leg fare comes from column 6 of the first row; an empty cursor leaves text7
				// unchanged but still gets an adapter.
				if (curs.moveToFirst()) {
					((TextView) findViewById(R.id.text7)).setText("HK$"
							+ curs.getDouble(6));
				}

				stopList1.setAdapter(new Details.StopItemAdapter(A2bDetails.this, curs,
						bundle.getInt("srctype"), bundle
								.getInt("dsttype"), bundle.getInt("src"),
						bundle.getInt("dst")));
			}
		});

		// Shared by both lists: moves the tapped list's own cursor to the row and builds the
		// message from columns 1 to 4, adding columns 5 and 6 only when they are non-zero.
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int pos, long id) {
				Log.i("SKBI-ABD", "position=" + pos);

				CursorAdapter ca = (CursorAdapter) parent.getAdapter();
				Cursor cursor = ca.getCursor();
				cursor.moveToPosition(pos);

				StringBuffer sb = new StringBuffer();

				sb.append(getString(R.string.details_stop) + cursor.getString(1)
						+ "\n");
				sb.append(getString(R.string.details_area) + cursor.getString(2)
						+ "\n");
				sb.append(getString(R.string.details_name) + cursor.getString(3)
						+ "\n");
				sb.append(getString(R.string.details_location)
						+ cursor.getString(4) + "\n");
				float f = cursor.getFloat(5);
				if (f != 0)
					sb.append(getString(R.string.main_hd) + f + "\n");
				f = cursor.getFloat(6);
				if (f != 0)
					sb.append(getString(R.string.main_ac) + f);
				new AlertDialog.Builder(A2bDetails.this)
						.setMessage(sb.toString())
						.setTitle(getString(R.string.details_title))
						.setPositiveButton(getString(R.string.common_ok), null)
						.show();
			}
		};
		stopList1.setOnItemClickListener(listener);

		// One listener serves both legs because the list is taken from v; a row whose column 7 is
		// zero returns before any item is added, so no menu appears for it.
		View.OnCreateContextMenuListener ocm = new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, final View v,
					ContextMenu.ContextMenuInfo menuInfo) {

				AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
				final int pos = mi.position;

				StaticList lv = (StaticList) v;
				final Cursor cursor = lv.getAdapter().getCursor();

				cursor.moveToPosition(pos);

				if (cursor.getDouble(7) == 0)
					return;

				MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Item ids 1 and 2 fall through to the final branch; id 3 navigates to
						// this row on the leg it came from, where list2 means the second leg; id 4
						// opens FindStopResult for the row's column 10 value.
						if (item.getItemId() == 3) {
							// navigate
							startNavigation(v != stopList1, pos);
						} else if (item.getItemId() == 4) {
							Intent intent = new Intent(A2bDetails.this,
									FindStopResult.class);
							intent.putExtra("index",
									cursor.getInt(10));
							intent.putExtra("itemstring",
									cursor.getString(3));
							startActivity(intent);
						} else {
							Log.i("A2BD", "mi=" + item.getMenuInfo());
							// The route item passed to the helper is chosen by which list raised
							// the menu.
							Utility.detailsGoogleHelper(
									A2bDetails.this,
									cursor,
									item,
									cursor.getInt(1),
									v == stopList1 ? _ar.route1item
											: _ar.route2item, 0,
									cursor.getDouble(7), cursor.getDouble(8),
									0, 0, cursor.getInt(10));
						}
						// Returning false lets the menu's normal item handling continue after this
						// listener.
						return false;
					}
				};
				menu.add(Menu.NONE, 1, Menu.NONE, R.string.details_gmap)
						.setOnMenuItemClickListener(listener);
				menu.add(Menu.NONE, 2, Menu.NONE, R.string.details_sview)
						.setOnMenuItemClickListener(listener);
				menu.add(Menu.NONE, 3, Menu.NONE, R.string.details_navigate)
						.setOnMenuItemClickListener(listener);
				menu.add(Menu.NONE, 4, Menu.NONE, R.string.details_routes)
						.setOnMenuItemClickListener(listener);
			}
		};
		stopList1.setOnCreateContextMenuListener(ocm);

		((TextView) findViewById(R.id.text1)).setText(Utility
				.cleanRoute(advancedResult.route1item.route));
		((ImageView) findViewById(R.id.icon1))
				.setImageDrawable(RouteSearch.RouteItemAdapter
						.getLogo(this, advancedResult.route1item.db));
		((TextView) findViewById(R.id.text5)).setText(Utility
				.cleanRoute(advancedResult.route1item.route));
		((ImageView) findViewById(R.id.icon3))
				.setImageDrawable(RouteSearch.RouteItemAdapter
						.getLogo(this, advancedResult.route1item.db));

		// Distance is left blank when zero; otherwise it is divided by 0.00955 and shown with two
		// decimals, e.g. 0.0191 gives "2.00KM".
		if (advancedResult.totaldist != 0) {
			((TextView) findViewById(R.id.text3)).setText(String.format(
					"%.2f", (advancedResult.totaldist / 0.00955))
					+ "KM");
		}

		((TextView) findViewById(R.id.text4)).setText("HK$"
				+ Double.toString(advancedResult.totalprice));

		// Each route header acts as a button that opens RouteSearch for that leg's route id.
		findViewById(R.id.route1).setBackgroundResource(
				android.R.drawable.btn_default);
		findViewById(R.id.route1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(A2bDetails.this, RouteSearch.class);
				intent.putExtra("id", advancedResult.route1);
				startActivity(intent);
			}
		});

		// Without a second leg, list2 never gets an adapter or listeners and the arrow between the
		// legs is hidden.
		if (advancedResult.route2item != null) {
			((TextView) findViewById(R.id.text2)).setText(Utility
					.cleanRoute(advancedResult.route2item.route));
			((ImageView) findViewById(R.id.icon2))
					.setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(
							this, advancedResult.route2item.db));
			((TextView) findViewById(R.id.text6)).setText(Utility
					.cleanRoute(advancedResult.route2item.route));
			((ImageView) findViewById(R.id.icon4))
					.setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(
							this, advancedResult.route2item.db));

			findViewById(R.id.route2).setBackgroundResource(
					android.R.drawable.btn_default);
			findViewById(R.id.route2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(A2bDetails.this,
							RouteSearch.class);
					intent.putExtra("id",
							advancedResult.route2);
					startActivity(intent);
				}
			});

			stopList2.post(new Runnable() {
				@Override
				public void run() {
					Cursor curs = getContentResolver().query(
							DatabaseProvider.Contract.getUri("a2b/gsa"),
							null,
							null,
							new String[] {
									Integer.toString(advancedResult.route2),
									Integer.toString(advancedResult.route2bound),
									Integer.toString(advancedResult.route2from),
									Integer.toString(advancedResult.route2to) },
							null);

					Bundle bundle = getIntent().getExtras();

					if (curs.moveToFirst()) {
						((TextView) findViewById(R.id.text8)).setText("HK$"
								+ curs.getDouble(6));
					}
					stopList2
							.setAdapter(new Details.StopItemAdapter(A2bDetails.this,
									curs, bundle
											.getInt("srctype"),
									bundle.getInt("dsttype"), bundle
											.getInt("src"), bundle
											.getInt("dst")));
				}
			});

			stopList2.setOnItemClickListener(listener);
			stopList2.setOnCreateContextMenuListener(ocm);

		} else {
			findViewById(R.id.rightArrow).setVisibility(View.GONE);
		}

		// Pairs with removeLastTask in finish().
		Utility.pushTask(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		super.getMenuInflater().inflate(R.menu.a2bdetails, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// The result of the super call is ignored, and this method returns true for every item.
		switch (item.getItemId()) {
		case R.id.menu_map: {
			StaticList list1 = ((StaticList) findViewById(R.id.list1));
			StaticList list2 = ((StaticList) findViewById(R.id.list2));
			Details.StopItemAdapter sia1 = (Details.StopItemAdapter) list1
					.getAdapter();
			Details.StopItemAdapter sia2 = (Details.StopItemAdapter) list2
					.getAdapter();

			// With one leg only list1's cursor is passed; with two legs both cursors are merged,
			// list1 first.
			Utility.detailsGoogleHelper(
					A2bDetails.this,
					sia2 == null ? sia1
							.getCursor() : new MergeCursor(
							new Cursor[] { sia1.getCursor(),
									sia2.getCursor() }), null, 0,
					null, 0, 0, 0, 0, 0, 0);
			break;
		}

		case R.id.menu_pos: {
			// navigate
			Details.StopItemAdapter a = (Details.StopItemAdapter) ((StaticList) findViewById(R.id.list2)).getAdapter();
			// A null list2 adapter means a one-leg journey, so navigation ends at the last row of
			// list1; otherwise it ends at the last row of list2.
			if (a == null) {
				a = (Details.StopItemAdapter) ((StaticList) findViewById(R.id.list1)).getAdapter();
				startNavigation(false, a.getCount() - 1);
			} else
				startNavigation(true, a.getCount() - 1);
			break;
		}
		}

		return true;
	}

	@Override
	public void finish() {
		Utility.removeLastTask(this);
		super.finish();
	}

	/**
	 * secondLeg selects the leg to stop on (true means list2). last is the row index of the
	 * destination stop on that leg. The first leg is always added; with secondLeg true and a
	 * second leg, the first leg keeps all of its stops.
	 */
	private void startNavigation(boolean secondLeg, int last) {

		final ArrayList<NavigationService.NavigationItem> items = new ArrayList<NavigationService.NavigationItem>();

		// Turns the row index into a count of stops to keep: last 2 becomes 3, keeping rows 0 to
		// 2.
		last++;

		// The first leg is built from list1's cursor, so list1's adapter must already be set.
		NavigationService.NavigationItem ni = new NavigationService.NavigationItem(_ar.route1item.db, _ar.route1item.route,
				_ar.route1bound, ((StaticList) findViewById(R.id.list1))
						.getAdapter().getCursor());
		items.add(ni);

		if (!secondLeg) {

			ArrayList<NavigationService.NavigationItem.Stop> stops = ni.stops;
			// Drops every stop after the destination so the leg ends there; at least one stop must
			// remain for the get below.
			while (stops.size() > last) {
				stops.remove(last);
			}

			// Marks the final kept stop as the end of the journey.
			ni.stops.get(ni.stops.size() - 1).last = true;

		} else {

			// With no second leg, ni still refers to the first leg, so the trim below applies to
			// it instead.
			if (_ar.route2item != null) {
				ni = new NavigationService.NavigationItem(_ar.route2item.db, _ar.route2item.route,
						_ar.route2bound, ((StaticList) findViewById(R.id.list2))
								.getAdapter().getCursor());
				items.add(ni);
			}
			ArrayList<NavigationService.NavigationItem.Stop> stops = ni.stops;
			while (stops.size() > last) {
				stops.remove(last);
			}
			ni.stops.get(ni.stops.size() - 1).last = true;
		}
		// NavigationService is started only from prepareStartNavigation's callback, with the
		// trimmed items list.
		prepareStartNavigation(new Runnable() {

			@Override
			public void run() {
				NavigationService.startNavigation(A2bDetails.this, items);
			}
		});
	}

	@Override
	public String toString() {
		// Uses the activity title as its string form.
		return getTitle().toString();
	}
}

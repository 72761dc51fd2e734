/*
 * Shows the routes found for a stop search and opens RouteSearch for the route tapped. The
 * activity builds its layout in code and hosts a ListFragment. That fragment reads the intent
 * extras, queries DatabaseProvider for "r/s/<index>", binds the cursor rows, and on a click starts
 * RouteSearch with the route, its bound and the source stop.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.pelmetro.businfo.android.pro.R;

public class FindStopResult extends BaseActivity {

	private final String LOGTAG = "SKBI-FSR";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Build the content view in code: a vertical layout holding the fragment container
		LinearLayout main=new LinearLayout(this);
		main.setOrientation(LinearLayout.VERTICAL);
		FrameLayout fl=new FrameLayout(this);
		// The frame's id is the target of the fragment transaction below.
		fl.setId(R.id.content_frame);
		// height 0 with weight 1.0, width matches parent
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
		main.addView(fl,params);
		
		setContentView(main);
		Fragment fragment=new FindStopResultFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
	}

	public static class FindStopResultFragment extends ListFragment
	{
		private static final String LOGTAG = FindStopResultFragment.class.getSimpleName();
		/**
		 * Binds columns from the cursor: 1 picks the logo and 2 is the label. The "towards" text
		 * reads column 6 minus the bound in column 3, so bound 1 reads column 5. Column 7 is shown
		 * after "HK$".
		 */
		private class FindStopCursorAdapter extends CursorAdapter
		{
			private LayoutInflater _li = null;
			public FindStopCursorAdapter(Context context, Cursor c) {
				super(context, c);
			}
			@Override
			public void bindView(View view, Context c, Cursor cursor) {
				((ImageView)view.findViewById(R.id.image1)).setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(c,cursor.getInt(1)));
				((TextView)view.findViewById(android.R.id.text1)).setText(
					cursor.getString(2) + " " + getString(R.string.fsr_towards,
							cursor.getString(6 - cursor.getInt(3)))
				);
				((TextView)view.findViewById(android.R.id.text2)).setText("HK$" + cursor.getDouble(7));
			}
			@Override
			public View newView(Context c, Cursor cursor, ViewGroup vg) {
				// The inflater is fetched once and reused for later rows.
				if (_li == null)
					_li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = _li.inflate(R.layout.routelistitem, null);
				bindView(v,c,cursor);
				return v;
			}
			@Override
			protected void finalize() throws Throwable {
				super.finalize();
				// Closes the cursor when the adapter is garbage-collected.
				this.getCursor().close();
			}
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// The query runs once the list view exists, since setListAdapter needs it.
			updateResult();
		}

		private void updateResult() {
			Activity a = getActivity();
			Cursor c;
			Bundle b = a.getIntent().getExtras();
			int index = b.getInt("index");
			String itemString = b.getString("itemstring");
			Log.i(LOGTAG, "[OC] index=" + index + " itemstring=" + itemString);
			// "%1" in the title string is replaced by the extra "itemstring".
			a.setTitle(getString(R.string.fsr_title).replace("%1", itemString));
			// Index -1 means a search by name and road: single quotes are doubled, so O'Neil
			// becomes 'O''Neil', and a missing extra becomes the text "null". Otherwise the "sg"
			// flag picks whether n1.s or s.n is compared.
			if (index == -1)
				c = a.getContentResolver().query(
						DatabaseProvider.Contract.getUri("r/s/0"),
						null,
						"n1.n='" + String.valueOf(b.getString("name")).replace("'", "''")
								+ "' AND n1.r='" + String.valueOf(b.getString("road")).replace("'", "''") + "'",
						new String[0], null);
			else
				c = a.getContentResolver().query(
						DatabaseProvider.Contract.getUri("r/s/" + index),
						null,
						b.getBoolean("sg", false) ? "n1.s=?" : "s.n=?",
						null, null);
			setListAdapter(new FindStopCursorAdapter(a, c));
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// Moving the adapter's cursor to the tapped position lets the columns below be read
			// for that row.
			Cursor c = ((FindStopCursorAdapter)l.getAdapter()).getCursor();
			c.moveToPosition(position);
			Activity a = getActivity();
			Intent i;
			int index = a.getIntent().getExtras().getInt("index");
			if (index == -1) {
				// Search by name & road: use ORIGIN STOP
				index = c.getInt(10);
			}
			i = new Intent(a, RouteSearch.class);
			i.putExtra("id",c.getInt(0));
			i.putExtra("bound",c.getInt(3));
			i.putExtra("src", index);
			// srctype is 3 when the intent has "sg" set and 2 otherwise; the destination and its
			// type are always 0.
			i.putExtra("srctype", a.getIntent().getBooleanExtra("sg", false) ? 3 : 2);
			i.putExtra("dst", 0);
			i.putExtra("dsttype", 0);
			startActivity(i);
		}
		
	}


}

/*
 * Shows a pickable list of saved entries for the calling screen and lets the user save that
 * screen's current entry into it. The first row is built from the "savetitle" and "savedata"
 * extras, and the remaining rows are read from a private file named after the "classname" extra.
 * Picking a stored row returns its title and data to the caller as "loadtitle" and "loaddata".
 * Picking the first row asks for a name and then rewrites the whole file with the new entry placed
 * first.
 */
package com.pelmetro.businfo.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.inappbilling.ResponseHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class HistoryActivity extends ListActivity {
	/**
	 * One list row. A timestamp of 0 marks the row that is waiting to be saved rather than a
	 * stored one.
	 */
	private class ListItem {
		private Context _context;
		
		public String title;
		public long timestamp;
		public String data;
		public ListItem(Context context, String title, String data, long timestamp) {
			this._context = context;
			this.title = title;
			this.data = data;
			this.timestamp = timestamp;
		}
		
		@Override
		public String toString() {
			if (title == null)
				return (_context.getString(R.string.ha_invalid));
			if (timestamp == 0)
				return (_context.getString(R.string.ha_save) + " " + title);
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTimeInMillis(timestamp);
			return (title + "\n" + cal.getTime().toLocaleString());
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.ha_title);
		
		ArrayList<ListItem> _list = new ArrayList<ListItem>();
    	final Bundle extras =  getIntent().getExtras();
    	
    	// Row 0 is always the entry offered for saving, so stored entries begin at position 1.
    	_list.add(new ListItem(this, extras.getString("savetitle"), extras.getString("savedata"), 0));
    	
		// A missing or unreadable file, as on first use, is caught below and leaves only row 0 in
		// the list.
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(getIntent().getExtras().getString("classname") + ".fav.dat"));
			// The file holds an int count followed by that many UTF strings.
			int size = in.readInt();
			while (size-- > 0) {
				// each entry is "title\ntimestamp\ndata"
				String[] a = in.readUTF().split("\n");
				_list.add(new ListItem(this, a[0], a[2], Long.parseLong(a[1])));
			}
			in.close();
		} catch (Exception e)
		{
			e.printStackTrace();		
		}
		ArrayAdapter<ListItem> a = new ArrayAdapter<ListItem>(this, 
				R.layout.listitem, android.R.id.text1, _list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// A null title means the caller had nothing to save, so row 0 is drawn disabled;
				// onListItemClick checks this same enabled state.
				if (position == 0 && getItem(0).title == null)
					v.setEnabled(false);
				else
					v.setEnabled(true);
				return (v);
			}
		};
		setListAdapter(a);
		Log.i("SKBI-HA", "classname=" + extras.getString("classname"));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final ListItem item = (ListItem)l.getItemAtPosition(position);
	    // v.isEnabled() reflects the state set in getView, so a disabled row 0 falls through both
	    // branches and nothing happens.
	    if (position == 0 && v.isEnabled()) {
	    	final EditText et = new EditText(this);
	    	et.setText(item.title);
	    	et.setPadding(10, 0, 10, 0);
	    	et.setSelectAllOnFocus(true);
	    	et.setSingleLine();
	    	new AlertDialog.Builder(this)
	    		.setTitle(R.string.ha_save_title)
	    		.setMessage(R.string.ha_save_msg)
	    		.setView(et)
	    		.setPositiveButton(R.string.ha_save, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String str = et.getText().toString().trim();
						// A blank or whitespace-only name writes nothing.
						if (str.length() > 0) {
					    	ArrayList<String> list = new ArrayList<String>();
					    	final SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
					    	// The new entry goes first, which keeps the file in newest-first
					    	// order.
					    	list.add(str + "\n" + System.currentTimeMillis() + "\n" + item.data);
					    	Log.i("SKBI-HA", "Write: " + item.data);
					    	int max = l.getCount();
					    	ResponseHandler.verifyKey(getBaseContext(), "SKBI");
					    	// count is the "historycount" preference (default "10") plus one for
					    	// the new entry, and the loop stops at whichever of count or the row
					    	// count comes first. For example, with the default and 15 rows shown
					    	// (row 0 plus 14 stored), i runs from 1 to 10. The file then gets 1
					    	// new entry plus 10 old ones, and the oldest 4 are dropped.
					    	int count = Integer.parseInt(sp.getString("historycount", "10")) + 1;
					    	for (int i = 1; i < count && i < max; i++) {
					    		ListItem oitem = (ListItem)l.getItemAtPosition(i);
					    		list.add(oitem.title + "\n" + oitem.timestamp + "\n" + oitem.data);
					    	}
							try {
								// MODE_PRIVATE overwrites the file, so it ends up holding exactly
								// the entries in list.
								ObjectOutputStream out = new ObjectOutputStream(openFileOutput(getIntent().getExtras().getString("classname") + ".fav.dat", 
										MODE_PRIVATE));
								out.writeInt(list.size());
								for (String s : list) {
									out.writeUTF(s);
								}
								out.close();
								Toast.makeText(HistoryActivity.this, getString(R.string.ha_saved), Toast.LENGTH_SHORT).show();
								// The screen closes only after a successful write; on an
								// IOException it stays open.
								finish();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
	    		})
	    		.setNegativeButton(android.R.string.cancel, null)
	    		.show();
	    	return ;
	    } else if (position > 0) {
	    	Intent i = new Intent();
	    	Log.i("SKBI-HA", "Load: " + item.data);
	    	i.putExtra("loadtitle", item.title);
	    	i.putExtra("loaddata", item.data);
	    	setResult(RESULT_OK, i);
	    	finish();
	    }
    }
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// The action-bar home button simply closes the screen.
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		return true;
	}
}

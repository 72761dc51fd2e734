/*
 * Builds a stop search screen in code, with a text field above a list. Each edit trims the text
 * and, if any is left, sets a new adapter on a cursor from Utility.findStopsWithName, showing
 * columns "n" and "r" as two lines per row. Tapping a row moves that cursor to the row and opens
 * FindStopResult with index -1.
 */
package com.pelmetro.businfo.android;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.pelmetro.businfo.android.pro.R;

/**
 * Stop search: the stops whose name or road contains the typed text; a stop opens the routes
 * through it (FindStopResult in its name and road mode).
 */
public class StopSearchActivity extends BaseActivity implements TextWatcher {
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(ll);
		EditText criteria = new EditText(this);
		criteria.setId(R.id.edit2);
		criteria.setHint(R.string.ss_title);
		criteria.addTextChangedListener(this);
		ll.addView(criteria, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mList = new ListView(this);
		mList.setId(R.id.listview1);
		ll.addView(mList, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mList.setOnItemClickListener((parent, view, position, id) -> {
			// The tapped row's data is read from the adapter's cursor, so the list must hold a
			// CursorAdapter whenever a row can be tapped.
			Cursor c = ((CursorAdapter) parent.getAdapter()).getCursor();
			c.moveToPosition(position);
			Intent intent = new Intent(this, FindStopResult.class);
			intent.putExtra("index", -1);
			// Column 1 is passed both as the name and as the item string, and column 2 as the
			// road.
			intent.putExtra("name", c.getString(1));
			intent.putExtra("road", c.getString(2));
			intent.putExtra("itemstring", c.getString(1));
			startActivity(intent);
		});
		setTitle(R.string.ss_title);
	}

	public void afterTextChanged(Editable s) {
		// Because of the trim, a field holding only spaces, such as "  ", has length 0 and clears
		// the list instead of searching.
		String text = s.toString().trim();
		mList.setAdapter(text.length() == 0 ? null : new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
				Utility.findStopsWithName(this, text), new String[]{"n", "r"},
				new int[]{android.R.id.text1, android.R.id.text2}, 0));
	}

	/**
	 * Only afterTextChanged does any work; the other two TextWatcher methods are left empty.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

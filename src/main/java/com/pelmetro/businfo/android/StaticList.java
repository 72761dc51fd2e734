/*
 * A StaticList2 whose getAdapter result is cast to CursorAdapter, so its cursor can be read; any
 * other adapter fails that cast.
 */
package com.pelmetro.businfo.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CursorAdapter;

/**
 * A {@link StaticList2} of cursor rows.
 */
public class StaticList extends StaticList2 {
	public StaticList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public CursorAdapter getAdapter() {
		return (CursorAdapter) super.getAdapter();
	}
}

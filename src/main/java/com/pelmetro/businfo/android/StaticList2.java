package com.pelmetro.businfo.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that does not scroll by itself: it is as tall as all its rows, so every row is laid out
 * as a direct child (child index = row position) and the list can sit in a ScrollView.
 */
public class StaticList2 extends ListView {
	public StaticList2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}

/*
 * Shows a navigation list of feature screens inside an activity and opens the picked one in place
 * of the current screen. Titles and target classes sit in two arrays matched by position. An empty
 * title and a null class at index 5 form a separator, so both arrays must always change together.
 */
package com.pelmetro.businfo.android;

import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelmetro.businfo.android.pro.R;

public class MenuFragment extends ListFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = super.onCreateView(inflater, container, savedInstanceState);
	    v.setBackgroundColor(Color.LTGRAY);
	    return v;
 	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] items = new String[] {
			getString(R.string.rs_title),
			getString(R.string.a2b_title),
			getString(R.string.rl_title),
			getString(R.string.gps_title),
			getString(R.string.ss_title),
			"",
			"Settings"
		};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, items) {
			// an empty item is drawn as a short visual divider between groups of items
			  @Override
			  public int getItemViewType(int position) {
                  // Type 0 is the empty-string separator and type 1 is a normal row.
                  return getItem(position).length() == 0 ? 0 : 1;
			  }

			  @Override
			  public View getView(int position, View convertView, ViewGroup parent) {
			    View v = super.getView(position, convertView, parent);
			    if (getItemViewType(position) == 1) {
			    	v.setBackgroundColor(0x40000000);
			    } else {
			    	DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			    	ViewGroup.LayoutParams params = v.getLayoutParams();
			    	// Separators shrink to 10 dp, for example 20 px at density 2.0.
			    	params.height = (int) (10 * metrics.density);
			    	v.setLayoutParams(params);
			    }
			    return v;
			  } 
			  
			  @Override
			  public int getViewTypeCount() {
			    // Having two view types keeps the adapter from recycling a shrunk separator view
			    // for a normal row.
			    return 2;
			  }
			};
			setListAdapter(adapter);
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Class<?>[] item = new Class<?>[] {
			RouteSearch.class,
			A2b.class,
			RouteList.class,
			WhereAmI.class,
			StopSearchActivity.class,
			null,
			BusInfoPreferenceActivity.class
		};
		// Clicks on the separator and on the screen already showing are ignored. Otherwise the new
		// screen starts and the current activity finishes, so the two do not stack.
		if (item[position] != null && !item[position].equals(getActivity().getClass())) {
	        startActivity(new Intent(getActivity().getApplicationContext(), item[position]));
	        getActivity().finish();
    	}
	}
}

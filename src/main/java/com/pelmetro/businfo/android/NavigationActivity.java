/*
 * Shows the live progress of a trip run by NavigationService. onCreate binds to the service, and
 * once it connects the screen fills one or two stop lists from the service's items and registers a
 * listener. The service then drives the screen through that listener: it moves the highlight
 * between rows and lists, scrolls to the current stop, and updates the status and accuracy texts.
 * _itemIndex and _stopIndex remember the last highlighted row, so it can be repainted when the
 * highlight moves. finish detaches the listener, and onDestroy or a service disconnect releases
 * the binding.
 */
package com.pelmetro.businfo.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelmetro.businfo.android.pro.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends BaseActivity {
    private static String LOGTAG = "SKBI-NA";
    // Placeholder until the default text color of a list item is read
    private static int sDefaultColor = 0x12345678;
    
    /**
     * Null until onServiceConnected runs, and null again after finish, so callers check it first.
     */
    private NavigationService _ns;
    /**
     * The service calls this once it is registered in onServiceConnected; finish unregisters it.
     */
    private NavigationService.OnNavigationChangeListener _oncl = new NavigationService.OnNavigationChangeListener() {
        @Override
        public void onNavigationChange(int itemIndex, int stopIndex, boolean leave) {
            Log.i(LOGTAG, "oncl: iI=" + itemIndex + " sI=" + stopIndex);
            // An itemIndex of 0 selects list1; any other value selects list2.
            final StaticList2 sl = (StaticList2)findViewById(itemIndex == 0 ? R.id.list1 : R.id.list2);
            
            final StopsAdapter adapter = (StopsAdapter)sl.getAdapter();
            adapter.setHighlight(stopIndex, leave);
            // On the first call _itemIndex is -1, so there is no old row to repaint. For example,
            // going from (0,3) to (0,4) keeps list1's adapter and only redraws row 3 without the
            // highlight.
            if (_itemIndex != -1 && (_itemIndex != itemIndex || _stopIndex != stopIndex)) {
                final StaticList2 prev = (StaticList2)findViewById(_itemIndex == 0 ? R.id.list1 : R.id.list2);
                final StopsAdapter prevAdapter = (StopsAdapter)prev.getAdapter();
                // Moving to the other list, the old list's adapter drops its highlight.
                if (_itemIndex != itemIndex)
                    prevAdapter.setHighlight(-1, false);
                // Passing the existing child as convertView rebinds that row in place, so it
                // redraws without notifying the whole adapter.
                prevAdapter.getView(_stopIndex, prev.getChildAt(_stopIndex), prev);
            }
            _stopIndex = stopIndex;
            _itemIndex = itemIndex;
            // The new row is rebound the same way, and its top is then used as the scroll offset.
            final View v = adapter.getView(_stopIndex, sl.getChildAt(_stopIndex), sl);
            Log.i(LOGTAG, "ASSERT: v.top=" + v.getTop());
            ((ScrollView)findViewById(R.id.scroll1)).scrollTo(0, v.getTop());
        }
        @Override
        public void onStatusTextChange(String text) {
            ((TextView)findViewById(R.id.text5)).setText(text);
        }
        @Override
        public void invalidate() {
            // The guard stops finish from running again when the screen is already closing.
            if (!isFinishing()) finish();
        }
        @Override
        public void reportAccuracy(float accuracy) {
            // The cutoff is 30 m. At 25 the warning is hidden; at 42.7 it shows "(42m)", because
            // the cast truncates.
            final boolean accurate = accuracy <= 30;
            findViewById(R.id.text6).setVisibility(accurate ? View.INVISIBLE : View.VISIBLE);
            ((TextView)findViewById(R.id.text6)).setText(getString(R.string.ns_inaccurate) + " (" + (int)accuracy + "m)");
        }
    };
    /**
     * Filled on the first connect only, so a reconnect keeps the same items.
     */
    private ArrayList<NavigationService.NavigationItem> _items = null;
    private ServiceConnection _sc = null;
    /**
     * -1 means no row has been highlighted yet.
     */
    private int _itemIndex = -1;
    private int _stopIndex = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getResources();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation);
        
        Log.i(LOGTAG, "Connect to service...");
        // With flags 0 the bind does not create the service, so a connection only arrives once the
        // service is already running; if binding fails outright, the screen closes.
        if(!bindService(new Intent(this, NavigationService.class), _sc = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(LOGTAG, "Service disconnected");
                // Released once: here or in onDestroy, whichever comes first.
                if (_sc != null)
                    unbindService(_sc);
                _sc = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(LOGTAG, "Service connected");
                _ns = ((NavigationService.NavigationServiceBinder)service).getService();
                if (_items == null) {
                    _items = _ns.getItems();
                }
                NavigationService.NavigationItem item;
                // The first item is always shown, so the service must supply at least one item.
                item = _items.get(0);
                ((ImageView)findViewById(R.id.icon1)).setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(NavigationActivity.this, item.db));
                ((TextView)findViewById(R.id.text1)).setText(item.route);
                ((TextView)findViewById(R.id.text2)).setText("HK$" + item.stops.get(0).ac);
                ((StaticList2)findViewById(R.id.list1)).setAdapter(new StopsAdapter(NavigationActivity.this, item.stops));
                // With one item the second panel is hidden; any items past the second are not
                // shown.
                if (_items.size() == 1) {
                    findViewById(R.id.layout3).setVisibility(View.GONE);
                } else {
                    item = _items.get(1);
                    findViewById(R.id.layout3).setVisibility(View.VISIBLE);
                    ((ImageView)findViewById(R.id.icon2)).setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(NavigationActivity.this, item.db));
                    ((TextView)findViewById(R.id.text3)).setText(item.route);
                    ((TextView)findViewById(R.id.text4)).setText("HK$" + item.stops.get(0).ac);
                    ((StaticList2)findViewById(R.id.list2)).setAdapter(new StopsAdapter(NavigationActivity.this, item.stops));
                }
                // The listener is registered last, so its callbacks always find both adapters
                // already set.
                _ns.setOnNavigationChangeListener(_oncl);
            }
        }, 0)) {
            Log.e(LOGTAG, "Unable to bind service");
            finish();
        }
        setTitle(R.string.na_title);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_cancel:
            // Before the service connects, or once finish has let it go, there is none to stop.
            if (_ns != null)
                _ns.stopSelf();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        if (_ns != null) {
            // Clearing the field first makes later cancel or finish calls skip the service.
            NavigationService service = _ns;
            _ns = null;
            service.setOnNavigationChangeListener(null);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The binding made in onCreate ends with the screen, unless a disconnect ended it already.
        if (_sc != null)
            unbindService(_sc);
        _sc = null;
        super.onDestroy();
    }

    public class StopsAdapter extends ArrayAdapter<NavigationService.NavigationItem.Stop> {
        private LayoutInflater _li = null;
        /**
         * Position of the highlighted row, or -1 for none; _leave chooses how that row is marked.
         */
        private int _hl = -1;
        private boolean _leave = false;
        
        public StopsAdapter(Context context, List<NavigationService.NavigationItem.Stop> objects) {
            // The base adapter inflates routelistitem and fills text1; getView then replaces that
            // text.
            super(context, R.layout.routelistitem, android.R.id.text1, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View v = super.getView(position, convertView, parent);
            final NavigationService.NavigationItem.Stop stop = getItem(position);
            ((TextView)v.findViewById(android.R.id.text1)).setText(stop.st + " " + stop.ar + "\n" + stop.nm);
            // From Lollipop on, the drawable is loaded with the context theme; older versions use
            // the one-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((ImageView)v.findViewById(R.id.image1)).setImageDrawable((_hl == position && _leave) ? getContext().getResources().getDrawable(R.drawable.down, getContext().getTheme()) : null);
            } else {
                ((ImageView)v.findViewById(R.id.image1)).setImageDrawable((_hl == position && _leave) ? getContext().getResources().getDrawable(R.drawable.down) : null);
            }
            final TextView t = (TextView)v.findViewById(android.R.id.text1);
            // The default color is read once, from the first row bound, before any highlight color
            // is set on it.
            if (sDefaultColor == 0x12345678) sDefaultColor = t.getTextColors().getDefaultColor();
            // A highlighted row that is not a leave gets fixed text and background colors; a leave
            // row shows the arrow image instead, and every other row returns to the default color
            // and a transparent background.
            t.setTextColor((_hl == position && !_leave) ? 0xFFFFFFFF : sDefaultColor);
            ((ViewGroup)v.findViewById(R.id.image1).getParent()).setBackgroundColor((_hl == position && !_leave) ? 0xFF004000 : 0x00000000);
            return v;
        }
        
        /**
         * Only stores the state; nothing is redrawn until getView runs for the affected rows.
         */
        public void setHighlight(int position, boolean leave) {
            _hl = position;
            _leave = leave;
        }
    }
}

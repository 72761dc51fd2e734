/*
 * Runs the bus-route lookup screen: a ViewPager of five tab fragments (route search and info,
 * timetable, stop lists for each direction, favourite stops) that all draw on one route row at a
 * time. Typing or speaking a route number in the info tab queries the content provider, and
 * choosing a result calls RouteSearch.setRoute. That method loads the row, fills the shared
 * currentRoute and currentRouteItem, and passes the same cursor to every fragment's setRoute in
 * pager order. Position readings from the fused location client are stored in lastLocation and
 * passed to the forward stop list. The activity also hosts a banner ad, release notes shown once
 * per version, notification channels, managed dialogs for stop fences and arrivals, and a
 * Handler-driven bottom bar that reports data updates.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.pelmetro.businfo.android.pro.BuildConfig;
import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.businfo.extra.ATF;
import com.pelmetro.businfo.extra.StopFence;
import com.pelmetro.donationhelper.DonationHelper;
import com.pelmetro.inappbilling.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's activity; as a Handler.Callback it turns the messages handled in handleMessage into
 * bottom-bar states.
 */
public class RouteSearch extends BaseActivity implements ViewPager.OnPageChangeListener, Handler.Callback {
    /**
     * Built in onCreate with this activity as its Callback, so every message sent to it ends up in
     * handleMessage.
     */
    private Handler handler;
    private Menu mMenu;
    private TextWatcher mTextWatcher;
    /**
     * Provider id of the route on show, or 0 when none is; setRoute resets it to 0 when the lookup
     * finds no row, and the history button and location callback test it against 0.
     */
    public int currentRoute = 0;
    /**
     * Shared, mutable record of the shown route: setRoute writes route, db and rid, getRouteInfo
     * writes the four end stops, and favourites use "db.route" built from it.
     */
    public Utility.RouteItem currentRouteItem = new Utility.RouteItem(0, null);
    private AdView adView = null;
    /**
     * Latest position from the fused location client; cleared to null when a fresh nearby search
     * starts, and handed to Details.bindDetails when stop lists are built.
     */
    Location lastLocation = null;

    /**
     * Passes a throwaway RouteItem, so the end stops it records are discarded and only the summary
     * text is returned.
     */
    public static String getRouteInfo(Activity activity, Cursor c) {
        return getRouteInfo(activity, c, new Utility.RouteItem(0, null));
    }

    /**
     * Builds the multi-line route summary from the cursor's current row. The first line describes
     * the directions and the rest list fares, travel time and length.
     */
    public static String getRouteInfo(Activity activity, Cursor c, Utility.RouteItem currentRouteItem) {
        StringBuffer sb = new StringBuffer();
        String src1, dst1, src2, dst2;
        // Cursor columns used here: 2/3 are the first direction's ends, 4 and 5 are the normal and
        // air-conditioned fares, 6 is minutes, 7 is length, and 8/9 are the second direction's
        // ends. The ends are also copied into currentRouteItem.
        currentRouteItem.src1 = src1 = c.getString(2);
        currentRouteItem.dst1 = dst1 = c.getString(3);
        currentRouteItem.src2 = src2 = c.getString(8);
        currentRouteItem.dst2 = dst2 = c.getString(9);
        // Branch order matters. A,B,A,B gives a single-direction line "A→B"; A,B,B,A gives "A↔B"
        // with no label; A,B,A,A gives circular "A↺B"; any other mix prints the go and back lines
        // separately.
        if (src1.equals(src2) && dst1.equals(dst2)) {
            sb.append(activity.getString(R.string.main_single) + src1 + "→" + dst1);
        } else if (src1.equals(dst2) && dst1.equals(src2)) {
            sb.append(src1 + "↔" + dst1);
        } else if (src1.equals(src2) && src1.equals(dst2)) {
            sb.append(activity.getString(R.string.main_circular) + src1 + "↺" + dst1);
        } else {
            sb.append(activity.getString(R.string.main_go) + src1 + "→" + dst1 + "\n"); // 去
            sb.append(activity.getString(R.string.main_back) + src2 + "→" + dst2); // 回
        }
        sb.append("\n\n");
        // A zero normal fare is derived from the air-conditioned fare as half of it, rounded to
        // one decimal place.
        double normalFare = c.getDouble(4);
        if (normalFare == 0) {
            // Worked example: an AC fare of 9.3 gives (9.35 * 10) / 2 = 46.75, which rounds to 47
            // and becomes 4.7. An AC fare of 0 gives 0.0.
            normalFare = Math.round((c.getDouble(5) + 0.05) * 10.0 / 2.0) / 10.0;
        }
        float ac = c.getFloat(5);
        // The fare line appears only when the AC fare is above zero, with the normal fare in
        // parentheses. A route with only a normal fare prints no fare line.
        if (ac > 0) sb.append(activity.getString(R.string.main_ac) + ac + "(" + Double.toString(normalFare) + ")\n");
        int time = c.getInt(6);
        if (time > 0) sb.append(activity.getString(R.string.main_time) + time + activity.getString(R.string.main_min) + "\n"); // 行車時間
        int len = c.getInt(7);
        // The integer length is printed through Float.toString, so 12 shows as "12.0".
        if (len > 0) sb.append(activity.getString(R.string.main_length) + Float.toString(len) + activity.getString(R.string.main_km) + "\n"); // 路程長度
        return sb.toString();
    }

    /**
     * Process-wide logo cache for the activity level, indexed by the db number. Valid db values
     * are 0 to 9 because the array has ten slots. It is a different cache from the one in
     * InfoFragment.RouteItemAdapter.
     */
    public static class RouteItemAdapter {
        private static Drawable _logos[] = new Drawable[10];

        /**
         * Loads asset "db<n>.png" on the first request and caches it. A missing asset falls back
         * to the dot drawable, which is cached as well. With a null context and an empty slot it
         * returns null.
         */
        public static Drawable getLogo(Context context, int db) {
            if (_logos[db] == null && context != null) {
                final String logoname = "db" + db + ".png";
                try {
                    _logos[db] = Drawable.createFromStream(context.getAssets().open(logoname), logoname);
                } catch (IOException e) {
                    Log.e(RouteItemAdapter.class.getSimpleName(), "::bindView()", e);
                    _logos[db] = context.getResources().getDrawable(R.drawable.dot);
                }
            }
            return _logos[db];
        }

        /**
         * Returns only what is already cached, so it yields null until the context overload has
         * loaded that db.
         */
        public static Drawable getLogo(int db) {
            return _logos[db];
        }
    }

    /**
     * Base of every tab. It builds its view once through onCreateViewReal and keeps it in
     * rootView, so setRoute can fill views before the pager ever shows the fragment, and later
     * onCreateView calls hand back the same, already-filled view.
     */
    public static abstract class BaseFragment extends Fragment {
        protected Activity activity;
        protected ViewGroup rootView;
        /**
         * True from the moment a cached view is handed back until onResume; afterTextChanged
         * ignores edits in this window.
         */
        private boolean resuming;
        /**
         * Static, so it is shared by all fragments: the location permission request in
         * buildGoogleApiClient is made at most once per process.
         */
        protected static boolean permissionAsked;
        protected String LOGTAG = this.getClass().getSimpleName();
        /**
         * Subclasses inflate here and assign rootView before calling findViewById, because
         * findViewById reads rootView and returns null until it is set.
         */
        public abstract View onCreateViewReal(LayoutInflater inflater);

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reusing the view keeps the route data bound earlier, including data bound by
            // setRoute before this fragment was first displayed.
            if (rootView != null) {
                resuming = true;
                return rootView;
            }
            rootView = (ViewGroup) onCreateViewReal(inflater);
            return rootView;
        }

        /**
         * Searches only this fragment's own view tree. Returns null before the view has been
         * built.
         */
        public View findViewById(int id) {
            return rootView == null ? null : rootView.findViewById(id);
        }

        @Override
        public void onResume() {
            super.onResume();
            Log.i(getClass().getSimpleName(), "onResume()");
            resuming = false;
        }

        protected boolean isResuming() {
            return resuming;
        }

        @Override
        public void onAttach(Activity activity) {
            Log.i(getClass().getSimpleName(), "onAttach(" + activity + ")");
            this.activity = activity;
            super.onAttach(activity);
        }

        @Override
        public void onDetach() {
            Log.i(getClass().getSimpleName(), "onDetach()");
            super.onDetach();
        }

        @Override
        public void onDestroyView() {
            Log.i(getClass().getSimpleName(), "onDestroyView()");
            super.onDestroyView();
        }

        /**
         * Returns null until onAttach or setRoute has stored the host. The cast assumes the host
         * is a RouteSearch.
         */
        public RouteSearch getRouteSearchActivity() {
            return (RouteSearch)activity;
        }

        /**
         * Runs first in every subclass override. It stores the activity before inflating, because
         * InfoFragment's onCreateViewReal already calls getRouteSearchActivity. The cursor is not
         * read here.
         */
        public void setRoute(RouteSearch activity, Cursor c) {
            if (this.activity == null)
                this.activity = activity;
            if (rootView == null)
                rootView = (ViewGroup)onCreateViewReal(activity.getLayoutInflater());
        }

        public BusInfoNGApplication.TrackerWrapper getTracker() {
            return ((BusInfoNGApplication)getRouteSearchActivity().getApplication()).getDefaultTracker();
        }
    }

    /**
     * Search and info tab. A two-row on-screen keypad, enabled key by key through updatePrefix,
     * edits the route field. Each text change queries routes and lists the results, and choosing
     * one calls RouteSearch.setRoute, which returns here to fill the info panel and start a
     * location lookup.
     */
    public static class InfoFragment extends BaseFragment implements TextWatcher {
        /**
         * Favourite routes as "db.route" strings such as "0.1A". Stored '|'-joined under
         * "favorites", kept sorted when an entry is added, and reloaded in onResume.
         */
        ArrayList<String> favoriteList;
        FusedLocationProviderClient mFusedLocationProviderClient;
        /**
         * Header row above the results list. Adding it makes the list wrap its adapter in a
         * HeaderViewListAdapter.
         */
        TextView mListTypeTextView;

        @Override
        public View onCreateViewReal(LayoutInflater inflater) {
            rootView = (ViewGroup)inflater.inflate(R.layout.routesearch_info, null);
            // Initialize keyboard
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            // Shared listener for all keypad keys. A key whose first character is above 128, such
            // as the "←" that updatePrefix sets, acts as backspace: it deletes the selection or,
            // with no selection, the last character. Example: "12" with no selection becomes "1".
            // Any other key replaces the selection or is appended.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    EditText edit = (EditText) findViewById(R.id.edit2);
                    Button button = (Button) view;
                    CharSequence text = button.getText();
                    // Blank keys in the letter row have empty text and do nothing.
                    if (text.length() == 0) return;
                    if (text.charAt(0) > 128) {
                        if (edit.length() > 0) {
                            if (edit.getSelectionStart() == edit.getSelectionEnd()) {
                                edit.getEditableText().delete(edit.length() - 1, edit.length());
                            } else {
                                edit.getEditableText().delete(edit.getSelectionStart(), edit.getSelectionEnd());
                            }
                        }
                    } else {
                        if (!edit.hasSelection()) {
                            edit.append(button.getText());
                        } else {
                            edit.getEditableText().replace(edit.getSelectionStart(), edit.getSelectionEnd(), text);
                            // After a replacement the cursor moves to the end, so the next key
                            // appends.
                            edit.setSelection(edit.length());
                        }
                    }
                }
            };
            // Builds two rows of ten buttons with ids 1 to 10 in each row. The ids repeat across
            // rows, so lookups must go through the row layout, as updatePrefix does.
            for (int j = 0; j < 2; j++) {
                LinearLayout linearLayout = (LinearLayout) findViewById(j == 0 ? R.id.kbLayout1 : R.id.kbLayout2);
                int i;

                for (i = 1; i <= 10; i++) {
                    Button button = new Button(getRouteSearchActivity());
                    button.setBackgroundResource(R.drawable.actionbar_compat_item2);
                    button.setPadding(-10, 0, -10, 0);
                    // The digit row reads 1 to 9 and then 0 (i % 10 for i = 10). updatePrefix
                    // later relabels the letter row.
                    button.setText(Integer.toString(i % 10));
                    button.setTextSize(24);
                    // Keys take no focus, so tapping one leaves focus and selection on the route
                    // field.
                    button.setFocusable(false);
                    button.setId(i);
                    button.setOnClickListener(onClickListener);
                    linearLayout.addView(button, layoutParams);
                }
            }
            final EditText et = (EditText) findViewById(R.id.edit2);
            et.addTextChangedListener(this);
            // Tapping the field selects everything, so the next key replaces the whole number.
            // Because the field now has a selection, updatePrefix queries with an empty prefix and
            // offers first characters.
            et.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    et.selectAll();
                    updatePrefix(getRouteSearchActivity());
                }
            });
            ListView listView = (ListView) findViewById(R.id.listview2);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Unwraps the HeaderViewListAdapter that addHeaderView put around the results
                    // adapter. Column 0 is the route id.
                    Cursor cursor = ((RouteItemAdapter) ((HeaderViewListAdapter) adapterView.getAdapter()).getWrappedAdapter()).getCursor();
                    if (cursor.getPosition() >= 0) {
                        int i = cursor.getInt(0);
                        // A negative id means the row is resolved through "r/id/<db>/<route>",
                        // using columns 1 and 2. If no row is found, i stays negative and nothing
                        // is selected.
                        if (i < 0) {
                            Cursor c = getRouteSearchActivity().getContentResolver().query(DatabaseProvider.Contract.getUri("r/id/" + cursor.getInt(1) + "/" + cursor.getString(2)), null, null, null, null);
                            if (c.moveToFirst()) {
                                i = c.getInt(0);
                            }
                            c.close();
                        }
                        if (i >= 0) {
                            getRouteSearchActivity().setRoute(i);
                        }
                    }
                }
            });
            // Added before any adapter is set, which is why the click listener above must unwrap
            // the header adapter.
            listView.addHeaderView(mListTypeTextView = new TextView(getRouteSearchActivity()));
            mListTypeTextView.setBackgroundColor(0xffdddddd);
            mListTypeTextView.setTextColor(0xff222222);
            // History button: sends the current route's title and its serialized RouteItem so they
            // can be saved. The result comes back under request 1 and onActivityResult forwards it
            // to the activity.
            findViewById(R.id.button01).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getRouteSearchActivity(), HistoryActivity.class);
                    intent.putExtra("classname", RouteSearch.class.getName());
                    RouteSearch activity = getRouteSearchActivity();
                    // With no route shown, nothing is offered for saving and the screen only lists
                    // history.
                    if (activity.currentRoute != 0) {
                        intent.putExtra("savetitle", activity.currentRouteItem.route);
                        intent.putExtra("savedata", activity.currentRouteItem.toString());
                    }
                    startActivityForResult(intent, 1);
                }
            });
            findViewById(R.id.button02).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    et.setText("");
                }
            });
            // Toggles the current route as a favourite, reading its present state from the label
            // text. It writes the list back with commit, so the preference is stored before the
            // click returns.
            findViewById(R.id.favorite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView favoriteTextView = (TextView)findViewById(R.id.favorite);
                    boolean selected = favoriteTextView.getText().equals(getString(R.string.favorite_yes));
                    Utility.RouteItem currentRouteItem = getRouteSearchActivity().currentRouteItem;
                    String value = currentRouteItem.db + "." + currentRouteItem.route;
                    if (selected) {
                        favoriteList.remove(value);
                        favoriteTextView.setText(R.string.favorite_no);
                    } else {
                        if (!favoriteList.contains(value)) {
                            favoriteList.add(value);
                        }
                        Collections.sort(favoriteList);
                        favoriteTextView.setText(R.string.favorite_yes);
                    }
                    getRouteSearchActivity().getSharedPreferences("favorites", MODE_PRIVATE).edit()
                            .putString("favorites", TextUtils.join("|", favoriteList)).commit();
                }
            });
            Log.i(LOGTAG, "ASSERT: res.c.locale=" + getRouteSearchActivity().getResources().getConfiguration().locale.getDisplayLanguage());
            updatePrefix(getRouteSearchActivity());
            String favorites = getRouteSearchActivity().getSharedPreferences("favorites", MODE_PRIVATE).getString("favorites", "");
            // An empty stored string gives an empty list rather than one blank entry. The '|' is
            // escaped because split takes a regex.
            favoriteList = favorites.length() > 0 ? new ArrayList<String>(Arrays.asList(favorites.split("\\|"))) : new ArrayList<String>();
            final SharedPreferences preferences = getRouteSearchActivity().getSharedPreferences("BusInfoNG", MODE_PRIVATE);
            // This already runs on the UI thread, so runOnUiThread executes the block at once.
            // Launch extras are therefore applied while the view is still being built.
            getRouteSearchActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = getRouteSearchActivity().getIntent().getExtras();
                    // An "id" extra opens that route directly. A "bound" extra also selects tab
                    // bound+1, so 1 opens the forward stop list (tab 2) and 2 the backward one
                    // (tab 3), and the keypad is hidden.
                    if (bundle != null && bundle.containsKey("id")) {
                        getRouteSearchActivity().setRoute(bundle.getInt("id"));
                        if (bundle.containsKey("bound")) {
                            ((TabLayout) getRouteSearchActivity().findViewById(R.id.sliding_tabs)).getTabAt(bundle.getInt("bound") + 1).select();
                            findViewById(R.id.kbLayout1).setVisibility(View.GONE);
                            findViewById(R.id.kbLayout2).setVisibility(View.GONE);
                        }
                    } else if (bundle != null && bundle.containsKey("loaddata")) {
                        // A "loaddata" extra is handled exactly like a result from the history
                        // screen.
                        onActivityResult(1, Activity.RESULT_OK, new Intent().putExtras(bundle));
                    }
                }
            });
            // With the "osk" preference (default true), the system keyboard is hidden and
            // TYPE_NULL input makes the on-screen keypad the only editor.
            if (preferences.getBoolean("osk", true)) {
                ((InputMethodManager) getRouteSearchActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et.getWindowToken(), 0);
                et.setInputType(InputType.TYPE_NULL);
            }
            // Floating button: asks for a location reading whose result will be passed to the
            // forward stop list (mPostMatch).
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getRouteSearchActivity().currentRouteItem != null) {
                        mPostMatch = true;
                        mUpdateLocation = true;
                        buildGoogleApiClient();
                    }
                }
            };
            // Speech input is offered only if some activity handles RECOGNIZE_SPEECH. It asks for
            // one free-form result, which returns under request 2.
            List<ResolveInfo> resolveInfos = getRouteSearchActivity().getPackageManager().queryIntentActivities(new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0);
            View view = findViewById(R.id.as_speech);
            if (resolveInfos.size() != 0) {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                        intent.putExtra("calling_package", getClass().getPackage().getName());
                        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                        intent.putExtra("android.speech.extra.MAX_RESULTS", 1);
                        InfoFragment.this.startActivityForResult(intent, 2);
                    }
                });
            } else {
                view.setVisibility(View.GONE);
            }
            ((SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefresh)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh clears the stored position and all three location flags,
                    // then starts a new location lookup.
                    getRouteSearchActivity().lastLocation = null;
                    mPostMatch = false;
                    mUpdateLocation = false;
                    mLocationRefreshed = false;
                    buildGoogleApiClient();
                }
            });
            // Only the location button is wired here; the favourite-stop button is hidden on this
            // tab.
            rootView.findViewById(R.id.floatingActionButton1).setOnClickListener(listener);
            rootView.findViewById(R.id.favoriteFloagingActionButton).setVisibility(View.GONE);
            return rootView;
        }

        /**
         * Runs a search on each edit: it uppercases the text, so "1a" queries "r/r/1A", and
         * replaces the result list. An empty field instead clears lastLocation and starts a
         * location lookup. The keypad is recomputed in both cases.
         */
        public void afterTextChanged(Editable editable) {
            Log.i(LOGTAG, "ASSERT: afterTextChanged: " + editable);
            // Edits fired while a cached view is reattached are ignored, which avoids re-running
            // the search and the auto-selection.
            if (isResuming()) return;
            String text = editable.toString().toUpperCase();
            if (text.length() > 0) {
                // Results replace the route info panel until a route is chosen, and setRoute shows
                // the panel again.
                findViewById(R.id.linear1).setVisibility(View.GONE);
                ListView listView = (ListView) findViewById(R.id.listview2);
                findViewById(R.id.swipeRefresh).setVisibility(View.VISIBLE);
                Cursor cursor = getRouteSearchActivity().getContentResolver().query(DatabaseProvider.Contract.getUri("r/r/" + text), null, null, null, null);
                listView.setAdapter(new RouteItemAdapter(getRouteSearchActivity(), cursor));
                mListTypeTextView.setText(R.string.main_resultsearch);
                // A single match is opened at once. setRoute writes the route name back with this
                // watcher removed, so there is no loop.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    getRouteSearchActivity().setRoute(cursor.getInt(0));
                } else {
                    EditText edit = (EditText) findViewById(R.id.edit2);
                    // With several matches, a leftover selection collapses to its end so the next
                    // key appends rather than replaces.
                    if (edit.getSelectionStart() != edit.getSelectionEnd()) {
                        edit.setSelection(edit.getSelectionEnd(), edit.getSelectionEnd());
                    }
                }
            } else {
                getRouteSearchActivity().lastLocation = null;
                mPostMatch = false;
                mUpdateLocation = false;
                buildGoogleApiClient();
            }
            updatePrefix(getRouteSearchActivity());
        }

        /**
         * When set, the next non-network location reading is handed to the forward stop list and
         * the spinner is shown once.
         */
        boolean mPostMatch = false;
        /**
         * Whether postMatchRunnable should request the last location at all. It is cleared once a
         * reading arrives for a shown route.
         */
        boolean mUpdateLocation = false;
        /**
         * Ensures postMatchRunnable turns the refresh spinner on only once per match;
         * pull-to-refresh resets it.
         */
        boolean mLocationRefreshed = false;
        /**
         * Posted and removed on rootView by the location code below; it is built with this
         * fragment as its argument.
         */
        Runnable updateLocationRunnable = new LocationUpdateRunnable(this);
        Runnable postMatchRunnable = new Runnable() {
            @Override
            public void run() {
                // Shows the refresh spinner once while a position for the stop list is pending.
                if (mPostMatch && !mLocationRefreshed) {
                    mLocationRefreshed = true;
                    ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setRefreshing(true);
                }
                // Stops unless a location is wanted and fine-location permission is granted.
                if (!mUpdateLocation || ActivityCompat.checkSelfPermission(getRouteSearchActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
                // Without a client yet, retries through updateLocationRunnable after 500 ms.
                if (mFusedLocationProviderClient == null) {
                    rootView.postDelayed(updateLocationRunnable, 500);
                    return;
                }
                mFusedLocationProviderClient.getLastLocation()
                        .addOnSuccessListener(getRouteSearchActivity(), new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // The last known location can be null
                                if (location != null) {
                                    // A network-provider reading is coarse, so another update is
                                    // queued 5 s later. Any pending one is removed first so only
                                    // one stays queued.
                                    if ("network".equals(location.getProvider())) {
                                        rootView.removeCallbacks(updateLocationRunnable);
                                        rootView.postDelayed(updateLocationRunnable, 5000);
                                    }
                                    // The reading is kept even when no route is shown, so the next
                                    // stop list built gets it.
                                    getRouteSearchActivity().lastLocation = location;
                                    if (rootView != null && getRouteSearchActivity().currentRoute != 0) {
                                        if (mPostMatch) {
                                            // Only a non-network reading reaches the forward stop
                                            // list, at pager position 2, and ends the match.
                                            if (!"network".equals(location.getProvider())) {
                                                ((StationsFragment) ((ViewPager) getRouteSearchActivity().findViewById(R.id.viewpager)).getAdapter().instantiateItem(((ViewPager) getRouteSearchActivity().findViewById(R.id.viewpager)), 2)).setLocation(location);
                                                mPostMatch = false;
                                                mUpdateLocation = false;
                                            }
                                        }
                                        // Cleared for any reading on a shown route, but after a
                                        // network reading mPostMatch stays set, so a later GPS
                                        // reading can still be delivered.
                                        mUpdateLocation = false;
                                    }
                                }
                            }
                        });
            }
        };

        /**
         * Gets a location client and triggers an update. With no client and no permission, it asks
         * once per process (skipped when a rationale should be shown), yet updateLocationRunnable
         * still runs at once. With permission, it creates the client and runs the runnable. With
         * an existing client, it reposts the runnable, replacing any pending one.
         */
        protected synchronized void buildGoogleApiClient() {
            if (mFusedLocationProviderClient == null) {
                Activity context = getRouteSearchActivity();
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The request result comes back to onRequestPermissionsResult with request
                    // code 0.
                    if (!permissionAsked && !ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        permissionAsked = true;
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                    }
                    // The runnable runs synchronously here, so it is skipped when the fragment is
                    // detached.
                    if (!isDetached())
                        updateLocationRunnable.run();
                    return;
                }
                mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getRouteSearchActivity());
                if (!isDetached())
                    updateLocationRunnable.run();
            } else {
                // Removing first keeps only one update queued when this is called repeatedly.
                rootView.removeCallbacks(updateLocationRunnable);
                rootView.post(updateLocationRunnable);
            }
        }

        /**
         * Once permission is granted, retries buildGoogleApiClient, which can now create the
         * client.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            switch (requestCode) {
                case 0: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        buildGoogleApiClient();
                    }
                }
            }
        }

        /**
         * Recomputes the keypad from the provider's list of possible next characters for the
         * current text. Digits go to row one and other characters to row two, unavailable keys are
         * disabled, and a backspace is added when the letter row has room. With "osk" off, both
         * rows are hidden instead.
         */
        public void updatePrefix(Context context) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("BusInfoNG", MODE_PRIVATE);
            boolean osk = sharedPreferences.getBoolean("osk", true);
            if (osk) {
                EditText edit = (EditText) findViewById(R.id.edit2);
                String editable = edit.getText().toString();
                StringBuilder[] sbs = new StringBuilder[2];
                sbs[0] = new StringBuilder(10);
                sbs[1] = new StringBuilder(10);
                // With a selection the whole text is about to be replaced, so the next characters
                // are looked up for an empty prefix.
                if (edit.hasSelection()) editable = "";
                Cursor cursor = context.getContentResolver().query(DatabaseProvider.Contract.getUri("p/" + editable), null, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        String line = cursor.getString(0);
                        // Each row's first character is one possible next character; empty rows
                        // are skipped.
                        if (line.length() <= 0) continue;
                        int c = line.charAt(0);
                        // Spaces are dropped, and 'C' and 'D' are left out when the prefix is
                        // empty.
                        if (c != ' ' && (editable.length() > 0 || (c != 'C' && c != 'D'))) {
                            // Characters below 'A' (65), which include the digits, fill the digit
                            // row and the rest fill the letter row.
                            sbs[c < 65 ? 0 : 1].append((char) c);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                Log.i(LOGTAG, "sb[0]=" + sbs[0]);
                Log.i(LOGTAG, "sb[1]=" + sbs[1]);

                Button tempButton = null;
                // Enabled keys get the light-theme primary text colour and disabled keys the
                // dark-theme one.
                int registerColor = context.getResources().getColor(android.R.color.primary_text_light);
                int unregisterColor = context.getResources().getColor(android.R.color.primary_text_dark);
                for (int j = 0; j < 2; j++) {
                    LinearLayout linearLayout = (LinearLayout) findViewById(j == 0 ? R.id.kbLayout1 : R.id.kbLayout2);
                    final int length = sbs[j].length();
                    if (j == 0) {
                        int i;
                        for (i = 1; i <= 10; i++) {
                            tempButton = (Button) linearLayout.findViewById(i);
                            // A digit key is enabled only if that digit is a possible next
                            // character.
                            if (sbs[j].indexOf(Integer.toString(i % 10)) == -1) {
                                tempButton.setTextColor(unregisterColor);
                                tempButton.setEnabled(false);
                            } else {
                                tempButton.setTextColor(registerColor);
                                tempButton.setEnabled(true);
                            }
                            if (i == 10) {
                                // When some digit is unavailable and more than ten letters fit,
                                // the eleventh letter takes over the 0 key. Example: twelve
                                // letters show their first ten in row two and the eleventh on the
                                // 0 key; the twelfth gets no key.
                                if (sbs[0].length() < 10 && sbs[1].length() > 10) {
                                    tempButton.setTextColor(registerColor);
                                    tempButton.setEnabled(true);
                                    tempButton.setText(sbs[1].substring(10, 11));
                                    sbs[0].append(tempButton.getText());
                                } else {
                                    tempButton.setText("0");
                                }
                            }
                        }
                    } else {
                        int i;
                        // Letter keys 1 to 10 show letters 0 to 9 in query order. Slots past the
                        // number of letters are blanked and disabled.
                        for (i = 0; i < 10; i++) {
                            tempButton = (Button) linearLayout.findViewById(i + 1);
                            if (i >= length) {
                                tempButton.setText("");
                                tempButton.setEnabled(false);
                            } else {
                                tempButton.setText("" + sbs[j].charAt(i));
                                tempButton.setEnabled(true);
                            }
                        }
                    }
                }
                // tempButton ends as the last key of row two. If it is blank, it becomes "←",
                // which the key listener treats as backspace, so a backspace exists only when
                // fewer than ten letters are offered.
                if (tempButton.getText().length() == 0) {
                    tempButton.setText("←");
                    tempButton.setEnabled(true);
                }
            } else {
                findViewById(R.id.kbLayout1).setVisibility(View.GONE);
                findViewById(R.id.kbLayout2).setVisibility(View.GONE);
            }
        }

        /**
         * Fills the info panel from the route row: the number goes into the field without
         * re-triggering a search, and the panel gets the summary, logo, label and favourite state.
         * It then starts a location lookup whose result goes to the stop list.
         */
        @Override
        public void setRoute(RouteSearch activity, Cursor cursor) {
            super.setRoute(activity, cursor);
            // Sends an analytics event labelled "db/route".
            getTracker().send(new HitBuilders.EventBuilder().setCategory("info").setAction("setRoute").setLabel(activity.currentRouteItem.db + "/" + activity.currentRouteItem.route).build());
            findViewById(R.id.linear1).setVisibility(View.VISIBLE);
            ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setRefreshing(false);
            findViewById(R.id.swipeRefresh).setVisibility(View.GONE);
            EditText edit = (EditText) findViewById(R.id.edit2);
            // The watcher is removed while the route name is written, so afterTextChanged does not
            // search again. selectAll means the next key replaces the whole name.
            edit.removeTextChangedListener(this);
            String text1 = cursor.getString(1);
            edit.setText(text1);
            edit.selectAll();
            edit.addTextChangedListener(this);
            ((TextView) findViewById(R.id.label2)).setText(getRouteInfo(activity, cursor, activity.currentRouteItem));
            ((ImageView) findViewById(R.id.image1)).setImageDrawable(RouteItemAdapter.getLogo(activity, activity.currentRouteItem.db));
            // Names shorter than five characters are shown as they are. Longer ones show the first
            // four characters trimmed, plus Utility.getPrefix of the fifth character, so "1A  K"
            // shows "1A" followed by getPrefix(db, 'K').
            if (text1.length() < 5) {
                ((TextView) findViewById(R.id.label3)).setText(text1);
            } else {
                ((TextView) findViewById(R.id.label3)).setText(text1.substring(0, 4).trim() + " " + Utility.getPrefix(activity, activity.currentRouteItem.db, text1.charAt(4)));
            }
            // With the on-screen keypad off, the system keyboard is hidden using both flags.
            if (!activity.getSharedPreferences("BusInfoNG", MODE_PRIVATE).getBoolean("osk", true)) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            updatePrefix(activity);
            Utility.RouteItem currentRouteItem = activity.currentRouteItem;
            String value = currentRouteItem.db + "." + currentRouteItem.route;
            ((TextView)findViewById(R.id.favorite)).setText(favoriteList.contains(value) ? R.string.favorite_yes : R.string.favorite_no);
            // Any queued update is dropped; mPostMatch makes the next GPS reading go to the stop
            // list for this route.
            rootView.removeCallbacks(updateLocationRunnable);
            mPostMatch = true;
            mUpdateLocation = false;
            buildGoogleApiClient();
        }

        /**
         * Called by StationsFragment when the activity was launched with "src" extras.
         */
        public void disableQueryLayout() {
            findViewById(R.id.querylayout).setVisibility(View.GONE);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Turns a spoken route number into typed form. Spaces and "號" are removed, the Chinese
         * numerals become digits, and several characters become 'C', in array order. Example: "十五"
         * becomes "15". The uppercased result is set as text, which starts a search through
         * afterTextChanged.
         */
        public void fixSpeech(String str) {
            String[] replacements = new String[] {
                    " ", "",
                    "號", "",
                    "一", "1",
                    "二", "2",
                    "三", "3",
                    "四", "4",
                    "五", "5",
                    "六", "6",
                    "七", "7",
                    "八", "8",
                    "九", "9",
                    "十", "1",
                    "司", "C",
                    "師", "C",
                    "思", "C",
                    "屍", "C",
                    "斯", "C",
            };
            for (int i = 0; i < replacements.length; i += 2) {
                str = str.replace(replacements[i], replacements[i + 1]);
            }
            EditText edit = (EditText) findViewById(R.id.edit2);
            edit.setText(str.toUpperCase());
            getTracker().send(new HitBuilders.EventBuilder("info", "fixSpeech").setLabel(edit.getText().toString()).build());
        }

        /**
         * Request 2 is speech: no result is ignored, one is applied directly, and several are
         * offered in a picker dialog that applies the chosen one. Requests other than 1 and 2 go
         * to the base class.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                final ArrayList<String> arrayList = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                int size = arrayList.size();
                if (size == 0) return;
                else if (size == 1) fixSpeech(arrayList.get(0));
                else new AlertDialog.Builder(getRouteSearchActivity()).setAdapter(new ArrayAdapter<String>(getRouteSearchActivity(), android.R.layout.select_dialog_item, arrayList), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        fixSpeech(arrayList.get(i));
                    }
                }).show();
            } else if (requestCode == 1) {
                // The history screen's result (and a "loaddata" launch extra) is the activity's.
                getRouteSearchActivity().onActivityResult(requestCode, resultCode, intent);
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }

        /**
         * Stops queued location updates while paused; buildGoogleApiClient requeues them later.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (mFusedLocationProviderClient != null) {
                rootView.removeCallbacks(updateLocationRunnable);
            }
        }

        /**
         * Reloads favourites, which other screens may have changed. With no route and an empty
         * field, it starts a fresh location lookup.
         */
        @Override
        public void onResume() {
            super.onResume();
            String favorites = getRouteSearchActivity().getSharedPreferences("favorites", MODE_PRIVATE).getString("favorites", "");
            favoriteList = favorites.length() > 0 ? new ArrayList<String>(Arrays.asList(favorites.split("\\|"))) : new ArrayList<String>();
            EditText edit = (EditText) findViewById(R.id.edit2);
            if (getRouteSearchActivity().currentRoute == 0 && edit.getText().length() == 0) {
                getRouteSearchActivity().lastLocation = null;
                mPostMatch = false;
                mUpdateLocation = false;
                buildGoogleApiClient();
            }
        }

        /**
         * Binds search-result rows: column 0 is the id, 1 the db, 2 the route name, and an
         * optional column 3 is a favourite flag. It keeps its own logo cache, also limited to db
         * values 0 to 9.
         */
        public static class RouteItemAdapter extends CursorAdapter {
            private LayoutInflater _layoutInflater = null;
            private static Drawable _logos[] = new Drawable[10];
            private final static String LOGTAG = "SKBI-RIA";

            public RouteItemAdapter(Context context, Cursor c) {
                super(context, c);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                int db = cursor.getInt(1);
                ImageView imageView = (ImageView) view.findViewById(R.id.image1);
                imageView.setImageDrawable(getLogo(context, db));
                String title = cursor.getString(2);
                // Exactly five-character names are split as in InfoFragment.setRoute; every other
                // length is shown as it is.
                if (title.length() != 5) {
                    ((TextView) view.findViewById(android.R.id.text1)).setText(title);
                } else {
                    ((TextView) view.findViewById(android.R.id.text1)).setText(title.substring(0, 4).trim() + " " + Utility.getPrefix(context, cursor.getInt(1), title.charAt(4)));
                }
                view.findViewById(android.R.id.text2).setVisibility(View.GONE);
                // The favourite mark shows only when the cursor has exactly four columns and
                // column 3 is non-zero.
                view.findViewById(R.id.favorite).setVisibility(cursor.getColumnCount() == 4 && cursor.getInt(3) != 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // The inflater is fetched once and reused for later rows.
                if (_layoutInflater == null) {
                    _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                View newView = _layoutInflater.inflate(R.layout.routelistitem, null);
                bindView(newView, context, cursor);
                return newView;
            }

            public static Drawable getLogo(Context context, int db) {
                if (_logos[db] == null && context != null) {
                    final String logoname = "db" + db + ".png";
                    try {
                        _logos[db] = Drawable.createFromStream(context.getAssets().open(logoname), logoname);
                    } catch (IOException e) {
                        Log.e(LOGTAG, "::bindView()", e);
                        _logos[db] = context.getResources().getDrawable(R.drawable.dot);
                    }
                }
                return _logos[db];
            }

            public static Drawable getLogo(int db) { return _logos[db]; }

            /**
             * afterTextChanged replaces the adapter without closing the previous cursor; this
             * finalizer closes it when the adapter is collected.
             */
            @Override
            protected void finalize() throws Throwable {
                getCursor().close();
                super.finalize();
            }
        }
    }

    public static class ScheduleFragment extends BaseFragment {
        @Override
        public View onCreateViewReal(LayoutInflater inflater) {
            rootView = (ViewGroup)inflater.inflate(R.layout.routesearch_schedule, null);
            final WebView webView = (WebView)findViewById(R.id.webView);
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url.startsWith("http://")) {
                        ScheduleFragment.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        return true;
                    } else if (url.startsWith("report://")) {
                        new AlertDialog.Builder(getRouteSearchActivity()).setTitle(R.string.report_title).setMessage(R.string.report_message).setPositiveButton(R.string.report_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utility.RouteItem currentRouteItem = getRouteSearchActivity().currentRouteItem;
                                DonationHelper donation = new DonationHelper(getRouteSearchActivity(), "SKBS");
                                try {
                                    // Reads DonationHelper's private "mUserHash" field by
                                    // reflection. If the field is missing or not accessible, the
                                    // exception is only printed and no confirmation dialog
                                    // appears.
                                    Field userHash = donation.getClass().getDeclaredField("mUserHash");
                                    ((BusInfoNGApplication)getRouteSearchActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder("userreport", "schedule").setLabel(currentRouteItem.db + "/" + currentRouteItem.route + "/" + userHash.get(donation)).build());
                                    new AlertDialog.Builder(getRouteSearchActivity()).setTitle(R.string.report_title).setMessage(R.string.report_sent).setPositiveButton(android.R.string.ok, null).show();
                                } catch (NoSuchFieldException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                        return true;
                    }
                    return false;
                }
            });
            return rootView;
        }

        /**
         * Loads the route's timetable through Utility.getTimetable for this db and route.
         */
        @Override
        public void setRoute(RouteSearch activity, Cursor cursor) {
            super.setRoute(activity, cursor);
            final int db = activity.currentRouteItem.db;
            String route = cursor.getString(1);
            String timetable = Utility.getTimetable(activity, db, route);
            final WebView webView = (WebView)findViewById(R.id.webView);
            // A timetable starting with '<' is compact markup. Each single-character token expands
            // to an HTML table fragment, for example '?' to a new row and cell and '^' to the end
            // of a row. Anything else is shown as plain text.
            if (timetable.startsWith("<")) {
                // Pairs are token then expansion. No expansion contains a token that is replaced
                // later, so replacing in sequence never expands text twice.
                final String replacements[] = { "\\", " style=\"color: black; background:light", "_", "<table width=\"100%\" style=\"text-align:center; font-size:13px;\"><tr><th colspan=\"2\" style=\"font-size:16px\">", "?", "<tr><td>", "|", "</td><td rowspan=\"2\">", "'", "</td><td>", "^", "</td></tr>", "#", "</th><th>","@","</th></tr>", "!", "<td><div>" };
                for (int i = 0; i < replacements.length; i+=2)
                    timetable = timetable.replace(replacements[i], replacements[i+1]);
                // In night mode, gray cell backgrounds are lightened.
                int od = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (od == Configuration.UI_MODE_NIGHT_YES) {
                    timetable = timetable.replace(" bgcolor=\"gray\" ", " bgcolor=\"#eeeeee\" ");
                }
                // Wraps the table in a page whose viewport matches the device width. Only db 0
                // gets a source attribution line.
                String data = "<html><head>" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
                        "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /></head><body style=\"font-size: 13px; margin: 0\">" + timetable + (db == 0 ?
                        "<br /><br />班次及轉乘資料來源為<a href=\"http://hkbus.wikia.com\" target=\"_blank\">香港巴士大典</a> (CC-BY-SA)" :
                        "") +
                        "<!--<br /><br />班次或停站資料若有問題<a href=\"report://" + activity.currentRouteItem.db + "/" + activity.currentRouteItem.route + "\">可按這裡回報</a>。-->" +
                        "</body>" +
                        "</html>";
                // Text zoom follows the system font scale as a percentage, so 1.15 becomes 115.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    new Runnable(){
                        public void run()
                        {
                            ((WebView)findViewById(R.id.webView)).getSettings().setTextZoom((int) (getRouteSearchActivity().getResources().getConfiguration().fontScale*100));
                        }
                    }.run();
                }
                // Loaded with a fixed http base URL and UTF-8.
                webView.loadDataWithBaseURL("http://127.0.0.1", data, "text/html", "utf-8", null);
            } else {
                webView.loadDataWithBaseURL("http://127.0.0.1", timetable, "text/plain", "utf-8", null);
            }
            // Transparent, so the fragment's own background shows through.
            webView.setBackgroundColor(0x00000000);
        }
    }

    /**
     * Stop list for one direction of the route. The pager holds two instances, and only the one at
     * index 3 has backward set.
     */
    public static class StationsFragment extends BaseFragment {
        /**
         * false selects direction 1 and true direction 2, both in the provider query and in the
         * title.
         */
        private boolean backward;
        /**
         * True only when the last setRoute found stops for this direction.
         */
        private boolean enabled;

        @Override
        public View onCreateViewReal(LayoutInflater inflater) {
            rootView = (ViewGroup)inflater.inflate(R.layout.routesearch_stations, null);
            ((ListView) rootView.findViewById(R.id.list1)).setEmptyView(rootView.findViewById(R.id.emptyView));
            return rootView;
        }

        /**
         * Titles the list with this direction's ends and binds its stops. Example: route 42
         * backward queries "s/rb/42|2". A two-way A,B,B,A route reads "B→A" backward, and routes
         * with one direction or a loop show the same title in both tabs.
         */
        @Override
        public void setRoute(RouteSearch activity, Cursor cursor) {
            super.setRoute(activity, cursor);
            String src1 = cursor.getString(2);
            String dst1 = cursor.getString(3);
            String src2 = cursor.getString(8);
            String dst2 = cursor.getString(9);
            String text1;
            if (src1.equals(src2) && dst1.equals(dst2)) {
                text1 = src1 + "→" + dst1;
            } else if (src1.equals(dst2) && dst1.equals(src2)) {
                text1 = backward ? dst1 + "→" + src1 : src1 + "→" + dst1;
            } else if (src1.equals(src2) && src1.equals(dst2)) {
                text1 = src1 + "↺" + dst1;
            } else {
                text1 = backward ? src2 + "→" + dst2 : src1 + "→" + dst1;
            }
            Cursor c = activity.getContentResolver().query(DatabaseProvider.Contract.getUri("s/rb/" + activity.currentRoute + "|" + (this.backward ? 2 : 1)), null, null, null, null);
            ((ListView)findViewById(R.id.list1)).setAdapter(null);
            // No stops: the list stays empty (its empty view shows) and the cursor is closed here.
            // Otherwise the cursor goes to Details.bindDetails and is not closed here.
            if (!c.moveToFirst()) {
                Log.i(LOGTAG, "showStopDetails(): !c.moveToFirst()");
                enabled = false;
                c.close();
            } else {
                // Zero is the default for all four trip endpoints when no "src" extra was given.
                int srctype=0,dsttype=0;
                int src=0,dst=0;
                Bundle bundle = activity.getIntent().getExtras();
                if (bundle != null) {
                    // A "src" launch extra carries trip endpoints for bindDetails and hides the
                    // info tab's query area. The extras bundle is then cleared.
                    if (bundle.containsKey("src")) {
                        srctype = bundle.getInt("srctype", 0);
                        src = bundle.getInt("src", 0);
                        dsttype = bundle.getInt("dsttype", 0);
                        dst = bundle.getInt("dst", 0);
                        InfoFragment fragment = (InfoFragment)((PagerAdapter)((ViewPager)activity.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
                        fragment.disableQueryLayout();
                        activity.getIntent().getExtras().clear();
                    }
                }
                Details.bindDetails(activity, activity.currentRouteItem, activity.currentRoute, this.backward ? 2 : 1, c, (TextView)findViewById(R.id.text1), (ListView)findViewById(R.id.list1), srctype, dsttype, src, dst, getRouteSearchActivity().lastLocation);
                // The list scrolls back to the top for each new route.
                enabled = true;
                ((ListView)findViewById(R.id.list1)).smoothScrollToPosition(0);
            }
            ((TextView)findViewById(R.id.text1)).setText(text1);
        }

        public void setBackward(boolean backward) {
            this.backward = backward;
        }

        /**
         * Reports whether the last setRoute found stops.
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Null before the view exists. The cast assumes bindDetails installed a
         * Details.StopItemAdapter; before any stops are bound the adapter is null.
         */
        public Details.StopItemAdapter getAdapter() {
            ListView listView = (ListView) findViewById(R.id.list1);
            if (listView == null) return null;
            return (Details.StopItemAdapter) listView.getAdapter();
        }

        /**
         * Passes a position to the stop adapter; does nothing if no adapter is bound yet.
         */
        public void setLocation(Location location) {
            Details.StopItemAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.setLastLocation(location);
            }
        }

        private boolean autoshow;

        /**
         * Set once and used on the next onResume.
         */
        public void setAutoshow() {
            autoshow = true;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Consumes the flag, then after layout scrolls to the adapter's locationHighlight
            // stop, selects it and clicks it. A value of -1 means no stop is highlighted.
            if (autoshow) {
                autoshow = false;
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        int position = getAdapter().locationHighlight;
                        Log.i(LOGTAG, "onResume: locationHighlight=" + position);
                        if (position != -1) {
                            final ListView listView = (ListView) findViewById(R.id.list1);
                            listView.smoothScrollToPosition(position);
                            listView.setSelection(position);
                            // The click is posted again so it runs after the scroll and selection
                            // have been applied.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.performItemClick(null, position, 0);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Favourite-stop tab. refreshList rebuilds the list with a new adapter that fetches arrivals
     * for each stop, a row click opens managed dialog 8 with that row's arrivals, and a long press
     * offers deletion.
     */
    public static class FavoriteFragment extends BaseFragment {
        /**
         * Time of the last refreshList, shown as HH:mm in the arrivals dialog.
         */
        Date refreshDate;

        @Override
        public View onCreateViewReal(LayoutInflater inflater) {
            rootView = (ViewGroup)inflater.inflate(R.layout.favorite_stop_list, null);
            ((ListView) rootView.findViewById(R.id.fenceListView)).setOnItemClickListener(((adapterView, itemView, i, l) -> {
                // The row's text1 tag holds its arrivals array once its fetch has finished, and
                // null before that; a null array makes the dialog say no arrivals are available.
                Bundle arguments = new Bundle(1);
                arguments.putStringArray("s", (String[]) itemView.findViewById(android.R.id.text1).getTag());
                arguments.putSerializable("r", refreshDate);
                getRouteSearchActivity().showDialog(8, arguments);
            }));
            ((ListView) rootView.findViewById(R.id.fenceListView)).setOnCreateContextMenuListener(((contextMenu, view, contextMenuInfo) -> {
                contextMenu.add(R.string.fc_delete).setOnMenuItemClickListener(menuItem -> {
                    // The long-pressed row's tag is its favourite JSON; its "id" selects the entry
                    // to delete, and the list is rebuilt afterwards.
                    JSONObject jsonObject = (JSONObject) ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).targetView.getTag();
                    StopFence.deleteFavorite(getRouteSearchActivity(), jsonObject.optLong("id"));
                    refreshList();
                    return true;
                });
            }));
            ((ListView) rootView.findViewById(R.id.fenceListView)).setEmptyView(findViewById(R.id.listViewPlaceholderTextView));
            ((SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh)).setOnRefreshListener(() -> {
                refreshList();
            });
            return rootView;
        }

        /**
         * Rebuilds the list from StopFence.getFavorites using
         * FavoriteStopListActivity.FavoriteListAdapter, stamps the time shown above the list, and
         * records refreshDate for the dialog.
         */
        void refreshList() {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getRouteSearchActivity());
            java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getRouteSearchActivity());
            Date date = new Date();
            refreshDate = date;
            ((TextView) rootView.findViewById(R.id.updateTimeTextView)).setText(getString(R.string.fsl_updateTime, dateFormat.format(date), timeFormat.format(date)));
            ((ListView) rootView.findViewById(R.id.fenceListView)).setAdapter(new FavoriteStopListActivity.FavoriteListAdapter(getRouteSearchActivity(), StopFence.getFavorites(getRouteSearchActivity()), (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh)));
        }

        /**
         * Refreshes every time the fragment resumes, which restarts every arrival fetch.
         */
        @Override
        public void onResume() {
            super.onResume();
            refreshList();
        }

        /**
         * JSONArray-backed adapter in which each row fetches its arrivals with its own AsyncTask.
         * fetchQueue maps each item to its running task, so a recycled row cancels the fetch of
         * the item it used to show, and the refresh spinner turns off when the map empties.
         */
        public static class FavoriteListAdapter extends ArrayAdapter<JSONObject> {
            private JSONArray array;
            SwipeRefreshLayout swipeRefreshLayout;
            /**
             * Keyed by the item JSONObject itself. An item has at most one task, because adding a
             * task removes the old one.
             */
            private HashMap<JSONObject, AsyncTask<View, Void, String[]>> fetchQueue = new HashMap<>();

            public FavoriteListAdapter(Context context, JSONArray array, SwipeRefreshLayout swipeRefreshLayout) {
                super(context, R.layout.left_right_list_item, android.R.id.text1);
                this.swipeRefreshLayout = swipeRefreshLayout;
                // The spinner turns on only when there are rows, because with none no fetch would
                // ever turn it off.
                this.swipeRefreshLayout.setRefreshing(array.length() > 0);
                this.array = array;
            }

            @Override
            public int getCount() {
                return array.length();
            }

            @Override
            public JSONObject getItem(int index) {
                try {
                    return array.getJSONObject(index);
                } catch (JSONException e) {
                    // Turned into an unchecked exception because getItem cannot throw
                    // JSONException.
                    throw new ArrayIndexOutOfBoundsException();
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter inflates or reuses the row and fills text1 from getItem; the text
                // is overwritten below.
                View view = super.getView(position, convertView, parent);
                final JSONObject jsonObject = getItem(position);
                JSONObject tagObject = (JSONObject) view.getTag();
                // A recycled view still carries its previous item, so that item's fetch is
                // cancelled.
                if (tagObject != null) removeFromQueue(tagObject);
                view.setTag(jsonObject);
                // text2 shows "..." until this row's fetch completes. If "r" or "nm" is missing,
                // the catch below leaves the texts as they are.
                try {
                    ((TextView) view.findViewById(android.R.id.text1)).setText(jsonObject.getString("r") + " " + jsonObject.getString("nm"));
                    ((TextView) view.findViewById(android.R.id.text2)).setText("...");
                    view.findViewById(android.R.id.text2).setTag(null);
                } catch (JSONException e) {
                }
                addToQueue(view);
                return view;
            }

            public void removeFromQueue(JSONObject jsonObject) {
                AsyncTask asyncTask = fetchQueue.get(jsonObject);
                if (asyncTask != null) {
                    fetchQueue.remove(jsonObject);
                    asyncTask.cancel(true);
                }
            }

            /**
             * Starts the arrivals fetch for the item in the view's tag, first cancelling any fetch
             * already running for that item. setContext runs before execute because doInBackground
             * needs the context.
             */
            public void addToQueue(View view) {
                JSONObject jsonObject = (JSONObject) view.getTag();
                removeFromQueue(jsonObject);
                final AsyncTask<View, Void, String[]> asyncQuery = new AsyncTask<View, Void, String[]>() {

                    private View view;
                    private Context context;
                    private String[] result = null;

                    @Override
                    protected String[] doInBackground(View... views) {
                        view = views[0];
                        JSONObject tagObject = (JSONObject) view.getTag();
                        // Resolves the stop from the favourite's saved data. If no stop is found,
                        // an empty array is returned and the row shows "!".
                        Bundle bundle = StopFence.findStopWithBundle(context, StopFence.jsonToIntent(tagObject).getExtras());
                        if (bundle == null) {
                            return new String[0];
                        }
                        // The defaults -1 to -6 mark fields missing from the bundle with distinct
                        // values. The arrivals arrive later through the callback.
                        ATF.getInstance().fetchArrivals(context, Utility.getDbDate(context), tagObject.optInt("db", -1), bundle.getInt("trid", -2), null, bundle.getInt("b", -3), bundle.getInt("tst", -4), "", bundle.getDouble("tlat", -5), bundle.getDouble("tlng", -6), new ATF.ResultCallback() {
                            @Override
                            public void atfr(String[] arrivals) {
                                result = arrivals;
                                // A null callback result becomes an empty array so the wait below
                                // can end.
                                if (result == null) {
                                    result = new String[0];
                                }
                            }
                        });
                        // Polls every 100 ms until the callback sets result. cancel(true)
                        // interrupts the thread, which ends the wait, and a cancelled task does
                        // not get onPostExecute.
                        try {
                            while (result == null) {
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e) {
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(String[] results) {
                        // deliver the result to the view
                        view.findViewById(android.R.id.text1).setTag(results);
                        // No arrivals, or a first line starting with "* ", shows "!".
                        if (results.length == 0 || results[0].startsWith("* ")) {
                            ((TextView) view.findViewById(android.R.id.text2)).setText("!");
                        } else {
                            if (results[0].contains("(") && results[0].contains(")")) {
                                // Takes the text between the last '(' plus two characters and the
                                // last ')'. For "10:05 (~7)" that is "7", followed by the minutes
                                // label. Without both parentheses, text2 keeps "...".
                                String arrivalTime = results[0].substring(results[0].lastIndexOf('(') + 2, results[0].lastIndexOf(')'));
                                ((TextView) view.findViewById(android.R.id.text2)).setText(arrivalTime + " " + context.getString(R.string.fsl_min));
                            }
                        }
                        // Removes this task's own entry; when no fetches remain, the spinner
                        // stops.
                        JSONObject tagObject = (JSONObject) view.getTag();
                        removeFromQueue(tagObject);
                        if (fetchQueue.size() == 0) swipeRefreshLayout.setRefreshing(false);
                    }

                    // Returns the task so the context can be set in the same expression that
                    // creates it.
                    public AsyncTask<View, Void, String[]> setContext(Context context) {
                        this.context = context;
                        return this;
                    }
                }.setContext(view.getContext());
                fetchQueue.put(jsonObject, asyncQuery);
                asyncQuery.execute(view);
            }
        }
    }

    /**
     * Creates the five tabs at construction and always returns the same instances, so
     * RouteSearch.setRoute can reach each one before the pager creates its view.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        private Context context;
        /**
         * Index order is relied on elsewhere: 0 info, 1 timetable, 2 forward stops, 3 backward
         * stops, 4 favourites (getItem(0), instantiateItem(2), updateStationsLocation and
         * bound+1).
         */
        private BaseFragment[] fragments;

        public PagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.context = context;
            fragments = new BaseFragment[5];
            try {
                int i=0;
                // Instantiated by reflection in the index order above. Index 3 is then made the
                // backward list.
                for (Class clazz: new Class[] { InfoFragment.class, ScheduleFragment.class, StationsFragment.class, StationsFragment.class, FavoriteFragment.class })
                    fragments[i++] = (BaseFragment)clazz.newInstance();
                ((StationsFragment)fragments[3]).setBackward(true);
                // The info tab receives the launch extras as its arguments.
                fragments[0].setArguments(RouteSearch.this.getIntent().getExtras());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            }
        }
        @Override
        public Fragment getItem(int i) {
            return fragments[i];
        }

        @Override
        public int getCount() { return fragments.length; }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same index order as the fragments.
            int[] stringIds = new int[] { R.string.main_tab1, R.string.main_tab2, R.string.main_tab3, R.string.main_tab4, R.string.main_favorites};
            return context.getString(stringIds[position]);
        }
    }

    /**
     * Builds the pager and tabs, inserts the ad banner and requests an ad while it is visible,
     * shows release notes after a version change, creates notification channels, and schedules
     * stop fences when none are active.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences preferences = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
        onUserInteraction();
        setContentView(R.layout.routesearch);
        handler = new Handler(this);
        final ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
        pager.addOnPageChangeListener(this);
        // The adapter is set before setupWithViewPager so the tabs take their titles from it.
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager(), this));
        TabLayout tabLayout = (TabLayout)findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(pager);
        LinearLayout linearLayout = new LinearLayout(this);
        final String publisherId = getString(R.string.admob_publisher_id);
        // The ads SDK is initialized only when a publisher id is configured.
        if (publisherId.length() > 0)
            MobileAds.initialize(this, publisherId);
        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.admob_adunit_id));
        adView.setId(R.id.ad);
        final LinearLayout mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        linearLayout.addView(adView);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setId(R.id.ad_layout);
        final float scale = getResources().getDisplayMetrics().density;
        // The container is as wide as its parent and as tall as a banner in pixels: for example,
        // 50 dp at density 2.0 gives 100 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) ((AdSize.BANNER.getHeight()) * scale));
        // Inserted just before the last child of the main layout, so the ad sits above that child.
        mainLayout.addView(linearLayout, mainLayout.getChildCount() - 1, layoutParams);
        ResponseHandler.verifyKey(this, "SKBI");
        // The ad is requested only if adView is still visible after verifyKey; otherwise its
        // container is hidden.
        if (adView.getVisibility() != View.GONE) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
        AutoCheck.checkSettings2(this);
        setTitle(R.string.app_name);
        final int appVersion = BuildConfig.VERSION_CODE;
        // Release notes appear once for each new version code, and the stored "lastversion" is
        // updated afterwards.
        if (preferences.getInt("lastversion", 0) != appVersion) {
            // Show the release notes once per version
            WebView webView = new WebView(this);
            new AlertDialog.Builder(this).setTitle(R.string.main_rn_title).setView(webView).setPositiveButton(android.R.string.ok, null).show();
            float density = getResources().getDisplayMetrics().density;
            try {
                InputStream inputStream = getResources().openRawResource(R.raw.rn);
                // Reads the raw resource in one read sized by available().
                final byte[] b = new byte[inputStream.available()];
                inputStream.read(b);
                inputStream.close();
                // 10 dp of padding, converted to pixels.
                webView.setPadding((int) (10 * density), (int) (10 * density), (int) (10 * density), (int) (10 * density));
                webView.loadData(new String(b, "UTF-8"), "text/html; charset=utf-8", null);
                Log.i(LOGTAG, new String(b, "UTF-8"));
            } catch (IOException e) {
            }
            preferences.edit().putInt("lastversion", appVersion).commit();
        }
        createNotificationChannels(this);
        // Fences are scheduled only when none are active.
        if (StopFence.activeFences.size() == 0)
            StopFence.scheduleFences(this);
        else
            Log.i(LOGTAG, "Skipped scheduling fences due to active fences in effect");
    }

    /**
     * The notification channels of trip navigation (CHANNEL_NAV2) and stop alerts (CHANNEL_NAV3),
     * created by whichever screen or service needs them first.
     */
    public static void createNotificationChannels(final Context context) {
        // Channels exist from Android O. The old "CHANNEL_NAV" channel is deleted, the
        // low-importance CHANNEL_NAV2 is created with localized texts, and the high-importance
        // CHANNEL_NAV3 is created with fixed English texts.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            new Runnable() {
                public void run() {
                    NotificationChannel notificationChannel2 = new NotificationChannel("CHANNEL_NAV2", context.getResources().getString(R.string.main_nc_name), NotificationManager.IMPORTANCE_LOW);
                    notificationChannel2.setDescription(context.getResources().getString(R.string.main_nc_desc));
                    notificationChannel2.enableLights(true);
                    notificationChannel2.setLightColor(Color.BLUE);
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.deleteNotificationChannel("CHANNEL_NAV");
                    notificationManager.createNotificationChannel(notificationChannel2);
                    NotificationChannel notificationChannel3 = new NotificationChannel("CHANNEL_NAV3", "Departure Notification", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel3.setDescription("Next Departure Notification");
                    notificationChannel3.enableLights(true);
                    notificationChannel3.setLightColor(Color.BLUE);
                    notificationManager.createNotificationChannel(notificationChannel3);
                }
            }.run();
        }
    }

    /**
     * Loads route row id from the provider; column 0 is the db and column 1 the route name. It
     * fills the shared route fields before calling the fragments, because they read those fields.
     */
    public void setRoute(int id) {
        Cursor c = getContentResolver().query(DatabaseProvider.Contract.getUri("r/i/" + id), null, null, null, null);
        if (c.moveToFirst()) {
            currentRoute = id;
            currentRouteItem.route = c.getString(1);
            currentRouteItem.db = c.getInt(0);
            currentRouteItem.rid = id;
            // Every fragment gets the same cursor in pager order. The cursor is closed after the
            // loop, so no fragment may keep it.
            PagerAdapter pagerAdapter = (PagerAdapter)((ViewPager)findViewById(R.id.viewpager)).getAdapter();
            for (int j = 0; j < pagerAdapter.getCount(); j++) {
                ((BaseFragment)pagerAdapter.getItem(j)).setRoute(this, c);
            }
        } else {
            // If no row is found, currentRoute becomes 0 and currentRouteItem keeps its previous
            // values.
            currentRoute = 0;
        }
        c.close();
    }

    /**
     * Sends a position to both direction lists, at pager positions 2 and 3.
     */
    public void updateStationsLocation(Location location) {
        PagerAdapter pagerAdapter = (PagerAdapter)((ViewPager)findViewById(R.id.viewpager)).getAdapter();
        for (int i = 2; i < 4; i++) {
            ((StationsFragment) pagerAdapter.getItem(i)).setLocation(location);
        }
    }

    /**
     * Request 1 reads the "loaddata" text of the history screen as "db<TAB>route". For example, db
     * 0 and route 1A select the _id where d=0 and r=1A; an id of 0 means not found and nothing
     * happens. Request 3 shows the info tab and opens the returned id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int i;
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // "loaddata" must contain a tab, because val2[1] is read.
            String val = data.getExtras().getString("loaddata");
            String val2[] = val.split("\t");
            Cursor cursor = getContentResolver().query(DatabaseProvider.Contract.getUri("r"), new String[] { "_id" }, "d=? AND r=?", new String[] { val2[0], val2[1] }, null);
            i = 0;
            if (cursor.moveToFirst()) i = cursor.getInt(0);
            cursor.close();
            if (i != 0)
                setRoute(i);
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            ((TabLayout)findViewById(R.id.sliding_tabs)).getTabAt(0).select();
            setRoute(data.getIntExtra("id", 0));
        }
    }

    /**
     * Releases the banner ad before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Resumes the banner ad along with the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null)
            adView.resume();
    }

    /**
     * Pauses the banner ad before the activity pauses.
     */
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Back on another tab returns to the info tab. It leaves the activity only from the info tab,
     * or when the screen was opened for one route through the "id" extra.
     */
    @Override
    public void onBackPressed() {
        TabLayout tabLayout = (TabLayout)findViewById(R.id.sliding_tabs);
        TabLayout.Tab zeroTab = tabLayout.getTabAt(0);
        if (zeroTab.isSelected() || getIntent().hasExtra("id")) {
            super.onBackPressed();
        } else {
            zeroTab.select();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Reports each tab as a screen view named after its fragment class.
     */
    @Override
    public void onPageSelected(int position) {
        PagerAdapter pagerAdapter = (PagerAdapter)((ViewPager)findViewById(R.id.viewpager)).getAdapter();
        ((BusInfoNGApplication)getApplication()).getDefaultTracker().setScreenName(pagerAdapter.getItem(position).getClass().getSimpleName());
        ((BusInfoNGApplication)getApplication()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Legacy managed dialogs: 6 adds a stop fence, 7 shows a favourite stop, and 8 lists arrivals.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == 6) {
            return StopFence.getInstance().createAddDialog(RouteSearch.this);
        }
        if (id == 7) {
            return StopFence.getInstance().createFavoriteStopDialog(this);
        }
        if (id == 8) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.common_ok, null);
            // An empty message at creation makes sure the message area exists for onPrepareDialog
            // to fill.
            builder.setMessage("");
            return builder.create();
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * Fills dialogs 6 and 7 through StopFence. For dialog 8 it formats the arrivals passed in args
     * "s" and the refresh time passed in "r".
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == 6) {
            StopFence.getInstance().configureAddDialog((android.app.AlertDialog)dialog, RouteSearch.this, args);
        } else if (id == 7) {
            StopFence.getInstance().configureFavoriteStopDialog((android.app.AlertDialog)dialog, this, args);
        } else if (id == 8) {
            final String[] arrivals = args.getStringArray("s") == null ? null : args.getStringArray("s").clone(); // a copy: the row keeps its own
            Date refreshDate = (Date)args.getSerializable("r");
            AlertDialog alertDialog = (AlertDialog)dialog;
            // A missing or empty array shows the no-arrivals text.
            if (arrivals == null || arrivals.length == 0) {
                alertDialog.setMessage(getString(R.string.atf_no));
            } else {
                for (int i = 0; i < arrivals.length; i++) {
                    // Lines starting with "* " are kept as they are. Other lines keep the part
                    // before '|' and add the atf_e suffix when no second field exists or it equals
                    // "1": "10:05|1" becomes "10:05" plus the suffix, and "10:05|0" becomes
                    // "10:05".
                    if (!arrivals[i].startsWith("* ")) {
                        String arrival[] = arrivals[i].split("\\|");
                        arrivals[i] = arrival[0] + (arrival.length == 1 || arrival[1].equals("1") ? getString(R.string.atf_e) : "");
                    }
                }
                // The message shows the request time as HH:mm, a blank line, one arrival per line,
                // and the note.
                alertDialog.setMessage(getString(R.string.atf_request, new SimpleDateFormat("HH:mm")
                        .format(refreshDate)) + "\n\n" + TextUtils.join("\n", arrivals) + "\n\n" + getString(R.string.atf_note));
            }
        } else super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Drives the bottom bar from message.what: 1 announces an update with its date, 2 shows
     * download progress, 3 a failure, 4 a finished update with restart, and 5 a notice with an
     * optional link. Other values change nothing.
     */
    @Override
    public boolean handleMessage(Message message) {
        // Locale marker from resources; case 5 reads "title_en" when it starts with "en", and
        // "title_zh" otherwise.
        String lc = getString(R.string.lc);
        switch (message.what) {
            case 1:
                ((TextView) findViewById(R.id.bottom_bar_text)).setText(getString(R.string.main_bottom_update_text, message.getData().getString("date")));
                TextView linkView = (TextView) findViewById(R.id.bottom_bar_link1);
                linkView.setText(R.string.main_bottom_update);
                // The update link calls the stored listener with true, and the dismiss link below
                // calls it with false.
                linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AutoCheck.invokeStoredOnClickListener(true);
                    }
                });
                linkView.setMovementMethod(LinkMovementMethod.getInstance());
                linkView = (TextView) findViewById(R.id.bottom_bar_link2);
                linkView.setText(R.string.main_bottom_dismiss);
                linkView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // From Honeycomb on, the bar's height shrinks from 28 dp to 0 over 500 ms.
                        // Older versions slide it down over 1000 ms instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new Runnable() {
                                public void run() {
                                    AutoCheck.invokeStoredOnClickListener(false);
                                    int toHeight = (int) (getResources().getDisplayMetrics().density * 28);
                                    final LinearLayout layout = (LinearLayout) findViewById(R.id.bottom_bar);
                                    ValueAnimator animator = ValueAnimator.ofInt(toHeight, 0);
                                    animator.setDuration(500);
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                                            layoutParams.height = (Integer) animation.getAnimatedValue();
                                            layout.setLayoutParams(layoutParams);
                                            // The bar is hidden once its height reaches 0, so it
                                            // takes no space afterwards.
                                            if (((Integer)animation.getAnimatedValue()) == 0) layout.setVisibility(View.GONE);
                                        }
                                    });
                                    animator.start();
                                }
                            }.run();
                        } else {
                            final float toHeight = 28 * getResources().getDisplayMetrics().density;
                            Animation animation = new TranslateAnimation(0, 0, 0, toHeight);
                            animation.setDuration(1000);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) {

                                }

                                public void onAnimationRepeat(Animation animation) {

                                }

                                public void onAnimationEnd(Animation animation) {
                                    findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                                }
                            });
                            ((LinearLayout) findViewById(R.id.bottom_bar)).startAnimation(animation);
                        }
                    }
                });
                linkView.setMovementMethod(LinkMovementMethod.getInstance());
                // Shows the bar by growing its height from 0 to 28 dp over 500 ms, or on older
                // versions by sliding it up over 1000 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new Runnable() {
                        public void run() {
                            int toHeight = (int) (getResources().getDisplayMetrics().density * 28);
                            final LinearLayout layout = (LinearLayout) findViewById(R.id.bottom_bar);
                            layout.setVisibility(View.VISIBLE);
                            ValueAnimator animator = ValueAnimator.ofInt(0, toHeight);
                            animator.setDuration(500);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                                    layoutParams.height = (Integer) animation.getAnimatedValue();
                                    layout.setLayoutParams(layoutParams);
                                }
                            });
                            animator.start();
                        }
                    }.run();
                } else {
                    final float toHeight = 28 * getResources().getDisplayMetrics().density;
                    Animation animation = new TranslateAnimation(0, 0, toHeight, 0);
                    animation.setDuration(1000);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                        }

                        public void onAnimationRepeat(Animation animation) {

                        }

                        public void onAnimationEnd(Animation animation) {

                        }
                    });
                    ((LinearLayout) findViewById(R.id.bottom_bar)).startAnimation(animation);
                }
                // With the "autodownload" preference on, the update starts by itself. It is posted
                // so it runs after this message has been handled.
                if (getSharedPreferences("BusInfoNG", MODE_PRIVATE).getBoolean("autodownload", false)) {
                    linkView.post(new Runnable() {
                        @Override
                        public void run() {
                            AutoCheck.invokeStoredOnClickListener(true);
                        }
                    });
                }
                break;
            // arg1 is the download percentage.
            case 2:
                ((TextView) findViewById(R.id.bottom_bar_text)).setText(getString(R.string.ac_downloading) + " " + message.arg1 + "%");
                // At 0 % the first link becomes cancel and the dismiss link is hidden.
                if (message.arg1 == 0) {
                    TextView linkView2 = (TextView) findViewById(R.id.bottom_bar_link1);
                    linkView2.setText(R.string.main_bottom_cancel);
                    linkView2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AutoCheck.cancelAsyncTask();
                        }
                    });
                    ((TextView) findViewById(R.id.bottom_bar_link2)).setVisibility(View.GONE);
                }
                break;
            // Failure: the first link becomes a dismiss that collapses the bar with the same
            // animation as case 1.
            case 3:
                ((TextView) findViewById(R.id.bottom_bar_text)).setText(R.string.ac_failed);
                TextView linkView2 = (TextView) findViewById(R.id.bottom_bar_link1);
                linkView2.setText(R.string.main_bottom_dismiss);
                linkView2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new Runnable() {
                                public void run() {
                                    int toHeight = (int) (getResources().getDisplayMetrics().density * 28);
                                    final LinearLayout layout = (LinearLayout) findViewById(R.id.bottom_bar);
                                    ValueAnimator animator = ValueAnimator.ofInt(toHeight, 0);
                                    animator.setDuration(500);
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                                            layoutParams.height = (Integer) animation.getAnimatedValue();
                                            layout.setLayoutParams(layoutParams);
                                            if (((Integer)animation.getAnimatedValue()) == 0) layout.setVisibility(View.GONE);
                                        }
                                    });
                                    animator.start();
                                }
                            }.run();
                        } else {
                            final float toHeight = 28 * getResources().getDisplayMetrics().density;
                            Animation animation = new TranslateAnimation(0, 0, 0, toHeight);
                            animation.setDuration(1000);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) {

                                }

                                public void onAnimationRepeat(Animation animation) {

                                }

                                public void onAnimationEnd(Animation animation) {
                                    findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                                }
                            });
                            ((LinearLayout) findViewById(R.id.bottom_bar)).startAnimation(animation);
                        }
                    }
                });
                break;
            // Update finished: the first link restarts the app, and the second dismisses the bar.
            case 4:
                ((TextView) findViewById(R.id.bottom_bar_text)).setText(R.string.ac_updated);
                linkView2 = (TextView) findViewById(R.id.bottom_bar_link1);
                linkView2.setText(R.string.main_bottom_restart);
                linkView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the root-activity flag, starts a fresh RouteSearch in a new task,
                        // and finishes this instance.
                        BaseActivity.resetRootActivityCreated();
                        Intent intent = new Intent(getApplicationContext(), RouteSearch.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getBaseContext().startActivity(intent);
                        RouteSearch.this.finish();
                    }
                });
                linkView2 = (TextView) findViewById(R.id.bottom_bar_link2);
                linkView2.setText(R.string.main_bottom_dismiss);
                linkView2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new Runnable() {
                                public void run() {
                                    int toHeight = (int) (getResources().getDisplayMetrics().density * 28);
                                    final LinearLayout layout = (LinearLayout) findViewById(R.id.bottom_bar);
                                    ValueAnimator animator = ValueAnimator.ofInt(toHeight, 0);
                                    animator.setDuration(500);
                                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                                            layoutParams.height = (Integer) animation.getAnimatedValue();
                                            layout.setLayoutParams(layoutParams);
                                            if (((Integer)animation.getAnimatedValue()) == 0) layout.setVisibility(View.GONE);
                                        }
                                    });
                                    animator.start();
                                }
                            }.run();
                        } else {
                            final float toHeight = 28 * getResources().getDisplayMetrics().density;
                            Animation animation = new TranslateAnimation(0, 0, 0, toHeight);
                            animation.setDuration(1000);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) {

                                }

                                public void onAnimationRepeat(Animation animation) {

                                }

                                public void onAnimationEnd(Animation animation) {
                                    findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                                }
                            });
                            ((LinearLayout) findViewById(R.id.bottom_bar)).startAnimation(animation);
                        }
                    }
                });
                linkView2.setVisibility(View.VISIBLE);
                break;
            // Notice: shows the localized title, hides the first link, and shows a view link only
            // when the message carries a "url".
            case 5:
                ((TextView) findViewById(R.id.bottom_bar_text)).setText(message.getData().getString(lc.startsWith("en") ? "title_en" : "title_zh"));
                linkView2 = (TextView) findViewById(R.id.bottom_bar_link1);
                linkView2.setVisibility(View.INVISIBLE);
                linkView2.setMovementMethod(LinkMovementMethod.getInstance());
                if (message.getData().containsKey("url")) {
                    final TextView linkView3 = (TextView) findViewById(R.id.bottom_bar_link2);
                    linkView3.setText(R.string.main_bottom_view);
                    linkView3.setVisibility(View.VISIBLE);
                    // The message bundle is kept on the link, so a click opens the url stored with
                    // it.
                    linkView3.setTag(message.getData());
                    linkView3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Bundle bundle = (Bundle) v.getTag();
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("url"))));
                        }
                    });
                    linkView3.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    findViewById(R.id.bottom_bar_link2).setVisibility(View.INVISIBLE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new Runnable() {
                        public void run() {
                            int toHeight = (int) (getResources().getDisplayMetrics().density * 28);
                            final LinearLayout layout = (LinearLayout) findViewById(R.id.bottom_bar);
                            layout.setVisibility(View.VISIBLE);
                            ValueAnimator animator = ValueAnimator.ofInt(0, toHeight);
                            animator.setDuration(500);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
                                    layoutParams.height = (Integer) animation.getAnimatedValue();
                                    layout.setLayoutParams(layoutParams);
                                }
                            });
                            animator.start();
                        }
                    }.run();
                } else {
                    final float toHeight = 28 * getResources().getDisplayMetrics().density;
                    Animation animation = new TranslateAnimation(0, 0, toHeight, 0);
                    animation.setDuration(1000);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                            findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                        }

                        public void onAnimationRepeat(Animation animation) {

                        }

                        public void onAnimationEnd(Animation animation) {

                        }
                    });
                    ((LinearLayout) findViewById(R.id.bottom_bar)).startAnimation(animation);
                }
                break;
        }
        // Returning false also runs the Handler's own handleMessage, which does nothing for the
        // plain Handler built in onCreate.
        return false;
    }

}

/*
 * Finds bus journeys between two chosen places and lists them ranked by a score of fare plus a
 * weighted straight-line distance. Journeys either stay on one route or change once between two
 * routes. The activity only hosts A2BFragment, which keeps the chosen source and destination (id,
 * type and name). The fragment first runs a quick single-route query on the UI thread. It then
 * runs a five-phase AsyncTask, either straight away or after the user agrees, that narrows
 * candidate transfers with provider queries and walks loaded stop lists to price them. Results are
 * carried as A2bAdvancedResult objects whose colon-separated key yields route and bound numbers,
 * shown through A2bAdvancedResultAdapter and passed on as Parcelables.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelmetro.businfo.android.DatabaseProvider.Contract;
import com.pelmetro.businfo.android.RouteSearch.RouteItemAdapter;
import com.pelmetro.businfo.android.Utility.RouteItem;
import com.pelmetro.businfo.android.pro.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Hosts A2BFragment in the content frame; all search state, list handling and dialogs live in the
 * fragment.
 */
public class A2b extends BaseActivity {
    A2BFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basefragment);

        fragment = new A2BFragment();
        // Hands the launching intent's extras to the fragment as arguments. A "loaddata" extra
        // there makes the fragment restore a saved source/destination pair and start the search by
        // itself.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment)
                .commit();
        setTitle(R.string.main_menu0);
    }

    /**
     * A2BStop object stores essential information of a stop used by a2b to
     * calculate the price and distance of a route
     */
    static public class A2BStop {
        /**
         * Fare value of the stop. The first stop walked on a leg supplies that leg's price, and on
         * the second leg the value at the first stop carrying the exchange value is added.
         */
        public double ac;
        /**
         * Together with lat, gives the coordinate steps summed into a leg's distance as plain
         * Euclidean differences in coordinate units.
         */
        public double lng;
        public double lat;
        /**
         * Stop number compared with the boarding and alighting numbers; the search treats larger
         * numbers as further along a route:bound.
         */
        public int st;
        /**
         * Area of the stop, compared with the destination area to detect a first leg that already
         * reaches it.
         */
        public int ar;
        /**
         * Value compared with the exchange value in a transition key; a stop carrying it is where
         * the two legs meet.
         */
        public int sg;

        /**
         * Argument order st, ar, lat, lng, sg, ac matches cursor columns 2 to 7 of the
         * stop-loading query in the transfer search.
         */
        public A2BStop(int st, int ar, double lat, double lng, int sg, double ac) {
            this.st = st;
            this.ar = ar;
            this.lng = lng;
            this.lat = lat;
            this.sg = sg;
            this.ac = ac;
        }
    }

    /**
     * Stop record used only by Interchange.calculate. Sorting these by st puts a route's stops in
     * sequence before the forward and backward walks there.
     */
    static private class A2B2Stop implements Comparable<A2B2Stop> {
        public double ac;
        public double lng;
        public double lat;
        public int st;
        /**
         * Compared with an Interchange's nms list and with its chosen nmExchange to find the stop
         * where the legs meet.
         */
        public int nm;
        public int sg;

        public A2B2Stop(int st, int nm, double lat, double lng, int sg, double ac) {
            this.st = st;
            this.nm = nm;
            this.lng = lng;
            this.lat = lat;
            this.sg = sg;
            this.ac = ac;
        }

        @Override
        public String toString() {
            return "Stop st=" + st + " nm=" + nm + " sg=" + sg;
        }

        @Override
        public int compareTo(A2B2Stop stop2) {
            // Orders by st alone. Stops with equal st compare as equal, and because
            // Collections.sort is stable they keep their input order.
            return st == stop2.st ? 0 : st > stop2.st ? 1 : -1;
        }
    }

    /**
     * Lets the background search report to the UI. setTotal gives the number of candidate
     * transitions before the per-transition loop. onProgress receives either a negative phase
     * marker or the running count of transitions processed.
     */
    static public abstract class AdvancedA2BProgressCallback {
        public abstract void setTotal(int total);
        public abstract void onProgress(int progress);
    }

    /**
     * Candidate transfer between two route:bound values encoded as doubles, where the whole part
     * is the route and the first decimal digit is the bound. calculate fills price, distance and
     * score from two stop lists, and convertToResult turns the outcome into an A2bAdvancedResult.
     */
    static public class Interchange implements Comparable<Interchange> {
        public double fromrtbd, tortbd;

        /**
         * nm values on which a change is possible; findBestNm picks the one met closest to the end
         * of the second leg's list.
         */
        public ArrayList<Integer> nms;
        /**
         * nmExchange stays -1 until findBestNm finds a match; calculate returns early in that
         * case, leaving price, distance and score at 0.
         */
        public int nmExit, nmEnter, nmExchange;
        public double score;
        public double totalPrice;
        public double totalDistance;
        /**
         * Stop numbers where each leg is entered and left, filled by calculate and handed to the
         * result as from1, to1, from2 and to2.
         */
        public int stToExit, stToEnter;
        public int stFromExit, stFromEnter;

        public Interchange(double fromrtbd, double tortbd) {
            this.fromrtbd = fromrtbd;
            this.tortbd = tortbd;
            this.nms = new ArrayList<Integer>();
            nmExit = nmEnter = nmExchange = -1;
            score = totalPrice = totalDistance = 0;
            stToExit = stToEnter = stFromExit = stFromEnter = 0;
        }

        public void addNmSg(int nm) {
            this.nms.add(nm);
        }

        public Integer[] getNmsgs() {
            return this.nms.toArray(new Integer[this.nms.size()]);
        }

        /**
         * Walks stopsto from its last element towards the first and keeps the first stop whose nm
         * is in nms, that is the match nearest the end of the list. The previousIndex check ends
         * the loop once index 0 has been examined. Example: nm values 4, 7, 9 with nms {4, 7} give
         * nmExchange 7.
         */
        public void findBestNm(ArrayList<A2B2Stop> stopsto) {
            for (ListIterator<A2B2Stop> iterto = stopsto.listIterator(stopsto.size()); ; ) {
                A2B2Stop stop = iterto.previous();
                if (stop == null)
                    break;
                if (this.nms.contains(stop.nm)) {
                    System.out.println("Found best match of " + this.toString() + " at nm=" + stop.nm);
                    nmExchange = stop.nm;
                    break;
                }
                if (iterto.previousIndex() == -1)
                    break;
            }
            if (nmExchange == -1)
                System.out.println(this.toString() + ": Finding best exchange station has no result!");
        }

        /**
         * Prints each stop's toString between start and end markers for console tracing.
         */
        public void dumpStops(String caption, ArrayList<A2B2Stop> stops) {
            System.out.println("-- Start dump of " + caption);
            for (Iterator<A2B2Stop> itertemp = stops.iterator(); itertemp.hasNext(); ) {
                System.out.println(itertemp.next());
            }
            System.out.println("-- End of dump\n");
        }

        /**
         * Computes one transfer's price, distance and score. It searches backward in stopsfrom for
         * a stop whose sg equals fromSg, then walks forward to the exchange stop. It then walks
         * stopsto from the first stop with the exchange nm until a stop with sg toSg. Example: ac
         * values 3.5 and 4.2 give 35 + 42 = 77, then 7.7; with distance 0.02 the score is 7.7 + 2
         * = 9.7.
         */
        public void calculate(ArrayList<A2B2Stop> stopsfrom, ArrayList<A2B2Stop> stopsto, int fromSg, int toSg) {
            // Both walks assume the lists are in st order, so sorting must come before any
            // iteration.
            Collections.sort(stopsfrom);
            Collections.sort(stopsto);
            ListIterator<A2B2Stop> iterfrom = stopsfrom.listIterator(stopsfrom.size());
            A2B2Stop stop;
            double lastLat, lastLng;
            int stops = 0;

            findBestNm(stopsto);
            if (nmExchange == -1)
                return;

            for (; ; ) {
                stop = iterfrom.previous();
                if (stop == null)
                    break;
                if (stop.sg == fromSg) {
                    // The first leg's ac is scaled by ten here and the total is divided by ten at
                    // the end.
                    totalPrice = stop.ac * 10;
                    lastLat = stop.lat;
                    lastLng = stop.lng;
                    stFromEnter = stop.st;
                    // After previous(), the first next() returns the same stop again, so the
                    // forward walk starts at the boarding stop and adds a zero-length step for it.
                    while ((stop = iterfrom.next()) != null) {
                        totalDistance += Math.sqrt(Math.pow(Math.abs(stop.lat - lastLat), 2)
                                + Math.pow(Math.abs(stop.lng - lastLng), 2));
                        lastLat = stop.lat;
                        lastLng = stop.lng;
                        stops++;
                        // The first leg ends at the first stop on or after the boarding stop whose
                        // nm is the chosen exchange value.
                        if (stop.nm == this.nmExchange) {
                            stFromExit = stop.st;
                            break;
                        }
                        if (iterfrom.nextIndex() == -1) {
                            System.out.println(this.toString() + " nmExchange before fromSg, match invalid");
                            this.score = -1;
                            return;
                        }
                    }
                    if (stop.nm == this.nmExchange) {
                        // The second leg begins at the lowest-st stop in stopsto with the same nm.
                        // Resetting lastLat and lastLng there means the gap between the first
                        // leg's exit and this entry is not counted.
                        for (ListIterator<A2B2Stop> iterto = stopsto.listIterator(); ; ) {
                            stop = iterto.next();
                            if (stop == null)
                                break;
                            if (stop.nm == this.nmExchange) {
                                totalPrice += stop.ac * 10;
                                lastLat = stop.lat; lastLng = stop.lng;
                                stToEnter = stop.st;
                                while ((stop = iterto.next()) != null) {
                                    totalDistance += Math.sqrt(Math.pow(Math.abs(stop.lat - lastLat), 2)
                                            + Math.pow(Math.abs(stop.lng - lastLng), 2));
                                    lastLat = stop.lat;
                                    lastLng = stop.lng;
                                    stops++;
                                    // The second leg ends at the first following stop whose sg
                                    // equals toSg.
                                    if (stop.sg == toSg) {
                                        this.stToExit = stop.st;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            totalPrice /= 10;
            // Distance is weighted by 100 against the price; compareTo sorts ascending, so lower
            // scores rank first.
            score = totalPrice + totalDistance * 100;
            System.out.println(this.toString() + " Calculation: stops=" + stops + " totalPrice=" + totalPrice + " totalDistance=" + totalDistance);
        }

        /**
         * Returns null when either route number is missing from routeItems; otherwise builds a
         * two-leg result from the computed totals and stop numbers.
         */
        public A2bAdvancedResult convertToResult(HashMap<Integer, RouteItem> routeItems) {
            RouteItem item1 = routeItems.get((int) fromrtbd);
            RouteItem item2 = routeItems.get((int) tortbd);
            A2bAdvancedResult result = null;
            String key = null;
            if (item1 == null || item2 == null)
                return null;
            // Example: fromrtbd 12.5 and tortbd 3.0 give the key "12:5:3:0". processKey splits it
            // back into route1 12, bound 5, route2 3 and bound 0.
            key = ((int) fromrtbd) + ":" + ((int) (fromrtbd * 10 % 10)) + ":"
                    + ((int) tortbd) + ":" + ((int) (tortbd * 10 % 10));
            result = new A2bAdvancedResult(score, totalDistance, totalPrice, key, stFromEnter, stFromExit, stToEnter, stToExit);
            result.setRouteItems(item1, item2);
            return result;
        }

        @Override
        public String toString() {
            return fromrtbd + "|" + tortbd;
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses exact double comparison of both route:bound values and casts o
            // directly, so o must be an Interchange.
            Interchange interchange2 = (Interchange) o;
            return this.fromrtbd == interchange2.fromrtbd && this.tortbd == interchange2.tortbd;
        }

        @Override
        public int compareTo(Interchange interchange2) {
            // Ordering by score alone lets Collections.sort put the cheapest transfer first.
            return Double.compare(score, interchange2.score);
        }
    }

    /**
     * One search result: a single route (route2item null, second-leg numbers 0) or two legs. score
     * orders results. a2bresultkey carries the route and bound numbers. The four from/to ints are
     * the stop numbers where each leg is entered and left.
     */
    static public class A2bAdvancedResult implements Comparable<A2bAdvancedResult>, Parcelable {
        /**
         * route1, route2 and both bounds are filled by processKey from the key rather than by
         * callers.
         */
        public int route1;
        public int route2;
        public int route1from;
        public int route1to;
        public int route2from;
        public int route2to;
        public int route1bound;
        public int route2bound;
        public double score;
        public double totaldist;
        public double totalprice;
        public RouteItem route1item;
        public RouteItem route2item;
        public String a2bresultkey;

        /**
         * Parses the key at once, so the key needs at least two numeric colon-separated fields or
         * parseInt throws.
         */
        public A2bAdvancedResult(double score, double totaldist, double totalprice, String key,
                                 int from1, int to1, int from2, int to2) {
            this.score = score;
            this.totaldist = totaldist;
            this.totalprice = totalprice;
            this.a2bresultkey = key;
            this.route1from = from1;
            this.route1to = to1;
            this.route2from = from2;
            this.route2to = to2;
            processKey();
        }

        @Override
        public int compareTo(A2bAdvancedResult interchange2) {
            // Ascending by score, so Collections.sort places the lowest score first.
            return score > interchange2.score ? 1 : score < interchange2.score ? -1 : 0;
        }

        /**
         * Keys here take two forms: "route:bound" for single-route results, which leaves route2
         * and route2bound at 0, and "route:bound:route:bound" for transfers. Example: "12:1:40:0"
         * gives route1 12, bound 1, route2 40 and route2bound 0.
         */
        public void processKey() {
            String[] tmp = a2bresultkey.split(":");
            this.route1 = Integer.parseInt(tmp[0]);
            this.route1bound = Integer.parseInt(tmp[1]);
            if (tmp.length > 2) {
                this.route2 = Integer.parseInt(tmp[2]);
                this.route2bound = Integer.parseInt(tmp[3]);
            }
        }

        /**
         * A null second item, or one with db -1 as writeToParcel writes for an absent leg, makes
         * the result direct. route2item becomes null and the second leg's stop numbers and bound
         * are zeroed, while route2 keeps its parsed value.
         */
        public void setRouteItems(RouteItem routeItem1, RouteItem routeItem2) {
            if (routeItem1 == null)
                Log.e("BR", "routeItem1==null! " + this.route1);
            this.route1item = routeItem1;
            if (routeItem2 != null && routeItem2.db != -1)
                this.route2item = routeItem2;
            else {
                this.route2item = null;
                this.route2to = this.route2from = this.route2bound = 0;
            }
        }

        public int describeContents() {
            return 0;
        }

        /**
         * The field order here must match createFromParcel exactly. An absent second leg is
         * written as db -1, an empty name and rid -1, which setRouteItems turns back into null
         * when reading. route1item must be set before parceling.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(score);
            dest.writeDouble(totaldist);
            dest.writeDouble(totalprice);
            dest.writeString(a2bresultkey);
            dest.writeInt(route1from);
            dest.writeInt(route1to);
            dest.writeInt(route2from);
            dest.writeInt(route2to);
            dest.writeInt(route1item.db);
            dest.writeString(route1item.route);
            dest.writeInt(route1item.rid);
            if (route2item == null) {
                dest.writeInt(-1);
                dest.writeString("");
                dest.writeInt(-1);
            } else {
                dest.writeInt(route2item.db);
                dest.writeString(route2item.route);
                dest.writeInt(route2item.rid);
            }
        }

        public static final Parcelable.Creator<A2bAdvancedResult> CREATOR
                = new Parcelable.Creator<A2bAdvancedResult>() {
            public A2bAdvancedResult createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the reads follow the write order:
                // three doubles, the key, then four stop numbers.
                A2bAdvancedResult result = new A2bAdvancedResult(in.readDouble(), in.readDouble(),
                        in.readDouble(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                result.processKey();
                // Both RouteItems are rebuilt from db, route name and rid in that order; the
                // sentinel second item is dropped by setRouteItems.
                result.setRouteItems(new RouteItem(in.readInt(), in.readString(), in.readInt()),
                        new RouteItem(in.readInt(), in.readString(), in.readInt()));
                return result;
            }

            public A2bAdvancedResult[] newArray(int size) {
                return new A2bAdvancedResult[size];
            }
        };

        @Override
        public String toString() {
            // Example: route 12, bound 1, named 1A, from stop 3 to 8, direct, with price 5.2
            // prints "12.1:1A[3,8] (Direct) (0.0+5.2=5.2)".
            return route1 + "." + route1bound + ":" + route1item.route + "[" + route1from + "," + route1to + "]"
                    + (route2item == null ? " (Direct)" : "->" + route2 + "." + route2bound
                    + ":" + route2item.route + "[" + route2from + "," + route2to + "]")
                    + " (" + totaldist + "+" + totalprice + "=" + score + ")";
        }
    }

    /**
     * Binds results to listitem_a2b rows. Each row shows route names with logos looked up by each
     * item's db, an arrow and second route for transfers, the distance and the price.
     */
    static public class A2bAdvancedResultAdapter extends ArrayAdapter<A2bAdvancedResult> {
        public A2bAdvancedResultAdapter(Context context, A2bAdvancedResult[] results) {
            super(context, R.layout.listitem_a2b, android.R.id.text1, results);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView writes the result's toString into text1; the code below replaces it
            // with the first route's name.
            View view = super.getView(position, convertView, parent);
            A2bAdvancedResult result = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(result.route1item.route);
            ((ImageView) view.findViewById(android.R.id.icon1))
                    .setImageDrawable(RouteItemAdapter.getLogo(view.getContext(), result.route1item.db));
            // The second-leg views are set or cleared in both branches because rows are reused
            // through convertView and may still show an earlier result.
            if (result.route2item != null) {
                view.findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(android.R.id.text2)).setText(result.route2item.route);
                ((ImageView) view.findViewById(android.R.id.icon2))
                        .setImageDrawable(RouteItemAdapter.getLogo(view.getContext(), result.route2item.db));
            } else {
                view.findViewById(R.id.rightArrow).setVisibility(View.GONE);
                ((TextView) view.findViewById(android.R.id.text2)).setText("");
                ((ImageView) view.findViewById(android.R.id.icon2)).setImageDrawable(null);
            }
            // Distance is written only when it is non-zero, and quick-search results always carry
            // 0. The coordinate distance is divided by the fixed factor and shown with two
            // decimals before the km label.
            if (result.totaldist != 0)
                ((TextView) view.findViewById(R.id.text3)).setText(String.format("%.2f", result.totaldist / 0.00955)
                        + getContext().getString(R.string.main_km));
            ((TextView) view.findViewById(R.id.text4)).setText("HK$" + Double.toString(result.totalprice));
            return view;
        }
    }

    /**
     * Fragment that manage stores all of the UI for calculating interchange.
     */
    static public class A2BFragment extends Fragment {
        /**
         * -1 means no place chosen yet; the search button shows an error until both ids are set.
         */
        private int searchSrc = -1;
        private int searchDst = -1;
        private String _srcName, _dstName;
        /**
         * The type indexes routeOnWhat (0, 1 or 2), and both searches return null unless the
         * source and destination types are equal.
         */
        private int _srcType = -1, _dstType = -1;
        /**
         * Tab-separated record of the current query in the six-field layout that request code 3
         * parses: label, type and name for the source, then for the destination. Tabs inside names
         * are replaced by the \033 character.
         */
        private String _sessionString = null;
        Handler handler = new Handler();
        private final String LOGTAG = "SKBI-A2B";

        /**
         * Set in onCreateView; the private findViewById reads from it, so it cannot be used before
         * the view is inflated.
         */
        private ViewGroup rootView;

        private View findViewById(int id) {
            return rootView.findViewById(id);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated without a parent; the fragment manager attaches the returned view to the
            // activity's content frame.
            rootView = (ViewGroup) inflater.inflate(R.layout.a2b, null);
            final Activity activity = getActivity();
            activity.setTitle(R.string.a2b_title);
            Button button1 = (Button) findViewById(R.id.button1);
            button1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both ids must be chosen before anything is queried.
                    if (searchSrc < 0 || searchDst < 0) {
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.err_noarea))
                                .setTitle(getString(R.string.common_error))
                                .setIcon(R.drawable.icon)
                                .setPositiveButton(getString(R.string.common_ok), null).show();
                        return;
                    }
                    final TextView tv = (TextView) findViewById(R.id.label3);
                    final ListView lv = (ListView) findViewById(R.id.listview1);
                    // Names keep tab-separated parts, so tabs become \033 here to keep the six
                    // tab-delimited fields intact; request codes 1 and 2 turn them back.
                    _sessionString = ((Button) findViewById(R.id.ab_area1)).getText() + "\t"
                            + _srcType + "\t" + _srcName.replace('\t', '\033') + "\t"
                            + ((Button) findViewById(R.id.ab_area2)).getText() + "\t"
                            + _dstType + "\t" + _dstName.replace('\t', '\033');
                    tv.setText(getString(R.string.a2b_searching));
                    // Clears old results while the new search runs.
                    lv.setAdapter(null);

                    // The quick search runs synchronously on the UI thread before any dialog; it
                    // returns null when the two types differ.
                    final A2bAdvancedResult[] arrayAdvancedSimple = a2bAreaSimple(searchSrc, searchDst, _srcType, _dstType);
                    // Starts the slower transfer search in an AsyncTask. It serves as the Yes
                    // button of the extend dialog and is called directly when the quick search
                    // finds nothing.
                    final DialogInterface.OnClickListener extendSearch = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tv.setText(getString(R.string.a2b_searching));
                            final AsyncTask<Void, Integer, A2bAdvancedResult[]> ab = new AsyncTask<Void, Integer, A2bAdvancedResult[]>() {
                                private ProgressDialog _pd;
                                private int _pdTotal;
                                // Set by the progress dialog's cancel listener on the UI thread
                                // and polled by every loop of the background search, which then
                                // returns null.
                                private boolean _stop = false;

                                @Override
                                protected void onPreExecute() {
                                    _pd = new ProgressDialog(getActivity());
                                    _pd.setTitle(R.string.a2b_ext_title);
                                    _pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    _pd.setMessage("Searching...");
                                    _pd.setCancelable(true);
                                    // The maximum stays 0 until the number of transitions is
                                    // known.
                                    _pd.setMax(0);
                                    _pd.setProgress(0);
                                    _pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            _stop = true;
                                            return;
                                        }
                                    });
                                    _pd.show();
                                }

                                protected A2bAdvancedResult[] doInBackground(Void... params) {
                                    // setTotal only stores the count in _pdTotal; the dialog reads
                                    // it later in onProgressUpdate on the UI thread.
                                    AdvancedA2BProgressCallback progress = new AdvancedA2BProgressCallback() {
                                        public void setTotal(int total) {
                                            _pdTotal = total;
                                        }
                                        public void onProgress(int progress) {
                                            publishProgress(progress);
                                        }
                                    };
                                    return a2bAreaInterchange(_srcType, _dstType, searchSrc, searchDst, progress);
                                }

                                @Override
                                protected void onProgressUpdate(Integer... progress) {
                                    // Values -1 to -4 are phase markers sent before each provider
                                    // query. setTotal runs just before -4, so _pdTotal is ready
                                    // when the maximum is set here. The phase is shown as a
                                    // positive number out of 5; for example -3 passes 3 and 5 to
                                    // the a2b_progress format.
                                    if (progress[0] == -4) {
                                        _pd.setMax(_pdTotal);
                                    }

                                    if (progress[0] == -4 || progress[0] == -3 || progress[0] == -2 || progress[0] == -1) {
                                        _pd.setMessage(String.format(getString(R.string.a2b_progress), -1 * progress[0], 5));
                                    } else if (_pd != null) {
                                        // The first positive count switches the message to the
                                        // filtering text and sets the maximum; later counts only
                                        // move the bar.
                                        if (_pd.getProgress() == 0) {
                                            _pd.setMessage(getString(R.string.a2b_filter));
                                            _pd.setMax(_pdTotal);
                                        }
                                        _pd.setProgress(progress[0]);
                                    }
                                }

                                @Override
                                protected void onPostExecute(A2bAdvancedResult[] result) {
                                    // Null comes from a cancelled search or from mismatched types;
                                    // both are reported as cancelled.
                                    if (result == null) {
                                        Toast.makeText(getActivity(), getString(R.string.a2b_cancel), Toast.LENGTH_SHORT).show();
                                        tv.setText(R.string.a2b_cancel2);
                                    } else {
                                        ((BusInfoNGApplication) getActivity().getApplication()).getDefaultTracker().send(
                                                new HitBuilders.EventBuilder("info", "a2b/extend")
                                                        .setLabel(_srcType + "/" + _srcName + "/" + _dstType + "/" + _dstName + "/" + result.length)
                                                        .build());
                                        // The label shows how many results were kept; the transfer
                                        // search keeps at most ten.
                                        tv.setText(String.format(getString(R.string.a2b_result), result.length));
                                        lv.setAdapter(new A2bAdvancedResultAdapter(getActivity(), result));
                                        _pd.dismiss();
                                        _pd = null;
                                    }
                                }

                                // Finds transfer journeys in stages. The first query gives each
                                // route:bound's boarding stop in the source area and alighting
                                // stop in the destination area, detecting direct rides. The second
                                // collects exchange values after boarding, the third pairs them
                                // with destination routes into transition keys, the fourth loads
                                // all stops of the candidate routes. Each transition is then
                                // walked, pruned and scored, keeping the best ten. Returns null on
                                // type mismatch or cancel, otherwise an array sorted by score.
                                private A2bAdvancedResult[] a2bAreaInterchange(int srcType, int dstType, int srcArea, int dstArea, AdvancedA2BProgressCallback progress) {
                                    if (srcType != dstType)
                                        return null;

                                    // Column expression chosen by type and passed to the provider
                                    // inside the projection array, as are the join text and area
                                    // ids below.
                                    final String[] routeOnWhat = { "n.a", "s.n", "n.s" };
                                    final Activity activity = getActivity();
                                    final SharedPreferences settings = activity.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
                                    ArrayList<A2bAdvancedResult> results = new ArrayList<A2bAdvancedResult>();
                                    // boarding stop per route:bound serving the source area
                                    HashMap<String, Integer> stopsX = new HashMap<String, Integer>();
                                    // alighting stop per route:bound serving the destination area
                                    HashMap<String, Integer> stopsAlight = new HashMap<String, Integer>();
                                    ArrayList<String> transitions = new ArrayList<String>();
                                    ArrayList<String> removeList = new ArrayList<String>();
                                    String routematch1 = "", routematch2 = "";
                                    // Join condition added only for type 2.
                                    String tableJoin1 = (srcType == 2 ? "n._id=s.n AND " : "");
                                    // The "night" setting: 2 filters night routes and 1 decides by
                                    // the clock. From 23:00 to 05:59, 1 becomes 0 and night routes
                                    // stay; at any other hour, such as 14:00, it becomes 2 and
                                    // they are excluded.
                                    int supportNight = Integer.parseInt(settings.getString("night", "0"));
                                    if (supportNight == 1)
                                        supportNight = Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY) >= 23 || Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY) < 6 ? 0 : 2;

                                    ArrayList<Integer> excludeNightRoutes = new ArrayList<Integer>();
                                    long timer = System.currentTimeMillis();
                                    // Clears the cancel flag before any query, so polling starts
                                    // from a known state.
                                    _stop = false;
                                    ContentResolver resolver = activity.getContentResolver();
                                    Cursor cursor;

                                    // Route ids returned by the "r/r/N" lookup are skipped when
                                    // the first query's rows are read.
                                    if (supportNight == 2) {
                                        cursor = resolver.query(Contract.getUri("r/r/N"),
                                                new String[] { "_id" }, null, null, null);
                                        if (cursor.moveToFirst()) {
                                            do {
                                                excludeNightRoutes.add(cursor.getInt(0));
                                            } while (cursor.moveToNext());
                                        }
                                        cursor.close();
                                    }

                                    progress.onProgress(-1);
                                    // Rows give route (0), bound (1), the area the row matched (2)
                                    // and two stop numbers (3, 4).
                                    cursor = resolver.query(Contract.getUri("a2b/i/2"),
                                            new String[] { routeOnWhat[srcType], "", tableJoin1, Integer.toString(srcArea), Integer.toString(dstArea) },
                                            null, null, null);

                                    if (cursor.moveToFirst()) {
                                        do {
                                            if (_stop) {
                                                cursor.close();
                                                return null;
                                            }

                                            // Key "route:bound", such as "12:1", shared by stopsX,
                                            // stopsAlight, stopsY and stopsmap.
                                            String stoprtbd = cursor.getInt(0) + ":" + cursor.getInt(1);
                                            Log.i("A2BAI", "rtbd=" + stoprtbd + " ?=" + cursor.getInt(2) + " xs=" + cursor.getInt(3) + " ns=" + cursor.getInt(4));
                                            // A source-area row records its boarding stop from
                                            // column 4 and appends the route as a quoted token.
                                            if (cursor.getInt(2) == srcArea) {
                                                if (!excludeNightRoutes.contains(cursor.getInt(0))) {
                                                    stopsX.put(stoprtbd, cursor.getInt(4));
                                                    // Quotes delimit tokens, so "'12''34'" does not
                                                    // contain "'1'", and each route id is stored once.
                                                    if (!routematch1.contains("'" + cursor.getInt(0) + "'"))
                                                        routematch1 += "'" + cursor.getInt(0) + "'";
                                                }
                                            } else if (!excludeNightRoutes.contains(cursor.getInt(0))) {
                                                // For type 2, when columns 3 and 4 differ, the
                                                // alighting stop comes from column 3; otherwise
                                                // column 4 is used.
                                                if ((srcType == 2 && cursor.getInt(4) != cursor.getInt(3)))
                                                    stopsAlight.put(stoprtbd, cursor.getInt(3));
                                                else
                                                    stopsAlight.put(stoprtbd, cursor.getInt(4));
                                                if (!routematch2.contains("'" + cursor.getInt(0) + "'"))
                                                    routematch2 += "'" + cursor.getInt(0) + "'";
                                            }

                                            // A route:bound whose alighting stop number is larger
                                            // than its boarding stop can be ridden directly. It
                                            // gets key "route:bound:0:route:bound" with exchange
                                            // value 0 and leaves stopsAlight, so the later phases
                                            // never use it as a second leg. Example: "12:1"
                                            // boarding at 5 and alighting at 9 adds "12:1:0:12:1".
                                            if (stopsAlight.containsKey(stoprtbd) && stopsX.containsKey(stoprtbd)
                                                    && stopsAlight.get(stoprtbd) > stopsX.get(stoprtbd)) {
                                                String directrtbd = stoprtbd + ":0:" + stoprtbd;
                                                if (!transitions.contains(directrtbd)) {
                                                    Log.i(LOGTAG, "direct: " + directrtbd);
                                                    transitions.add(directrtbd);
                                                    stopsAlight.remove(stoprtbd);
                                                }
                                            }
                                        } while (cursor.moveToNext());
                                    } else
                                        Log.i(LOGTAG, "Query 1 no hits");
                                    cursor.close();

                                    // The later phases need routes on both sides. When either side
                                    // has none, the method returns an empty array, even if direct
                                    // keys were found above.
                                    if (routematch1.length() > 0 && routematch2.length() > 0) {
                                        // Example: "'12''34'" becomes "'12,34'" and then "12,34".
                                        routematch1 = routematch1.replace("''", ",");
                                        routematch1 = routematch1.substring(1, routematch1.length() - 1);
                                        routematch2 = routematch2.replace("''", ",");
                                        routematch2 = routematch2.substring(1, routematch2.length() - 1);
                                        Log.i(LOGTAG, "routematch1=" + routematch1);
                                        Log.i(LOGTAG, "routematch2=" + routematch2);

                                        ArrayList<Integer> routeids = new ArrayList<Integer>();
                                        // stopsY maps a source route:bound to a set of exchange
                                        // values written as ",a,b,", so a contains test on ",a,"
                                        // matches whole values only.
                                        HashMap<String, String> stopsY = new HashMap<String, String>();
                                        String match = "";
                                        progress.onProgress(-2);
                                        // Rows give route (0), bound (1), area (2) and an exchange
                                        // value (3) for the source routes, restricted to
                                        // route:bounds that have a boarding stop.
                                        cursor = resolver.query(Contract.getUri("a2b/i/3"),
                                                new String[]{routeOnWhat[srcType]},
                                                routematch1, null, null);
                                        if (cursor.moveToFirst()) {
                                            String id = "";
                                            do {
                                                if (_stop) {
                                                    cursor.close();
                                                    return null;
                                                }
                                                String stoprtbd = cursor.getInt(0) + ":" + cursor.getInt(1);
                                                if (stopsX.containsKey(stoprtbd)) {
                                                    // Rows of the same route:bound after its source-area
                                                    // row add their value to both the global match list
                                                    // and that route:bound's set.
                                                    if (id.equals(stoprtbd)) {
                                                        if (!routeids.contains(cursor.getInt(3))) {
                                                            routeids.add(cursor.getInt(3));
                                                            match += "," + cursor.getInt(3);
                                                        }
                                                        String stopStr;

                                                        if (stopsY.containsKey(stoprtbd))
                                                            stopStr = stopsY.get(stoprtbd);
                                                        else
                                                            stopStr = ",";
                                                        if (!stopStr.contains("," + cursor.getInt(3) + ","))
                                                            stopStr += cursor.getInt(3) + ",";
                                                        stopsY.put(stoprtbd, stopStr);
                                                    } else if (cursor.getInt(2) == srcArea) {
                                                        id = stoprtbd;
                                                        String stopStr;
                                                        if (stopsY.containsKey(stoprtbd))
                                                            stopStr = stopsY.get(stoprtbd);
                                                        else
                                                            stopStr = ",";
                                                        if (!stopStr.contains("," + cursor.getInt(3) + ","))
                                                            stopStr += cursor.getInt(3) + ",";
                                                        stopsY.put(stoprtbd, stopStr);
                                                    }
                                                }
                                            } while (cursor.moveToNext());
                                        } else
                                            Log.i(LOGTAG, "Query 2 no hits");
                                        cursor.close();
                                        Log.i(LOGTAG, "matching stops of routes=" + match);
                                        // match has the form ",a,b"; with nothing found it becomes
                                        // ",", so substring(1) below passes an empty list.
                                        if (match.length() == 0) match = ",";

                                        progress.onProgress(-3);
                                        // Selection arguments are the destination routes, the
                                        // destination area and the exchange values found above;
                                        // rows give route, bound, area and exchange value.
                                        cursor = resolver.query(Contract.getUri("a2b/i/4"),
                                                new String[]{routeOnWhat[srcType]}, null,
                                                new String[]{routematch2, Integer.toString(dstArea), match.substring(1)}, null);
                                        if (cursor.moveToFirst()) {
                                            String id = "";
                                            int stopsub = -1, stopid = 0;
                                            do {
                                                if (_stop) {
                                                    cursor.close();
                                                    return null;
                                                }

                                                // The key is rebuilt only when route or bound
                                                // changes, because rows of one route:bound arrive
                                                // together.
                                                if (stopid != cursor.getInt(0) || stopsub != cursor.getInt(1)) {
                                                    stopid = cursor.getInt(0);
                                                    stopsub = cursor.getInt(1);
                                                    id = stopid + ":" + stopsub;
                                                }
                                                // Rows of a destination route:bound with an
                                                // alighting stop, outside the destination area, are
                                                // paired with each source route:bound whose set
                                                // holds the same value. Example: stopsY "12:1" →
                                                // ",77," and a row for route 40, bound 0, value 77
                                                // give "12:1:77:40:0".
                                                if (stopsAlight.containsKey(id) && cursor.getInt(2) != dstArea) {
                                                    String routeidstr = "," + cursor.getInt(3) + ",";
                                                    for (Map.Entry<String, String> stopY : stopsY.entrySet()) {
                                                        if (stopY.getValue().contains(routeidstr)) {
                                                            String transition = stopY.getKey() + ":" + cursor.getInt(3)
                                                                    + ":" + cursor.getInt(0) + ":" + stopsub;
                                                            if (!transitions.contains(transition)) {
                                                                transitions.add(transition);
                                                                Log.i(LOGTAG, "A2BAI: Add Variation " + transition);
                                                            }
                                                        }
                                                    }
                                                }
                                            } while (cursor.moveToNext());
                                        }
                                        cursor.close();

                                        Log.i(LOGTAG, "Variations count=" + transitions.size() + " Elapsed=" + (System.currentTimeMillis() - timer));
                                        // The count goes to the dialog before phase marker -4,
                                        // which sets the bar's maximum.
                                        progress.setTotal(transitions.size());

                                        // bestScores keeps the lowest score per result key.
                                        // extraBlacklists holds entries of three forms:
                                        // "route:bound", "route:bound:value" and
                                        // "value:route:bound".
                                        HashMap<String, Double> bestScores = new HashMap<String, Double>();
                                        ArrayList<String> extraBlacklists = new ArrayList<String>();
                                        Iterator<String> itertrans = transitions.iterator();
                                        ArrayList<A2BStop> stopsr = new ArrayList<A2BStop>();
                                        // worstScore stays 9999 until ten results exist, so
                                        // pruning against it only bites once the list is full.
                                        double worstScore = 9999;
                                        String routematch = routematch1 + "," + routematch2;
                                        HashMap<String, ArrayList<A2BStop>> stopsmap = new HashMap<String, ArrayList<A2BStop>>();
                                        int counter = 0;

                                        // load all stops of both routes
                                        progress.onProgress(-4);
                                        // Example: "12,34" becomes "12','34" for the selection.
                                        // Rows are grouped below into stopsmap by route:bound,
                                        // each list in provider order.
                                        cursor = resolver.query(Contract.getUri("a2b/i/5"),
                                                new String[] { routeOnWhat[srcType] },
                                                routematch.replace(",", "','"), null, null);
                                        if (cursor.moveToFirst()) {
                                            // Rows of one route:bound must be consecutive; a
                                            // second run of the same key would replace the earlier
                                            // list when stored.
                                            int rid = 0, subid = 0;
                                            ArrayList<A2BStop> stopsarr = null;
                                            do {
                                                if (_stop) {
                                                    cursor.close();
                                                    return null;
                                                }
                                                if (rid != cursor.getInt(0) || subid != cursor.getInt(1)) {
                                                    if (stopsarr != null) {
                                                        stopsmap.put(rid + ":" + subid, stopsarr);
                                                    }
                                                    rid = cursor.getInt(0);
                                                    subid = cursor.getInt(1);
                                                    stopsarr = new ArrayList<A2BStop>();
                                                }
                                                stopsarr.add(new A2BStop(cursor.getInt(2), cursor.getInt(3), cursor.getDouble(4), cursor.getDouble(5), cursor.getInt(6), cursor.getDouble(7)));
                                            } while (cursor.moveToNext());
                                            // The last group is stored after the loop because the
                                            // store above happens only on a change of key.
                                            if (stopsarr.size() > 0) {
                                                Log.i(LOGTAG, "stopsmap[" + rid + "]=" + stopsarr.size());
                                                stopsmap.put(rid + ":" + subid, stopsarr);
                                            }
                                            Log.i(LOGTAG, "stopsmap count=" + stopsmap.size());

                                            while (itertrans.hasNext()) {
                                                if (_stop) {
                                                    cursor.close();
                                                    return null;
                                                }
                                                // Counts from 1 to the number of transitions,
                                                // driving the bar set up by the -4 marker.
                                                progress.onProgress(++counter);
                                                String next = itertrans.next();
                                                String[] exchange = next.split(":");
                                                // only direct keys or keys whose first route differs from the second route
                                                if (!(exchange[2].equals("0") || !exchange[0].equals(exchange[3])))
                                                    continue;

                                                // Example: "12:1:77:40:0" gives fromrtbd "12:1",
                                                // exchange value "77" and tortbd "40:0".
                                                String fromrtbd = exchange[0] + ":" + exchange[1];
                                                if (extraBlacklists.contains(fromrtbd) || extraBlacklists.contains(fromrtbd + ":" + exchange[2]))
                                                    continue;

                                                String tortbd = exchange[3] + ":" + exchange[4];
                                                if (extraBlacklists.contains(tortbd) || extraBlacklists.contains(exchange[2] + ":" + tortbd))
                                                    continue;

                                                // Two-part route:bound pair such as "12:1:40:0" used
                                                // as the result key. It is replaced by fromrtbd
                                                // alone when the first route reaches the
                                                // destination, which makes the result direct.
                                                String seditem = fromrtbd + ":" + tortbd;
                                                removeList.clear();
                                                if (!stopsX.containsKey(fromrtbd))
                                                    continue;
                                                // Direct transitions were removed from stopsAlight,
                                                // so the alighting check applies only to real
                                                // transfers.
                                                if (!exchange[2].equals("0") && !stopsAlight.containsKey(tortbd))
                                                    continue;
                                                /* ------ Processing code for modified query ------ */
                                                Iterator<A2BStop> iterfrom = stopsmap.get(fromrtbd).iterator();
                                                int boardstop = stopsX.get(fromrtbd);
                                                A2BStop stop = null;
                                                // Skips to the boarding stop. If it is absent, stop
                                                // ends as the list's last element and the check
                                                // below fails.
                                                for (; iterfrom.hasNext(); ) {
                                                    stop = iterfrom.next();
                                                    if (stop.st == boardstop) {
                                                        break;
                                                    }
                                                }
                                                stopsr.clear();
                                                double lastLat = 0, lastLng = 0, totalDistance = 0, totalPrice = 0;
                                                int firstStop = 0, lastStop = 0, exitStop = 0;
                                                int enterStop = 0;
                                                boolean direct = false;
                                                if (stop.st == boardstop) {
                                                    // if boarding stop still in DB
                                                    while (stop != null) {
                                                        // After the exchange stop, the walk continues only
                                                        // while stops keep the same exchange value. After
                                                        // reaching the destination area, it continues only
                                                        // while stops stay inside it.
                                                        if (exitStop > 0 && stop.sg != Integer.parseInt(exchange[2]))
                                                            break;
                                                        if (direct && stop.ar != dstArea)
                                                            break;
                                                        if (firstStop == 0)
                                                            firstStop = stop.st;
                                                        lastStop = stop.st;
                                                        // lastLng 0 means no previous stop yet, so the
                                                        // boarding stop adds no distance.
                                                        if (lastLng != 0) {
                                                            totalDistance += Math.sqrt(Math.pow(stop.lng - lastLng, 2)
                                                                    + Math.pow(stop.lat - lastLat, 2));
                                                            // Abandons the walk once the partial score already
                                                            // exceeds the worst of ten kept results.
                                                            if (totalDistance * 100 + totalPrice > worstScore) {
                                                                exitStop = enterStop = 0;
                                                                direct = false;
                                                                break;
                                                            }
                                                        }
                                                        lastLat = stop.lat;
                                                        lastLng = stop.lng;
                                                        // The leg's price is the first stop's ac, taken
                                                        // once; a later stop is used only while the price is
                                                        // still 0.
                                                        if (totalPrice == 0)
                                                            totalPrice = stop.ac;
                                                        if (!direct) {
                                                            if (stop.ar == dstArea) { // if destination area is matched
                                                                Log.i(LOGTAG, fromrtbd + " can go to destination directly!!!");
                                                                // Blacklisting fromrtbd skips every later transition
                                                                // starting on this route:bound. The two-part key
                                                                // makes the stored result a direct one with route2
                                                                // 0.
                                                                extraBlacklists.add(fromrtbd);
                                                                Log.i(LOGTAG, "BL +" + fromrtbd + " -> ");
                                                                direct = true;
                                                                seditem = fromrtbd;
                                                            } else if (stop.sg == Integer.parseInt(exchange[2]) && exitStop == 0)
                                                                exitStop = stop.st;
                                                        }
                                                        if (iterfrom.hasNext()) stop = iterfrom.next();
                                                        else stop = null;
                                                    }
                                                } else
                                                    Log.w(LOGTAG, "new-match1: not found");
                                                if (firstStop > 0 && firstStop == lastStop) {
                                                    // if there is only one stop at fromrbtd, invalid
                                                    String getOffRtbd = fromrtbd + ":" + exchange[2];
                                                    // Only this route:bound and exchange value pair is
                                                    // blacklisted, so other exchange values on the same
                                                    // route:bound are still tried.
                                                    extraBlacklists.add(getOffRtbd);
                                                    Log.i(LOGTAG, getOffRtbd + " is invalid, BL +" + getOffRtbd + " -> ");
                                                    exitStop = enterStop = 0;
                                                    direct = false;
                                                }
                                                // A first-leg exit was found, so the second route's
                                                // stops are walked from their start.
                                                if (exitStop > 0) {
                                                    Iterator<A2BStop> iterto = stopsmap.get(tortbd).iterator();
                                                    int alightstop = stopsAlight.get(tortbd);
                                                    stop = iterto.next();
                                                    // Continues while the stop number is within the
                                                    // alighting stop or the stop is still in the
                                                    // destination area.
                                                    for (; stop != null && (stop.st <= alightstop || stop.ar == dstArea);) {
                                                        // direct is reused here to mean the second leg has
                                                        // been boarded. The first stop carrying the exchange
                                                        // value adds its ac to the price.
                                                        if (!direct && stop.sg == Integer.parseInt(exchange[2])) {
                                                            totalPrice += stop.ac;
                                                            direct = true;
                                                        }
                                                        if (direct) {
                                                            if (enterStop == 0)
                                                                enterStop = stop.st;
                                                            // exitStop now tracks the second leg's last stop,
                                                            // while firstStop and lastStop keep the first leg's
                                                            // entry and exit.
                                                            exitStop = stop.st;
                                                            // The first step runs from the first leg's last
                                                            // stop, so the gap between the two legs counts
                                                            // toward the distance.
                                                            totalDistance += Math.sqrt(Math.pow(stop.lng - lastLng, 2)
                                                                    + Math.pow(stop.lat - lastLat, 2));
                                                            if (totalDistance * 100 + totalPrice > worstScore) {
                                                                exitStop = enterStop = 0;
                                                                direct = false;
                                                                break;
                                                            }
                                                            lastLat = stop.lat;
                                                            lastLng = stop.lng;
                                                        }
                                                        if (iterto.hasNext()) stop = iterto.next();
                                                        else stop = null;
                                                    }
                                                    // The exchange value never appeared before the
                                                    // alighting stop, so this value and destination
                                                    // route:bound pair is blacklisted.
                                                    if (!direct && exitStop != 0)
                                                        extraBlacklists.add(exchange[2] + ":" + tortbd);
                                                }
                                                if (direct) {
                                                    // round the price to one decimal place
                                                    DecimalFormat decimalFormat = new DecimalFormat("#.#");
                                                    DecimalFormatSymbols decimalSymbols = decimalFormat.getDecimalFormatSymbols();
                                                    // DecimalFormat uses the default locale's symbols,
                                                    // and parseDouble needs '.', so the separator is
                                                    // forced. Example: 3.14 formats to "3.1".
                                                    decimalSymbols.setDecimalSeparator('.');
                                                    decimalFormat.setDecimalFormatSymbols(decimalSymbols);
                                                    totalPrice = Double.parseDouble(decimalFormat.format(totalPrice));
                                                    double totScore = totalPrice + totalDistance * 100;
                                                    // A key seen for the first time starts at 9999, so
                                                    // any real score improves it.
                                                    if (!bestScores.containsKey(seditem))
                                                        bestScores.put(seditem, 9999.0);
                                                    // Only a better score for a key replaces that key's
                                                    // stored result.
                                                    if (bestScores.get(seditem) > totScore) {
                                                        bestScores.put(seditem, totScore);
                                                        // remove same stored result from results arraylist
                                                        for (int i = 0; i < results.size(); i++) {
                                                            if (results.get(i).a2bresultkey.equals(seditem)) {
                                                                results.remove(i);
                                                                break;
                                                            }
                                                        }
                                                        // if result is longer than 10, remove the worst score
                                                        if (results.size() >= 10) {
                                                            // if better, remove the item with worst score
                                                            if (totScore < worstScore) {
                                                                // Only the first entry holding the current worst
                                                                // score is swapped; the loop breaks right after
                                                                // changing the list.
                                                                for (A2bAdvancedResult result : results) {
                                                                    if (result.score == worstScore) {
                                                                        results.remove(result);
                                                                        results.add(new A2bAdvancedResult(totScore, totalDistance, totalPrice, seditem, firstStop, lastStop, enterStop, exitStop));
                                                                        break;
                                                                    }
                                                                }
                                                                // find the new worst score
                                                                double maxScore = 0;
                                                                for (A2bAdvancedResult result : results) {
                                                                    if (result.score > maxScore)
                                                                        maxScore = result.score;
                                                                }
                                                                worstScore = maxScore;
                                                            }
                                                            // if the result is not longer than 10, just add the item into arraylist
                                                        } else {
                                                            results.add(new A2bAdvancedResult(totScore, totalDistance, totalPrice, seditem, firstStop, lastStop, enterStop, exitStop));
                                                            // once 10 results are collected, find the highest score
                                                            if (results.size() == 10) {
                                                                // At exactly ten results, pruning switches to the
                                                                // real worst score instead of 9999.
                                                                double maxScore = 0;
                                                                for (A2bAdvancedResult result : results) {
                                                                    if (result.score > maxScore)
                                                                        maxScore = result.score;
                                                                }
                                                                worstScore = maxScore;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        cursor.close();
                                        if (results.size() > 0) {
                                            // Ascending by score, so the best journey is listed
                                            // first.
                                            Collections.sort(results);
                                            // Builds a distinct id list. Example: results (12, 40)
                                            // and (7, 0) give ",12,40,7,0,", trimmed below to
                                            // "12,40,7,0". Direct results add route2 0.
                                            String query = ",";
                                            for (A2bAdvancedResult result : results) {
                                                result.processKey();
                                                String resultroute1 = "," + result.route1 + ",";
                                                if (!query.contains(resultroute1))
                                                    query += resultroute1.substring(1);
                                                resultroute1 = "," + result.route2 + ",";
                                                if (!query.contains(resultroute1))
                                                    query += resultroute1.substring(1);
                                            }
                                            Log.i(LOGTAG, "routes=" + query);
                                            // Loads db and route name for each listed route id
                                            // into a map keyed by id.
                                            cursor = resolver.query(Contract.getUri("r"),
                                                    new String[]{"_id AS id", "d", "r"}, "_id IN (" + query.substring(1, query.length() - 1) + ")", null, null);
                                            cursor.moveToFirst();
                                            HashMap<Integer, RouteItem> routeItems = new HashMap<Integer, RouteItem>();
                                            do {
                                                Log.i(LOGTAG, "Add route #" + cursor.getInt(0) + " => " + cursor.getInt(1) + ":" + cursor.getString(2));
                                                routeItems.put(cursor.getInt(0), new RouteItem(cursor.getInt(1), cursor.getString(2), cursor.getInt(0)));
                                            } while (cursor.moveToNext());
                                            cursor.close();
                                            for (A2bAdvancedResult result : results) {
                                                // A route2 with no matching id yields null, which
                                                // setRouteItems turns into a direct result.
                                                result.setRouteItems(routeItems.get(result.route1), routeItems.get(result.route2));
                                                Log.i(LOGTAG, "Result: " + result);
                                            }
                                        } else Log.i(LOGTAG, "No Results");

                                        Log.i(LOGTAG, "End. Elapsed:" + (System.currentTimeMillis() - timer));
                                    }
                                    // Empty when nothing qualified; null is returned only for
                                    // cancel or type mismatch.
                                    return results.toArray(new A2bAdvancedResult[results.size()]);
                                }
                            };
                            ab.execute();
                        }
                    };

                    // Quick results are shown at once and an analytics event is sent. With no
                    // quick results the transfer search starts without asking.
                    if (arrayAdvancedSimple != null && arrayAdvancedSimple.length > 0) {
                        ((BusInfoNGApplication) getActivity().getApplication()).getDefaultTracker().send(
                                new HitBuilders.EventBuilder("info", "a2b/simple")
                                        .setLabel(_srcType + "/" + _srcName + "/" + _dstType + "/" + _dstName + "/" + arrayAdvancedSimple.length)
                                        .build());
                        tv.setText(getString(R.string.a2b_result, arrayAdvancedSimple.length));
                        lv.setAdapter(new A2bAdvancedResultAdapter(activity, arrayAdvancedSimple));
                        // The offer to extend appears only when the source and destination ids
                        // differ.
                        if (searchSrc != searchDst)
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.a2b_ext_title)
                                    .setMessage(R.string.a2b_ext_msg)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton(android.R.string.yes, extendSearch)
                                    .setNegativeButton(android.R.string.no, null)
                                    .show();
                    } else
                        extendSearch.onClick(null, 0);
                }
            });

            // Tapping a result opens a route page for direct results or a details page for
            // transfers.
            ListView lv = (ListView) findViewById(R.id.listview1);
            lv.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> listview, View view, int position, long id) {
                    A2bAdvancedResult res = (A2bAdvancedResult) listview.getItemAtPosition(position);
                    Intent i;
                    // a direct route opens the route page, an interchange opens the details page
                    if (res.route2 == 0) {
                        // route2 is 0 only for two-part keys, which the quick search and direct
                        // transfer results produce.
                        i = new Intent(activity, RouteSearch.class);
                        i.putExtra("id", res.route1);
                        i.putExtra("bound", res.route1bound);
                    } else {
                        i = new Intent(activity, A2bDetails.class);
                        i.putExtra("data", res);
                    }
                    // Types are sent one higher than stored here.
                    i.putExtra("src", searchSrc);
                    i.putExtra("srctype", _srcType + 1);
                    i.putExtra("dst", searchDst);
                    i.putExtra("dsttype", _dstType + 1);
                    startActivity(i);
                }
            });
            // Context Menu: Information / Time Table
            lv.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
                // Items 0 and 1 refer to the first route and items 2 and 3 to the second;
                // onContextItemSelected picks the route by whether the id is below 2.
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                    menu.add(0, 0, 0, R.string.a2b_cnxt_basic);
                    menu.add(0, 1, 0, R.string.a2b_cnxt_schedule);
                    ListView lv = (ListView) findViewById(R.id.listview1);
                    A2bAdvancedResultAdapter adapter = (A2bAdvancedResultAdapter) lv.getAdapter();
                    A2bAdvancedResult result = adapter.getItem(((AdapterContextMenuInfo) menuInfo).position);
                    if (result.route2item != null) {
                        menu.add(0, 2, 0, R.string.a2b_cnxt_basic);
                        menu.add(0, 3, 0, R.string.a2b_cnxt_schedule);
                    }
                }
            });

            // Shared by both place buttons. The button's id decides the "source" flag, and its
            // current label becomes the picker's filter once a place is chosen.
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(activity, AreaSelector.class);
                    int id = v.getId();
                    i.putExtra("source", id == R.id.ab_area1);
                    i.putExtra("srctype", _srcType);
                    CharSequence filter = "";
                    if (id == R.id.ab_area1) {
                        if (searchSrc != -1)
                            filter = ((Button) findViewById(R.id.ab_area1)).getText();
                    } else {
                        if (searchDst != -1)
                            filter = ((Button) findViewById(R.id.ab_area2)).getText();
                    }
                    i.putExtra("filter", filter);
                    // Request code 0 is handled by onActivityResult as a picker result.
                    startActivityForResult(i, 0);
                }
            };
            findViewById(R.id.ab_area1).setOnClickListener(listener);
            findViewById(R.id.ab_area2).setOnClickListener(listener);

            // Copies the source choice into the destination, including its type and name.
            findViewById(R.id.button04).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (searchSrc != -1) {
                        searchDst = searchSrc;
                        _dstType = _srcType;
                        _dstName = _srcName;
                        ((Button) findViewById(R.id.ab_area2)).setText(((Button) findViewById(R.id.ab_area1)).getText());
                    }
                }
            });
            // Copies the destination choice into the source.
            findViewById(R.id.button05).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (searchDst != -1) {
                        searchSrc = searchDst;
                        _srcType = _dstType;
                        _srcName = _dstName;
                        ((Button) findViewById(R.id.ab_area1)).setText(((Button) findViewById(R.id.ab_area2)).getText());
                    }
                }
            });

            // Runs after every listener is set, because restoring a full pair ends in performClick
            // on the search button.
            Bundle args = getArguments();
            if (args != null && args.containsKey("loaddata")) {
                Intent i = new Intent();
                i.putExtras(args);
                onActivityResult(3, Activity.RESULT_OK, i);
            }
            return rootView;
        }

        /**
         * Finds single routes serving both places with one provider query. Rows are grouped by
         * route and bound, and a result is built when a group tracked from a source-area row
         * reaches a destination-area row. Returns null on type mismatch, otherwise a possibly
         * empty array.
         */
        private A2bAdvancedResult[] a2bAreaSimple(int srcArea, int dstArea, int srcType, int dstType) {
            if (srcType != dstType)
                return null;

            ArrayList<A2bAdvancedResult> arrayAdvancedSimple = new ArrayList<A2bAdvancedResult>();
            final Activity activity = getActivity();
            final SharedPreferences settings = activity.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
            final String[] routeOnWhat = { "n.a", "s.n", "n.s" };
            // Types 0 and 2 need the extra table and its join condition.
            String tableJoin1 = (srcType == 2 || srcType == 0 ? ", n" : "");
            String tableJoin2 = (srcType == 2 || srcType == 0 ? "AND n._id=s.n " : "");
            String whereCond = "";
            int supportNight = Integer.parseInt(settings.getString("night", "0"));
            if (supportNight == 1)
                supportNight = Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY) >= 23 || Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY) < 6 ? 0 : 2;
            // Night filtering here excludes routes whose name starts with N.
            if (supportNight == 2)
                whereCond += "AND r.r NOT LIKE 'N%' ";
            // Rows give route id (0), db (1), route name (2), bound (3), area (4), price (6) and
            // stop number (8).
            Cursor cursor = activity.getContentResolver().query(
                    Contract.getUri("a2b/s/1"),
                    new String[]{routeOnWhat[srcType], tableJoin1, tableJoin2,
                            whereCond, Integer.toString(srcArea), Integer.toString(dstArea)},
                    null, null, null);
            if (cursor.moveToFirst()) {
                int rid = 0, bound = 0, boardStop = 0;
                boolean found = false;
                A2bAdvancedResult result = null;
                do {
                    // A new route or bound closes the pending group.
                    if (rid != cursor.getInt(0) || bound != cursor.getInt(3)) {
                        Log.i(LOGTAG, "A2BS: Pass 1, [4]=" + cursor.getInt(4) + " src=" + srcArea);
                        // Deduplicates by route id only, so the first kept bound of a route wins.
                        if (result != null) {
                            boolean dup = false;
                            for (A2bAdvancedResult item : arrayAdvancedSimple) {
                                if (item.route1 == result.route1) {
                                    dup = true;
                                    break;
                                }
                            }
                            if (!dup)
                                arrayAdvancedSimple.add(result);
                            result = null;
                        }
                        // Tracking starts only at a source-area row. Otherwise rid and bound stay
                        // unchanged, so each later row re-enters this branch until a source-area
                        // row appears.
                        if (cursor.getInt(4) == srcArea) {
                            rid = cursor.getInt(0);
                            bound = cursor.getInt(3);
                            boardStop = cursor.getInt(8);
                            result = null;
                            found = true;
                        } else {
                            result = null;
                            found = false;
                        }
                    }
                    // Each destination row overwrites the pending result, so the last destination
                    // row in the tracked group wins. Score and price both come from column 6,
                    // distance is 0 and the key is "route:bound".
                    if (found && cursor.getInt(4) == dstArea) {
                        Log.i(LOGTAG, "A2BS: Pass 2");
                        result = new A2bAdvancedResult(cursor.getDouble(6), 0, cursor.getDouble(6),
                                cursor.getInt(0) + ":" + cursor.getInt(3), // key is id + ":" + bound
                                boardStop, cursor.getInt(8), 0, 0);
                        RouteItem item1 = new RouteItem(cursor.getInt(1),
                                cursor.getString(2), cursor.getInt(0));
                        result.setRouteItems(item1, null);
                    }
                } while (cursor.moveToNext());
                // The final group is flushed after the loop with the same duplicate check.
                if (result != null) {
                    boolean dup = false;
                    for (A2bAdvancedResult item : arrayAdvancedSimple) {
                        if (item.route1 == result.route1) {
                            dup = true;
                            break;
                        }
                    }
                    if (!dup)
                        arrayAdvancedSimple.add(result);
                }
            }
            cursor.close();
            if (arrayAdvancedSimple.size() == 0)
                Log.i(LOGTAG, "a2bAreaSimple(): No hit");
            // Returns an empty array, not null, when nothing matched.
            return arrayAdvancedSimple.toArray(new A2bAdvancedResult[arrayAdvancedSimple.size()]);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Cancelled pickers and other non-OK results leave all selections unchanged.
            if (resultCode != Activity.RESULT_OK) return;

            FragmentActivity activity = getActivity();

            switch (requestCode) {
                case 0: { // Area Selector
                    int id, type;
                    boolean dir;
                    String nm;
                    String areaType;

                    Bundle bundle = data.getExtras();
                    Log.i(LOGTAG, "[OAR] AreaSelector result: src=" + bundle.getBoolean("source") + " r=" + bundle.getString("result_str"));

                    id = bundle.getInt("result");
                    type = bundle.getInt("type");
                    dir = bundle.getBoolean("source");
                    // Newlines from the picker become tabs, the form in which names are kept and
                    // later escaped with \033.
                    nm = bundle.getString("raw_str").replace('\n', '\t');
                    // The button label is the chosen place plus a type suffix: type 0, type 1, or
                    // any other type.
                    areaType = bundle.getString("result_str")
                            + getString(type == 0 ? R.string.a2b_type_a
                            : type == 1 ? R.string.a2b_type_s
                            : R.string.a2b_type_sg);
                    if (dir) {
                        searchSrc = id;
                        _srcType = type;
                        _srcName = nm;
                        // A new source type clears a destination of another type, since both
                        // searches require equal types.
                        if (_srcType != _dstType) {
                            searchDst = -1;
                            ((Button) findViewById(R.id.ab_area2)).setText(R.string.a2b_empty);
                        }
                    } else {
                        searchDst = id;
                        _dstType = type;
                        _dstName = nm;
                    }
                    ((Button) findViewById(dir ? R.id.ab_area1 : R.id.ab_area2)).setText(areaType);
                }
                break;
                case 1: { // Segment 1
                    // loaddata holds label, type and data separated by tabs; the data's parts are
                    // separated by \033.
                    String[] data1 = data.getExtras().getString("loaddata").split("\t"); // LTKCName, type, LTKCData
                    int index, type = Integer.parseInt(data1[1]);
                    String[] data2 = data1[2].split("\033");

                    if (type == 2)
                        index = Utility.getStopGroupID(activity, data2[1]); // id of W is name
                    else if (type == 1)
                        index = Utility.getNameID(activity, data2[1]); // id of S is name
                    else
                        index = Utility.getAreaIDWithNm(activity, data1[2]); // id of A is type+name
                    // An unresolved place (-1) leaves the current source untouched.
                    if (index != -1) {
                        searchSrc = index;
                        _srcType = type;
                        // Restores tabs so the name matches the form produced by the picker.
                        _srcName = data1[2].replace('\033', '\t');
                        ((Button) findViewById(R.id.ab_area1)).setText(data1[0]);
                    }
                    break;
                }
                case 2: { // Segment 2
                    // Same parsing as the source case, but the result fills the destination.
                    String[] data1 = data.getExtras().getString("loaddata").split("\t"); // LTKCName, type, LTKCData
                    int index, type = Integer.parseInt(data1[1]);
                    String[] data2 = data1[2].split("\033");

                    if (type == 2)
                        index = Utility.getStopGroupID(activity, data2[1]); // id of W is name
                    else if (type == 1)
                        index = Utility.getNameID(activity, data2[1]); // id of S is name
                    else
                        index = Utility.getAreaIDWithNm(activity, data1[2]); // id of A is type+name
                    if (index != -1) {
                        searchDst = index;
                        _dstType = type;
                        _dstName = data1[2].replace('\033', '\t');
                        ((Button) findViewById(R.id.ab_area2)).setText(data1[0]);
                    }
                    break;
                }
                case 3: { // Load data
                    Intent args = new Intent();
                    // Six tab-separated fields, in the layout built into _sessionString.
                    String[] data1 = data.getExtras().getString("loaddata").split("\t"); // src name, src type, src data, dst name, dst type, dst data
                    args.putExtra("loaddata", data1[0] + "\t" + data1[1] + "\t" + data1[2]);
                    // Reuses the source and destination handlers by calling this method
                    // recursively with request codes 1 and 2.
                    onActivityResult(1, Activity.RESULT_OK, args);
                    args.getExtras().clear();
                    args.putExtra("loaddata", data1[3] + "\t" + data1[4] + "\t" + data1[5]);
                    onActivityResult(2, Activity.RESULT_OK, args);
                    // Searches automatically only when both places resolved to ids.
                    if (searchSrc != -1 && searchDst != -1) {
                        findViewById(R.id.button1).performClick(); // send query automatically
                    }
                    break;
                }
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            final Activity activity = getActivity();
            final ListView lv = (ListView) findViewById(R.id.listview1);
            String str = null;
            A2bAdvancedResultAdapter adapter = (A2bAdvancedResultAdapter) lv.getAdapter();
            A2bAdvancedResult result = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            // Items 0 and 1 look up the first route and items 2 and 3 the second.
            Cursor cursor = activity.getContentResolver().query(Contract.getUri("r/i/" + (item.getItemId() < 2 ? result.route1 : result.route2)),
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                // Even ids show route information and odd ids the timetable, built from the row's
                // first two columns.
                switch (item.getItemId()) {
                    case 0: // Show info
                        str = RouteSearch.getRouteInfo(activity, cursor);
                        break;
                    case 2:
                        str = RouteSearch.getRouteInfo(activity, cursor);
                        break;
                    case 1: // View timetable
                        str = Utility.getTimetable(activity, cursor.getInt(0), cursor.getString(1));
                        break;
                    case 3:
                        str = Utility.getTimetable(activity, cursor.getInt(0), cursor.getString(1));
                        break;
                    default:
                        Log.e(LOGTAG, "onContextItemSelected(): itemId is invalid! (" + item.getItemId() + ")");
                        break;
                }
            } else
                Log.e(LOGTAG, "onContextItemSelected(): search returns no result!");
            cursor.close();
            // A dialog appears only when text was produced; a failed lookup only logs.
            if (str != null)
                new AlertDialog.Builder(activity)
                        .setMessage(str).setIcon(R.drawable.icon)
                        .setPositiveButton(getString(R.string.common_ok), null).show();
            return super.onContextItemSelected(item);
        }
    }
}

/*
 * Static helpers for a bus-information app: they read bundled or downloaded timetable ZIP
 * archives, query the app's DatabaseProvider for stops and areas, switch the UI locale, and open
 * map or arrival-time screens. The "language" entry in the "BusInfoNG" preferences drives both
 * setLanguage and getTimetable, and the presence of "dbdate" there decides whether a downloaded
 * archive is read instead of the bundled raw resource. Stop lookups return Cursors or
 * distance-sorted PositionSearchResult lists. Shared static state is a prefix table, an activity
 * list and the locale captured before the first override.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.businfo.extra.ATF;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("JavaDoc")
public class Utility {

    private static final String LOGTAG = "SKBI-U";

    /**
     * Maps a one-character prefix to a string resource id; 'S' and 'T' both map to db_nwst_t, so
     * they display the same text.
     */
    private final static HashMap<Character, Integer> sPrefix = new HashMap<>();

    static {
        sPrefix.put('P', R.string.db_nwst_p);
        sPrefix.put('M', R.string.db_nwst_m);
        sPrefix.put('E', R.string.db_nwst_e);
        sPrefix.put('H', R.string.db_nwst_h);
        sPrefix.put('S', R.string.db_nwst_t);
        sPrefix.put('T', R.string.db_nwst_t);
        sPrefix.put('N', R.string.db_nwst_n);
        sPrefix.put('1', R.string.db_nwst_1);
    }

    /**
     * When db is 5, only 'N' is translated and every other character is returned as itself; for
     * other db values, unknown characters come back as "??? " followed by the character, so the
     * result is never null.
     */
    public static String getPrefix(Context ct, int db, Character p) {
        if (db == 5) {
            if (p == 'N') return ct.getString(sPrefix.get(p));
            return Character.toString(p);
        }
        if (sPrefix.containsKey(p)) return ct.getString(sPrefix.get(p));
        return "??? " + p;
    }

    /**
     * Reads the 16-bit DOS date of the first entry in the bundled data_t archive: bits 9 and up
     * give years after 1980, bits 5 to 8 the month and bits 0 to 4 the day. Month and day are not
     * zero-padded, and getDbDate pads them. Returns null if the resource cannot be read.
     */
    public static String getInternalDatabaseDate(Context ct) {
        try {
            InputStream is = ct.getResources().openRawResource(R.raw.data_t);
            // ZIP local header: DOS date field at offset 12, little-endian
            is.skip(12);
            int date = is.read();
            date += is.read() << 8;
            is.close();
            return (1980 + (date >> 9)) + "/" + ((date & 0x1e0) >> 5) + "/" + (date & 0x1f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Activities in stack order; setCurrentTask trims everything after a given entry.
     */
    private static final ArrayList<Activity> sTasklist = new ArrayList<>();

    public static void pushTask(Activity a) {
    }

    /**
     * Finishes and removes every activity after current. If current is not in the list, indexOf
     * gives -1, so the loop starts at index 0 and clears the whole list.
     */
    public static void setCurrentTask(Activity current) {
        int currentIndex = sTasklist.indexOf(current);
        while (sTasklist.size() > currentIndex + 1) {
            // Extra activities
            Activity t = sTasklist.get(currentIndex + 1);
            // The check avoids calling finish twice on an activity already closing; it is removed
            // from the list either way.
            if (!t.isFinishing()) t.finish();
            sTasklist.remove(t);
        }
    }

    public static void removeLastTask(Activity to_be_removed) {
    }

    public static String[] getTasks(Context ct) {
        return new String[0];
    }

    private static Activity sMainactivity = null;

    /**
     * Extracts the timetable text for database db and route rt. A matching entry named fn, or one
     * named _fn, is read into ret; after the first match only an immediately following _fn entry
     * is read, and it replaces ret rather than being appended. Any other entry after a match stops
     * the scan. Returns "" when nothing matched or on an I/O error.
     */
    public static String getTimetable(Context ct, int db, String rt) {
        String ret = "", fn = db + "_" + rt + ".txt", _fn = db + "_" + rt + "_2.txt";
        ZipInputStream zis;
        ZipEntry ze;
        try {
            SharedPreferences settings = ct.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
            int lang = Integer.parseInt(settings.getString("language", "0"));
            int[] t = {0, R.raw.data_e, R.raw.data_t, R.raw.data_s};
            // Language 0 follows the system locale: traditional Chinese picks index 2, simplified
            // Chinese 3, anything else English (1).
            if (lang == 0) {
                Locale current_loc = Locale.getDefault();
                if (current_loc.equals(Locale.TRADITIONAL_CHINESE)) lang = 2;
                else if (current_loc.equals(Locale.SIMPLIFIED_CHINESE)) lang = 3;
                else lang = 1;
            } // Else, assume language is properly selected
            int db_raw = t[lang];
            InputStream is_db;
            // A stored "dbdate" means a downloaded archive exists in app-private storage with the
            // same per-language name, and it takes precedence over the bundled resource.
            if (settings.contains("dbdate")) {
                is_db = ct.openFileInput((new String[]{"", "data_e.zip", "data_t.zip", "data_s.zip"})[lang]);
            } else
                is_db = ct.getResources().openRawResource(db_raw);
            zis = new ZipInputStream(is_db);
            int slot = 0;
            while ((ze = zis.getNextEntry()) != null) {
                if (((slot == 0) && ze.getName().equalsIgnoreCase(fn)) || ze.getName().equalsIgnoreCase(_fn)) {
                    Log.i(LOGTAG, "match: fn=" + ze.getName() + " f1=" + fn + " f2=" + _fn);
                    // The buffer is sized from the entry's declared size, and the loop keeps
                    // reading because a single read may return fewer bytes than requested.
                    int size = (int) ze.getSize(), count = size;
                    byte[] raw = new byte[size];
                    int offset = 0;
                    while (count > 0) {
                        int got = zis.read(raw, offset, count);
                        count -= got;
                        offset += got;
                    }
                    // Carriage returns are removed so callers only see "\n" line breaks.
                    ret = new String(raw, "UTF-8").replaceAll("\r", "");
                    if (slot == 1) break;
                    slot = 1;
                } else if (slot == 1) {
                    Log.i(LOGTAG, "unmatch: expected=" + _fn + " found=" + ze.getName());
                    break;
                }
            }
            // ze is null only when the scan ran past the last entry instead of stopping on a
            // break, and that case is logged as a miss.
            if (ze == null) {
                Crashlytics.logException(new FileNotFoundException("getTimetable: No hit for " + fn));
                Log.w(LOGTAG, "getTimetable: No hit for " + fn);
            }
            zis.close();
        } catch (IOException e) {
            Log.e(LOGTAG, "getTimetable: ZIP Error", e);
            Crashlytics.logException(e);
        }
        return ret;
    }

    /**
     * Returns the int in column rf of the first row of table tbl whose column cf equals cval,
     * bound as a query argument; -1 means no row. Extra matching rows are ignored.
     */
    private static int getGenericId(Context ct, String tbl, String rf, String cf, String cval) {
        Cursor c = ct.getContentResolver().query(DatabaseProvider.Contract.getUri("g/" + tbl), new String[]{rf},
                cf + "=?", new String[]{cval}, null);
        if (c.moveToNext()) {
            int ob = c.getInt(0);
            c.close();
            return ob;
        } else {
            Log.w(LOGTAG, "getGenericId(): No result! tbl=" + tbl + " fld=" + cf + " val=" + cval);
            c.close();
            return -1;
        }
    }

    public static int getNameID(Context ct, String r) {
        return getGenericId(ct, "n", "_id", "r", r);
    }

    public static int getAreaIDWithNm(Context ct, String n) {
        return getGenericId(ct, "a", "_id", "n", n);
    }

    public static int getStopGroupID(Context ct, String r) {
        return getGenericId(ct, "n", "s", "r", r);
    }

    /**
     * The id is concatenated into the selection and joined through n.a=a._id; the caller owns and
     * must close the returned Cursor.
     */
    public static Cursor findAreaWithName(Context ct, int id) {
        ContentResolver cr = ct.getContentResolver();
        return cr.query(DatabaseProvider.Contract.getUri("g/a,s"),
                new String[]{"a._id AS _id", "a.n"}, "n_id=" + id + " AND n.a=a._id", null, null);
    }

    /**
     * DatabaseUtils.sqlEscapeString wraps the text in single quotes and doubles inner quotes, so
     * stripping the first and last characters leaves text ready to sit inside a hand-built
     * literal: it's becomes 'it''s' and then it''s.
     */
    public static String sqlEscapeString(String text) {
        String t = DatabaseUtils.sqlEscapeString(text);
        return t.substring(1, t.length() - 1);
    }

    /**
     * Every row gets the constant _id -1 so DISTINCT removes duplicates by name, road, coordinates
     * and group alone; only rows with s above 0 are kept, matched anywhere in n or r and ordered
     * by n then r.
     */
    public static Cursor findStopsWithName(Context ct, String text) {
        ContentResolver cr = ct.getContentResolver();
        String escaped = sqlEscapeString(text);
        return cr.query(DatabaseProvider.Contract.getUri("g/n"),
                new String[]{"DISTINCT -1 AS _id", "n", "r", "t", "g", "s"},
                "s>0 AND (n LIKE '%" + escaped + "%' OR r LIKE '%" + escaped + "%')", null, "n,r");
    }

    /**
     * One nearby stop with its distance from the search point; compareTo orders by ascending
     * distance so Collections.sort puts the nearest first.
     */
    public static class PositionSearchResult implements Comparable<PositionSearchResult> {
        public int _id, sg, nmn;
        public String nm, rd;
        public double lat, lng, distance;

        public PositionSearchResult(int id, String nm, String rd, double lat, double lng, int sg, double slng, double slat) {
            this._id = id;
            this.nm = nm;
            this.rd = rd;
            this.lng = lng;
            this.lat = lat;
            this.sg = sg;
            // Planar distance in coordinate units divided by 0.00000955; for example an offset of
            // 0.0000955 in longitude alone gives 10.
            distance = (Math.sqrt(Math.pow(Math.abs(lng - slng), 2) + Math.pow(Math.abs(lat - slat), 2)) / 0.00000955D);
        }

        /**
         * Expects columns in the order _id, n, r, t, g, s, as projected by
         * findStopsWithCoordinate, with t as latitude and g as longitude. Note the delegate takes
         * the search point as (slng, slat).
         */
        public PositionSearchResult(Cursor c, double slat, double slng) {
            this(c.getInt(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4), c.getInt(5), slng, slat);
        }

        @Override
        public int compareTo(@NonNull PositionSearchResult psr) {
            if (distance == psr.distance) return 0;
            return distance < psr.distance ? -1 : 1;
        }

        @Override
        public String toString() {
            return "{_id=" + _id + " nm=" + nm + " rd=" + rd + " lat=" + lat + " lng=" + lng + " sg=" +
                    sg + " nmn=" + nmn + " dst=" + distance + "}";
        }
    }

    /**
     * The query first keeps a square box of ±0.0023875 around the point, then the distance filter
     * keeps results under 250. Since 0.0023875 / 0.00000955 is 250, the kept circle fits exactly
     * inside the box and only its corners are dropped. An empty box yields an empty list.
     */
    public static ArrayList<PositionSearchResult> findStopsWithCoordinate(Context ct, double lat, double lng) {
        ContentResolver cr = ct.getContentResolver();
        Cursor c = cr.query(DatabaseProvider.Contract.getUri("g/n"), new String[]{"_id", "n", "r", "t", "g", "s"},
                "g BETWEEN " + (lng - 0.0023875) + " AND " + (lng + 0.0023875) + " AND t BETWEEN " + (lat - 0.0023875) + " AND " + (lat + 0.0023875),
                null, null);
        ArrayList<PositionSearchResult> r = new ArrayList<>();
        if (c.moveToFirst()) {
            do {
                PositionSearchResult psr = new PositionSearchResult(c, lat, lng);
                if (psr.distance < 250) r.add(psr);
            } while (c.moveToNext());
            Collections.sort(r);
            Log.i(LOGTAG, "findStopsWithCoordinate(): Results=" + r.size());
        } else
            Log.i(LOGTAG, "findStopsWithCoordinate(): No hits!");
        c.close();
        return r;
    }

    /**
     * Strings of five or more characters are cut to four and trimmed, so "12A X" becomes "12A";
     * shorter strings are returned unchanged.
     */
    public static String cleanRoute(String route) {
        if (route.length() >= 5) route = route.substring(0, 4).trim();
        return route;
    }

    /**
     * Applies the saved language (0 system, 1 English, 2 traditional Chinese, 3 simplified
     * Chinese) to both the JVM default locale and the context's resources. The system locale is
     * captured only on the first call, before any override, so choosing 0 later restores it rather
     * than the last forced locale.
     */
    public static Locale setLanguage(Context ct) {
        SharedPreferences settings = ct.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
        int lang = Integer.parseInt(settings.getString("language", "0"));
        if (sDefaultLocale == null)
            sDefaultLocale = Locale.getDefault();
        Locale[] l = {sDefaultLocale, Locale.ENGLISH, Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE};
        Log.i(LOGTAG, "lang=" + lang);
        Resources resources = ct.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = l[lang];
        Locale.setDefault(l[lang]);
        ct.getResources().updateConfiguration(configuration, resources.getDisplayMetrics());
        return Locale.getDefault();
    }

    private static Locale sDefaultLocale = null;

    /**
     * A null menu item acts as id 1 (map); id 2 opens the same map activity in street-view mode,
     * and any other id does nothing. The cursor must hold at least one row, since the title reads
     * the first and last stops. Any exception while building the stop list or starting the
     * activity shows an error dialog whose text depends on the id.
     */
    public static void detailsGoogleHelper(final Context ct, Cursor c, MenuItem mi, int focus,
                                           RouteItem ri, int type,
                                           double lat, double lng, int area1, int area2, int name1) {
        int id = mi == null ? 1 : mi.getItemId();
        Log.i(LOGTAG, "[DGH] id=" + id);
        if (id == 1 || id == 2) {
            try {
                ArrayList<NavigationService.NavigationItem.Stop> r = new ArrayList<>();
                c.moveToFirst();
                do {
                    // Six-column cursors use the two-argument Stop constructor, while cursors with
                    // other column counts use the single-argument one.
                    r.add(c.getColumnCount() == 6 ? new NavigationService.NavigationItem.Stop(c, true) : new NavigationService.NavigationItem.Stop(c));
                } while (c.moveToNext());
                Intent i = getMapClass(ct);
                i.putExtra("type", 0);
                i.putParcelableArrayListExtra("stops", r);
                i.putExtra("focus", focus);
                i.putExtra("area1", area1);
                i.putExtra("area2", area2);
                i.putExtra("name1", name1);
                if (id == 2) {
                    i.putExtra("title", ct.getString(R.string.details_sview));
                    i.putExtra("streetview", true);
                } else if (ri == null)
                    i.putExtra("title", ct.getString(R.string.a2bd_title));
                else
                    i.putExtra("title", ri.route + ": " + r.get(0).nm + "->" + r.get(r.size() - 1).nm);
                ct.startActivity(i);
            } catch (final Exception e) {
                new AlertDialog.Builder(ct).setTitle(R.string.common_error)
                        .setMessage(id == 1 ? R.string.details_nogmap : R.string.details_nosview)
                        .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.common_ok, null).show();
                Log.e(LOGTAG, "[DBH] Activity start error", e);
            }
        }
    }

    public static Intent getMapClass(Context ct) {
        return new Intent(ct, ShowMap.class);
    }

    /**
     * Route identity as database number plus route name; rid stays 0 when the two-argument
     * constructor is used.
     */
    public static class RouteItem {
        public int db, rid;
        public String route, src1, src2, dst1, dst2;

        public RouteItem(int db, String route) {
            this.db = db;
            this.route = route;
        }

        public RouteItem(int db, String route, int routeid) {
            this(db, route);
            this.rid = routeid;
        }

        @NonNull
        @Override
        public String toString() {
            return db + "\t" + route;
        }
    }

    /**
     * Shows a dialog at once and fills it with arrival times fetched off the UI thread.
     * setParameters copies the arguments into fields and returns the task so execute can be
     * chained.
     */
    public static void showNextDeparture(final Context ct, int db, int routeid, final String route, int side, int stop, String name, final double lat, final double lng) {
        new AsyncTask<Void, Void, String[]>() {
            private AlertDialog _ad;
            private Context _ct;
            private int _db, _routeId, _side, _stopNum;
            private String[] _result = null;
            private String _route, _name;
            private double _lat, _lng;

            public AsyncTask<Void, Void, String[]> setParameters(Context ct, int db, int routeId, String route, int side, int stopNum, String name,
                                                                 double lat, double lng) {
                _ct = ct;
                _db = db;
                _route = route;
                _name = name;
                _lat = lat;
                _lng = lng;
                _routeId = routeId;
                _side = side;
                _stopNum = stopNum;
                return this;
            }

            @Override
            protected void onPreExecute() {
                _ad = new AlertDialog.Builder(_ct).setTitle(_ct.getString(R.string.atf_title, _name)).setMessage(R.string.atf_wait).
                        setPositiveButton(android.R.string.ok, null).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dia) {
                        ;
                    }
                }).show();
                // OK stays disabled until onPostExecute has put a result or a no-data message into
                // the dialog.
                _ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }

            @Override
            protected String[] doInBackground(Void... nothing) {
                SharedPreferences settings = _ct.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
                // The task returns whatever the callback has stored in _result when fetchArrivals
                // returns; if it has not called back by then, null is returned and shown as no
                // data.
                ATF.getInstance().fetchArrivals(_ct, getDbDate(_ct), _db, _routeId, _route, _side, _stopNum, "", _lat, _lng, new ATF.ResultCallback() {
                    @Override
                    public void atfr(String[] d) {
                        Log.i(LOGTAG, "atfr, d=" + d);
                        if (_result != null)
                            Log.i(LOGTAG, "d=" + d.length);
                        _result = d;
                    }
                });
                Log.i(LOGTAG, "return, result=" + _result);
                if (_result != null) {
                    Log.i(LOGTAG, "result=" + _result.length);
                }
                return _result;
            }

            @Override
            protected void onPostExecute(String[] r) {
                if (r == null || r.length == 0) {
                    // Analytics events are sent only when the context is an Activity, because the
                    // tracker is reached through its Application.
                    if (_ct instanceof Activity)
                        ((BusInfoNGApplication) ((Activity) _ct).getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder("dataerror", "showNextDeparture")
                                .setLabel(_db + "/" + _route + "/" + _lat + "/" + _lng)
                                .build());
                    _ad.setMessage(_ct.getString(R.string.atf_no));
                } else {
                    if (_ct instanceof Activity)
                        ((BusInfoNGApplication) ((Activity) _ct).getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder("info", "showNextDeparture")
                                .setLabel(_db + "/" + _route + "/" + r.length)
                                .build());
                    // Lines starting with "* " are shown as is. Other lines are "text|flag":
                    // "12A|1" or a bare "12A" gets the atf_e suffix, while "12A|0" shows just
                    // "12A".
                    for (int i = 0; i < r.length; i++)
                        if (!r[i].startsWith("* ")) {
                            String[] route = r[i].split("\\|");
                            r[i] = route[0] + (route.length == 1 || route[1].equals("1") ? _ct.getString(R.string.atf_e) : "");
                        }
                    _ad.setMessage(_ct.getString(R.string.atf_request, new SimpleDateFormat("HH:mm").format(new Date())) + "\n\n" +
                            TextUtils.join("\n", r) + "\n\n" + _ct.getString(R.string.atf_note));
                }
                _ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }.setParameters(ct, db, routeid, route, side, stop, name, lat, lng).

                execute();
    }

    /**
     * Prefers the saved "dbdate", else the bundled archive's date, and normalizes either "/" or
     * "-" separated form to the year followed by two-digit month and day, so month 3 and day 7
     * become "0307" after the year. Returns null when neither source gives a date.
     */
    public static String getDbDate(Context ct) {
        SharedPreferences settings = ct.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
        String dbd = null;
        if (settings != null) dbd = settings.getString("dbdate", null);
        if (dbd == null)
            dbd = getInternalDatabaseDate(ct);
        if (dbd != null) {
            String t[] = dbd.split("\\/");
            if (t.length == 1) t = dbd.split("-");
            dbd = String.format("%s%02d%02d", t[0], Integer.parseInt(t[1]), Integer.parseInt(t[2]));
        }
        return dbd;
    }
}

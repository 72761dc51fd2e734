package com.pelmetro.businfo.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import com.pelmetro.businfo.android.pro.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DatabaseProvider extends ContentProvider {
    /**
     * Contract defining the interface of this DatabaseProvider
     */
    public static final class Contract {
        /**
         * Name of Content Provider
         */
        public static final String AUTHORITY = "com.pelmetro.businfo.android.pro.provider";

        // Request handlers

        /**
         * Action: generic query on the table named by the last path segment
         */
        public static final String ACTION_GENERIC = "g/";

        /**
         * Action: list databases available
         * <p/>
         * <b>-</b>
         * <p/>
         * <b>URI: content://AUTHORITY/d</b>
         * [projection]    No projection applied
         * [selection]     No selection applied
         * [selectionArgs] No selection args applied
         * [sortOrder]     No special sort order applied
         */
        public static final String ACTION_GETDBLIST = "d";

        /**
         * Action: list routes of a database
         * <p/>
         * <b>Returns list of route(s) in the specified database</b>
         * <p/>
         * <b>URI: content://AUTHORITY/r/d/<b><i>db</i></b></b>
         * [projection]    default: {"r._id","r.r","n1.n","n2.n","n3.n","n4.n"}
         * [selection]     default: "r.d=? AND n1._id=r.f AND n2._id=r.t AND n3._id=r.f2 AND n4._id=r.t2",{<i>db</i>}
         * [selectionArgs] default: {<i>db</i>}
         * [sortOrder]     No special sort order applied
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>_id</b>                Route ID</li>
         * <li><b>r</b>                  Route number</li>
         * <li><b>n1.n</b>               Starting stop</li>
         * <li><b>n2.n</b>               Ending stop</li>
         * <li><b>n3.n</b>               Starting stop (outbound)</li>
         * <li><b>n4.n</b>               Ending stop (outbound)</li>
         * </ul>
         */
        public static final String ACTION_GETROUTELIST = "r/d/";

        /**
         * Action: get route infornation with Route ID<br/>
         * <p/>
         * <b>Returns specified route</b>
         * <p/>
         * <b>URI: content://AUTHORITY/r/i/<b><i>route_id</i></b></b>
         * [projection]    default: {"r.d","r.r","n1.n","n2.n","r.n","r.a","r.tm","r.ln","n3.n","n4.n"}<br/>
         * [selection]     default: "n1._id=r.f AND n2._id=r.t AND n3._id=r.f2 AND n4._id=r.t2 AND r._id=?",{<i>route_id</i>}
         * [selectionArgs] default: {<i>route_id</i>}
         * [sortOrder]     No special sort order applied
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>d<b>                   Database name</li>
         * <li><b>r<b>                   Route number</li>
         * <li><b>n1.n<b>                Starting stop</li>
         * <li><b>n2.n<b>                Ending stop</li>
         * <li><b>r.n<b>                 Normal fare</li>
         * <li><b>r.a<b>                 Air conditioned fare</li>
         * <li><b>r.tm<b>                Travel time</li>
         * <li><b>r.ln<b>                Length in km</li>
         * <li><b>n3.n<b>                Starting stop (outbound)</li>
         * <li><b>n4.n<b>                Ending stop (outbound)</li>
         * </ul>
         */
        public static final String ACTION_GETROUTEINFO = "r/i/";

        /**
         * Action: get route with database and route number<br/>
         * <p/>
         * <b>Returns specified route</b>
         * <p/>
         * <b>URI: content://AUTHORITY/r/id/<b><i>db</i></b>/<b><i>number</i></b></b>
         * [projection]    No projection applied
         * [selection]     "r.d=? AND r.r=?"
         * [selectionArgs] {<i>db</i>,<i>number</i>}
         * [sortOrder]     No special sort order applied
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>0|1 rows</b>
         * </ul>
         */
        public static final String ACTION_GETROUTEID = "r/id/";

        /**
         * Action: get all stop(s) for route<br/>
         * <p/>
         * <b>Returns all stops for the specified route</b>
         * <p/>
         * <b>URI: content://AUTHORITY/s/rb/<b><i>route_id</i></b>|<b><i>bound</i></b></b>
         * [projection]    default: {"s._id AS _id","s.s","a.n","n.n","n.r","s.nc","s.ac","n.t","n.g","a._id","n._id","n.s"}<br/>
         * [selection]     default: "a._id=n.a AND n._id=s.n AND s.r=? AND s.b=?",{<i>route_id</i>,<i>bound</i>}
         * [selectionArgs] default: {<i>route_id</i>,<i>bound</i>}
         * [sortOrder]     default: s.s ASC
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>_id</b>                Stop ID</li>
         * <li><b>s.s</b>                Stop sequence</li>
         * <li><b>a.n</b>                Area name</li>
         * <li><b>n.n</b>                Stop name</li>
         * <li><b>n.r</b>                Stop name (English)</li>
         * <li><b>s.nc</b>               Normal fare</li>
         * <li><b>s.ac</b>               Air conditioned fare</li>
         * <li><b>n.t</b>                Latitude</li>
         * <li><b>n.g</b>                Longitude</li>
         * <li><b>a._id</b>              Area ID</li>
         * <li><b>n._id</b>              Stop ID</li>
         * <li><b>n.s</b>                Stop code</li>
         * </ul>
         */
        public static final String ACTION_GETSTOPS = "s/rb/";

        /**
         * Action: get route(s)<br/>
         * <p/>
         * <b>Returns routes matching the given selection</b>
         * <p/>
         * <b>URI: content://AUTHORITY/r</b>
         * [projection]    default: {"_id","d","r"}
         * [selection]     No default selection
         * [selectionArgs] No default selection args
         * [sortOrder]     default: "r,d"
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>_id</b>                Route ID</li>
         * <li><b>d</b>                  Database</li>
         * <li><b>r</b>                  Route number</li>
         * </ul>
         */
        public static final String ACTION_GETROUTE = "r";

        /**
         * Action: get all available route(s) with route number (common use:
         * prefix search)<br/>
         * <p/>
         * <b>Returns routes matching the specified route number pattern (prefix
         * match)</b>
         * <p/>
         * <b>URI: content://AUTHORITY/r/r<b>/<i>
         * route_pattern</i></b></b>
         * [projection] default: {"_id","d","r"}
         * [selection] appended to default query
         * [selectionArgs] No default selection args
         * [sortOrder] default: "r,d"
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>_id</b> Route ID</li>
         * <li><b>d</b> Database</li>
         * <li><b>r</b> Route number</li>
         * </ul>
         */
        public static final String ACTION_FINDROUTES = "r/r/";

        /**
         * Action: get route prefix(es)<br/>
         * <p/>
         * <b>Returns the next characters of route numbers matching prefix</b>
         * <p/>
         * <b>URI: content://AUTHORITY/p/<b><i>route_
         * prefix</i></b></b>
         * [projection] No projection applied
         * [selection] No selection applied
         * [selectionArgs] No selection args applied
         * [sortOrder] No special sort order applied
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>rs</b> Next character of route number that follows prefix</li>
         * </ul>
         */
        public static final String ACTION_GETPREFIXLIST = "p/";

        /**
         * Action: A2B simple query<br/>
         * <p/>
         * <b>Returns route and stop information to answer A to B problem</b>
         * <p/>
         * <b>URI: content://AUTHORITY/a2b/s/1</b>
         * [projection] fragments of the raw query: {column, extra tables, extra condition, extra condition, value, value}
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>id</b> Route ID</li>
         * <li><b>r.d</b> Database</li>
         * <li><b>r.r</b> Route number</li>
         * <li><b>s.b</b> Route bound</li>
         * <li><b>projection[0]</b> Given column</li>
         * <li><b>r.n</b> Normal fare</li>
         * <li><b>r.a</b> Air conditioned fare</li>
         * <li><b>s.n</b> Stop ID</li>
         * <li><b>s.s</b> Stop sequence</li>
         * </ul>
         */
        public static final String ACTION_A2BSIMPLE1 = "a2b/s/1";

        /**
         * Action: A2B interchange query<br/>
         * <p/>
         * <b>Returns routes with max and min sequence at given interchanges</b>
         * <p/>
         * <b>URI: content://AUTHORITY/a2b/i/2</b>
         * [projection] fragments of the raw query: {column, extra tables, extra condition, value, value}
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>s.r</b> Route ID</li>
         * <li><b>s.b</b> Route Bound</li>
         * <li><b>projection[0]</b> Given column</li>
         * <li><b>MAX(s.s)</b> Maxiumum sequence</li>
         * <li><b>MIN(s.s)</b> Minimum sequence</li>
         * </ul>
         */
        public static final String ACTION_A2BINTERCHANGE2 = "a2b/i/2";

        /**
         * Action: A2B interchange query<br/>
         * <p/>
         * <b>Returns stops of the given routes ordered by route, bound and sequence</b>
         * <p/>
         * <b>URI: content://AUTHORITY/a2b/i/3</b>
         * [projection] {column}
         * [selection] comma separated list of route IDs
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>s.r</b> Route ID</li>
         * <li><b>s.b</b> Route Bound</li>
         * <li><b>projection[0]</b> Given column</li>
         * <li><b>n.s</b> Stop code</li>
         * </ul>
         */
        public static final String ACTION_A2BINTERCHANGE3 = "a2b/i/3";

        /**
         * Action: A2B interchange query<br/>
         * <p/>
         * <b>Returns stops of the given routes matching a value or stop codes</b>
         * <p/>
         * <b>URI: content://AUTHORITY/a2b/i/4</b>
         * [projection] {column}
         * [selectionArgs] {route IDs, value, stop codes}
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>s.r</b> Route ID</li>
         * <li><b>s.b</b> Route Bound</li>
         * <li><b>projection[0]</b> Given column</li>
         * <li><b>n.s</b> Stop code</li>
         * </ul>
         */
        public static final String ACTION_A2BINTERCHANGE4 = "a2b/i/4";

        /**
         * Action: A2B interchange query<br/>
         * <p/>
         * <b>Returns stops of the given routes with position and fare</b>
         * <p/>
         * <b>URI: content://AUTHORITY/a2b/i/5</b>
         * [projection] {column}
         * [selection] route IDs
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>s.r</b> Route ID</li>
         * <li><b>s.b</b> Route Bound</li>
         * <li><b>s.s</b> Stop sequence</li>
         * <li><b>projection[0]</b> Given column</li>
         * <li><b>n.t</b> Latitude</li>
         * <li><b>n.g</b> Longitude</li>
         * <li><b>n.s</b> Stop code</li>
         * <li><b>s.ac</b> Air conditioned fare</li>
         * </ul>
         */
        public static final String ACTION_A2BINTERCHANGE5 = "a2b/i/5";

        /**
         * Action: get stops for the route.bound keys listed in selectionArgs[0]
         */
        public static final String ACTION_A2BSG2 = "a2b/g/2";

        /**
         * Action: get stops of a route bound within a sequence range
         */
        public static final String ACTION_A2BGSA = "a2b/gsa";

        /**
         * Action: list area<br/>
         * <p/>
         * <b>Returns list of area for the specified bus company</b>
         * <p/>
         * <b>URI: content://AUTHORITY/a/<b><u>#</u></b></b>
         * [projection]    default: {"DISTINCT b._id","b.n"}
         * [selection]     default: "a.b=b._id"
         */
        public static final String ACTION_GETAREA = "a/";

        /**
         * Action: get stop with ID<br/>
         * <p/>
         * <b>Returns the stop with the specified ID</b>
         * <p/>
         * <b>URI: content://AUTHORITY/n/i/<b>stop_id</b></b>
         * [projection]    default: {"n","r","t","g","s"}
         * [selection]     default: {"_id=?"},{<i>stop_id</i>}
         * [selectionArgs] default: {<i>stop_id</i>}
         */
        public static final String ACTION_GETNAMEWITHID = "n/i/";

        /**
         * Action: close database
         */
        public static final String ACTION_CLOSEDB = "db/close";

        /**
         * Action: find routes with stops inside a coordinate box
         * <p/>
         * <b>Returns list of route(s) with stops between the specified latitude and longitude bounds</b>
         * <p/>
         * <b>URI: content://AUTHORITY/r/c/</b>
         * [projection]    default: {"DISTINCT r._id AS _id","r.d","r.r"}
         * [selection]     Appended to default
         * [selectionArgs] latitude and longitude bounds
         * [sortOrder]     default: r.r, r.d
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>_id</b>                Route ID</li>
         * <li><b>r.d</b>                Database</li>
         * <li><b>r.r</b>                Route number</li>
         * </ul>
         */
        public static final String ACTION_FINDROUTESWITHCOORD = "r/c/";

        /**
         * Action: find routes containing a stop
         * <p/>
         * <b>Returns list of route(s) containing the specified stop</b>
         * <p/>
         * <b>URI: content://AUTHORITY/r/s/</b>
         * [projection]    default: {"DISTINCT r._id AS _id","r.d","r.r","s.b","n2.n","n3.n","r.n","r.a","tm","ln","s.n AS sid"}
         * [selection]     Appended to default; when null, s.n=? (the stop id)
         * [selectionArgs] default: {<i>stop id</i>}
         * [sortOrder]     default: r.d, r.r, s.b
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>_id</b>                Route ID</li>
         * <li><b>r.d</b>                Database</li>
         * <li><b>r.r</b>                Route number</li>
         * <li><b>s.b</b>                Bound</li>
         * <li><b>n2.n</b>               Starting stop</li>
         * <li><b>n3.n</b>               Ending stop</li>
         * <li><b>r.n</b>                Normal fare</li>
         * <li><b>r.a</b>                Air conditioned fare</li>
         * <li><b>tm</b>                 Travel time</li>
         * <li><b>ln</b>                 Length in km</li>
         * <li><b>sid</b>                Starting Stop id (bus stop as selected)</li>
         * </ul>
         */
        public static final String ACTION_FINDROUTESWITHSTOP = "r/s/";

        /**
         * Action: find stops within a fence
         * <p/>
         * <b>Returns route and stop(s) within the fence</b>
         * <p/>
         * <b>URI: content://AUTHORITY/f/</b>
         * [projection]    {"DISTINCT n._id AS _id","r._id","s.s","n.n","n.r","n.t","n.g"}
         * [selection]     "r.d=? AND r.r=? AND s.r=r._id AND s.b=? AND s.n=n._id AND (n.n=? OR n.r=?)"
         * [selectionArgs] {<i>db</i>,<i>route_number</i>,<i>bound</i>,<i>name</i>,<i>name_en</i>}
         * <p/>
         * <b>Returns:</b>
         * <ul>
         * <li><b>_id</b>                Stop ID</li>
         * <li><b>r._id</b>              Route ID</li>
         * <li><b>s.s</b>                Stop sequence</li>
         * <li><b>n.n</b>                Stop name</li>
         * <li><b>n.r</b>                Stop name (English)</li>
         * <li><b>n.t</b>                Latitude</li>
         * <li><b>n.g</b>                Longitude</li>
         * </ul>
         */
        public static final String ACTION_FINDSTOPSFORFENCE = "f/";

        /**
         * Generates a URI for the given Action type for use with the Content
         * Provider
         *
         * @param action
         *            The desired action
         * @return The completed URI for Content Provider to interpret
         */
        public static Uri getUri(String action) {
            return Uri.parse("content://" + AUTHORITY + "/" + action);
        }
    }

    private final int[] _dbnames = { 0, R.string.db_name_0,
                                     1, R.string.db_name_1,
                                     2, R.string.db_name_2,
                                     3, R.string.db_name_3,
                                     4, R.string.db_name_4, };

    private static final String LOGTAG = "SKBI-DP";
    private static final UriMatcher sUriMatcher;
    private static final int CODE_GENERIC = 1;
    private static final int CODE_GETDBLIST = 2;
    private static final int CODE_GETROUTELIST = 3;
    private static final int CODE_FINDROUTES = 4;
    private static final int CODE_GETROUTEINFO = 5;
    private static final int CODE_GETSTOPS = 6;
    private static final int CODE_GETROUTE = 7;
    private static final int CODE_GETPREFIXLIST = 8;
    private static final int CODE_A2BSIMPLE1 = 9;
    private static final int CODE_A2BINTERCHANGE2 = 10;
    private static final int CODE_A2BINTERCHANGE3 = 11;
    private static final int CODE_A2BINTERCHANGE4 = 12;
    private static final int CODE_A2BINTERCHANGE5 = 13;
    private static final int CODE_A2BSG2 = 15;
    private static final int CODE_A2BGSA = 16;
    private static final int CODE_GETAREA = 17;
    private static final int CODE_GETNAMEWITHID = 19;
    private static final int CODE_CLOSEDB = 22;
    private static final int CODE_FINDROUTESWITHCOORD = 23;
    private static final int CODE_FINDROUTESWITHSTOP = 21;
    private static final int CODE_FINDSTOPSFORFENCE = 25;
    private static final int CODE_GETROUTEID = 24;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GENERIC + "*",
                CODE_GENERIC);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETDBLIST,
                CODE_GETDBLIST);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETROUTELIST
                + "#", CODE_GETROUTELIST);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETROUTEID
                + "#/*", CODE_GETROUTEID);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_FINDROUTESWITHSTOP
                + "#", CODE_FINDROUTESWITHSTOP);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_FINDROUTES + "*",
                CODE_FINDROUTES);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETROUTEINFO + "#",
                CODE_GETROUTEINFO);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETSTOPS + "*",
                CODE_GETSTOPS);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETROUTE,
                CODE_GETROUTE);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETROUTE + "*",
                CODE_GETROUTE);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETPREFIXLIST,
                CODE_GETPREFIXLIST);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETPREFIXLIST
                + "*", CODE_GETPREFIXLIST);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BSIMPLE1,
                CODE_A2BSIMPLE1);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BINTERCHANGE2,
                CODE_A2BINTERCHANGE2);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BINTERCHANGE3,
                CODE_A2BINTERCHANGE3);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BINTERCHANGE4,
                CODE_A2BINTERCHANGE4);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BINTERCHANGE5,
                CODE_A2BINTERCHANGE5);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BSG2, CODE_A2BSG2);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BGSA, CODE_A2BGSA);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETAREA + "#",
                CODE_GETAREA);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETNAMEWITHID + "#",
                CODE_GETNAMEWITHID);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_CLOSEDB,
                CODE_CLOSEDB);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_FINDROUTESWITHCOORD,
                CODE_FINDROUTESWITHCOORD);
        sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_FINDSTOPSFORFENCE,
                CODE_FINDSTOPSFORFENCE);
    }

    // class SKBIDBOpenHelper extends SQLiteOpenHelper
    private class SKBIDBOpenHelper extends SQLiteOpenHelper {
        private static final String LOGTAG = "SKCF-FDP-OH";
        private static final int DBVERSION = 2;
        private SQLiteDatabase _db = null;
        private File _datafile = null, _strfile;
        private Context _context;

        public SKBIDBOpenHelper(Context c, String database) {
            super(c, database, null, DBVERSION);
            _context = c;
        }

        public synchronized SQLiteDatabase getWritableDatabase() {
            throw new UnsupportedOperationException();
        }

        public void onCreate(SQLiteDatabase db) {
            Log.i(LOGTAG, "onCreate()");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(LOGTAG, "onUpgrade(): Upgrade from version " + oldVersion
                    + " to " + newVersion + ", calling onCreate()");
            onCreate(db);
        }

        public void onOpen(SQLiteDatabase db) {
            Log.i(LOGTAG, "onOpen()");
            super.onOpen(db);
        }

        public synchronized void close() {
            Log.i(LOGTAG, "close()");
            if (_db != null)
                _db.close();
            _db = null;

            // delete temp files
            if (_datafile != null) {
                _datafile.delete();
                _strfile.delete();
            }
        }

        public synchronized SQLiteDatabase getReadableDatabase() {
            Log.i(LOGTAG, "getReadableDatabase()");
            if (_db != null)
                return _db;
            int i, j, n, seed_size;
            PackageManager pm = _context.getPackageManager();
            Signature sig = null;
            byte[] buf = new byte[2064];

            try {
                sig = pm.getPackageInfo(_context.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures[0];
            } catch (PackageManager.NameNotFoundException ex) {
            }

            byte[] seed = null;
            File path = _context.getExternalFilesDir(null);
            // check if signature.dat is sdcard
            if ((new File(path, "signature.dat")).exists()) {
                FileInputStream f;
                try {
                    f = new FileInputStream(new File(path, "signature.dat"));
                    seed_size = (int) (new File(path, "signature.dat")).length();
                    seed = new byte[seed_size];
                    f.read(seed);
                    f.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else
                seed = sig.toByteArray();

            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(seed);
                seed = md.digest();
            } catch (NoSuchAlgorithmException ex) {
            }

            SharedPreferences prefs = _context.getSharedPreferences(
                    "BusInfoNG", Context.MODE_PRIVATE);
            String dbdate_ext = prefs
                    .getString("dbdate", "");
            boolean use_int_dbdata = false;
            String dbdate_int = Utility.getInternalDatabaseDate(_context);
            if (dbdate_ext.length() > 0) {
                Log.i(LOGTAG, "dbdate_ext=" + dbdate_ext
                        + " dbdate_int=" + dbdate_int);
                if ((new Date(dbdate_ext)).after(new Date(dbdate_int))
                        && _context.getFileStreamPath("busdata2.db").exists())
                    use_int_dbdata = true;
                if (!use_int_dbdata)
                    prefs.edit().remove("dbdate").commit();
            }

            SecretKeySpec skeySpec = new SecretKeySpec(seed, "AES");
            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);

                File f1 = null, f2 = null;
                for (n = 0; n < 3 && (f1 == null || f2 == null); n++) {
                    try {
                        if (n == 0)
                            f1 = new File("/cache");
                        else if (n == 1) {
                            f1 = new File(Environment
                                    .getExternalStorageDirectory()
                                    + "/Android/data/"
                                    + _context.getPackageName() + "/cache");
                        } else
                            // if n == 2
                            f1 = _context.getCacheDir();

                        f1.mkdirs();
                        if (!f1.canWrite())
                            continue;
                        Log.i(LOGTAG, "Write path=" + f1);
                    } catch (Exception ex) {
                        break;
                    }

                    try {
                        byte[] b1 = new byte[4];
                        ByteBuffer byteBuf = ByteBuffer.wrap(b1);
                        byteBuf.order(ByteOrder.LITTLE_ENDIAN);

                        int lang = Integer
                                .parseInt(prefs.getString(
                                        "language", "0"));
                        if (lang == 0) {
                            Locale l = Locale.getDefault();
                            if (l.equals(Locale.TRADITIONAL_CHINESE))
                                lang = 2;
                            else if (l.equals(Locale.SIMPLIFIED_CHINESE))
                                lang = 3;
                            else
                                lang = 1;
                        }

                        int[] idx = { 0, R.raw.busstr2_e, R.raw.busstr2_t,
                                R.raw.busstr2_s };
                        InputStream fi = null;
                        for (j = 0; j < 2; j++) {
                            int id;
                            if (j == 0) {
                                f2 = _datafile = new File(f1, "busdata2.db");
                                id = R.raw.busdata2;
                            } else {
                                id = idx[lang];
                                f2 = _strfile = new File(f1, "busstr2.db");
                            }
                            if (use_int_dbdata)
                                fi = _context.openFileInput(j == 0 
                                                            ? "busdata2.db" 
                                                            : new String[] { "", "busstr2_e.db", "busstr2_t.db", "busstr2_s.db" }[lang]);
                            else
                                fi = _context.getResources()
                                        .openRawResource(id);

                            // extract filesize from the last four bytes.
                            fi.skip(fi.available() - 4);
                            fi.read(b1);
                            byteBuf.position(0);
                            int fs = byteBuf.getInt();
                            Log.i(LOGTAG, "Write: " + f2.getName()
                                    + " of size " + (fs - 16));
                            
                            if (use_int_dbdata) {
                                fi.close();
                                fi = _context.openFileInput(j == 0 
                                        ? "busdata2.db" 
                                        : new String[] { "", "busstr2_e.db", "busstr2_t.db", "busstr2_s.db" }[lang]);    
                            } else
                                fi.reset();
                                
                            GZIPInputStream gzi = new GZIPInputStream(fi);
                            DataOutputStream fo = new DataOutputStream(
                                    new FileOutputStream(f2));

                            // only the first block is encrypted, the rest is copied as is
                            byte[] b = new byte[fs - buf.length];
                            int nb, nr;
                            for (nb = 0, i = buf.length; i > 0;) {
                                if ((nr = gzi.read(buf, nb, i)) <= 0)
                                    break;
                                nb += nr;
                                i -= nr;
                            }
                            fo.write(cipher.doFinal(buf));

                            for (nb = 0, i = b.length; i > 0;) {
                                if ((nr = gzi.read(b, nb, i)) <= 0)
                                    break;
                                nb += nr;
                                i -= nr;
                            }
                            fo.write(b);

                            fo.close();
                            fi.close();
                        }
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        f1 = f2 = null;
                    }
                }
            } catch (Exception ex) {
            }
            
            // delete on exit
            File f = _datafile;
            f.deleteOnExit();
            _db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);

            f = _strfile;
            f.deleteOnExit();
            _db.execSQL("ATTACH DATABASE '" + f.getAbsolutePath()
                    + "' AS busstr");

            return _db;
        }

    }

    private SKBIDBOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        return true;
    }

    //
    // Helper method to escape quotes
    //
    private String escapeString(String str) {
        String res;
        res = DatabaseUtils.sqlEscapeString(str);
        res = res.substring(1, res.length() - 1);
        return res;
    }

    //
    // Query statement constructor,
    // returns corresponding cursor object for given uri.
    //
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase rdb;
        MatrixCursor dbList;
        int i;
        String tbl = null, sql = null, s;

        switch (sUriMatcher.match(uri)) {
        //
        // Generic action
        //
        case CODE_GENERIC: {
            tbl = uri.getLastPathSegment();
            break;
        }

        // Get list of databases
        case CODE_GETDBLIST: {
            dbList = new MatrixCursor(new String[] { "_id", "n" });
            for (i = 0; i < _dbnames.length; i += 2)
                dbList.addRow(new Object[] { _dbnames[i],
                        getContext().getString(_dbnames[i + 1]) });
            return dbList;
        }

        // Get list of routes of a database
        case CODE_GETROUTELIST: {
            if (projection == null)
                projection = new String[] { "r._id", "r.r", "n1.n", "n2.n",
                        "n3.n", "n4.n" };
            if (selection == null) {
                selection = "r.d=? AND n1._id=r.f AND n2._id=r.t AND n3._id=r.f2 AND n4._id=r.t2";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            }
            tbl = "r, n n1, n n2, n n3, n n4";
            break;
        }

        // Find routes
        case CODE_FINDROUTES:
        case CODE_GETROUTE: {
            if (projection == null)
                projection = new String[] { "_id", "d", "r" };
            if (sUriMatcher.match(uri) == CODE_FINDROUTES) {
                if (selection == null)
                    selection = "";
                else
                    selection += " AND ";
                selection += "r LIKE '"
                        + escapeString(uri.getLastPathSegment()) + "%'";
            }
            tbl = "r";
            if (sortOrder == null)
                sortOrder = "r,d";
            break;
        }

        // Get bus route information
        case CODE_GETROUTEINFO: {
            if (projection == null)
                projection = new String[] { "r.d", "r.r", "n1.n", "n2.n",
                        "r.n", "r.a", "r.tm", "r.ln", "n3.n", "n4.n" };
            tbl = "r, n n1, n n2, n n3, n n4";
            if (selection == null) {
                selection = "n1._id=r.f AND n2._id=r.t AND n3._id=r.f2 AND n4._id=r.t2 AND r._id=?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            }
            break;
        }

        // Get bus stops
        case CODE_GETSTOPS: {
            if (projection == null)
                projection = new String[] { "s._id AS _id", "s.s", "a.n",
                        "n.n", "n.r", "s.nc", "s.ac", "n.t", "n.g", "a._id",
                        "n._id", "n.s" };
            tbl = "s,a,n";
            if (selection == null) {
                selection = "a._id=n.a AND n._id=s.n AND s.r=? AND s.b=?";
                selectionArgs = uri.getLastPathSegment().split("\\|");
            }
            if (sortOrder == null)
                sortOrder = "s.s";
            break;
        }

        //
        // Action: get route prefixes
        //
        case CODE_GETPREFIXLIST: {
            s = uri.toString();
            i = 1;
            if (!s.endsWith("/"))
                i = uri.getLastPathSegment().length() + 1;
            sql = new StringBuilder().append(
                    "SELECT DISTINCT substr(r," + i + ",1) rs FROM r")
                    .append(" WHERE r.r LIKE '")
                    .append(s.endsWith("/") ? "" : escapeString(uri
                            .getLastPathSegment())).append("%' ORDER BY rs")
                    .toString();
            break;
        }

        //
        // Action: A2B simple route search, raw SQL built from projection fragments
        //
        case CODE_A2BSIMPLE1: {
            sql = "SELECT DISTINCT r._id AS id, r.d, r.r, s.b, "
                    + projection[0] + ", r.n, r.a, s.n, s.s"
                    + " FROM r, s" + projection[1] + " WHERE s.r=r._id "
                    + projection[2] + projection[3] + "AND " + projection[0]
                    + " IN (" + projection[4] + "," + projection[5]
                    + ") ORDER BY r.a, r.r, r.d, s.b, s.s";
            break;
        }

        // Get bus interchanges
        case CODE_A2BINTERCHANGE2: {
            sql = "SELECT DISTINCT s.r,s.b," + projection[0]
                    + ",MAX(s.s), MIN(s.s)"
                    + " FROM s, n" + projection[1]
                    + " WHERE s.n=n._id AND " + projection[2] + projection[0]
                    + " IN (" + projection[3] + "," + projection[4]
                    + ") GROUP BY s.r,s.b,n.a ORDER BY s.r";
            break;
        }

        case CODE_A2BINTERCHANGE3: {
            sql = "SELECT s.r,s.b," + projection[0] + ",n.s"
                    + " FROM s, n WHERE s.n=n._id AND s.r IN (" + selection
                    + ") ORDER BY s.r,s.b,s.s";
            break;
        }

        case CODE_A2BINTERCHANGE4: {
            sql = "SELECT DISTINCT s.r,s.b," + projection[0] + ",n.s"
                    + " FROM s, n WHERE s.n=n._id" + " AND s.r IN ("
                    + selectionArgs[0] + ") AND (" + projection[0] + "="
                    + selectionArgs[1] + " OR n.s IN (" + selectionArgs[2]
                    + "))";
            break;
        }

        case CODE_A2BINTERCHANGE5: {
            sql = "SELECT s.r,s.b,s.s," + projection[0]
                    + ",n.t,n.g,n.s,s.ac"
                    + " FROM s, n WHERE s.n=n._id AND s.r IN ('" + selection
                    + "') ORDER BY s.r,s.b,s.s";
            break;
        }

        case CODE_A2BSG2: {
            sql = "SELECT DISTINCT (s.r||'.'||s.b) AS rtbd, s.s, s.n,n.t,n.g,n.s,s.ac"
                    + " FROM s, n WHERE rtbd IN ("
                    + selectionArgs[0]
                    + ") and n._id=s.n order by n._id";
            break;
        }

        case CODE_A2BGSA: {
            if (projection == null)
                projection = new String[] { "s._id AS _id", "s.s", "a.n",
                        "n.n", "n.r", "s.nc", "s.ac", "n.t", "n.g", "a._id",
                        "n._id", "n.s" };
            if (selection == null)
                selection = "a._id=n.a AND n._id=s.n AND s.r=? AND s.b=? AND s.s BETWEEN ? AND ?";
            tbl = "s,a,n";
            if (sortOrder == null)
                sortOrder = "s.s";
            break;
        }

        // Get area
        case CODE_GETAREA: {
            if (uri.getLastPathSegment().equals("0")
                    && (selection == null || selection.length() == 0)) {
                if (projection == null)
                    projection = new String[] { "DISTINCT b._id", "b.n" };
                if (sortOrder == null)
                    sortOrder = "b.n";
                tbl = "b, a";
                selection = "a.b=b._id";
            } else {
                if (selection == null || selection.length() == 0)
                    selection = " b=" + escapeString(uri.getLastPathSegment());
                else
                    selection = " n LIKE '%" + escapeString(selection) + "%'";
                if (projection == null)
                    projection = new String[] { "_id", "n" };
                if (sortOrder == null)
                    sortOrder = "n";
                tbl = "a";
            }
            break;
        }

        // Get stop with stop id
        case CODE_GETNAMEWITHID: {
            if (projection == null)
                projection = new String[] { "n", "r", "t", "g", "s" };
            tbl = "n";
            if (selection == null) {
                selection = "_id=?";
                selectionArgs = new String[] { uri.getLastPathSegment() };
            }
            break;
        }

        // Find routes near coordinates
        case CODE_FINDROUTESWITHCOORD: {
            if (projection == null)
                projection = new String[] { "DISTINCT r._id AS _id", "r.d",
                        "r.r" };

            selection = (selection == null ? "" : (selection + " AND "))
                    + "s.n=n._id AND s.r=r._id AND n.t BETWEEN ? AND ? AND n.g BETWEEN ? AND ?";

            if (selectionArgs == null)
                selectionArgs = new String[] { uri.getLastPathSegment() };

            if (sortOrder == null)
                sortOrder = "r.r, r.d";
            tbl = "r, s, n";
            break;
        }

        // Find stops of a route bound matching the given name
        case CODE_FINDSTOPSFORFENCE: {
            projection = new String[] { "DISTINCT n._id AS _id", "r._id",
                    "s.s", "n.n", "n.r", "n.t", "n.g" };
            tbl = "r, s, n";
            selection = "r.d=? AND r.r=? AND s.r=r._id AND s.b=? AND s.n=n._id AND (n.n=? OR n.r=?)";
            break;
        }

        // Find routes through a stop
        case CODE_FINDROUTESWITHSTOP: {
            if (projection == null)
                projection = new String[] { "DISTINCT r._id AS _id", "r.d",
                        "r.r", "s.b", "n2.n", "n3.n", "r.n", "r.a", "tm",
                        "ln", "s.n AS sid" };
            selection = (selection == null ? "s.n=? AND " : (selection + " AND "))
                    + "s.n=n1._id AND s.r=r._id AND n2._id=r.f AND n3._id=r.t";
            if (selectionArgs == null)
                selectionArgs = new String[] { uri.getLastPathSegment() };

            if (sortOrder == null)
                sortOrder = "r.d, r.r, s.b";
            tbl = "r, s, n n1, n n2, n n3";
            break;
        }

        case CODE_GETROUTEID: {
            List<String> urilist = uri.getPathSegments();
            String d = urilist.get(urilist.size() - 2), r = urilist
                    .get(urilist.size() - 1);
            selection = "r.d=? AND r.r=?";
            selectionArgs = new String[] { d, r };
            tbl = "r";
            break;
        }

        case CODE_CLOSEDB: {
            synchronized (this) {
                if (mOpenHelper != null)
                    mOpenHelper.close();
                mOpenHelper = null;
            }
            return null;
        }

        default: {
            Log.e(LOGTAG, "No handler defined for specified Uri! " + uri);
            return null;
        }
        }

        if (tbl == null && sql == null)
            return null;

        synchronized (this) {
            if (mOpenHelper == null)
                mOpenHelper = new SKBIDBOpenHelper(getContext(), "");
            rdb = mOpenHelper.getReadableDatabase();
            if (sql != null) {
                Log.i(LOGTAG, "raw query: " + sql);
                return rdb.rawQuery(sql, null);
            } else {
                Log.i(LOGTAG, "comp query: tbl=" + tbl + " selection="
                        + selection + " args=" + selectionArgs);
                return rdb.query(tbl, projection, selection, selectionArgs,
                        null /* groupBy */, null /* having */, sortOrder);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

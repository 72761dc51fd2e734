/*
 * Lets the user pick a route from a chosen route database and returns its id to the caller. The
 * databases come from the "d" query and are offered in a dialog opened by the database button or
 * the company menu item. Choosing one stores its position in mDB and reruns loadTask, which
 * queries that database's routes and swaps them into the list's CursorAdapter behind a progress
 * dialog. Tapping a row sends the row's first column back as "id" with RESULT_OK and finishes,
 * which also pops the task pushed in onCreate.
 */
package com.pelmetro.businfo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmetro.businfo.android.pro.R;

public class RouteList extends BaseActivity {
    private static String LOGTAG = "SKBI-RL";
    /**
     * Set in onCreateOptionsMenu; the database dialog reads it to change the company icon, so the
     * menu must exist before a database is chosen.
     */
    Menu menu;
    /**
     * Position of the chosen database in the "d" cursor. It selects the route query path and the
     * logo, and 0 matches the menu's initial logo.
     */
    int mDB = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routelist);
        setTitle(R.string.rl_title);
        final ContentResolver resolver = getContentResolver();
        // Kept open for the life of the activity because the database dialog is rebuilt from it on
        // every button click.
        final Cursor dbCursor = resolver.query(DatabaseProvider.Contract.getUri("d"), null, null, null, null);
        final ListView listView = (ListView) findViewById(R.id.listview1);
        // Can run on any thread because its UI work is posted to listView. Both posts go through
        // the same queue, so the progress dialog is shown before the swap that removes it.
        final Runnable loadTask = new Runnable() {
            @Override
            public void run() {
                // show the loading dialog:
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(1);
                    }
                });
                // query db:
                final Cursor results = resolver.query(DatabaseProvider.Contract.getUri("r/d/" + mDB), null, null, null, null);
                Log.i(LOGTAG, "Results=" + results.getCount());
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter keeps the results cursor; the one it replaces is closed.
                        if (listView.getAdapter() != null) ((CursorAdapter) listView.getAdapter()).getCursor().close();
                        listView.setAdapter(new CursorAdapter(RouteList.this, results) {
                            private LayoutInflater inflater = null;

                            @Override
                            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                                if (inflater == null) {
                                    inflater = (LayoutInflater) context
                                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                }
                                View view = inflater.inflate(R.layout.listitem, null);
                                bindView(view, context, cursor);
                                return view;
                            }

                            @Override
                            public void bindView(View view, final Context context, Cursor cursor) {
                                // Column 1 is the route id text and columns 2 to 5 are the begin
                                // and end of each direction. An id longer than 4 characters shows
                                // its first 4 trimmed plus Utility.getPrefix for the fifth
                                // character, so "12  X" shows "12" and the prefix for 'X'.
                                String id = cursor.getString(1);
                                String dir1_begin = cursor.getString(2);
                                String dir1_end = cursor.getString(3);
                                String dir2_begin = cursor.getString(4);
                                String dir2_end = cursor.getString(5);
                                String directionInfo;

                                // The first match wins. Identical directions give one right arrow,
                                // reversed ones like A,B,B,A give a two-way arrow, and a direction
                                // 1 start equal to both ends of direction 2 gives a circular
                                // arrow. Anything else gives two lines, and A,A,A,A takes the
                                // first case.
                                if (dir1_begin.equals(dir2_begin)
                                        && dir1_end.equals(dir2_end)) {
                                    directionInfo = dir1_begin + "\u2192" + dir1_end;
                                } else if (dir1_begin.equals(dir2_end)
                                        && dir1_end.equals(dir2_begin)) {
                                    directionInfo = dir1_begin + "\u2194" + dir1_end;
                                } else if (dir1_begin.equals(dir2_begin)
                                        && dir1_begin.equals(dir2_end)) {
                                    directionInfo = dir1_begin + "\u21ba" + dir1_end;
                                } else {
                                    directionInfo = dir1_begin + "\u2192" + dir1_end + "\n" + dir2_begin + "\u2192" + dir2_end;
                                }

                                ((TextView) view.findViewById(android.R.id.text1))
                                        .setText((id.length() > 4 ? id.substring(0, 4).trim() + " " + Utility.getPrefix(context, mDB, id.charAt(4)) : id)
                                                + "\n" + directionInfo);
                            }

                            @Override
                            protected void finalize() throws Throwable {
                                // When the adapter is collected its cursor is closed too.
                                Log.i(LOGTAG, "Close cursor");
                                getCursor().close();
                                super.finalize();
                            }
                        });
                        // hide the loading dialog:
                        removeDialog(1);
                    }
                });
            }
        };
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                                    long id) {
                // The cursor is positioned on the tapped row, and its column 0 is read as an int
                // id for the result.
                Cursor cursor = ((CursorAdapter) adapter.getAdapter())
                        .getCursor();
                cursor.moveToPosition(position);
                Intent result = new Intent(RouteList.this, RouteSearch.class);
                result.putExtra("id", cursor.getInt(0));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        // Starts with the first database, matching logo 0 set in onCreateOptionsMenu.
        mDB = 0;
        ((Button) findViewById(R.id.dbbutton))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog lists dbCursor's "n" column; which is the tapped row position
                        // and is stored as mDB.
                        new AlertDialog.Builder(RouteList.this).setCursor(
                                dbCursor, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mDB = which;
                                        menu.findItem(R.id.menu_company).setIcon(RouteSearch.RouteItemAdapter.getLogo(RouteList.this, which));
                                        // The reload runs on a new thread so the query stays off
                                        // the UI thread; results come back through listView.post.
                                        new Thread(loadTask).start(); // trigger loading:
                                    }
                                }, "n").show();
                    }
                });
        // onCreate runs on the UI thread, so runOnUiThread runs loadTask at once and the first
        // query happens before onCreate returns.
        runOnUiThread(loadTask);
        // Paired with Utility.removeLastTask in finish.
        Utility.pushTask(this);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Dialog id 1 is the loading dialog that loadTask shows and removes.
        if (id == 1) {
            return ProgressDialog.show(this, getString(R.string.app_name),
                    getString(R.string.common_loading));
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    public String toString() {
        return getTitle().toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.routelist, menu);
        this.menu = menu;
        menu.findItem(R.id.menu_company).setIcon(RouteSearch.RouteItemAdapter.getLogo(RouteList.this, 0));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item always counts as handled; the company item just replays a click on the database
        // button.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menu_company) {
            findViewById(R.id.dbbutton).performClick();
        }

        return true;
    }

    @Override
    public void finish() {
        Utility.removeLastTask(this);
        super.finish();
    }
}

/*
 * Lists the stops of one route direction and attaches the actions a user can take on each stop.
 * onCreate queries the content provider for the stops of the route and direction in its intent,
 * then hands the cursor to bindDetails. bindDetails installs a StopItemAdapter, a click dialog, a
 * context menu and the label. The adapter tints each row by fare band and highlights the source
 * and destination stops, or the stop near the last known location. The adapter, the listeners and
 * the posted runnable all share one cursor, so each listener first moves it to the row it needs.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.businfo.extra.StopFence;

import java.util.ArrayList;

public class Details extends Activity
{
	private static final String LOGTAG = "SKBI-D";

	/**
	 * Binds stop rows from the cursor. The constructor makes one pass over the cursor to
	 * precompute each row's fare band and the row near the last location, then leaves the cursor
	 * on its first row.
	 */
	public static class StopItemAdapter extends CursorAdapter
	{
		@SuppressWarnings("deprecation")
		public StopItemAdapter(Context context, Cursor c, int srctype,
				int dsttype, int src, int dst, Location lastloc)
		{
			super(context, c);
			_srctype = srctype;
			_dsttype = dsttype;
			_src = src;
			_dst = dst;
			_lastLocation = lastloc;
			// One fare band per cursor row, indexed by cursor position; an empty cursor leaves
			// this zero-length and locationHighlight at -1.
			_pricetype = new int[c.getCount()];
			float curPrice = 0.0F;
			int curType = 0;
			int idx = 0;
			if (c.moveToFirst())
			{
				while (true)
				{
					// A new band starts whenever column 6 differs from the previous row, and a
					// zero fare always maps to band 0. For example, fares 0, 9.8, 9.8, 12.1, 9.8
					// give bands 0, 1, 1, 2, 3, because the counter only grows and is not reset on
					// a repeated fare.
					if (c.getFloat(6) != curPrice)
					{
						curPrice = c.getFloat(6);
						if (curPrice == 0.0F)
							curType = 0;
						else
							curType++;
					}
					_pricetype[idx++] = curType;
					// Straight-line distance in raw degrees between the location and the row's
					// columns 7 and 8. If several rows fall within 0.000955, the last one wins
					// because the loop keeps going.
					if (_lastLocation != null
							&& Math.sqrt(Math.pow(
									Math.abs(_lastLocation.getLatitude()
											- c.getDouble(7)), 2) + Math.pow(
									Math.abs(_lastLocation.getLongitude()
											- c.getDouble(8)), 2)) <= 0.000955)
						locationHighlight = c.getPosition();
					// Rewinds after the last row so the adapter starts from the top.
					if (!c.moveToNext())
					{
						c.moveToFirst();
						break;
					}
				}
			}
		}

		private LayoutInflater _layoutInflater = null;
		private int _srctype, _dsttype;
		private int _src, _dst;
		private Location _lastLocation;
		/**
		 * Background colors picked by fare band, with band 0 drawn transparent.
		 */
		private int[] _colors =
		{ Color.TRANSPARENT, 0xffff8080, 0xff80ff80, 0xff8080ff, 0xffffff80,
				0xff80ffff, 0xffff80ff, 0xff808080, 0xff000000, };
		private int[] _pricetype;
		/**
		 * Cursor position of the row to highlight in location mode, or -1 when there is none.
		 */
		public int locationHighlight = -1;

		@Override
		public void bindView(View view, Context context, Cursor c)
		{
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			// Shows column 1 and column 2 on the first line and column 3 below them.
			tv.setText(c.getString(1) + " " + c.getString(2) + "\n"
					+ c.getString(3));
			// 0x12345678 marks that the default text color is not yet known
			if (textColor == 0x12345678)
			{
				textColor = tv.getTextColors().getDefaultColor();
			}
			// Mode 4 matches the stop by column 1. Other nonzero types match column type+8; for
			// example, srctype 1 compares column 9 with _src. The source row gets a green
			// background and the destination a blue one. Rows that don't match get the saved
			// default text color back, because row views are reused.
			if (_srctype == 4 || _dsttype == 4)
			{
				if (c.getInt(1) == _src)
				{
					Log.i("SKBI:SIA", "Set green@" + c.getString(3));
					tv.setBackgroundColor(0xff004000);
					tv.setTextColor(Color.WHITE);
				}
				else if (_dst != 0 && c.getInt(1) == _dst)
				{
					Log.i("SKBI:SIA", "Set blue@" + c.getString(3));
					tv.setBackgroundColor(0xff000040);
					tv.setTextColor(Color.WHITE);
				}
				else
				{
					tv.setBackgroundColor(Color.TRANSPARENT);
					tv.setTextColor(textColor);
				}
			}
			else if (_srctype > 0 || _dsttype > 0)
			{
				// Only _src is tested against column srctype+8 and only _dst against column
				// dsttype+8, so the source and destination may use different columns.
				if (c.getInt(_srctype + 8) == _src)
				{
					Log.i("SKBI:SIA", "Set green@" + c.getString(3));
					tv.setBackgroundColor(0xff004000);
					tv.setTextColor(Color.WHITE);
				}
				else if (_dst != 0 && c.getInt(_dsttype + 8) == _dst)
				{
					Log.i("SKBI:SIA", "Set blue@" + c.getString(3));
					tv.setBackgroundColor(0xff000040);
					tv.setTextColor(Color.WHITE);
				}
				else
				{
					tv.setBackgroundColor(Color.TRANSPARENT);
					tv.setTextColor(textColor);
				}
			}
			else
			{
				Log.i(LOGTAG, "ASSERT: _srctype==_dsttype==0");
				// Without a source or destination, the highlight falls on the row chosen in the
				// constructor or by getLocationStop.
				if (_lastLocation != null)
				{
					if (locationHighlight == c.getPosition())
					{
						tv.setBackgroundColor(0xff004000);
						tv.setTextColor(Color.WHITE);
						locationHighlight = c.getPosition();
					}
					else
					{
						tv.setBackgroundColor(Color.TRANSPARENT);
						tv.setTextColor(textColor);
					}
				}
				else
				{
					tv.setBackgroundColor(Color.TRANSPARENT);
					tv.setTextColor(textColor);
				}
			}
			// The fare band tint goes on a separate background view, so it shows in every mode.
			view.findViewById(android.R.id.background).setBackgroundColor(
					_colors[_pricetype[c.getPosition()]]);
		}

		public void setLastLocation(Location l)
		{
			_lastLocation = l;
		}

		/**
		 * Returns the first row whose columns 7 and 8 lie inside a square of ±0.0014325 degrees
		 * around the last location, and makes that row the highlighted one. The square is wider
		 * than the constructor's 0.000955 radius. Returns null when there is no location or no row
		 * matches, and leaves the cursor on the matching row or past the end.
		 */
		public NavigationService.NavigationItem.Stop getLocationStop()
		{
			Cursor c = getCursor();
			NavigationService.NavigationItem.Stop ret = null;
			if (_lastLocation != null && c.moveToFirst())
				do
				{
					double lat = c.getDouble(7);
					double lng = c.getDouble(8);
					if (lng >= _lastLocation.getLongitude() - 0.0014325
							&& lng <= _lastLocation.getLongitude() + 0.0014325
							&& lat >= _lastLocation.getLatitude() - 0.0014325
							&& lat <= _lastLocation.getLatitude() + 0.0014325)
					{
						locationHighlight = c.getPosition();
						ret = new NavigationService.NavigationItem.Stop(c);
						break;
					}
				} while (c.moveToNext());
			return ret;
		}

		public StopItemAdapter(Context context, Cursor c, int srctype,
				int dsttype, int src, int dst)
		{
			this(context, c, srctype, dsttype, src, dst, null);
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent)
		{
			// Creates the inflater on first use and reuses it for later rows.
			if (_layoutInflater == null)
				_layoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = _layoutInflater.inflate(R.layout.listitem, null);
			bindView(v, context, c);
			return v;
		}

		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();
			// Closes the shared cursor when the adapter is collected.
			getCursor().close();
		}
	}

	public static void bindDetails(final Activity context,
			final Utility.RouteItem ri, final int rid, final int side,
			Cursor cursor, TextView label, ListView lv)
	{
		bindDetails(context, ri, rid, side, cursor, label, lv, 0, 0, 0, 0);
	}

	public static void bindDetails(final Activity context,
			final Utility.RouteItem ri, final int rid, final int side,
			Cursor cursor, TextView label, ListView lv, int srctype,
			int dsttype, int src, int dst)
	{
		bindDetails(context, ri, rid, side, cursor, label, lv, srctype,
				dsttype, src, dst, null);
	}

	/**
	 * Wires the list for one route direction. srctype, dsttype, src and dst choose the highlight
	 * mode described in the adapter. lastloc enables the location highlight when both types are 0.
	 */
	public static void bindDetails(final Activity context,
			final Utility.RouteItem ri, final int rid, final int side,
			final Cursor cursor, TextView label, ListView lv, int srctype,
			int dsttype, int src, int dst, Location lastloc)
	{
		lv.setAdapter(new StopItemAdapter(context, cursor, srctype, dsttype,
				src, dst, lastloc));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Takes the cursor from the adapter and moves it to the clicked row before any
				// column is read.
				Cursor cursor = ((StopItemAdapter) parent.getAdapter())
						.getCursor();
				cursor.moveToPosition(position);
				StringBuffer msg = new StringBuffer();
				msg.append(context.getString(R.string.details_stop)
						+ cursor.getString(1) + "\n");
				msg.append(context.getString(R.string.details_area)
						+ cursor.getString(2) + "\n");
				msg.append(context.getString(R.string.details_name)
						+ cursor.getString(3) + "\n");
				msg.append(context.getString(R.string.details_location)
						+ cursor.getString(4) + "\n");
				double normalFare = cursor.getDouble(5);
				// With no stored normal fare, it is taken as half the air-conditioned fare rounded
				// to one decimal. For example, a fare of 9.8 gives round(9.85 * 10 / 2) / 10 = 4.9.
				if (normalFare == 0)
					normalFare = Math.round((cursor.getFloat(6) + 0.05) * 10 / 2) / 10.;
				float fare = cursor.getFloat(6);
				// The fare line is left out when the air-conditioned fare in column 6 is 0.
				if (fare != 0)
					msg.append(context.getString(R.string.main_ac) + fare
							+ " (" + Double.toString(normalFare) + ")");
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(msg.toString())
						.setTitle(context.getString(R.string.details_title))
						.setPositiveButton(
								context.getString(R.string.common_ok), null)
						.setNeutralButton(
								context.getString(R.string.menu_atf),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface di,
											int id)
									{
										// Reads the cursor when the button is pressed, so it uses
										// whatever row the shared cursor is on at that moment.
										Utility.showNextDeparture(context,
												ri.db, rid, ri.route, side,
												cursor.getInt(1),
												cursor.getString(3),
												cursor.getDouble(7),
												cursor.getDouble(8));
									}
								})
						.setNegativeButton(R.string.details_map,
								new DialogInterface.OnClickListener()
								{

									@Override
									public void onClick(DialogInterface dialog,
											int which)
									{
										Utility.detailsGoogleHelper(context,
												cursor, null,
												cursor.getInt(1), ri, 0,
												cursor.getDouble(7),
												cursor.getDouble(8), 0, 0,
												cursor.getInt(10));
									}
								}).show();
				// When hosted in an ActivityGroup, the embedded activity named "map" is told which
				// position was clicked, so both views follow the same stop.
				if (context instanceof ActivityGroup)
				{
					Activity act = ((ActivityGroup) context)
							.getLocalActivityManager().getActivity("map");
					if (act != null)
						((MapUpdateInterface) act).seekTo(position);
				}
			}
		});
		// Handles every context menu entry by item id. It reads the row that onCreateContextMenu
		// moved the cursor to. Ids 1 and 2, and any id not listed, go to detailsGoogleHelper.
		// Returning false lets normal menu handling continue.
		MenuItem.OnMenuItemClickListener omicl = new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem mi)
			{
				if (mi.getItemId() == 3)
				{
					ArrayList<NavigationService.NavigationItem> items = new ArrayList<NavigationService.NavigationItem>();
					// Keeps stops 0 through the selected row. The position is taken before the
					// cursor is passed to NavigationItem. For example, selecting row 2 keeps three
					// stops and marks the third as last.
					int startPosition = cursor.getPosition() + 1;
					NavigationService.NavigationItem item = new NavigationService.NavigationItem(ri.db, ri.route, 0, cursor);
					items.add(item);
					ArrayList<NavigationService.NavigationItem.Stop> stops = item.stops;
					while (stops.size() > startPosition) item.stops.remove(startPosition);
					item.stops.get(item.stops.size()-1).last = true;
					// Navigation starts only for a BaseActivity, which runs the start through
					// prepareStartNavigation.
					if (context instanceof BaseActivity)
						((BaseActivity) context).prepareStartNavigation(new Runnable()
						{

							@Override
							public void run()
							{
								NavigationService.startNavigation(context, items);
							}
						});
				}
				else if (mi.getItemId() == 4)
				{
					Intent intent = new Intent(context, FindStopResult.class);
					intent.putExtra("index", cursor.getInt(10));
					intent.putExtra("itemstring", cursor.getString(3));
					context.startActivity(intent);
				}
				else if (mi.getItemId() == 5)
					Utility.showNextDeparture(context, ri.db, rid, ri.route,
							side, cursor.getInt(1), cursor.getString(3),
							cursor.getDouble(7), cursor.getDouble(8));
				else if (mi.getItemId() == 6)
				{
					// Refuses to create a fifth fence: with 4 or more stored fences it shows a
					// limit dialog instead of dialog 6.
					if (StopFence.getFences(context).length() >= 4)
						new android.app.AlertDialog.Builder(context)
								.setTitle(R.string.adn)
								.setMessage(R.string.fc_limit)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(R.string.common_ok, null)
								.show();
					else
					{
						Bundle extras = new Bundle();
						extras.putInt("db", ri.db);
						extras.putString("r", ri.route);
						extras.putInt("b", side);
						extras.putInt("st", cursor.getInt(1));
						extras.putString("nm", cursor.getString(3));
						extras.putString("rd", cursor.getString(4));
						// Dialogs 6 and 7 get the route, direction and stop fields through the
						// extras bundle, under the short keys used here.
						context.showDialog(6, extras);
					}
				}
				else if (mi.getItemId() == 7)
				{
					Bundle extras = new Bundle();
					extras.putInt("db", ri.db);
					extras.putString("r", ri.route);
					extras.putInt("b", side);
					extras.putInt("st", cursor.getInt(1));
					extras.putString("nm", cursor.getString(3));
					extras.putString("rd", cursor.getString(4));
					context.showDialog(7, extras);
				}
				else
					Utility.detailsGoogleHelper(context, cursor, mi,
							cursor.getInt(1), ri, 0, cursor.getDouble(7),
							cursor.getDouble(8), 0, 0, cursor.getInt(10));
				return false;
			}
		};
		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo)
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				cursor.moveToPosition(info.position);
				// Rows whose column 7 is 0 get no context menu, since every entry needs the stop's
				// coordinates.
				if (cursor.getDouble(7) != 0)
				{
					menu.add(Menu.NONE, 1, Menu.NONE, R.string.details_gmap)
							.setOnMenuItemClickListener(omicl);
					menu.add(Menu.NONE, 2, Menu.NONE, R.string.details_sview)
							.setOnMenuItemClickListener(omicl);
					menu.add(Menu.NONE, 3, Menu.NONE,
							R.string.details_navigate).setOnMenuItemClickListener(
							omicl);
					menu.add(Menu.NONE, 4, Menu.NONE, R.string.details_routes).setOnMenuItemClickListener(omicl);
					menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_atf).setOnMenuItemClickListener(omicl);
					menu.add(Menu.NONE, 6, Menu.NONE, R.string.adn_create).setOnMenuItemClickListener(omicl);
					menu.add(Menu.NONE, 7, Menu.NONE, R.string.fsl_create).setOnMenuItemClickListener(omicl);
				}
			}
		});
		// In mode 4, when the intent's "bound" extra equals this side, the next-departure action
		// opens on its own for the source stop. Posting to the list defers it until the current
		// setup on the UI thread has finished.
		if (srctype == 4)
		{
			int bd = context.getIntent().getIntExtra("bound", -1);
			if (bd != -1 && bd == side)
				lv.post(new Runnable()
				{
					@Override
					public void run()
					{
						// src is treated as 1-based here, so stop 3 is cursor row 2.
						cursor.moveToPosition(src - 1);
						// Stand-in menu item that triggers the next-departure entry (id 5)
						omicl.onMenuItemClick(new MenuItem()
						{
							@Override
							public int getItemId()
							{
								return 5;
							}

							@Override
							public Intent getIntent()
							{
								return null;
							}

							@Override
							public int getOrder()
							{
								return 0;
							}

							@Override
							public void setShowAsAction(int actionEnum)
							{
							}

							@Override
							public char getAlphabeticShortcut()
							{
								return 0;
							}

							@Override
							public int getGroupId()
							{
								return 0;
							}

							@Override
							public Drawable getIcon()
							{
								return null;
							}

							@Override
							public ContextMenu.ContextMenuInfo getMenuInfo()
							{
								return null;
							}

							@Override
							public char getNumericShortcut()
							{
								return 0;
							}

							@Override
							public SubMenu getSubMenu()
							{
								return null;
							}

							@Override
							public CharSequence getTitle()
							{
								return null;
							}

							@Override
							public CharSequence getTitleCondensed()
							{
								return null;
							}

							@Override
							public boolean hasSubMenu()
							{
								return false;
							}

							@Override
							public boolean isCheckable()
							{
								return false;
							}

							@Override
							public boolean isChecked()
							{
								return false;
							}

							@Override
							public boolean isEnabled()
							{
								return false;
							}

							@Override
							public boolean isVisible()
							{
								return false;
							}

							@Override
							public MenuItem setAlphabeticShortcut(char arg0)
							{
								return null;
							}

							@Override
							public MenuItem setCheckable(boolean arg0)
							{
								return null;
							}

							@Override
							public MenuItem setChecked(boolean arg0)
							{
								return null;
							}

							@Override
							public MenuItem setEnabled(boolean arg0)
							{
								return null;
							}

							@Override
							public MenuItem setIcon(Drawable arg0)
							{
								return null;
							}

							@Override
							public MenuItem setIcon(int arg0)
							{
								return null;
							}

							@Override
							public MenuItem setIntent(Intent arg0)
							{
								return null;
							}

							@Override
							public MenuItem setNumericShortcut(char arg0)
							{
								return null;
							}

							@Override
							public MenuItem setOnMenuItemClickListener(
									MenuItem.OnMenuItemClickListener arg0)
							{
								return null;
							}

							@Override
							public MenuItem setShortcut(char arg0, char arg1)
							{
								return null;
							}

							@Override
							public MenuItem setTitle(int arg0)
							{
								return null;
							}

							@Override
							public MenuItem setTitle(CharSequence arg0)
							{
								return null;
							}

							@Override
							public MenuItem setTitleCondensed(CharSequence arg0)
							{
								return null;
							}

							@Override
							public MenuItem setVisible(boolean arg0)
							{
								return null;
							}

							@Override
							public boolean collapseActionView()
							{
								return false;
							}

							@Override
							public boolean expandActionView()
							{
								return false;
							}

							@Override
							public ActionProvider getActionProvider()
							{
								return null;
							}

							@Override
							public View getActionView()
							{
								return null;
							}

							@Override
							public boolean isActionViewExpanded()
							{
								return false;
							}

							@Override
							public MenuItem setActionProvider(ActionProvider provider)
							{
								return null;
							}

							@Override
							public MenuItem setActionView(View view)
							{
								return null;
							}

							@Override
							public MenuItem setActionView(int resId)
							{
								return null;
							}

							@Override
							public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener)
							{
								return null;
							}

							@Override
							public MenuItem setShowAsActionFlags(int actionEnum)
							{
								return null;
							}
						});
					}
				});
		}
		// The label reads "first stop -> last stop" from column 3. Afterwards the cursor is left
		// on the last row.
		cursor.moveToFirst();
		String lt = cursor.getString(3) + "->";
		cursor.moveToLast();
		label.setText(lt + cursor.getString(3));
	}

	/**
	 * Default text color shared by every adapter. It starts at the sentinel and takes the color of
	 * the first row view bound.
	 */
	private static int textColor = 0x12345678;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.details);
		Bundle extras = getIntent().getExtras();
		// Requests the stops for route id and bound through the provider path "s/rb/<id>|<bound>".
		Uri uri = DatabaseProvider.Contract.getUri("s/rb/" + extras.getInt("id")
				+ "|" + extras.getInt("bound"));
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		String route = extras.getString("route");
		int srctype, dsttype;
		// Each of srctype and dsttype falls back to the single "type" extra when its own key is
		// missing.
		if (extras.containsKey("srctype"))
			srctype = extras.getInt("srctype");
		else
			srctype = extras.getInt("type");
		if (extras.containsKey("dsttype"))
			dsttype = extras.getInt("dsttype");
		else
			dsttype = extras.getInt("type");
		Log.i(LOGTAG, "onCreate(): id=" + extras.getInt("id") + " bd="
				+ extras.getInt("bound") + " ct=" + cursor.getCount());
		bindDetails(this, new Utility.RouteItem(extras.getInt("db"), route,
				extras.getInt("id")), extras.getInt("id"),
				extras.getInt("bound"), cursor, (TextView) findViewById(R.id.label1), (ListView) findViewById(R.id.listview1),
				srctype, dsttype, extras.getInt("src"), extras.getInt("dst"));
		// Routes of five or more characters show their first four characters, trimmed, followed by
		// the prefix that Utility.getPrefix derives from the fifth character. For example, "1234X"
		// gives "1234 " plus getPrefix(..., 'X'). Shorter routes are shown as given.
		setTitle(getString(R.string.details_info)
				+ (route.length() >= 5 ? route.substring(0, 4).trim()
						+ " "
						+ Utility.getPrefix(this, extras.getInt("db"),
								Character.valueOf(route.charAt(4))) : route));
		// Registers this activity with Utility; finish undoes this through removeLastTask.
		Utility.pushTask(this);
	}

	@Override
	public String toString()
	{
		return (String) getTitle();
	}

	@Override
	public void finish()
	{
		// Removes the task entry pushed in onCreate before the activity closes.
		Utility.removeLastTask(this);
		super.finish();
	}
}

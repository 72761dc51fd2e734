/*
 * An activity and its fragment let the user pick an area or a stop and return the choice as result
 * extras named source, type, result, result_str and raw_str. Typing in the criteria box queries
 * the content provider for matching areas and stop names. Tapping a row drills down from a big
 * area to its subareas and then to their stops. Each level opened is pushed on a stack, so Back
 * re-runs the parent level. A GPS menu item or voice input can also start a search; the GPS path
 * treats the first stop found near the last known location as a tapped stop.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.pelmetro.businfo.android.pro.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Hosts the fragment and passes key presses to it first, so the Back key walks up the fragment's
 * level stack before the activity's default handling runs.
 */
public class AreaSelector extends BaseActivity {

	AreaSelectorFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basefragment);
		fragment = new AreaSelectorFragment();
		// The launching intent's extras, such as source and srctype, become the fragment
		// arguments, which the fragment's getIntent turns back into an Intent.
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
				fragment).commit();
		setTitle(R.string.as_title);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (fragment.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	public static class AreaSelectorFragment extends Fragment implements
			MapUpdateCallback {
		private ViewGroup rootView;
		/**
		 * Row type codes that processSelection branches on: negative values are action rows (GPS,
		 * back, use area) and positive values are data levels.
		 */
		private final int RESULT_GPS = -1, RESULT_BACK = -2,
				RESULT_USEAREA = -3, RESULT_BIGAREA = 1, RESULT_SUBAREA = 2,
				RESULT_STOP = 3;

		private ProgressDialog mProgressDialog;
		/**
		 * Number of action rows placed ahead of the data rows in the current list; onTap adds it
		 * to a position, and filterAreas sets it to 0 because its lists have no action rows.
		 */
		private int mRecordBase;
		private Location mLastLocation;
		private final Handler mHandler = new Handler();
		private final String LOGTAG = "SKBI-AS";

		private View findViewById(int id) {
			return rootView.findViewById(id);
		}

		/**
		 * Shows a cancellable progress dialog and asks the fused provider only for the cached last
		 * location, without requesting a new fix. The dialog is cancelled on every path, whether
		 * or not a location or stop is found.
		 */
		private void findMyLocation() {
			final Activity context = getActivity();
			mProgressDialog = ProgressDialog.show(context, context.getTitle(),
					getString(R.string.gps_seeking), true, true);
			FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
			fusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
                Location location = task.isSuccessful() ? task.getResult() : null;
                Log.i(LOGTAG, "Play Services connected, last location=" + location);
                if (location != null) {
                    mProgressDialog.setMessage(getString(R.string.gps_searching));
                    mLastLocation = location;
                    Log.i(LOGTAG, "[OLC] Last location=" + location);

                    ArrayList<Utility.PositionSearchResult> results = Utility.findStopsWithCoordinate(context, mLastLocation.getLatitude(), mLastLocation.getLongitude());
                    // Only the first hit is used, and it goes through the same RESULT_STOP path as
                    // a tapped stop row.
                    if (results.size() > 0) {
                        Utility.PositionSearchResult entry = results.get(0);
                        processSelection(new AreaResult(RESULT_STOP, entry._id, entry.nm + "\n" + entry.rd, entry.sg));
                    }
                    else
                        Log.i(LOGTAG, "[OLC] No hits!");
                    mProgressDialog.cancel();
                }
                else mProgressDialog.cancel();
            });
		}

		/**
		 * Rebuilds the top-level list from the lowercased criteria, which are passed to the
		 * provider as the selection. Empty text lists big areas only; other text lists matching
		 * subareas followed by matching stops.
		 */
		private void filterAreas() {
			String text = ((EditText) findViewById(R.id.as_criteria)).getText()
					.toString().toLowerCase();
			ArrayList<AreaResult> list = new ArrayList<>();
			Activity context = getActivity();
			ContentResolver resolver = context.getContentResolver();

			Cursor cursor = resolver.query(DatabaseProvider.Contract.getUri("a/0"), null, text, null, null);
			if (cursor.moveToFirst()) {
				do {
					// The text decides the level: "" gives big-area rows that drill into subareas,
					// while "park" gives subarea rows that go straight to subarea handling.
					list.add(new AreaResult(text.length() == 0 ? RESULT_BIGAREA
							: RESULT_SUBAREA, cursor.getInt(0), cursor
							.getString(1)));
				} while (cursor.moveToNext());
			}
			cursor.close();

			ArrayList<NavigationService.NavigationItem.Stop> stops = new ArrayList<>();
			if (text.length() > 0) {
				cursor = Utility.findStopsWithName(context, text);
				if(cursor.moveToFirst()) {
					do {
						String n = cursor.getString(1), r = cursor.getString(2);
						int s = cursor.getInt(5);
						// stops with a zero stop group are skipped as well
						boolean doAdd = s != 0;
						// Linear scan over the stops already added: a row with the same name,
						// direction and group as an earlier one is skipped, so two "Main
						// St"/"North"/group 7 rows list once.
						for(NavigationService.NavigationItem.Stop stop : stops)
							if(stop.nm.equals(n) && stop.rd.equals(r) && stop.sg == s) { doAdd = false; break; }
						if(!doAdd) continue;

						list.add(new AreaResult(RESULT_STOP, cursor.getInt(0),
							cursor.getString(1) + "\n" + cursor.getString(2), cursor.getInt(5)));
						// The Stop objects serve only the duplicate check above; the list shows
						// the AreaResult rows.
						stops.add(new NavigationService.NavigationItem.Stop(cursor, true));
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
			mRecordBase = 0;
			// A fresh top level means no parent to go back to, so Back from here leaves the
			// screen.
			_stack.clear(); // the list is a new top level

			ListView lsv = (ListView) findViewById(R.id.as_result);
			lsv.setAdapter(new AreaResultAdapter(context, list));
		}

		/**
		 * Rebuilds an Intent from the fragment arguments on each call, so the extras read through
		 * it are the ones the activity was started with.
		 */
		private Intent getIntent() {
			Intent retval = new Intent();
			Bundle extras = getArguments();
			if (extras != null)
				retval.putExtras(extras);
			return retval;
		}

		/**
		 * Central dispatcher for every row type. Action rows and stop rows finish inside their
		 * branch. The two drill-down types only set cursor and sublevel and fall through to the
		 * shared list building at the end.
		 */
		void processSelection(AreaResult ar) {
			Activity context = getActivity();
			Cursor cursor = null;
			int sublevel = 0;
			if (ar.type == RESULT_GPS) {
				findMyLocation();
				return;
			} else if (ar.type == RESULT_BACK) {
				// An empty stack means the top-level list is on screen, so Back finishes the
				// activity or, when embedded in another activity, pops that activity's fragment
				// back stack.
				if (_stack.isEmpty()) {
					if (context instanceof AreaSelector)
						context.finish();
					else
						((BaseActivity)context).getSupportFragmentManager().popBackStack();
				} else {
					// Pops the level on screen; if a parent remains it is popped and processed
					// again, which pushes it back. For example, a stack of [big, sub] becomes
					// [big] with big's subareas listed.
					_stack.pop();
					if (_stack.isEmpty())
						filterAreas();
					else
						processSelection(_stack.pop());
				}
				return;
			} else if (ar.type == RESULT_USEAREA) {
				Bundle extras = getIntent().getExtras();
				// A use-area row is only added while a subarea's stops are listed, so the top of
				// the stack is that subarea.
				if (extras.getBoolean("source")
						|| extras.getInt("srctype") == 0) {
					Intent retval = new Intent();
					AreaResult area = _stack.pop();
					retval.putExtra("source", getIntent().getExtras()
							.getBoolean("source"));
					retval.putExtra("type", 0);
					retval.putExtra("result", area.index);
					retval.putExtra("result_str", area.title);
					retval.putExtra("raw_str", area.title);
					context.setResult(Activity.RESULT_OK, retval);
					context.finish();
					return;
				} else
					new AlertDialog.Builder(context)
							.setTitle(R.string.common_error)
							.setMessage(R.string.as_invalid)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				return;
			} else if (ar.type == RESULT_BIGAREA) {
				// "a/<index>" lists the children of a big area; sublevel makes the shared code
				// build subarea rows from them.
				cursor = context.getContentResolver().query(DatabaseProvider.Contract.getUri("a/" + ar.index),
						null, "", null, null);
				sublevel = RESULT_SUBAREA;
			} else if (ar.type == RESULT_SUBAREA) {
				// List the area's stops when picking a source or when a source type is set;
				// otherwise return the area itself as the result
				if (getIntent().getBooleanExtra("source", false)
						|| getIntent().getIntExtra("srctype", 0) != 0) {
					// Grouping by name and direction lists each stop once, sorted by name and then
					// direction; column 5 holds the stop group used for the row.
					cursor = context.getContentResolver().query(DatabaseProvider.Contract.getUri("g/n"), new String[]{"_id","n","r","t","g","s"},
							"a=" + ar.index + " GROUP BY n,r", null, "n, r");
					sublevel = RESULT_STOP;
				} else {
					Intent retval = new Intent();
					retval.putExtra("source", getIntent().getBooleanExtra(
							"source", false));
					retval.putExtra("type", 0);
					retval.putExtra("result", ar.index);
					retval.putExtra("result_str", ar.title);
					retval.putExtra("raw_str", ar.title);
					context.setResult(Activity.RESULT_OK, retval);
					context.finish();
					return;
				}
			} else if (ar.type == RESULT_STOP) {
				DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Maps the dialog item position to a result type: item 0 gives type 2, and
						// items 1 and 2 give type 0.
						int[] mapper = new int[] { 2, 0, 0 };
						Activity context = getActivity();
						Intent retval = new Intent();
						retval.putExtra("source", getIntent().getExtras()
								.getBoolean("source"));
						retval.putExtra("type", mapper[which]);
						/*
						 * For type 0 the area is looked up by the stop's
						 * name and direction; otherwise the stop group of
						 * the selected entry is returned
						 */
						if (mapper[which] == 0) {
							// The title is "name\ndirection"; the area holding a stop with both
							// values is looked up and returned as an area result.
							String[] words = ar.title.split("\n");
							Cursor cursor = context.getContentResolver().query(DatabaseProvider.Contract.getUri("g/a,n"),
									new String[]{"a._id AS _id", "a.n"},
									"n.n='" + Utility.sqlEscapeString(words[0]) + "' AND n.r='"
											+ (words.length < 2 ? "" : Utility.sqlEscapeString(words[1])) + "' AND n.a=a._id", null, null);
							cursor.moveToFirst();
							retval.putExtra("result", cursor.getInt(0));
							retval.putExtra("result_str", cursor.getString(1));
							retval.putExtra("raw_str", cursor.getString(1));
							cursor.close();
						} else {
							retval.putExtra("result", ar.stopgroup);
							String[] words = ar.title.split("\n");
							retval.putExtra("result_str", words[0]);
							retval.putExtra("raw_str", ar.title);
						}
						if(context instanceof AreaSelector) {
							context.setResult(Activity.RESULT_OK, retval);
							context.finish();
						}
						else {
							try {
								// When another activity hosts the fragment, the result is
								// delivered by calling that activity's onActivityResult through
								// reflection with request code 0, as a finished child activity
								// would. Any reflection exception is printed and the selection is
								// dropped.
								Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
								m.setAccessible(true);
								m.invoke(context, 0, Activity.RESULT_OK, retval);
							} catch(NoSuchMethodException e) {
								e.printStackTrace();
							} catch(InvocationTargetException e) {
								e.printStackTrace();
							} catch(IllegalAccessException e) {
								e.printStackTrace();
							}
						}
					}
				};

				Bundle extras = getIntent().getExtras();
				// The dialog is skipped when not picking a source and srctype is not -1. The
				// srctype goes through the mapper here and again inside onClick, so srctype 0
				// gives which 2 and type 0, while srctype 1 or 2 gives which 0 and type 2.
				if (!extras.getBoolean("source")
						&& extras.getInt("srctype") != -1) {
					int[] mapper = new int[] { 2, 0, 0 };
					ocl.onClick(null, mapper[extras.getInt("srctype")]);
				} else
					new AlertDialog.Builder(context)
							.setTitle(ar.title)
							.setItems(R.array.as_select, ocl)
							.show();
				return;
			}

			if (cursor != null) {
				final ArrayList<AreaResult> list = new ArrayList<>();
				// Every drill-down list starts with a back row; stop lists shown while picking a
				// source also get a use-this-area row, so mRecordBase becomes 1 or 2.
				list.add(new AreaResult(RESULT_BACK, 0, getString(R.string.as_parent)));
				if (sublevel == RESULT_STOP && getIntent().getBooleanExtra("source", false))
					list.add(new AreaResult(RESULT_USEAREA, ar.index, String.format(getString(R.string.as_usearea), ar.title)));
				// The back path relies on the top of the stack being the level shown.
				_stack.push(ar);
				mRecordBase = list.size();
				if (cursor.moveToFirst()) {
					do {
						// Stop rows take "name\ndirection" as title and column 5 as group; subarea
						// rows take column 1 as title and group 0.
						list.add(new AreaResult(sublevel, cursor.getInt(0),
							sublevel == RESULT_STOP ? cursor.getString(1) + "\n" + cursor.getString(2) : cursor.getString(1),
							sublevel == RESULT_STOP ? cursor.getInt(5) : 0));
					} while (cursor.moveToNext());
				}

				ListView lsv = (ListView) findViewById(R.id.as_result);
				lsv.setAdapter(new AreaResultAdapter(context, list));
				cursor.close();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			// The findViewById helper reads rootView, so rootView must be set before any lookup
			// below.
			rootView = (ViewGroup)inflater.inflate(R.layout.areaselector, null);

			ListView list = (ListView) findViewById(R.id.as_result);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					AreaResult result = (AreaResult) parent.getItemAtPosition(position);
					processSelection(result);
				}
			});

			EditText criteria = (EditText) findViewById(R.id.as_criteria);
			// Each edit re-runs filterAreas, which drops any drill-down and clears the stack.
			criteria.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
										  int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					filterAreas();
				}
			});

			// The speech button is wired only when some activity handles speech recognition;
			// otherwise it is hidden.
			List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			View speechButton = findViewById(R.id.as_speech);
			if (activities.size() != 0)
				speechButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						// Specify the calling package to identify your
						// application
						intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
								getClass().getPackage().getName());
						// Given an hint to the recognizer about what the user
						// is going to say
						intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
								RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						// Specify how many results you want to receive. The
						// results will be sorted
						// where the first result is the one with higher
						// confidence.
						intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
						// Request code 1 is matched in onActivityResult.
						startActivityForResult(intent, 1);
					}
				});
			else speechButton.setVisibility(View.GONE);

			setHasOptionsMenu(true);
			filterAreas();

			return rootView;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// No matches are ignored, one match fills the criteria box directly, and several are
			// offered in a picker. Setting the text fires afterTextChanged and so starts a new
			// filter.
			if (requestCode == 1) {
				if (resultCode == Activity.RESULT_OK) {
					final ArrayList<String> matches = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					int size = matches.size();
					if (size == 0)
						return;
					else if (size == 1)
						((EditText) findViewById(R.id.as_criteria))
								.setText(matches.get(0));
					else
						new AlertDialog.Builder(getActivity())
								.setAdapter(
										new ArrayAdapter<>(
												getActivity(),
												android.R.layout.select_dialog_item,
												matches),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												((EditText) findViewById(R.id.as_criteria))
														.setText(matches.get(which));
											}
										}).show();
				}
			} else if (requestCode == 2) {
				// Results for request code 2 are only logged.
				int result = data.getIntExtra("result", -1);
				Log.i(LOGTAG, "onActivityResult(2): Selection=" + result);
			}

			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.area, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if(item.getItemId() == R.id.menu_pos) {
				Activity context = getActivity();
				// Without the permission and with no rationale to show, it is requested with code
				// 0 and handled in onRequestPermissionsResult; otherwise the host activity's
				// dialog 1 explains the need.
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
						requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
					} else
						context.showDialog(1); // the permission was refused before: say why it is needed
				} else {
					findMyLocation();
				}
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Levels drilled into, with the top being the level on screen; an empty stack means the
		 * filtered top-level list.
		 */
		private final Stack<AreaResult> _stack = new Stack<>();

		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// The fragment always consumes Back; leaving the screen happens in the RESULT_BACK
				// branch once the stack is empty.
				processSelection(new AreaResult(RESULT_BACK, 0, null));
				return true;
			}
			return false;
		}

		/**
		 * One list row: index is an area id or a stop id depending on type, and stopgroup is set
		 * only for stop rows. toString supplies the title the ArrayAdapter displays.
		 */
		private static class AreaResult {
			public int type;
			public int index;
			public String title;
			public int stopgroup;

			public AreaResult(int type, int index, String title, int stopgroup) {
				this.type = type;
				this.index = index;
				this.title = title;
				this.stopgroup = stopgroup;
			}

			public AreaResult(int type, int index, String title) {
				this(type, index, title, 0);
			}

			@Override
			public String toString() {
				return title;
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// Only the first result is checked because request code 0 asks for a single
			// permission.
			if(requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				findMyLocation();
		}

		@Override
		public void onTap(int position) {
			ListView list = (ListView) findViewById(R.id.as_result);
			processSelection((AreaResult)list.getItemAtPosition(position + mRecordBase));
		}

		private static class AreaResultAdapter extends ArrayAdapter<AreaResult> {
			public AreaResultAdapter(Context context, List<AreaResult> list) {
				// Each row uses the listitem layout, with the title shown in its text1 view.
				super(context, R.layout.listitem, android.R.id.text1, list);
			}
		}
	}
}

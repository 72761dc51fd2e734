/*
 * Base screen for the app's activities: it forces the user's chosen language into the resources,
 * inserts a toolbar above every content view, and gives the first plain RouteSearch screen a
 * navigation drawer while other screens get an up arrow that acts as Back. A static root slot
 * records which instance owns the drawer; finish() clears it, or starts a RouteSearch when no root
 * exists. Drawer items launch other screens, and a settings result of RESULT_OK makes the caller
 * finish and relaunch itself. Location permission is requested under request code 1 before a
 * navigation runnable is run.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.pelmetro.businfo.android.pro.R;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity implements Drawer.OnDrawerItemClickListener
{
	protected String LOGTAG;
	Drawer drawer;
	Toolbar toolbar;
	/**
	 * Language code read from the "language" preference; it stays -1 until getResources first
	 * runs.
	 */
	private int mLang = -1;
	private Resources mResources = null;
	protected Locale mLocale;
	/**
	 * Static, so shared by all instances: set when a RouteSearch takes the drawer, cleared when
	 * the root finishes, when a drawer item launches a screen, or through
	 * resetRootActivityCreated.
	 */
	private static boolean rootActivityCreated = false;
	private static BaseActivity rootActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGTAG = getClass().getSimpleName();
	}


	// Applies the language chosen in the preferences to the activity's resources
	@Override
	public Resources getResources()
	{
		// Resolved once per instance, so a language change only shows in a newly created activity.
		if(mResources==null) // initialize
		{
			mLang = Integer.parseInt(getSharedPreferences("BusInfoNG", MODE_PRIVATE).getString("language", "0"));

			// Maps 1 to English, 2 to traditional Chinese and 3 to simplified Chinese; any other
			// value, including the default "0", keeps the device default.
			mLocale = (mLang==1?Locale.ENGLISH
						:(mLang==2?Locale.TRADITIONAL_CHINESE
								  :(mLang==3?Locale.SIMPLIFIED_CHINESE
								  				:Locale.getDefault())));

			Log.i(LOGTAG, "mLang=" + mLang + " mLocale=" + mLocale + " variant=" +  mLocale.getCountry());

			// Any Chinese locale whose country is not CN becomes traditional Chinese: a device
			// default of zh_HK turns into zh_TW, while zh_CN stays simplified.
			if(mLocale.getLanguage().equals("zh") && (mLocale.getCountry()==null || !mLocale.getCountry().equals("CN")))
				mLocale = Locale.TRADITIONAL_CHINESE;

			// The pre-N branch below reads this default back, so it must be set first.
			Locale.setDefault(mLocale);

			// On N and later the live configuration object is edited in place; earlier versions
			// update a copy carrying the default locale just set to mLocale.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mResources = super.getResources();
				Configuration configuration = mResources.getConfiguration();
				configuration.locale = mLocale;

				mResources.updateConfiguration(configuration, mResources.getDisplayMetrics());
			}
			else {
				mResources = super.getResources();
				Configuration configuration = new Configuration(mResources.getConfiguration());
				configuration.locale = Locale.getDefault();

				mResources.updateConfiguration(configuration, mResources.getDisplayMetrics());
			}
		}
		else if(mLocale != null && !mLocale.equals(  mResources.getConfiguration().locale ))
		{
			// The resources lost the chosen locale; apply it again
			Log.i(LOGTAG, "Android 7: Need update resource language again. mLocale=" + mLocale + " resource=" +  mResources.getConfiguration().locale);
			Configuration configuration = mResources.getConfiguration();
			configuration.locale = mLocale;
			mResources.updateConfiguration(configuration, mResources.getDisplayMetrics());
		}

		return mResources;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Instance state is intentionally not saved
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// Inflating without a parent hands the view to setContentView(View), which adds the
		// toolbar and drawer.
		setContentView(getLayoutInflater().inflate(layoutResID, null));

	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		buildDrawer(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		super.setContentView(view, params);
		buildDrawer( view);
	}

	/**
	 * Casts the content view to ViewGroup, so every layout passed in needs a ViewGroup root; the
	 * toolbar goes in at index 0 so it sits above the content.
	 */
	private void buildDrawer(View view)
	{
		// Handle Toolbar
		toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar, null);
		((ViewGroup)view).addView(toolbar, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																						ViewGroup.LayoutParams.WRAP_CONTENT));
		setSupportActionBar(toolbar);

		// Only a RouteSearch started without an "id" extra, and only while no root is registered,
		// gets the drawer and becomes the root; every other screen takes the up-arrow branch.
		if(!rootActivityCreated && this instanceof RouteSearch && !getIntent().hasExtra("id"))
		{
			rootActivityCreated = true;
			rootActivity = this;

			drawer = new DrawerBuilder()
					.withActivity(this)
					.withToolbar(toolbar)
					.withActionBarDrawerToggle(true)
					.withActionBarDrawerToggleAnimated(true)
					.withDrawerWidthDp(250)
					.addDrawerItems(
							new PrimaryDrawerItem().withName(R.string.a2b_title).withTag(A2b.class),
							new PrimaryDrawerItem().withName(R.string.rl_title).withTag(RouteList.class),
							new PrimaryDrawerItem().withName(R.string.gps_title).withTag(WhereAmI.class),
							new PrimaryDrawerItem().withName(R.string.ss_title).withTag(StopSearchActivity.class),
							new DividerDrawerItem(),
							new SecondaryDrawerItem().withName(getString(R.string.settings)).withTag(BusInfoPreferenceActivity.class)
					)
					.withOnDrawerItemClickListener(this)
					.build();

			// Position -1 leaves no item highlighted; onItemClick returns false for that position.
			drawer.setSelectionAtPosition(-1);

			drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
		}
		else
		{
			// The up arrow arrives as android.R.id.home, which onOptionsItemSelected turns into
			// Back.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; drawer is null on screens that never received one.
		if (drawer != null && drawer.isDrawerOpen()) {
			drawer.closeDrawer();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onItemClick(View view, int position, IDrawerItem iDrawerItem) {
		if(position==-1)
			return false;

		// Each drawer item's tag holds the activity class to open; picking the current screen's
		// own class only closes the drawer.
		Class activityClass = (Class) iDrawerItem.getTag();

		if(activityClass.equals(getClass()) )
		{
			drawer.closeDrawer();
		}
		else
		{
			drawer.closeDrawer();
			drawer.setSelectionAtPosition(-1);
			// Clears the flag so a later RouteSearch without an "id" extra can take the drawer.
			rootActivityCreated = false;
			Intent intent = new Intent(getApplicationContext(), activityClass );

			// Settings use request code 98, which onActivityResult checks; RouteList uses 3.
			if(activityClass.equals(BusInfoPreferenceActivity.class))
				startActivityForResult(intent, 98);
			else if(activityClass.equals(RouteList.class))
				startActivityForResult(intent, 3);
			else
				startActivity(intent);
		}

		return true;
	}



	@Override
	public void finish()
	{
		// Finishing the root frees the static slot. While no root is alive, finishing any other
		// activity starts RouteSearch in its place, unless it returns to the screen that started
		// it for a result.
		if(this == rootActivity)
		{
			rootActivity = null;
			rootActivityCreated = false;
		}
		else if(rootActivity==null && getCallingActivity()==null)
		{
			startActivity(new Intent(getApplicationContext(), RouteSearch.class));
		}

		super.finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==98 && resultCode== Activity.RESULT_OK)
		{
			// A preference that sets RESULT_OK changed in settings, so this screen finishes and
			// starts a fresh instance whose getResources reads the new language.
			finish();
			startActivity(new Intent(getApplicationContext(), this.getClass()));
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears only the flag; rootActivity keeps its value.
	 */
	public static void resetRootActivityCreated()
	{
		rootActivityCreated = false;
	}

	/**
	 * Holds the runnable between requestPermissions and onRequestPermissionsResult, which request
	 * code 1 links.
	 */
	private Runnable startNavigationRunnable = null;
	public void prepareStartNavigation(Runnable run)
	{
		// With the permission already granted the runnable runs at once; in the rationale case
		// only dialog 1 is shown and run is not stored.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
			{
				showDialog(1);
			} else
			{
				// No explanation needed, we can request the permission.
				startNavigationRunnable = run;

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						1);
			}
		}
		else
		{
			run.run();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id)
		{
			case 1:
				// Dialog 1 explains the missing location permission; its OK button has no action.
				return new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(android.R.string.dialog_alert_title))
						.setMessage(getString(R.string.ns_nopermission))
						.setPositiveButton(getString(android.R.string.ok),
											null)
						.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Requests made by fragments are answered to them.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1:
			{
				// An empty grantResults, as when the prompt is cancelled, counts as a denial and
				// shows dialog 1.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// A screen recreated while the prompt showed has no runnable; the user asks again.
					if (startNavigationRunnable != null)
						startNavigationRunnable.run();
					// Cleared after a grant so the same runnable cannot run twice.
					startNavigationRunnable = null;
				}
				else
				{
					showDialog(1);
				}
			}
			break;
		}
	}
}

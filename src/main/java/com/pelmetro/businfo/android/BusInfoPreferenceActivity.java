/*
 * Settings screen: the activity hosts a PreferenceFragmentCompat that stores values in the
 * "BusInfoNG" preferences file that BaseActivity reads. The fragment rebuilds list summaries and
 * listeners whenever any preference changes, and wires click actions for about, update check,
 * unlock, privacy, fences and navigation notifications. On a language change it closes the
 * database, reports RESULT_OK and restarts the screen. The activity forwards its results to the
 * fragment's DonationHelper once one exists.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.donationhelper.DonationHelper;
import com.pelmetro.inappbilling.ResponseHandler;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BusInfoPreferenceActivity extends BaseActivity {

	private PreferenceFragment preferenceFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The frame gets height 0 with weight 1, so it fills the space below the toolbar that
		// BaseActivity inserts at index 0 of this layout.
		LinearLayout myContentView = new LinearLayout(this);
		myContentView.setOrientation(LinearLayout.VERTICAL);

		FrameLayout f = new FrameLayout(this);
		// android.R.id.text1 is reused as the id of the fragment container.
		f.setId(android.R.id.text1);

		myContentView.addView(f, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				 0, 1.0f));

		setContentView(myContentView);

		preferenceFragment = new PreferenceFragment();
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.text1, preferenceFragment)
				.commit();

		setTitle(R.string.settings);
	}

	/**
	 * Super is not called, so BaseActivity's request-98 restart never runs here; results reach the
	 * donation helper only after the unlock item has created it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// for gdrive
		if(preferenceFragment.donationHelper!=null)
			preferenceFragment.donationHelper.handleGoogleDriveClientResponse(this, requestCode, resultCode, data);
	}

	public static class PreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Created together with the fragment and handed to DonationHelper when the unlock dialog
		 * opens.
		 */
		private Handler mHandler = new Handler();

		protected DonationHelper donationHelper = null;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String s) {

			// Must run before addPreferencesFromResource so the XML preferences read and write the
			// file BaseActivity takes the language from.
			getPreferenceManager().setSharedPreferencesName("BusInfoNG");

			addPreferencesFromResource(R.xml.preferences);

			// Set up the customize title
			reloadPreferences();

			// Register for change listener
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@SuppressWarnings("deprecation")
		private void reloadPreferences() {


			// Runs on every reload, so on every preference change as well.
			ResponseHandler.verifyKey(getActivity().getBaseContext(), "SKBI");

			android.util.Log.i("SKBI-PA", "reloadPreferences");

			// Populate the navigation reminder summary label
			Preference button = findPreference("navigationreminder");
			// The summary embeds the list's stored value, not its entry text, through the
			// bip_remind format string.
			button.setSummary(getString(R.string.bip_remind, ((ListPreference) button).getValue()));

			// Populate the gps summary label
			button = findPreference("gps");
			button.setSummary(((ListPreference) button).getEntry());

			// Populate the night mode summary label
			button = findPreference("night");
			button.setSummary(((ListPreference) button).getEntry());

			// Handle language change
			button = findPreference("language");
			// Each reload sets this listener again, replacing the earlier one.
			button.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				// Closes the database through a provider query on the db/close path before
				// restarting.
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// close database
					getActivity().getContentResolver().query(DatabaseProvider.Contract.getUri("db/close"), null, null, null, null);
					// RESULT_OK makes a BaseActivity that opened settings with request code 98
					// relaunch itself; this screen then restarts so the new instance resolves
					// resources in the new language, and returning true lets the value be saved.
					Intent intent = new Intent(getActivity().getApplicationContext(), BusInfoPreferenceActivity.class);
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
					startActivity( intent );
					return true;
				}
			});

			button = findPreference("osk");
			button.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Only reports RESULT_OK so the calling screen relaunches; this screen stays
					// open.
					getActivity().setResult(Activity.RESULT_OK);
					return true;
				}
			});

			button = findPreference("about");
			PackageInfo pInfo;
			try {
				pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				button.setSummary("BusInfo NG " + pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				// If the lookup fails the error is logged and the summary keeps its XML text.
				Logger.getLogger(BusInfoPreferenceActivity.class.getName()).log(Level.SEVERE, null, e);
			}
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference p) {
					try {
						PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
						Locale loc = getResources().getConfiguration().locale;

						AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
						// Chooses the message by resource locale: the Chinese text for zh_CN,
						// plain zh and zh_TW, and the English text for any other locale.
						if (loc.equals(Locale.CHINA) || loc.equals(Locale.CHINESE) || loc.equals(Locale.TAIWAN)) {
							adb.setMessage("\u6d41\u52d5\u5df4\u58eb\u7248\u5716  NG V" + pinfo.versionName + "\n\n" + "\u7248\u6b0a\u6240\u6709(C) 2012 Example Apps\nhttp://www.businfo.example/\n\n" + "\u95dc\u65bc\u6b64\u7a0b\u5f0f\u7684\u7248\u6b0a\u5ba3\u544a\u8acb\u53c3\u95b1\u5b98\u65b9\u7db2\u7ad9\u3002");
						} else {
							adb.setMessage("Mobile BusInfo NG V" + pinfo.versionName + "\n\n" + "Copyright(C) 2012 Example Apps\nhttp://www.businfo.example/\n\n" + "Licensing Terms of this software is available at http://www.businfo.example/license.");
						}
						adb.setTitle(getString(R.string.main_about));
						adb.setIcon(R.drawable.icon);
						adb.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						adb.show();

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					return false;
				}
			});

			button = findPreference("checknow");
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					AutoCheck.checkUpdate(getActivity(), true);
					return false;
				}
			});

			button = findPreference("unlock");
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Each click replaces any earlier helper, and the newest one is the helper the
					// activity forwards results to.
					donationHelper = new DonationHelper(getActivity(), "SKBI");
					donationHelper.showRemoveDialog(getActivity(), mHandler);
					return false;
				}
			});

			button = findPreference("privacy");
			button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getActivity(), PrivacyActivity.class));
					return false;
				}
			});

			button = findPreference("fence");
			button.setOnPreferenceClickListener(clickedPreference ->
			{
				startActivity(new Intent(getActivity(), FenceListActivity.class));
				return false;
			});

			button = findPreference("navnoti");
			button.setOnPreferenceClickListener(clickedPreference ->
			{
				// On API 26 and later this opens the system settings for the CHANNEL_NAV2
				// notification channel; older versions only show an explanatory dialog.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
				{
					Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.getContext().getPackageName());
					intent.putExtra(Settings.EXTRA_CHANNEL_ID, "CHANNEL_NAV2");
					startActivity(intent);
				}
				else
					new AlertDialog.Builder(this.getContext())
							.setTitle(clickedPreference.getTitle())
							.setMessage(R.string.android8)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(getString(R.string.common_ok), null)
							.show();

				return false;
			});

			// A stored "dbdate" wins; otherwise Utility.getInternalDatabaseDate supplies the date
			// shown under the update-check item.
			String dbdate = getPreferenceManager().getSharedPreferences().getString("dbdate", null);
			if (dbdate == null)
				dbdate = Utility.getInternalDatabaseDate(getActivity());
			button = findPreference("checknow");
			button.setSummary(getString(R.string.main_dbdate) + dbdate);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// A change to any key rebuilds all summaries and listeners.
			reloadPreferences();
		}

		/**
		 * Removes the listener added in onCreatePreferences so a destroyed fragment no longer
		 * reloads on changes.
		 */
		@Override
		public void onDestroy() {
			// Unregister for change listener
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}
	}
}

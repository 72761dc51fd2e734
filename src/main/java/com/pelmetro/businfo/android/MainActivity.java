/*
 * Builds the app's start screen. It turns on file logging and the crash handler, adds a reminder
 * line and an ad banner, and wires six buttons to their feature screens. Each button carries its
 * target activity class in its tag, and one shared listener starts that class. When a screen
 * returns an Intent, that Intent is started in turn. A settings change restarts this screen, and a
 * trial check against the current date can stop setup with an expiry dialog.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.pelmetro.businfo.android.config.Config;
import com.pelmetro.businfo.android.pro.R;
import com.pelmetro.inappbilling.ResponseHandler;

import java.util.GregorianCalendar;
import java.util.Locale;

public class MainActivity extends Activity {
	static final String LOGTAG = "SKBI-SA";
	private int mLang;
	private Locale mLocale;
	private AdView adView;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both run before anything else, so errors during the setup below already reach the log
		// file and the crash report.
		Log.enableLogging("skbilog.txt");
		Log.enableExceptionHandler(this);
		
		setContentView(R.layout.main);
	    final LinearLayout adWrapper = new LinearLayout(this),
	    	llTop = (LinearLayout)findViewById(R.id.main_layout);
	    TextView tv;
		
        tv = new TextView(this);
        tv.setText(R.string.main_reminder);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setTextColor(Color.BLACK);
        llTop.addView(tv, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // An empty publisher id skips only the SDK initialize call; the banner is still created.
        String pubId = getString(R.string.admob_publisher_id);
        if (pubId.length() > 0) {
        	MobileAds.initialize(this, pubId);
        }
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_adunit_id));
        adView.setAdSize(AdSize.BANNER);
        adView.setId(R.id.ad);

        adWrapper.addView(adView);
        adWrapper.setGravity(Gravity.CENTER);
        adWrapper.setId(R.id.ad_layout);
        // The wrapper height is the banner height converted to pixels: 50 dp times the screen
        // density, for example 100 px at density 2.0.
        llTop.addView(adWrapper, LinearLayout.LayoutParams.FILL_PARENT,
        		(int)(AdSize.BANNER.getHeight() * getResources().getDisplayMetrics().density));
        
        ResponseHandler.verifyKey(this, "SKBI");
        // Visibility is read after verifyKey. When the view is GONE, the wrapper is hidden too, so
        // the banner's reserved height disappears.
        if (adView.getVisibility() != View.GONE) {
            AdRequest adRequest = new AdRequest.Builder().build();
        	adView.loadAd(adRequest);
        } else {
        	adWrapper.setVisibility(View.GONE);
        }
	          
        // All three conditions must hold: a trial date is set, verifyKey returns nonzero, and
        // today is later than that date. The early return then leaves the buttons unwired and
        // skips pushTask.
        if (Config.TRIAL != null && 
        		ResponseHandler.verifyKey(getBaseContext(), "SKBI") != 0 && 
        		new GregorianCalendar().compareTo(Config.TRIAL) > 0) {
        	new AlertDialog.Builder(this)
        		.setTitle(R.string.app_name)
        		.setMessage("This version is expired. Download new version at http://www.busapp.example.")
        		.setIcon(android.R.drawable.ic_dialog_alert)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
        		}).show();
        	return ;
        }
        
        Utility.pushTask(this);
        
        View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A screen may answer with the screen to open next (RouteList: the picked route).
				startActivityForResult(new Intent(MainActivity.this, (Class<?>)v.getTag()), 3);
			}
		};
		// Each tag must be an activity class, because the listener casts it to Class<?> to build
		// the Intent.
		View v = findViewById(R.id.Button01);
		v.setOnClickListener(l);
		v.setTag(RouteSearch.class);
		
		v = findViewById(R.id.Button02);
		v.setOnClickListener(l);
		v.setTag(A2b.class);
		
		v = findViewById(R.id.Button03);
		v.setOnClickListener(l);
		v.setTag(RouteList.class);
		
		v = findViewById(R.id.Button04);
		v.setOnClickListener(l);
		v.setTag(WhereAmI.class);
		
		v = findViewById(R.id.Button05);
		v.setOnClickListener(l);
		v.setTag(StopSearchActivity.class);
		
		v = findViewById(R.id.Button06);
		v.setOnClickListener(l);
		v.setTag(FavoriteStopListActivity.class);
		
		// onActivityResult sets this flag after a settings change. Removing it keeps this Intent
		// from triggering settings a second time.
		if (getIntent().hasExtra("showsettings")) {
			getIntent().removeExtra("showsettings");
			Intent i = new Intent(this, BusInfoPreferenceActivity.class);
			startActivityForResult(i, 1);
		} else {
			// AutoCheck.checkSettings runs only on a fresh start, not when the activity is
			// recreated with saved state.
			if (savedInstanceState == null) {
				AutoCheck.checkSettings(this);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.root, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_pref:
			startActivityForResult(new Intent(this, BusInfoPreferenceActivity.class), 1);
			break;
		default:
			break;
		}
		return true;
		
	}
	
	@Override
	public void finish() {
		// Every finish call passes through here, including the one from the expiry dialog and the
		// one from the settings restart.
		Utility.removeLastTask(this);
		super.finish();
	}
	
     /** Called before the activity is destroyed. */
     @Override
     protected void onDestroy() {
     	// Destroy the AdView.
     	if (adView != null) {
     		adView.destroy();
     	}
     	super.onDestroy();
     }

     @Override
     protected void onPause() {
         // Pause, resume and destroy are forwarded to the AdView so ad loading follows this
         // activity's lifecycle.
         if (adView != null) {
         	adView.pause();
         }
    	super.onPause();
     }
     
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // A changed setting (RESULT_OK) restarts this screen and reopens settings through the
    	 // "showsettings" extra.
    	 if (requestCode == 1 && resultCode == RESULT_OK) {
    		 // finish comes first, so this instance runs removeLastTask before the new instance's
    		 // onCreate calls pushTask.
    		 finish();
    		 Intent i = new Intent(this, getClass());
    		 i.putExtra("showsettings", true);
    		 startActivity(i);
    	 } else if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
    		 // data is the Intent the child screen returned, and it is started as is.
    		 startActivity(data);
    	 }
     }
           
     @Override
     protected void onResume() {
    	// verifyKey runs on every resume as well as in onCreate.
    	ResponseHandler.verifyKey(this, "SKBI");
     	if (adView != null) {
     		adView.resume();
     	}
     	super.onResume();
     }
}

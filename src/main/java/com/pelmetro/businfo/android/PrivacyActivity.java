/*
 * Shows the privacy page in a full-screen WebView with JavaScript on, loading the URL from the
 * remote config key "privacy_url" with "?zh" for a Chinese locale and "?en" otherwise. The
 * activity adds itself to Utility's task list on create and removes itself on finish.
 */
package com.pelmetro.businfo.android;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelmetro.businfo.android.pro.R;

public class PrivacyActivity extends BaseActivity
{
	private static String LOGTAG = "SKBI-PA";
	private LinearLayout ll;
	private WebView wv;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(ll);

		wv = new WebView(this);

		wv.getSettings().setJavaScriptEnabled(true);
		// A WebViewClient makes link navigation stay inside this WebView.
		wv.setWebViewClient(new WebViewClient()
		{
		});
		
		ll.addView(wv, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		setTitle(R.string.privacy);

		Utility.pushTask(this);

		wv.loadUrl(FirebaseRemoteConfig.getInstance().getString("privacy_url") + "?" + (mLocale.getLanguage().equals("zh")?"zh":"en"));
	}
	
	@Override
	public void finish()
	{
		Utility.removeLastTask(this);
		super.finish();
	}
}

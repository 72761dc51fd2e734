// Stand-in for the Google Mobile Ads SDK: a plain view that shows a visible placeholder banner
// once an ad is "loaded", and loads nothing from any network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdSize adSize;
    private String adUnitId;
    private int loadCount;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 224, 130));
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void loadAd(AdRequest request) {
        loadCount++;
        setText("Ad banner (" + adUnitId + ", " + adSize.getWidth() + "x" + adSize.getHeight() + ")");
    }

    /** How many times an ad was requested for this banner. */
    public int getLoadCount() { return loadCount; }

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}

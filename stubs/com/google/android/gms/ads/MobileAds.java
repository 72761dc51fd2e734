// Stand-in for the Google Mobile Ads SDK (an ad service that cannot run here): nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}

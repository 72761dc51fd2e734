/*
 * Drives the start screen through Robolectric. It builds MainActivity and checks the action bar, a
 * reminder text among the main layout's direct children and a loaded ad view. It then taps six
 * buttons in turn, takes each started intent from the activity's shadow and matches its target
 * against the screens array at the same index. Finally it builds that screen from the intent to
 * prove it starts.
 */
package com.pelmetro.businfo.android;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.pelmetro.businfo.android.pro.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    @Test
    public void startScreenShowsReminderBannerAndOpensEachScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(300);
        assertTrue(activity.getActionBar().isShowing()); // the settings menu is reachable
        LinearLayout top = activity.findViewById(R.id.main_layout);
        boolean reminder = false;
        // Only direct children of main_layout are scanned, so the reminder must be a TextView
        // placed straight in that layout; its text is compared with the string resource.
        for (int i = 0; i < top.getChildCount(); i++)
            if (top.getChildAt(i) instanceof TextView && activity.getString(R.string.main_reminder)
                    .equals(((TextView) top.getChildAt(i)).getText().toString())) reminder = true;
        assertTrue(reminder);
        AdView ad = activity.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // A load count above zero shows an ad request was made, not only that the view is visible.
        assertTrue(ad.getLoadCount() > 0);

        // buttons and screens are parallel arrays: index i of one must match index i of the other,
        // so a new button needs its screen at the same position.
        int[] buttons = {R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05, R.id.Button06};
        @SuppressWarnings("unchecked") Class<? extends android.app.Activity>[] screens = new Class[]{RouteSearch.class, A2b.class, RouteList.class, WhereAmI.class,
                StopSearchActivity.class, FavoriteStopListActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the queued intent, so each pass of the loop sees
            // only the intent its own click started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // the screen really opens
            Robolectric.buildActivity(screens[i], next).setup();
            idleFor(100);
        }
    }
}

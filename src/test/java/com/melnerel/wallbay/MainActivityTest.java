/*
 * Robolectric checks of MainActivity launched through Host.launchMain(): the title and two tabs on
 * start, the values it stores in "sharedpref", the once-a-day clearing of "sharedCachePref", the
 * drawer's tab switches and screen launches, and the two-press back exit.
 */
package com.melnerel.wallbay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.melnerel.wallbay.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsTitleTabsAndStoresTheDisplay() {
        MainActivity activity = Host.launchMain();

        TextView title = activity.findViewById(R.id.mytitle_id);
        assertEquals("Wallbay", title.getText().toString());
        // The title must use a typeface other than the default.
        assertNotEquals(Typeface.DEFAULT, title.getTypeface());
        TabLayout tabs = activity.findViewById(R.id.myTabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Новые", tabs.getTabAt(0).getText().toString());
        assertEquals("Популярные", tabs.getTabAt(1).getText().toString());
        // Start stores a positive display width and height and the time of the last cache
        // clearing.
        assertTrue(prefs("sharedpref").getInt("AutoWidth", 0) > 0);
        assertTrue(prefs("sharedpref").getInt("AutoHeight", 0) > 0);
        assertTrue(prefs("sharedpref").getLong("lastCache", 0) > 0);
    }

    @Test
    public void pageCacheIsClearedOnlyOnceADayHasPassed() {
        // An hour-old clearing time is within a day, so the cache entry survives and the time is
        // not rewritten.
        long hourAgo = System.currentTimeMillis() - 3600 * 1000L;
        prefs("sharedpref").edit().putLong("lastCache", hourAgo).commit();
        prefs("sharedCachePref").edit().putBoolean("KeySearchcats", true).commit();
        Host.launchMain();
        assertTrue(prefs("sharedCachePref").contains("KeySearchcats"));
        assertEquals(hourAgo, prefs("sharedpref").getLong("lastCache", 0));

        // A time two days back, 172,800,000 ms, is past a day, so the entry is removed and the
        // time moved to now.
        prefs("sharedpref").edit().putLong("lastCache", System.currentTimeMillis() - 2 * 86400 * 1000L).commit();
        Host.launchMain();
        assertFalse(prefs("sharedCachePref").contains("KeySearchcats"));
        assertTrue(prefs("sharedpref").getLong("lastCache", 0) > hourAgo);
    }

    @Test
    public void drawerItemsSwitchTabsAndOpenScreens() {
        MainActivity activity = Host.launchMain();
        ShadowActivity shadow = shadowOf(activity);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        ViewPager pager = activity.findViewById(R.id.myViewPager);

        // nav_coll selects tab 1 and nav_new selects tab 0 in the same pager.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_coll));
        assertEquals(1, pager.getCurrentItem());
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_new));
        assertEquals(0, pager.getCurrentItem());

        // Favorites and auto-change both open HelperActivity, told apart by "toWhere"; auto-change
        // passes coll_id "null".
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_fav));
        Intent favorites = shadow.getNextStartedActivity();
        assertEquals(HelperActivity.class.getName(), favorites.getComponent().getClassName());
        assertEquals("toFavorite", favorites.getStringExtra("toWhere"));

        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_auto));
        Intent settings = shadow.getNextStartedActivity();
        assertEquals("ToSettings", settings.getStringExtra("toWhere"));
        assertEquals("null", settings.getStringExtra("coll_id"));

        // The last drawer item must be nav_share. It opens the settings screen for a result with
        // request code 233 and asks it to scroll to the bottom.
        int last = nav.getMenu().size() - 1;
        assertEquals(R.id.nav_share, nav.getMenu().getItem(last).getItemId());
        activity.onNavigationItemSelected(nav.getMenu().getItem(last));
        ShadowActivity.IntentForResult about = shadow.getNextStartedActivityForResult();
        assertEquals(233, about.requestCode);
        assertEquals("ToSettings", about.intent.getStringExtra("toWhere"));
        assertEquals("scrollToBottom", about.intent.getStringExtra("coll_id"));

        // A changed setting reported back starts MainActivity again and closes this one.
        shadow.receiveResult(about.intent, Activity.RESULT_OK, new Intent().putExtra("result", "true"));
        // The restart is a plain start of MainActivity, followed by this instance finishing.
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = Host.launchMain();

        // The first press only shows the again-exit toast. Idling 2.1 seconds lets the window
        // pass, so the next press is treated as a first press again, and only the third press,
        // right after it, finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.again_exit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

/*
 * Runs the wallpaper worker MyWork through WorkManager under Robolectric and checks which favorite
 * it sets, what it writes to the "sharedpref" preferences and which screens get a wallpaper.
 * Before each test, Host.freshProcess clears library statics, a new ImageApiStub starts on a free
 * port, and three favorites pointing at its images 1001, 1003 and 1005 are stored. Each test seeds
 * the rotation position through LastAutoUrl and LastAutoId, then calls runWork.
 */
package com.melnerel.wallbay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.melnerel.wallbay.host.Host;
import com.melnerel.wallbay.host.ImageApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyWorkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sharedpref", Context.MODE_PRIVATE);
    private ImageApiStub api;
    private String[] urls;

    @Before
    public void threeFavorites() throws Exception {
        Host.freshProcess();
        api = ImageApiStub.start();
        String images = api.apiUrl().replace("api/?", "images/");
        urls = new String[]{images + "1001.jpg", images + "1003.jpg", images + "1005.jpg"};
        FavoriteDB db = new FavoriteDB(app);
        for (String url : urls) {
            // Stored in array order, so urls[0], urls[1] and urls[2] are expected at positions 0,
            // 1 and 2, the values LastAutoId is compared with.
            db.addFavorite(new ItemModel(0, url, "user", url, 0));
        }
    }

    @After
    public void stopApi() throws Exception {
        api.stop();
    }

    /** Runs MyWork once through WorkManager and waits until it and its wallpaper task end. */
    private WorkInfo.State runWork() throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(MyWork.class);
        WorkManager.getInstance(app).enqueue(request);
        WorkInfo[] info = new WorkInfo[1];
        assertTrue(Host.idleUntil(() -> {
            try {
                info[0] = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
                // Requiring a run attempt stops the ENQUEUED state a request has before its first
                // run from counting as finished. A failed attempt that asks for a retry is
                // ENQUEUED again, but its count is then 1.
                return info[0].getRunAttemptCount() > 0 && info[0].getState() != WorkInfo.State.RUNNING;
            } catch (Exception e) {
                return false;
            }
        }));
        // A fixed 1.5 s of wall time, with the looper idling, lets the wallpaper task end before
        // the shadow is read; the state returned is the one from the last poll.
        long settled = System.currentTimeMillis() + 1500;
        Host.idleUntil(() -> System.currentTimeMillis() > settled);
        return info[0].getState();
    }

    private static Object wallpaper(int which) {
        return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).getBitmap(which);
    }

    @Test
    public void setsTheFavoriteAfterTheLastOneOnBothScreens() throws Exception {
        prefs.edit().putString("LastAutoUrl", urls[0]).putInt("LastAutoId", 0)
                .putInt("AutoWidth", 720).putInt("AutoHeight", 1280).commit();
        // From urls[0] at position 0, the next favorite expected is urls[1] at position 1.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork());
        assertEquals(urls[1], prefs.getString("LastAutoUrl", ""));
        assertEquals(1, prefs.getInt("LastAutoId", -1));
        assertNotNull(wallpaper(WallpaperManager.FLAG_LOCK));
        // A screen-wide slice of the landscape image, and the stored display size suggested.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, ((Bitmap) wallpaper(WallpaperManager.FLAG_SYSTEM)).getWidth());
        assertEquals(1280, WallpaperManager.getInstance(app).getDesiredMinimumHeight());
    }

    @Test
    public void aFavoriteNarrowerThanTheScreenIsSetWhole() throws Exception {
        // Added as a fourth favorite at position 3, so after position 2 the next one is this
        // portrait image, not a wrap to urls[0].
        String portrait = urls[0].replace("1001", "1002");
        new FavoriteDB(app).addFavorite(new ItemModel(0, portrait, "user", portrait, 0));
        prefs.edit().putString("LastAutoUrl", urls[2]).putInt("LastAutoId", 2).commit();
        runWork();
        assertEquals(portrait, prefs.getString("LastAutoUrl", ""));
        assertNotNull(wallpaper(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void aFailedDownloadIsRetriedAndKeepsThePosition() throws Exception {
        // With the server closed, the download fails. The work is expected back in ENQUEUED, and
        // the "null" default shows that LastAutoUrl was never written.
        api.stop();
        assertEquals(WorkInfo.State.ENQUEUED, runWork());
        assertEquals("null", prefs.getString("LastAutoUrl", "null"));
    }

    @Test
    public void wrapsToTheFirstFavoriteAfterTheLast() throws Exception {
        prefs.edit().putString("LastAutoUrl", urls[2]).putInt("LastAutoId", 2).commit();
        runWork();
        assertEquals(urls[0], prefs.getString("LastAutoUrl", ""));
        assertEquals(0, prefs.getInt("LastAutoId", -1));
    }

    @Test
    public void onWifiOnlyNothingChangesWithoutWifi() throws Exception {
        prefs.edit().putBoolean("AutoOnWifi", true).commit();
        // Mobile data only: with AutoOnWifi set, neither a wallpaper nor a position is expected.
        Host.network(false, true);
        runWork();
        assertNull(wallpaper(WallpaperManager.FLAG_SYSTEM));
        assertEquals("null", prefs.getString("LastAutoUrl", "null"));

        Host.network(true, false);
        runWork();
        assertEquals(urls[0], prefs.getString("LastAutoUrl", ""));
    }
}

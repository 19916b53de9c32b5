/*
 * Drives HelperActivity under Robolectric in its favorites and settings modes, opened the way the
 * drawer opens it, with the "toWhere" and "coll_id" extras. Tests seed favorites into FavoriteDB,
 * tap cards and pick items in the latest AlertDialog. They then check the list rows, the
 * "sharedpref" preferences, the unique "AutoChange" periodic work and the intents the activity
 * starts. Host.freshProcess() runs before each test. Dialog clicks are followed by idling the main
 * looper so that posted work finishes before the assertions run.
 */
package com.melnerel.wallbay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.melnerel.wallbay.host.Host;
import com.melnerel.wallbay.host.ImageApiStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelperActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preference file the activity reads and writes, so tests can preset values
     * and check what the screens store.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("sharedpref", Context.MODE_PRIVATE);

    @Before
    public void newProcess() throws Exception {
        Host.freshProcess();
    }

    /**
     * Adds count favorites with indexed image and page URLs and user names user0, user1 and so on,
     * so row 1 of the list belongs to "user1".
     */
    private void favorites(int count) {
        FavoriteDB db = new FavoriteDB(app);
        for (int i = 0; i < count; i++) {
            db.addFavorite(new ItemModel(0, "http://127.0.0.1:1/images/" + i + ".jpg", "user" + i, "http://127.0.0.1:1/photos/" + i + "/", 0));
        }
    }

    /** HelperActivity as the drawer opens it. */
    private HelperActivity open(String toWhere, String collId) {
        // The search key is passed as the text "null". setup() runs the activity through create,
        // start and resume before it is returned.
        Intent intent = new Intent(app, HelperActivity.class)
                .putExtra("coll_id", collId).putExtra("search_key", "null").putExtra("toWhere", toWhere);
        return Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
    }

    private static AlertDialog alert() {
        // Returns the most recent dialog shown, cast because every caller expects an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int item) {
        // Clicks list item number item, passed as both position and id, then idles the main looper
        // so the click's handler runs before the caller checks the result.
        alert().getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WorkSpec autoChange() throws Exception {
        // Expects exactly one work under the unique name, tagged "AutoChange", then loads its
        // WorkSpec to read the interval and constraints.
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AutoChange").get(10, TimeUnit.SECONDS);
        assertEquals(1, works.size());
        assertTrue(works.get(0).getTags().contains("AutoChange"));
        String id = works.get(0).getId().toString();
        // The WorkSpec is read on a separate thread because the work database is a Room database,
        // which rejects queries made on the main thread.
        return Executors.newSingleThreadExecutor().submit(() ->
                WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
    }

    private WorkInfo.State autoChangeState() throws Exception {
        // Assumes the unique work exists, since get(0) throws on an empty list.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("AutoChange").get(10, TimeUnit.SECONDS).get(0).getState();
    }

    @Test
    public void favoritesScreenListsTheFavoritesAndOpensTheViewer() {
        favorites(2);
        HelperActivity activity = open("toFavorite", "null");
        assertEquals("Избранные изображения", ((TextView) activity.findViewById(R.id.mytitle_id)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_view_id);
        List<Object> rows = Host.rows(list);
        assertEquals(2, rows.size());
        assertEquals("user1", ((ItemModel) rows.get(1)).getUserName());

        // A row's view holder exists only after layout, so the test idles until position 1 is
        // bound before it clicks that row's image.
        assertTrue(Host.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_id).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // The last favorite offers no "load more".
        assertEquals(View.GONE, viewer.findViewById(R.id.loadmore_id).getVisibility());
    }

    @Test
    public void favoritesScreenSaysWhenThereAreNoneOrNoConnection() {
        // With no favorites stored, the list's first row is an error row.
        List<Object> none = Host.rows((RecyclerView) open("toFavorite", "null").findViewById(R.id.recycler_view_id));
        assertEquals("Нет избранных фото", ((ErrorItem) none.get(0)).getTitle());

        favorites(2);
        // Two favorites exist, but after Host.network(false, false) the screen shows a single row,
        // the connection error, instead of them.
        Host.network(false, false);
        List<Object> offline = Host.rows((RecyclerView) open("toFavorite", "null").findViewById(R.id.recycler_view_id));
        assertEquals(1, offline.size());
        assertEquals("Нет соединения с интернетом", ((ErrorItem) offline.get(0)).getTitle());
    }

    @Test
    public void autoChangeNeedsTwoFavorites() {
        favorites(1);
        // The stored flag is preset to true. Opening settings with only one favorite turns it off.
        prefs.edit().putBoolean("AutoChangeWallpaper", true).commit();
        HelperActivity activity = open("ToSettings", "null");
        assertFalse(prefs.getBoolean("AutoChangeWallpaper", true));

        // With one favorite, tapping the card shows the not-enough-photos alert and leaves the
        // switch off.
        activity.findViewById(R.id.card_auto_change).performClick();
        assertEquals("Недостаточно фото", ((TextView) alert().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(((Switch) activity.findViewById(R.id.auto_switch)).isChecked());
    }

    @Test
    public void autoChangeSchedulesTheWorkWithItsConditionsAndCancelsIt() throws Exception {
        favorites(2);
        HelperActivity activity = open("ToSettings", "null");

        // With two favorites, one tap turns the flag on and enqueues the work with its defaults: a
        // 24-hour interval (1440 minutes, 86,400,000 ms), no idle requirement and any connected
        // network.
        activity.findViewById(R.id.card_auto_change).performClick();
        assertTrue(prefs.getBoolean("AutoChangeWallpaper", false));
        WorkSpec work = autoChange();
        assertEquals(TimeUnit.MINUTES.toMillis(24 * 60), work.intervalDuration);
        assertFalse(work.constraints.requiresDeviceIdle());
        assertEquals(NetworkType.CONNECTED, work.constraints.getRequiredNetworkType());

        // Each of the first three cards toggles one condition. Item 2 of the interval list stores
        // 60 minutes, and the re-enqueued work then requires idle, charging and an unmetered
        // network.
        activity.findViewById(R.id.id_card_idle).performClick();
        activity.findViewById(R.id.id_card_oncharge).performClick();
        activity.findViewById(R.id.id_card_onwifi).performClick();
        activity.findViewById(R.id.id_card_interval).performClick();
        choose(2);
        assertTrue(prefs.getBoolean("AutoOnIdle", false));
        assertTrue(prefs.getBoolean("AutoOnWifi", false));
        assertEquals(60, prefs.getInt("AutoRepeatInterval", 0));
        assertEquals("Интервал: 1 час", ((TextView) activity.findViewById(R.id.id_interval_hint)).getText().toString());
        work = autoChange();
        assertTrue(work.constraints.requiresDeviceIdle());
        assertTrue(work.constraints.requiresCharging());
        assertEquals(NetworkType.UNMETERED, work.constraints.getRequiredNetworkType());
        assertEquals(TimeUnit.MINUTES.toMillis(60), work.intervalDuration);

        // A second tap on the card clears the flag, and the unique work ends in CANCELLED.
        activity.findViewById(R.id.card_auto_change).performClick();
        assertFalse(prefs.getBoolean("AutoChangeWallpaper", true));
        assertEquals(WorkInfo.State.CANCELLED, autoChangeState());
    }

    @Test
    public void listSettingsAreStoredAndReportedBack() throws Exception {
        // scrollToBottom is the coll_id that the drawer's last item sends for this screen.
        HelperActivity activity = open("ToSettings", "scrollToBottom");

        // Item 2 of the column list stores 3 columns, and item 1 of the safe-mode list stores
        // true.
        activity.findViewById(R.id.ic_card_span).performClick();
        choose(2);
        assertEquals(3, prefs.getInt("spanCount", 0));
        activity.findViewById(R.id.ic_card_safe).performClick();
        choose(1);
        assertTrue(prefs.getBoolean("KeySafeMode", false));

        // The word field is the first child of the alert's custom frame. A two-letter word is
        // refused with a toast, and nothing is stored.
        activity.findViewById(R.id.ic_card_default).performClick();
        EditText word = (EditText) ((ViewGroup) alert().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        word.setText("ab");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Too short", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("DefaultWord"));
        // The dialog is reopened and its field fetched again. A five-letter word is then stored as
        // typed.
        activity.findViewById(R.id.ic_card_default).performClick();
        word = (EditText) ((ViewGroup) alert().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        word.setText("кошка");
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("кошка", prefs.getString("DefaultWord", ""));

        // Leaving after these changes reports RESULT_OK with "result" set to "true".
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("true", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void orientationIsStoredAsTheApiValueAndTheListsUseIt() throws Exception {
        // The server's address goes into ApiUrl so the lists opened later request from it.
        ImageApiStub api = ImageApiStub.start();
        prefs.edit().putString("ApiUrl", api.apiUrl()).commit();
        HelperActivity activity = open("ToSettings", "null");
        activity.findViewById(R.id.ic_card_mode).performClick();
        // Item 1 of the orientation list is stored as the API word "horizontal", not as a label.
        choose(1);
        assertEquals("horizontal", prefs.getString("KeyOrientation", ""));

        // A new MainActivity's first tab must then request the default word with
        // &orientation=horizontal appended. The test fetches that URL itself and compares the
        // number of image rows and the first image URL.
        RecyclerView list = Host.tab(Host.launchMain(), 0);
        assertTrue(Host.idleUntil(() -> Host.loaded(list)));
        List<Object> rows = Host.rows(list);
        URL horizontal = new URL(api.apiUrl() + "key=K&editors_choice=true&per_page=100&order=latest"
                + "&q=" + Uri.encode("обои, природа, фон, цветы") + "&orientation=horizontal");
        JSONArray hits = new JSONObject(new String(horizontal.openStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("hits");
        assertEquals(hits.length(), rows.stream().filter(row -> row instanceof ItemModel).count());
        assertEquals(hits.getJSONObject(0).getString("largeImageURL"), ((ItemModel) rows.get(0)).getImgUrl());
        api.stop();
    }

    @Test
    public void aboutItemsSendTheirIntentsAndTheLastDrawerItemScrollsDown() {
        // The version hint reads "1.0", and the scrollToBottom extra moves the settings view off
        // the top once layout has run.
        HelperActivity activity = open("ToSettings", "scrollToBottom");
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.id_version_hint)).getText().toString());
        ScrollView settings = activity.findViewById(R.id.id_settingView);
        assertTrue(Host.idleUntil(() -> settings.getScrollY() > 0));

        // Recommend and feedback start wrapping intents whose target is read from EXTRA_INTENT.
        // Rate and privacy start views whose URI is read with getDataString().
        activity.findViewById(R.id.id_card_recommend).performClick();
        Intent recommend = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(recommend.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.melnerel.wallbay"));
        activity.findViewById(R.id.id_card_rate).performClick();
        assertEquals("market://details?id=com.melnerel.wallbay", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.id_card_privacy).performClick();
        assertEquals(activity.getString(R.string.privacy_policy), shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.id_card_feedback).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}

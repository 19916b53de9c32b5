/*
 * Drives the full-size image viewer of the main screen under Robolectric, with the list loaded
 * from a local ImageApiStub. Setup launches MainActivity, waits for the first tab's list, taps the
 * image of row 1 and keeps the dialog that opens. Helpers reach into that dialog's ViewPager and
 * buttons, and into the latest AlertDialog, whose titles are the app's Russian strings. Tests
 * compare pager page n with row n of the adapter's list, so they rely on the first rows being
 * images in pager order.
 */
package com.melnerel.wallbay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melnerel.wallbay.host.Host;
import com.melnerel.wallbay.host.ImageApiStub;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sharedpref", Context.MODE_PRIVATE);
    private ImageApiStub api;
    private MainActivity activity;
    private List<Object> rows;
    private Dialog viewer;

    @Before
    public void openTheViewerOnTheSecondImage() throws Exception {
        Host.freshProcess();
        api = ImageApiStub.start();
        // Written before launchMain so the list requests go to the local server.
        prefs.edit().putString("ApiUrl", api.apiUrl()).commit();
        activity = Host.launchMain();
        RecyclerView list = Host.tab(activity, 0);
        // Row 1 must have a view holder, meaning it is laid out, or the click below would fail on
        // a null holder.
        assertTrue(Host.idleUntil(() -> Host.loaded(list) && list.findViewHolderForAdapterPosition(1) != null));
        // Host.rows returns the adapter's own list object, so rows appended later, for example by
        // load more, show up here too.
        rows = Host.rows(list);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_id).performClick();
        // The viewer is the dialog shown last, since the tap opened it.
        viewer = ShadowDialog.getLatestDialog();
    }

    @After
    public void stopApi() throws Exception {
        api.stop();
    }

    private ItemModel row(int index) {
        return (ItemModel) rows.get(index);
    }

    private ViewPager pager() {
        // Depends on the viewer's layout: the first child of the content view is a frame, and that
        // frame's first child is the pager. A change to that order breaks the casts.
        ViewGroup frame = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        return (ViewPager) frame.getChildAt(0);
    }

    /**
     * Ids are looked up in the viewer dialog, not in the activity.
     */
    private void click(int id) {
        viewer.findViewById(id).performClick();
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest alert; its listener runs from the main looper. */
    private static void press(int which) {
        alert().getButton(which).performClick();
        // Clicks only post the listener work, so the looper is idled before the caller asserts on
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private int favIcon() {
        // Compares resource ids: ic_favorite is expected while the image is not a favorite, and
        // ic_favorited after it is added.
        return shadowOf(((FloatingActionButton) viewer.findViewById(R.id.id_fav)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void viewerOpensAtTheTappedImageAndLoadMoreClosesItOnTheLast() {
        assertTrue(viewer.isShowing());
        assertEquals(1, pager().getCurrentItem());
        int images = pager().getAdapter().getCount();
        // The pager is expected to hold 100 pages after the first load.
        assertEquals(100, images);

        pager().setCurrentItem(2);
        click(R.id.id_about);
        // The title is "Автор фото" followed by the user name of the row on the current page, here
        // row 2.
        assertEquals("Автор фото " + row(2).getUserName(), title(alert()));
        alert().dismiss();
        // Load more stays hidden on every page but the last.
        assertEquals(View.GONE, viewer.findViewById(R.id.loadmore_id).getVisibility());

        pager().setCurrentItem(images - 1);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.loadmore_id).getVisibility());
        click(R.id.loadmore_id);
        assertFalse(viewer.isShowing());

        // The list scrolls to the row after the last image viewed.
        RecyclerView list = Host.tab(activity, 0);
        // reduce keeps the last ItemModel, because rows may end in other kinds of rows. If that
        // image is at index 119, the wait below needs position 120 or later to be visible.
        int lastImage = rows.indexOf(rows.stream().filter(r -> r instanceof ItemModel).reduce((a, b) -> b).get());
        assertTrue(Host.idleUntil(() -> ((GridLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() >= lastImage + 1));
    }

    @Test
    public void heartAddsAndRemovesTheFavoriteAndTurnsAutoChangeOff() throws Exception {
        FavoriteDB db = new FavoriteDB(app);
        assertEquals(R.drawable.ic_favorite, favIcon());
        prefs.edit().putBoolean("AutoChangeWallpaper", true).commit();
        WorkManager.getInstance(app).enqueueUniquePeriodicWork("AutoChange", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(MyWork.class, 15, TimeUnit.MINUTES).addTag("AutoChange").build());

        click(R.id.id_fav);
        assertEquals(1, db.getAllImages().size());
        // The stored favorite keeps both the image URL and the page link of row 1.
        assertEquals(row(1).getImgUrl(), db.getAllImages().get(0).getImgUrl());
        assertEquals(row(1).getPixabayLink(), db.getAllImages().get(0).getPixabayLink());
        assertEquals(R.drawable.ic_favorited, favIcon());

        click(R.id.id_fav);
        assertEquals(0, db.getAllImages().size());
        assertEquals(R.drawable.ic_favorite, favIcon());
        // Removing a favorite while auto change is on is expected to switch the preference off and
        // cancel the unique work. Its only entry is read with get(0).
        assertFalse(prefs.getBoolean("AutoChangeWallpaper", true));
        assertEquals(WorkInfo.State.CANCELLED,
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("AutoChange").get().get(0).getState());
    }

    @Test
    public void authorDialogOpensThePhotoPage() {
        click(R.id.id_about);
        assertEquals("Автор фото " + row(1).getUserName(), title(alert()));
        press(DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity also takes the intent off the queue, so each intent can be read
        // only once.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(row(1).getPixabayLink()), page.getData());
    }

    private Dialog openCrop() {
        click(R.id.id_setWall);
        Dialog crop = ShadowDialog.getLatestDialog();
        CropImageView cropView = crop.findViewById(R.id.cropImageView);
        // The crop view fills in asynchronously once the image arrives from the server. Until
        // getCroppedImage is non-null, neither the ratio nor the set buttons can be tested.
        assertTrue(Host.idleUntil(() -> cropView.getCroppedImage() != null));
        return crop;
    }

    @Test
    public void setWallpaperCropsAtTheRatioAndSetsBothScreens() {
        Dialog crop = openCrop();
        Bitmap cropped = ((CropImageView) crop.findViewById(R.id.cropImageView)).getCroppedImage();
        // Height over width must be 1.7 ± 0.02; a crop 1000 wide passes from 1680 to 1720 high.
        assertEquals(1.7, (double) cropped.getHeight() / cropped.getWidth(), 0.02);

        // With neither mode chosen, btnTest is expected to set both screens and then show
        // "Готово!".
        crop.findViewById(R.id.btnTest).performClick();
        assertTrue(Host.idleUntil(() -> !crop.isShowing()));
        assertEquals("Готово!", title(alert()));
        WallpaperManager wallpapers = WallpaperManager.getInstance(app);
        assertNotNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void lockScreenModeSetsOnlyTheLockScreen() {
        Dialog crop = openCrop();
        // lock_screen limits setting to FLAG_LOCK; the home screen is expected to stay unset and
        // read as null.
        crop.findViewById(R.id.lock_screen).performClick();
        crop.findViewById(R.id.btnTest).performClick();
        assertTrue(Host.idleUntil(() -> !crop.isShowing()));
        WallpaperManager wallpapers = WallpaperManager.getInstance(app);
        assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void homeScreenModeSetsOnlyTheHomeScreen() {
        Dialog crop = openCrop();
        crop.findViewById(R.id.home_screen).performClick();
        crop.findViewById(R.id.btnTest).performClick();
        assertTrue(Host.idleUntil(() -> !crop.isShowing()));
        WallpaperManager wallpapers = WallpaperManager.getInstance(app);
        assertNotNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void aWallpaperThatCannotBeSetIsReportedAsAnError() throws Exception {
        // The server is stopped before the crop opens, so the image never loads; btnTest is
        // pressed without waiting, and an "Ошибка" alert is expected.
        api.stop();
        click(R.id.id_setWall);
        Dialog crop = ShadowDialog.getLatestDialog();
        crop.findViewById(R.id.btnTest).performClick();
        assertTrue(Host.idleUntil(() -> !crop.isShowing()));
        assertEquals("Ошибка", title(alert()));
    }

    @Test
    public void saveWritesTheFileAndOffersToOpenIt() {
        // Both storage permissions are granted up front, so saving runs without the permission
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.id_save);
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        assertEquals("Готово!", title(alert()));

        // Exactly one file is expected in saved_wallpapers, named wallpaper_ plus digits plus
        // .jpg, non-empty, and announced with a media-scan broadcast.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "saved_wallpapers").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("wallpaper_\\d+\\.jpg"));
        assertTrue(saved[0].length() > 0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The negative button of the "Готово!" alert is the one expected to open the saved file,
        // through the fileprovider authority.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("com.melnerel.wallbay.fileprovider", open.getData().getAuthority());
    }

    @Test
    public void aFailedDownloadIsNotSaved() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        api.stop();
        click(R.id.id_save);
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        assertEquals("Ошибка", title(alert()));
    }

    @Test
    public void saveWithoutPermissionAsksAndARefusalOffersTheSettings() {
        click(R.id.id_save);
        // Without permissions, save first shows an explanation, and its positive button requests
        // the permissions with code 107.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(107, shadowOf(activity).getLastRequestedPermission().requestCode);

        // -1 is PackageManager.PERMISSION_DENIED; a refusal is expected to show a second alert
        // whose positive button opens the app-details settings for the package.
        activity.onRequestPermissionsResult(107, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.melnerel.wallbay", settings.getDataString());
    }

    @Test
    public void shareSendsTheImageThroughTheFileProvider() {
        click(R.id.id_share);
        // Sharing starts only after the image is fetched, so the test waits until an activity
        // start is queued.
        assertTrue(Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose EXTRA_STREAM is a content Uri under the app's
        // fileprovider authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.melnerel.wallbay.fileprovider", image.getAuthority());
    }
}

/*
 * Rotates the device wallpaper through the user's favorites, one image per run of this background
 * job. doWork first applies the Wi‑Fi-only preference, then setNextFavorite reads the favorites
 * list and the saved position ("LastAutoId" and "LastAutoUrl") to choose the next image. setWall
 * downloads and decodes that image off the worker thread, crops it with centerCropWallpaper, and
 * sets it on the home screen and, on 7.0+, the lock screen. Only after a successful change is the
 * saved position advanced. The task's result string is kept in wallResult, which doWork turns into
 * success or retry.
 */
package com.melnerel.wallbay;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class MyWork extends Worker {
    /**
     * Context given at construction; it is used only to reach the connectivity system service.
     */
    private Context mContext;
    // What the last wallpaper task returned; stays "true" when nothing had to be changed.
    private String wallResult = "true";

    public MyWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.mContext = context;
    }

    @Override
    public Result doWork() {

        // With the Wi‑Fi-only preference on and no Wi‑Fi connection, no change is attempted,
        // wallResult keeps "true" and the run reports success.
        if (Config.G_Boolean(Config.Auto_onWiFi, false, mContext, Config.PrefSharedKey)) {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // A null NetworkInfo is treated the same as a disconnected Wi‑Fi.
            boolean isConnected = mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED;
            if (isConnected) {
                setNextFavorite();
            }
        } else {
            setNextFavorite();
        }

        // setWall waits for its download, so a failed change is retried later.
        return wallResult.equalsIgnoreCase("true") ? Result.success() : Result.retry();
    }

    /**
     * Needs at least two favorites; with zero or one nothing is changed and wallResult stays
     * "true". The saved id and URL are written only by onPostExecute, so they always describe the
     * last wallpaper that was actually set.
     */
    private void setNextFavorite() {

        FavoriteDB db = new FavoriteDB(getApplicationContext());
        ArrayList<ItemModel> favorites = db.getAllImages();

        if (favorites.size() > 1) {

            int lastId = Config.G_Int("LastAutoId", 0, getApplicationContext(), Config.PrefSharedKey);
            String lastUrl = Config.G_String("LastAutoUrl", "null", getApplicationContext(), Config.PrefSharedKey);

            // Set the next favorite as wallpaper, wrapping around to the first one
            if (lastUrl.equalsIgnoreCase("null")) {
                // The "null" default means no wallpaper has been set yet, so rotation starts at
                // index 0.
                setWall(favorites.get(0).getImgUrl(), 0);
            } else {

                // The loop stops at index lastId + 1. Example: 5 favorites, lastId 2 sets index 3;
                // lastId 4, or a larger id left over after favorites were removed, falls to the
                // else branch and wraps to index 0.
                if (lastId < (favorites.size() - 1)) {
                    for (int i = 0; i < favorites.size(); i++) {
                        if (i == (lastId + 1)) {
                            setWall(favorites.get(i).getImgUrl(), i);
                            break;
                        }
                    }

                } else {
                    setWall(favorites.get(0).getImgUrl(), 0);
                }
            }
        }

    }

    /**
     * Runs the download in an AsyncTask and blocks on get() until doInBackground returns, so the
     * result string is available to doWork before it returns. Id is the list index that is saved
     * once the change succeeds.
     */
    @SuppressLint("StaticFieldLeak")
    private void setWall(String myURL, int Id) {
        // Returns "true" on success and an error text starting with "false" otherwise;
        // onPostExecute and doWork check only for "true".
        class SetAsWalp extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // Stored screen size, 1080x1920 when unset; it is only passed to
                    // suggestDesiredDimensions after the bitmap is set.
                    int ScreenWidthA = Config.G_Int(Config.AutoWidth, 1080, getApplicationContext(), Config.PrefSharedKey);
                    int ScreenHeightA = Config.G_Int(Config.AutoHeight, 1920, getApplicationContext(), Config.PrefSharedKey);

                    InputStream input = new URL(myURL).openConnection().getInputStream();
                    // If the data cannot be decoded, myBitmap is null and centerCropWallpaper
                    // throws; the outer catch turns that into a "false with error2" result.
                    Bitmap myBitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());

                    // Crops to the height WallpaperManager asks for, keeping a slice one screen
                    // wide.
                    myBitmap = centerCropWallpaper(myBitmap, myWallpaperManager.getDesiredMinimumHeight());

                    try {
                        myWallpaperManager.setBitmap(myBitmap);

                        // Also set the lock screen wallpaper (7.0+)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                // setStream takes a stream, so the cropped bitmap is encoded in
                                // memory as PNG, a lossless format for which the quality value is
                                // ignored. FLAG_LOCK limits this call to the lock screen. Errors
                                // are swallowed so a lock-screen failure does not undo the
                                // home-screen success.
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                byte[] b = baos.toByteArray();
                                InputStream in = new ByteArrayInputStream(b);
                                WallpaperManager.getInstance(getApplicationContext()).setStream(in, null, true, WallpaperManager.FLAG_LOCK);
                            } catch (Exception e) {
                            }
                        }


                        myWallpaperManager.suggestDesiredDimensions(ScreenWidthA, ScreenHeightA);
                        return "true";
                    } catch (IOException e) {
                        // Only setBitmap failures reach here; download, decode and crop errors
                        // reach the outer catch.
                        return "false with error1: " + e;
                    }

                } catch (Exception e) {
                    return "false with error2: " + e;
                }
            }

            @Override
            protected void onPostExecute(String txt) {
                super.onPostExecute(txt);
                // A failed attempt leaves the saved position unchanged, so the next run tries the
                // same favorite again.
                if (txt.equalsIgnoreCase("true")) {
                    //Add New Data
                    Config.S_String("LastAutoUrl", myURL, getApplicationContext(), Config.PrefSharedKey);
                    Config.S_Int("LastAutoId", Id, getApplicationContext(), Config.PrefSharedKey);
                }

            }
        }

        SetAsWalp setAsWalp = new SetAsWalp();
        try {
            // get() blocks this worker thread until the background task returns its string.
            wallResult = setAsWalp.execute().get();
        } catch (Exception e) {
            wallResult = "false with error3: " + e;
        }

    }

    /**
     * Scales to the given height, keeping the aspect ratio, then keeps a screen-wide slice from the
     * centre. Example: a 1000x1500 source with height 2000 gives width 1333; on a 1080 px wide
     * screen x = 666 - 540 = 126, leaving 1080x2000. A scaled image narrower than the screen is
     * kept whole.
     */
    private Bitmap centerCropWallpaper(@NonNull Bitmap source, int height) {
        int newWidth = (int) ((float) height / source.getHeight() * source.getWidth());
        // The filter flag is false, so scaling uses nearest-neighbour sampling without smoothing.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(source, newWidth, height, false);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int x = Math.max(0, newWidth / 2 - screenWidth / 2);
        return Bitmap.createBitmap(scaledBitmap, x, 0, Math.min(screenWidth, newWidth), height);
    }

}

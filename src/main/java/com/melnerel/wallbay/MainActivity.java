/*
 * Hosts the app's main screen: a navigation drawer, a toolbar title, a two-page ViewPager with
 * tabs, a search box and a banner ad in the drawer header. onCreate first expires the cached
 * preferences once a day, then records the screen size, starts the Mobile Ads SDK, wires up
 * search, builds the drawer (which loads the banner) and sets up the pager. Searches and drawer
 * items either drive the two pager fragments or open HelperActivity. The share item opens the
 * settings route for a result that can restart the whole task. Back needs two presses within two
 * seconds to exit.
 */
package com.melnerel.wallbay;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private TextView mytitle;
    private ViewPager viewPager;
    private NavigationView navigationView;

    /**
     * Starts true so the one-time view setup in onCreate runs; it is cleared before that setup
     * begins.
     */
    private boolean viewNotCreated = true;
    /**
     * Set by the first back press and reset by a delayed task 2000 ms later; a second press while
     * it is true closes the app.
     */
    private boolean canExit = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);

        // Reads the time of the last cache clear; 0 is the default for a missing key and marks a
        // first run.
        long lastCacheDelete = Config.G_Long("lastCache",0,MainActivity.this,Config.PrefSharedKey);
        if (lastCacheDelete != 0 ){
            long secondsSinceClear = Config.getDurBySeconds(lastCacheDelete);
            // 86400 equals 24 × 60 × 60, so with an elapsed value in seconds the cache preferences
            // are wiped at most once a day and the timer restarts from now. Below the threshold
            // nothing changes, and the stored time keeps counting from the earlier clear.
            if ( secondsSinceClear >= 86400) {
                getSharedPreferences(Config.PrefCacheKey,MODE_PRIVATE).edit().clear().apply();
                Config.S_Long("lastCache",System.currentTimeMillis(),MainActivity.this,Config.PrefSharedKey);
            }

        } else {
            // First run: nothing is cleared; the current time only starts the daily countdown.
            Config.S_Long("lastCache",System.currentTimeMillis(),MainActivity.this,Config.PrefSharedKey);
        }

        if (viewNotCreated) {
            viewNotCreated = false;
            // Stores the screen pixel size in shared preferences before any other view work, so
            // later screens can read it.
            saveDisplayMetrics();
            // The completion callback is empty, so nothing here waits for initialization to finish
            // before loadBnr requests the banner.
            MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });
            final SearchView searchView = findViewById(R.id.search_view);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (Config.checkInternet(MainActivity.this)) {
                        // Normalises the query: it is lowercased, trimmed, and each run of
                        // whitespace becomes one plus sign. For example, "  Blue  Sky " becomes
                        // "blue+sky".
                        String q = query.toLowerCase().trim().replaceAll("(\\s)+", "+");
                        // Assumes fragments 0 and 1 of the support fragment manager are the two
                        // NewImages pager pages; both are reloaded with the same arguments (1,
                        // query, true). With two pages and an offscreen limit of 1, the ViewPager
                        // keeps both attached.
                        NewImages newImagesAt0 = (NewImages) getSupportFragmentManager().getFragments().get(0);
                        newImagesAt0.setImages(1, q, true);
                        NewImages newImagesAt1 = (NewImages) getSupportFragmentManager().getFragments().get(1);
                        newImagesAt1.setImages(1, q, true);
                        // The toolbar title shows the query as typed, not the normalised form; the
                        // box is then emptied and collapsed.
                        mytitle.setText(query);
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                    } else {
                        Toast.makeText(MainActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
                    }
                    // Returning true marks the submit as handled in both branches, so the search
                    // view takes no default action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // False leaves typing to the default behaviour; searches run only on submit.
                    return false;
                }
            });
            // initDrawer assigns mytitle, navigationView and drawer. The search callback, loadBnr
            // and onNavigationItemSelected all depend on these fields.
            initDrawer();
            // setup pager
            setUpView();
        }
    }

    private void initDrawer() {
        Toolbar toolbar = findViewById(R.id.myToolBar);
        navigationView = findViewById(R.id.nav_view);
        mytitle = findViewById(R.id.mytitle_id);
        // Typeface.createFromAsset throws if the font asset is missing.
        Typeface titleFont = Typeface.createFromAsset(getAssets(), "myFont.ttf");
        mytitle.setTypeface(titleFont);
        mytitle.setText(getString(R.string.app_name));
        mytitle.setTextSize(28);
        drawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);
        // The toggle links the toolbar's drawer icon to the drawer; syncState brings the icon in
        // step with the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        // The banner goes into the drawer header, so navigationView must already be set.
        loadBnr();

    }
    /**
     * Builds a banner AdView in code and requests an ad. The header ad container and the view2
     * divider become visible only when an ad arrives; on a load failure or an attach error both
     * are set to GONE.
     */
    public void loadBnr() {
        final ConstraintLayout constraintLayout = navigationView.getHeaderView(0).findViewById(R.id.adlayout);
        final AdView adView = new AdView(this);

        // Size and unit id are set before loadAd.
        adView.setAdSize(getAdSize());
        adView.setAdUnitId(getString(R.string.small_banner_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                try {
                    // A view can have only one parent, so addView would throw if the AdView were
                    // still attached from an earlier load; it is detached first.
                    if (adView.getParent() != null) {

                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    constraintLayout.addView(adView);
                    constraintLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.view2).setVisibility(View.VISIBLE);


                } catch (Exception e) {
                    // Any failure while attaching hides the container and divider instead of
                    // crashing.
                    constraintLayout.setVisibility(View.GONE);
                    findViewById(R.id.view2).setVisibility(View.GONE);
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                constraintLayout.setVisibility(View.GONE);
                findViewById(R.id.view2).setVisibility(View.GONE);

            }

        });
    }
    /**
     * Computes the banner width in dp and asks for an adaptive banner size for the current
     * orientation.
     */
    private AdSize getAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // dpToPx uses the system density and the division uses the window density, so when the two
        // match the result is 300 dp. For example, 300 × 2.75 = 825 px, and 825 / 2.75 = 300. The
        // int cast drops any fraction.
        int adWidth = (int) (dpToPx(300) / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationBannerAdSizeWithWidth(this, adWidth);
    }

    /**
     * Converts dp to pixels using the density of the system resources.
     */
    private float dpToPx(int valueInDp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return valueInDp * metrics.density;
    }
    private void setUpView() {
        viewPager = findViewById(R.id.myViewPager);
        // With two pages, a limit of 1 keeps both fragments alive, which the search callback
        // relies on when it reads fragments 0 and 1.
        viewPager.setOffscreenPageLimit(1);
        TabLayout tabLayout = findViewById(R.id.myTabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // The adapter is built for 2 pages, and the drawer items select page 0 or 1. Tab titles
        // come from this adapter via setupWithViewPager.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), 2);
        viewPager.setAdapter(adapter);
        // Every tab callback is empty, so a tab change does nothing beyond the default page
        // switch.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void recreate() {

        super.recreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // The drawer closes on every selection, including ids the switch does not handle.
        drawer.closeDrawer(GravityCompat.START);
        switch (menuItem.getItemId()) {
            case R.id.nav_new:
                viewPager.setCurrentItem(0);
                break;
            case R.id.nav_fav:
                // HelperActivity is told where to go by the toWhere extra; coll_id and search_key
                // receive the text "null", not a null reference.
                Intent favoriteIntent = new Intent(MainActivity.this, HelperActivity.class);
                favoriteIntent.putExtra("coll_id", "null");
                favoriteIntent.putExtra("search_key", "null");
                favoriteIntent.putExtra("toWhere", "toFavorite");
                startActivity(favoriteIntent);
                break;
            case R.id.nav_coll:
                viewPager.setCurrentItem(1);
                break;
            case R.id.nav_auto:
                Intent settingIntent = new Intent(MainActivity.this, HelperActivity.class);
                settingIntent.putExtra("coll_id", "null");
                settingIntent.putExtra("search_key", "null");
                settingIntent.putExtra("toWhere", "ToSettings");
                startActivity(settingIntent);
                break;
            // The share item opens the settings route with coll_id "scrollToBottom" and waits for
            // a result under request code 233, which onActivityResult checks.
            case R.id.nav_share:
            Intent aboutIntent = new Intent(MainActivity.this, HelperActivity.class);
            aboutIntent.putExtra("coll_id", "scrollToBottom");
            aboutIntent.putExtra("search_key", "null");
            aboutIntent.putExtra("toWhere", "ToSettings");
            startActivityForResult(aboutIntent, 233);
                break;
        }

        // Returning true shows the tapped item as selected.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 233 from the share item counts. If its "result" extra equals "true" in any
        // letter case, a new MainActivity is started and finishAffinity closes this activity and
        // those below it in the task with the same affinity, giving a fresh start.
        if (requestCode == 233 && resultCode == RESULT_OK) {
            if (data.getStringExtra("result").equalsIgnoreCase("true")) {
                Intent recreate = new Intent(MainActivity.this, MainActivity.class);
                startActivity(recreate);
                finishAffinity();
            }
        }
    }


    /**
     * Saves the screen width and height in pixels, measured in the orientation the activity starts
     * in, under the AutoWidth and AutoHeight keys.
     */
    private void saveDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        Config.S_Int(Config.AutoWidth, widthPixels, getApplicationContext(), Config.PrefSharedKey);
        Config.S_Int(Config.AutoHeight, heightPixels, getApplicationContext(), Config.PrefSharedKey);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 107 is handled; results for other codes are ignored.
        if (requestCode == 107) {
            // When the system would still show a rationale, the user can be asked again later, so
            // the result is passed on without a dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
               
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else {
                // Otherwise, if either read or write storage access is still missing, a
                // non-cancelable dialog explains that images cannot be saved without it.
                boolean permissionMissing = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED;

                if (permissionMissing) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogStyle);
                    builder.setTitle("Разрешите приложению использовать память вашего устройства.");
                    builder.setMessage("Без данного разрешения изображения не могут быть сохранены.");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        
                            // Opens this app's system details page, where the user can grant the
                            // permission by hand.
                            MainActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:com.melnerel.wallbay")));
                        }
                    });
                    // Cancel only closes the dialog.
                    builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within the 2000 ms window exits through finishAffinity.
        if (canExit) {
            finishAffinity();
        } else {
            canExit = true;
            Toast.makeText(MainActivity.this, getString(R.string.again_exit), Toast.LENGTH_SHORT).show();
            // A Handler built with no arguments uses the looper of the creating thread, here the
            // UI thread, so the reset runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    canExit = false;
                }
            }, 2000);
        }
    }

}

/*
 * Host part (Robolectric): runs the main looper while the app's background work (Volley,
 * AsyncTask, WorkManager) finishes, sets the network state the device reports, starts each
 * test as a new process would, and reads a list's rows the way the screen shows them.
 */
package com.melnerel.wallbay.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.ads.AdView;
import com.melnerel.wallbay.ErrorItem;
import com.melnerel.wallbay.ItemModel;
import com.melnerel.wallbay.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {

    private Host() {
    }

    /**
     * Drops what libraries keep in static fields from an earlier test's application, as a new
     * process would: FileProvider's roots and WorkManager's instance.
     */
    public static void freshProcess() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field instance = WorkManagerImpl.class.getDeclaredField(name);
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Launches MainActivity as the launcher does. */
    public static MainActivity launchMain() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The list of a main tab: 0 is "Новые", 1 "Популярные". */
    public static RecyclerView tab(MainActivity activity, int position) {
        return (RecyclerView) activity.getSupportFragmentManager().getFragments().get(position).getView();
    }

    /** Runs the main looper until the condition holds; false if it still fails after 20 s. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Sets whether Wi-Fi and mobile data are connected, as the device reports them. */
    public static void network(boolean wifi, boolean mobile) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
    }

    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** The rows behind a list that MainAdapter shows. */
    @SuppressWarnings("unchecked")
    public static List<Object> rows(RecyclerView list) {
        try {
            Field data = list.getAdapter().getClass().getDeclaredField("mListData");
            data.setAccessible(true);
            return (List<Object>) data.get(list.getAdapter());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True once the list shows more than its first loading row. */
    public static boolean loaded(RecyclerView list) {
        List<Object> rows = rows(list);
        return !(rows.size() == 1 && rows.get(0) instanceof String);
    }

    public static String describe(Object row) {
        if (row instanceof ItemModel) {
            ItemModel image = (ItemModel) row;
            return "image by " + image.getUserName() + ": " + image.getImgUrl();
        } else if (row instanceof AdView) {
            return "ad";
        } else if (row instanceof ErrorItem) {
            ErrorItem error = (ErrorItem) row;
            return "message: " + error.getTitle() + " | " + error.getHint();
        }
        return String.valueOf(row);
    }
}

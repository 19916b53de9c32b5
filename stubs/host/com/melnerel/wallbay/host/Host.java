/*
 * Host part (Robolectric): runs the main looper while the app's background work (Volley,
 * AsyncTask, WorkManager) finishes, and reads a list's rows the way the screen shows them.
 */
package com.melnerel.wallbay.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.melnerel.wallbay.ErrorItem;
import com.melnerel.wallbay.ItemModel;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {

    private Host() {
    }

    /** Runs the main looper until the condition holds; false if it still fails after 20 s. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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

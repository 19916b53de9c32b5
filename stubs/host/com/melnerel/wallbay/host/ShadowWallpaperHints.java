/*
 * Host part (Robolectric): on a device the wallpaper service answers the wallpaper size that the
 * launcher suggested, about the display's size; under Robolectric there is no service or launcher
 * and getDesiredMinimumHeight is 0. This shadow keeps Robolectric's wallpaper shadow and answers
 * the last suggestion, or the display's size before any.
 */
package com.melnerel.wallbay.host;

import android.app.WallpaperManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

@Implements(WallpaperManager.class)
public class ShadowWallpaperHints extends ShadowWallpaperManager {

    private int desiredWidth, desiredHeight;

    @Implementation
    protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
        desiredWidth = minimumWidth;
        desiredHeight = minimumHeight;
    }

    @Implementation
    protected int getDesiredMinimumWidth() {
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        return desiredWidth > 0 ? desiredWidth : display.widthPixels;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        return desiredHeight > 0 ? desiredHeight : display.heightPixels;
    }
}

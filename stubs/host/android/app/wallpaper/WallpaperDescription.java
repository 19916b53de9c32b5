/*
 * Host part (Robolectric): Robolectric 4.18.1's WallpaperManager shadow names this Android 16
 * class in its methods, and the SDK 35 android-all jar lacks it, so WallpaperManager fails to
 * load there. This empty class lets it load; nothing on SDK 35 uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}

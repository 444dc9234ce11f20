// Host fix, not app code: Robolectric 4.18.1's WallpaperManager shadow names this Android 16
// class, which SDK 35 lacks; this empty class lets the shadow load.
package android.app.wallpaper;

/**
 * Needs no members: only the class name has to resolve.
 */
public final class WallpaperDescription {
}

/*
 * A Wallpaper is parsed from the server's JSON, reports views, downloads, sets and shares back to
 * the server, and formats its size for display. Favorites live only on the device, in their own
 * preferences keyed by id.
 */
package com.lanritix.superheronew;

import android.content.Context;

import org.json.JSONObject;

import java.util.Locale;

// A wallpaper as the server describes it
public class Wallpaper {
    public interface WallpaperLoadListener {
        void onWallpaperLoaded(Wallpaper wallpaper);
    }

    private static final String FAVORITES = "favorites";

    int id;
    int userId;
    String title;
    String description;
    String authorName;
    String previewUrl;
    String downloadUrl;
    String type;
    int width;
    int height;
    long fileSize;

    public Wallpaper() {
    }

    Wallpaper(JSONObject json) {
        id = json.optInt("id");
        userId = json.optInt("userId");
        title = json.optString("title");
        description = json.optString("description");
        authorName = json.optString("authorName");
        // Missing URLs stay null, unlike the other strings, which become empty.
        previewUrl = json.optString("previewUrl", null);
        downloadUrl = json.optString("downloadUrl", null);
        type = json.optString("type");
        width = json.optInt("width");
        height = json.optInt("height");
        fileSize = json.optLong("fileSize");
    }

    // Fetch a wallpaper by id; the listener gets it on the main thread, and is not called when
    // there is no such wallpaper
    public void loadFromServer(Context context, int id, final WallpaperLoadListener listener) {
        // Builds a new Wallpaper from the answer and leaves this one unchanged.
        Server.call(context, "wallpaper?" + Server.form("id", id), null, result -> {
            if (result != null) {
                listener.onWallpaperLoaded(new Wallpaper(result));
            }
        });
    }

    private void record(Context context, String action) {
        // No callback: counting is fire-and-forget, and a failed count is only logged.
        Server.call(context, "count", Server.form("id", id, "action", action), null);
    }

    public void markViewed(Context context) {
        record(context, "view");
    }

    public void recordDownload(Context context) {
        record(context, "download");
    }

    public void recordSetting(Context context) {
        record(context, "set");
    }

    public void recordShare(Context context) {
        record(context, "share");
    }

    public String getResolution() {
        // For example, 1080 wide and 1920 high gives "1080 x 1920".
        return width + " x " + height;
    }

    public String getFileSize() {
        // Binary steps of 1024: 900 gives "900 B", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB";
        // Locale.US keeps the decimal point a dot.
        if (fileSize < 1024) {
            return fileSize + " B";
        }
        if (fileSize < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", fileSize / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", fileSize / (1024.0 * 1024));
    }

    public static boolean isFavorite(Context context, int id) {
        // An id never marked reads as not a favorite.
        return context.getSharedPreferences(FAVORITES, Context.MODE_PRIVATE).getBoolean("" + id, false);
    }

    public static void setFavorite(Context context, boolean favorite, int id) {
        // apply writes in the background, yet a read right after already sees the new value.
        context.getSharedPreferences(FAVORITES, Context.MODE_PRIVATE).edit().putBoolean("" + id, favorite).apply();
    }
}

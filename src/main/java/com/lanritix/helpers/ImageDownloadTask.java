/*
 * Glide calls onResourceReady with the decoded bitmap. The JPEG is written first so the share step
 * has a file to hand out through a FileProvider URI, while the wallpaper step uses the bitmap
 * already in memory. The listener is the caller's only signal of completion, in every mode.
 */
package com.lanritix.helpers;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanritix.superheronew.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Glide target that writes the downloaded image as a JPEG to path, then, by mode, sets it as the
 * device wallpaper or shares it, and tells the listener on the main thread.
 */
public class ImageDownloadTask extends CustomTarget<Bitmap> {
    /**
     * MODE_SAVE does nothing beyond writing the JPEG to path.
     */
    public static final int MODE_SAVE = 0;
    public static final int MODE_SET = 1;
    public static final int MODE_SHARE = 2;

    public interface ImageDownloadListener {
        void onDownloadComplete();
    }

    private final String path;
    private final Activity activity;
    private final int mode;
    private final ImageDownloadListener listener;

    public ImageDownloadTask(String path, Activity activity, int mode, ImageDownloadListener listener) {
        this.path = path;
        this.activity = activity;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 of 100; the try block closes the stream before the file is shared.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            if (mode == MODE_SET) {
                WallpaperManager.getInstance(activity).setBitmap(bitmap);
            }
        } catch (IOException e) {
            // A failed write or wallpaper set is only logged: the share and the listener still
            // follow.
            Log.e("ImageDownloadTask", path, e);
        }
        if (mode == MODE_SHARE) {
            // The authority must match a FileProvider declared for this package, and path must lie
            // under one of its shared folders, or getUriForFile throws; the read grant lets the
            // chosen app open the URI.
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
                            activity.getPackageName() + ".fileprovider", file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
        }
        listener.onDownloadComplete();
    }

    /**
     * Nothing to release: the bitmap is only used inside onResourceReady.
     */
    @Override
    public void onLoadCleared(Drawable placeholder) {
    }
}

// Small replacement for BigImageViewer's Glide loader (see BigImageViewer): downloads an image to
// a file with the real Glide.
package com.github.piasy.biv.loader.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

public final class GlideImageLoader {
    public interface Callback {
        void onFileReady(File file);
    }

    private final Context context;

    private GlideImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GlideImageLoader with(Context context) {
        return new GlideImageLoader(context);
    }

    public void loadImage(Uri uri, final Callback callback) {
        Glide.with(context).downloadOnly().load(uri).into(new CustomTarget<File>() {
            @Override
            public void onResourceReady(File file, Transition<? super File> transition) {
                callback.onFileReady(file);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }
}

// Small replacement for BigImageViewer: no served version builds its SubsamplingScaleImageView
// before an image is shown, which the app needs. It holds the loader that BigImageView uses.
package com.github.piasy.biv;

import com.github.piasy.biv.loader.glide.GlideImageLoader;

public final class BigImageViewer {
    private static GlideImageLoader imageLoader;

    public static void initialize(GlideImageLoader loader) {
        imageLoader = loader;
    }

    public static GlideImageLoader imageLoader() {
        return imageLoader;
    }
}

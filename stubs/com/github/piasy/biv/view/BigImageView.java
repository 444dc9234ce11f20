// Small replacement for BigImageViewer's view (see BigImageViewer): holds a real
// SubsamplingScaleImageView from the start and shows the downloaded file in it.
package com.github.piasy.biv.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.BigImageViewer;

public class BigImageView extends FrameLayout {
    private final SubsamplingScaleImageView ssiv;

    public BigImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ssiv = new SubsamplingScaleImageView(context);
        addView(ssiv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setInitScaleType(int scaleType) {
        ssiv.setMinimumScaleType(scaleType);
    }

    public SubsamplingScaleImageView getSSIV() {
        return ssiv;
    }

    public void showImage(Uri uri) {
        BigImageViewer.imageLoader().loadImage(uri, file -> ssiv.setImage(ImageSource.uri(Uri.fromFile(file))));
    }
}

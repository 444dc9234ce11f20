/*
 * Starts a review submission for the fragment's wallpaper, sending the text in the fragment's
 * review box. It disables and greys out the submit button until ReviewSubmitCallback gets the
 * answer and restores the button.
 */
package com.lanritix.superheronew;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

class ReviewSubmitClickListener implements View.OnClickListener {
    final SingleWallpaperFragment fragment;
    final TextView button;

    ReviewSubmitClickListener(SingleWallpaperFragment fragment, TextView submitButton) {
        this.fragment = fragment;
        button = submitButton;
    }

    @Override
    public void onClick(View v) {
        if (LoginUtils.ensureLoggedIn(fragment.getActivity())) {
            // Nothing happens unless ensureLoggedIn passes; the button is disabled before the
            // request starts, so a second tap cannot send the same text twice while the first is
            // pending.
            button.setEnabled(false);
            button.setTextColor(
                    ContextCompat.getColor(fragment.getActivity(),
                            R.color.colorDivider));
            Review.submitReview(fragment.getActivity(), fragment.reviewInput.getText().toString(), fragment.wallpaper.id, new ReviewSubmitCallback(this));
        }
    }
}

package com.lanritix.superheronew;

import androidx.core.content.ContextCompat;

/**
 * Both outcomes restore the accent colour and re-enable the button; only success reloads the
 * latest reviews so the new one appears. An answer that comes after the fragment has left its
 * activity is dropped.
 */
class ReviewSubmitCallback implements Review.ReviewSubmitListener {
    final ReviewSubmitClickListener listener;

    ReviewSubmitCallback(ReviewSubmitClickListener listener) {
        this.listener = listener;
    }
    @Override
    public void onSubmitSuccess() {
        if (listener.fragment.getActivity() == null) {
            return;
        }
        listener.button.setTextColor(
                ContextCompat.getColor(listener.fragment.getActivity(),
                        R.color.accent));
        listener.button.setEnabled(true);
        listener.fragment.loadLatestReviews();
    }

    @Override
    public void onSubmitFailed() {
        if (listener.fragment.getActivity() == null) {
            return;
        }
        listener.button.setTextColor(
                ContextCompat.getColor(listener.fragment.getActivity(),
                        R.color.accent));
        listener.button.setEnabled(true);
    }

}

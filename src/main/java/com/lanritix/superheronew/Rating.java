/*
 * Both calls go through Server, so listeners run on the main thread; a failed load never calls its
 * listener.
 */
package com.lanritix.superheronew;

import android.content.Context;

// The signed-in user's rating of a wallpaper, 1 to 5
public class Rating {
    public interface RatingLoadListener {
        void onRatingLoaded(Rating rating);
    }

    public interface RatingSubmitListener {
        void onRatingSubmitted();

        void onRatingSubmitFailed();
    }

    boolean hasRating;
    double ratingValue;

    public static void loadRating(Context context, int wallpaperId, final RatingLoadListener listener) {
        Server.call(context, "rating?" + Server.form("wallpaper_id", wallpaperId), null, result -> {
            if (result != null) {
                Rating rating = new Rating();
                // hasRating tells "not rated yet" apart from a real value, since ratingValue falls
                // back to 0 when value is absent.
                rating.hasRating = result.has("value");
                rating.ratingValue = result.optDouble("value", 0);
                listener.onRatingLoaded(rating);
            }
        });
    }

    public static void submitRating(Context context, int value, int wallpaperId, final RatingSubmitListener listener) {
        // Any JSON answer counts as submitted; a refused call or a non-200 status runs
        // onRatingSubmitFailed.
        Server.send(context, "rating", Server.form("wallpaper_id", wallpaperId, "value", value),
                listener::onRatingSubmitted, listener::onRatingSubmitFailed);
    }
}

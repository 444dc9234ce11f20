/*
 * Reviews come from three server paths: a page of all reviews, the caller's own review, and the
 * write. Each listener runs on the main thread, and a failed load calls no listener at all.
 */
package com.lanritix.superheronew;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

// A user's review of a wallpaper; each user has at most one per wallpaper
public class Review {
    public interface ReviewsListener {
        void onReviewsLoaded(List<Review> reviews);
    }

    public interface OwnReviewListener {
        void onOwnReviewLoaded(Review review);
    }

    public interface ReviewSubmitListener {
        void onSubmitSuccess();

        void onSubmitFailed();
    }

    String text;
    String authorName;
    boolean hasReview;

    Review(JSONObject json) {
        // hasReview rests on the text key, because optString turns a missing text or authorName
        // into an empty string.
        hasReview = json.has("text");
        text = json.optString("text");
        authorName = json.optString("authorName");
    }

    // A page of reviews of the wallpaper, newest first
    public static void loadReviews(Context context, int offset, int count, String wallpaperId, final ReviewsListener listener) {
        // offset counts reviews already shown; with four on screen, the next page starts at offset
        // 4.
        String query = Server.form("wallpaper_id", wallpaperId, "offset", offset, "count", count);
        Server.call(context, "reviews?" + query, null, result -> {
            if (result == null) {
                return;
            }
            // A missing reviews array gives an empty list rather than no call.
            JSONArray items = result.optJSONArray("reviews");
            List<Review> reviews = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                reviews.add(new Review(items.optJSONObject(i)));
            }
            listener.onReviewsLoaded(reviews);
        });
    }

    // The signed-in user's review of the wallpaper; hasReview is false when there is none
    public static void loadOwnReview(Context context, int wallpaperId, final OwnReviewListener listener) {
        Server.call(context, "review?" + Server.form("wallpaper_id", wallpaperId), null, result -> {
            if (result != null) {
                // The same parsing serves a page item and the own-review answer, so both use the
                // text and authorName keys.
                listener.onOwnReviewLoaded(new Review(result));
            }
        });
    }

    // Writes the signed-in user's review, replacing an earlier one
    public static void submitReview(Context context, String text, int wallpaperId, final ReviewSubmitListener listener) {
        // Success means only that the server answered 200 with JSON.
        Server.send(context, "review", Server.form("wallpaper_id", wallpaperId, "text", text),
                listener::onSubmitSuccess, listener::onSubmitFailed);
    }
}

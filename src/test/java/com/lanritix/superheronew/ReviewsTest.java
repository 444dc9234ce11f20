/*
 * Checks reviews and ratings on the wallpaper screen against the server's stored data: paging,
 * sending and prefilling a review, a review whose answer arrives after the screen is gone, a
 * refused review, ratings, and the signed-out case.
 */
package com.lanritix.superheronew;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReviewsTest extends ScreenTestBase {
    static int filledStars(SingleWallpaperFragment fragment) {
        int filled = 0;
        for (TextView star : fragment.starViews) {
            // A star is filled when its text is the reviews_fa_star string.
            filled += star.getText().toString().equals(fragment.getString(R.string.reviews_fa_star)) ? 1 : 0;
        }
        return filled;
    }

    static TextView submitButton(SingleWallpaperFragment fragment) {
        return fragment.getView().findViewById(R.id.review_submit);
    }

    @Test
    public void showsLatestFourThenLoadsNextPage() {
        SingleWallpaperFragment fragment = open(1);
        waitFor(() -> fragment.reviews != null);
        // The first page holds four reviews, newest first.
        assertEquals(4, fragment.reviews.size());
        assertEquals("gia", fragment.reviews.get(0).authorName);
        fragment.getView().findViewById(R.id.load_more_button).performClick();
        // The next page adds the remaining two at positions 4 and 5.
        waitFor(() -> fragment.reviews.size() == 6);
        assertEquals("cleo", fragment.reviews.get(4).authorName);
    }

    @Test
    public void reviewIsSentListedAndPrefilledOnReopen() {
        signIn("ann");
        SingleWallpaperFragment fragment = open(3);
        TextView submit = submitButton(fragment);
        fragment.reviewInput.setText("Calm and green");
        submit.performClick();
        // While sending, the button is disabled and drawn in the divider color; the accent color
        // comes back with the answer.
        assertFalse(submit.isEnabled());
        assertEquals(fragment.getResources().getColor(R.color.colorDivider, null), submit.getCurrentTextColor());
        waitFor(() -> submit.isEnabled() && !fragment.reviews.isEmpty());
        assertEquals("Calm and green", fragment.reviews.get(0).text);
        assertEquals(fragment.getResources().getColor(R.color.accent, null), submit.getCurrentTextColor());
        SingleWallpaperFragment reopened = open(3);
        // The own review loaded on reopen fills the input.
        waitFor(() -> reopened.reviewInput.getText().toString().equals("Calm and green"));
    }

    @Test
    public void reviewAnswerAfterLeavingTheScreenIsDropped() {
        signIn("ben");
        ActivityController<SingleNewsArticleActivity> controller = launch(2);
        SingleWallpaperFragment fragment = fragmentOf(controller);
        waitFor(() -> fragment.wallpaper.id == 2);
        fragment.reviewInput.setText("Bright");
        submitButton(fragment).performClick();
        // The activity is destroyed before the answer arrives; the answer is not delivered to the
        // gone fragment, yet the server keeps the review.
        controller.pause().stop().destroy();
        SingleWallpaperFragment reopened = open(2);
        waitFor(() -> reopened.reviews != null && reopened.reviews.get(0).text.equals("Bright"));
    }

    @Test
    public void refusedReviewRestoresButton() {
        signIn("ann");
        // launch, not open: open would wait for wallpaper 99 to load, and this test needs only the
        // refused send.
        TextView submit = submitButton(fragmentOf(launch(99)));
        submit.performClick();
        assertFalse(submit.isEnabled());
        // A refused send must enable the button again.
        waitFor(submit::isEnabled);
    }

    @Test
    public void ratingFillsStarsAndIsShownOnReopen() {
        signIn("ann");
        SingleWallpaperFragment fragment = open(2);
        // Tapping the third star rates 3 and fills the stars up to it.
        fragment.starViews[2].performClick();
        assertEquals(3, filledStars(fragment));
        SingleWallpaperFragment reopened = open(2);
        waitFor(() -> filledStars(reopened) == 3);
    }

    @Test
    public void signedOutSendsNoReviewOrRating() {
        SingleWallpaperFragment fragment = open(2);
        submitButton(fragment).performClick();
        assertTrue(submitButton(fragment).isEnabled());
        assertEquals(fragment.getString(R.string.login_required), ShadowToast.getTextOfLatestToast());
        // Signed out, a star tap leaves all stars empty.
        fragment.starViews[2].performClick();
        assertEquals(0, filledStars(fragment));
    }
}

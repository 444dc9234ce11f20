/*
 * Shows one wallpaper, fetched from the server by the id in the fragment arguments, and lets the
 * user set, save or share it, mark it as a favourite, rate it, review it and report it.
 * onCreateView wires every view and then starts the load; when the wallpaper arrives it replaces
 * the placeholder wallpaper field, fills the text and image views, and starts three more loads:
 * the latest reviews, the user's own review and the user's rating. The three image actions each
 * show the shared progress spinner, pass a Glide bitmap load to an ImageDownloadTask in a
 * different mode, and hide the spinner in its completion callback. Several server callbacks return
 * early once getActivity() is null, because the fragment may have left its activity before the
 * answer came.
 */
package com.lanritix.superheronew;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.glide.GlideImageLoader;
import com.github.piasy.biv.view.BigImageView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.lanritix.helpers.FontLoader;
import com.lanritix.helpers.ImageDownloadTask;

import java.io.File;
import java.util.List;

// Docking view for displaying a wallpaper and all of it's options - this is where you get
// to interact with a wallpaper :)
public class SingleWallpaperFragment extends Fragment {
    /**
     * Base of the storage permission request code. The wallpaper id is added to it when
     * requesting, and onRequestPermissionsResult adds the same id to recognise the answer, so
     * wallpaper 10 gives code 264.
     */
    final int permissionRequestCode = 254;
    LinearLayout reviewLayout;
    Typeface typeface;
    ProgressBar progressBar;
    LinearLayout premiumButton;
    TextView titleView;
    TextView authorView;
    WebView descriptionView;
    BigImageView bigImageView;
    /**
     * Read from the arguments in onCreateView. Unlike wallpaper.id it is known before the server
     * answers, which is why the favourite menu code uses it.
     */
    int wallpaperId;
    BottomSheetBehavior bottomSheetBehavior;
    FloatingActionButton mainFab, setFab, saveFab, shareFab;
    private Animation rotateForwardAnim;
    private Animation rotateBackwardAnim;
    private Animation expandForwardAnim;
    private Animation expandBackwardAnim;
    ImageView expandButton;
    /**
     * Last list handed to showReviews, which gives the same list to the new adapter.
     */
    List<Review> reviews;
    EditText reviewInput;
    TextView resolutionView, typeView, sizeView;
    private RecyclerView reviewsList;
    private RecyclerView.Adapter reviewAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Empty placeholder until onWallpaperLoaded replaces it, so a handler that runs before the
     * load finishes reads this object's defaults instead of a null field.
     */
    Wallpaper wallpaper = new Wallpaper();
    /**
     * True while the set, save and share FABs are pushed out; only expandFabs and collapseFabs
     * change it.
     */
    boolean fabMenuOpen = false;
    /**
     * One star per rating point, where index i stands for a rating of i + 1; the views are created
     * and filled in onCreateView.
     */
    TextView starViews[] = new TextView[5];

    // Collapse the row of FABs
    private void collapseFabs() {
        fabMenuOpen = false;
        // A translation of 0 returns each FAB to the position the layout gave it.
        setFab.animate().translationY(0);
        saveFab.animate().translationY(0);
        shareFab.animate().translationY(0);
    }

    private void sendReport(String reason) {
        // A sent report shows a toast; a failed one is silently ignored.
        ReportSender.send(getActivity(), reason, wallpaper.id, new ReportSender.ReportCallback() {
            @Override
            public void onReportSent() {
                Toast.makeText(getContext(), R.string.report_sent, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReportFailed() {

            }
        });
    }

    // Update the set of stars to highlight only the number the user rated
    private void updateStars(int number) {
        // getString below goes through the activity, which is gone once the fragment has been
        // detached.
        if (getActivity() == null) {
            return;
        }
        // Stars before index number are filled and the rest outlined, so for 3 indexes 0 to 2 get
        // the filled glyph and 3 and 4 the outline. number must lie between 0 and 5, because a
        // higher value runs past the five-element array.
        for (int i = 0; i <= number - 1; i++) {
            starViews[i].setText(getActivity().getString(R.string.reviews_fa_star));
        }

        // For 5 every star is already filled; for 0 the first loop runs zero times and this loop
        // outlines all five.
        if (number != 5) {
            for (int i = number; i < 5; i++) {
                starViews[i].setText(getActivity().getString(R.string.reviews_fa_star_o));
            }

        }
    }

    // Open up the FABs panel
    private void expandFabs() {
        fabMenuOpen = true;
        // A negative translationY moves a view up, so each FAB rises above the main FAB by its own
        // dimension resource, in the order set, save, share.
        setFab.animate().translationY(-getResources().getDimension(R.dimen.standard_55));
        saveFab.animate().translationY(-getResources().getDimension(R.dimen.standard_105));
        shareFab.animate().translationY(-getResources().getDimension(R.dimen.standard_155));
    }

    // Rotate the main FAB
    public void rotateMainFab() {
        // The click handler calls this before toggling fabMenuOpen, so an open menu plays the
        // backward rotation as it closes and a closed one the forward rotation.
        if (fabMenuOpen) {
            mainFab.startAnimation(rotateBackwardAnim);
        } else {
            mainFab.startAnimation(rotateForwardAnim);
        }
    }

    // Hide the loading spinner
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    // Load up a list of reviews for this wallpaper based on the given offset
    public void loadReviews(int offset) {
        // offset is how many reviews are already in the list and 5 is the page size; the id is
        // sent as a string. The cast needs a ReviewAdapter created by showReviews, which the
        // load-more handler checks before calling this.
        Review.loadReviews(getActivity(), offset, 5, wallpaper.id + "", new Review.ReviewsListener() {
            @Override
            public void onReviewsLoaded(List<Review> reviews) {
                ((ReviewAdapter) reviewAdapter).updateReviews(reviews);
                // Swapping in the same adapter makes the list rebind after updateReviews changed
                // its data.
                reviewsList.swapAdapter(reviewAdapter, false);
            }
        });
    }

    // If the user is logged in, retrieve their rating and update the stars accordingly
    public void loadUserRating() {
        // Without a login nothing is requested and the stars keep whatever they show.
        if (LoginUtils.isLoggedIn(getActivity())) {
            Rating.loadRating(getActivity(), wallpaper.id, new Rating.RatingLoadListener() {
                @Override
                public void onRatingLoaded(Rating rating) {
                    if (rating.hasRating) {
                        // The int cast drops any fraction, so a stored 3.7 lights three stars. A
                        // result without a rating leaves the stars alone.
                        updateStars((int)rating.ratingValue);
                    }
                }
            });
        }
    }

    // If a user is logged in, load up their review for this wallpaper
    public void loadOwnReview() {
        // Puts the user's earlier review into the input box, so the next submit sends the edited
        // text.
        if (LoginUtils.isLoggedIn(getActivity())) {
            Review.loadOwnReview(getActivity(), wallpaper.id, new Review.OwnReviewListener() {
                @Override
                public void onOwnReviewLoaded(Review review) {
                    // With no earlier review the box keeps whatever the user has typed.
                    if (review.hasReview) {
                        reviewInput.setText(review.text);
                    }
                }
            });
        }
    }

    // Load the first 4 reviews for this wallpaper, to display on the initial wallpaper view
    public void loadLatestReviews() {
        // Offset 0 and count 4. showReviews builds a new adapter, so this also drops any pages
        // added by load more. ReviewSubmitCallback calls it after a successful submit so the new
        // review appears.
        Review.loadReviews(getActivity(), 0, 4, wallpaper.id + "", new Review.ReviewsListener() {
            @Override
            public void onReviewsLoaded(List<Review> reviews) {
                showReviews(reviews);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The favourite icon shows the stored state when the menu is built: a filled star for a
        // favourite, an outline otherwise, both white at 18 dp.
        inflater.inflate(R.menu.single_wallpaper_menu, menu);

        if (Wallpaper.isFavorite(getActivity(), wallpaperId)) {
            menu.findItem(R.id.favorite).setIcon(new IconicsDrawable(getActivity())
                    .icon(CommunityMaterial.Icon.cmd_star)
                    .color(ContextCompat.getColor(getActivity(), R.color.md_white_1000))
                    .sizeDp(18));
        } else {
            menu.findItem(R.id.favorite).setIcon(new IconicsDrawable(getActivity())
                    .icon(CommunityMaterial.Icon.cmd_star_outline)
                    .color(ContextCompat.getColor(getActivity(), R.color.md_white_1000))
                    .sizeDp(18));
        }
    }

    // Create the view for this fragment, when it's loaded
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        // Runs before inflation because the layout inflated next contains the BigImageView, which
        // loads images through the loader given here.
        BigImageViewer.initialize(GlideImageLoader.with(getActivity()));

        final ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_single_wallpaper, container, false);

        typeface = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Medium.ttf");

        titleView = rootView.findViewById(R.id.title);

        authorView = rootView.findViewById(R.id.author);
        // The touch listener only recolours the author name: black while pressed, accent on
        // release or cancel. Returning false leaves the event to the click listener.
        authorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((TextView)v).setTextColor(Color.BLACK);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        ((TextView)v).setTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
                        break;
                }
                return false;
            }
        });
        authorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A userId of 0 is shown as " - " after loading and has no author to search for,
                // so the click does nothing.
                if (wallpaper.userId == 0) {
                    return;
                }
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                // SearchActivity receives the author id under the "user_id" extra.
                intent.putExtra("user_id", wallpaper.userId);
                startActivity(intent);
            }
        });

        resolutionView = rootView.findViewById(R.id.resolution);
        typeView = rootView.findViewById(R.id.type);
        sizeView = rootView.findViewById(R.id.size);

        rotateForwardAnim = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.rotate_forward);
        rotateBackwardAnim = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.rotate_backward);
        expandForwardAnim = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.rotate_expand_forward);
        expandBackwardAnim = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.rotate_expand_backward);

        // Set up a webview to hold some HTML describing the wallapper
        descriptionView = rootView.findViewById(R.id.descriptionView);
        descriptionView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
        // The description is plain HTML from the server, shown without JavaScript.
        descriptionView.getSettings().setJavaScriptEnabled(false);
        descriptionView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links starting with "http", which also covers "https", open in an outside app
                // through ACTION_VIEW and are not loaded here. Returning false lets the WebView
                // load every other URL itself.
                if (url != null && url.startsWith("http")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Set up a bigimageview to display the actual wallpaper image
        bigImageView = rootView.findViewById(R.id.image);
        // The image fills its view with a center crop and cannot be zoomed or panned.
        bigImageView.setInitScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
        bigImageView.getSSIV().setZoomEnabled(false);
        bigImageView.getSSIV().setPanEnabled(false);
        // This is a static setting, so it holds for every SubsamplingScaleImageView in the app and
        // not only this one.
        SubsamplingScaleImageView.setPreferredBitmapConfig(Bitmap.Config.ARGB_8888);

        // Initialize a bottom sheet for showing the reviews, review submission, and report options
        LinearLayout bottomSheet = rootView.findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;

        // The sheet is half the display height in pixels, so a 1920-pixel-high screen gives 960.
        bottomSheet.getLayoutParams().height = displayHeight / 2;
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // The arrow animation follows the sheet's real state, so dragging the sheet by
                // hand turns the arrow as well as clicking the button does.
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        expandButton.startAnimation(expandForwardAnim);
                        break;
                    }
                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        expandButton.startAnimation(expandBackwardAnim);
                        break;
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        expandButton = rootView.findViewById(R.id.expand_btn);
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than collapsed, including expanded, dragging or settling, is
                // treated as open and collapses the sheet.
                if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // Set up a set of FABs, with one main FAB than can be expanded to show 3 additional ones,
        // which process setting, saving, or sharing the current wallpaper
        mainFab = rootView.findViewById(R.id.fab);
        mainFab.setOnClickListener(new View.OnClickListener() {
            // When you click on the main set fab, spin it and expand/contract the other fabs
            @Override
            public void onClick(View v) {
                // rotateMainFab must run before the toggle below, because it reads the old value
                // of fabMenuOpen.
                rotateMainFab();
                if (!fabMenuOpen) {
                    expandFabs();
                } else {
                    collapseFabs();
                }
            }
        });

        setFab = rootView.findViewById(R.id.fab1);
        setFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadForSetting();
            }
        });

        saveFab = rootView.findViewById(R.id.fab2);
        saveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWallpaper();
            }
        });

        shareFab = rootView.findViewById(R.id.fab3);
        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadForShare();
            }
        });

        reviewLayout = rootView.findViewById(R.id.review_layout);
        // Starts hidden, and nothing in this class shows it again.
        reviewLayout.setVisibility(View.GONE);

        LinearLayout starContainer = rootView.findViewById(R.id.star_container);
        Typeface fontAwesome = FontLoader.load(getActivity(), "fontawesome-webfont.ttf");
        // 4 dp converted to pixels with the screen density, so at density 2 every margin is 8
        // pixels.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources().getDisplayMetrics());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(pad, pad, pad, pad);
        // All five stars share one LayoutParams object. Each one stores its index as its tag,
        // which the click handler turns into a rating.
        for (int i = 0; i < 5; i++) {
            starViews[i] = new TextView(getActivity());
            starViews[i].setText(getActivity().getString(R.string.reviews_fa_star_o));
            starViews[i].setTypeface(fontAwesome);
            starViews[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            starViews[i].setLayoutParams(layoutParams);
            starViews[i].setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
            starViews[i].setTag(i);
            starViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If ensureLoggedIn fails, the tap changes nothing.
                    if (LoginUtils.ensureLoggedIn(getContext())) {
                        // Tag 0 gives a rating of 1 and tag 4 a rating of 5.
                        int value = (Integer) v.getTag() + 1;
                        // The stars change before the server answers. On success loadUserRating
                        // reads back the stored rating; on failure the stars keep the tapped
                        // value.
                        updateStars(value);
                        Rating.submitRating(getActivity(), value, wallpaper.id, new Rating.RatingSubmitListener() {
                            @Override
                            public void onRatingSubmitted() {
                                loadUserRating();
                            }

                            @Override
                            public void onRatingSubmitFailed() {

                            }
                        });
                    }
                }
            });
            starContainer.addView(starViews[i]);
        }

        TextView reviewsTitle = rootView.findViewById(R.id.reviews_title);
        reviewsTitle.setTypeface(typeface);

        reviewsList = rootView.findViewById(R.id.list);
        // The list's own size does not depend on how many reviews the adapter holds.
        reviewsList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        reviewsList.setLayoutManager(layoutManager);

        TextView loadMoreReviewsBtn = rootView.findViewById(R.id.load_more_button);
        loadMoreReviewsBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((TextView)v).setTextColor(Color.WHITE);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        ((TextView)v).setTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
                        break;
                }
                return false;
            }
        });
        loadMoreReviewsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current item count is the next offset: after the first 4 reviews the request
                // is offset 4, count 5. Until the first reviews are shown there is nothing to page.
                if (reviewAdapter != null) {
                    // The current item count becomes the next offset.
                    loadReviews(reviewAdapter.getItemCount());
                }
            }
        });

        reviewInput = rootView.findViewById(R.id.my_review);

        final TextView reviewSubmitBtn = rootView.findViewById(R.id.review_submit);
        reviewSubmitBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((TextView)v).setTextColor(Color.WHITE);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        ((TextView)v).setTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
                        break;
                }
                return false;
            }
        });
        // The submit button gets both this touch listener and a ReviewSubmitClickListener, which
        // disables and greys it while a submit is in progress.
        reviewSubmitBtn.setOnClickListener(new ReviewSubmitClickListener(this, reviewSubmitBtn));

        TextView reportBtn = rootView.findViewById(R.id.report_button);
        reportBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        ((TextView)v).setTextColor(Color.WHITE);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        ((TextView)v).setTextColor(ContextCompat.getColor(getActivity(), R.color.accent));
                        break;
                }
                return false;
            }
        });
        // The report button is hidden just below, so this dialog only opens if something makes the
        // button visible.
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportDialog();
            }
        });
        reportBtn.setVisibility(View.GONE);

        progressBar = rootView.findViewById(R.id.indeterminateBar);

        premiumButton = rootView.findViewById(R.id.premium);
        premiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tries the store app's market URI first and falls back to the web page when
                    // no activity can handle it.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example.premiumapp")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.example.premiumapp")));
                }
            }
        });

        // getArguments() must not be null here; a bundle without the key yields 0.
        wallpaperId = getArguments().getInt(SingleNewsArticleActivity.KEY_ID);

        // The callback's parameter has the same name as the field, which is why the body writes
        // SingleWallpaperFragment.this.wallpaper for the field.
        wallpaper.loadFromServer(getActivity(), wallpaperId, new Wallpaper.WallpaperLoadListener() {
            @Override
            public void onWallpaperLoaded(Wallpaper wallpaper) {
                // The fragment may have left its activity before the server answers, and then no
                // view is touched.
                if (getActivity() == null) {
                    return;
                }
                // Marked as viewed before the field is replaced, using the wallpaper that just
                // arrived.
                wallpaper.markViewed(getContext());
                // Once the wallpaper has been loaded, do a lot of view initializations specific to
                // the wallpaper
                SingleWallpaperFragment.this.wallpaper = wallpaper;

                // The server description is wrapped by HtmlTemplate.build and loaded as UTF-8
                // HTML.
                descriptionView.loadData(HtmlTemplate.build(wallpaper.description), "text/html; charset=utf-8", "utf-8");

                titleView.setText(SingleWallpaperFragment.this.wallpaper.title);

                Log.v("LOAD", "Load wallpaper:" + SingleWallpaperFragment.this.wallpaper.id);

                String previewUrl = SingleWallpaperFragment.this.wallpaper.previewUrl;
                // Without a preview URL the image view stays empty.
                if (previewUrl != null) {
                    bigImageView.showImage(Uri.parse(previewUrl));
                }

                // Appending "" turns whatever getResolution returns into text.
                resolutionView.setText(SingleWallpaperFragment.this.wallpaper.getResolution() + "");
                sizeView.setText(SingleWallpaperFragment.this.wallpaper.getFileSize());
                typeView.setText(SingleWallpaperFragment.this.wallpaper.type);

                if (SingleWallpaperFragment.this.wallpaper.userId == 0) {
                    authorView.setText(" - ");
                } else {
                    authorView.setText(SingleWallpaperFragment.this.wallpaper.authorName);
                }

                // The three loads start together and may finish in any order; each one updates
                // different views.
                loadLatestReviews();
                loadOwnReview();
                loadUserRating();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed with the fragment; onPause and onResume below keep it paused
        // and resumed along with the fragment.
        descriptionView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.set:
                downloadForSetting();
                return true;
            case R.id.favorite:
                // favorite holds the state before the toggle, so a wallpaper that was a favourite
                // now gets the outline star, and one that was not gets the filled star.
                boolean favorite = Wallpaper.isFavorite(getActivity(), wallpaperId);
                Wallpaper.setFavorite(getActivity(), !favorite, wallpaperId);

                if (favorite) {
                    item.setIcon(new IconicsDrawable(getActivity())
                            .icon(CommunityMaterial.Icon.cmd_star_outline)
                            .color(ContextCompat.getColor(getActivity(), R.color.md_white_1000))
                            .sizeDp(18));
                } else {
                    item.setIcon(new IconicsDrawable(getActivity())
                            .icon(CommunityMaterial.Icon.cmd_star)
                            .color(ContextCompat.getColor(getActivity(), R.color.md_white_1000))
                            .sizeDp(18));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        descriptionView.onPause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the first grant result is checked. A denial does nothing more and shows no message.
        if (requestCode == permissionRequestCode + wallpaper.id) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadToPictures();
            }
        }
    }

    @Override
    public void onResume() {
        descriptionView.onResume();
        super.onResume();
    }

    public void saveWallpaper() {
        // The download is recorded before the activity and permission checks, so it counts even if
        // nothing ends up saved.
        wallpaper.recordDownload(getActivity());

        if (getActivity() == null) {
            return;
        }

        // From API level 33 (TIRAMISU) the app asks for READ_MEDIA_IMAGES; older versions ask for
        // WRITE_EXTERNAL_STORAGE.
        final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES :
                Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // If we don't have permission, we need to see if we should show an explanation - if we
        // shouldn't, we just request like normal.  If we should, show a dialog explaining it.  If
        // the user agrees, carry on with a request
        if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale, the request is only made if the user taps agree in the dialog.
            // Disagree closes it without asking.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.Permission_save_title)
                        .content(R.string.Permission_save_content)
                        .positiveText(R.string.Permission_save_agree)
                        .negativeText(R.string.Permission_save_disagree)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                requestPermissions(
                                        new String[]{permission},
                                        permissionRequestCode + wallpaper.id);
                            }
                        })
                        .show();
            } else {
                // Uses the same id-based code as the dialog path, so onRequestPermissionsResult
                // recognises both.
                requestPermissions(new String[]{permission},
                        permissionRequestCode + wallpaper.id);
            }
        } else {
            downloadToPictures();
        }
    }

    // Download the wallpaper to the user's pictures directory
    public void downloadToPictures() {
        if (getActivity() == null) {
            return;
        }
        showProgress();
        // The public Pictures directory is created if missing.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The file is named after the last path segment of the download URL, so
        // ".../images/sky.jpg" saves as "sky.jpg". A URL with no '/' gives lastIndexOf -1, and the
        // whole URL becomes the name.
        File output = new File(dir, wallpaper.downloadUrl.substring(
                wallpaper.downloadUrl.lastIndexOf('/') + 1)
        );
        Log.v("Downloading", "To:" + output.getAbsolutePath());
        // Glide fetches the bitmap asynchronously; the ImageDownloadTask in save mode receives it
        // at the output path, and its listener shows the saved toast and hides the spinner.
        Glide.with(getActivity()).asBitmap().load(wallpaper.downloadUrl).into(new ImageDownloadTask(
                output.getPath(), getActivity(), ImageDownloadTask.MODE_SAVE, new ImageDownloadTask.ImageDownloadListener() {
            @Override
            public void onDownloadComplete() {
                Toast.makeText(getContext(), R.string.image_saved_message, Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }
        ));
    }

    // Display reviews to the user, when viewing the details of a wallpaper
    public void showReviews(List<Review> reviews) {
        if (getActivity() == null) {
            return;
        }
        this.reviews = reviews;
        // A new adapter each time, so the list shows exactly the given reviews, and pages added by
        // load more are dropped.
        reviewAdapter = new ReviewAdapter(reviews, getActivity());
        reviewsList.swapAdapter(reviewAdapter, false);
    }

    // Download the wallpaper into the cache so it can be set - returns the location of the download
    public File downloadForSetting() {
        // The setting is recorded before the download starts.
        wallpaper.recordSetting(getActivity());

        showProgress();

        String append = "/wallpapers";
        // Set and share both use a "wallpapers" folder in the app's external cache, created below
        // if missing.
        String filePath = getContext().getApplicationContext().getExternalCacheDir()
                .getAbsolutePath() + append;
        File dir = new File(filePath);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Set and share write the same file, wallpaper.jpg, so each download replaces the previous
        // one.
        File output = new File(filePath, "wallpaper.jpg");
        Glide.with(getActivity()).asBitmap().load(wallpaper.downloadUrl).into(new ImageDownloadTask(
                output.getPath(), getActivity(), ImageDownloadTask.MODE_SET, new ImageDownloadTask.ImageDownloadListener() {
            @Override
            public void onDownloadComplete() {
                hideProgress();
            }
        }
        ));

        // Returned as soon as the Glide load is queued, so the file may not exist yet, or may
        // still hold an older image, when the caller gets it.
        return output;
    }

    // Used to download the wallpaper image to be shared - it's saved into the external cache
    public void downloadForShare() {
        wallpaper.recordShare(getActivity());
        showProgress();

        String append = "/wallpapers";
        String filePath = getContext().getApplicationContext()
                .getExternalCacheDir().getAbsolutePath() + append;
        File dir = new File(filePath);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File output = new File(filePath, "wallpaper.jpg");
        // Same cache path as downloadForSetting, but the task runs in share mode; the listener
        // only hides the spinner.
        Glide.with(getActivity()).asBitmap().load(wallpaper.downloadUrl).into(new ImageDownloadTask(
                output.getPath(), getActivity(), ImageDownloadTask.MODE_SHARE, new ImageDownloadTask.ImageDownloadListener() {
            @Override
            public void onDownloadComplete() {
                hideProgress();
            }
        }
        ));
    }

    // Show a spinner
    public void showProgress() {
        // The spinner is hidden again by the completion listeners of the three downloads.
        progressBar.setVisibility(View.VISIBLE);
    }

    // Show a dialog to report the current wallpaper for something
    public void showReportDialog() {
        new MaterialDialog.Builder(getContext())
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The text is read when the submit button is pressed; empty input is sent
                        // as an empty reason.
                        String value = dialog.getInputEditText().getText().toString();
                        sendReport(value);
                    }
                })
                .title(R.string.report_title)
                .positiveText(R.string.report_submit)
                .content(R.string.report_content)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                .input(R.string.report_hint, 0, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {

                    }
                })
                .show();
    }
}

package com.lanritix.superheronew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WallpaperScreenTest extends ScreenTestBase {
    @Test
    public void opensWallpaperAndHandsLifecycleToWebView() {
        int views = server.count(1, "view");
        ActivityController<SingleNewsArticleActivity> controller = launch(1);
        SingleWallpaperFragment fragment = fragmentOf(controller);
        waitFor(() -> fragment.wallpaper.id == 1 && server.count(1, "view") == views + 1);
        assertEquals("Night Guardian", fragment.titleView.getText().toString());
        assertEquals("Ada Lane", fragment.authorView.getText().toString());
        assertEquals("1080 x 1920", fragment.resolutionView.getText().toString());
        assertEquals("Hero", fragment.typeView.getText().toString());
        assertTrue(fragment.sizeView.getText().toString().endsWith(" KB"));
        assertTrue(shadowOf(fragment.descriptionView).getLastLoadData().data.contains("over the city"));
        waitFor(() -> fragment.bigImageView.getSSIV().getSWidth() == 270);
        controller.pause().resume().stop().destroy();
        assertTrue(shadowOf(fragment.descriptionView).wasOnPauseCalled());
        assertTrue(shadowOf(fragment.descriptionView).wasOnResumeCalled());
        assertTrue(shadowOf(fragment.descriptionView).wasDestroyCalled());
    }

    @Test
    public void unknownWallpaperLeavesScreenEmpty() throws Exception {
        SingleWallpaperFragment fragment = fragmentOf(launch(99));
        fragment.getView().findViewById(R.id.load_more_button).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", fragment.titleView.getText().toString());
        assertNull(fragment.reviews);
    }

    @Test
    public void authorWithoutUserIdIsShownAsDash() {
        SingleWallpaperFragment fragment = open(2);
        assertEquals(" - ", fragment.authorView.getText().toString());
        fragment.authorView.performClick();
        assertNull(shadowOf(fragment.getActivity()).getNextStartedActivity());
    }

    @Test
    public void authorOpensSearchListingTheirWallpapers() {
        SingleWallpaperFragment fragment = open(1);
        fragment.authorView.performClick();
        Intent search = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(7, search.getIntExtra("user_id", 0));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ListView shown = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> shown.getAdapter() != null);
        assertEquals(2, shown.getAdapter().getCount());
        assertEquals("Green Shield", shown.getAdapter().getItem(1));
        shown.performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, open.getIntExtra(SingleNewsArticleActivity.KEY_ID, 0));
    }

    @Test
    public void fabMenuOpensAndCloses() {
        SingleWallpaperFragment fragment = open(1);
        float step = fragment.getResources().getDimension(R.dimen.standard_55);
        fragment.mainFab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fragment.fabMenuOpen);
        assertEquals(-step, fragment.setFab.getTranslationY(), 0.1);
        assertNotNull(fragment.mainFab.getAnimation());
        fragment.mainFab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(fragment.fabMenuOpen);
        assertEquals(0, fragment.shareFab.getTranslationY(), 0.1);
    }

    @Test
    public void expandButtonOpensAndClosesSheet() {
        SingleWallpaperFragment fragment = open(1);
        fragment.expandButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, fragment.bottomSheetBehavior.getState());
        assertNotNull(fragment.expandButton.getAnimation());
        fragment.expandButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, fragment.bottomSheetBehavior.getState());
    }

    @Test
    public void premiumOpensStoreAndFallsBackToWebPage() {
        SingleWallpaperFragment fragment = open(1);
        fragment.premiumButton.performClick();
        assertEquals("market", shadowOf(fragment.getActivity()).getNextStartedActivity().getData().getScheme());
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.premiumapp"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        fragment.premiumButton.performClick();
        assertEquals("https", shadowOf(fragment.getActivity()).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void webLinksOpenOutsideOthersStayInWebView() {
        SingleWallpaperFragment fragment = open(1);
        WebView web = fragment.descriptionView;
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/night-guardian"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/night-guardian", view.getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about:blank"));
    }

    @Test
    public void reportReachesServer() {
        SingleWallpaperFragment fragment = open(1);
        fragment.showReportDialog();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("copyright");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> server.reports.contains("1: copyright"));
        waitFor(() -> "Report sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void favouriteTogglesAndIsKeptPerWallpaper() {
        SingleWallpaperFragment fragment = open(3);
        RoboMenuItem item = new RoboMenuItem(R.id.favorite);
        fragment.onOptionsItemSelected(item);
        assertTrue(Wallpaper.isFavorite(fragment.getActivity(), 3));
        assertEquals(CommunityMaterial.Icon.cmd_star, ((IconicsDrawable) item.getIcon()).getIcon());
        assertFalse(Wallpaper.isFavorite(fragment.getActivity(), 2));
        fragment = open(3);
        fragment.onOptionsItemSelected(item);
        assertFalse(Wallpaper.isFavorite(fragment.getActivity(), 3));
        assertEquals(CommunityMaterial.Icon.cmd_star_outline, ((IconicsDrawable) item.getIcon()).getIcon());
    }
}

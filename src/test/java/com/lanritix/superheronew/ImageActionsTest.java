/*
 * Drives the set, save and share buttons of the wallpaper screen and checks both the device side
 * (file, wallpaper, chooser, toast) and the server's counters. Each counter is read before acting,
 * so only the increase is compared, whatever earlier tests left.
 */
package com.lanritix.superheronew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageActionsTest extends ScreenTestBase {
    static void awaitDone(SingleWallpaperFragment fragment) {
        // The progress bar going away marks the end of an image action.
        waitFor(() -> fragment.progressBar.getVisibility() == View.GONE);
    }

    /** Taps save and agrees to the rationale; the system then gets the fragment's request. */
    static ShadowActivity.PermissionsRequest askToSave(SingleWallpaperFragment fragment) {
        fragment.saveFab.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The last permission request the activity saw, which the test then answers by hand.
        return shadowOf(fragment.getActivity()).getLastRequestedPermission();
    }

    @Test
    public void setWritesImageAndSetsDeviceWallpaper() throws Exception {
        int sets = server.count(1, "set");
        SingleWallpaperFragment fragment = open(1);
        fragment.setFab.performClick();
        awaitDone(fragment);
        File file = new File(fragment.getContext().getExternalCacheDir(), "wallpapers/wallpaper.jpg");
        // Wallpaper 1's image is expected to be 1080 pixels wide, and the wallpaper set from it
        // 1920 high.
        assertEquals(1080, ImageIO.read(file).getWidth());
        WallpaperManager manager = WallpaperManager.getInstance(fragment.getContext());
        assertEquals(1920, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getHeight());
        // The count arrives through a background call, so it is polled.
        waitFor(() -> server.count(1, "set") == sets + 1);
    }

    @Test
    public void saveAsksPermissionAfterRationaleThenSavesToPictures() {
        int downloads = server.count(1, "download");
        SingleWallpaperFragment fragment = open(1);
        shadowOf(fragment.getActivity().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        ShadowActivity.PermissionsRequest request = askToSave(fragment);
        // Only the low 16 bits are compared, the part the fragment passed itself.
        assertEquals(255, request.requestCode & 0xffff);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "1.jpg");
        // A denied answer must end the action without saving.
        fragment.getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, fragment.progressBar.getVisibility());
        SingleWallpaperFragment reopened = open(1);
        request = askToSave(reopened);
        reopened.getActivity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitDone(reopened);
        assertEquals(fragment.getString(R.string.image_saved_message), ShadowToast.getTextOfLatestToast());
        // The saved file in Pictures is named by wallpaper id and must not be empty.
        assertFalse(file.length() == 0);
        // Both tries, the denied one too, are expected to count a download.
        waitFor(() -> server.count(1, "download") == downloads + 2);
    }

    @Test
    public void shareOpensChooserWithImage() throws Exception {
        int shares = server.count(1, "share");
        SingleWallpaperFragment fragment = open(1);
        fragment.shareFab.performClick();
        awaitDone(fragment);
        Intent chooser = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // The chooser wraps the send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reads the image back through its content URI, as a receiving app would.
        try (InputStream in = fragment.getContext().getContentResolver().openInputStream(image)) {
            assertEquals(1080, ImageIO.read(in).getWidth());
        }
        waitFor(() -> server.count(1, "share") == shares + 1);
    }
}

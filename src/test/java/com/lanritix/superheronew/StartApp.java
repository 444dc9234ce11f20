/*
 * Opens the wallpaper screen as the app starts it and keeps drawing the window until the reviews
 * are in and the big image is ready. It then prints the screen's text fields and reviews and saves
 * a PNG.
 */
package com.lanritix.superheronew;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of the README's start: runs the app's start activity under Robolectric for
 * -Dwallpaper=ID against the running server stand-in, signed in as -Duser=NAME when given, prints
 * what the screen shows and writes target/screen.png. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Without -Duser the screen opens signed out.
        if (System.getProperty("user") != null) {
            ScreenTestBase.signIn(System.getProperty("user"));
        }
        // Wallpaper 1 when -Dwallpaper is not given; a non-number throws NumberFormatException.
        int id = Integer.parseInt(System.getProperty("wallpaper", "1"));
        SingleWallpaperFragment fragment = ScreenTestBase.fragmentOf(ScreenTestBase.launch(id));
        View window = fragment.getActivity().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // The image view loads its tiles once drawn, so the window is drawn until they are there.
        for (int i = 0; i < 300 && !(fragment.reviews != null && fragment.bigImageView.getSSIV().isReady()); i++) {
            // Each round gives 20 ms of looper time, a draw, then 20 ms of real sleep for the
            // background loads. After at most 300 rounds, about 12 seconds, the output follows
            // even if the screen is not ready.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(new Canvas(screen));
            Thread.sleep(20);
        }
        System.out.println("Title: " + fragment.titleView.getText() + "\nAuthor: " + fragment.authorView.getText()
                + "\nResolution: " + fragment.resolutionView.getText() + "\nType: " + fragment.typeView.getText()
                + "\nSize: " + fragment.sizeView.getText() + "\nYour review: " + fragment.reviewInput.getText());
        // Reviews may still be null when the loop gave up; then none are printed.
        for (Review review : fragment.reviews == null ? java.util.List.<Review>of() : fragment.reviews) {
            System.out.println("Review by " + review.authorName + ": " + review.text);
        }
        // A last draw, so the PNG shows the state after the final idle.
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

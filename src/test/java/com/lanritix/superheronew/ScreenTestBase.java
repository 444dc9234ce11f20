/*
 * Shared test helpers: start the server once, sign in by writing the token, launch the start
 * activity for a wallpaper id, and poll the main looper for a condition.
 */
package com.lanritix.superheronew;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import wallpaperserver.WallpaperServer;

/** Opens the wallpaper screen as the app's start does, against the server stand-in. */
abstract class ScreenTestBase {
    static WallpaperServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The field is static and shared by all subclasses, so only the first test class starts
        // the server.
        if (server == null) {
            server = new WallpaperServer(8765, Paths.get("stubs/wallpaperserver/catalogue.txt"));
        }
    }

    static void signIn(String user) {
        Context context = RuntimeEnvironment.getApplication();
        // The user name itself is the token; commit writes synchronously, so the next launch reads
        // it.
        context.getSharedPreferences(LoginUtils.PREFS, Context.MODE_PRIVATE).edit()
                .putString(LoginUtils.KEY_TOKEN, user).commit();
    }

    static ActivityController<SingleNewsArticleActivity> launch(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleNewsArticleActivity.class)
                .putExtra(SingleNewsArticleActivity.KEY_ID, id);
        // setup runs the activity through create, start and resume, so the fragment is already
        // added.
        return Robolectric.buildActivity(SingleNewsArticleActivity.class, intent).setup();
    }

    static SingleWallpaperFragment fragmentOf(ActivityController<SingleNewsArticleActivity> controller) {
        return (SingleWallpaperFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
    }

    /** Opens wallpaper id and waits until it has loaded. */
    static SingleWallpaperFragment open(int id) {
        SingleWallpaperFragment fragment = fragmentOf(launch(id));
        waitFor(() -> fragment.wallpaper.id == id);
        return fragment;
    }

    /** Runs the main looper until the condition holds, while the server answers. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Idling runs the main-thread posts Server made from its background threads; the sleep
            // gives those threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // At most 1000 rounds of at least 10 ms, about ten seconds, before this fails the test.
        assertTrue(condition.getAsBoolean());
    }
}

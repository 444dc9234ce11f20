/*
 * Initializes the Facebook SDK, then hosts one SingleWallpaperFragment in the content area,
 * passing the wallpaper id as its argument.
 */
package com.lanritix.superheronew;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;

// The app's start: shows the wallpaper whose id the intent carries under KEY_ID
public class SingleNewsArticleActivity extends AppCompatActivity {
    public static final String KEY_ID = "wallpaper_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // After recreation the fragment manager restores the fragment, so adding it again would
        // show two.
        if (savedInstanceState == null) {
            Fragment fragment = new SingleWallpaperFragment();
            Bundle arguments = new Bundle();
            // Id 0 when the intent has no extra.
            arguments.putInt(KEY_ID, getIntent().getIntExtra(KEY_ID, 0));
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}

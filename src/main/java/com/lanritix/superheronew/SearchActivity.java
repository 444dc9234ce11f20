/*
 * Builds a bare ListView and asks the server for the user's wallpapers. On the main-thread answer
 * it fills the list with titles, while a parallel list keeps the ids for taps.
 */
package com.lanritix.superheronew;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

// Lists the wallpapers of the user given by the user_id extra; a tap opens one
public class SearchActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView list = new ListView(this);
        setContentView(list);
        // Defaults to user 0 when the extra is missing.
        int userId = getIntent().getIntExtra("user_id", 0);
        Server.call(this, "wallpapers?" + Server.form("user_id", userId), null, result -> {
            // A failed call shows an empty list.
            JSONArray items = result == null ? new JSONArray() : result.optJSONArray("wallpapers");
            final List<String> titles = new ArrayList<>();
            // ids and titles grow together, so a row position indexes both.
            final List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                titles.add(items.optJSONObject(i).optString("title"));
                ids.add(items.optJSONObject(i).optInt("id"));
            }
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
            // Opens the start activity on the tapped id, which shows that wallpaper.
            list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                    new Intent(this, SingleNewsArticleActivity.class)
                            .putExtra(SingleNewsArticleActivity.KEY_ID, ids.get(position))));
        });
    }
}

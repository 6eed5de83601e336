/*
 * Fills a plain text list with the strings that TITLES names and, on a tap, starts the activity at
 * the same position in SCREENS.
 */
package com.mivorio.dev842139.app995173;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start, and the parent of every screen: lists the screens by title and opens the one
 * tapped.
 */
public class HomeActivity extends ListActivity {

    /**
     * SCREENS and TITLES are parallel arrays: entry i of one goes with entry i of the other, so
     * both must keep the same length and order.
     */
    static final Class<?>[] SCREENS = {Audio552618.class, Facebook68958.class, Website752777.class};
    static final int[] TITLES = {R.string.Audio552618_activity_title, R.string.Facebook68958_activity_title, R.string.Website752777_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The tapped position indexes SCREENS directly, because the adapter holds exactly one
        // title per TITLES entry, in the same order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}

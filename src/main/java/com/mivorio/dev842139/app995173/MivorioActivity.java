/*
 * Sets up each screen in a fixed order. onCreate calls the subclass's setContentView hook, then
 * shows or hides the support action bar. onPostCreate reads the toolbar colours from the theme,
 * passes them to onToolbarSwatchReady, and schedules onDelayedAdLoad one second later; onDestroy
 * removes that post if it has not yet run. The home button uses isParentReachable and the first
 * entry of getParentClassNamesArray to go up.
 */
package com.mivorio.dev842139.app995173;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content view and its toolbar; up
 * navigation returns to the first parent that getParentClassNamesArray names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Milliseconds after onPostCreate before onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY = 1000L;

    /**
     * Created while the activity is built on the main thread, so adLoader runs there.
     */
    private final Handler adHandler = new Handler();

    /**
     * A single Runnable instance, so that onDestroy's removeCallbacks matches the pending post.
     */
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen's parent can be opened from it: the screen names a parent and the app
     * declares that activity.
     */
    public static class ParentChecker {
        /**
         * Only the first named parent is checked. resolveActivity returns null when the manifest
         * declares no such activity, which makes the answer false.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            return parents != null && parents.length > 0
                    && activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, parents[0]), 0) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the action bar is read, so the bar configured is the one
        // in place once the layout exists.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null for a theme without an action bar, and then neither branch
        // runs.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when onOptionsItemSelected would act on it.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so its views exist when they are coloured: the colour is
     * the theme's colorPrimary, the text colour that of the toolbar theme, -1 when it has none.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarTheme)) : -1);
        // If the screen is destroyed within the second, onDestroy removes the post and
        // onDelayedAdLoad never runs.
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        // Without this, the pending post would call onDelayedAdLoad on a destroyed activity and
        // keep a reference to it until then.
        adHandler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        // Returns the framework's answer for the menu alone.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow; when the parent cannot be reached, the event goes on
        // to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP brings an existing parent to the front and finishes the
            // screens above it, instead of stacking a new copy.
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parent);
            // Finishing here also removes this screen when it does not sit directly above the
            // parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

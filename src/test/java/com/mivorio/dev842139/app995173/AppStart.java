/*
 * A Robolectric test that boots the app the way a launcher does and prints each screen's visible
 * text to standard output. launch calls prepareHost first, so the loopback server, storage state
 * and player shadow are in place before any activity is created. start then clicks every row of
 * the home list, builds the activity that each click started and prints its view tree. onActionBar
 * and print are static helpers that other tests in the package can also call.
 */
package com.mivorio.dev842139.app995173;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import loopback.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity as Android does,
 * opens each screen it lists and prints what each shows, on a phone-sized screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class AppStart {

    /**
     * The host's part: the loopback server, mounted storage, a device player that plays any source
     * for 2 s, and the app's services, which are run as Android runs them.
     */
    static void prepareHost() {
        try {
            // A failure to start the server is rethrown unchecked, which fails the test before any
            // activity is launched.
            LoopbackServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets a duration of 2000 ms and a preparation delay of 0, so a prepared
        // track reports 2 s at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Services.get(AudioService.class);
    }

    /** Resolves the MAIN/LAUNCHER intent through the package manager and starts that activity. */
    static Activity launch() {
        prepareHost();
        // setPackage limits resolution to this app, so only its own MAIN/LAUNCHER activity can be
        // chosen.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when the manifest declares no matching activity, and the
        // next line then throws NullPointerException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        try {
            // The class is loaded by the name the manifest gives; setup runs create, start,
            // postCreate, resume and visible, so the activity's views exist when it is returned.
            return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() {
        Activity home = launch();
        ListView list = home.findViewById(android.R.id.list);
        System.out.println("== " + home.getClass().getSimpleName() + " \"" + home.getTitle() + "\"");
        print(home.getWindow().getDecorView(), "   ");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each click must start exactly one activity; getNextStartedActivity removes it from
            // the shadow's queue, and a click that starts none leaves opened null.
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(home).getNextStartedActivity();
            Activity screen;
            try {
                // Robolectric only records a started intent and does not run it, so the activity
                // is built and set up here from the class named in the intent's component.
                screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Services.settle();
            System.out.println("== " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
            print(screen.getWindow().getDecorView(), "   ");
        }
    }

    /** The item of the activity's own menu that its action bar shows as a button, null when the bar does not. */
    static MenuItem onActionBar(Activity activity, int id) {
        // Running pending main-thread work first makes views added by posted tasks, such as the
        // action bar's item views, present before the search.
        shadowOf(Looper.getMainLooper()).idle();
        return onActionBar(activity.getWindow().getDecorView(), id);
    }

    private static MenuItem onActionBar(View view, int id) {
        // Depth-first search in which the first visible ActionMenuItemView with the id wins;
        // overflow items are not ActionMenuItemViews in this tree, so they give null.
        if (view instanceof ActionMenuItemView && view.isShown() && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return ((ActionMenuItemView) view).getItemData();
        }
        // The loop condition tests for ViewGroup on each pass, so a leaf view skips the loop and
        // returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MenuItem item = onActionBar(((ViewGroup) view).getChildAt(i), id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** The visible texts under a view and the URL each WebView was asked to load. */
    static void print(View view, String indent) {
        // An INVISIBLE or GONE view is pruned together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // WebView is a ViewGroup, so its children are still walked below after this line.
            System.out.println(indent + "WebView loading " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Empty TextViews are left out of the dump.
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

/*
 * Checks that the launcher shows one entry per screen, titled from the matching TITLES entry, that
 * tapping each entry starts that screen, and that the Up item on each screen goes back to
 * HomeActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the screen. SCREENS and TITLES are
 * parallel arrays, matched index by index.
 */
package com.mivorio.dev842139.app995173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherListsScreensOpensEachAndUpReturnsToIt() {
        HomeActivity home = (HomeActivity) AppStart.launch();
        ListView list = home.getListView();
        assertEquals(HomeActivity.SCREENS.length, list.getAdapter().getCount());
        for (int i = 0; i < HomeActivity.SCREENS.length; i++) {
            assertEquals(home.getString(HomeActivity.TITLES[i]), list.getAdapter().getItem(i));
            // The click at position i must start an intent whose component is SCREENS[i].
            list.performItemClick(null, i, i);
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(HomeActivity.SCREENS[i].getName(), opened.getComponent().getClassName());

            // The screen is built from the intent that the click produced, so it gets the same
            // extras the launcher sent.
            Activity screen = Robolectric.buildActivity(HomeActivity.SCREENS[i].asSubclass(Activity.class), opened).setup().get();
            assertTrue(((MivorioActivity) screen).isParentReachable());
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
            // CLEAR_TOP brings back the HomeActivity already on the back stack instead of adding a
            // new one on top.
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(screen.isFinishing());
        }
    }
}

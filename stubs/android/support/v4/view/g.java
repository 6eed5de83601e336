/*
 * Stand-in for the support library's menu-item helper under its shrunken name, as the app's code
 * calls it: b shows a spinning progress in place of a menu item's icon, a puts the icon back.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

import com.mivorio.dev842139.app995173.R;

public class g {

    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }
}

/*
 * Runs each web screen activity through the same Robolectric checks, with the activity class as
 * the test parameter. The checks cover the first page loaded, the refresh item, recovery from a
 * failed page, link routing to other apps, downloads and the back key. The tests never fetch real
 * pages: they call the screen's WebViewClient and DownloadListener directly, taking them from its
 * ShadowWebView. The package manager only knows the fake apps that handles() registers, so whether
 * a link opens an app or shows a toast depends on which handlers a test has registered first.
 */
package com.mivorio.dev842139.app995173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The two web screens, each through the same jobs. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreenTest {

    /**
     * The name pattern labels each run with its activity class, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Facebook68958.class}, {Website752777.class}});
    }

    /**
     * The activity class under test in this run, given by the runner from screens().
     */
    private final Class<? extends Activity> screen;

    public WebScreenTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void failStartsWithNoApp() {
        // With activity checking on, startActivity throws when no registered activity matches the
        // intent, as on a device; without it every intent would appear to start and the no-app
        // toasts could never show.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private Activity start(Intent intent, Bundle saved) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent);
        // The same bundle goes to both create and postCreate, as in a real restore; null means a
        // fresh start. visible() attaches the window, which the isAttachedToWindow and isShown
        // checks below rely on.
        return controller.create(saved).start().postCreate(saved).resume().visible().get();
    }

    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    private static WebViewClient client(Activity activity) {
        return web(activity).getWebViewClient();
    }

    private String startPage() {
        // Any class other than Facebook68958 gets the Website752777 string.
        int res = screen == Facebook68958.class ? R.string.Facebook68958_webview_content : R.string.Website752777_webview_content;
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static void handles(String scheme) {
        handles(scheme, null);
    }

    private static void handles(String scheme, String type) {
        // A filter with a type only matches intents that carry a matching MIME type, and one
        // without a type only matches intents with none, so typed and untyped handlers for one
        // scheme do not overlap.
        IntentFilter filter = type != null ? IntentFilter.create(Intent.ACTION_VIEW, type) : new IntentFilter(Intent.ACTION_VIEW);
        filter.addAction(Intent.ACTION_DIAL);
        filter.addAction(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ComponentName app = new ComponentName("com.example." + scheme.replace('.', '_'), "Viewer" + type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void opensStartPageNavigationPageOrSavedState() {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity first = controller.get();
        assertEquals(startPage(), web(first).getLastLoadedUrl());

        // The page value has a leading slash, and the expected URL puts it under an asset folder
        // named after the screen's simple class name.
        Intent page = new Intent().putExtra("com.mivorio.dev842139.app995173.NAVIGATION_PAGE", "/index.html");
        assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html", web(start(page, null)).getLastLoadedUrl());

        // Gives the first screen a history entry, so its saved state has a page for the restored
        // screen to reopen.
        web(first).pushEntryToHistory("http://localhost/news.html");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        WebView restored = start(new Intent(), saved).findViewById(R.id.webView1);
        assertEquals("http://localhost/news.html", restored.getOriginalUrl());
    }

    @Test
    public void refreshStandsOnTheActionBarShowsProgressWhileLoadingAndReloads() {
        Activity activity = start(new Intent(), null);
        MenuItem refresh = AppStart.onActionBar(activity, R.id.refresh);
        WebView webView = activity.findViewById(R.id.webView1);

        // A page start should swap the refresh item's view for a visible progress bar, and the
        // finish should detach it while the item itself stays on the action bar.
        client(activity).onPageStarted(webView, "http://localhost/a.html", null);
        View progress = refresh.getActionView();
        assertTrue(progress instanceof ProgressBar && progress.isAttachedToWindow() && progress.isShown());
        client(activity).onPageFinished(webView, "http://localhost/a.html");
        assertFalse(progress.isAttachedToWindow());
        assertNotNull(AppStart.onActionBar(activity, R.id.refresh));

        // Loading about:blank first proves that refresh loads the last started page, a.html, again
        // rather than whatever the view shows now.
        webView.loadUrl("about:blank");
        activity.onOptionsItemSelected(refresh);
        assertEquals("http://localhost/a.html", web(activity).getLastLoadedUrl());
    }

    @Test
    public void failedMainPageBlanksAndOffersRetryOrCancel() {
        Activity activity = start(new Intent(), null);
        WebView webView = activity.findViewById(R.id.webView1);
        client(activity).onPageStarted(webView, "http://localhost/a.html", null);

        // An error for an image on the page must not raise the dialog; only an error for the page
        // that started does.
        client(activity).onReceivedError(webView, -2, "offline", "http://localhost/image.png");
        assertNull(ShadowDialog.getLatestDialog());

        client(activity).onReceivedError(webView, -2, "offline", "http://localhost/a.html");
        assertEquals("about:blank", web(activity).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets work posted by the button click finish before the URL is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/a.html", web(activity).getLastLoadedUrl());

        // A second failure raises a new dialog, and the negative button must dismiss it without
        // loading anything the test checks.
        client(activity).onReceivedError(webView, -2, "offline", "http://localhost/a.html");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linksOpenTheMatchingAppOrToastWhenNoneCan() {
        Activity activity = start(new Intent(), null);
        WebView webView = activity.findViewById(R.id.webView1);
        WebViewClient client = client(activity);
        String[][] links = {
                {"tel://5551234", Intent.ACTION_DIAL, "tel:5551234"},
                {"sms:5551234", Intent.ACTION_SENDTO, "sms:5551234"},
                {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com"},
                {"geo:0,0?q=Main+St", Intent.ACTION_VIEW, "geo:0,0?q=Main+St"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
        for (String[] link : links) {
            // Everything before the first colon, so "geo:0,0?q=Main+St" gives "geo" and
            // "vnd.youtube:abc" gives "vnd.youtube".
            String scheme = link[0].substring(0, link[0].indexOf(':'));
            // No handler is registered yet, so the start fails and the toast must be the scheme's
            // own message; the link is the assertion message, to show which row failed.
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[0], activity.getString(failureToast(scheme)), ShadowToast.getTextOfLatestToast());
            handles(scheme);
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            // getNextStartedActivity takes the intent off the queue, so each loop pass sees only
            // its own start.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], opened.getAction());
            assertEquals(link[2], opened.getDataString());
        }

        // For the app's own scheme, the host names the screen to open and the path travels as the
        // navigation page extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website752777/index.html"));
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website752777.class.getName(), screen.getComponent().getClassName());
        assertEquals("/index.html", screen.getStringExtra("com.mivorio.dev842139.app995173.NAVIGATION_PAGE"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Missing"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://Missing"), ShadowToast.getTextOfLatestToast());

        // Plain http links are left to the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/b.html"));
        // The screen is expected to catch about:blank and repeat the last link it saw: after
        // b.html it loads b.html, and after tel:5551234 it dials again.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals("http://localhost/b.html", web(activity).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5551234"));
        shadowOf(activity).getNextStartedActivity();
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * sms, vnd.youtube and any other scheme fall to the general message.
     */
    private static int failureToast(String scheme) {
        switch (scheme) {
            case "tel": return R.string.dialer_not_available;
            case "mailto": return R.string.no_email_clients_configured;
            case "geo": return R.string.no_app_found_to_open_map_location;
            case "market": return R.string.no_app_found_to_open_market_link;
            default: return R.string.no_app_found_to_open_url;
        }
    }

    @Test
    public void downloadsGoToAViewerElseToTheBrowserAndBackStepsBackTillTheRendererDies() {
        Activity activity = start(new Intent(), null);
        ShadowWebView web = web(activity);
        handles("http", "audio/*");
        handles("http");
        web.getDownloadListener().onDownloadStart("http://localhost/song.mp3", "", "", "audio/mpeg", 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("audio/mpeg", viewer.getType());

        // No typed handler fits this type, so the screen is expected to fall back to a plain view
        // of the URL with no type, which only the untyped handler matches; that start is recorded
        // on the application rather than the activity.
        web.getDownloadListener().onDownloadStart("http://localhost/file.xyz", "", "", "application/x-unknown", 10);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(browser.getType());
        assertEquals("http://localhost/file.xyz", browser.getDataString());

        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // With history available, the back key is consumed and steps back exactly once.
        assertEquals(1, web.getGoBackInvocations());

        // Once the renderer is reported gone, back must not call goBack, so the count stays at 1.
        client(activity).onRenderProcessGone(activity.findViewById(R.id.webView1), null);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
    }
}

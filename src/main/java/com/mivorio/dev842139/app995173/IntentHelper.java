/*
 * Static helpers that build and start intents for links. An app link's host names a screen class
 * in this package; any other URL goes to whatever app handles it.
 */
package com.mivorio.dev842139.app995173;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the WebView. */
final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * Opens the screen an app link names, "mivorio://Website752777/about.html" opens Website752777
     * at its asset page "/about.html". False when the app has no such screen.
     */
    static boolean launchIntentUri(Activity activity, Uri uri) {
        // The host is appended to the package name, so "Website752777" becomes package +
        // ".Website752777". Whether that class exists is found out only when startActivity runs.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        // A path of "" or "/" adds no page, so the screen opens at its default.
        if (page != null && page.length() > 1) {
            intent.putExtra("com.mivorio.dev842139.app995173.NAVIGATION_PAGE", page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when none can. */
    static void openUrl(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the viewer.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** An intent that sends to sms, smsto and mailto links and views any other. */
    static Intent createIntent(Uri uri, String scheme) {
        boolean sends = "sms".equals(scheme) || "smsto".equals(scheme) || "mailto".equals(scheme);
        // Only the scheme argument is compared, and case-sensitively; the uri itself is not
        // inspected.
        return new Intent(sends ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}

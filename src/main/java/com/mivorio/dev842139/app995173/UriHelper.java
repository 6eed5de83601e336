/*
 * Static checks and conversions on android.net.Uri for a web screen: the scheme tests sort a link
 * into the app's own, one that stays in the WebView, or one that goes elsewhere, and tel links get
 * one form.
 */
package com.mivorio.dev842139.app995173;

import android.net.Uri;

/** Tells the kinds of link a web screen meets apart. */
final class UriHelper {

    /** The scheme of the app's own links, which open one of its screens. */
    static final String INTENT_SCHEME = "mivorio";

    private UriHelper() {
    }

    static boolean isIntentUri(Uri uri) {
        // equalsIgnoreCase returns false for a null scheme, so a relative link is neither kind.
        return INTENT_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** Links that stay in the WebView. */
    static boolean isHttpUri(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The link as a reader sees it, with its escapes decoded. */
    static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Only trims surrounding whitespace.
     */
    static String formatUrl(String url) {
        return url.trim();
    }

    /** "tel:123" from "tel:123" or "tel://123". */
    static Uri toTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return Uri.fromParts("tel", number.startsWith("//") ? number.substring(2) : number, null);
    }
}

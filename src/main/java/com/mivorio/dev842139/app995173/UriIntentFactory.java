/*
 * Normalises links before another app's intent receives them.
 */
package com.mivorio.dev842139.app995173;

import android.net.Uri;

/** Prepares a link for the intent that opens it in another app. */
final class UriIntentFactory {

    private UriIntentFactory() {
    }

    /**
     * The link with its scheme in lower case, as intent filters match it. The code names the kind of
     * app it is meant for and does not change the result.
     */
    static Uri format(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /** A link a browser can open: one without a scheme becomes an http link. */
    static Uri toBrowserUri(Uri uri) {
        return uri.getScheme() == null ? Uri.parse("http://" + uri) : uri.normalizeScheme();
    }
}

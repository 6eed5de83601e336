/*
 * Derives an id for the app from the string resource of its application label, and turns such an
 * id back into a display name.
 */
package com.mivorio.dev842139.app995173;

import android.content.Context;

/** Identifies the app: its id is the resource of its label. */
final class AppIdProvider {

    private AppIdProvider() {
    }

    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from its id, or from the package manager when the id is not a resource. */
    static String getAppName(Context context, int appId) {
        // labelRes is 0 when the label is not a resource, so getString cannot be used and the
        // package manager's label is loaded instead.
        return appId > 0 ? context.getString(appId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

/*
 * Stand-in for the ad service: it shows no ad and makes no network call. It only keeps the state the
 * app's screens set.
 */
package com.mivorio.dev842139.app995173;

final class AdManager {

    static boolean enabled;

    private AdManager() {
    }

    static void setEnabled(boolean adsEnabled) {
        enabled = adsEnabled;
    }

    static void loadContentAd() {
    }

    static void reload() {
    }
}

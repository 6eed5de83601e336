/*
 * Stand-in for the ad service's constants: the view that would hold a content ad.
 */
package com.mivorio.dev842139.app995173;

final class AdConstants {

    private AdConstants() {
    }

    static final class Content {
        static final int viewId = R.id.contentAdLayout;
    }
}

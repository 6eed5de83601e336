/*
 * Names the states a playlist manager passes through while loading, saving and expanding, each
 * with its success, error and cancelled outcomes.
 */
package com.mivorio.dev842139.app995173;

/** What a playlist manager is doing or last did; stored by name, so the names stay. */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}

/*
 * Playlist states: unknown, fresh, stale or not found, plus the loading, expanding and saving
 * stages with their outcomes.
 */
package com.E.L.I.lab.dev3939.andapps011;

public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

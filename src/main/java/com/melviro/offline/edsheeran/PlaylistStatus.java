/*
 * Groups states by job: loading with its outcomes, then saving and expanding, each with a done and
 * an error state, plus two cancelled states.
 */
package com.melviro.offline.edsheeran;

/**
 * The playlist manager's status, stored by name in shared preferences and sent as the STATUS
 * extra of its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}

package com.cyrevik.almeaqli;

/**
 * What {@link Audio23354_PlaylistManager} is doing, or how its last job ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * The -ING values are jobs in progress; the rest record how the last job ended.
     */
    LOADING,
    EXPANDING,
    SAVING,
    /** The playlist file was loaded and is young enough. */
    FRESH,
    /** The playlist file was read but is too old. */
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}

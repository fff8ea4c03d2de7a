package com.welsatix.acc;

/**
 * The step a playlist manager is at, or the outcome of its last step.
 */
public enum PlaylistStatus {
    /**
     * The values follow the steps in order: load, expand, then save.
     */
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

/*
 * Thirteen states in three phases, loading, expanding and saving, plus UNKNOWN; only saving has no
 * cancelled state. valueOf throws IllegalArgumentException on any other name.
 */
package com.mivorio.dev626263.app689520;

/**
 * Where a playlist manager stands. The names are stored in preferences and sent in broadcasts,
 * then read back with valueOf, so they must not change.
 */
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

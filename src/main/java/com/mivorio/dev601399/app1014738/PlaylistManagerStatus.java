/*
 * States a playlist manager reports: the steps of loading, expanding and saving, how each ended,
 * and how fresh its contents are.
 */
package com.mivorio.dev601399.app1014738;

/**
 * What a playlist manager is doing, or how its last request ended.
 */
public enum PlaylistManagerStatus
{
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

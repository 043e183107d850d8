/*
 * Holds one cache entry as plain public fields that callers read and write directly; status covers
 * both download states and playback states in one enum.
 */
package com.mivorio.dev601399.app1014738;

/**
 * One entry of an audio cache: where the track's file is, whether it is downloaded whole, what is
 * happening to it and the stored playback position.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * empty() always returns this one shared instance, so a change to its public fields shows in
     * every caller that gets it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    /** The file's name, the last part of its path. */
    public String fileName = "";
    public boolean complete;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty()
    {
        return EMPTY;
    }
}

/*
 * Declares what a client does to the audio cache, each operation keyed by a track's uri:
 * requesting and cancelling downloads, reading and updating an entry's status, progress and
 * completeness, and finding its file. Only setCurrentFile and mergeCache work on cache files by
 * file name rather than by uri.
 */
package com.mivorio.dev601399.app1014738;

/**
 * What a bound client may ask of the audio cache. Entries are keyed by the track's uri.
 */
public interface CacheConnection
{
    boolean requestDownload(String fromUri);

    void cancelDownload(String fromUri);

    /** Makes the named cache file the current one. */
    void setCurrentFile(String filename);

    /** Merges the named cache file into the current one, then deletes it. */
    void mergeCache(String filename);

    boolean deleteCachedFile(String fromUri);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    CacheItem getCacheItem(String fromUri);

    void updateProgress(String fromUri, int progress, CacheItem.CacheStatus status);

    /** Stores the playback position of the track, in milliseconds. */
    void setProgress(String fromUri, int progress);

    /** Marks the track's file as downloaded whole, or not. */
    void setComplete(String fromUri, boolean complete);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileNameFor(String fromUri);

    String getCacheDirectory();
}

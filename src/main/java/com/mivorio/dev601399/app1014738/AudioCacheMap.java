/*
 * Keeps per-track download state (path, progress, status, done flag) in insertion order and stores
 * it as JSON. Every setter goes through entry(), which creates a missing entry and evicts from the
 * front, so the size stays at capacity while the newest entry is always kept. The loader, saver
 * and updater services read and write these maps, and merge folds one map into another.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache file, keyed by track uri, oldest first. Adding an entry to a full
 * map drops the oldest entry and deletes its file. The file is a JSON object in the app's private
 * files.
 */
public class AudioCacheMap
{
    /** Told when an entry's file is deleted, and whether that worked. */
    public interface FileDeleteCallback
    {
        void onFileDelete(String key, String path, boolean result);
    }

    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every setStatus call, including those made by updateProgress; null means no one is
     * told.
     */
    public CacheStatusListener cacheStatusListener;
    public FileDeleteCallback deleteCallback;
    private final int capacity;
    /**
     * Insertion order: putting an existing key again keeps its place, so the oldest entry is the
     * first one added, not the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, FileDeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The entry for the key, added (and the oldest dropped when full) if there is none. */
    private synchronized CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            // Evicts from the front but never the entry just added: e.g. capacity 2 holding A and
            // B, adding C gives size 3 and drops A; with capacity 0 the loop stops at one entry.
            while (items.size() > capacity && items.size() > 1)
                dropOldest();
        }
        return item;
    }

    private void dropOldest()
    {
        // The first entry in iteration is the oldest by insertion; the loop in entry() only calls
        // this while more than one entry exists, so next() always finds one.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        Map.Entry<String, CacheItem> entry = oldest.next();
        oldest.remove();
        String path = entry.getValue().path;
        // An entry with an empty path has no file, so nothing is deleted and the callback is not
        // told.
        if (path.length() > 0)
        {
            File file = new File(path);
            // A file that is already gone counts as deleted; the callback gets false only when
            // delete() fails.
            boolean deleted = !file.exists() || file.delete();
            if (deleteCallback != null)
                deleteCallback.onFileDelete(entry.getKey(), path, deleted);
        }
    }

    /**
     * True for any entry, even one with no file yet; isCached also requires a path.
     */
    public synchronized boolean isTracked(String key)
    {
        return items.containsKey(key);
    }

    /** The entry has a file path. */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.path.length() > 0;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() rather than null, so callers can read its fields
        // directly.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key)
    {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        // Creates the entry if missing; the listener is called after the field is set.
        entry(key).status = status;
        if (cacheStatusListener != null)
            cacheStatusListener.onStatusChanged(key, status);
    }

    public void setComplete(String key, boolean complete)
    {
        entry(key).complete = complete;
    }

    public void setProgress(String key, int progress)
    {
        entry(key).progress = progress;
    }

    public void updateProgress(String key, int progress, CacheItem.CacheStatus status)
    {
        // Progress is stored before setStatus so a listener called there can already read the new
        // progress.
        entry(key).progress = progress;
        setStatus(key, status);
    }

    public void setPath(String key, String path)
    {
        CacheItem item = entry(key);
        item.path = path;
        // The last path segment is kept as the file name, e.g. a path dir/x_song.mp3 gives
        // x_song.mp3.
        item.fileName = new File(path).getName();
    }

    /** The entry's path; a name that is no key is taken as a file in the cache directory. */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        // e.g. a name with no entry, such as list.json, gives the files directory's
        // audio_cache/list.json.
        return item != null ? item.path : new File(getDirectory(), key).getPath();
    }

    public synchronized String getFileNameFor(String key)
    {
        return getItem(key).fileName;
    }

    public String getDirectory()
    {
        // Read from the application context on each call; the directory is not created here.
        return new File(MivorioApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /** A path in the cache directory, told apart by the key's hash, ending in the url's file name. */
    public String generatePath(String key)
    {
        // The hash prefix keeps two urls with the same last segment apart; toHexString writes a
        // negative hash in two's complement, so the prefix never has a minus sign.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Takes the other map's entries. For a key in both, a downloaded entry wins over one that is
     * not; otherwise the other map's entry wins.
     */
    public synchronized void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.snapshot())
        {
            CacheItem mine = items.get(entry.getKey());
            // Mine stays only when mine is complete and theirs is not; e.g. mine incomplete and
            // theirs complete or incomplete, theirs replaces mine.
            if (mine == null || !mine.complete || entry.getValue().complete)
            {
                // entry() adds a missing key at the end and evicts for capacity first; put then
                // swaps in the other map's item in that key's place, and the same item object is
                // then held by both maps.
                entry(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized ArrayList<Map.Entry<String, CacheItem>> snapshot()
    {
        // A copy of the entry list, so callers can iterate it without a
        // ConcurrentModificationException while the map changes.
        return new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
    }

    /** Reads a cache file; a missing file throws FileNotFoundException. */
    static AudioCacheMap read(Context context, String filename) throws IOException
    {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8)))
        {
            String line;
            // readLine drops line breaks, which JSON does not need between tokens.
            while ((line = reader.readLine()) != null)
                text.append(line);
        }
        try
        {
            JSONObject json = new JSONObject(text.toString());
            // A loaded map has no delete callback or status listener until its owner sets them.
            AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
            JSONArray entries = json.getJSONArray("items");
            for (int i = 0; i < entries.length(); i++)
            {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.fileName = new File(item.path).getName();
                item.complete = entry.getBoolean("complete");
                // valueOf throws IllegalArgumentException for an unknown status name, which is
                // turned into an IOException below along with JSON errors.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                // Items are put directly, bypassing entry(), so capacity is not enforced on load;
                // file order becomes eviction order, and a repeated key keeps the later item in
                // the earlier place.
                map.items.put(entry.getString("key"), item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
    }

    void write(Context context, String filename) throws IOException
    {
        // MODE_PRIVATE replaces any existing file of that name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            JSONArray entries = new JSONArray();
            // fileName is not written; read derives it from the path again.
            for (Map.Entry<String, CacheItem> entry : snapshot())
            {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("complete", item.complete).put("status", item.status.name())
                        .put("progress", item.progress));
            }
            JSONObject json = new JSONObject().put("capacity", capacity).put("items", entries);
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }
}

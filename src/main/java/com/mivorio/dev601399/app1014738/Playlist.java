/*
 * Holds a playlist's tracks, its current track and a play order, and saves and loads the playlist
 * as JSON. moveNext and movePrevious walk the play order: the identity order when sequential, or
 * the stored order array when shuffled, which shuffle replaces. Builder takes tracks straight from
 * resource arrays. PlaylistExpander also swaps each feed entry for the episodes it fetches over
 * HTTP. PlaylistFile wraps a playlist in a timestamped JSON file, and its open must run before
 * readPlaylist.
 */
package com.mivorio.dev601399.app1014738;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and a play order. The tracks keep the order they
 * are shown in; shuffling changes only the order in which moveNext and movePrevious visit them.
 */
public class Playlist
{
    private static final String TAG = "Playlist";

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadMode
    {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked for it, or the current track ended. */
    public enum AdvanceReason
    {
        MANUAL,
        TRACK_ENDED
    }

    public String id = "";
    /** The playlist's name; its part before the last '/' is the asset folder of its tracks. */
    public String title = "";
    /**
     * Set from title in the constructor. Example: the title "Talks/Morning" gives the folder
     * "Talks"; a title with no slash, or one that starts with its only slash, gives an empty
     * folder.
     */
    public String folder = "";
    public String album = "";
    public String description = "";
    public String artist = "";
    public String artwork = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * A private copy made in the constructor; its contents never change afterwards, so indexes
     * stay valid for the playlist's lifetime.
     */
    private final List<AudioItem> items;
    /** order[i] is the index of the i-th track to play. */
    private int[] order;
    /**
     * -1 means no current track; every assignment keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items)
    {
        // A null id or title becomes an empty string, so isSameAs and the folder split never meet
        // null.
        this.id = id != null ? id : "";
        this.title = title != null ? title : "";
        int slash = this.title.lastIndexOf('/');
        this.folder = slash > 0 ? this.title.substring(0, slash) : "";
        this.items = new ArrayList<AudioItem>(items);
        // Starts as the identity order, so a playlist that is never shuffled plays its tracks as
        // listed.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /**
     * Playlists keep their state in their own instances, so there is no state shared between
     * instances to bring in line before they are compared.
     */
    static void syncState()
    {
    }

    /** True when one of the resource arrays' tracks is a feed to expand. */
    static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Pairs the two arrays by index and stops at the shorter one; a feed type with an empty
        // file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.Type.fromKey(types[i]).isExpandable() && files[i].length() > 0)
                return true;
        return false;
    }

    public int getCount()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // An invalid index clears the current track rather than being kept. Example: with 3
        // tracks, 5 becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        // The index >= 0 check keeps -1 from ever counting as current, even when no track is
        // current.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        // Returns the first match, so duplicates after it are never found.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOf(String uri)
    {
        // Exact, case-sensitive uri comparison; the first matching track wins.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** The same playlist: same id, whichever instance holds it. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean matches(Object other)
    {
        return other == this;
    }

    /** True when both play their tracks in one shared order. */
    public boolean sharesOrderWith(Playlist other)
    {
        // Compares array identity, not contents: the two share an order only while both hold the
        // same array object, and shuffle breaks this by assigning a new array.
        return other != null && other.order == order;
    }

    /** A new random play order. */
    public void shuffle()
    {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            indices.add(i);
        // Collections.shuffle uses its own default random source, so each call gives a fresh
        // order; the items themselves stay in place.
        Collections.shuffle(indices);
        int[] shuffled = new int[indices.size()];
        for (int i = 0; i < shuffled.length; i++)
            shuffled[i] = indices.get(i);
        order = shuffled;
    }

    private int[] playOrder()
    {
        // Only SHUFFLE reads the stored order. SEQUENTIAL builds a fresh identity order on each
        // call, so a stored shuffled order survives a switch back to sequential and is used again
        // when SHUFFLE returns.
        if (shuffleMode == ShuffleMode.SHUFFLE)
            return order;
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++)
            sequential[i] = i;
        return sequential;
    }

    private int positionInOrder(int[] playOrder)
    {
        for (int i = 0; i < playOrder.length; i++)
            if (playOrder[i] == currentIndex)
                return i;
        // -1 when there is no current track; callers add or subtract one from the result, which
        // picks the first or the last track.
        return -1;
    }

    /**
     * Moves to the next track of the play order. A track that ended repeats itself in ONE_TRACK,
     * wraps to the first track in ALL_TRACKS and stops after the last in OFF; a move the user asks
     * for always wraps. Returns false, staying put, when there is no track to move to.
     */
    public boolean moveNext(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        // ONE_TRACK keeps the current index only for a track that ended while one was set; a
        // manual move still advances.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
            return true;
        int[] playOrder = playOrder();
        // Example: with order {2,0,1} and current track 0, the position is 1, so the next track is
        // 1; with no current track, -1 + 1 gives position 0.
        int position = positionInOrder(playOrder) + 1;
        if (position >= playOrder.length)
        {
            // Example: in OFF, with the current track at the last position, an ended track returns
            // false and the index stays put; ALL_TRACKS and manual moves go to position 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /** Moves to the previous track of the play order, wrapping to the last. */
    public boolean movePrevious()
    {
        if (items.isEmpty())
            return false;
        int[] playOrder = playOrder();
        // Example: with no current track the position is -2, which wraps to the last track of the
        // order; from position 0 it also wraps to the last.
        int position = positionInOrder(playOrder) - 1;
        currentIndex = playOrder[position < 0 ? playOrder.length - 1 : position];
        return true;
    }

    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // Only these fields are written. The play order array and loadMode are not, so fromJson
        // rebuilds the identity order and the default load mode.
        json.put("id", id).put("title", title).put("album", album).put("description", description)
                .put("artist", artist).put("artwork", artwork).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("album", item.album).put("artist", item.artist).put("year", item.year));
        json.put("tracks", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++)
        {
            JSONObject track = tracks.getJSONObject(i);
            // uri and type are required, so a track without them throws JSONException, while the
            // other fields default to empty strings through optString. An unknown type name makes
            // valueOf throw IllegalArgumentException.
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
            item.album = track.optString("album");
            item.artist = track.optString("artist");
            item.year = track.optString("year");
            items.add(item);
        }
        Playlist playlist = new Playlist(json.getString("id"), json.optString("title"), items);
        playlist.album = json.optString("album");
        playlist.description = json.optString("description");
        playlist.artist = json.optString("artist");
        playlist.artwork = json.optString("artwork");
        // A missing mode falls back to OFF or SEQUENTIAL, but a name that is present and unknown
        // throws IllegalArgumentException.
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        // Goes through setCurrentIndex, so a stored index beyond the track count becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist whose tracks are the resource arrays' entries as they are, without
     * expanding feeds.
     */
    public static class Builder
    {
        public String name = "";
        public String id = "";
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context)
        {
        }

        public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // The files array sets the track count; titles, descriptions or types past the ends of
            // their arrays become empty strings through entry.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.fromKey(entry(types, i))));
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist(id, name, items);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A SHUFFLE builder gets a random order at once; otherwise the constructor's identity
            // order stands.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    static String entry(String[] values, int index)
    {
        // Covers a null array and a short one. Example: entry({"a"}, 1) gives an empty string
        // rather than throwing.
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Reads and writes a playlist file in the app's private files: a JSON object holding the time
     * it was saved and the playlist.
     */
    public static class PlaylistFile
    {
        public enum LoadState
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a state set on one thread, such as CANCELLED, is seen by another thread
         * that uses the file.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by open and read by readPlaylist; null until open succeeds, and null again after a
         * parse failure.
         */
        private JSONObject content;

        public PlaylistFile()
        {
            this(null);
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; a file
         * that is not a playlist leaves the state FAILED.
         */
        public void open(Context context, String filename) throws IOException
        {
            // A cancelled file is left alone: it is neither read nor moved to RUNNING.
            if (isCancelled())
                return;
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            // openFileInput throws FileNotFoundException for a missing file, and the exception
            // escapes with the state still RUNNING.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                    text.append(line).append('\n');
            }
            try
            {
                content = new JSONObject(text.toString());
                // The timestamp must be present and numeric, and getJSONObject checks that a
                // playlist object exists, though its tracks are parsed only later by readPlaylist.
                timestamp = content.getLong("timestamp");
                content.getJSONObject("playlist");
            }
            catch (JSONException e)
            {
                Log.w(TAG, "Not a playlist file: " + filename, e);
                content = null;
                state = LoadState.FAILED;
            }
        }

        /** The playlist of the file that open read, or null when there is none. */
        public Playlist readPlaylist(Context context)
        {
            // Returns null without changing the state when open found no playlist or the file was
            // cancelled.
            if (content == null || isCancelled())
                return null;
            try
            {
                // fromJson throws JSONException when a required key is missing and
                // IllegalArgumentException when valueOf meets an unknown enum name; either one
                // leaves the state FAILED.
                Playlist result = fromJson(content.getJSONObject("playlist"));
                state = LoadState.DONE;
                return result;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                Log.w(TAG, "Not a playlist", e);
                state = LoadState.FAILED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // Set inside the try, so the timestamp field and the one written to the file hold
                // the same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            }
            catch (JSONException e)
            {
                state = LoadState.FAILED;
                // Wrapping the JSON error in an IOException lets callers catch one exception type
                // for both I/O and JSON failures.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the resource arrays, turning each podcast feed entry into the
     * episodes its feed (RSS 2.0) lists: each item with an enclosure becomes a remote track. A
     * feed that can't be fetched or read adds no tracks.
     */
    public static class PlaylistExpander
    {
        public String album = "";
        public String description = "";
        public String artist = "";
        public String artwork = "";
        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Uses PlaylistFile's LoadState. It is volatile, so a cancel from another thread stops the
         * expand and readFeed loops at their next check.
         */
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public void cancel()
        {
            // Once cancelled, expand returns at once or stops between entries and feed events, and
            // toPlaylist returns null; nothing resets the state.
            state = PlaylistFile.LoadState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (isCancelled())
                return this;
            state = PlaylistFile.LoadState.RUNNING;
            // Checked before each entry; a feed interrupted by a cancel still adds the episodes it
            // had parsed, though toPlaylist then returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                AudioItem.Type type = AudioItem.Type.fromKey(entry(types, i));
                // A feed entry adds zero or more episodes and takes no title or description from
                // the arrays; any other entry adds exactly one track.
                if (type.isExpandable())
                    items.addAll(readFeed(files[i]));
                else
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
            }
            // Skipping DONE after a cancel keeps CANCELLED as the final state.
            if (!isCancelled())
                state = PlaylistFile.LoadState.DONE;
            return this;
        }

        /** The expanded playlist, or null when the expansion was cancelled. */
        public Playlist toPlaylist()
        {
            if (isCancelled())
                return null;
            // The repeat and shuffle modes stay at the playlist defaults, OFF and SEQUENTIAL.
            Playlist playlist = new Playlist(id, title, items);
            playlist.album = album;
            playlist.description = description;
            playlist.artist = artist;
            playlist.artwork = artwork;
            return playlist;
        }

        private List<AudioItem> readFeed(String url)
        {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            try
            {
                // Connect timeout 30 seconds, read timeout 60 seconds. A non-2xx status throws
                // FileNotFoundException, an IOException caught below, so that feed adds nothing.
                HttpURLConnection connection = HttpUtil.openConnection(url,
                        "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
                try (InputStream in = connection.getInputStream())
                {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect the encoding from the document.
                    parser.setInput(in, null);
                    String channelTitle = "";
                    String itemTitle = "";
                    String itemDescription = "";
                    String enclosure = null;
                    boolean inItem = false;
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next())
                    {
                        // getName is null for text and other events without a tag; the equals
                        // calls on literal strings handle that.
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG)
                        {
                            if ("item".equals(name))
                            {
                                // Each item start clears the previous item's fields, so an item
                                // without a title or description gets empty strings rather than
                                // the last item's values.
                                inItem = true;
                                itemTitle = "";
                                itemDescription = "";
                                enclosure = null;
                            }
                            else if ("title".equals(name))
                            {
                                // The first title outside an item is the channel's; later titles
                                // outside items are ignored.
                                if (inItem)
                                    itemTitle = parser.nextText();
                                else if (channelTitle.isEmpty())
                                    channelTitle = parser.nextText();
                            }
                            else if ("description".equals(name) && inItem)
                                itemDescription = parser.nextText();
                            else if ("enclosure".equals(name) && inItem)
                                enclosure = parser.getAttributeValue(null, "url");
                        }
                        else if (event == XmlPullParser.END_TAG && "item".equals(name))
                        {
                            inItem = false;
                            // Only the last enclosure url attribute of an item is kept. An item
                            // with no enclosure url, or an empty one, is dropped, and each
                            // episode's album is the channel title.
                            if (enclosure != null && enclosure.length() > 0)
                            {
                                AudioItem episode = new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Type.REMOTE);
                                episode.album = channelTitle;
                                episodes.add(episode);
                            }
                        }
                    }
                }
                finally
                {
                    // The stream is closed before this runs, and the connection is then released
                    // even when parsing fails.
                    connection.disconnect();
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                // An I/O or parse failure is logged, and the episodes collected before it are
                // still returned.
                Log.w(TAG, "Unable to read the feed " + url, e);
            }
            return episodes;
        }
    }
}

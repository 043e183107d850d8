/*
 * Playlist's own rules are checked without any manager: shuffle order, the JSON file with its save
 * time, and the expander that turns asset, podcast and remote entries into tracks. Tracks come
 * from AudioServiceTest.threeTracks, and feeds come from a server obtained from Host.server, which
 * is stopped in finally whether or not the asserts pass.
 */
package com.mivorio.dev601399.app1014738;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** The playlist rules that playback and the playlist managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void shuffleVisitsEveryTrackOnceInItsOwnOrder()
    {
        Playlist playlist = AudioServiceTest.threeTracks("p");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on, three MANUAL moves over three tracks must land on three different
        // indices, so a set of size 3 means the order visits no track twice.
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        for (int i = 0; i < 3; i++)
        {
            playlist.moveNext(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        assertTrue(playlist.sharesOrderWith(playlist));
        // A playlist newly built from the same id and tracks does not share the shuffled order.
        assertFalse(playlist.sharesOrderWith(AudioServiceTest.threeTracks("p")));
    }

    @Test
    public void aPlaylistFileKeepsThePlaylistAndWhenItWasSaved() throws Exception
    {
        Playlist playlist = AudioServiceTest.threeTracks("p");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        // The timestamp is taken during save, after before was read, so it can only be equal or
        // later.
        new Playlist.PlaylistFile(playlist).save(context, "p.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(context, "p.json");
        Playlist read = file.readPlaylist(context);
        assertTrue(file.timestamp >= before);
        // The folder, repeat mode, current index and track types all survive the round trip
        // through the file.
        assertEquals("Audio592652", read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(AudioItem.Type.STREAM, read.getItem(2).type);

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.open(context, "bad.json");
        // An unparseable file does not throw on open; it marks the file as failed and readPlaylist
        // gives null.
        assertTrue(bad.hasFailed());
        assertNull(bad.readPlaylist(context));
    }

    @Test
    public void expandingTurnsEachFeedIntoItsEpisodes() throws Exception
    {
        HttpServer server = Host.server();
        String feed = Host.serve(server, "/feed.xml", "application/rss+xml",
                Host.feed("http://localhost/a.wav", "http://localhost/b.wav").getBytes(StandardCharsets.UTF_8));
        try
        {
            // Three entries go in: a local asset, the served feed, and a feed on port 1 that
            // cannot be fetched; the result has 1 + 2 + 0 = 3 tracks.
            Playlist playlist = new Playlist.PlaylistExpander("id", "Audio592652/playlist_1").expand(
                    new String[]{"chime.wav", feed, "http://localhost:1/missing.xml"},
                    new String[]{"Chime", "Feed", "Gone"}, new String[]{"", "", ""},
                    new String[]{"asset", "podcast", "podcast"}).toPlaylist();

            assertEquals(3, playlist.getCount());
            assertEquals(AudioItem.Type.ASSET, playlist.getItem(0).type);
            // Track 1 is the feed's first episode; track 2 takes its title, description and album
            // from the feed's second episode and the show.
            assertArrayEquals(new String[]{"http://localhost/a.wav", "Episode 2", "About 2", "Show"},
                    new String[]{playlist.getUri(1), playlist.getItem(2).title, playlist.getItem(2).description, playlist.getItem(2).album});
        }
        finally
        {
            server.stop(0);
        }
        // The screen's own arrays must count as expandable, since the managers' EXPAND jobs use
        // them.
        assertTrue(Playlist.isExpandable(context, R.array.Audio592652_track_types, R.array.Audio592652_track_files));
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "t");
        // A cancel made before expand leaves nothing to turn into a playlist, so toPlaylist gives
        // null.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{"remote"}).toPlaylist());
    }
}

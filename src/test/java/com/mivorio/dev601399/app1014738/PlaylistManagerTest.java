/*
 * Each test drives one playlist manager service with an intent whose action name and extra keys
 * follow the prefixes below, then checks the broadcasts it sent back, the manager's static
 * published playlist and its stored status. send gets the list of answers before it delivers the
 * intent and reads it only after idling, so answers are listed in the order the manager sent them.
 * A local HTTP server on port 8765 serves one RSS feed for the EXPAND jobs. The published playlist
 * is static and shared by all tests, so each test that depends on it sets or loads it first.
 */
package com.mivorio.dev601399.app1014738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The playlist managers' jobs, run by intents as the audio screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Action, broadcast and extra names all start with the package name and a dot.
     */
    private static final String PREFIX = "com.mivorio.dev601399.app1014738.";
    /**
     * Extra keys share one prefix for every manager, e.g.
     * "com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILENAME".
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * Actions and broadcasts carry the screen's own prefix, e.g. SCREEN + "action.LOAD" is
     * "com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.action.LOAD".
     */
    private static final String SCREEN = PREFIX + "Audio592652.PlaylistManager.";

    private Host host;
    private HttpServer contentServer;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        // The track arrays name the content server on localhost:8765: this test's server plays it.
        contentServer = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        contentServer.start();
        // The feed holds the single episode URL that the EXPAND test later finds as the fourth
        // track.
        Host.serve(contentServer, "/feed.xml", "application/rss+xml",
                Host.feed("http://localhost:8765/audio/episode-1.wav").getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown()
    {
        // stop(0) releases port 8765 at once, so the next test's setUp can bind it again instead
        // of failing with the address in use.
        contentServer.stop(0);
    }

    private List<Intent> send(String prefix, Class<? extends Service> manager, String action, Intent extras) throws Exception
    {
        // The answer list is requested before the intent goes out, so broadcasts sent while it is
        // delivered are not missed; it covers all five answer kinds, so the first entry is
        // whichever the manager sent first.
        List<Intent> answers = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The intent names the manager class explicitly; its action is the prefix plus "action."
        // plus the job, e.g. "...Audio592652.PlaylistManager.action.SAVE".
        Intent intent = new Intent(prefix + "action." + action, null, host.app, manager).putExtras(extras);
        host.deliver(intent);
        Host.idle();
        return answers;
    }

    private static Intent load(long maxAge)
    {
        // MAX_AGE_MILLISECS is compared with the file's saved timestamp; the tests pass 86400000,
        // one day (24 * 60 * 60 * 1000 ms).
        return new Intent().putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand()
    {
        // Every manager is given the Audio592652 screen's four resource arrays;
        // SAVE_AFTER_EXPANDING makes the manager answer PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
        // which the tests expect as the first two answers.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio592652_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio592652_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio592652_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio592652_track_types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void writeFile(long timestamp) throws Exception
    {
        try (FileOutputStream out = host.app.openFileOutput("list.json", Context.MODE_PRIVATE))
        {
            // The file is a JSON object holding the save time in milliseconds under "timestamp"
            // and the playlist's JSON under "playlist", which LOAD reads back.
            out.write(new JSONObject().put("timestamp", timestamp)
                    .put("playlist", AudioServiceTest.threeTracks("saved").toJson()).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String status(Intent answer)
    {
        // The reason a load failed travels in the shared STATUS extra, as the enum constant's
        // name.
        return answer.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadOfAFreshFilePublishesItsPlaylist() throws Exception
    {
        // One second old against a one-day maximum, so the file counts as fresh.
        writeFile(System.currentTimeMillis() - 1000);
        List<Intent> answers = send(SCREEN, Audio592652_PlaylistManager.class, "LOAD", load(86400000L));

        assertEquals(SCREEN + "broadcast.PLAYLIST_LOADED", answers.get(0).getAction());
        // A successful LOAD also publishes the playlist statically, here with the id "saved" that
        // writeFile gave it.
        assertEquals("saved", Audio592652_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(PlaylistManagerStatus.FRESH, Audio592652_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeAnswersStale() throws Exception
    {
        // Two days old against a one-day maximum, so the load is refused with STALE.
        writeFile(System.currentTimeMillis() - 2 * 86400000L);
        List<Intent> answers = send(SCREEN, Audio592652_PlaylistManager.class, "LOAD", load(86400000L));

        assertEquals(SCREEN + "broadcast.PLAYLIST_NOT_LOADED", answers.get(0).getAction());
        assertEquals("STALE", status(answers.get(0)));
    }

    @Test
    public void loadOfAMissingOrBrokenFileAnswersNotFoundOrError() throws Exception
    {
        // No list.json has been written in this test yet, so the first LOAD answers NOT_FOUND.
        List<Intent> answers = send(SCREEN, Audio592652_PlaylistManager.class, "LOAD", load(86400000L));

        assertEquals(SCREEN + "broadcast.PLAYLIST_NOT_LOADED", answers.get(0).getAction());
        assertEquals("NOT_FOUND", status(answers.get(0)));

        try (FileOutputStream out = host.app.openFileOutput("list.json", Context.MODE_PRIVATE))
        {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        // The same file name now holds text that is not JSON, which gives ERROR_LOADING rather
        // than NOT_FOUND, and that status is also stored where readStatus finds it.
        answers = send(SCREEN, Audio592652_PlaylistManager.class, "LOAD", load(86400000L));
        assertEquals("ERROR_LOADING", status(answers.get(0)));
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio592652_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandTurnsTheFeedIntoTracksThenSaves() throws Exception
    {
        // The expansion starts from an empty published playlist and ends with four tracks from the
        // screen's arrays, index 3 holding the episode URL from the served feed.
        Audio592652_PlaylistManager.setCurrentPlaylist(new Playlist("Audio592652", "Audio592652/playlist_1", java.util.Collections.<AudioItem>emptyList()));
        List<Intent> answers = send(SCREEN, Audio592652_PlaylistManager.class, "EXPAND", expand());

        assertEquals(SCREEN + "broadcast.PLAYLIST_EXPANDED", answers.get(0).getAction());
        assertEquals(SCREEN + "broadcast.PLAYLIST_SAVED", answers.get(1).getAction());
        Playlist expanded = Audio592652_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.getCount());
        assertEquals("http://localhost:8765/audio/episode-1.wav", expanded.getUri(3));
        // Reading list.json back shows that SAVE_AFTER_EXPANDING wrote the expanded four-track
        // playlist, not the empty one.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(host.app, "list.json");
        assertEquals(4, file.readPlaylist(host.app).getCount());
    }

    @Test
    public void saveWritesThePublishedPlaylist() throws Exception
    {
        // SAVE writes whatever playlist is published at that moment, so it is set first.
        Audio592652_PlaylistManager.setCurrentPlaylist(AudioServiceTest.threeTracks("mine"));
        List<Intent> answers = send(SCREEN, Audio592652_PlaylistManager.class, "SAVE",
                new Intent().putExtra(EXTRA + "FILENAME", "list.json"));

        assertEquals(SCREEN + "broadcast.PLAYLIST_SAVED", answers.get(0).getAction());
        assertEquals(PlaylistManagerStatus.SAVED, Audio592652_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void cancelStopsTheLoad() throws Exception
    {
        writeFile(System.currentTimeMillis());
        // The CANCEL reaches the service through onStartCommand, with start id 1, before any LOAD
        // is sent.
        Audio592652_PlaylistManager manager = host.service(Audio592652_PlaylistManager.class);
        manager.onStartCommand(new Intent(SCREEN + "action.CANCEL", null, host.app, Audio592652_PlaylistManager.class), 0, 1);
        // Although a just-written file exists, the LOAD that follows the cancel answers ERROR with
        // CANCELLED_LOADING instead of PLAYLIST_LOADED.
        List<Intent> answers = send(SCREEN, Audio592652_PlaylistManager.class, "LOAD", load(0));

        assertEquals(SCREEN + "broadcast.ERROR", answers.get(0).getAction());
        assertEquals("CANCELLED_LOADING", status(answers.get(0)));
    }

    /** Each other manager expands, saves, then loads what it saved, under its own prefix. */
    private void expandSaveAndLoad(String screen, Class<? extends Service> manager) throws Exception
    {
        // For example "Audio574712" gives
        // "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager.".
        String prefix = PREFIX + screen + ".PlaylistManager.";
        List<Intent> answers = send(prefix, manager, "EXPAND", expand());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", answers.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", answers.get(1).getAction());

        answers = send(prefix, manager, "LOAD", load(86400000L));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", answers.get(0).getAction());
        // The loaded broadcast carries the playlist's id, which must equal the screen name given
        // to the playlist set before expanding.
        assertEquals(screen, answers.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void audio574712Manager() throws Exception
    {
        // These managers publish through setLoadedPlaylist and getLoadedPlaylist instead of the
        // current-playlist accessors; three tracks go in and four are expected after the load.
        Audio574712_PlaylistManager.setLoadedPlaylist(AudioServiceTest.threeTracks("Audio574712"));
        expandSaveAndLoad("Audio574712", Audio574712_PlaylistManager.class);
        assertEquals(4, Audio574712_PlaylistManager.getLoadedPlaylist().getCount());
    }

    @Test
    public void audio574713Manager() throws Exception
    {
        Audio574713_PlaylistManager.setLoadedPlaylist(AudioServiceTest.threeTracks("Audio574713"));
        expandSaveAndLoad("Audio574713", Audio574713_PlaylistManager.class);
        // For this manager only the presence of a loaded playlist is checked, not its count.
        assertNotNull(Audio574713_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void audio592651Manager() throws Exception
    {
        Audio592651_PlaylistManager.setCurrentPlaylist(AudioServiceTest.threeTracks("Audio592651"));
        expandSaveAndLoad("Audio592651", Audio592651_PlaylistManager.class);
        assertEquals(4, Audio592651_PlaylistManager.getCurrentPlaylist().getCount());
    }
}

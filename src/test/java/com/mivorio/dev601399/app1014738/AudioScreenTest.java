/*
 * Robolectric tests that drive the Audio592652 screen as a user would, against a real HTTP server
 * on localhost:8765 that serves the feed and the stream's statistics page. Each test acts through
 * a view click, a menu item or a screen callback, then calls host.run so the bound AudioService
 * and the background tasks finish before assertions. Host.await polls where work ends later. The
 * list holds four rows, addressed by position: the bundled Chime at 0, the remote Tone file at 1,
 * the live stream at 2 and the feed's Episode 1 at 3.
 */
package com.mivorio.dev601399.app1014738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** The audio screen's jobs, each done from the screen as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
    private Host host;
    private HttpServer contentServer;
    private ActivityController<Audio592652> controller;
    private Audio592652 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception
    {
        Host.playableMedia();
        // The track arrays name the content server on localhost:8765: this test's server plays it.
        contentServer = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        contentServer.start();
        // The server must be up before start, because the screen expands the feed while starting;
        // this feed names a single episode.
        Host.serve(contentServer, "/feed.xml", "application/rss+xml",
                Host.feed("http://localhost:8765/audio/episode-1.wav").getBytes(StandardCharsets.UTF_8));
        // Statistics with 3 current listeners, status 1, a limit of 32, bitrate 64 and the title
        // Song A.
        Host.serve(contentServer, "/7.html", "text/html", "<html><body>3,1,5,32,4,64,Song A</body></html>".getBytes());
        host = new Host();
        // The service is created through host before the screen starts, so the tests can query the
        // same instance the screen uses.
        service = host.service(AudioService.class);
        start();
    }

    @After
    public void tearDown()
    {
        // Stopping frees port 8765 for the next test's server.
        contentServer.stop(0);
    }

    private void start() throws Exception
    {
        controller = Robolectric.buildActivity(Audio592652.class).setup();
        screen = controller.get();
        // setup takes the screen through create, start and resume; host.run then lets the work the
        // start queued complete.
        host.run();
    }

    private void click(int id) throws Exception
    {
        screen.findViewById(id).performClick();
        // Each click is followed by host.run so its effects reach the service and the views before
        // the caller asserts.
        host.run();
    }

    private MenuItem menuItem(int id)
    {
        return new RoboMenuItem(id);
    }

    /** The row's context menu as the screen builds it. */
    private RoboMenu contextMenu(int position)
    {
        RoboMenu menu = new RoboMenu(screen);
        // RoboMenu is a plain Menu, so a proxy presents it as a ContextMenu: setHeader calls
        // return the proxy for chaining, and every other call goes to the RoboMenu.
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args));
        screen.onBuildContextMenu(contextMenu, position);
        return menu;
    }

    private void selectContextItem(int group, int position) throws Exception
    {
        // The item id carries the row; in these tests group 6 asks for track info and group 4
        // shares.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTheTracksWithTheFeedExpanded()
    {
        // Three fixed rows plus the one episode the feed names.
        assertEquals(4, screen.recyclerView.getAdapter().getItemCount());
        // Measuring and laying out at 720 by 1000 makes RecyclerView create child views for all
        // four rows, so child 3 exists.
        screen.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        screen.recyclerView.layout(0, 0, 720, 1000);
        assertEquals("Episode 1", text(screen.recyclerView.getChildAt(3), R.id.row_title));
        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void tappingARowPlaysIt() throws Exception
    {
        screen.onTrackSelected(1);
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // TimeFormatter truncates to whole seconds, so 0:01 means a duration between 1000 and 1999
        // ms.
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void aPlaybackErrorShowsInTheTitle() throws Exception
    {
        // Registers an IOException for the stream's data source, so playing row 2 fails with that
        // message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"), new IOException("Stream is offline"));
        screen.onTrackSelected(2);
        host.run();
        assertTrue(service.isStopped());
        assertEquals("Stream is offline", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void theControlsPlayPauseSkipAndSeek() throws Exception
    {
        click(R.id.play);
        assertEquals("Chime", service.getNowPlayingText());
        click(R.id.next);
        assertEquals("Tone", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Chime", service.getNowPlayingText());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The change is reported as coming from the user, as a drag on the bar would be.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        Host.idle();
        assertTrue(service.getCurrentPosition() >= 600);
        // 600 ms formats as 0:00, since 600 / 1000 is 0 whole seconds.
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // The elapsed time blinks while paused: its visibility is recorded here and must differ
        // 500 ms later.
        int before = time.getVisibility();
        Host.idleFor(500);
        assertTrue(time.getVisibility() != before);
        click(R.id.play);
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatComeFromTheIndicatorsAndTheMenuAndAreKept() throws Exception
    {
        click(R.id.indicator_repeat);
        // Repeat steps on each tap: the first tap repeats the current song, the second repeats all
        // tracks.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        // A fresh screen after destroy shows that the modes outlive the screen; its menu's checked
        // items must match the last choices.
        controller.pause().stop().destroy();
        start();
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    private View infoDialog() throws Exception
    {
        // The wait covers both the info task finishing and clearing screen.infoTask and the dialog
        // showing; the scroll view holds the info fields.
        Host.await(() -> screen.infoTask == null && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfABundledTrack() throws Exception
    {
        selectContextItem(6, 0);
        View info = infoDialog();
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A short chime bundled with the app.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileIsKeptAcrossRecreation() throws Exception
    {
        // Metadata is keyed by data source, so the url and the empty header map must match what
        // the screen's task hands the retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8765/audio/tone.wav",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        selectContextItem(6, 1);
        View info = infoDialog();
        assertEquals("The Tones", text(info, R.id.artist_text));
        // The track has no album, so its heading is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());

        controller.recreate();
        screen = controller.get();
        Host.idle();
        assertEquals("The Tones", text(infoDialog(), R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsListenersAndSong() throws Exception
    {
        selectContextItem(6, 2);
        View info = infoDialog();
        assertTrue(text(info, R.id.title_text).endsWith("Song A"));
        // The format receives the 3 current listeners and the limit of 32 from the served page.
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 32)));
    }

    @Test
    public void anUnreadableStatisticsPageIsNotFetchedAgain() throws Exception
    {
        contentServer.removeContext("/7.html");
        // A body without seven comma-separated values makes ShoutcastMetadata.parse return null,
        // so the task reports PAGE_UNREADABLE and the screen shows a toast and remembers the
        // stream url.
        Host.serve(contentServer, "/7.html", "text/html", "<html><body>busy</body></html>".getBytes());
        selectContextItem(6, 2);
        Host.await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("http://localhost:8765/stream", screen.lastBadStatsUri);

        selectContextItem(6, 2);
        // The second request does not wait on the page: the dialog opens with the stream's own
        // title.
        assertEquals("Live radio", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void shareFromARowAndFromTheMenu() throws Exception
    {
        selectContextItem(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Chime", share.getStringExtra(Intent.EXTRA_TEXT));

        selectContextItem(4, 3);
        // The share text for a feed episode adds the show and the episode's url.
        assertEquals("Listening to Episode 1 (Show) http://localhost:8765/audio/episode-1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(menuItem(R.id.share));
        assertEquals("Listening to Mivorio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileItsItemAnimates() throws Exception
    {
        // refreshItem is private, so reflection reads the menu item the screen created.
        Field field = Audio592652.class.getDeclaredField("refreshItem");
        field.setAccessible(true);
        MenuItem refresh = (MenuItem) field.get(screen);
        contentServer.removeContext("/feed.xml");
        // The new feed names two episodes, so after the refresh the list holds 3 + 2 = 5 rows.
        Host.serve(contentServer, "/feed.xml", "application/rss+xml", Host.feed("http://localhost:8765/audio/a.wav",
                "http://localhost:8765/audio/b.wav").getBytes(StandardCharsets.UTF_8));

        screen.onOptionsItemSelected(refresh);
        // The item's action view stays expanded while the refresh runs and collapses once host.run
        // lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        // The manager's last status is SAVED, so the refreshed playlist was saved as well as
        // expanded.
        assertEquals(PlaylistManagerStatus.SAVED, Audio592652_PlaylistManager.readStatus(screen));
    }

    @Test
    public void theScreenBindsTheCacheAndSyncsItWithTheFilesOnDisk() throws Exception
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = "http://localhost:8765/audio/tone.wav";
        // The cache claims a complete copy at a path where no file exists.
        AudioCacheService.getCache("audio_cache.dat").setPath(url, "/nowhere/tone.wav");
        cache.setComplete(url, true);

        // Stopping and starting the screen again has it bind the cache, which is expected to find
        // the file missing and clear complete.
        controller.pause().stop().start();
        host.run();
        Host.await(() -> !cache.getCacheItem(url).complete);
    }

    @Test
    public void goToCurrentTrackAndStop() throws Exception
    {
        screen.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        // Nothing has played yet, so there is no current track and only a toast appears.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        click(R.id.play);
        screen.onOptionsItemSelected(menuItem(R.id.stop));
        host.run();
        assertTrue(service.isStopped());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void soundEntriesAreOffButTheRingtoneServiceSetsASound() throws Exception
    {
        RoboMenu menu = contextMenu(0);
        // Row 0 offers two entries, one with id 0, and none in groups 1 to 3, the sound entries.
        assertEquals(2, menu.size());
        assertNotNull(menu.findItem(0));
        for (int i = 0; i < menu.size(); i++)
            assertFalse(menu.getItem(i).getGroupId() >= 1 && menu.getItem(i).getGroupId() <= 3);

        // The service is run directly: the alarm sound becomes a copy of the bundled chime.wav,
        // taken from the Audio592652 asset folder.
        host.deliver(new Intent(screen, SetRingtoneService.class)
                .putExtra("com.mivorio.dev601399.app1014738.SetRingtoneService.AUDIO_ITEM", new AudioItem("chime.wav", "Chime", "", AudioItem.Type.ASSET))
                .putExtra("com.mivorio.dev601399.app1014738.SetRingtoneService.AUDIO_FOLDER", "Audio592652")
                .putExtra("com.mivorio.dev601399.app1014738.SetRingtoneService.RINGTONE_TYPE", android.media.RingtoneManager.TYPE_ALARM));
        assertTrue(android.media.RingtoneManager.getActualDefaultRingtoneUri(screen, android.media.RingtoneManager.TYPE_ALARM)
                .getPath().endsWith("chime.wav"));
    }
}

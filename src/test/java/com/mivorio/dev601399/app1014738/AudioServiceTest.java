/*
 * Drives AudioService under Robolectric by passing its start intents straight to onStartCommand
 * and then running the main looper. After each step it checks the service's state getters, the
 * playlist's index and the local broadcasts the service sends. Each test gets a fresh Host, whose
 * shadow MediaPlayer treats every source as a one-second clip prepared at once, and a three-track
 * playlist made of an asset, a remote file and a stream. Time is simulated: idleFor moves the
 * looper's clock forward, so idling for 1100 ms carries a one-second track past its end.
 */
package com.mivorio.dev601399.app1014738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private Host host;
    private AudioService service;
    private Playlist playlist;

    /**
     * The tests assert on indices, so the order is fixed: index 0 is the asset, 1 the remote file
     * and 2 the stream. The id is the only thing that changes, which lets a test tell two
     * playlists apart.
     */
    static Playlist threeTracks(String id)
    {
        return new Playlist(id, "Audio592652/playlist_1", Arrays.asList(
                new AudioItem("chime.wav", "Chime", "", AudioItem.Type.ASSET),
                new AudioItem("http://localhost:8765/audio/tone.wav", "Tone", "", AudioItem.Type.REMOTE),
                new AudioItem("http://localhost:8765/stream", "Radio", "", AudioItem.Type.STREAM)));
    }

    @Before
    public void setUp()
    {
        // Must run before the service is created, so that its player sees the one-second media
        // info.
        Host.playableMedia();
        host = new Host();
        service = host.service(AudioService.class);
        playlist = threeTracks("playlist");
        service.setPlaylist(playlist);
    }

    /**
     * Idles the main looper after each command, so the state changes and broadcasts the service
     * posted have happened before a test asserts. A track index of -1 is passed when the action
     * names no track.
     */
    private void send(String action, int trackIndex)
    {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
        Host.idle();
    }

    @Test
    public void playsTheTrackAndReportsEachChange()
    {
        // The recorder is registered before the play command, so the list keeps the broadcasts in
        // the order they were sent: now-playing text, then Preparing, then Playing.
        List<Intent> broadcasts = Host.record(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        send(service.getPlayAction(), 0);

        assertTrue(service.isPlaying());
        assertEquals("chime.wav", service.getCurrentItem().uri);
        // 1000 ms is the duration that Host.playableMedia gives every source.
        assertEquals(1000, service.getDuration());
        assertEquals("Chime", broadcasts.get(0).getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertEquals("Preparing", broadcasts.get(1).getStringExtra(AudioService.EXTRA_STATE));
        assertEquals("Playing", broadcasts.get(2).getStringExtra(AudioService.EXTRA_STATE));
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack()
    {
        send(service.getPlayAction(), 1);
        // Advancing the looper by 400 ms moves the shadow player's position past zero, so the
        // later comparison tells a resume apart from a restart at 0.
        Host.idleFor(400);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();

        // Sending the current index, not another one, is what makes this play a resume.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(position > 0 && service.getCurrentPosition() >= position);
    }

    @Test
    public void stopEndsPlayback()
    {
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylistAndWrap()
    {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("Tone", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        // Two steps back from index 1: first to 0, then a wrap to the last index, 2, which is the
        // stream item.
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesWhatPlays()
    {
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // 1100 ms is longer than the one-second duration, so the track's completion is handled;
        // with OFF on the last track, playback ends in the stopped state.
        Host.idleFor(1100);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        Host.idleFor(1100);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting from the last index, ALL_TRACKS wraps to index 0 at the track's end.
        send(service.getPlayAction(), 2);
        Host.idleFor(1100);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void playIntentNamingAnotherPlaylistLoadsItThroughItsManagerThenPlays() throws Exception
    {
        // The other playlist exists only in a saved file, so the service can only reach it by
        // sending the load PendingIntent it is given.
        new Playlist.PlaylistFile(threeTracks("downloaded")).save(host.app, "saved.json");
        Intent load = Audio592652_PlaylistManager.createLoadIntent(host.app, "saved.json");
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "downloaded")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, 0));

        // deliver hands the play intent to the service; run then carries the chain on, delivering
        // each intent that gets started until none is left.
        host.deliver(play);
        host.run();

        assertEquals("downloaded", service.getPlaylist().id);
        assertEquals("Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}

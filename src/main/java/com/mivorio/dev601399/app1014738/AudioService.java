/*
 * Runs playback as a service: start commands carry the transport actions, a bound client reaches
 * the service through ServiceBinder to read state and seek, and every state, track, text, position
 * and error change goes out as a local broadcast. A play request naming a playlist the service
 * does not hold is parked and its load intent fired; the static onPlaylistLoaded call later hands
 * the playlist over and plays the parked track. Each track gets a fresh MediaPlayer prepared
 * asynchronously; onPrepared starts it and onCompletion asks the playlist for the next track.
 */
package com.mivorio.dev601399.app1014738;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given with a MediaPlayer: bundled tracks from the app's
 * assets (the playlist's folder, then the uri), others by their url. Clients bind it to reach its
 * state and start it with the play, pause, stop, next and previous actions; every change goes out
 * as a local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private static final String TAG = "AudioService";

    /**
     * Broadcast by name in EXTRA_STATE and mirrored into the playlist's playerState.
     */
    public enum State
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.dev601399.app1014738.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * Every broadcast gets the default category, so a receiver's filter must list that category to
     * match.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * ACTION_PLAY reads it, with -1 when absent, and TRACK_CHANGED carries the new current index
     * in it.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, told by the playlist managers' static hooks. */
    private static AudioService instance;

    /** Where playback resumes when a resume is pending, in milliseconds. */
    public int resumePosition;
    /**
     * onPrepared seeks to resumePosition once and clears this, so only the next prepared track
     * resumes.
     */
    private boolean resumePending;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;
    /**
     * Main-looper handler: onPlaylistLoaded can be called from any thread, and posting here makes
     * it touch the fields on the main thread, where onStartCommand runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** An auto-play waiting for its playlist to be loaded: the playlist id and the track. */
    private String pendingPlaylistId;
    /**
     * -1 means the current track, or the first, is played once the playlist arrives.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static hooks reach this service; onDestroy clears it only if it still points
        // here.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A command with no intent or no known action changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A different id, or any id when no playlist is held, starts a load; e.g. holding a,
            // asked for b at index 3, b is requested and track 3 plays when it arrives. With no
            // id, or the held id, the index plays from the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                requestPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            skip(playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL));
        else if (ACTION_PREVIOUS.equals(action))
            skip(playlist != null && playlist.movePrevious());
        // Not sticky: after being killed the service is not restarted until a new command comes.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // Cleared only if no newer service has taken the reference.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /** Has the playlist's manager load the playlist, to play the track once it reports it. */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent)
    {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Without a load intent the request still waits and is served only if a loaded report for
        // this id arrives anyway.
        if (loadIntent != null)
        {
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                Log.w(TAG, "The playlist load intent was cancelled", e);
                // Clearing the id makes any later loaded report for it be ignored.
                pendingPlaylistId = null;
            }
        }
    }

    /** Called by a playlist manager when it has loaded a playlist. */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        if (service != null && loaded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A newer request for another id replaces pendingPlaylistId, so an older load
                    // reported late is dropped.
                    if (loaded.id.equals(service.pendingPlaylistId))
                    {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // A pending index of -1 plays the current or first track.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the playlist it has expanded. The screen that asked for the
     * expansion hands the new playlist over itself, so the service keeps what it plays.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
    }

    // Playback

    /**
     * Plays the track at the index; a negative index plays the current track, or the first. The
     * paused current track resumes where it was.
     */
    void play(int index)
    {
        // With no playlist or an empty one, nothing plays and the state is unchanged.
        if (playlist == null || playlist.getCount() == 0)
            return;
        // e.g. a current index of -1, nothing chosen yet, becomes 0.
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        // Only a paused player on the same index resumes in place; any other index, or a stopped
        // or preparing state, starts the track again on a fresh player.
        if (state == State.Paused && index == playlist.getCurrentIndex() && player != null)
        {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(playlist.getItem(index));
    }

    private void skip(boolean moved)
    {
        if (moved)
            startTrack(playlist.getCurrentItem());
    }

    private void startTrack(AudioItem item)
    {
        // Releasing first keeps one player at a time, and the old player's callbacks stop
        // arriving.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        // Listeners are set before the data source and preparation, so no callback is missed.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // e.g. folder jazz and uri one.mp3 open jazz/one.mp3; a null or empty folder opens
                // the uri as is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path))
                {
                    // Offset and length matter because the asset can sit inside a larger file; the
                    // descriptor is closed once setDataSource returns.
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else
                player.setDataSource(item.uri);
        }
        catch (IOException | RuntimeException e)
        {
            // The RuntimeException branch also catches illegal-argument and illegal-state errors
            // from setDataSource; the broadcast message falls back to the uri when the exception
            // has none.
            Log.w(TAG, "Unable to play " + item.uri, e);
            releasePlayer();
            setState(State.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        // Text, track change and Preparing are broadcast before prepareAsync, whose outcome
        // arrives in onPrepared or onError.
        setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setState(State.Preparing);
        player.prepareAsync();
    }

    void pause()
    {
        if (state == State.Playing)
        {
            // Only a playing track pauses; while Preparing this does nothing and the track still
            // starts when prepared.
            player.pause();
            setState(State.Paused);
        }
    }

    void stop()
    {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf ends the started state; the service keeps running while a client is still
        // bound.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (resumePending)
        {
            // The seek comes before start, so playback begins at the saved position.
            mp.seekTo(resumePosition);
            resumePending = false;
        }
        mp.start();
        setState(State.Playing);
    }

    /** At a track's end the playlist's repeat mode and play order choose what comes next. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED))
            startTrack(playlist.getCurrentItem());
        else
        {
            // false from moveNext ends playback: the player is freed and the state becomes
            // Stopped.
            releasePlayer();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.error_could_not_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance the playlist.
        return true;
    }

    public void seekTo(int position)
    {
        // While Preparing or Stopped the seek is dropped and nothing is broadcast.
        if (isPrepared())
        {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    // State

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // The player type is always 0 here.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastError(String message)
    {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        // Only replaces the reference; a track already playing keeps playing until the next track
        // starts.
        this.playlist = playlist;
    }

    public void setResumePending(boolean resumePending)
    {
        this.resumePending = resumePending;
    }

    public State getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared()
    {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming()
    {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /** The track's length in milliseconds, or -1 when no track is loaded. */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** The position in the track in milliseconds, or -1 when no track is loaded. */
    public int getCurrentPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist the repeat and shuffle getters report OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // With no playlist the mode is dropped; a playlist set later brings its own.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        // These getters return the same action strings onStartCommand handles.
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }
}

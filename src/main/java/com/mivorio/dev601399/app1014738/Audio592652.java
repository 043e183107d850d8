/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and a per-track context menu, and drives playback through AudioService and
 * cached downloads through AudioCacheService. onCreate builds the playlist from resource arrays or
 * asks Audio592652_PlaylistManager to load or expand it; onStart binds both services and registers
 * local broadcast receivers, and onStop saves, unbinds and unregisters in reverse. The two
 * ServiceConnections and the receivers share the playlist, audioService and cacheService fields,
 * matching this screen's playlist with the one the service plays and refreshing the controls from
 * the service's state. Shuffle and repeat modes are kept in SharedPreferences, and the track-info
 * dialog fields survive recreation through the saved instance state.
 */
package com.mivorio.dev601399.app1014738;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both playlist adapter callbacks, so
 * row taps and row context menus come back into this activity through onTrackSelected and
 * onBuildContextMenu.
 */
public class Audio592652 extends MivorioActivity
        implements

        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener
{

    /**
     * Last text written to the track title view. Several branches compare it with the no_track
     * string to decide whether an incoming now-playing text may replace or clear the title, and it
     * is saved under "StatusText".
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheConnection cacheHandle;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background pass that reconciles cache states with the playlist; a new one starts on each
     * cache service connection and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Holds the return value of bindService for the cache service, so it is true from the bind
     * request on, not only once connected.
     */
    private boolean cacheBound;
    /**
     * Set when a bind to AudioService is requested and cleared only in onStop; it keeps onStart
     * from binding a second time while the first connection is still on its way.
     */
    private boolean bindingPending;
    private AudioService audioService;
    private AudioCacheService cacheService;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    /**
     * Set true while the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;

    private ImageButton pauseButton;
    private ImageButton playButton;

    private Toast toast = null;

    /**
     * Tint for play, pause, prev, next, title and time views and for an active shuffle or repeat
     * indicator; applyThemeColors replaces this initial value when a color is given or the toolbar
     * theme resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors starts it equal to
     * primaryColor and then takes the toolbar theme's secondary color when one resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * Uri of the last live stream whose statistics page failed with code -3 or -1. It is written
     * from a task callback, hence volatile, and is saved under the key "LastBad7Html" so the skip
     * survives recreation.
     */
    volatile String lastBadStatsUri;
    /**
     * True while the track-info dialog is meant to be up; onPrepareDialog only fills the dialog
     * when it is set, and both the OK button and cancel clear it.
     */
    boolean showingInfo;
    /**
     * When set, the first track is played once the service connects or the list is refreshed;
     * onCreate starts it false and each consumer clears it.
     */
    private boolean reloadPending;
    /**
     * Decides whether the refresh menu item is kept; set for playlists that are expanded through
     * the playlist manager.
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable reports that the resource track arrays need expanding; then
     * onStop saves the playlist and onRestart checks the manager's status.
     */
    private boolean playlistExpandable;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.resolveId and it is passed to
     * AppInfo.getAppName for share text.
     */
    int themeColor = -1;

    /**
     * Vertical scroll offset of the track-info dialog, saved only while the dialog shows and
     * restored by a posted scroll after the description is set.
     */
    int infoScrollY;

    /**
     * The info fields are the track-info dialog's text. fillTrackInfo or the TrackInfoTask
     * listener fills them before showDialog, onPrepareDialog copies them into infoView, and each
     * is saved under a "TrackInfo" key.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Root view of the track-info dialog, inflated anew in onCreateDialog; onPrepareDialog does
     * nothing to the dialog while it is null.
     */
    private View infoView;
    /**
     * Records a refresh animation that was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean progressWhenReady;

    // Pending sound request and the track it applies to.
    private int requestCode = -1;
    /**
     * Together with requestCode, reset to -1 whenever the request ends: dialog dismissed or
     * cancelled, permission result delivered, or write-settings access still missing.
     */
    private int itemIndex = -1;

    /**
     * With the values set here, the ringtone, notification and alarm entries stay out of the
     * context menu and their handlers ignore the selection, while sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Replaced in onStart by the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Visibility the blinker will apply on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; task callbacks use it to reach the dialog methods there.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none.
     * onServiceConnected or refreshList plays it once and resets it to -1, and it takes precedence
     * over reloadPending.
     */
    private int autoPlayTrack = -1;


    /**
     * Delegates to the shared resolver, passing "material" as the key it checks.
     */
    @Override
    protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}
	
	/**
	 * Static, so every instance of this activity shares one resolver.
	 */
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private static boolean enabled = true;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    /**
     * The class names come from the string array resource, so changing the parent list needs no
     * code change.
     */
    @Override
    public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * Builds the event name by lower-casing "Audio" and appending "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio592652_activity_title);
	}

    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it matches the screen's playlist with the service's,
     * consumes any pending auto-play or reload, and redraws the controls.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected( ComponentName componentName, IBinder iBinder )
        {
            // The service comes out of the binder's serviceRef; the steps below check audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

            serviceBound = true;
            // The controls are redrawn before the playlist swap below, so a paused state can start
            // the blinker right away.
            refreshPlaybackUi();

            // A paused track of this playlist makes the current time blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.State state = audioService.getState();
                if ( state == AudioService.State.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Three cases: the service holds the same non-empty playlist, so this screen adopts
            // the service's instance and its current index; the service has none or an empty one,
            // so it takes this screen's; or it holds a different playlist, which is left playing
            // untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // From here on the activity and the service share one Playlist object, so
                        // index moves made by either side are seen by both.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePending( false );

                        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }

                }
                else
                {
                    // The resume position and flag are reset so the handed-over playlist starts
                    // from its beginning instead of an old saved offset.
                    audioService.setPlaylist( playlist );
                    audioService.resumePosition = 0;
                    audioService.setResumePending( false );
                }
                // An explicit track from the launching intent wins over a pending reload; either
                // way both markers are cleared so the play happens once.
                if (autoPlayTrack >= 0 )
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending)
                {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }

            // Indicators are redrawn from stored preferences, which may differ from the service
            // playlist just adopted.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected( ComponentName componentName )
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy, so
            // later code may still reach the old instance.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once connected it selects the shared cache file, merges
     * this activity's own cache file into it and starts a CacheSyncTask to reconcile entries with
     * the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected( ComponentName componentName, IBinder iBinder )
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // The current file is set before the merge, so "Audio592652_cache.dat" is merged into
            // "audio_cache.dat" rather than into whatever file was current before.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio592652_cache.dat");

            // Each connection starts a fresh task; onStop cancels the one in flight.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName componentName )
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Blinks the current-time label while paused: each tick shows or hides it and flips
     * blinkVisible. stopTitleBlink stops the blinker and forces the label visible so it is not
     * left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
            // The null check matters because the label is looked up lazily and may not be found
            // yet.
            currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);

            blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label once a second while the service plays. It reposts itself
     * only while isPlaying is true, so a pause or stop ends the chain; refreshPlaybackUi restarts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                // -1 means the service has no position; then the label reads 0:00.
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1)
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
                else
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }
                // Posted on the seek bar, so the updates run on the UI thread that owns the bar.
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context,
                Intent intent )
        {
            String action = intent.getAction();

            if ("com.mivorio.dev601399.app1014738.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev601399.app1014738.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED replace the screen's playlist
     * with the manager's current one, NOT_LOADED falls back to expanding from resources, and an
     * ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean resumePlay;

            if ("com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it asks whether the service
                // plays nothing or the old playlist; only then is the service moved to the new
                // one.
                resumePlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap and copied onto the loaded playlist, so the
                // user's stored modes win over any saved with the file.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio592652_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The service is synced first and the list rebuilt after, so refreshList sees
                    // the service state that auto-play checks depend on.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the LOADED branch saves here; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    // This hands the playlist to the service a second time when the service was
                    // idle or on the old playlist; syncServicePlaylist may have returned early
                    // without doing so.
                    if (resumePlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }

            }
            else if ("com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or stale saved playlist is rebuilt from the resource arrays through
                // the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                resumePlay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loaded = Audio592652_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resumePlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stops the spinner even when the manager had no playlist, so a failed expand does
                // not leave it running.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name; a name that is not a PlaylistManagerStatus
                // constant makes valueOf throw IllegalArgumentException.
                String statusString = intent.getStringExtra("com.mivorio.dev601399.app1014738.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    final PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service plays this screen's playlist;
     * state changes redraw buttons, seek bar and title, and position, now-playing text and error
     * messages update their views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored so this screen keeps showing "no
            // track" for it.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev601399.app1014738.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.STATE");
                intent.getIntExtra("com.mivorio.dev601399.app1014738.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw NullPointerException and an unknown
                // name IllegalArgumentException.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the pause button and a zeroed position while the new title
                    // comes from the service.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // onStop drops the cached seek bar, so a Stopped broadcast after a restart
                    // looks it up again.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                        break;
                    // Playing needs the full refresh because only refreshPlaybackUi sets the seek
                    // bar's maximum and starts progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // The play button returns and the current time starts blinking until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing row's state marker
                // follows the service; recyclerView is assumed set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev601399.app1014738.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The SEEK_POSITION extra defaults to 0 when absent, which moves the bar to
                    // the start.
                    int pos = intent.getIntExtra("com.mivorio.dev601399.app1014738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev601399.app1014738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. While stopped, a non-empty text is
                // blanked unless the title currently shows no_track; for example, title "Song A"
                // and stopped state gives "".
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev601399.app1014738.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev601399.app1014738.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.ERROR_MESSAGE");

                // An error message replaces the title; a missing message leaves the title as it
                // was.
                if (message != null)
                    setTrackTitleText(message);
            }
        }
    }

    /**
     * True only for a non-null url that differs from lastBadStatsUri.
     */
    private boolean isDifferentFromLast(String url)
    {
        return url != null && ! url.equals(lastBadStatsUri);
    }

    // Track whose info is being fetched, and the task fetching it.
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask infoTask;

    /**
     * Second stage of setting a track as a sound: it stores the request (1 ringtone, 2
     * notification, 3 alarm) and item, then either asks for WRITE_EXTERNAL_STORAGE or, when
     * already granted, calls setAsSound straight away. A denied request resumes in
     * onRequestPermissionsResult under the same code.
     */
    private void handleSetPermission(int requestCode, int itemIndex)
    {
        this.requestCode = requestCode;
        this.itemIndex = itemIndex;
        // The permission is asked for even on releases where it is granted at install;
        // checkSelfPermission then reports it granted and the else branch runs.
        if (ContextCompat.checkSelfPermission(Audio592652.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission
                            .WRITE_EXTERNAL_STORAGE))
            {
                // When the system says a rationale should be shown, the request is only made after
                // the user confirms this dialog.
                showConfirmDialog(getString(R.string
                        .file_save_permission_request), new DialogInterface
                        .OnClickListener()
                {

                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read rather than the parameter because this click
                                // may come long after the method returned; the result arrives
                                // under the same code 1, 2 or 3.
                                ActivityCompat.requestPermissions(
                                        Audio592652.this,
                                        new String[]{Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE},
                                        Audio592652.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending request so a later
                                // result cannot act on a stale item.
                                Audio592652.this.requestCode = -1;
                                Audio592652.this.itemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio592652.this.requestCode = -1;
                        Audio592652.this.itemIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // With permission held, the code picks the sound type; for example, code 2 with item 5
            // calls setAsSound(5, TYPE_NOTIFICATION). Other codes do nothing.
            switch (requestCode)
            {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending request is cleared after the direct call, since no permission result
            // will come.
            this.requestCode = -1;
            this.itemIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this app. The answer arrives in
     * onActivityResult under REQUEST_WRITE_SETTINGS, which then resumes the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        this.requestCode = requestCode;
        this.itemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri limits the settings screen to this app's own
                        // write-settings switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev601399.app1014738"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio592652.this.requestCode = -1;
                        Audio592652.this.itemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio592652.this.requestCode = -1;
                Audio592652.this.itemIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back or outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sends the playlist manager a LOAD request for PLAYLIST_FILENAME with a maximum age in
     * milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs)
    {
        Intent intent = new Intent(
                "com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.action.LOAD",
                null, this,
                Audio592652_PlaylistManager.class);

        // The same file name is used for SAVE and EXPAND, so a load reads what those wrote.
        intent.putExtra("com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(
                "com.mivorio.dev601399.app1014738.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Fills the info fields for a track, using stream statistics when a non-empty
     * ShoutcastMetadata is given.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata result)
    {
        String shoutcast;
        // empty() is compared by identity, so only that exact instance counts as no statistics.
        if (result != null && result != ShoutcastMetadata.empty())
        {
            String eol = System.getProperty("line.separator");
            // A song title is appended after a blank line; for example, item title "Radio One" and
            // song "Blue" give "Radio One", two line separators, then "Blue". An empty song title
            // leaves the item title alone.
            infoTitle = result.getSongTitle().length() > 0
                    ? item.title + eol + eol + result.getSongTitle() : item.title;
            StringBuilder sb = new StringBuilder();
            // Five lines follow: online or offline by nonzero status, current of max listeners,
            // peak, listener limit and bitrate, joined by separators with none after the last.
            sb.append(getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.maxListeners)).append(eol);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(eol);
            sb.append(getString(R.string.metadata_max_listeners, result.listenerLimit)).append(eol);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            shoutcast = sb.toString();
        }
        else
        {
            infoTitle = item.title;
            shoutcast = "";
        }

        // An empty string here makes onPrepareDialog hide the statistics section.
        infoShoutcast = shoutcast;

        // No album info, artist info or year in direct stream tracks.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The description comes from the playlist item, not from the fetched metadata.
        infoDescription = item.description;
    }

    /**
     * Completion path for stream statistics. The task references are cleared at once, and the
     * dialog swap is posted to handler so it runs on the activity's looper thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata result)
    {
        // Clearing infoTask first keeps a later cancel of the progress dialog from cancelling a
        // finished task.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // The progress dialog is removed before the info dialog is shown so only one is on
            // screen.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog( DIALOG_GETTING_INFO );

                    fillTrackInfo(item, result);

                    infoScrollY = 0;

                    showingInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's playing track position
     * and player state when the service's playlist no longer matches this screen's but is the same
     * playlist. Callers assign the playlist field to newPlaylist first, so the matches check
     * compares the service copy with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // With no service playlist, the new one is handed over as is, with no index or state
            // carried.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.syncState is static and runs before matches, which the comparison may
                // depend on.
                Playlist.syncState();
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing a different playlist keeps it; the new playlist is not
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Carry the playing track's position over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it still points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist by
                    // item, then by uri; for example, a track reordered from slot 3 to slot 5
                    // yields 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // A null current item means nothing is playing, so index becomes -1
                            // and the new playlist keeps its own index.
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOf(current.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index not found in the new playlist (-1) is not applied.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied even when the playlists matched, so the new copy
                // reports playing or paused like the old.
                newPlaylist.playerState = audioService.getState();
            }
            // resumePosition is reset so the service does not resume the new playlist at a stale
            // offset.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Used from CacheSyncTask's background thread. False when the cache service is gone or the
     * name is null or empty; otherwise the path from getFilePath is checked on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Style and appearance

    private void setTrackTitleText(String title)
    {
        statusText = title;  // Remembered for comparison with the "no track" text
         // The view is looked up lazily because onStop and playTrackAt clear titleView to force a
         // fresh lookup.
         if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The current-time and total-time setters follow the same lazy lookup, so they are safe to
     * call before the control views exist or after a restart.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Tints the control views. A color of -1 means take the primary color from the toolbar theme;
     * if that theme attribute resolves to 0, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int primaryColor)
    {
        // onCreate passes -1; onToolbarSwatchReady passes the swatch's foreground color, which may
        // itself be -1.
        if (primaryColor == -1)
        {
            // Without an explicit color, take the primary color from the
            // toolbar theme, if one is set.

            int resId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);

            if (resId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(
                        (ThemeUtils.createThemedContext(this, resId)));
                this.primaryColor = primaryColor;
            }
        }
        else
            this.primaryColor = primaryColor;

        // Secondary starts equal to primary so the indicators get a defined tint even when no
        // toolbar theme resolves below.
        this.secondaryColor = this.primaryColor;

        // The theme is resolved again because the first lookup only happens when no color was
        // passed in.
        int resId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (resId != 0)
        {
            int otherColor = ThemeUtils.getSecondaryColor((ThemeUtils.createThemedContext(this, resId)),
                    this.primaryColor);

            this.secondaryColor = otherColor;
        }

        // Each view is found afresh and skipped when absent, so this runs before or after the
        // control stub is inflated.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        // Indicators get the secondary color here; updateShuffleIndicator and
        // updateRepeatIndicator later set primary when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    /**
     * Shared by the LOAD, SAVE and EXPAND requests and by createLoadIntent, so all of them refer
     * to one stored playlist.
     */
    static final String PLAYLIST_FILENAME = "Audio592652_playlist.json";

    // Shows the pause button while this playlist is playing, the play button otherwise.
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A playing service that is busy with another playlist still shows the play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * One Toast is reused, so quick presses replace the text instead of queuing several toasts.
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
       if (text != null && text.length() > 0)
        {
           if (toast == null)
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

           if (toast != null)
           {
               toast.setText(text);
               toast.show();
           }
        }
    }

    /**
     * Dialog ids for showDialog: 3 is the progress dialog while info is fetched, and
     * DIALOG_TRACK_INFO (2) is the result dialog.
     */
    private static final int DIALOG_GETTING_INFO = 3;


    /* Handle a click on a single row in the playlist. */
    @Override
    public void onTrackSelected(int position )
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0)
            return;

        // Same path as the play context item, so a tap and a context-menu play behave alike.
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /* Playlist item context menu handling. */
    @Override
    public void onBuildContextMenu(ContextMenu menu, int position)
    {
        // Each menu item carries the action in its group id and the row position in its item id;
        // onContextItemSelected reads both back. Invalid positions get no menu items.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            // The ringtone entry also needs a phone radio; notification and alarm need only their
            // flag.
            if (ringtoneEnabled && isTelephonyAvailable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled )
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Selects position in the playlist and tells the service to play it. The index moves even when
     * no adapter item or service is available, so the list cursor follows the tap regardless.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Play is started only when the adapter has an item there and the service is known.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);

            // The service class comes from the bound instance, so the intent reaches the same
            // service class that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev601399.app1014738.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next setTrackTitleText looks the title view up again.
            titleView = null;

            // When not bound, the same play intent is used to bind and the method returns;
            // onServiceConnected then redraws the controls.
            if (!serviceBound)
            {
                bindingPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Dispatches context menu choices by group id: 1 to 3 set a sound, 4 shares, 6 shows info, 11
     * to 13 download or cancel, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes a
     * cached file. The item id holds the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 means the item does not belong to a row and goes to the superclass.
        int position = item.getItemId();

        if ( position == -1 )
            return super.onContextItemSelected(item);
        else
        {
            // Groups 11 to 19 return true even when their guard fails, consuming the selection
            // without effect.
            final int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1:
                {
                    // The sound groups check write-settings access first; handleSetPermission then
                    // checks storage permission, so both are in place before setAsSound.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            handleSetPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    // Returns true even when the entry is disabled, so the selection is consumed
                    // either way.
                    return true;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            handleSetPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            handleSetPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }

                // Shares the chosen track's formatted title as plain text through the system
                // chooser path; a missing playlist or item shows an error toast instead.
                case 4:
                {
                    Intent intent = null;

                    if ( shareEnabled )
                    {
                        if ( playlist != null )
                        {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null)
                            {
                                // formatTrackTitle wraps the title in the listening_to string; the
                                // app name fallback applies only if that result is empty.
                                String title = formatTrackTitle( trackItem );
                                if (title.length() == 0)
                                    title = getString( R.string.listening_to, AppInfo.getAppName( this, themeColor ) );

                                intent = new Intent( android.content.Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( android.content.Intent.EXTRA_TEXT, title );
                            }
                            else
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( intent != null )
                        {
                            startActivity( intent );
                        }
                    }
                    return true;
                }

                // Stores the item before showDialog so onPrepareDialog for the progress dialog
                // finds it and starts the fetch.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem( position );

                        if ( trackItem != null)
                        {
                            // pendingItem is also saved in onSaveInstanceState, so a fetch
                            // interrupted by recreation is noticed in onCreate.
                            pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    return true;
                }

                // Downloads a track and plays it when done. The play request travels inside a
                // PendingIntent given to the cache service, together with a second PendingIntent
                // that reloads this playlist.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem( position );

                        // Only downloadable, non-live items qualify; other items are ignored
                        // without a message.
                        if ( trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream())
                        {
                            // PendingIntents that differ only in extras are treated as the same
                            // one, so each gets a fresh request code to keep its TRACK_INDEX and
                            // PLAYLIST_ID.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist playlistToCache = this.playlist;
                            String title = trackItem.title;

                            // The play intent names the service class and action directly because
                            // no bound instance is needed to build it.
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev601399.app1014738.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);

                            playIntent.putExtra(
                                    "com.mivorio.dev601399.app1014738.extra.TRACK_INDEX",
                                    position);

                            playIntent.putExtra(
                                    "com.mivorio.dev601399.app1014738.extra.PLAYER_TYPE",
                                    0);

                            if (playlistToCache != null)
                                playIntent.putExtra(
                                        "com.mivorio.dev601399.app1014738.extra.PLAYLIST_ID",
                                        playlistToCache.id);

                            playIntent.putExtra(
                                    "com.mivorio.dev601399.app1014738.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio592652_PlaylistManager
                                            .getPrefix());

                            if (title != null && ! title.isEmpty())
                                playIntent.putExtra(
                                        "com.mivorio.dev601399.app1014738.extra.TITLE",
                                        title);

                            // The load request is wrapped so playback can reload this playlist
                            // from PLAYLIST_FILENAME even if this activity is gone.
                            Intent loadIntent = Audio592652_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            playIntent.putExtra(
                                    "com.mivorio.dev601399.app1014738.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodeGenerator.next(), loadIntent, 0));

                            // Flags 0 means an existing PendingIntent with the same request code
                            // and intent would be reused.
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);

                            if (autoPlayPendingIntent != null)
                            {
                                // A bound cache service gets a direct call; otherwise a DOWNLOAD
                                // intent carries the uri, the autoplay flag and the play
                                // PendingIntent to the same service class.
                                if (cacheService != null)
                                {
                                    cacheService.download(trackItem.uri, false, true, autoPlayPendingIntent);
                                }
                                else
                                {
                                    Intent startIntent = new Intent( "com.mivorio.dev601399.app1014738.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class );

                                    startIntent.putExtra( "com.mivorio.dev601399.app1014738.extra.FROM_URI", trackItem.uri );
                                    startIntent.putExtra( "com.mivorio.dev601399.app1014738.extra.AUTOPLAY", true);
                                    startIntent.putExtra( "com.mivorio.dev601399.app1014738.extra.AUTOPLAY_INTENT", autoPlayPendingIntent );

                                    startService( startIntent );
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                    return true;
                }

                // Queues a download without auto-play, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem( position );

                        if ( trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream())
                        {

                            if (cacheService != null)
                                cacheService.requestDownload(trackItem.uri);
                            else
                            {
                                Intent startIntent = new Intent( "com.mivorio.dev601399.app1014738.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class );

                                startIntent.putExtra( "com.mivorio.dev601399.app1014738.extra.FROM_URI", trackItem.uri );
                                startIntent.putExtra( "com.mivorio.dev601399.app1014738.extra.AUTOPLAY", false);
                                startService( startIntent );
                            }
                        }
                    }
                    return true;
                }

                // Cancel needs the bound cache service; there is no intent fallback as for
                // download.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem( position );

                        if ( trackItem != null)
                            cacheService.cancelDownload(trackItem.uri);
                    }
                    return true;
                }

                // Both play entries share the row-tap path in playTrackAt.
                case 14:
                case 15:
                {
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 16: // Pause item
                {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing, so an entry on another row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }

                case 17: // Stop item
                {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                }

                // Rewind resets a track's stored progress. For the playing track it also seeks the
                // service to 0; for any other track only the cache entry is reset, which needs the
                // cache service.
                case 18: // Rewind item
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean needsReload = false;

                        // The same check as pause and stop decides whether the live player is
                        // touched.
                        boolean current = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);

                        if (current)
                        {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(position), 0);

                            needsReload = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);

                            needsReload = true;
                        }

                        // Rows are redrawn only when something changed, so the progress shown per
                        // row drops to zero.
                        if (needsReload)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }

                // Deletes a track's cached file through the bound service, or with a DELETE intent
                // when unbound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem( position );

                        if ( trackItem != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(trackItem.uri);
                            else
                            {
                                Intent deleteIntent = new Intent( "com.mivorio.dev601399.app1014738.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class );

                                deleteIntent.putExtra( "com.mivorio.dev601399.app1014738.extra.FROM_URI", trackItem.uri );
                                startService( deleteIntent );
                            }
                        }
                    }
                    return true;
                }

                // Unknown groups go to the superclass, which may handle items added by other code.
                default:
                    return super.onContextItemSelected( item );
            }
        }
    }

    /**
     * Fills a managed dialog before each show. For the info dialog it copies the info fields into
     * infoView; for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                if (showingInfo)
                {
                    View myView;
                    TextView textView;
                    View subheading;
                    // No inflated view means onCreateDialog has not built the info dialog, so
                    // there is nothing to fill.
                    if ( infoView != null)
                        myView = infoView;
                    else
                        return;

                    // A missing or empty title shows the track_has_no_title string.
                    textView = (TextView)myView.findViewById( R.id.title_text );

                    if (textView != null)
                    {
                        String value = infoTitle != null && infoTitle.length() > 0
                            ? infoTitle : getString(R.string.track_has_no_title);
                        textView.setText( value );
                    }

                    // Artist, album, year, statistics and description repeat one pattern: a
                    // non-empty value shows heading, divider line and text; an empty or null value
                    // hides all three with GONE so no blank section remains.
                    subheading = myView.findViewById( R.id.artist_heading );
                    View line = myView.findViewById(R.id.artist_line);

                    textView = (TextView)myView.findViewById( R.id.artist_text );
                    if ( infoArtist != null && infoArtist.length() > 0 )
                    {
                        if (subheading != null)
                            subheading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText( infoArtist );
                            textView.setVisibility(View.VISIBLE);
                    }
                    }
                    else
                    {
                        if (subheading != null)
                            subheading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    subheading = myView.findViewById( R.id.album_heading );
                    line = myView.findViewById(R.id.album_line);
                    textView = (TextView)myView.findViewById( R.id.album_text );
                    if ( infoAlbum != null && infoAlbum.length() > 0 )
                    {
                        if (subheading != null)
                            subheading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText( infoAlbum );
                            textView.setVisibility(View.VISIBLE);
                    }
                    }
                    else
                    {
                        if (subheading != null)
                            subheading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    subheading = myView.findViewById( R.id.year_heading );
                    line = myView.findViewById(R.id.year_line);
                    textView = (TextView)myView.findViewById( R.id.year_text );
                    if ( infoYear != null && infoYear.length() > 0 )
                    {
                        if (subheading != null)
                            subheading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText( infoYear );
                            textView.setVisibility(View.VISIBLE);
                    }
                    }
                    else
                    {
                        if (subheading != null)
                            subheading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    subheading = myView.findViewById( R.id.shoutcast_heading );
                    line = myView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)myView.findViewById( R.id.shoutcast_text );
                    if ( infoShoutcast != null && infoShoutcast.length() > 0 )
                    {
                        if (subheading != null)
                            subheading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText( infoShoutcast );
                            textView.setVisibility(View.VISIBLE);
                    }
                    }
                    else
                    {
                        if (subheading != null)
                            subheading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    subheading = myView.findViewById( R.id.description_heading );
                    line = myView.findViewById(R.id.description_line);
                    textView = (TextView)myView.findViewById( R.id.description_text );
                    if ( infoDescription != null && infoDescription.length() > 0 )
                    {
                        if (subheading != null)
                            subheading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText( infoDescription );
                            textView.setVisibility(View.VISIBLE);

                            // Post a job to scroll to the last saved position
                            final ScrollView scrollView = (ScrollView)myView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted because the ScrollView cannot reach
                                // infoScrollY until the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                    }
                    }
                    else
                    {
                        if (subheading != null)
                            subheading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;

            // Starts the info fetch for pendingItem. Live streams read statistics by uri, asset
            // items read their file descriptor, and other items go to MetadataFetchTask; each path
            // ends by removing this progress dialog and showing DIALOG_TRACK_INFO.
            case DIALOG_GETTING_INFO:
            {
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    // For a live stream whose uri equals lastBadStatsUri the fetch is skipped and
                    // the info dialog opens with empty statistics straight away.
                    if (item.type.isLiveStream())
                    {
                        // A live stream is fetched only when its uri differs from lastBadStatsUri.
                        // Otherwise the info dialog opens with empty stream metadata.
                        if (isDifferentFromLast(item.uri))
                        {
                            this.pendingItem = item;

                            // The task is built with a listener so its results come back through
                            // showTrackInfo or onPageLoaded.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(new RemoteMetadataTask.Listener()
                            {
                                @Override
                                public void onMetadataLoaded(ShoutcastMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }

                                /**
                                 * The statistics page could not be read. Codes -3 and -1 record
                                 * the stream's uri in lastBadStatsUri, so the next request opens
                                 * the info dialog without fetching; the progress dialog gives way
                                 * to a toast.
                                 */
                                @Override
                                public void onPageLoaded(String uri, int code)
                                {
                                    if (code == -3 || code == -1)
                                        lastBadStatsUri = uri;
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_INFO);
                                    Toast.makeText(Audio592652.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                            // Stored so cancelling the progress dialog or onDestroy can cancel it.
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                            return;
                        }

                        // Passing empty() makes fillTrackInfo use only the item's own fields.
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }

                    this.pendingItem = item;

                    // Shared by the asset and remote fetch paths; it fills the info fields
                    // directly rather than through fillTrackInfo, and clears the statistics text.
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year)
                        {
                            infoTask = null;
                            pendingItem = null;

                            removeDialog( DIALOG_GETTING_INFO );

                            // An empty fetched title falls back to the playlist item's title;
                            // album, artist and year are taken as returned, empty or null.
                            infoTitle = title != null && title.length() > 0 ? title : item.title;
                            infoAlbum = album;
                            infoArtist = artist;
                            infoYear = year;
                            infoShoutcast = "";
                            infoDescription = item.description;
                            infoScrollY = 0;

                            showingInfo = true;
                            showDialog( DIALOG_TRACK_INFO );
                        }
                    };

                    // Asset tracks are read from the app's assets rather than fetched by uri.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;

                        try
                        {
                            String trackUri = item.uri;
                            String folder = playlist.folder;
                            // The playlist folder prefixes the uri; for example, folder "music"
                            // and uri "a.mp3" open "music/a.mp3", while a null or empty folder
                            // opens "a.mp3". playlist must be non-null here.
                            String uri = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;

                            // openFd throws IOException when the asset is missing or compressed,
                            // which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd( uri )});
                            return;
                        }
                        catch (IOException e)
                        {
                            // A failed open still ends in the info dialog, built from the item's
                            // own fields with empty statistics.
                            e.printStackTrace();

                            infoTask = null;
                            this.pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog( DIALOG_GETTING_INFO );

                                    fillTrackInfo(item, ShoutcastMetadata.empty());
                                    infoScrollY = 0;

                                    showingInfo = true;
                                    showDialog( DIALOG_TRACK_INFO );
                                }
                            });
                            }
                            return;
                        }
                    }

                    // Non-asset, non-live tracks have their tags fetched from the uri in the
                    // background.
                    MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                    infoTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});
                    return;
                }

                // No pending item, as after recreation without one, removes the progress dialog;
                // the removal is posted so it happens after this prepare call returns.
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                break;
            }

            default:
                break;
        }
    }
    // Dialogs

    protected static final int DIALOG_TRACK_INFO = 2;

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds managed dialogs by id; the activity keeps them until removeDialog, so their contents
     * are refreshed in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // infoView is replaced each time the dialog is created, so onPrepareDialog fills
                // the view the current dialog shows.
                infoView = LayoutInflater.from( Audio592652.this ).inflate(
                        R.layout.audio_track_info, null );

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialogInterface,
                                                 int which )
                            {
                                // Both OK and cancel clear showingInfo, so a recreated activity
                                // will not show the dialog again.
                                showingInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingInfo = false;
                            }
                        })
                        .create();

                break;

            // Indeterminate progress dialog shown while track info is fetched.
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog( Audio592652.this );

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling also cancels the running fetch and clears pendingItem, so a
                        // late result does not open the info dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog( id );
        }

        return dialog;
    }

    // Request code for the write-settings screen.
    protected static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, stores it under
     * PREF_SHUFFLE_MODE and shows text as a toast when given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service playlist may be the same object as this screen's.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // It is shuffled separately only when sharesOrderWith reports it does not share an
            // order with this screen's playlist, so a shared order is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesOrderWith(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so getShuffleMode reads the new value right after.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Tints the shuffle indicator: primary when shuffling, secondary when sequential or for any
     * other mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            // SHUFFLE keeps whatever drawable is set and only changes the tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;

                    break;

                case SHUFFLE:
                    color = primaryColor;

                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, stores it under
     * PREF_REPEAT_MODE and shows text as a toast when given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Picks icon and tint: OFF gets the repeat icon in secondary color, ONE_TRACK the repeat-one
     * icon in primary, ALL_TRACKS the repeat icon in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            // The tint for OFF, ONE_TRACK and ALL_TRACKS is applied after the switch with
            // primaryColor or secondaryColor.
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;

                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;

                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(
                            Audio592652.this,
                            R.attr
                                    .colorPrimary));
                    color = primaryColor;

                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final stage of setting a track as ringtone, notification or alarm sound: it checks storage,
     * index, item type and phone support, then asks SetRingtoneService to do it. Each failed check
     * shows a toast naming the problem.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        // External storage must be mounted for any of the three types.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An out-of-range index leaves item null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem( index );
                if ( item != null)
                {
                    // Live streams cannot be set; the toast names the sound type via
                    // getSoundTypeName.
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(
                                                ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    else if (isTelephonyAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The service gets the item itself, the playlist folder to locate it and
                        // the RingtoneManager type.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra(
                                "com.mivorio.dev601399.app1014738.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mivorio.dev601399.app1014738.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        intent.putExtra(
                                "com.mivorio.dev601399.app1014738.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                    else
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this,
                            R
                                    .string
                                    .error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
                    getString(
                            R.string
                                    .unable_to_set_no_external_storage,
                            getSoundTypeName(
                                    ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 (API 23) write-settings access is granted at install, so the check
     * reports true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and other states count as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager is treated as available; PHONE_TYPE_NONE means the device has no
     * voice radio.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Builds share text for a track. For example, title "Song", album "Best", artist "Band" and no
     * year give "Song (Best, Band)"; a remote item adds a space and its uri. With no title the uri
     * is used, and a null item gives an empty title.
     */
    private String formatTrackTitle(AudioItem anItem)
    {
        String title = "";
        if (anItem != null)
        {
            if (anItem.title != null && anItem.title.length() > 0)
            {
                String trackTitle = anItem.title;
                String album;
                String artist;
                String year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                album = anItem.album;
                artist = anItem.artist;
                year = anItem.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Each part present is joined with ", " in the order album, artist, year;
                // parentheses appear only if at least one part is present.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle = trackTitle + " (";

                    if (hasAlbum)
                    {
                        trackTitle = trackTitle + album;

                        if (hasArtist)
                            trackTitle += ", " + artist;

                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;

                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasYear)
                        trackTitle += year;

                    trackTitle += ")";
                }

                // Remote tracks get their uri appended so the receiver can open the stream.
                if (anItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle = trackTitle + anItem.uri;
                }
                title = trackTitle;
            }
            else if (anItem.uri != null && anItem.uri.length() > 0)
                title = anItem.uri;
        }

        // The title is always wrapped in the listening_to format, so an empty title still yields
        // that string's fixed text.
        return getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Asks the playlist manager to save the current playlist to PLAYLIST_FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.action.SAVE",
                null, this,
                Audio592652_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The playlist is handed over through the manager's static field before the service
        // starts, since the intent carries only the file name.
        Audio592652_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Name of the private preferences file for shuffle and repeat; the list index lives in the
     * activity's own getPreferences file instead.
     */
    static private final String PREFS_NAME = "com.mivorio.dev601399.app1014738.AudioActivity";

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    }

    /**
     * True only when this screen's playlist is the same as the one the service plays; most
     * controls use it to decide between sending actions to the service and acting locally.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    static private final String PREF_LIST_INDEX = "listIndex";
    static private final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    static private final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index; with
     * no fully visible row it stores 0.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            // getPreferences is scoped to this activity class, separate from the shuffle and
            // repeat file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null)
                    {
                        // playerState.name() needs a non-null player state on the playlist.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to 0 when nothing was stored; refreshList calls it after each
     * adapter change.
     */
    private void restoreListPosition()
    {
        int index;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL by default. Returns null only when getPrefs
     * returns null; a stored name that is no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeName = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Same as loadShufflePref, with OFF as the default repeat mode.
     */
    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * Preferences win; the playlist, then the service, then OFF are fallbacks used only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Points the list at the current playlist, restores the scroll position, then performs a
     * pending auto-play or reload.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The adapter is created once, with this activity as context and as both listeners; later
        // calls only swap its playlist.
        if (adapter == null)
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio592652
            ));
        else
        {
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or paused
                // on a different playlist. A service paused on this playlist is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist)
                    playTrackAt(autoPlayTrack);

                // The auto-play index is consumed even when the service was busy and nothing
                // played.
                autoPlayTrack = -1;
            }
            else if (reloadPending)
            {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist)
                    playTrackAt(0);
            }
            else
                return;

            // Reached only from the auto-play or reload branches; otherwise the method returned
            // above.
            reloadPending = false;
        }
    }

    /**
     * Shows the refresh item's action view as a progress marker. Without the menu item yet, it
     * only records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Collapses the action view if the item exists and drops any recorded request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }

    /**
     * Stops blinking and leaves the current time visible; with no time view yet, the blinker is
     * left as is.
     */
    private void stopTitleBlink()
    {
       if (blinker != null && currentTimeView != null)
             {
                 blinker.stop();
                 currentTimeView.setVisibility(View.VISIBLE);
             }
    }

    /**
     * Redraws seek bar, times, title and play/pause from the service. When the service is absent
     * or plays another playlist everything is reset to zero and no_track; otherwise values come
     * from the prepared player and the once-a-second updater starts.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up every time because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The reset path also redraws rows so no row keeps a playing marker.
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }

        seekBar.setEnabled(true);
        // An unprepared player has no duration, so only the progress is zeroed.
        if (audioService.isPrepared())
        {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when there is no title view, no text, or the no_track
            // text, so a message such as an error stays.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitleText(audioService.getNowPlayingText());

            int currentTime = audioService.getCurrentPosition();
            String formattedTime;

            if (currentTime != -1)
            {
                seekBar.setProgress(currentTime);
                formattedTime = TimeFormatter.format(currentTime);
            }
            else
            {
                seekBar.setProgress(0);
                formattedTime = "0:00";
            }
            setCurrentTimeText(formattedTime);

            int totalTime = audioService.getDuration();
            // A duration of -1 shows 0:00; otherwise, for example, 125000 is formatted by
            // TimeFormatter.
            formattedTime = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";

            setTotalTimeText(formattedTime);
            // The updater stops itself when playback stops, so posting is needed only while
            // playing.
            if ( audioService.isPlaying() )
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
            seekBar.setProgress(0);

        // A fresh listener is set on every refresh, replacing the previous one.
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if ( fromUser && audioService != null)
                {
                    // User drags seek the service only while it plays this playlist; the label
                    // follows the thumb either way.
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Function intentionally left blank.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Function intentionally left blank.
            }
        } );

        // The play/pause buttons end up reflecting the service's isPlaying, filtered again by
        // updatePlayPauseButtons for this playlist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service; prev and next go to the
     * service when it plays this playlist and otherwise just move the list cursor; shuffle toggles
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
            {
                // Play hands this screen's playlist to the service even if it was playing another,
                // starting at the playlist's current index or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService
                            .getClass());

                    intent.putExtra(
                            "com.mivorio.dev601399.app1014738.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra(
                            "com.mivorio.dev601399.app1014738.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev:
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService
                            .getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without this playlist playing, prev and next only move the highlighted row,
                    // redrawn through the adapter.
                    playlist.movePrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                break;
            }

            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService
                            .getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                break;
            }
            // The toggle reads the stored mode, so the indicator and the preference cannot drift
            // apart.
            case R.id.indicator_shuffle:
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Sets up views, restores saved dialog state, reads the auto-play extra and obtains the
     * playlist: built from resource arrays, loaded or expanded through the playlist manager, or
     * awaited when the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );


        // The local broadcast manager is fetched before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio592652_activity_title);
        // The control stub is inflated before the button lookups below so views from
        // music_controls can be found.
        ViewStub musicControls = (ViewStub)findViewById( R.id.music_controls );
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            musicControls.setInflatedId(View.NO_ID);

            View layout = musicControls.inflate();
            if (layout == null)
                musicControls.setVisibility(View.GONE);
        }

        // Every control button sends clicks to onClick, which dispatches by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler view must exist in the layout; later code calls methods on it without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (this.themeColor == -1)
			this.themeColor = AppInfo.resolveId( this );

        boolean playlistInProgress = false;

        // Restores what onSaveInstanceState wrote; a saved pendingItem means an info fetch was
        // interrupted.
        if ( savedInstanceState != null )
        {
            this.showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStatsUri = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

            playlistInProgress = this.pendingItem != null;

            this.infoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once so the screen does not flash empty before the
            // service connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitleText(this.statusText);


            this.progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // An intent without "AutoPlayTrack" leaves -1, meaning no auto-play.
        Intent intent = getIntent();
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset before the playlist is obtained so refreshList below does not start a reload.
        this.reloadPending = false;

        // While the manager is already loading, no new request is sent and the playlist arrives
        // through PlaylistManagerReceiver.
        if (!Audio592652_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Audio592652_track_types,
                            R.array.Audio592652_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // A showing or interrupted info dialog forces a fresh load with maximum age 0;
                // otherwise a stored playlist up to 1000*60*60*24 = 86,400,000 ms (one day) old is
                // accepted.
                loadPlaylistIfStale((showingInfo || playlistInProgress) ? 0 : 1000 * 60 * 60 * 24);
            } else
            {
                // Non-expandable playlists are built directly from the four resource arrays with
                // the stored modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio592652/playlist_1";

                Playlist.Builder tracks = builder.addTracks(
                        this,
                        R.array.Audio592652_track_files,
                        R.array.Audio592652_track_titles,
                        R.array.Audio592652_track_descriptions,
                        R.array.Audio592652_track_types);

                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The id is this class's name, the same one expandPlaylist gives, so both ways of
                // building the playlist carry one id.
                tracks.id = getClass().getName();

                playlist = tracks.build();

                refreshList();
            }
        }
        else
        {
            // After recreation the saved flags are kept; on a fresh start they are computed here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio592652_track_types,
                        R.array.Audio592652_track_files);

                refreshNeeded = playlistExpandable;
            }

            // An expand already under way shows the refresh animation, or records it until the
            // menu exists.
            if (Audio592652_PlaylistManager
                    .isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into the layout's ad container.
        AdManager.loadContentAd( this,
                (LinearLayout)findViewById( R.id.contentAdLayout ) );

        // The display rotation at creation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 derives the tint from the toolbar theme until the toolbar swatch reports a color.
        applyThemeColors(-1);
    }

    /**
     * Binds AudioService and AudioCacheService, registers the three local receivers and redraws
     * the controls; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read each time the activity becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindingPending blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindingPending)
        {
            bindingPending = true;
            Intent intent = new Intent(
                    "com.mivorio.dev601399.app1014738.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra(
                    "com.mivorio.dev601399.app1014738.extra.PLAYER_TYPE",
                    0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound stores whether the bind request was accepted, before onServiceConnected runs.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null, so registrations stay paired.
        if (audioReceiver == null)
        {
            // ---create an IntentFilter---
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app1014738.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev601399.app1014738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev601399.app1014738.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev601399.app1014738.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev601399.app1014738.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            // ---register the receiver---
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // ---create an IntentFilter---
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app1014738.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev601399.app1014738.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            // ---register the receiver---
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // ---create an IntentFilter---
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            // ---register the receiver---
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the controls from current state now; onServiceConnected redraws once the service
        // is known.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, stops background work, unbinds the services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && !Audio592652_PlaylistManager.isSaving( this ) )
            savePlaylist();

        // Cancelled before unbinding so the task stops touching the cache service.
        if (cacheTask != null)
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // A bind still pending is undone too, so no connection is left behind.
        if (serviceBound || bindingPending)
        {
            // audioService itself is not cleared here; onDestroy does that.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // cacheService is cleared because the task and menu actions test it for null to decide
        // between direct calls and intents.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

// ---unregister the receiver---
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

// ---unregister the receiver---
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

// ---unregister the receiver---
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Cached view references are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stores the list position on every pause, so a return scrolls back to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * On return from the background an expandable playlist is refreshed: an EXPANDED status
     * expands again, and a SAVED status reloads if the file is older than 86,400,000 ms (one day).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // AdManager state is reset only for expandable playlists.
        if (playlistExpandable)
        {
            AdManager.resetState();
            PlaylistManagerStatus status = Audio592652_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED)
                loadPlaylistIfStale(86400000L);
        }
    }

    /**
     * The info fetch is cancelled before super so its callbacks find no pending item.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is read from the live view
     * only while the dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadStatsUri);
        outState.putBoolean("ShowingTrackInfo", showingInfo);

        // infoScrollY is updated here too, so the field matches what was saved.
        if (showingInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd( this,
                (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the foreground goes to
     * applyThemeColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * The base class calls this to set this activity's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /* Initialize the menus. */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu: share is pinned with an icon or removed, and refresh is kept
        // only when refreshNeeded is set.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareActionEnabled starts true and is only read here.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Keeping the refresh item lets a recorded refresh request start its animation now that
        // the item exists.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // With no refresh item, later start and stop calls only update progressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Anything other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleMenuItemToCheckId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuItem = subMenu.findItem(shuffleMenuItemToCheckId);
                if (shuffleModeMenuItem != null)
                    shuffleModeMenuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode keep repeat_mode_off checked.
                int repeatModeMenuItemToCheckId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        break;


                    case ALL_TRACKS:
                        repeatModeMenuItemToCheckId = R.id.repeat_mode_all;
                        break;


                    case ONE_TRACK:
                        repeatModeMenuItemToCheckId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem repeatModeMenuItem = subMenu.findItem(repeatModeMenuItemToCheckId);
                if (repeatModeMenuItem != null)
                    repeatModeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it after
     * expanding, then starts the refresh animation; the result comes back as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void  expandPlaylist()
    {
        Intent intent = new Intent(
                "com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio592652_PlaylistManager.class);

        // The manager is seeded with an empty playlist carrying the name, modes and id before the
        // service starts.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio592652/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio592652_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids rather than contents are sent, so the service reads the arrays itself.
        intent.putExtra("com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio592652_track_files);
        intent.putExtra("com.mivorio.dev601399.app1014738.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio592652_track_titles);
        intent.putExtra("com.mivorio.dev601399.app1014738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio592652_track_descriptions);
        intent.putExtra("com.mivorio.dev601399.app1014738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio592652_track_types);
        intent.putExtra("com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Asking the manager to save here is why the EXPANDED branch of the receiver does not save
        // again.
        intent.putExtra("com.mivorio.dev601399.app1014738.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Started after the request so the spinner reflects the pending expand.
        startRefreshAnimation();
    }

    /* Handle selections when the menu is hit. */

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result true marks the item handled here; false lets the superclass handle it.
        boolean result = false;

        switch(item.getItemId())
        {
            // The go-to-current-track entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        getString(R.string.no_current_track), Toast.LENGTH_LONG).show();

                result = true;
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;

            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            // The shuffle entries leave result false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries need a playlist; without one the choice goes to the superclass
            // unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Shares what is playing as plain text. With a prepared service the now-playing text
            // is used, plus the uri for remote tracks; otherwise the playlist's current item is
            // formatted; an empty result falls back to the app name.
            case R.id.share:
            {
                String title = "";

                // The no_track text is not shared as a song title.
                if ( audioService != null && audioService.isPrepared() )
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        title = getString(R.string.listening_to, nowPlaying);

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.isRemote())
                    {
                        if (title.length() > 0)
                            title += " ";

                        title += trackItem.uri;
                    }
                }
                else
                {
                    // A current index of -1 means no track is selected, so the fallback text is
                    // used.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        title = formatTrackTitle(playlist.getCurrentItem());
                }

                if ( title.length() == 0 )
                {
                    title = getString(R.string.listening_to, AppInfo.getAppName(
                            this, themeColor));
                }

                Intent intent = new Intent( android.content.Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( android.content.Intent.EXTRA_TEXT, title );

                startActivity( intent );

                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Completes a storage permission request made by handleSetPermission; codes 1, 2 and 3 match
     * ringtone, notification and alarm. A cancelled request delivers empty arrays and does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including codes passed to the superclass.
        this.requestCode = -1;
        itemIndex = -1;
    }

    /**
     * Continues after the write-settings screen: if access is now granted and a request is
     * pending, it moves on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled dialog has already reset them to -1.
                if (this.requestCode != -1 && itemIndex != -1)
                    handleSetPermission(this.requestCode, itemIndex);
            } else {
                this.requestCode = -1;
                itemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
	
	/**
	 * Reconciles each playlist track's cache entry with the file system and the player in the
	 * background and returns whether any entry changed; onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground( Object[] params )
		{
			boolean changed = false;

			// Without the cache service or a playlist nothing is checked and false is returned.
			if (playlist != null && cacheService != null)
			{
				boolean isNetworkAvailable = ConnectivityUtils.isNetworkAvailable();
				boolean isDownloadAllowed = ConnectivityUtils.isDownloadAllowed();

				// With a service, play states are also updated; without one, only file existence
				// is reconciled.
				if (audioService != null)
				{
					boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, the empty item matches no track, so
					// none is treated as current.
					AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.getCount();

					// isCancelled is checked each round so onStop's cancel ends the loop early.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean current = trackItem.isSameAs(currentItem);

							// Only tracks with a cache entry are reconciled; getCacheItem is
							// assumed non-null for them.
							if (cacheService.isCached(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);

								// A complete entry is downgraded when its file is missing or when
								// no network is available, since both conditions are required to
								// keep it.
								if (cacheItem.complete)
								{
									if (!(isNetworkAvailable && cachedFileExists(cacheItem.fileName)))
									{
										// File is missing, so mark it as not downloaded.
										cacheService.setComplete(uri, false);

										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// Check if file is local, otherwise set to none
									if (isNetworkAvailable && cachedFileExists(cacheItem.fileName))
										cacheService.setComplete(uri, true);
									else
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);

									changed = true;
								}

								// The status is read from the snapshot taken before the updates
								// above, so a status changed in this round is not seen until the
								// next run.
								CacheItem.CacheStatus cacheStatus = cacheItem.status;

								// Queued downloads are requested once downloads are allowed, but
								// only for downloadable, non-live tracks.
								if (isDownloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
										cacheService.requestDownload(trackItem.uri);
								}
								else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
										|| cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!currentPlaylist || !current))
								{
									// No longer the track being played.
									cacheService.setStatus(uri,
											CacheItem.CacheStatus.STOPPED);

									changed = true;
								}
							}

							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, left alone when stopped.
							if (currentPlaylist && current)
							{
								if (audioService.isPlaying())
								{
									if ( audioService.isStreaming() )
										cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
									else
										cacheService.setStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);

									changed = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(uri,
											CacheItem.CacheStatus.PAUSED);

									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service no track is current, so only completeness is reconciled.
					int trackCount = playlist.getCount();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem trackItem = playlist.getItem(i);

						if (trackItem != null)
						{
							String uri = trackItem.uri;

							if (cacheService.isCached(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);

								if (cacheItem.complete)
								{
									// A present file with network available keeps the entry and
									// skips the changed flag.
									if (isNetworkAvailable && cachedFileExists(cacheItem.fileName))
										continue;

									// File is missing, so mark it as not downloaded.
									cacheService.setComplete(uri, false);
								}
								else
								{
									// Incomplete entries other than DOWNLOADED are left as they
									// are.
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
										continue;

									// Check if file is local, otherwise set to none
									if (isNetworkAvailable && cachedFileExists(cacheItem.fileName))
										cacheService.setComplete(uri, true);
									else
										cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}

								// Reached only after an entry was updated above.
								changed = true;
							}
						}
					}

				}
			}

			// Returned boxed as a Boolean, which onPostExecute checks for.
			return changed;
        }

		/**
		 * Refreshes the list when cache states changed.
		 * @param result Whether any cache state changed.
		 */
		@Override
		protected void onPostExecute( Object result )
		{
			// A cancelled task does not touch the list; otherwise only a true result redraws it.
			if (! isCancelled())
				if (result instanceof Boolean && (Boolean)result)
					if (recyclerView != null)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
        }

        /**
         * Cancellation needs no clean-up here; onStop already cleared the cacheTask field.
         */
        @Override
        protected void onCancelled()
        {

        }

    }

}

/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports progress
 * both as a status saved in private SharedPreferences and as local broadcasts. Callers send action
 * intents, for example the one built by createLoadIntent, and onHandleIntent passes each one to
 * loadPlaylist, expandPlaylist or savePlaylist. A cancel intent is handled earlier, on the main
 * thread, in onStartCommand: it sets the volatile cancelled flag and cancels the current loader
 * and expander, which the worker then checks. The static currentPlaylist outlives each service
 * instance and is replaced after a successful load or expansion, and the static status helpers let
 * other components read the last saved status.
 */
package com.mivorio.dev601399.app1014738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592651_PlaylistManager extends IntentService {
    /**
     * BROADCAST_PREFIX and the ACTION_* names below are built from this value once, when the class
     * is initialised.
     */
    private static String actionPrefix = "com.mivorio.dev601399.app1014738.Audio592651.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.";
    
    private static final String PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";  
    private static final String PLAYLIST_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";  
    private static final String PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";    
    private static final String PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";    
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String LOAD_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Name of the private preferences file that holds the saved status under the key STATUS.
     */
    private static final String PREFS = "com.mivorio.dev601399.app1014738.Audio592651.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = actionPrefix + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    
    public static String getActionPrefix() {
        return actionPrefix;
    }     

    /**
     * Builds an explicit intent to this service. A max age of 0 turns off the staleness check,
     * because loadPlaylist applies that check only when maxAge > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio592651_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, filename);
        intent.putExtra(PLAYLIST_MAX_AGE, 0L);  // Load regardless of how long ago file was updated
        return intent;
    }

    /**
     * Returns UNKNOWN when there are no preferences or no STATUS key. If a stored string is not a
     * constant name, valueOf throws IllegalArgumentException.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS)) {
                status = PlaylistManagerStatus.valueOf(settings.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return status == PlaylistManagerStatus.EXPANDING;
    }
    
    /**
     * Each of these checks reads the preferences again, so it sees the last status that setStatus
     * committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
    }
    
    /**
     * Static, so the playlist outlives this service instance, which the IntentService stops once
     * its queue is empty. Other components use getCurrentPlaylist and setCurrentPlaylist to reach
     * it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * These fields are volatile because the worker thread writes them and the main thread reads
     * them in onStartCommand and onDestroy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN; 
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    
    public Audio592651_PlaylistManager() {
        super("Audio592651_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save that is in progress is not interrupted; the loader is marked cancelled only when
        // the status is not SAVING.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;  // Only if it's running
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker may still be busy. The cancel intent is still passed to super, which queues it, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class resets the flag, so any load that this same instance
                // handles later takes the cancelled branch below.
                cancelled = true;
                if (loader != null) {                
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            } 
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {                         
                status = PlaylistManagerStatus.LOADING;
                setStatus(status);

                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // If the extra is absent, the default is 86400000 ms, which is 24 hours;
                // createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE, 86400000L);
                
                Playlist playlist = null;
                // A null or empty filename gives ERROR_LOADING and an error broadcast, and no file
                // is opened.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    status = PlaylistManagerStatus.ERROR_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                }

                // The result is published only when neither the flag, the loader nor an earlier
                // expander reports a cancel. Otherwise CANCELLED_LOADING replaces whatever status
                // loadPlaylist set.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is the one loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(LOAD_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLIST_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    status = PlaylistManagerStatus.CANCELLED_LOADING;
                    setStatus(status);
                    broadcastError(filename, null);
                    return;
                } 
            } else if (ACTION_EXPAND.equals(action)) {
                status = PlaylistManagerStatus.EXPANDING;
                setStatus(status);

                String originalPlaylistId;
                // Expanding needs a playlist that is already loaded. Its id is kept so that later
                // errors can name the playlist.
                Playlist playlistToExpand = currentPlaylist;
                if (currentPlaylist != null) {
                    originalPlaylistId = currentPlaylist.id;
                } else {
                    status = PlaylistManagerStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                    return;
                }
                
                final int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // The playlist is saved after expanding only when the filename is not empty and
                // the flag is set.
                final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));                
                
                Playlist expandedPlaylist = expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionsResId, typesResId);

                // This check comes first, so a cancel during expand wins even if expand still
                // returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    status = PlaylistManagerStatus.CANCELLED_EXPANDING;
                    setStatus(status);
                    broadcastError(null, originalPlaylistId);
                    return;
                } else if (expandedPlaylist != null) {
                    status = PlaylistManagerStatus.EXPANDED;
                    setStatus(status);
                    // AudioService gets the expanded playlist. currentPlaylist is only switched to
                    // it below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, which overwrites
                    // EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    // A cancel seen before expanding was already reported by expandPlaylist.
                    status = PlaylistManagerStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                status = PlaylistManagerStatus.SAVING;
                setStatus(status);
                
                // savePlaylist reports ERROR_SAVING when currentPlaylist is null or the filename
                // is null or empty.
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, filename); 
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            } 
        }

    }
   
    /**
     * Returns a playlist only on the fresh path; every other path returns null and leaves the
     * reason in status. If the loader was cancelled without failing, status stays LOADING. The
     * current time is taken before open, so the age includes no time spent opening.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // For example, with maxAge 86400000 and a timestamp 25 hours old, fileAge is
                    // 90000000, which is more than maxAge, so the result is STALE and the file is
                    // not read. A timestamp in the future gives a negative age, which also counts
                    // as stale.
                    if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) { 
                        status = PlaylistManagerStatus.STALE;
                        setStatus(status);
                    } else {
                        playlist = loader.readPlaylist(this);
                        status = PlaylistManagerStatus.FRESH;
                        setStatus(status);
                        // AudioService is given the playlist before onHandleIntent checks for a
                        // cancel and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    status = PlaylistManagerStatus.ERROR_LOADING;
                    setStatus(status);
                }
            } catch (FileNotFoundException fnfe) {
                status = PlaylistManagerStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                status = PlaylistManagerStatus.ERROR_LOADING;
                setStatus(status);
                e.printStackTrace();
            }
        }

        return playlist;
    }
    
    /**
     * If a cancel came before the work starts, this method reports CANCELLED_EXPANDING itself and
     * returns null, so onHandleIntent does not report it again. Otherwise it builds an expander
     * from the base playlist's id and title, copies its artist, description, album and artwork,
     * and passes it the four string arrays.
     */
    private Playlist expandPlaylist(Playlist basePlaylist, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
        Playlist playlist = null;
        
        if (cancelled) {
            status = PlaylistManagerStatus.CANCELLED_EXPANDING;
            setStatus(status);
            broadcastError(null, basePlaylist.id);
        } else if (basePlaylist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
                // Kept in a field so that a cancel from onStartCommand or onDestroy can reach it.
                this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                if (this.expander != null) {
                    final String[] filenames = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(typesResId);
                    
                    expander.artist = basePlaylist.artist;
                    expander.description = basePlaylist.description;
                    expander.album = basePlaylist.album;
                    expander.artwork = basePlaylist.artwork;
                    
                    playlist = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                }
            }       
        }
        
        return playlist;
    }
    
    /**
     * Replaces loader with a file object that wraps the playlist. On success it reports SAVED and
     * a saved broadcast, then returns. Every other path, including bad arguments and an
     * IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Setting SAVING here also stops onDestroy from cancelling this loader.
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    status = PlaylistManagerStatus.SAVED;
                    setStatus(status);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        status = PlaylistManagerStatus.ERROR_SAVING;
        setStatus(status);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and then saves it. Because commit writes synchronously, the static readers
     * see the new status once this returns.
     */
    private void setStatus(PlaylistManagerStatus s) {
        status = s;
        putStatus(STATUS, s);
    }

    private void putStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences settings = this.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, value.name());
                settingsEditor.commit();
            }
        }
    }
    
    /**
     * The status is taken from the field, so callers must set it before calling. The filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(LOAD_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Tells receivers which file was written; it is sent only after save returns without an
     * exception.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

}

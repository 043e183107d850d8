/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving a playlist. Each step records its progress as a
 * status name in private SharedPreferences and reports its result through local broadcasts. The
 * playlist that was loaded or expanded is kept in the static currentPlaylist, which the expand and
 * save actions read and other components reach through the getter and setter. onHandleIntent
 * handles queued intents one at a time on the worker thread. A cancel intent is caught earlier in
 * onStartCommand on the main thread, where it sets the cancelled flag, cancels the active loader
 * and expander, and stops the service.
 */
package com.mivorio.dev601399.app1014738;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592652_PlaylistManager extends IntentService {
    /**
     * getPrefix is a static method returning a literal, so these static initializers can call it
     * even though it is declared further down.
     */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.TITLES_RES_ID";
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * Static, so it outlives a single service instance. broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist replace it; the expand and save actions
     * read it.
     */
    private static Playlist currentPlaylist = null;
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "STATUS";
    private static final String PLAYLISTMANAGER_PREFERENCES = "com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Assigned in onCreate; every broadcast helper dereferences it, so onCreate must run before
     * any of them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds a load-time PlaylistFile or, after savePlaylist, a save-time one. It is volatile
	 * because onStartCommand and onDestroy touch it from the main thread while onHandleIntent runs
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and broadcastPlaylistNotLoaded
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand; nothing in this class clears it, so it lasts for the life of
	 * this instance.
	 */
	private volatile boolean cancelled;

	public Audio592652_PlaylistManager() {
        super("Audio592652_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio592652_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAgeMillis > 0. Without this extra, onHandleIntent would use its default of 86400000
        // ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
	
	/**
	 * Reads the persisted value rather than the instance field, so callers outside the service see
	 * the status written by the last setStatus. It yields UNKNOWN when the key was never written.
	 */
	static PlaylistManagerStatus readStatus(android.content.ContextWrapper context) {
    	PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, android.content.Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains(STATUS)) {
	    	String statusStr = preferences.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name());
	    	result = PlaylistManagerStatus.valueOf(statusStr);
    	}
    	return result;
    }
	
    public static String getPrefix() {
        return "com.mivorio.dev601399.app1014738.Audio592652.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isLoading(android.content.ContextWrapper context) {
        PlaylistManagerStatus status = Audio592652_PlaylistManager.readStatus(context);
        // EXPANDING counts as loading here. isSaving below also counts EXPANDING, because an
        // expansion can be followed by a save.
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isExpanding(android.content.ContextWrapper context) {
        PlaylistManagerStatus status = Audio592652_PlaylistManager.readStatus(context);
        return (status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSaving(android.content.ContextWrapper context) {
    	PlaylistManagerStatus status = Audio592652_PlaylistManager.readStatus(context);
    	return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // Get local broadcast manager
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// While saving, loader holds the save-time PlaylistFile, so it is left unflagged. The
		// expander is cancelled in every case where it is pending or running.
		if (this.status != PlaylistManagerStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
   
       
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	this.setStatus(PlaylistManagerStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The 86400000 ms default applies only to intents that lack the extra;
            	// createLoadIntent always supplies 0.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	// broadcastError leaves out a null filename but includes an empty one.
            	if (filename == null || "".equals(filename)) {
            		this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
            	Playlist playlist = loadPlaylist(filename, maxAge);
            	// Cancellation is checked only after loadPlaylist returns, so a cancel during open
            	// is reported as CANCELLED_LOADING rather than through the loaded or not-loaded
            	// broadcasts.
            	if (cancelled || (this.loader != null && this.loader.isCancelled()) || 
            			(this.expander != null && this.expander.isCancelled())) {
            		this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}

                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // A null playlist here carries the reason set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, in the broadcast's status extra.
                    broadcastPlaylistNotLoaded(filename);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
            	this.setStatus(PlaylistManagerStatus.EXPANDING);
            	// A missing ID falls back to 0, and Resources.getStringArray throws
            	// NotFoundException for 0, which is not caught here, so callers need to supply all
            	// four array IDs.
            	int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with a null filename, !"".equals(null) is true, so the flag follows the
                // extra; savePlaylist then rejects the null name and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Takes a snapshot of the static field, so a concurrent setCurrentPlaylist does
                // not change the source partway through the expansion.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    Resources res = getResources();
    				if (res != null) {
                        // The expander takes the id and title of the source, and the album,
                        // description, artist and artwork are copied onto it before expanding.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.expander != null) {
    	    				String[] fileResNames = res.getStringArray(filesArrayId);
    	    				String[] resourceTitles = res.getStringArray(titlesArrayId);
    	    				String[] resourceDescriptions = res.getStringArray(descriptionsArrayId);
                            String[] trackTypes = res.getStringArray(trackTypesArrayId);
                            this.expander.album = source.album;
                            this.expander.description = source.description;
                            this.expander.artist = source.artist;
                            this.expander.artwork = source.artwork;

                            playlist = expander.expand(fileResNames, resourceTitles, resourceDescriptions, trackTypes).toPlaylist();
    	    			}
    	            }
	            }
            	// onStartCommand cancels the expander on the main thread; that is only noticed
            	// here, after expand has returned.
            	if ((this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is given the expanded playlist. This happens before
                    // currentPlaylist is replaced in broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(playlist);
                    // This replaces currentPlaylist with the expanded playlist before a save reads
                    // it.
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, source.id);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this moment. A null playlist, or a null or
                // empty filename, ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
            	this.setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
               // cancelling is handled in onStartCommand
            }
        }
    }

	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
        this.writeStatus(STATUS, status);
	}

    private void writeStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
                // The time is captured before open, so the time spent reading does not count
                // toward the file's age.
                long timestamp = System.currentTimeMillis();
                this.loader.open(this, filename);

    			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = (timestamp - this.loader.timestamp);
					// Example: with maxAgeMillis 86400000 and a file timestamp 90000000 ms old,
					// the age exceeds the limit, so the status is STALE and null is returned. A
					// negative age, meaning a timestamp later than now, is also treated as stale.
					if (maxAgeMillis > 0 &&
							(age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistManagerStatus.STALE);
					} else {
						playlist = this.loader.readPlaylist(this);
	    				this.setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told about the playlist only on a fresh read, never when
                        // the file is stale.
                        AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
        		this.setStatus(PlaylistManagerStatus.SAVING);
                // Replacing loader makes onDestroy see the save-time file, and that file is left
                // alone while the status is SAVING.
                this.loader = new Playlist.PlaylistFile(playlist);
                if (loader != null) {
					try {
						this.loader.save(this, filename);
                        // success becomes true only when save returns without an IOException;
                        // every other path falls through to the ERROR_SAVING branch below.
                        success = true;
	             		this.setStatus(PlaylistManagerStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
					}
                }
            }
		}
        if (!success) {
			this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
	}
	
    private void broadcastError(String filename, String playlistId) {            
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status is whatever setStatus last recorded, for example CANCELLED_EXPANDING;
	    // filename and playlist id are attached only when they are non-null.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
            // the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
	}
	
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
	}
	
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
	}
	
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can flag work already in
        // progress on the worker thread. The cancel intent is still passed to super, which queues
        // it, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
	        }
			if (this.expander != null) {
				this.expander.cancel();
   	        }
			// Requests the service stop, which leads to onDestroy and its second cancellation pass
			// over loader and expander.
			this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

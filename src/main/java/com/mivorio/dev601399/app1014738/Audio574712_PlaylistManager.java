/*
 * Runs playlist work on the background thread of an IntentService: it loads a saved playlist file,
 * expands the loaded playlist from string-array resources, and saves it to a file. Each step
 * records its progress as a status that is held in a field and also written to private
 * SharedPreferences, so the static query methods can read it from any context. Results go out as
 * local broadcasts and to AudioService. The latest playlist is kept in a static field that expand
 * and save read. Cancel requests skip the work queue and flag the running file or expander
 * directly.
 */
package com.mivorio.dev601399.app1014738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574712_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev601399.app1014738.PlaylistManager.extra.STATUS";

	private static final String PREFERENCES_NAME = "com.mivorio.dev601399.app1014738.Audio574712.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";

	/**
	 * Shared across instances and threads. Load and expand replace it before broadcasting, and
	 * expand and save read it, so an expand or save before any successful load finds null and
	 * reports an error.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Kept in memory so broadcasts can report why work ended without reading preferences back. It
	 * is volatile because onDestroy reads it on the main thread while onHandleIntent writes it on
	 * the worker thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, mark them cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old it is. Without this extra,
	 * onHandleIntent falls back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574712_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// Taken before opening, so the age reflects when the request started. Example:
				// with maxAgeMillis 86400000 and a timestamp 90000000 ms ago, the age exceeds the
				// limit and the status becomes STALE. A timestamp in the future gives a negative
				// age and is also STALE.
				long currentTime = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A cancelled header read sets no status here, a failed one ERROR_LOADING; both
				// return null.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long timestamp = playlistFile.timestamp;
					long timestampAge = currentTime - timestamp;
					// A non-positive maximum age accepts a file of any age.
					if (maxAgeMillis <= 0 || (timestampAge >= 0 && timestampAge <= maxAgeMillis)) {
						result = playlistFile.readPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						// No playlist is read, so the caller gets null and broadcasts
						// PLAYLIST_NOT_LOADED carrying STALE.
						setStatus(PlaylistManagerStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns the preferences name with a trailing dot, so it is not the same string as the
	 * preferences file this class reads and writes.
	 */
	public static String getPrefsName() {
		return PREFERENCES_NAME + ".";
	}

	static PlaylistManagerStatus getStatus(ContextWrapper context) {

		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		// Reads what setStatus persisted, so callers without the service instance can see its
		// state. valueOf throws IllegalArgumentException if the stored string is not a constant
		// name; saveStatus only writes name().
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
			result = PlaylistManagerStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		saveStatus(PREFERENCES_STATUS, status);
	}

	private void saveStatus(String key, PlaylistManagerStatus status) {

		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast, when another component may query getStatus.
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so a receiver can tell which failure or cancellation ended
		// the work.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {		
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	public Audio574712_PlaylistManager() {
		super("Audio574712_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued. A cancel
	 * therefore takes effect while onHandleIntent is still busy with earlier work. The cancel
	 * intent is still passed to super and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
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
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result, even a playlist that was fully read.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver that calls getLoadedPlaylist
							// gets this playlist.
							setLoadedPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlist = getLoadedPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// Missing resource ids default to 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving is still attempted and
					// savePlaylist reports ERROR_SAVING. Only an empty string turns saving off.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived before this intent was handled stops the work here,
					// before any resources are read.
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.artist = playlist.artist;
								playlistExpander.album = playlist.album;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.description = playlist.description;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// Checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING even if expand returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving sets SAVING and then SAVED or ERROR_SAVING, which overwrites
						// EXPANDED in the stored status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// Saves whatever the last load or expand stored. If nothing was stored,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = getLoadedPlaylist();
				final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, outputFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void savePlaylist(Playlist playlist, final String outputFilename) {
		if (playlist != null && outputFilename != null && !"".equals(outputFilename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Replaces the field, so a later cancel or onDestroy acts on this save's file object
			// rather than the earlier load's.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, outputFilename);
					setStatus(PlaylistManagerStatus.SAVED);
					broadcastSaved(outputFilename);
					// Returning here skips the error path below. Every other outcome reaches it: a
					// null playlist, a null or empty name, or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(outputFilename, null);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled unless a save is in progress, so
		// destroying the service does not cut off a write. A pending or running expander is
		// cancelled in every status.
		if (status != PlaylistManagerStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}

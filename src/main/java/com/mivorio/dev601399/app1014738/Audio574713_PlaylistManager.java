package com.mivorio.dev601399.app1014738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading, saving, expanding and
 * maintaining the current {@link Playlist} in a background thread.<br>
 * <br>
 * It broadcasts intents with local receivers for loading of a saved playlist or
 * new playlist, successfully saving the playlist and errors occurring during
 * any of these operations.<br>
 * <br>
 * The action "PLAYLIST_LOADED" is broadcast when a playlist is successfully
 * read and loaded. The action "PLAYLIST_EXPANDED" is broadcast upon completion
 * of a new playlist. The action "PLAYLIST_SAVED" is broadcast upon successfully
 * saving a playlist. The action "ERROR" is broadcast if any errors occur during
 * load, expansion, save or cancel operations.
 */
public class Audio574713_PlaylistManager extends IntentService {
	// The cached, latest loaded Playlist. The member loadedPlaylist must be
	// reinstantiated after a background thread loads in a new Playlist.
	private static Playlist 	loadedPlaylist;

	// PlaylistExpander operates in background thread
	private volatile Playlist.PlaylistExpander 						expandTask;
	// PlaylistFile operates in background thread
	private volatile Playlist.PlaylistFile 							loadTask;
	// A cancelled flag which is set to 'true' if user cancels any playlist
	// operation in this service.
	private volatile boolean										cancelled;
	// Used for broadcasting intents with local receivers.
	private android.support.v4.content.LocalBroadcastManager		broadcastManager;

	// Variable reflecting the last reported status of the PlaylistsManager.
	// Helps to expose state that can be queried using helper methods.
	private volatile PlaylistManagerStatus 							status = PlaylistManagerStatus.UNKNOWN;

	// Name of the settings holding the status, and the key of the status.
	private static final String 									SETTINGS_NAME 				= "com.mivorio.dev601399.app1014738.Audio574713.PlaylistManager";
	private static final String 									STATUS_KEY 					= "STATUS";

	// Action names for accessing Intent filter action, category, data and extras
	// related to this class.
	// Note: These should be prefixed with the package name to avoid system-wide
	// collisions with other apps.
	// Supported actions, data and extras used in this class.
	private static final String 									ACTION_LOAD 				= getPrefix() + "action.LOAD";
	/**
	 * Action and broadcast names use the getPrefix() prefix, but the extras use a different
	 * literal prefix. Senders and receivers must match these exact strings.
	 */
	private static final String 									ACTION_EXPAND 				= getPrefix() + "action.EXPAND";
	private static final String 									ACTION_SAVE 				= getPrefix() + "action.SAVE";
	private static final String 									ACTION_CANCEL 				= getPrefix() + "action.CANCEL";
	private static final String 									EXTRA_FILENAME				= "com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILENAME";
	private static final String 									EXTRA_DESCRIPTIONS_RES_ID 	= "com.mivorio.dev601399.app1014738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String 									EXTRA_TRACK_TYPES_RES_ID 	= "com.mivorio.dev601399.app1014738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String 									EXTRA_TITLES_RES_ID 		= "com.mivorio.dev601399.app1014738.PlaylistManager.extra.TITLES_RES_ID";
	private static final String 									EXTRA_FILES_RES_ID 			= "com.mivorio.dev601399.app1014738.PlaylistManager.extra.FILES_RES_ID";
	private static final String 									EXTRA_PLAYLIST_ID 			= "com.mivorio.dev601399.app1014738.PlaylistManager.extra.PLAYLIST_ID";
	private static final String 									EXTRA_SAVE_AFTER_EXPANDING 	= "com.mivorio.dev601399.app1014738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Absent this extra, loads use the 24-hour default (24*60*60*1000 = 86,400,000 ms). Zero or a
	 * negative value accepts a playlist of any age.
	 */
	private static final String 									EXTRA_MAX_AGE_MILLISECONDS 	= "com.mivorio.dev601399.app1014738.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Status extras
	private static final String										EXTRA_STATUS				= "com.mivorio.dev601399.app1014738.PlaylistManager.extra.STATUS";
	// Default max age allowed for a playlist to be loaded.
	private static final long 										DEF_MAX_AGE_MILLISECONDS 	= 24 * 60 * 60 * 1000;

	// Broadcast actions and extras
	private static final String 									BROADCAST_ERROR 			= getPrefix() + "broadcast.ERROR";
	private static final String 									BROADCAST_PLAYLIST_LOADED 	= getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String 									BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String 									BROADCAST_PLAYLIST_SAVED 	= getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String 									BROADCAST_PLAYLIST_EXPANDED 	= getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Creates a static Intent for calling the LOAD service action.
	 * @param context A reference to the calling context.
	 * @param filename The name of the playlist file to load.
	 * @return The intent built with ACTION_LOAD and playlist filename.
	 */
	static Intent buildLoadIntent(Context context, 
			String filename) {
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(context, Audio574713_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check off, so this intent loads a saved playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Creates the required IntentService with the name
	 * "Audio574713_PlaylistManager".
	 */
	public Audio574713_PlaylistManager() {
		super("Audio574713_PlaylistManager");
	}

	/**
	 * Loads the given playlist into a {@link Playlist} object. If the saved
	 * playlist turns out to be older than the given age, null is returned.
	 * 
	 * @param filename
	 *            The name of the playlist file.
	 * @param maxAgeInMilliseconds
	 *            The maximum age in milliseconds of a playlist that can be
	 *            loaded. If this value is <= zero, playlists of any age can be
	 *            loaded.
	 * @return The loaded and populated {@link Playlist} object, or null if
	 *         the playlist could not be loaded or the saved playlist has
	 *         expired - i.e., was stored > max age milliseconds prior to the
	 *         current time. In the latter case the status will reflect
	 *         {@link PlaylistManagerStatus#STALE}.
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeInMilliseconds) {
		Playlist headPlaylist = null;
		// Kept in the volatile field so that onStartCommand and onDestroy can mark a running read
		// as cancelled from another thread.
		loadTask = new Playlist.PlaylistFile();
		if (loadTask != null) {
			try {
				// The time is taken before reading, so a slow read does not add to the age. Saved
				// at 1,000 and now 5,000 gives an age of 4,000, which passes the 86,400,000
				// default.
				long now = System.currentTimeMillis();
				loadTask.open(this, filename);
				// A cancelled read returns null and leaves the status as the caller set it,
				// normally LOADING; an invalid one sets ERROR_LOADING.
				if (!(loadTask.isCancelled() || loadTask.hasFailed())) {
					long recoveredTime = loadTask.timestamp;
					long age = now - recoveredTime;
					// With a max age of zero or less, even a negative age is accepted.
					if (maxAgeInMilliseconds > 0) {
						// Negative ages should be regarded as corrupt because
						// the age is not possible to have been stored
						// in the future.
						if ((age < 0) || (age > maxAgeInMilliseconds)) {
							updateStatus(PlaylistManagerStatus.STALE);
							return null;
						}
					}
					// AudioService gets the playlist before onHandleIntent caches or broadcasts
					// it.
					headPlaylist = loadTask.readPlaylist(this);
					updateStatus(PlaylistManagerStatus.FRESH);
					// Hand the loaded playlist to the AudioService.
					AudioService.onPlaylistLoaded(headPlaylist);
				} else if (loadTask.hasFailed()) {
					updateStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must stay above the IOException catch, because FileNotFoundException is a
				// subclass and would otherwise be caught there as ERROR_LOADING.
				updateStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return headPlaylist;
	}

	/**
	 * Reads the current status from the current settings.
	 * 
	 * @param context The application or activity context.
	 * @return The stored {@link PlaylistManagerStatus} or
	 *         {@link PlaylistManagerStatus#UNKNOWN} if the settings are
	 *         unavailable.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		// A stored name that matches no enum constant makes valueOf throw
		// IllegalArgumentException. Renaming or removing a constant therefore breaks statuses
		// already saved.
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences settings = context
				.getSharedPreferences(SETTINGS_NAME,
						Context.MODE_PRIVATE);
		if (settings != null) {
			// An absent key yields UNKNOWN without parsing anything.
			if (settings.contains(STATUS_KEY)) {
				String name = settings.getString(STATUS_KEY,
						PlaylistManagerStatus.UNKNOWN.name());
				status = PlaylistManagerStatus.valueOf(name);
			}
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev601399.app1014738.Audio574713.PlaylistManager.";
	}

	/**
	 * Sets the "current" playlist by accessing the internal loadedPlaylist
	 * object.
	 * 
	 * @param headPlaylist The playlist to set as the current playlist.
	 */
	static void setLoadedPlaylist(Playlist headPlaylist) {
		// The field is static, so every instance of the service and every caller shares this one
		// playlist.
		loadedPlaylist = headPlaylist;
	}

	/**
	 * Saves the given playlist under the specified filename.
	 * 
	 * @param headPlaylist
	 *            A reference to the playlist to save.
	 * @param filename
	 *            The name of the file to save in this app's local storage
	 *            memory.
	 */
	private void savePlaylist(Playlist headPlaylist, 
			String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if ((headPlaylist != null) && !((filename == null) || ("".equals(filename)))) {
			updateStatus(PlaylistManagerStatus.SAVING);
			// Writing reuses loadTask, which is why onDestroy checks for SAVING before cancelling
			// it.
			loadTask = new Playlist.PlaylistFile(headPlaylist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				// The status is SAVED before the success broadcast goes out.
				updateStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both on invalid arguments and when the write throws.
		updateStatus(PlaylistManagerStatus.ERROR_SAVING);
		// Broadcast error.
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistManagerStatus newStatus) {
		// The in-memory copy feeds the broadcasts. The stored copy is what the static is* helpers
		// read from other components.
		status = newStatus;
		saveStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent saveCompleteIntent = new Intent();
		saveCompleteIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveCompleteIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveCompleteIntent);
	}

	private void saveStatus(String key, 
			PlaylistManagerStatus status) {
		// Access the app's settings or preferences, and save the status.
		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call after updateStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, 
			String appPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells which operation failed or was cancelled.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (appPlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, appPlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns a previously loaded {@link Playlist} that was loaded using
	 * {@link #ACTION_LOAD}.
	 * 
	 * @return The loaded playlist. This may be null if no loading took place
	 *         successfully.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Determines whether the {@link Audio574713_PlaylistManager} is currently
	 * expanding a playlist based off of this app's resource (R) arrays.
	 * 
	 * @param context The app or activity's context.
	 * @return True if expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These helpers report the last stored status, which persists in preferences even when the
		// service is not running.
		PlaylistManagerStatus curStatus = readStatus(context);
		return (curStatus == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Determines whether the {@link Audio574713_PlaylistManager} is currently
	 * loading or expanding a playlist based off of this app's resource (R)
	 * arrays.
	 * 
	 * @param context The app or activity's context.
	 * @return True if loading or expanding, false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus curStatus = readStatus(context);
		return ((curStatus == PlaylistManagerStatus.LOADING) || 
				(curStatus == PlaylistManagerStatus.EXPANDING));
	}

	/**
	 * Determines whether the {@link Audio574713_PlaylistManager} is currently
	 * saving or expanding a playlist based off of this app's resource (R)
	 * arrays.
	 * 
	 * @param context The app or activity's context.
	 * @return True if saving or expanding, false otherwise.
	 */
	static boolean isBusy(ContextWrapper context) {
		// LOADING does not count as busy here.
		PlaylistManagerStatus curStatus = readStatus(context);
		return ((curStatus == PlaylistManagerStatus.SAVING) ||
				(curStatus == PlaylistManagerStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This runs before any intent is handled, so the broadcasts below can rely on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop and release any background threads that are currently active.
		if (status != PlaylistManagerStatus.SAVING) {
			if ((loadTask != null) &&
					(loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || 
					expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		// Tasks are flagged as cancelled before the superclass shuts down the worker thread.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents to this method one at a time on a single worker thread. A
		// LOAD therefore never overlaps an EXPAND or a SAVE.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The max age in milliseconds for a playlist to be accepted for
				// loading. If older, the playlist is reported as stale.
				final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
						DEF_MAX_AGE_MILLISECONDS);
				Playlist headPlaylist = null;
				// Check that filename is valid.
				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					// Load the filename.
					headPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
				}
				// Cancellation is checked after the load and overrides its result. By then a
				// loaded playlist may already have been passed to AudioService.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || 
						(expandTask != null && expandTask.isCancelled())) {
					updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (headPlaylist != null) {
					if (headPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Cache the headPlaylist.
						loadedPlaylist = headPlaylist;
						// Set the loaded filename as an extra.
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						// Set the loaded app playlist from the
						// Playlist object.
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, headPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The status has been updated by loadPlaylist.
					// Send out a PLAYLIST_NOT_LOADED message.
					Intent errorIntent = new Intent();
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells why the playlist was not loaded.
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errorIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistManagerStatus.EXPANDING);
				Playlist expanded = null;
				// The currently loaded playlist is the base for expanding.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String headId = playlist.id;
				// A missing resource id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int fileArraysResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleArraysResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionArraysResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeArraysResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Save after expanding only if requested and the filename is
				// not empty.
				boolean saveAfterExpanding = (!("".equals(filename)))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				// Checked before any resources are read, so a CANCEL that arrives earlier skips
				// the expansion entirely.
				if (cancelled) {
					updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if ((playlist != null)) {
					Resources resources = getResources();
					if (resources != null) {
						expandTask = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (expandTask != null) {
							// Read the track arrays from the given resource ids.
							String [] playlistFiles = resources
									.getStringArray(fileArraysResId);
							String [] playlistTitles = resources
									.getStringArray(titleArraysResId);
							String [] playlistDescriptions = resources
									.getStringArray(descriptionArraysResId);
							String [] playlistTrackTypes = resources
									.getStringArray(trackTypeArraysResId);
							// Carry settings over from the loaded playlist.
							expandTask.album = playlist.album;
							expandTask.description = playlist.description;
							expandTask.artist = playlist.artist;
							expandTask.artwork = playlist.artwork;
							// Re-expand the playlist.
							expanded = expandTask.expand(playlistFiles,
									playlistTitles, playlistDescriptions,
									playlistTrackTypes).toPlaylist();
						}
					}
				}
				// A cancel during expand() takes precedence over any result it produced.
				if ((expandTask != null) && expandTask.isCancelled()) {
					updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, headId);
					return;
				}
				if (expanded != null) {
					// Notify the playlist has been expanded successfully.
					updateStatus(PlaylistManagerStatus.EXPANDED);
					// Inform the audio service, passing in the expanded playlist.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Cache the expanded headPlaylist.
						loadedPlaylist = expanded;
						// Set the Playlist ID packaged
						// as an extra.
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						// This runs after the EXPANDED broadcast. A failed save then sets
						// ERROR_SAVING but does not take back that broadcast.
						savePlaylist(expanded, filename);
					}
				} else {
					updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, headId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// This saves whatever the static field holds. If nothing is loaded, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled by onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, 
			int flags, int startId) {
		// onStartCommand runs on the main thread while the worker may be busy, so CANCEL takes
		// effect at once through the volatile fields rather than waiting in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Asks the service to stop, so onDestroy's cleanup runs as well.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

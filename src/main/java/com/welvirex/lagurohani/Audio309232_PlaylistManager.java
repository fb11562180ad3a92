package com.welvirex.lagurohani;

import static com.welvirex.lagurohani.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it can reach a request already in progress.
 * Each state change is also written to shared prefs, so the static getters can report it to other
 * components.
 */
public class Audio309232_PlaylistManager extends IntentService {
	// cache the current playlist
	private static Playlist currentPlaylist = null;

	// cache the current loader and playlistExpander, so we can cancel as needed
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	// if we're cancelled during a request, we should always act as if we're cancelled until a new Intent is received.
	// this is to allow cancelling an in-flight long-running request.
	private volatile boolean cancelled;

	// keep track of the last-executed state for this IntentService. 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio309232_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audio309232_PlaylistManager");
	}

	/**
	 * will return whatever the current playlist is, or null 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// helper to load the playlist for us, but encapsulates all checks with proper playlist loading
	private Playlist loadPlaylist(final String filename, final long expiresAfter) {
		// Stays null when the file is stale, not found, unreadable, or the loader reports cancelled
		// or failed. In the last two cases no status is set here, so the caller's LOADING
		// remains.
		Playlist result = null;
		// create the loader that we will need
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// grab a "now" timestamp
				final long nowTime = System.currentTimeMillis();
				
				// open and initialize the loader, a helper to load/transform/persist our playlist
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						// first check staleness
						final long fileAge = nowTime - loader.timestamp;
						// A non-positive expiresAfter turns the age check off. A negative age
						// (modified time in the future) counts as stale. Example: a limit of
						// 86400000 ms with a file modified 25 hours ago gives an age of 90000000
						// ms, so the status is STALE.
						if (expiresAfter > 0L && (fileAge < 0L || fileAge > expiresAfter)) {
							// file is too old, we probably shouldn't load it
							setStatus(STALE);
						} else {
							// file is within the acceptable tolerance, so load it
							result = loader.readPlaylist(this);
							setStatus(FRESH);
						}
					}
				}
			}
		} catch (FileNotFoundException fnfe) {
			// ok, the file was not found
			setStatus(NOT_FOUND);
		} catch (IOException ioe) {
			// something else went wrong, definitely an error
			ioe.printStackTrace();
			// The status is set before returning null, so the caller's not-loaded broadcast
			// carries ERROR_LOADING.
			setStatus(ERROR_LOADING);
		}
		return result;
	}
	
	// helper to get the last state/status of this playlist manager
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Falls back to UNKNOWN when no status has been stored yet.
		PlaylistStatus status = UNKNOWN;
		// The prefs name and the "STATUS" key must match setStatus.
		final SharedPreferences prefs = context.getSharedPreferences("com.welvirex.lagurohani.Audio309232.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			// The stored string must name an existing PlaylistStatus constant. valueOf throws
			// IllegalArgumentException for any other value, for example after a constant is
			// renamed.
			if (prefs.contains("STATUS")) {
				// get a string from prefs
				final String tmp = prefs.getString("STATUS", UNKNOWN.name());
				// and turn it into an enum
				status = PlaylistStatus.valueOf(tmp);
			}
		}
		return status;
	}

	/**
	 * replaces the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// The field is static, so the playlist outlives this service instance and is shared by all
		// callers.
		currentPlaylist = playlist;
	}
	
	/**
	 * persists the playlist to the given file and broadcasts the outcome
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		// A null playlist, null filename or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// firstly, lock everything until the saving is complete
			setStatus(SAVING);
			// instantiate the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// persist to disk
					loader.save(this, filename);
					// and tell everyone about what we did
					setStatus(SAVED);

					// PLAYLIST_SAVED is sent only after write returned without an IOException and
					// the status is SAVED.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					saved = true;
				} catch (final IOException ioe) {
					ioe.printStackTrace();
					// will fall to the 'if (!saved)' block below
				}
			}
		}
		if (!saved) {
			// The error broadcast carries ERROR_SAVING and the filename, which may be null.
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}

	/**
	 * @param status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The in-memory copy is read by onDestroy and broadcastError. The prefs copy is read by
		// the static getters.
		this.status = status;
		// also save this value/state to the shared prefs, for our clients (immediately)
		final SharedPreferences prefs = getSharedPreferences("com.welvirex.lagurohani.Audio309232.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();  
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra is the current status, so callers must call setStatus before this.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * @param context
	 * @return true if and only if the PlaylistManager is in the midst of expanding (protects from re-requests)
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}

	/**
	 * @param context
	 * @return true if and only if the PlaylistManager is in the midst of loading OR expanding (protects from re-requests)
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	/**
	 * @param context
	 * @return true if and only if the PlaylistManager is in the midst of saving or expanding and saving (protects from re-requests)
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving because an expansion may finish with a save.
		return status == SAVING || status == EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is not marked cancelled while a save is running, so a write in progress is left
	 * alone. A busy or waiting expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// just clean up any pending actions that we have and then destroy everything
		// but only set us to cancelled WHILE we're not in the middle of saving...
		if (status != SAVING) {
			// NPE immunity pls
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
		}
		// NPE immunity pls
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			// based on the action for the intent, either load, save, or expand
			final String action = intent.getAction();
			if ("com.welvirex.lagurohani.Audio309232.PlaylistManager.action.LOAD".equals(action)) {
				// first, broadcast the start of this action
				setStatus(LOADING);
				final String filename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
				final long expiresAfter = intent.getLongExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported as ERROR_LOADING without touching the
				// loader.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, expiresAfter);
					// A loaded playlist is published only if no cancel arrived, the loader is not
					// cancelled, and no expander is cancelled. Otherwise CANCELLED_LOADING is
					// reported.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// save it to the member var
							if (playlist != null) {
								// create a broadcast intent to post
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static is updated before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// create a broadcast intent to post
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
							// FRESH if read returned null.
							broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// first, broadcast the cancellation of this action
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);			
					}
				} else {
					// first, broadcast the failure of this action
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.welvirex.lagurohani.Audio309232.PlaylistManager.action.EXPAND".equals(action)) {
				// first, broadcast the start of this action
				setStatus(EXPANDING);
				// grab the related IDs for the strings files that we need, from the extras of the action
				// check for any active (i.e., already loaded/ed) lists, and use the passed-in IDs to fill them up
				// if there is no currently-active playlist, just skip it and carry on
				Playlist playlist = null;
				// The static is read once, so a concurrent setCurrentPlaylist cannot change the
				// source partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// A resource id of 0 is not a valid id, so getStringArray throws
					// Resources.NotFoundException for any array id that is missing from the
					// intent.
					final int filesId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// and grab the filename to which we'll save the expanded playlist (pre-persist)
					final String filename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
					// only save again if asked to, and given a non-empty filename
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// build the expanded playlist based on the active playlist, coupled with the passed-in resources
					// make sure we don't continue if we're either not in the proper state, or if not given (properly) all that we need
					if (cancelled) {
						// first, broadcast the cancellation of this action
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);			
						return;
					} else if (sourcePlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								// The source's metadata is carried over, so the expanded playlist
								// keeps its directory, title, file and description.
								expander.sourceDir = sourcePlaylist.sourceDir;
								expander.title = sourcePlaylist.title;
								expander.sourceFile = sourcePlaylist.sourceFile;
								expander.description = sourcePlaylist.description;
								playlist = expander.
										expand(files, titles, descriptions, trackTypes).
										build();							
							}
						}
					}
					// This is checked after build, so a cancel that arrives during expansion wins
					// over a built playlist.
					if (cancelled || expander != null && expander.isCancelled()) {
						// first, broadcast the cancellation of this action
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);			
					} else if (playlist != null) {
						// first, broadcast the completion of this action
						setStatus(EXPANDED);
						// save it to the member var
						if (playlist != null) {
							// create a broadcast intent to post
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist is published before the broadcast and before
							// any save.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// A null filename passes the empty check above. savePlaylist then reports
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// first, broadcast the failure of this action
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);			
					}
				} else {
					// there was no pre-existing, ready-to-expand playlist in the manager
					// first, broadcast the failure of this action
					setStatus(ERROR_EXPANDING);
					// playlistId is always null here because there was no source playlist.
					broadcastError(null, playlistId);			
				}
			} else if ("com.welvirex.lagurohani.Audio309232.PlaylistManager.action.SAVE".equals(action)) {
				// first, broadcast the start of this action
				setStatus(SAVING);
				// grab the filename to which we'll save the playlist
				final String filename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
				// save the currently-active one
				savePlaylist(currentPlaylist, filename);
			} else if ("com.welvirex.lagurohani.Audio309232.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/*
	 *  (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this flag and
			// the cancel calls reach a request the worker is still running.
			if ("com.welvirex.lagurohani.Audio309232.PlaylistManager.action.CANCEL".equals(action)) {
				// first, set our internal flag
				cancelled = true;
				// were we loading? if so, we want to cancel the loading process
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				}
				// or, were we expanding? if so, we want to cancel the expansion process
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels again, guarded by status.
				stopSelf();
			}
		}
		// super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}

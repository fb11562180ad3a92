package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand runs on the main thread. The volatile fields below are shared between those two
 * threads.
 */
public class Audio309225_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never reset here. Every later LOAD or EXPAND handled by this
	 * service instance is therefore treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current playlist loaded by this service. Accessed via a getter and a setter.
	 */
	private static Playlist currentPlaylist;
	
	
	public Audio309225_PlaylistManager() {
		super("Audio309225_PlaylistManager");
	}
	
	
	/**
	 * Getter for the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Setter for the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Persist the playlist at the supplied location and broadcast a message
	 * if successful.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as ERROR_SAVING. A null filename leaves the FILENAME
		// extra off the error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING must be set before the store runs, because onDestroy does not cancel the store
		// while this status holds.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
		
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// send out a broadcast message
			Intent intent = new Intent();
			intent.setAction("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Load the Playlist at the supplied filename, only if not too old.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs - Acceptable age in milliseconds. If greater than zero the Playlist will only be
	 * 			loaded if not older than this number of milliseconds. Otherwise it will be loaded regardless of age.
	 * @return - The loaded Playlist, or null if it was not found, stale, cancelled or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field so a CANCEL arriving on the main thread can mark this store cancelled
		// mid-load.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null)
			return null;
		
		try {
			// make a note of the time now, for use in age comparisons
			long now = System.currentTimeMillis();
			
			// now is taken before loading, so time spent reading the file does not count toward
			// the playlist's age.
			playlistStore.load(this, filename);
			// carry on only if loading was neither cancelled nor failed
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				// For example, a playlist stamped 3,600,000 ms ago with maxAge 86,400,000 is
				// FRESH. When maxAge > 0, a negative age (timestamp in the future) counts as
				// STALE.
				long age = now - playlistStore.timestamp;
				// compare the age of the Playlist with max acceptable age
				// zero means no maximum age defined
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				// Playlist seems to be OK so we'll just use this
				} else {
					playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so it must be caught first to get NOT_FOUND
			// instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// If the store was cancelled or failed, no status is set here and the caller's LOADING
		// stays in place.
		return playlist;
	}
	
	
  @Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Load a persisted Playlist
			if ("com.welvirex.lagurohani.Audio309225.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
				// The default 24*60*60*1000 = 86,400,000 ms is one day, which fits in an int. A
				// value of 0 or less disables the age check.
				final long maxAge = intent.getLongExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// load the Playlist at filename
				Playlist playlist = loadPlaylist(filename, maxAge);
				// if we were cancelled do nothing
				if ((cancelled) || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// Any cancellation, including one on the expander left from an earlier EXPAND,
					// discards a loaded playlist.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				// loading the store caught an exception and/or it didn't find a file
				} else if (playlist == null) {
					// The STATUS extra (NOT_FOUND, STALE, ERROR_LOADING or LOADING) tells
					// receivers why nothing was loaded.
					Intent broadcast = new Intent();
					broadcast.setAction("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				// loading the store was successful
				} else {
					// send out a broadcast message
					if (playlist != null) {
						// The current playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist see the new one.
						Intent broadcast = new Intent();
						broadcast.setAction("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// store the Playlist as the current one
						Audio309225_PlaylistManager.setCurrentPlaylist(playlist);
						// pass the filename as an extra if relevant
						broadcast.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				
				// Expand the tracks of the current Playlist
			} else if ("com.welvirex.lagurohani.Audio309225.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = Audio309225_PlaylistManager.getCurrentPlaylist();
				// without a current Playlist there is nothing to expand
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured before expansion so the cancel and error broadcasts can name
				// it.
				final String playlistId = playlist.id;
				// All four resource ids must be supplied. getStringArray throws
				// Resources.NotFoundException for id 0, and nothing here catches it.
				final int filesResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename does not, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist expandedPlaylist = null;
				// if cancelled elsewhere we do not attempt to expand
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.title = playlist.title;
							playlistExpander.artwork = playlist.artwork;
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// if we were cancelled during this last expander we throw it away
				if (cancelled || (playlistExpander != null) && (playlistExpander.isCancelled())) {
					// Checked after expand returns, so a playlist built by a cancelled expander is
					// thrown away.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				// we were not cancelled, and expansion was successful: broadcast a message
				} else if (expandedPlaylist != null) {
					// EXPANDED is broadcast before any save, so a failed save arrives later as a
					// separate ERROR broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// store the Playlist as the current one
						Audio309225_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						// pass the playlistId as an extra if relevant
						broadcast.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					
					// if the Activity wants this Playlist to be persisted, do so
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				// Save the current Playlist to file
			} else if ("com.welvirex.lagurohani.Audio309225.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
				final Playlist playlist = Audio309225_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, filename);
				
			} else if ("com.welvirex.lagurohani.Audio309225.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Record the status of the Playlist here (in Service) and also store it
	 * in a Preference to ensure it persists.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads status.name().
		this.status = status;
		
		// store the status in a Preference
		SharedPreferences playlistPrefs = getSharedPreferences("com.welvirex.lagurohani.Audio309225.PlaylistManager", MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
			if (playlistPrefsEditor != null) {
				playlistPrefsEditor.putString("STATUS", status.name());
				// commit() writes synchronously on this worker thread, so readStatus sees the new
				// value before any broadcast that follows.
				playlistPrefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * Read the current status of this service.
	 * 
	 * @return the stored status, or UNKNOWN if none is stored
	 * @throws IllegalArgumentException - If status stored in Preferences is invalid.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistPrefs = wrapper.getSharedPreferences("com.welvirex.lagurohani.Audio309225.PlaylistManager", MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for an unknown name. Renaming a
			// PlaylistStatus constant makes previously stored values unreadable.
			status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	/**
	 * Broadcast an error message for consumption by any or all Activities.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if we are cancelled we set the cancelled flag to stop processing,
		// and cancel the PlaylistStore
		if ((intent != null) && "com.welvirex.lagurohani.Audio309225.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This runs on the main thread, so it reaches a job already running in onHandleIntent.
			// The CANCEL intent is still queued, and onHandleIntent ignores it.
			cancelled = true;
			// sanity check - playlistStore might be null if called too soon
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			// sanity check - playlistExpander might be null if called too soon
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() without a start id stops the service even while intents are still queued.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
  /**
   * The store is left running while status is SAVING, so destroying the service does not cancel a
   * save in progress.
   */
  @Override
	public void onDestroy() {
		// need to cancel PlaylistStore but only if we aren't in the middle of saving
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
  
	/**
	 * These read the persisted status, not the field. A process killed mid-job leaves LOADING or
	 * EXPANDING stored until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
    
}

/*
 * An IntentService that runs load, expand and save requests for a playlist on its worker thread,
 * one intent at a time, and reports each outcome as a broadcast. Each status change goes into a
 * volatile field and is also committed to a private shared-preferences file, so the static helpers
 * can read the status from any component through a ContextWrapper. The loaded or expanded playlist
 * lives in a static field shared across the process: EXPAND works on what an earlier LOAD put
 * there, and SAVE writes whatever it holds. A cancel intent is acted on in onStartCommand on the
 * main thread, setting flags that the worker checks after its long steps.
 */
package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio309221_PlaylistManager extends IntentService {
	/**
	 * Prefixes the action, broadcast and preference-file names; the EXTRA_ keys use a different
	 * prefix without it.
	 */
	public static final String PACKAGE_NAME = "com.welvirex.lagurohani.Audio309221";	

	public static final String PREFERENCES_FILE_NAME = PACKAGE_NAME + ".PlaylistManager";
			
	public static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String EXTRA_FILES_RES_ID = "com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.welvirex.lagurohani.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.welvirex.lagurohani.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which setStatus stores the enum constant's name.
	 */
	private static String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can reach the task the
	 * worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Used to track whether playlist operations were cancelled.
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance and is shared by every caller of the
	 * package-private accessors.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	public Audio309221_PlaylistManager() {
		super("Audio309221_PlaylistManager");
	}
	
	/**
	 * Reads the preferences rather than the field, so it works even when no service instance
	 * exists; UNKNOWN is returned while the key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper cont) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref =
			cont.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS)) {
			String s = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		
		return status;
	}
	
	/**
	 * commit() writes synchronously, so the stored status is already updated when the broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save the status in the shared preferences so that it can be
		// queried by the user interface.
		SharedPreferences pref =
			getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor e = pref.edit();
			if (e != null) {
				e.putString(PREF_STATUS, status.name());
				e.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper cont) {
		return getStatus(cont) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cont) {
		PlaylistStatus cs = getStatus(cont);

		return (cs == PlaylistStatus.LOADING || cs == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cont) {
		PlaylistStatus cs = getStatus(cont);

		return (cs == PlaylistStatus.SAVING || cs == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns a playlist only when the loader ends neither cancelled nor failed and the file is
	 * fresh enough; a cancelled or failed loader yields null and leaves the status as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist pl = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// With the default one-day limit of 86,400,000 ms, a timestamp 25 hours old
					// gives 90,000,000 and marks STALE; a timestamp in the future also counts as
					// stale, and a limit of zero or less turns the check off.
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}								
			} catch (FileNotFoundException ex) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write, sets ERROR_SAVING and sends
	 * BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// Make sure there are no problems with the playlist or filename.
		boolean problem = (pl == null);
		if (!problem) {
			if (filename == null) {
				problem = true;
			} else {
				if ("".equals(filename)) problem = true;
			}
		}
		
		if (problem) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onStartCommand can cancel it; onDestroy leaves it alone while
			// the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(pl);
			if (this.loader == null) return;
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException ex) {
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}			
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (currentPlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				boolean bad = (filename == null);
				if (!bad) {
					if ("".equals(filename)) bad = true;
				}
				
				if (bad) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist pl = loadPlaylist(filename, maxAgeMs);
					
					// Checked after the load, so a cancel that arrives mid-load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers of PLAYLIST_LOADED can read
								// the new playlist through getCurrentPlaylist.
								currentPlaylist = pl;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status says why: STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}						
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				String playlistId;
				String[] files, titles, descriptions, trackTypes;
				
				// A local copy, so a setCurrentPlaylist call during expansion cannot swap the
				// playlist in use.
				Playlist currentP = currentPlaylist;
				
				if (currentP == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					int fileResId, titleResId, descResId,
						trackTypeResId;
					String filename;
					boolean saving;
	
					playlistId = currentP.id;
					// Each resource id is 0 when its extra is missing.
					fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					saving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentP.id);
						return;
					} else {
						Resources r = null;
						if (currentP != null) r = getResources();
						if (r != null) {
							// The expander takes the id and title here and the other metadata
							// below, so the new playlist keeps the current one's identity.
							this.expander = new Playlist.PlaylistExpander(currentP.id, currentP.title);
							if (this.expander != null) {
								// Populate the playlist for expansion.
								files = r.getStringArray(fileResId);
								titles = r.getStringArray(titleResId);
								descriptions = r.getStringArray(descResId);
								trackTypes = r.getStringArray(trackTypeResId);
								
								this.expander.description = currentP.description;
								this.expander.category = currentP.category;
								this.expander.creator = currentP.creator;
								this.expander.artwork = currentP.artwork;
								
								// Now do the expansion.
								newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel, by the flag or the expander, takes priority over a null result.
					if (cancelled || this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending, so receivers of PLAYLIST_EXPANDED read the
							// expanded playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving follows the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saving) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static field holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Did we get the ACTION_CANCEL flag?
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag that the playlist operations were cancelled.
				this.cancelled = true;
				
				// Set the loader and expander flags to cancel.
				if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				if (this.expander != null) this.expander.cancel();
				
				// Now stop the service.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel a load or expansion still in progress, unless a save is under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}

/*
 * A background service that loads, expands and saves a playlist, handling one request at a time on
 * IntentService's worker thread and reporting each outcome as a broadcast. Progress is held in a
 * status field and also written to private SharedPreferences, so other components can read it
 * through the static getStatus helpers without binding. The current playlist is a static shared
 * between the service and its callers: LOAD and EXPAND replace it, while SAVE and EXPAND read it.
 * CANCEL is acted on in onStartCommand, on the main thread, by flagging the running loader or
 * expander; the volatile fields carry those flags across threads.
 */
package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio309218_PlaylistManager extends IntentService {
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Shared across instances and threads without locking; it is read on the worker thread and may
	 * be set by callers through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	public Audio309218_PlaylistManager() {
		super("Audio309218_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; any other loader work is cancelled
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only when loading succeeds and the file is fresh. Otherwise it returns
	 * null, with status NOT_FOUND, ERROR_LOADING or STALE, or with status unchanged if the loader
	 * was cancelled or failed without an exception. The new loader is stored in the field first so
	 * that a CANCEL arriving mid-load can reach it.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		Playlist playlist = null;
		
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long nowDate = System.currentTimeMillis();
				
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = nowDate - loader.timestamp;
					
					// A maxAge of zero or less turns the age check off, and a negative age means a
					// timestamp in the future, which also counts as stale. Example: with the
					// default one-day limit of 86,400,000 ms, a file written 25 hours ago has age
					// 90,000,000 and is reported STALE without being read.
					if ((maxAge > 0) && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Keeps the in-memory status and the stored copy in step. commit writes synchronously, so a
	 * getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final String AUDIO309218_PLAYLISTMANAGER = "com.welvirex.lagurohani.Audio309218.PlaylistManager";
		final String STATUS_KEY = "STATUS";
		
		SharedPreferences settings = getSharedPreferences(
				AUDIO309218_PLAYLISTMANAGER, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status, so it reflects the last setStatus of any service instance; it gives
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final String AUDIO309218_PLAYLISTMANAGER = "com.welvirex.lagurohani.Audio309218.PlaylistManager";
		final String STATUS_KEY = "STATUS";
		
		SharedPreferences settings = context.getSharedPreferences(
				AUDIO309218_PLAYLISTMANAGER, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(
					settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Receivers tell the kind of failure apart by the STATUS extra, so callers set the status
	 * before calling this. The file name and playlist id are attached only when they are not null.
	 */
	private void broadcastError(String playlistFileName,
			String sourcePlaylistId) {
		final String AUDIO309218_PLAYLISTMANAGER = "com.welvirex.lagurohani.Audio309218.PlaylistManager";
		final String BROADCAST_ERROR = AUDIO309218_PLAYLISTMANAGER
				+ ".broadcast.ERROR";
		final String EXTRA_STATUS = "com.welvirex.lagurohani.PlaylistManager.extra.STATUS";
		final String EXTRA_FILENAME = "com.welvirex.lagurohani.PlaylistManager.extra.FILENAME";
		final String EXTRA_PLAYLIST_ID = "com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID";
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (sourcePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		
		sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A missing playlist or file name fails at once with ERROR_SAVING and an error broadcast,
		// without touching the loader.
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader field makes a later CANCEL act on this save rather than on an
		// earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				
				final String AUDIO309218_PLAYLISTMANAGER = "com.welvirex.lagurohani.Audio309218.PlaylistManager";
				final String BROADCAST_PLAYLIST_SAVED = AUDIO309218_PLAYLISTMANAGER
						+ ".broadcast.PLAYLIST_SAVED";
				final String EXTRA_FILENAME = "com.welvirex.lagurohani.PlaylistManager.extra.FILENAME";
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFileName);
				
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Action and extra names are built here and must match, character for character, the
			// strings used in the intents that start this service.
			final String AUDIO309218_PLAYLISTMANAGER = "com.welvirex.lagurohani.Audio309218.PlaylistManager";
			final String ACTION_CANCEL = AUDIO309218_PLAYLISTMANAGER
					+ ".action.CANCEL";
			final String ACTION_LOAD = AUDIO309218_PLAYLISTMANAGER
					+ ".action.LOAD";
			final String ACTION_EXPAND = AUDIO309218_PLAYLISTMANAGER
			+ ".action.EXPAND";
			final String ACTION_SAVE = AUDIO309218_PLAYLISTMANAGER
				+ ".action.SAVE";
			
			final String EXTRA_FILENAME = "com.welvirex.lagurohani.PlaylistManager.extra.FILENAME";
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				
				final String EXTRA_MAX_AGE = "com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS";
				// Without the extra, a playlist older than one day is treated as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				
				Playlist p = loadPlaylist(playlistFileName, maxAgeMillis);
				
				// Cancellation is checked after loading, so a CANCEL that arrived mid-load wins
				// over any result. The service-wide cancelled flag counts as well as the loader's
				// and expander's own states.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(playlistFileName, null);
				} else {
					if (p != null) {
						if (p != null) {
							final String BROADCAST_PLAYLIST_LOADED = AUDIO309218_PLAYLISTMANAGER
									+ ".broadcast.PLAYLIST_LOADED";
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is published before the broadcast so that receivers can
							// fetch it with getCurrentPlaylist.
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							
							sendBroadcast(broadcastIntent);
						}
					} else {
						final String BROADCAST_PLAYLIST_NOT_LOADED = AUDIO309218_PLAYLISTMANAGER
								+ ".broadcast.PLAYLIST_NOT_LOADED";
						final String EXTRA_STATUS = "com.welvirex.lagurohani.PlaylistManager.extra.STATUS";
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader stopped without an
						// exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
						
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist sourcePlaylist = Audio309218_PlaylistManager.getCurrentPlaylist();
				
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String sourcePlaylistId = sourcePlaylist.id;
				
				final String EXTRA_FILES_ID = "com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID";
				final String EXTRA_TITLES_ID = "com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID";
				final String EXTRA_DESCRIPTIONS_ID = "com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
				final String EXTRA_TRACK_TYPES_ID = "com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
				
				// Each extra holds the resource id of a string array that feeds the expander; the
				// id defaults to 0 when the extra is absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
				
				final String EXTRA_SAVE_AFTER = "com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// An empty file name turns saving off. A null name still follows the SAVE_AFTER
				// flag and is then reported by savePlaylist as ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(playlistFileName) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
				
				Playlist newPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null
						&& getResources() != null) {
					expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id,
							sourcePlaylist.title);
					
					if (expander != null) {
						String[] files = getResources().getStringArray(filesResId);
						String[] titles = getResources().getStringArray(titlesResId);
						String[] descs = getResources().getStringArray(descsResId);
						String[] types = getResources().getStringArray(typesResId);
	
						// Metadata is copied onto the expander before expanding, since the new
						// playlist is built from the expander.
						expander.description = sourcePlaylist.description;
						expander.category = sourcePlaylist.category;
						expander.creator = sourcePlaylist.creator;
						expander.artwork = sourcePlaylist.artwork;
	
						newPlaylist = expander.expand(files,
								titles,
								descs,
								types).build();
					}
				}
				
				// Checked again after expanding, so a CANCEL that arrived during the work discards
				// the result.
				if (cancelled || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, sourcePlaylistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					if (newPlaylist != null) {
						final String BROADCAST_PLAYLIST_EXPANDED = AUDIO309218_PLAYLISTMANAGER
								+ ".broadcast.PLAYLIST_EXPANDED";
						final String EXTRA_PLAYLIST_ID = "com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID";
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						
						sendBroadcast(broadcastIntent);
					}
					
					// Saving runs only after the EXPANDED broadcast, so listeners hear of the new
					// playlist before the status moves to SAVING or SAVED.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, playlistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE works on whatever playlist is current, and savePlaylist then moves the
				// status on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String AUDIO309218_PLAYLISTMANAGER = "com.welvirex.lagurohani.Audio309218.PlaylistManager";
			final String ACTION_CANCEL = AUDIO309218_PLAYLISTMANAGER
					+ ".action.CANCEL";
			
			final String action = intent.getAction();
			
			// This runs on the main thread while onHandleIntent may be busy, so the running job
			// sees the flag and states set here through the volatile fields. The intent still goes
			// to super afterwards and is queued, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

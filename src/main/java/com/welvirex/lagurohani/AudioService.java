/*
 * Owns a single MediaPlayer and moves it through Stopped, Preparing, Playing and Paused as
 * commands come in through onStartCommand and MediaPlayer callbacks. Each play call releases the
 * old player, points the playlist at the chosen index, picks a data source (an asset, a cached
 * path from the bound AudioCacheService, or the network URL) and prepares it asynchronously;
 * onPrepared then starts playback, and onCompletion asks the playlist where to go next. Every
 * state change is mirrored into the playlist's playerState and broadcast only within this app's
 * package.
 */
package com.welvirex.lagurohani;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Started and bound service that plays a screen's Playlist with a MediaPlayer: bundled assets
 * (under the playlist's folder), remote files (from the cached file when AudioCacheService holds
 * one), and live streams. Screens hand over the list with setPlaylist, drive it with the action
 * intents of getPlayAction() and the others, and follow it by the broadcasts below, each with
 * CATEGORY_DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The names are sent in STATE_CHANGED and stored by the screens, so they must not change. */
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION_PLAY = "com.welvirex.lagurohani.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.welvirex.lagurohani.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.welvirex.lagurohani.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.welvirex.lagurohani.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.welvirex.lagurohani.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.welvirex.lagurohani.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.welvirex.lagurohani.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.welvirex.lagurohani.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.welvirex.lagurohani.extra.CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = "com.welvirex.lagurohani.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.welvirex.lagurohani.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.welvirex.lagurohani.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.welvirex.lagurohani.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.welvirex.lagurohani.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.welvirex.lagurohani.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.welvirex.lagurohani.broadcast.ERROR";

	/**
	 * Where an auto-start would begin, with setAutoPlay. The screens clear both next to every
	 * setPlaylist and command, and the service starts nothing by itself.
	 */
	public int startIndex;
	private boolean autoPlay;

	private Playlist playlist;
	/** Used while there is no playlist. */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private int playerType;
	/**
	 * Non-null from play until releasePlayer; prepared is true only between onPrepared and the
	 * next release, and the getters check it before touching the player.
	 */
	private MediaPlayer player;
	private boolean prepared;
	/** The current track is read from the network, not from an asset or a cached file. */
	private boolean streaming;

	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// A binder that is not a ServiceBinder (none, under a test host) leaves no cache.
			cacheService = binder instanceof ServiceBinder
					? (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get() : null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		// BIND_AUTO_CREATE starts AudioCacheService if needed; the connection arrives later, so
		// until then cacheService is null and remote tracks stream from the network.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	/** Screens bind with the START or the play intent; the action does not matter here. */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// The player type changes only when the intent carries it, and it is echoed in every
			// STATE_CHANGED broadcast.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (playlist != null && playlist.size() > 0) {
				// The play button sends the list's current index, which is -1 when none is chosen.
				int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
				// Example: an index of -1 while the list's current index is 2 plays track 2; if
				// the current index is invalid too, track 0 plays.
				if (!playlist.isValidIndex(index))
					index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
				// Both the index and the loaded item must match, so a list replaced by setPlaylist
				// that holds a different track at that index is reloaded instead of resumed.
				if (state != PlaybackState.Stopped && index == playlist.getCurrentIndex()
						&& AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
					// The track is already loaded: play resumes it, or leaves it playing.
					if (state == PlaybackState.Paused) {
						player.start();
						setState(PlaybackState.Playing);
					}
				} else {
					play(index);
				}
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause acts only while Playing; a pause sent during Preparing is dropped.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// The new current index is loaded only when previous or advance reports a move;
			// otherwise playback is left as it is.
			if (playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				play(playlist.getCurrentIndex());
		}
		// START_NOT_STICKY keeps the system from recreating the service after it is killed while
		// no commands are pending.
		return START_NOT_STICKY;
	}

	/** Loads the list's track at index (a valid one) and plays it once prepared. */
	private void play(int index) {
		// Releasing first keeps only one MediaPlayer alive and clears prepared, so getPosition and
		// seekTo ignore the new track until onPrepared.
		releasePlayer();
		// The index is set before the source is opened, so a track that fails to open still
		// becomes the list's current one.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		// The partial wake lock keeps the CPU running during playback with the screen off, and it
		// needs the WAKE_LOCK permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			setDataSource(currentItem);
		} catch (IOException e) {
			// fail stops playback and broadcasts the message, so no Preparing state or track
			// broadcast is sent for a source that could not be opened.
			fail(e.toString());
			return;
		}
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT,
				getNowPlayingText()));
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		// prepareAsync returns at once; onPrepared or onError finishes the transition later.
		player.prepareAsync();
	}

	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		if (item.isAsset()) {
			// Asset uris are relative to the playlist's folder: folder "hymns" with uri "a.mp3"
			// opens "hymns/a.mp3", while an empty or null folder opens the uri as it is.
			String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
			AssetFileDescriptor fd = getAssets().openFd(path);
			try {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				// The descriptor is closed once setDataSource returns, and also when it throws.
				fd.close();
			}
		} else if (cacheService != null && cacheService.isCached(item.uri)) {
			// A cached copy is used instead of the network only while the cache service is
			// connected and reports the URL as cached.
			player.setDataSource(cacheService.getPath(item.uri));
		} else {
			streaming = true;
			player.setDataSource(item.uri);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/** Stopped first, since a screen blanks its title on Stopped and shows the message after. */
	private void fail(String message) {
		stop();
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
	}

	private void broadcast(Intent intent) {
		// setPackage keeps delivery within this app, and since every category on an intent must
		// appear in a receiver's filter, receivers have to declare CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private boolean isLive() {
		return currentItem != null && currentItem.source.isLive();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		// Playing is set only after start, so a receiver that sees Playing can read the position
		// and duration at once.
		setState(PlaybackState.Playing);
	}

	/**
	 * Moves on by the list's modes: OFF stops after the last track, ONE_TRACK plays the track
	 * again, ALL_TRACKS goes back to the first; with SHUFFLE each new pass gets a new order.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			// The list is reshuffled only when repeat-all wraps back to index 0, so each full pass
			// gets a new order, and the index is set to 0 again so the new pass begins at the
			// first slot of that order.
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS && playlist.getCurrentIndex() == 0) {
				playlist.shuffle();
				playlist.setCurrentIndex(0);
			}
			play(playlist.getCurrentIndex());
		} else {
			// With no next track or no list, the player is released and Stopped is broadcast.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + " (" + extra + ")");
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion and move to the next track.
		return true;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** The very list the screens adopt, or null. */
	public Playlist getPlaylist() {
		return playlist;
	}

	/** Replaces the list (null too) without touching the player; only commands change playback. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null)
			playlist.playerState = state;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title (its uri when it has none), or "" before any track. */
	public String getNowPlayingText() {
		if (currentItem == null)
			return "";
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	/** A track is loaded and prepared (Playing or Paused). */
	public boolean isPrepared() {
		return prepared;
	}

	/** Position in ms, or -1 when no track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, or -1 when no track is prepared and for a live stream. */
	public int getDuration() {
		return prepared && !isLive() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// streaming keeps its last value after release, so the player check makes this false once
		// playback has stopped.
		return player != null && streaming;
	}

	/** Seeks a prepared track that is not live, and tells the screens the new position. */
	public void seekTo(int position) {
		if (prepared && !isLive()) {
			player.seekTo(position);
			// The broadcast carries the requested position, not one read back from the player.
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// The mode is kept here as well, so a mode set while no list is loaded is still reported
		// by getRepeatMode.
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}

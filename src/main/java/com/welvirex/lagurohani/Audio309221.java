/*
 * Shows an audio playlist in a RecyclerView above a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback through a bound AudioService. The playlist is
 * either built directly from resource arrays or loaded and expanded by Audio309221_PlaylistManager
 * through intents. The result comes back as PlaylistManagerReceiver broadcasts, which adopt the
 * list, sync it into the service and redraw the rows. A second bound AudioCacheService handles
 * downloads, deletes and cache states, and CacheUpdateTask reconciles them off the main thread.
 * onStart binds both services and registers four receivers, and onStop saves, unbinds and
 * unregisters them, so those pairs must stay matched.
 */
package com.welvirex.lagurohani;

import android.Manifest;
import android.app.Dialog;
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

import com.welvirex.lagurohani.AudioService.PlaybackState;
import com.welvirex.lagurohani.CacheItem.CacheState;
import com.welvirex.lagurohani.Playlist.RepeatMode;
import com.welvirex.lagurohani.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for every control button and also the adapter's
 * item-click and context-menu listener, so PlaylistAdapter rows call back into onItemClick and
 * onCreateTrackContextMenu here.
 */
public class Audio309221 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Last text given to setTrackTitle. It is saved and restored across recreation and compared
	 * with the no_track string to decide whether a stop or new now-playing text blanks the title.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected from the binder's service reference and cleared only in onDestroy.
	 * Binding completes asynchronously after onStart, so nearly every method checks it for null
	 * first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
	 * when it is false.
	 */
	private boolean serviceBound;
	/**
	 * Null until AudioCacheServiceConnection connects. The download and delete actions fall back
	 * to sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A new task is started on each cache connection and cancelled in onStop, so a reconciliation
	 * scan never runs on past the started state.
	 */
	private CacheUpdateTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's scroll view. onSaveInstanceState stores it,
	 * onPrepareDialog reapplies it through a posted scrollTo, and showTrackInfoDialog resets it to
	 * 0.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are exactly what dialog 2 displays; each one round-trips through the
	 * saved-state bundle so a recreated dialog shows the same content without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while an info fetch is pending. onCreate treats a restored value as a reason to
	 * pass age 0 to the playlist load, and onSaveInstanceState stores it as a Parcelable only when
	 * set.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Holds whichever metadata, asset or file info task is running, so the progress dialog's
	 * cancel listener and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against by isNewUri to decide whether stream metadata is fetched; declared volatile
	 * so a write on one thread is visible on another.
	 */
	volatile String lastBadUri;
	/**
	 * Result of Playlist.isExpandable for this screen's resource arrays. It decides whether the
	 * list goes through the manager, whether onStop saves it and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean initialLoad;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentReachability themeHelper = new AndromoActivity.ParentReachability();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays; set for expandable playlists
	 * and restored from the bundle after recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The list the adapter shows. It can be replaced by the service's own object in
	 * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so comparisons
	 * elsewhere use isSameAs rather than identity.
	 */
	private Playlist playlist;
	private CacheConnectionHolder pendingCache;
	/**
	 * Cached seek bar. updateSeekBar looks it up again on every call, onStop sets it to null, and
	 * ProgressUpdaterRunnable stops touching it once it is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Cached title view. playTrack and onStop null it so the next setTrackTitle finds the view
	 * again, and updateSeekBar uses null here as the cue to refresh the title from the service.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Icon color from onToolbarSwatchReady, applied as the background of the controls layout.
	 */
	private int toolbarColor;
	/**
	 * -1 means no theme chosen yet.
	 */
	int themeId = -1;
	/**
	 * -1 in both means no sound request is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * Created lazily by showToast and then reused, so successive shuffle and repeat messages all
	 * go through one Toast object.
	 */
	private Toast toast = null;
	/**
	 * Alpha 0xDF over white is 223/255, about 87% opaque; applyToolbarColors replaces both values.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Holds bindService's return value, so onStop unbinds the cache connection only when binding
	 * was accepted, and the connection callbacks keep it current.
	 */
	private boolean cacheBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * These flags gate which context menu entries are added, and onContextItemSelected checks them
	 * again when an entry is chosen; showShareAction decides whether the share item stays in the
	 * options menu.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the blinking current-time label while paused; it flips on every blinker tick.
	 */
	private boolean blinkOn = false;
	/**
	 * The no-argument Handler binds to the thread that constructs the activity, so posted
	 * runnables run where views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 when no default display is found.
	 */
	private int lastRotation = -1;

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio309221_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		// Lowercasing "Audio" makes this always return "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * This builds "title (artist, album, year)", leaving out empty parts, and appends the uri for
	 * remote items. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)".
	 * With no title, only the uri is used. The result is always wrapped in listening_to, so a null
	 * item gives that text with an empty argument.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";

		if (audioItem != null) {
			description = audioItem.title;

			if (description != null && description.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					description += " (";

					if (hasArtist) {
						description += artist;

						if (hasAlbum)
							description += ", " + album;

						if (hasYear)
							description += ", " + year;
					} else if (hasAlbum) {
						description += album;

						if (hasYear)
							description += ", " + year;
					} else if (hasYear) {
						description += year;
					}

					description += ")";
				}

				// Remote items always end with their uri, so "Song (A)" with uri u becomes "Song
				// (A) u"; with no other text the uri is added without a leading space.
				if (audioItem.isStream()) {
					if (description.length() > 0)
						description += " ";

					description += audioItem.uri;
				}
			} else {
				// This branch handles a missing or empty title, and the uri, or an empty string
				// without one, becomes the whole description, so the stream-uri step above never
				// adds it a second time.
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0)
					description = audioItem.uri;
				else
					description = "";
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Types 1, 2 and 3 select ringtone, notification and alarm. The same number doubles as the
	 * permission request code, so onRequestPermissionsResult can map it back. Both pending fields
	 * return to -1 on every outcome: granted at once, declined, cancelled, or after the result
	 * callback.
	 */
	private void checkStoragePermissionAndSet(int type, final int index) {
		// Stored before any dialog or request because the dialog callbacks and
		// onRequestPermissionsResult read the type and index back from these fields, not from
		// arguments.
		pendingPermissionType = type;
		pendingTrackIndex = index;

		int permission = ContextCompat.checkSelfPermission(Audio309221.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// The platform returns true here after an earlier refusal, so an explanation dialog
			// comes first and only its OK button issues the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio309221.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio309221.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Without a rationale the system prompt is shown at once; its answer arrives in
				// onRequestPermissionsResult with the type as request code.
				ActivityCompat.requestPermissions(Audio309221.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// pendingPermissionType was just set to type, so this follows the caller's type; a
			// value outside 1..3 applies nothing.
			switch (pendingPermissionType) {
			case 1:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The file name must match savePlaylist and expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.welvirex.lagurohani.Audio309221.PlaylistManager.action.LOAD", null, this,
				Audio309221_PlaylistManager.class);
		intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309221_playlist.json");
		// The age limit is passed through unchanged: onCreate sends one day or 0, and onRestart
		// sends one day for a SAVED status.
		intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The expander is handed to the manager before the intent is sent, so it is in place when the
	 * EXPAND action arrives. The spinner starts here and stops on EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.welvirex.lagurohani.Audio309221.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio309221_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio309221/playlist_792367_568430_309221";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio309221_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio309221_track_files);
		intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio309221_track_titles);
		intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio309221_track_descriptions);
		intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio309221_track_types);
		intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309221_playlist.json");
		intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner is started last, after the EXPAND intent is queued; PlaylistManagerReceiver
		// collapses it when the manager reports back.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.welvirex.lagurohani.Audio309221.PlaylistManager.action.SAVE", null, this,
				Audio309221_PlaylistManager.class);
		intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309221_playlist.json");
		// The playlist is set on the manager before the SAVE intent that refers to it.
		Audio309221_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such as for
	 * an empty list, and that is stored as 0. refreshList reads listIndex back. playerState and
	 * currentTrack are written only when a playlist exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the row, state and track are stored before
					// onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then the request is kept in
	 * startProgressWhenReady, which that method checks and which survives recreation through the
	 * saved state.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		// Cleared even without a menu item, so a later onCreateOptionsMenu does not restart a
		// spinner for work that has already finished.
		startProgressWhenReady = false;
	}

	/**
	 * Pause shows only when playing and the service holds this playlist. Whenever both buttons are
	 * found, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();

		// Looked up lazily because the buttons exist only after the controls ViewStub has been
		// inflated in onCreate.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The seek bar is looked up on every call because onStop drops the cached reference. While the
	 * service plays, progressUpdater is posted 1000 ms ahead and then reschedules itself.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// Max and progress both come straight from the service's duration and
					// position, so a dragged value can be handed back to seekTo without
					// conversion.
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed only when no title view is cached, as right after
					// playTrack or onStop cleared it.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();

					// -1 means no position yet and shows as 0 and 0:00; a duration of -1 likewise
					// shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					// Only a playing service schedules the updater; a prepared but paused track
					// keeps a static position until the next state broadcast.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call; setOnSeekBarChangeListener replaces
				// the previous one rather than adding another.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags count. Seeking happens only when the service holds this
						// playlist; otherwise just the time label moves.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disabled when no service is known or it holds another playlist, so a drag here
				// cannot seek another screen's track.
				seekBar.setEnabled(false);
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until both the service and the new playlist exist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.PlaylistStore();

				// isEqualTo compares the service's list with the old playlist field; when they are
				// equal the index reconciliation below is skipped.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service playlist that matches neither the current nor the new playlist is
					// left alone, and the method returns without handing anything over.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int currentIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if it still points at the item being
					// played. Otherwise the item is looked up in the new list, first by item and
					// then by its uri. For example, if the service is at 4 but that item now sits
					// at 2, then 2 is used.
					if (currentIndex == -1
							|| !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							currentIndex = -1;
						}
					}

					// A lookup that found nothing (-1) leaves the new list's own current index.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}

				// Playback state is copied even when the index was not touched.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			// Reached when the service had no list, held one equal to the old list, or one
			// matching the new list; startIndex is reset whenever the list is handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative index plays nothing; otherwise the row becomes current and is sent to the
		// service through playTrack.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Group ids select the action in onContextItemSelected and the item id carries the
				// row index, so the chosen row needs no extra state between the two calls.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with telephony, matching the check
			// setTrackAsSound makes before accepting a ringtone.
			if (showRingtoneMenu && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

			if (showNotificationMenu)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if (showAlarmMenu)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareMenu)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this activity's playlist to the service first, so pressing play
					// always moves playback to this list, starting at its current index or at 0
					// without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (id == R.id.prev) {
				// While the service holds this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list is redrawn to show the
				// new row.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the button turns it off.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();

				// Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// with a toast naming the new mode.
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row index given in onCreateTrackContextMenu, and the group id selects the
	 * action. An id of -1 carries no row and goes to super.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		int index = menuItem.getItemId();

		if (index != -1) {
			switch (menuItem.getGroupId()) {
			// Groups 14 and 15 both play the chosen row, exactly as a row click does.
			case 14:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause, stop and rewind act only when the service holds this same playlist and the
			// row is playable, so they never touch another playlist's playback.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					// As in the other service actions, startIndex is reset and autoplay turned off
					// before the intent reaches the service.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, Audio309221.this,
							audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, Audio309221.this,
							audioService.getClass()));
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean needActivityRefresh = false;

					// Playback is rewound only for a playable row of this playlist. Otherwise only
					// the cached progress is reset, and only if the cache service is bound.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);

						needActivityRefresh = true;
					}

					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						needActivityRefresh = true;
					}

					if (needActivityRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					// Live streams are never downloaded. Without a bound cache service, the
					// request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY true
					// here and false in group 12.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteAudio(audioItem.uri);
						} else {
							Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Track info parks the item in pendingTrackInfoItem and shows progress dialog 3;
			// onPrepareDialog then starts the fetch for that item.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 1:
				// The show flags are checked again here as well as when the menu is built. Without
				// write-settings access the settings screen is requested first; otherwise the
				// storage check runs.
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if (showShareMenu) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String description = describeTrack(audioItem);

							if (description.length() == 0)
								description = getString(R.string.listening_to, AppColors.getThemeName(this, themeId));

							// The share text goes out as a plain-text ACTION_SEND, and the system
							// lets the user pick the receiving app.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}
				break;

			default:
				// Unknown groups return super's answer directly and skip the handled flag below.
				return super.onContextItemSelected(menuItem);
			}

			handled = true;
		}

		else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * requestCode is the type passed from checkStoragePermissionAndSet. Only 1..3 are handled
	 * here, and the index stored before the request picks the track.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// An empty grantResults, which the platform delivers when the request is interrupted,
			// is treated as a refusal.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared for every request code, including the ones passed to super.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Registered in onStart and unregistered in onStop, so it only updates the controls while the
	 * activity is started. It was registered without a handler, so onReceive runs on the main
	 * thread and may touch views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// another screen's playback never changes these controls.
			if (isCurrentPlaylistPlaying()) {
				if ("com.welvirex.lagurohani.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.welvirex.lagurohani.extra.STATE");
					intent.getIntExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant, and NullPointerException when the extra is missing.
					PlaybackState state = PlaybackState.valueOf(stateName);

					switch (state) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						// The blinker runs only while paused. Other states stop it and force the
						// time label visible, because a stop could land on the invisible phase.
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null)
							blinker.start();
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// A stop blanks the title unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
					}

					// Redrawn after every state change so the rows reflect the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				else if ("com.welvirex.lagurohani.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts are applied only while the seek bar is cached, that is
					// between updateSeekBar and onStop.
					if (seekBar != null) {
						int trackPosition = intent.getIntExtra("com.welvirex.lagurohani.extra.SEEK_POSITION", 0);
						seekBar.setProgress(trackPosition);
						setCurrentTime(TimeFormatter.format(trackPosition));
					}
				}

				else if ("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.welvirex.lagurohani.extra.NOW_PLAYING_TEXT");

					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						// While stopped, new now-playing text becomes an empty title unless the
						// no-track text is already shown. Empty or missing text becomes the
						// no-track text.
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}

					setTrackTitle(text);
				}

				else if (!"com.welvirex.lagurohani.broadcast.TRACK_CHANGED".equals(action)
						&& "com.welvirex.lagurohani.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE");

					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadUri; a null uri is never new, so no
	 * metadata fetch starts for it.
	 */
	private boolean isNewUri(String uri) {
		boolean isNew;

		if (uri != null) {
			if (!uri.equals(lastBadUri))
				isNew = true;
			else
				isNew = false;
		} else {
			isNew = false;
		}

		return isNew;
	}

	/**
	 * The activity's list and the service's list are changed together. When both refer to one
	 * list, it was just shuffled above, has the same order, and is not shuffled a second time.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Only turning shuffle on reorders the list; switching to SEQUENTIAL calls no reorder
			// here.
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		// The modes live in the shared "...AudioActivity" preferences, not the per-activity ones
		// used by savePosition. getShuffleMode and getRepeatMode read them before any playlist
		// value.
		SharedPreferences settings = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			switch (mode) {
			// SHUFFLE keeps the current drawable and only tints it active; the other cases reset
			// the icon and tint it inactive.
			case SHUFFLE:
				shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL: {
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			switch (mode) {
			// ONE_TRACK uses the repeat-one icon, while ALL_TRACKS and OFF share the plain repeat
			// icon and differ only in tint.
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The colorPrimary filter is replaced by the next setColorFilter call, so
				// ALL_TRACKS ends up tinted with activeColor.
				repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		// Service, playlist, indicator and stored preference are all updated together, so
		// getRepeatMode and the service agree on the same value afterwards.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text; later calls only swap the message on the same instance
			// and show it again.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; cancel goes
		// to the separate listener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio309221.this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request code 50 ties the settings screen's result back to onActivityResult, which then
	 * resumes the same type and index once write access is granted.
	 */
	private void requestWriteSettingsPermission(final int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

							// The package uri opens the write-settings page for this app, so the
							// name here must match the installed application id.
							intent.setData(Uri.parse("package:com.welvirex.lagurohani"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The settings screen's resultCode is not consulted; canWriteSettings is asked directly
	 * instead, since the user's choice is what matters.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 50, from the write-settings screen, is handled here; super always runs
		// as well.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both fields must still be set; if the dialog was cancelled in between they are
				// -1 and nothing is applied.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
					checkStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		boolean can;

		// Before API 23 (M), writing system settings needs no runtime grant, so the answer is
		// always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		} else {
			can = true;
		}

		return can;
	}

	/**
	 * Called with -1 from onCreate and with the swatch color from onToolbarSwatchReady; each call
	 * recomputes both colors and retints every control.
	 */
	private void applyToolbarColors(int newAccentColor) {
		// -1 means no explicit color, so the color is read from the toolbar theme. Because
		// 0xFFFFFFFF is -1 as an int, an opaque white passed in is treated the same way and is
		// never used directly.
		if (newAccentColor == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0) {
				// The toolbar theme's primary color, run through colorOf, becomes the active tint.
				int styleColor = ThemeUtils.colorOf(ThemeUtils.getPrimaryColor(this, themeResId));
				activeColor = styleColor;
			}
		} else {
			activeColor = newAccentColor;
		}

		// The inactive color starts equal to the active one and is blended with the toolbar theme
		// only when that theme resolves.
		inactiveColor = activeColor;

		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, themeResId), activeColor);
		}

		// Play, pause, previous, next, title and both time labels take the active color; shuffle
		// and repeat start inactive until an indicator update tints them for an active mode.
		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackNameText = (TextView) findViewById(R.id.track_title);

		if (trackNameText != null)
			trackNameText.setTextColor(activeColor);

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setTextColor(activeColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setTextColor(activeColor);
	}

	/**
	 * Each branch sets handled only when it fully consumes the item, and anything still false is
	 * offered to super afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// The shuffle items leave handled false, so super still sees them after the mode changes.
		// The repeat items count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off: {
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		}

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		// Stop counts as handled even without a bound service, in which case no intent is sent.
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, Audio309221.this, audioService.getClass()));

			handled = true;
			break;

		case R.id.share:
			String description = "";

			// The service's track comes first: its title unless it is the no-track text, plus the
			// uri for remote items. Without one, the playlist's current row is described. An empty
			// result falls back to listening_to with the theme's name.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					description = getString(R.string.listening_to, title);

				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.isStream()) {
					if (description.length() > 0)
						description += " ";

					description += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}

			if (description.length() == 0)
				description = getString(R.string.listening_to, AppColors.getThemeName(this, themeId));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
			break;

		case R.id.refresh: {
			// The scroll position is saved first, so refreshList after the expansion returns to
			// the same row.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.goto_current_track: {
			// scrollToPosition only brings the current row into view; it does not change the
			// current track.
			if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Order matters: the content view comes from super, then the controls stub is inflated,
	 * listeners attached and the list set up, and only then is the playlist chosen, because that
	 * path may call refreshList, which needs recyclerView and layoutManager.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio309221_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();

			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
		// so it can skip a full relayout.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks "not set"; the default theme fills it once.
		if (themeId == -1)
			themeId = AppColors.getDefaultTheme(this);
		boolean gettingTrackInfo = false;

		// Restoring these before the playlist decision matters, because a restored info dialog or
		// pending fetch changes the age limit passed to loadPlaylist.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// The title is set right away so the restored text shows before the service
			// reconnects.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// True only on a fresh start, never after recreation. It lets refreshList or the service
		// connection start track 0 once.
		initialLoad = savedInstanceState == null;

		// While the manager is loading or expanding, no new load starts. The expandable flags are
		// computed only on a fresh start, because a restore already read them from the bundle. The
		// spinner resumes only for an expansion.
		if (Audio309221_PlaylistManager.isLoadingOrExpanding(Audio309221.this)) {
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio309221_track_types, R.array.Audio309221_track_files);

			if (Audio309221_PlaylistManager.isExpanding(Audio309221.this))
				startRefreshAnimation();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio309221_track_types,
					R.array.Audio309221_track_files);

			// An expandable list always starts a manager load here; a restored info dialog or
			// pending fetch only changes the age limit to 0.
			if (playlistExpandable) {
				needRefreshAction = true;
				long ageInMilliseconds;

				if (showingTrackInfo || gettingTrackInfo)
					ageInMilliseconds = 0L;
				else
					ageInMilliseconds = 24L * 60L * 60L * 1000L;

				loadPlaylist(ageInMilliseconds);
			} else {
				// Without embedded tracks, the list is built directly from the resource arrays
				// with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio309221/playlist_792367_568430_309221";
				Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio309221_track_files,
						R.array.Audio309221_track_titles, R.array.Audio309221_track_descriptions,
						R.array.Audio309221_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = this.getClass().getName();
				// The list is built synchronously on this path, so refreshList can show it at once
				// and needRefreshAction stays false, which removes the refresh item from the menu.
				playlist = trackExpander.build();
				refreshList();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = windowService.getDefaultDisplay();

		if (defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();

		// -1 asks applyToolbarColors to take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * serviceStartRequested prevents a second bindService while the first bind is still pending;
	 * onStop clears both flags after unbinding. Each receiver is created only when null, and
	 * onStop unregisters and nulls it, so every registration is paired with one unregistration.
	 */
	protected void onStart() {
		super.onStart();
		// Reread on every start, so a changed player preference applies after returning to the
		// screen.
		streamingMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.welvirex.lagurohani.audio.action.START", null, Audio309221.this,
					AudioService.class);

			intent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);

			// The audio service is bound with a START action intent; the result arrives later in
			// AudioServiceConnection.onServiceConnected.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.welvirex.lagurohani.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.welvirex.lagurohani.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.welvirex.lagurohani.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.welvirex.lagurohani.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.welvirex.lagurohani.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.welvirex.lagurohani.Audio309221.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.welvirex.lagurohani.Audio309221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.welvirex.lagurohani.Audio309221.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.welvirex.lagurohani.Audio309221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.welvirex.lagurohani.Audio309221.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, intentFilter);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.welvirex.lagurohani.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// With no service known yet this only disables the seek bar; onServiceConnected calls
		// updateSeekBar again once the bind completes.
		updateSeekBar();
	}

	/**
	 * The playlist is saved only when expandable and when the manager is not already saving or
	 * expanding. The cached views are dropped so the next start finds them again.
	 */
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio309221_PlaylistManager.isSavingOrExpanding(Audio309221.this))
			savePlaylist();
		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the worker thread, and a cancelled AsyncTask never
			// reaches onPostExecute, so no redraw follows.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceStartRequested alone is enough to unbind, because bindService has already been
		// called even if the connection callback has not arrived.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (cacheBound) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Collapsing also clears the pending spinner flag, so a restart resumes it only if
		// onRestart starts a new expansion.
		stopRefreshAnimation();
	}

	protected void onDestroy() {
		super.onDestroy();

		// A running info task is cancelled and forgotten together with its pending item before the
		// service reference is dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * The keys must match the ones read in onCreate, including the "LastBad7Html" spelling.
	 * GettingTrackInfo is written only when a fetch is pending, so its absence restores as null.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is read only while the track-info dialog is open; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework asks for retained state during a configuration change; the next
		// onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	protected void onPause() {
		super.onPause();
		// savePosition runs on every pause, so the visible row, player state and current track are
		// stored even if the process is later killed.
		savePosition();
		retainingConfig = false;
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is reloaded on restart.
		if (playlistExpandable) {
			// The banner is refreshed only on this expandable path.
			AdManager.refresh();

			// The manager's last status decides between rerunning the expansion and reloading the
			// saved file.
			PlaylistStatus playlistStatus = Audio309221_PlaylistManager.getStatus(Audio309221.this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// This is the same one-day limit (86,400,000 ms) as in onCreate. An EXPANDED
				// status runs the expansion again and SAVED reloads from the file; any other
				// status leaves the list as it is.
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	protected void onUserLeaveHint() {
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				// The share item is always pinned as a toolbar action with the share icon.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Without a refresh action the item is removed and the reference cleared, so later
		// animation calls only set startProgressWhenReady.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady)
				startRefreshAnimation();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to show, so the checked submenu items follow the stored
		// modes even after they were changed from the control buttons.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

			if (shuffleMenu != null) {
				int id;
				ShuffleMode mode = getShuffleMode();

				if (mode == ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;

				MenuItem item = shuffleMenu.findItem(id);

				if (item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();

			if (repeatMenu != null) {
				int id;
				RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = repeatMenu.findItem(id);

				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The stored name wins over playlist and service values. Since OFF is the default, the
	 * fallbacks below are reached only if getSharedPreferences returns null. A stored name that is
	 * not a RepeatMode constant makes valueOf throw.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", MODE_PRIVATE);

		if (settings != null)
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the stored name first, then playlist, service, and finally
	 * SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;

		SharedPreferences settings = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", MODE_PRIVATE);

		if (settings != null)
			shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist; the list scrolls
	 * back to the row saved by savePosition.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as its context and listeners
			// and this screen's row layout; later calls only swap the playlist, keeping the
			// existing view holders.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio309221));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				// The saved row is restored on every refresh, including after each manager load or
				// expansion.
				int index = settings.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			if (initialLoad && playlist != null && audioService != null) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

				// Java groups this as isFinished() || (isPaused() && !sameAsService). A finished
				// service always restarts at track 0, but a paused one restarts only when it holds
				// another playlist. initialLoad is then cleared, so this runs at most once per
				// fresh creation.
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
					playTrack(0);

				initialLoad = false;
			}
		}
	}

	/**
	 * The playlist index is set before the adapter lookup. Nothing is sent unless the adapter
	 * returns an item and the service is connected. When not bound, the same play intent is used
	 * to bind; when bound, the seek bar is refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioItem audioItem = null;
		// The item comes from the adapter, not the playlist, so an index the adapter cannot map
		// sends nothing to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null)
			audioItem = adapter.getItem(index);

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio309221.this,
					audioService.getClass());

			intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", index);

			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar refresh the title for
			// the new track.
			trackTitleView = null;

			if (!serviceBound) {
				serviceStartRequested = true;
				// Binding with the same play intent connects the service; onServiceConnected then
				// completes the seek bar and indicator setup.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whatever its playback state. Controls,
	 * broadcasts and seeking all use this as their gate.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTrackTitle(String text) {
		// Stored even when the view is missing, so onSaveInstanceState still keeps the text.
		this.statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTime(String text) {
		// Looked up lazily and then kept; the blinker and the state handlers use this cached view
		// to show and hide the label.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * This reconciles cache entries off the main thread. A downloaded flag is cleared when storage
	 * is unavailable or the file is missing, and queued downloads start when online. PLAYING or
	 * STREAMING stays only on the service's current item, and that item gets PLAYING, STREAMING or
	 * PAUSED. activity must be assigned before execute. The result says whether the list needs
	 * redrawing.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio309221 activity;

		/**
		 * Runs on a worker thread but reads the activity's fields and calls both services
		 * directly.
		 */
		protected final Object doInBackground(Object[] params) {
			boolean needsSync = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean hasExternalStorage = NetworkState.isStorageAvailable();
				boolean hasInternet = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean sameAsService = activity.playlist.isSameAs(activity.audioService
							.getPlaylist());
					AudioItem currentItem = null;

					// With another playlist in the service, every later use of isCurrentItem is
					// paired with sameAsService, so no row is treated as current.
					if (sameAsService)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int count = activity.playlist.size();

					// isCancelled is checked on every row, so onStop's cancel ends the scan early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {
									// A downloaded entry is kept only if storage is available, the
									// uri is non-empty and a file exists at getPath(uri); a file
									// removed from disk therefore clears the flag.
									boolean stillDownloaded = (hasExternalStorage == true
											&& activity.cacheService != null && uri != null && uri.length() > 0 && (new File(
											activity.cacheService.getPath(uri))
											.exists()) == true);

									if (stillDownloaded == false) {
										activity.cacheService.setDownloaded(uri, false);
										needsSync = true;
									}
								}

								CacheState oldCacheStatus = cacheItem.state;

								// Queued entries are restarted only when connected, and never for
								// live sources.
								if (hasInternet == true && oldCacheStatus == CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if (oldCacheStatus == CacheState.PLAYING
										|| oldCacheStatus == CacheState.STREAMING) {
									if (!sameAsService || !isCurrentItem) {
										activity.cacheService.setStatus(uri, CacheState.STOPPED);
										needsSync = true;
									}
								}
							}

							if (sameAsService && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheState.STREAMING);
										needsSync = true;
									} else {
										activity.cacheService.setStatus(uri, CacheState.PLAYING);
										needsSync = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheState.PAUSED);
									needsSync = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flags are checked; playback
					// states are left as they are.
					int count = activity.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.downloaded) {
									boolean stillDownloaded = (hasExternalStorage == true
											&& activity.cacheService != null && uri != null && uri.length() > 0 && (new File(
											activity.cacheService.getPath(uri))
											.exists()) == true);

									if (stillDownloaded == false) {
										activity.cacheService.setDownloaded(uri, false);
										needsSync = true;
									}
								}
							}
						}
					}
				}
			}

			else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}

			}

			// The flag is boxed for onPostExecute, which unboxes it again.
			return new Boolean(needsSync);
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object result) {
			Boolean needsSync = (Boolean) result;

			// A cancelled task never redraws.
			if (!isCancelled() && needsSync && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private class AudioServiceConnection implements ServiceConnection {
		private AudioServiceConnection() {
		}

		/**
		 * When the service already holds an equal, non-empty playlist, the activity adopts the
		 * service's object, so both share one index and set of modes. A missing or empty one is
		 * given this activity's list. A different non-empty playlist is left untouched.
		 */
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder carries a reference to the service object itself, so this cast only works
			// for a service running in the same process.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			// A paused service starts the blinker at once, before the playlists are compared.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean isSame = playlist.isSameAs(servicePlaylist);

					if (isSame) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Cleared right after, so a fresh start plays track 0 only once, and only when the
				// service is stopped, or paused on another playlist, as in refreshList.
				if (initialLoad) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
						playTrack(0);
					initialLoad = false;
				}
			}

			// Indicators are refreshed from the stored modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	}

	/**
	 * This runs on the main thread through seekBar.postDelayed, repeating every 1000 ms. It stops
	 * once the service is not playing, and only updateSeekBar starts it again.
	 */
	private class ProgressUpdaterRunnable implements Runnable {
		ProgressUpdaterRunnable() {
		}

		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					// A position of -1 is passed to setProgress, which clamps it to 0, while the
					// label shows 0:00.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}

	/**
	 * -1 means no icon color, so the controls background is left unchanged. The swatch still
	 * reaches applyToolbarColors, where -1 means use the theme.
	 */
	protected void onToolbarSwatchReady(int iconColor, int swatchColor) {
		if (iconColor != -1) {
			toolbarColor = iconColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(swatchColor);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides the
		// ringtone option and refuses ringtones.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		String name;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * This needs external storage in the "mounted" state. Live streams are refused for every type,
	 * and ringtones are also refused without telephony. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;

			if (playlist != null) {
				// An invalid index leaves audioItem null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);

				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio309221.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio309221.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio309221.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Without mounted storage the toast names the requested type through getTypeName,
			// which throws for any type outside the three RingtoneManager values.
			Toast.makeText(
					Audio309221.this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Dialog 2 is the track info and dialog 3 the progress shown while that info is fetched.
	 * Cancelling 3 cancels the fetch and removes the dialog, so the next showDialog(3) builds a
	 * fresh one.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);

			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
			// content while the dialog exists.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio309221.this);

			dialog = builder.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so a later recreation
							// does not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}

		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			// Indeterminate because fetch time is unknown; it closes through removeDialog(3) when
			// the info arrives, the fetch fails, or the user cancels.
			progressDialog.setIndeterminate(true);

			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});

			dialog = progressDialog;
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Each info section (heading, line and text) is shown only when its value is non-empty, so
	 * blank fields leave no empty headings.
	 */
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Content is filled only while showingTrackInfo is true, which showTrackInfoDialog
			// sets just before showDialog(2).
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null) {
						// A missing or empty title shows the track_has_no_title text instead of a
						// blank line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleTextView.setText(trackInfoTitle);
						else
							titleTextView.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);

						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);

						if (artistLine != null)
							artistLine.setVisibility(View.GONE);

						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);

						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);

						if (albumLine != null)
							albumLine.setVisibility(View.GONE);

						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);

						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);

						if (yearLine != null)
							yearLine.setVisibility(View.GONE);

						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);

						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);

						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);

							// Posted so it runs after the new text is laid out, restoring the
							// offset saved in onSaveInstanceState.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);

						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);

						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The pending item is read once into a final local because the callbacks created below
			// must capture it.
			final AudioItem audioItem = pendingTrackInfoItem;

			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					// New metadata is fetched only when the uri differs from lastBadUri;
					// otherwise the dialog opens at once with empty metadata.
					if (isNewUri(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						MetadataFetchCallback metadataCallback = new Audio309221$16(Audio309221.this, audioItem);

						// Kept in trackInfoTask so the progress dialog's cancel listener can stop
						// it.
						trackInfoTask = new MetadataFetchTask(metadataCallback);
						((MetadataFetchTask) trackInfoTask).execute(new String[] { audioItem.uri });
					} else {
						showTrackInfoDialog(audioItem, ShoutcastMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					InfoListener fileInfoCallback = new InfoListener() {
						public void onTrackInfo(TrackInfo trackInfo) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// A track whose tags cannot be read reports the failure.
							if (trackInfo == null)
								handler.post(new Audio309221$19(Audio309221.this));
							else
								new Audio309221$17(Audio309221.this, audioItem).onTrackInfo(trackInfo);
						}
					};

					// Bundled assets are opened through AssetManager and handed over as a file
					// descriptor; any other uri goes to FileInfoTask as a string.
					if (audioItem.isAsset()) {
						trackInfoTask = new AssetInfoTask(fileInfoCallback);

						try {
							String assetPath = audioItem.uri;
							// The playlist is null while it still loads after a restart; the open then fails below.
							String path = playlist != null ? playlist.folder : null;

							// Assets live under the playlist folder: folder "audio" and uri
							// "a.mp3" open "audio/a.mp3". A null or empty folder uses the uri as
							// it is.
							if (path != null && !"".equals(path))
								assetPath = path + "/" + assetPath;

							AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);

							((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[] { assetDescriptor });
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still shows the item's
							// title and description. It is posted so it runs after this prepare
							// call returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
								handler.post(new Audio309221$18(Audio309221.this, audioItem));
						}
					} else {
						trackInfoTask = new FileInfoTask(fileInfoCallback);
						((FileInfoTask) trackInfoTask).execute(new String[] { audioItem.uri });
					}
				}
			} else {
				// Nothing is pending, as after a recreation without a saved fetch, so the progress
				// dialog is removed on the next loop pass instead of staying open.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/** Forgets the finished track-info task. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	/** The info dialog opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Forgets the item whose info was asked for, so a restart does not ask again. */
	void clearPendingTrackInfoItem() {
		pendingTrackInfoItem = null;
	}

	/**
	 * Callbacks can arrive from the info tasks, so the dialog work is posted to the handler. The
	 * progress dialog is removed before dialog 2 is shown. Artist, album and year are blanked, so
	 * those sections stay hidden.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			final ShoutcastMetadata nowPlayingMetadata = metadata;
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					// This compares by reference with ShoutcastMetadata.empty(); both null and
					// that value give the plain title.
					if (nowPlayingMetadata != null && nowPlayingMetadata != ShoutcastMetadata.empty()) {
						String nl = System.getProperty("line.separator");
						String songTitle = nowPlayingMetadata.getSongTitle();

						// A non-empty song title is appended to the track title after a blank
						// line, so title "Radio" and song "X" read "Radio", an empty line, then
						// "X".
						if (songTitle.length() > 0)
							trackInfoTitle = audioItem.title + nl + nl + songTitle;
						else
							trackInfoTitle = audioItem.title;

						// This builds five lines split by the platform line separator: status,
						// current/unique listeners, peak, max and bitrate. For example, online 1,
						// 12 current, 10 unique, 40 peak, 100 max and 128 bitrate fill those lines
						// in order.
						trackInfoShoutcast = (nowPlayingMetadata.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ nl
								+ getString(R.string.metadata_current_listeners,
										Integer.valueOf(nowPlayingMetadata.currentListeners),
										Integer.valueOf(nowPlayingMetadata.uniqueListeners))
								+ nl
								+ getString(R.string.metadata_peak_listeners,
										Integer.valueOf(nowPlayingMetadata.peakListeners))
								+ nl
								+ getString(R.string.metadata_max_listeners,
										Integer.valueOf(nowPlayingMetadata.maxListeners))
								+ nl
								+ getString(R.string.metadata_bitrate, Integer.valueOf(nowPlayingMetadata.bitrate));
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Only the description comes from the item itself; onPrepareDialog shows it
					// when it is non-empty.
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUri(audioItem.uri);
				}
			});
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's playlist and apply the repeat and shuffle modes from
	 * preferences. NOT_LOADED falls back to expanding from resources. An ERROR with
	 * ERROR_EXPANDING only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.welvirex.lagurohani.Audio309221.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// True when the service has no playlist or holds one equal to the old list. In
				// that case the service is switched to the new list after the sync.
				boolean sameAsService = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null) {
						if (servicePlaylist.isSameAs(playlist)) {
							sameAsService = true;
						}
					} else {
						sameAsService = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist result = Audio309221_PlaylistManager.getCurrentPlaylist();

				if (result != null) {
					// The manager's static current playlist is adopted as it is, and the stored
					// modes overwrite whatever modes it carried.
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saved right after loading, so the file carries the modes just applied.
					savePlaylist();

					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The seek bar and blinker are refreshed only after a load, not after an
					// expansion.
					updateSeekBar();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.welvirex.lagurohani.Audio309221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expansion also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.welvirex.lagurohani.Audio309221.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean sameAsService = false;

				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null) {
						if (servicePlaylist.isSameAs(playlist)) {
							sameAsService = true;
						}
					} else {
						sameAsService = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist result = Audio309221_PlaylistManager.getCurrentPlaylist();

				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stopped whether or not a playlist came back.
				stopRefreshAnimation();
			} else if (!"com.welvirex.lagurohani.Audio309221.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.welvirex.lagurohani.Audio309221.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws for a status name that is not in PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					// Any other status is ignored, leaving the spinner as it is.
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.welvirex.lagurohani.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private class AudioCacheServiceConnection implements ServiceConnection {
		private AudioCacheServiceConnection() {
		}

		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// This activity keeps its cache entries in its own file, "Audio309221_cache.dat".
			cacheService.switchCache("Audio309221_cache.dat");
			// A fresh reconciliation task runs on every cache connection, with its activity field
			// set before execute as CacheUpdateTask requires.
			cacheSyncTask = new CacheUpdateTask();
			cacheSyncTask.activity = Audio309221.this;
			cacheSyncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingCache = null;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only downloads started with AUTOPLAY true, as group 11 sends, play once finished or
			// already cached. The row is found by uri, so a list that no longer contains it plays
			// nothing.
			if (intent.getBooleanExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false) && (playlist != null)
					&& ("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				int index = playlist.indexOfUri(intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI"));
				if (index != -1)
					playTrack(index);
			}
		}
	}

	/**
	 * Connections are created with the activity and reused for every bind and unbind, so
	 * unbindService always receives the same object that was bound.
	 */
	private AudioCacheServiceConnection audioCacheServiceConnection = new AudioCacheServiceConnection();
	/**
	 * Null while stopped; onStart creates and registers it, and onStop unregisters it and sets it
	 * back to null.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();
	/**
	 * Field initializers run during construction, before onCreate, so blinker and progressUpdater
	 * are set before any lifecycle callback. Each tick flips currentTimeView between visible and
	 * invisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				// The flip happens after the visibility is set, and blinkOn starts false, so the
				// first tick hides the label and the second shows it again.
				blinkOn = !blinkOn ? true : false;
			}
		}
	});
	/**
	 * A single instance serves every postDelayed call, from updateSeekBar and from the runnable
	 * itself.
	 */
	private Runnable progressUpdater = new ProgressUpdaterRunnable();
}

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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

public class Audio309225 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

/***************************************************************************
 ** Class definitions
 */

    public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. Events are ignored unless the
     * service's playlist matches ours, so another list playing in the background never moves this
     * seek bar or title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only respond to events coming from our current playlist
        if (isPlayingCurrentPlaylist() == false) {
            return;
        }

        String action = intent.getAction();
        if ("com.welvirex.lagurohani.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.welvirex.lagurohani.extra.STATE");
            intent.getIntExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
            // valueOf throws when the state extra is missing or is not a PlaybackState name. The
            // service has to send a valid state with this action.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            switch (state) {
            case Preparing:
                // Get track title to display in status bar
                if (audioService != null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update play/pause button
            	updatePlayPauseButtons(true);

                // Stop blinking and force the time visible. The blinker may have left the view
                // hidden in the middle of a cycle.
                if (blinker != null && currentTimeView != null) {
                    blinker.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
                }

                // Update seek bar
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }

                // Update current time
                setCurrentTime("0:00");
                break;

            case Playing:
                updateSeekBar();

                // Update play/pause button
            	updatePlayPauseButtons(true);

                if (blinker != null && currentTimeView != null) {
                    blinker.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
                }

                break;

            case Paused:
                // Update play/pause button
            	updatePlayPauseButtons(false);

                // Paused only starts the blinker. The time view then keeps whatever visibility the
                // last tick gave it.
                if (blinker != null) {
                    blinker.start();
                }

                break;

            case Stopped:
                // Update seek bar
                if (seekBar == null) {
                    // Unlike the other states, Stopped looks the seek bar up itself when the field
                    // is null.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    seekBar.setProgress(0);
                }

                // Update current time
                setCurrentTime("0:00");

                // Update play/pause button
            	updatePlayPauseButtons(false);

                if (blinker != null && currentTimeView != null) {
                    blinker.stop();
                    currentTimeView.setVisibility(View.VISIBLE);
                }

                // Clear status text unless it shows the no-track message
                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle("");
                }

                break;

            default:
                break;
            }

            // Rows are redrawn on every state change so per-track play status updates.
            // recyclerView is set in onCreate, before onStart registers this receiver.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        } else if ("com.welvirex.lagurohani.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
                // The position is on the same scale as the seek bar maximum that updateSeekBar
                // takes from getDuration.
                int seekPosition = intent.getIntExtra("com.welvirex.lagurohani.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            }

        } else if ("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String newText = intent.getStringExtra("com.welvirex.lagurohani.extra.NOW_PLAYING_TEXT");
            // Null or empty text shows the no-track message. Otherwise, while the service is
            // stopped, the title is blanked unless it currently shows the no-track message.
            if (newText == null || newText.length() == 0) {
                newText = getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                // While stopped, clear the text unless it shows the no-track message
                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
            }
            setTrackTitle(newText);

        } else if ("com.welvirex.lagurohani.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to update

        } else if ("com.welvirex.lagurohani.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE");
            // The error text replaces the title. A null message leaves the title as it was.
            if (errorMessage != null) {
                setTrackTitle(errorMessage);
            }
        }
    }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (intent.getBooleanExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false) && (playlist != null)
                && ("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
            int index = playlist.indexOfUri(intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI"));
            if (index != -1)
                playTrackAt(index);
        }
    }
    }

    // Handles "service connected" and "service disconnected" events
    private ServiceConnection playerConnection = new ServiceConnection() {
    // Adopts the bound service, syncs the seek bar and the blinker, then reconciles playlists. The
    // service keeps whatever playlist it had when that playlist is neither empty nor matching
    // ours.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        serviceBound = true;

        // If slider exists, set it to correct position; if music is playing,
        // start it updating
        updateSeekBar();

        // If service was paused, allow the current time member to start blinking
    	if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
            if (blinker != null) {
                blinker.start();
            }
        }

    	// If we don't have a playlist, the playlist manager will handle initializing the audio service
    	if (playlist != null && audioService != null) {
            // Service playlist may still be empty, or may be an older version even if it is the same
            Playlist servicePlaylist = audioService.getPlaylist();
            // A null or empty service playlist is replaced by ours with autoplay off, so binding
            // alone never starts playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // Load service playlist
                audioService.setPlaylist(playlist);

                // Make sure we don't autoplay, no matter what was set previously
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

            } else if (playlist.isSameAs(servicePlaylist)) {
                // Service has the same playlist, but possibly an older version of it
                playlist = servicePlaylist;

                // Make sure we don't autoplay, no matter what was set previously
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Update playlist in adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // On a fresh launch, as in refreshPlaylistView, track 0 starts only if the service is
            // stopped, or paused on another playlist. Whichever of the two runs first clears
            // initialLoad.
            if (initialLoad) {
                if (audioService.isStopped() || (audioService.isPaused() && isPlayingCurrentPlaylist() == false)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
    	}

        // Reload playlist-dependent UI elements
        updateShuffleIndicator(loadShuffleMode());
        // Modes come from the preferences, not from the service, so a service on another playlist
        // cannot change these indicators.
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the bound flag is cleared here. audioService keeps pointing at the old service
        // until onDestroy.
        serviceBound = false;
    }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache file is named after this activity, so its download and progress state is
            // kept apart from other lists.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Load our cache
            cacheService.switchCache("Audio309225_cache.dat");

            // Bring the cache flags in line with the files on disk and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio309225.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Each tick flips the current-time view. blinkVisible holds the state for the next tick, so
     * with its initial false the first tick hides the view. This runnable never restores
     * visibility when the blinker stops, so callers that stop it set the view visible themselves.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
        // Blink current time while playback is paused
        if (currentTimeView != null) {
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = (blinkVisible) ? false : true;
        }
    }
    });
    /**
     * While the service plays, this polls it once a second, rescheduling itself through
     * postDelayed on the seek bar. The chain ends as soon as isPlaying is false, or once seekBar
     * is null after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
        // Update audio player UI, if any
        if (audioService != null) {
            if (seekBar != null) {
                int progress = audioService.getPosition();
                // -1 is the service's "no position" value. It still reaches setProgress, which
                // clamps it to the seek bar's range, while the time text shows 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // Keep updating timer periodically while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	
        } else if ("com.welvirex.lagurohani.SetRingtoneService.ERROR".equals(action)) {
    		
        }
    }
    }

    /**
     * Reacts to the playlist manager's broadcasts. It is registered in onStart and unregistered in
     * onStop, so a load or expand that finishes while the activity is stopped is not seen here.
     * onRestart asks the manager for its status again to cover that gap.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Restore the service's playlist only if the service is running and its
            // playlist either matches ours or isn't initialized yet
            boolean mustRestoreState = false;
            // This is decided before playlist is replaced below, so the service playlist is
            // compared against the previous playlist, not the new one. A service that has no
            // playlist yet also qualifies.
            if (audioService != null) {
                if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                    mustRestoreState = true;
                }
            }

            // Make sure playlist options are correct *before* resolving playlist
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            // New playlist is ready
            Playlist newPlaylist = Audio309225_PlaylistManager.getCurrentPlaylist();
            // The manager hands its result over through a static slot. When that slot is null,
            // nothing in this branch runs: the playlist, the service, the list and the indicators
            // all stay as they were.
            if (newPlaylist != null) {
            	// Don't lose loop/shuffle modes from previous playlist!
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

            	if (audioService != null && newPlaylist != null) {
                    // Make sure we don't lose current-item status between playlists
                    Playlist p = audioService.getPlaylist();
                    // resolved stays true when the service has no playlist, already holds this
                    // very playlist, or holds one that matches the new one. Only an unrelated
                    // service playlist clears it, and then the service is left on its own list.
                    boolean resolved = true;
                    if (p != null) {
                    	// Both the loaded and the expanded paths call this ahead of the isEqualTo and
                    	// isSameAs comparisons. Keep it first if those comparisons are reordered.
                    	Playlist.PlaylistStore();

                        // If service playlist isn't this very playlist
                        if (p.isEqualTo(playlist) == false) {
                            // If service playlist matches new playlist
                        	if (p.isSameAs(newPlaylist)) {
                                // The service playlist's own current index is kept while it still
                                // points at the track the service reports as current. Otherwise
                                // the current track is searched for in the new playlist, first by
                                // item and then by uri when the item search finds nothing.
                                int index = p.getCurrentIndex();
                                if (index == -1 || AudioItem.sameTrack(p.getItem(index), audioService.getCurrentItem()) == false) {
                                    // Get current track in full current playlist
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        // Try to find current track in new playlist
                                        index = newPlaylist.indexOf(currentItem);
                                        if (index == -1) {
                                            index = newPlaylist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        // With no current item in the service, -1 fails
                                        // isValidIndex below, so the new playlist keeps its own
                                        // current index.
                                        index = -1;
                                    }
                            	}

                        		// The index is applied as a position in the new playlist. Any
                        		// index that is -1 or out of range leaves the new playlist's
                        		// current index unchanged.
                        		if (newPlaylist.isValidIndex(index)) {
                        			newPlaylist.setCurrentIndex(index);
                        		}
                        	} else {
                        	    // Service is on an unrelated playlist; leave it alone
                        	    resolved = false;
                        	}
                        }

                        // Update play state
                        if (resolved) {
                            // The new playlist takes over the service's playback state.
                            // savePlaybackPosition later writes this state out as playerState.
                            newPlaylist.playerState = audioService.getPlaybackState();
                        }
                	}

                	// Update service playlist
                	if (resolved) {
                	    // startIndex is reset to 0 every time the service is given a playlist
                	    // here.
                	    audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                	}
            	}

                // Reload playlist UI elements
                refreshPlaylistView();

                // Reload playlist-dependent UI elements
                updateShuffleIndicator(loadShuffleMode());
                // The indicators read the preferences again rather than the playlist fields set
                // above. At this point both hold the same modes.
                updateRepeatIndicator(loadRepeatMode());

                // Save updated playlist to disk
                savePlaylist();

                // If we are just initializing the audio service, set its playlist
                if (mustRestoreState) {
                    // This can hand the service the playlist a second time. When resolved was
                    // false, this is the only place a service whose playlist matched the old list
                    // receives the new one. audioService was non-null when mustRestoreState was
                    // set.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }

                // Reflect updated state in seekbar, current time, total time and button state
                updateSeekBar();

                // If playlist is playing and service was paused, allow the current time member to start blinking
            	if (audioService != null && isPlayingCurrentPlaylist() == true) {
                	if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
            	}
            }
        		
        } else if ("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Asynchronously expand the playlist
            expandPlaylist();
            
        } else if ("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Restore the service's playlist only if the service is running and its
            // playlist either matches ours or isn't initialized yet
            boolean mustRestoreState = false;
            // Same resolution as in the loaded case, with two differences. This branch does not
            // call savePlaylist, because expandPlaylist asked the manager to save after expanding.
            // It also leaves the seek bar and blinker alone.
            if (audioService != null) {
                if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                    mustRestoreState = true;
                }
            }

            // Make sure playlist options are correct *before* resolving playlist
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            // Playlist was expanded and saved by the playlist manager
            Playlist newPlaylist = Audio309225_PlaylistManager.getCurrentPlaylist();
            // As in the loaded case, a null result changes nothing. The refresh spinner is still
            // hidden after this block.
            if (newPlaylist != null) {
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                if (audioService != null && newPlaylist != null) {
                    // Make sure we don't lose current-item status between playlists
                    Playlist p = audioService.getPlaylist();
                    boolean resolved = true;
                    if (p != null) {
                    	Playlist.PlaylistStore();

                        // If service playlist isn't this very playlist
                        if (p.isEqualTo(playlist) == false) {
                            // If service playlist matches new playlist
                        	if (p.isSameAs(newPlaylist)) {
                                int index = p.getCurrentIndex();
                                if (index == -1 || AudioItem.sameTrack(p.getItem(index), audioService.getCurrentItem()) == false) {
                                    // Get current track in full current playlist
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        // Try to find current track in new playlist
                                        index = newPlaylist.indexOf(currentItem);
                                        if (index == -1) {
                                            index = newPlaylist.indexOfUri(currentItem.uri);
                                        }
                                    } else {
                                        index = -1;
                                    }
                            	}

                        		if (newPlaylist.isValidIndex(index)) {
                        			newPlaylist.setCurrentIndex(index);
                        		}
                        	} else {
                        	    // Service is on an unrelated playlist; leave it alone
                        	    resolved = false;
                        	}
                        }

                    	// Update play state
                    	if (resolved) {
                    	    newPlaylist.playerState = audioService.getPlaybackState();
                    	}
                	}

                	// Update service playlist
                	if (resolved) {
                	    audioService.setPlaylist(newPlaylist);
                        audioService.startIndex = 0;
                	}
                }

                // Reload playlist UI elements
                refreshPlaylistView();

                // Reload playlist-dependent UI elements
                updateShuffleIndicator(loadShuffleMode());
                updateRepeatIndicator(loadRepeatMode());

                // If we are just initializing the audio service, set its playlist
                if (mustRestoreState) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                }
            }

			// Get rid of rotating refresh icon in title bar
			hideRefreshSpinner();

        } else if ("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	// Nothing to do

        } else if ("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.ERROR".equals(action)) {
            // This local shadows the statusText field. An error never changes the shown title.
            String statusText = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // valueOf throws for a status string that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING is acted on; any other error leaves the spinner running.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status) {
                case ERROR_EXPANDING:
        			// Get rid of rotating refresh icon in title bar
        			hideRefreshSpinner();
                	break;
                default:
                    break;
                }
            }
        }
    }
    }

    /**
     * Background pass that brings the cache service's per-track flags in line with the files on
     * disk and with what the audio service is doing. It returns whether the list needs redrawing,
     * and onPostExecute redraws only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio309225 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needRefresh = false;

            // Do we have a playlist and cache?
            if (activity.playlist != null && activity.cacheService != null) {
                // Get network state
                // Network state is read once per pass, not once per track.
                boolean networkAvailable = NetworkState.isConnected();

                // Is audio service playing the current playlist?
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is the empty item. No
                    // track here then counts as current, and any PLAYING or STREAMING entry is
                    // reset to STOPPED below.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the pass between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            // Skip empties
                            continue;
                        }

                        // Get current state of item in cache
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded == true) {
                                // If we can't verify that the downloaded file exists, clear the
                                // downloaded bit from the cache item
                                boolean fileExists = false;
                                if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                    String filePath = activity.cacheService.getPath(uri);
                                    fileExists = new File(filePath).exists();
                                }

                                if (fileExists == false) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued tracks are requested again only with a network. Live sources
                            // and items that cannot be cached are skipped. The flags match the
                            // plain cache entry in the context menu, so the track is not played
                            // when the download finishes.
                            if (networkAvailable == true && state == CacheItem.CacheState.QUEUED) {
                                // Re-issue a download request for queued tracks
                                if (item.isDownloadable() == true && item.source.isLive() == false) {
                                    activity.cacheService.download(item.uri, false, false);
                                }

                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Ensure that our cache status is still accurate
                                if (isPlayingCurrentPlaylist == false || isCurrentTrack == false) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                        }

                        // If audio service is playing current item, make sure our cache status
                        // is consistent
                        if (isPlayingCurrentPlaylist == true && isCurrentTrack == true) {
                            // This runs whether or not the track is already in the cache, so the
                            // current track always gets a status. A playing service marks it
                            // STREAMING or PLAYING, a paused one marks it PAUSED, and a stopped
                            // one changes nothing here.
                            if (activity.audioService.isPlaying()) {
                                // If track is streaming, set cache playing status to "streaming" instead
                                if (activity.audioService.isStreaming() == true) {
                                    // needRefresh is set even when the status already had this
                                    // value, so the list redraws on every pass while a track
                                    // plays.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    needRefresh = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    needRefresh = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the downloaded flags are checked. Playing and
                    // streaming statuses are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            // Skip empties
                            continue;
                        }

                        // Get current state of item in cache
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.downloaded == true) {
                                // If we can't verify that the downloaded file exists, clear the
                                // downloaded bit from the cache item
                                boolean fileExists = false;
                                if (activity.cacheService != null && uri != null && uri.length() > 0) {
                                    String filePath = activity.cacheService.getPath(uri);
                                    fileExists = new File(filePath).exists();
                                }

                                if (fileExists == false) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // onPostExecute reads this back as a Boolean. doInBackground never returns null.
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;

            // A cancelled task never redraws, even if it found changes before it stopped.
            if (isCancelled() == false && needRefresh == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

/***************************************************************************
 ** Data members
 */

    // Data state
    private CacheSyncTask cacheSyncTask;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids go to showDialog, onCreateDialog and onPrepareDialog. Any other id is passed to
     * the base class, so these must not clash with ids it uses.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Dialog member variables
    private View trackInfoView;

    // Theme state
    int themeStyle = -1;
    /**
     * -1 means no tone request is waiting. While one waits, pendingRequestCode holds the tone type
     * (1 ringtone, 2 notification, 3 alarm), which is also the permission request code, and
     * pendingTrackIndex holds the row.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Track info dialog state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Shoutcast utility state
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last stream uri that gave no usable metadata. It is volatile so a write from the
     * metadata callback is seen by the main thread, whichever thread the callback ran on.
     */
    volatile String lastBadUri;

    boolean showingTrackInfo;

    // Player state
    private PlayerType playerType = PlayerType.STREAM;

    // Status state
    private String statusText;

    // Data state
    private boolean playlistExpandable;
    /**
     * True only for a launch without saved state. It is cleared by whichever of onServiceConnected
     * or refreshPlaylistView acts on it first.
     */
    private boolean initialLoad;

    // View and runtime state
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before the refresh menu item existed. onCreateOptionsMenu
     * shows the spinner once the item is there.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;

    // Playlist state
    private Toast toast = null;

    // Audio state
    private Playlist playlist;

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private boolean serviceBound = false;
    /**
     * Blocks a second bindService while a bind is in flight. It is reset together with
     * serviceBound in onStop.
     */
    private boolean serviceStartRequested = false;
    private boolean cacheBound;
    private CacheConnectionHolder pendingCallback;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private AudioService audioService;
    private AudioCacheService cacheService;

    // UI elements
    private SeekBar seekBar;
    private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    // Runtime state
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    private int toolbarColor;

    // Data members
    private final Handler handler = new Handler();
    private int lastRotation = -1;

/***************************************************************************
 ** Properties
 */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309225_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

/***************************************************************************
 ** Events
 */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio309225_activity_title);

        // Initialize view stub for music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with NO_ID, so the inflated root keeps the id from the
        // music_controls layout. onToolbarSwatchReady looks that root up by R.id.music_controls
        // and casts it to LinearLayout.
        if (stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        stub.setInflatedId(View.NO_ID);
	        View inflated = stub.inflate();
	        if (inflated == null) {
	        	stub.setVisibility(View.GONE);
	        }
        }

        // Get button view references
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton prevTrack = (ImageButton) findViewById(R.id.prev);
        if (prevTrack != null) {
        	prevTrack.setOnClickListener(this);
        }
        ImageButton nextTrack = (ImageButton) findViewById(R.id.next);
        if (nextTrack != null) {
        	nextTrack.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
        	shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
        	repeat.setOnClickListener(this);
        }

        // audio_main must contain the recycler. It is dereferenced here and in several handlers
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the list, so the list can skip relayout on
        // notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeStyle == -1) {
            themeStyle = AppColors.getDefaultTheme(this);
        }

        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must stay identical to the ones written in onSaveInstanceState. A missing
            // key reads back as null, false or 0.
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore now-playing text for interface
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore player status
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If this is a fresh load, we need to create the playlist
        initialLoad = (savedInstanceState == null);

        // If our playlist manager is loading or expanding now, don't start another load
    	if (Audio309225_PlaylistManager.isLoadingOrExpanding(this) == false) {
        	// An expandable playlist is loaded or expanded by the playlist manager service. A
        	// non-expandable one is built right here from the resource arrays.
        	playlistExpandable = Playlist.isExpandable(this,
        		R.array.Audio309225_track_types,
        		R.array.Audio309225_track_files);

            if (playlistExpandable == true) {
            	// Load playlist from disk
                needRefreshAction = true;
            	// The age limit is one day. 0 is passed instead when the
            	// activity restores with track info showing or being fetched.
            	loadPlaylist((showingTrackInfo || getTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);

            } else {
            	// Create playlist synchronously; we have all the data we need
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Configure expander for this list
                expander.key = "Audio309225/playlist_792367_568430_309225";

                // Load track data from resources
                expander = expander.withTracks(this,
                    R.array.Audio309225_track_files,
                    R.array.Audio309225_track_titles,
                    R.array.Audio309225_track_descriptions,
                    R.array.Audio309225_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();

                expander.className = getClass().getName();
                playlist = expander.build();

                // Generate based on configured playlist
                refreshPlaylistView();
            }

    	} else {
    		// If this is first launch of activity, decide whether to show the refresh action
    		if (savedInstanceState == null) {
                // Decided only on first launch. After a rotation, the saved playlistExpandable and
                // needRefreshAction are kept.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio309225_track_types,
                    R.array.Audio309225_track_files);

        		// Fix refresh button
            	needRefreshAction = playlistExpandable;
    		}

    		// If playlist manager is currently expanding the playlist, show that
    		// we're "refreshing" the playlist
    		if (Audio309225_PlaylistManager.isExpanding(this)) {
    			// If the menu does not exist yet, this only records startProgressPending.
    			// onCreateOptionsMenu shows the spinner later.
    			showRefreshSpinner();
    		}
    	}

        // App works best with volume slider controlling music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.welvirex.lagurohani.R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 means no color was supplied, so the active color is taken from the toolbar theme.
        // onToolbarSwatchReady repeats this later with the real content color.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int contentColor) {
        // -1 means no background color. The controls then keep their background, but the buttons
        // are still recolored.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // Set background for music controls
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch (id) {
        // The track info dialog is created once and reused. onPrepareDialog refills trackInfoView
        // from the trackInfo fields each time it is shown.
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            // Both dismissal listeners clear showingTrackInfo. That flag is saved with the
            // instance state and gates the refill in onPrepareDialog.
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Note that user has dismissed dialog
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener () {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Note that user has dismissed dialog
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
        	// Cancelling the progress dialog abandons the fetch: the task is cancelled, the
        	// pending item cleared and the dialog removed. The next request then creates and
        	// prepares it from scratch.
        	ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
		            // Cancel track info task if we have one
		            if (trackInfoTask != null) {
		                trackInfoTask.cancel(true);
		                trackInfoTask = null;
		                trackInfoItem = null;

		                // Reset our dialog
		                removeDialog(DIALOG_GETTING_TRACK_INFO);
		            }
                }
			});
        	break;

    		default:
            dialog = super.onCreateDialog(id);
            break;
    	}

    	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	switch (id) {
        case DIALOG_TRACK_INFO:
            // Every optional field follows one pattern. Non-empty text shows its heading, divider
            // line and value; null or empty text hides all three.
            if (showingTrackInfo == true) {
                if (trackInfoView != null) {
                    TextView titleTextView;
                    View textHeading;
                    View textLine;
                    TextView textView;

                    // Set track title
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        	titleTextView.setText(trackInfoTitle);
                        } else {
                        	titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set hidden/visible state on artist
                    textHeading = trackInfoView.findViewById(R.id.artist_heading);
                    textLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textHeading != null) {
	                    	textHeading.setVisibility(View.VISIBLE);
	                    }
                        if (textLine != null) {
	                    	textLine.setVisibility(View.VISIBLE);
	                    }
                    	if (textView != null) {
	                    	textView.setText(trackInfoArtist);
	                        textView.setVisibility(View.VISIBLE);
	                    }
                    } else {
                        if (textHeading != null) {
	                    	textHeading.setVisibility(View.GONE);
	                    }
                        if (textLine != null) {
	                    	textLine.setVisibility(View.GONE);
	                    }
                    	if (textView != null) {
	                        textView.setVisibility(View.GONE);
	                    }
                    }

                    // Set hidden/visible state on album
                    textHeading = trackInfoView.findViewById(R.id.album_heading);
                    textLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textHeading != null) {
	                    	textHeading.setVisibility(View.VISIBLE);
	                    }
                        if (textLine != null) {
	                    	textLine.setVisibility(View.VISIBLE);
	                    }
                    	if (textView != null) {
	                    	textView.setText(trackInfoAlbum);
	                        textView.setVisibility(View.VISIBLE);
	                    }
                    } else {
                        if (textHeading != null) {
	                    	textHeading.setVisibility(View.GONE);
	                    }
                        if (textLine != null) {
	                    	textLine.setVisibility(View.GONE);
	                    }
                    	if (textView != null) {
	                        textView.setVisibility(View.GONE);
	                    }
                    }

                    // Set hidden/visible state on year
                    textHeading = trackInfoView.findViewById(R.id.year_heading);
                    textLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textHeading != null) {
	                    	textHeading.setVisibility(View.VISIBLE);
	                    }
                        if (textLine != null) {
	                    	textLine.setVisibility(View.VISIBLE);
	                    }
                    	if (textView != null) {
	                    	textView.setText(trackInfoYear);
	                        textView.setVisibility(View.VISIBLE);
	                    }
                    } else {
                        if (textHeading != null) {
	                    	textHeading.setVisibility(View.GONE);
	                    }
                        if (textLine != null) {
	                    	textLine.setVisibility(View.GONE);
	                    }
                    	if (textView != null) {
	                        textView.setVisibility(View.GONE);
	                    }
                    }

                    // Set hidden/visible state on shoutcast field
                    textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textHeading != null) {
	                    	textHeading.setVisibility(View.VISIBLE);
	                    }
                        if (textLine != null) {
	                    	textLine.setVisibility(View.VISIBLE);
	                    }
                    	if (textView != null) {
	                    	textView.setText(trackInfoShoutcast);
	                        textView.setVisibility(View.VISIBLE);
	                    }
                    } else {
                        if (textHeading != null) {
	                    	textHeading.setVisibility(View.GONE);
	                    }
                        if (textLine != null) {
	                    	textLine.setVisibility(View.GONE);
	                    }
                    	if (textView != null) {
	                        textView.setVisibility(View.GONE);
	                    }
                    }

                    // Set hidden/visible state on description
                    textHeading = trackInfoView.findViewById(R.id.description_heading);
                    textLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textHeading != null) {
	                    	textHeading.setVisibility(View.VISIBLE);
	                    }
                        if (textLine != null) {
	                    	textLine.setVisibility(View.VISIBLE);
	                    }
                    	if (textView != null) {
	                    	textView.setText(trackInfoDescription);
	                        textView.setVisibility(View.VISIBLE);

	                        // Make sure our saved scroll position gets restored properly
	                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                        if (scrollView != null) {
	                            // The scroll is posted so it runs after the dialog has laid out
	                            // its new text. Scrolling at once would clamp to the old content
	                            // height.
	                            scrollView.post(new Runnable() {
	                                @Override
    	                            public final void run() {
    	                                scrollView.scrollTo(0, trackInfoScrollY);
	                                }
	                            });
	                        }
	                    }
                    } else {
                        if (textHeading != null) {
	                    	textHeading.setVisibility(View.GONE);
	                    }
                        if (textLine != null) {
	                    	textLine.setVisibility(View.GONE);
	                    }
                    	if (textView != null) {
	                        textView.setVisibility(View.GONE);
	                    }
                    }
                }
            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // Get track info only if not already getting it
            final AudioItem item = trackInfoItem;
            // The fetch starts while the progress dialog is being prepared. After a restore that
            // brought back trackInfoItem, showing the dialog again fetches again.
            if (item != null) {
	            if (item.source.isLive()) {
	                // Has the URL changed?
	                String newUri = item.uri;
	                // A null uri, or the uri that last gave no metadata, skips the network and
	                // shows the dialog with the playlist's details only. Only a new uri is
	                // fetched.
	                if (isNewUri(newUri) == false) {
	                    showTrackInfo(item, ShoutcastMetadata.empty());
	                    return;
	                }

	                // Fetch this URL's metadata on a background thread
	                trackInfoItem = item;
                    // Remembers a URL that gave no usable metadata, then shows what it got
                    MetadataFetchCallback callback = new Audio309225$16(this, item);
                    MetadataFetchTask task = new MetadataFetchTask(callback);
                    trackInfoTask = task;
	                task.execute(newUri);

	            } else {
                    // Read file tags on a background thread
	                trackInfoItem = item;
                    // Called on the main thread when the tags are read
                    InfoListener callback = new Audio309225$17(this, item);
	                if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
	                    trackInfoTask = task;

	                    try {
	                        // Open asset file descriptor
	                        String uri = item.uri;
	                        // Asset paths are relative to the playlist folder when one is set. For
	                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
	                        // The playlist is null while it still loads after a restart; the open then fails below.
	                        String parentUri = playlist != null ? playlist.folder : null;
	                        if (parentUri != null && parentUri.equals("") == false) {
	                            uri = parentUri + "/" + uri;
	                        }
	                        // openFd throws for a missing asset or for one stored compressed. The
	                        // catch then shows only what the playlist knows about the track.
	                        task.execute(getAssets().openFd(uri));

	                    } catch (IOException e) {
	                        e.printStackTrace();

	                        // Reset our dialog
                            trackInfoTask = null;
                            trackInfoItem = null;

	                        if (handler != null) {
	                            // Show what we know about the track without file details
	                            handler.post(new Audio309225$18(this, item));
	                        }
	                    }
	                } else {
                        FileInfoTask task = new FileInfoTask(callback);
	                    trackInfoTask = task;
	                    task.execute(item.uri);
	                }
	            }

            } else {
                // Post a message to display selected item not available error
                if (handler != null) {
                	// Posted rather than done directly, because this runs while the dialog is
                	// still being prepared.
                	handler.post(new Audio309225$19(this));
                }
            	return;
            }

	        break;
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Attach menu options
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share on the action bar if sharing is enabled, otherwise remove it
        if (shareMenuEnabled == true) {
            // Display some actions on the action bar instead
        	MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        	if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        shareItem.setIcon(R.drawable.ic_share_black_24dp);
    	    }
        } else {
            // Remove item from the options menu
        	menu.removeItem(R.id.share);
        }

        // Remove refresh item if we can't do it; show progress only if pending
        if (needRefreshAction == true) {
        	// needRefreshAction decides whether the refresh item exists at all. Without the item,
        	// refreshMenuItem stays null and showing or hiding the spinner only updates
        	// startProgressPending.
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressPending == true) {
        		showRefreshSpinner();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId;
                switch (mode) {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Do default processing first
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean usedItem;

        switch (item.getItemId()) {
        // Scrolls to the current track, or says there is none.
        case R.id.goto_current_track:
			if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            usedItem = true;
			break;

        // The list position is saved first so the list can scroll back once the expanded playlist
        // replaces it.
        case R.id.refresh:
        	// Save current list position so it can be restored once the list is shown
        	savePlaybackPosition();

        	// Launch playlist expander; we should receive either an error or list expander complete event
        	expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

            usedItem = true;
            break;

        case R.id.share:
            String nowPlayingText = "";
        	// Prefers the service's title while it has a prepared track, skipping the no-track
        	// text. Otherwise the text is built from our playlist's current item. Stream items add
        	// their uri.
        	if (audioService != null && audioService.isPrepared() == true) {
                String titleText = audioService.getNowPlayingText();
	            if (titleText != null && titleText.length() > 0) {
	                if (titleText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = getString(R.string.listening_to, titleText);
	                }
	            }

	            AudioItem itemObject = audioService.getCurrentItem();
                if (itemObject != null) {
	                if (itemObject.isStream()) {
	                    String uri = itemObject.uri;
	                    if (nowPlayingText.length() > 0) {
	                        nowPlayingText += " ";
	                    }
	                    nowPlayingText += uri;
	                }
                }
            } else {
        		if (playlist != null && playlist.getCurrentIndex() != -1) {
        			// Get current playlist track title for interface
                    AudioItem itemObject = playlist.getCurrentItem();
        			nowPlayingText = buildNowPlayingText(itemObject);
        		}
            }
            if (nowPlayingText.length() == 0) {
                // Falls back to the listening_to text with the theme name when nothing else is
                // known.
                nowPlayingText = getString(R.string.listening_to, AppColors.getThemeName(this, themeStyle));
            }

            // Fire share activity with custom text from player
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);

            usedItem = true;
        	break;

        case R.id.shuffle_mode_on:
        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            usedItem = false;
        	break;

        case R.id.shuffle_mode_off:
        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            usedItem = false;
        	break;

        // Repeat changes need a playlist. Without one, the item goes on to the base class.
        case R.id.repeat_mode_single:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                usedItem = true;
            } else {
            	usedItem = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                usedItem = true;
            } else {
            	usedItem = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
                usedItem = true;
            } else {
            	usedItem = false;
            }
            break;

        case R.id.stop:
        	if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
            usedItem = true;
        	break;

        default:
            usedItem = false;
        	break;
        }

        // If the option menu's item wasn't handled, let the system handle it
        return (usedItem == true) ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
        	return;
        }

    	// Get selected item's title for header
    	AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The group id carries the action and the item id carries the row position.
            // onContextItemSelected decodes both.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info); // track info
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that report a phone.
        if (ringtoneEnabled == true && hasCellularPhone() == true) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone); // ringtone
        }
        if (notificationSoundEnabled == true) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound); // notification sound
        }
        if (alarmSoundEnabled == true) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound); // alarm sound
        }
        if (shareEnabled == true) {
            menu.add(4, position, 0, R.string.audio_context_menu_share); // share
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        boolean usedItem;

        // Get selected item
        int position = menuItem.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Decide what to do based on which submenu we're in
        switch (menuItem.getGroupId()) {
        case 6: // track info
            if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null) {
                    item.source.isLive();
                    trackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            usedItem = true;
            break;

        case 1: // ringtone
        	if (ringtoneEnabled == true) {
        	    // On API 23 and later, writing system settings needs its own user grant. Without
        	    // it the request is parked and the user is sent to the settings screen. The tone
        	    // type, 1, 2 or 3, travels through every later step.
        	    if (canWriteSettings() == true) {
        	        ensureStorageAndSetTone(1, position);
        	    } else {
        	        requestWriteSettingsPermission(1, position);
                }
            }
        	usedItem = true;
        	break;

        case 2: // notification sound
            if (notificationSoundEnabled == true) {
                if (canWriteSettings() == true) {
                    ensureStorageAndSetTone(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            usedItem = true;
            break;

        case 3: // alarm sound
            if (alarmSoundEnabled == true) {
                if (canWriteSettings() == true) {
                    ensureStorageAndSetTone(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            usedItem = true;
            break;

        case 4: // share
            Intent shareIntent = null;
            if (shareEnabled == true) {
                if (playlist != null) {
                    AudioItem itemObject = playlist.getItem(position);
                    if (itemObject != null) {
                        String sharePrompt = buildNowPlayingText(itemObject);

                        // If didn't get share prompt, make up a default one
                        if (sharePrompt.length() == 0) {
                            sharePrompt = getString(R.string.listening_to,
                                AppColors.getThemeName(this, themeStyle));
                        }

                        // Build our share intent
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, sharePrompt);
                    } else {
                        // Display selected item not available error
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Display no playlist error
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            usedItem = true;
            break;

        // Without a bound cache service, the request is sent as a start intent so it still runs.
        // The extras carry the uri and whether to play when the download is done.
        case 11: // cache and play
            if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null && item.isDownloadable() == true && item.source.isLive() == false) {
                    if (cacheService != null) {
                        // Download track and start playing when done
                        cacheService.download(item.uri, false, true);
                    } else {
                        // Service not yet started; start it now with the download request
                        Intent cacheIntent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", true);
                        startService(cacheIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            usedItem = true;
            break;

        case 12: // cache
            if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null && item.isDownloadable() == true && item.source.isLive() == false) {
                    if (cacheService != null) {
                        // Download track but don't play
                        cacheService.download(item.uri, false, false);
                    } else {
                        // Service not yet started; start it now with the download request
                        Intent cacheIntent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            usedItem = true;
            break;

        case 13: // cancel download
            if (playlist != null && cacheService != null) {
                item = playlist.getItem(position);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
            usedItem = true;
            break;

        case 14: // play
        case 15:
        	playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();

            usedItem = true;
        	break;

        case 16: // pause
            if (audioService != null && playlist != null) {
                // Only pause if the service is playing this track of our playlist
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // This acts only when the service holds a playlist matching ours and the row
                    // is playable. Autoplay is switched off before the command goes out.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            usedItem = true;
            break;

        case 17: // stop
            if (audioService != null && playlist != null) {
                // Only stop if the service is playing this track of our playlist
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            usedItem = true;
            break;

        case 18: // mark as not played
            boolean resetUI = false;
            if (audioService != null && playlist != null) {
                // If the service is playing this track, rewind it
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Rewinds the track in the service and also zeroes its saved progress in the
                    // cache.
                    audioService.seekTo(0);

                    // Mark track as not played in cache
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    resetUI = true;
                } else if (cacheService != null) {
                    // Mark track as not played in cache
                    cacheService.setProgress(playlist.getUri(position), 0);
                    resetUI = true;
                }

                // Update list item's status in our recyclerView
                if (resetUI) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            usedItem = true;
            break;

        case 19: // delete cached audio
            if (playlist != null) {
                item = playlist.getItem(position);
                if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteAudio(item.uri);
                    } else {
                        // Service not yet started; start it now with the delete request
                        Intent deleteIntent = new Intent("com.welvirex.lagurohani.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
            }
            usedItem = true;
            break;

        default:
            usedItem = false;
        	break;
        }

        // If context menu item wasn't handled, allow superclasses to handle it
        return (usedItem == true) ? true : super.onContextItemSelected(menuItem);
    }

    /**
     * onPause resets this flag to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that this instance is being retained across a configuration change
    	retainingInstance = true;

        // Perform default processing
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
    	super.onSaveInstanceState(saveState);

        // A non-null trackInfoItem means a fetch was in flight. onCreate restores it, and showing
        // the progress dialog again starts a new fetch.
        if (trackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        saveState.putString("LastBad7Html", lastBadUri);

        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true) {
            // Save scroll position of track info dialog
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll position is read live from the dialog, and only while it is
                    // showing. Otherwise the key is not written and reads back as 0.
                    trackInfoScrollY = scrollView.getScrollY();
                    saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);

        // Remember refresh and now-playing state
        saveState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Determine current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // If service hasn't been bound yet, start and bind it onto this activity
        if (serviceBound == false && serviceStartRequested == false) {
            // Binds once per start. serviceStartRequested blocks a second bindService before
            // onServiceConnected sets serviceBound.
            serviceStartRequested = true;
            Intent bindIntent = new Intent("com.welvirex.lagurohani.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service too; cacheConnection then runs the cache sync
        if (cacheBound == false) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Get handles on our status receivers
        if (audioServiceReceiver == null) {
            // Receivers are registered here and unregistered in onStop, so no service events
            // arrive while the activity is not visible. The updateSeekBar at the end of onStart
            // brings the controls up to date.
            IntentFilter iFilter = new IntentFilter("com.welvirex.lagurohani.broadcast.STATE_CHANGED");
            iFilter.addAction("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.welvirex.lagurohani.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.welvirex.lagurohani.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.welvirex.lagurohani.broadcast.ERROR");
            // A broadcast matches only if every category it carries is in the filter. Adding
            // DEFAULT lets broadcasts that carry it through, and broadcasts with no category match
            // anyway.
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        // Get a handle on our ring tone receiver
        if (ringtoneReceiver == null) {
        	IntentFilter iFilter = new IntentFilter("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET");
        	iFilter.addAction("com.welvirex.lagurohani.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
        		registerReceiver(ringtoneReceiver, iFilter);
        	}
        }

        // Get a handle on our playlist receiver, which will fire when the playlist manager
        // successfully loads the playlist from disk
        if (playlistReceiver == null) {
        	IntentFilter iFilter = new IntentFilter("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	iFilter.addAction("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	iFilter.addAction("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	iFilter.addAction("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.welvirex.lagurohani.Audio309225.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
        		registerReceiver(playlistReceiver, iFilter);
        	}
        }

        // Get a handle on our cache receiver
        if (audioCacheServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.welvirex.lagurohani.AudioCache.broadcast.STATUS_CHANGE");
            iFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADING");
            iFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED");
            iFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE");
            iFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.CANCELLED");
            iFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DELETED");
            iFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, iFilter);
        }

        // Hook up the seekbar/timer if we're currently playing
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    	// Save current list position so we can restore (scroll) it
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

	    // Save the playlist so that we persist any changes we made to it
        if (playlistExpandable == true && Audio309225_PlaylistManager.isSavingOrExpanding(this) == false) {
            // Skipped while the manager is saving or expanding, so stopping never starts a second
            // write of the same file.
            savePlaylist();
        }

    	// Clean up cache sync task
    	if (cacheSyncTask != null) {
    		// After cancel, onPostExecute does not run, so a pass cut short never redraws the
    		// list.
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}

        // Unbind from AudioCacheService
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind from AudioService
        if (serviceBound == true || serviceStartRequested == true) {
            // serviceStartRequested is cleared together with serviceBound, so the next onStart
            // binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // Release handle to our status receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Release handle to our ring tone receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }

        // Release handle to our playlist manager receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

        // Release handle to our cache receiver
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release UI elements
        trackTitleView = null;
        // The views are dropped so that setTrackTitle and updateSeekBar look them up again after a
        // restart. With seekBar null, a pending progress update ends its chain.
        seekBar = null;

        // Get rid of rotating refresh icon in title bar
		hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel track info task if we have one
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Clear reference to audio service
        audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, reload or re-expand it as needed
        if (playlistExpandable == true) {
            AdManager.refresh();

    		// Check the playlist manager's status for our playlist
    		PlaylistStatus playlistStatus = Audio309225_PlaylistManager.readStatus(this);
    		// Coming back from stopped: re-expand if the manager last reported EXPANDED, or reload
    		// from disk if it last reported SAVED. Any other status leaves the playlist alone.
    		if (playlistStatus == PlaylistStatus.EXPANDED) {
    			// Launch playlist expander; we should receive either an error or list expander complete event
    			expandPlaylist();

    		} else if (playlistStatus == PlaylistStatus.SAVED) {
    			// Load playlist from disk
    			loadPlaylist(DateUtils.DAY_IN_MILLIS);
    		}
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands the service our playlist and starts it at our playlist's
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
            	audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int playIndex = 0;
                if (playlist != null) {
                	playIndex = playlist.getCurrentIndex();
                }
                startIntent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", playIndex);
                startIntent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
        	// If we are currently playing the current playlist, we can issue track
        	// switch commands to the audio service
        	if (isPlayingCurrentPlaylist() == true) {
		        // Prev and next go to the service only while it holds our playlist. Otherwise only
		        // our current index moves and the list redraws; nothing plays until Play is
		        // pressed.
		        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        	} else {
        		// Otherwise, just change the current track until the user presses play
        		if (playlist != null) {
        			playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
        		} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
        } else if (id == R.id.next) {
        	// If we are currently playing the current playlist, we can issue track
        	// switch commands to the audio service
        	if (isPlayingCurrentPlaylist() == true) {
			    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        	} else {
        		// Otherwise, just change the current track until the user presses play
        		if (playlist != null) {
        			playlist.advance(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		            }
        		} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
        } else if (id == R.id.indicator_shuffle) {
        	// Any mode other than SEQUENTIAL counts as on, so a press turns shuffle off.
        	if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	} else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        } else if (id == R.id.indicator_repeat) {
        	// Each press cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
        	Playlist.RepeatMode mode = loadRepeatMode();
        	switch (mode) {
        	case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        		break;
        	case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        		break;
        	case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        		break;
        	default:
        		break;
        	}
        }
    }

    @Override
    public void onItemClick(int position) {
        // Play the selected track
        if (position >= 0) {
            // Negative positions, which mean no row, are ignored.
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the tone types passed to requestPermissions. A denial sets
        // nothing, and so does an empty result array, which the platform delivers when the request
        // was interrupted.
        switch (requestCode) {
        case 1: // ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted; set the tone
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2: // notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted; set the tone
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3: // alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted; set the tone
                setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            // Let superclass handle it
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Pending state is cleared for every request code, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        // 50 is the request code used to open the write-settings screen in
        // requestWriteSettingsPermission. The grant is checked again with canWrite instead of
        // being read from resultCode. The tone is then set from the parked fields only if both are
        // still set.
        case 50: {
            if (canWriteSettings() == true) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // We are allowed to write settings...
                    ensureStorageAndSetTone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

/***************************************************************************
 ** Implementation
 */

	private void savePlaybackPosition() {
    	// Save list index so that we can restore it
    	if (layoutManager != null) {
    		// NO_POSITION, when no row is fully visible (for example an empty list or a row taller
    		// than the view), is stored as 0.
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == RecyclerView.NO_POSITION) {
    			listIndex = 0;
    		}
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if (prefs != null) {
	        	SharedPreferences.Editor editor = prefs.edit();
	        	if (editor != null) {
                    editor.putInt("listIndex", listIndex);

	        		// Keep all playback positions in sync
	        		if (playlist != null) {
		            	// playerState must be non-null here, since name() is called on it.
		            	editor.putString("playerState", playlist.playerState.name());
		            	editor.putInt("currentTrack", playlist.getCurrentIndex());
	        		}

		            editor.commit();
		        }
	        }
    	}
	}

	/**
	 * Yields "audio_event".
	 */
	static private String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (M) no runtime grant exists for writing system settings, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Parks the tone type and the row, then asks the user. Agreeing opens the system screen, which
     * returns through onActivityResult with code 50. That path resumes ensureStorageAndSetTone
     * from these fields.
     */
    private void requestWriteSettingsPermission(int toneType, int trackIndex) {
        // Remember parameters for when we return from permission check
        pendingRequestCode = toneType;
        pendingTrackIndex = trackIndex;

        // Ask the user to allow writing system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int item) {
                    switch (item) {
                    case DialogInterface.BUTTON_POSITIVE: // User agreed
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app alone, not
                        // the general list.
                        intent.setData(Uri.parse("package:" + "com.welvirex.lagurohani"));
                        startActivityForResult(intent, 50);
                        break;

                    default: // User declined
                        // Forget all incoming parameters from permission check
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Forget all incoming parameters from permission check
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * True for a non-null uri that differs from the last one that gave no metadata. A null uri
     * counts as not new.
     */
    private boolean isNewUri(String uri) {
        if (uri != null && !uri.equals(lastBadUri)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean hasCellularPhone() {
    	TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing telephony service counts as having a phone. Only PHONE_TYPE_NONE reports that
    	// there is none.
    	if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
    		return true;
    	}

    	return false;
    }

    /**
     * Makes sure external storage may be written before the tone is set. The tone type doubles as
     * the permission request code, which lets onRequestPermissionsResult map 1, 2 and 3 back to
     * ringtone, notification and alarm. pendingTrackIndex carries the row across the request.
     */
    private void ensureStorageAndSetTone(int toneType, int trackIndex) {
        // Remember parameters for when we return from permission check
        pendingRequestCode = toneType;
        pendingTrackIndex = trackIndex;

        // Make sure we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        // A positive answer requests the permission again, using
                        // pendingRequestCode as the code. Declining or cancelling clears both
                        // pending fields, so a later permission result finds nothing to set.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int item) {
                            switch (item) {
                            case DialogInterface.BUTTON_POSITIVE: // User agreed
                                // Request permission again
                                ActivityCompat.requestPermissions(Audio309225.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            default: // User declined
                                // Forget all incoming parameters from permission check
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Forget all incoming parameters from permission check
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );

            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        toneType);
            }

        } else {
            // Permission has already been granted
            switch (toneType) {
            case 1: // ringtone
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2: // notification sound
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3: // alarm sound
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // The pending fields are cleared here only on the path where the permission was
            // already held. The request paths clear them in onRequestPermissionsResult instead.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The playlist reaches the manager through its static slot, not through the intent. The slot
     * is filled before startService, so the manager finds this playlist when it handles the
     * intent.
     */
    private void savePlaylist() {
        // Create an intent to save the playlist
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309225.PlaylistManager.action.SAVE", null, this,
            Audio309225_PlaylistManager.class);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309225_playlist.json");

        // Push our current playlist to our static playlist variable
        Audio309225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager for the saved playlist, with millisBetweenLoads as its maximum age. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which then triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long millisBetweenLoads) {
        // Create an intent to load the playlist
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309225.PlaylistManager.action.LOAD", null,
            this, Audio309225_PlaylistManager.class);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309225_playlist.json");
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", millisBetweenLoads);
        startService(intent);
    }

    /**
     * Seeds the manager's static slot with a playlist built without track resources, and passes
     * the resource array ids so the manager can fill it. SAVE_AFTER_EXPANDING asks the manager to
     * save the result, which is why PLAYLIST_EXPANDED does not call savePlaylist.
     */
    private void expandPlaylist() {
        // We have enough information to expand this playlist, so call for it
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309225.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio309225_PlaylistManager.class);

        // Configure expander for this list
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This key must stay identical to the one used when onCreate builds the playlist, so both
        // paths address the same stored playlist.
        expander.key = "Audio309225/playlist_792367_568430_309225";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();

        expander.className = getClass().getName();
        Audio309225_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309225_track_files);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309225_track_titles);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309225_track_descriptions);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309225_track_types);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309225_playlist.json");
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Make the ActionBar display the progress wheel object
        showRefreshSpinner();
    }

    private void refreshPlaylistView() {
    	if (recyclerView != null) {
    		// The adapter is created only once. Later calls swap its playlist, so the list's
    		// layout manager and listeners stay in place.
    		if (recyclerView.getAdapter() == null) {
    			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
    				playlist, R.layout.audio_list_row_audio309225));
    		} else {
                // Update playlist in adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
    		}

    		// Scroll list to last known position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Restores the first fully visible row saved by savePlaybackPosition, or 0 if none
                // was ever saved.
                int currentPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentPosition);
                }
            }

    		// On the initial load (rotating screen doesn't count), start the first track
            // if the service is stopped, or paused on another playlist
            if (initialLoad == true && playlist != null && audioService != null) {
                // Playing anything, or being paused on our playlist, leaves the service alone.
                // initialLoad is cleared either way, but only once the service is connected.
                boolean matchesService = playlist.isSameAs(audioService.getPlaylist());
                boolean mustPlay = audioService.isStopped();
                if (mustPlay == false && audioService.isPaused() == true) {
                    if (matchesService == false) {
                        mustPlay = true;
                    }
                }
                if (mustPlay == true) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
    	}
	}

	/**
	 * Moves our current index first, then takes the row from the adapter. Without an adapter or a
	 * row there, the service is never told. Dropping the cached title view lets the next
	 * updateSeekBar set the title from the service.
	 */
	private void playTrackAt(int position) {
        // Make sure playlist has correct state, setting it if necessary
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

        // Make sure item is valid; get item if it is
        AudioItem item = null;
        // The adapter can still be null before the playlist has been built.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }

    	// Have service set track index and start playback
    	if (audioService != null) {
            audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
            	null, this, audioService.getClass());
            // The track index travels in the intent, so the service does not depend on its
            // playlist's current index.
            startIntent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Update track title for current state
            trackTitleView = null;

            // Make sure service is bound to this intent; connection handler
            // will handle seekbar when service connection is reestablished
            if (serviceBound == false) {
                // When not bound yet, the service is bound with the same intent.
                // onServiceConnected then updates the seek bar.
                serviceStartRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                // If slider exists, set it to correct position; if music is playing,
                // start it updating
                updateSeekBar();
            }
    	}
	}

    private String getTypeLabel(int type) {
    	String label;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            // Only the three RingtoneManager types are accepted, and any other value throws.
            // Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * The checks run in this order: storage mounted, playlist present, row valid, not a live
     * stream, and a phone present when setting a ringtone. Each failure shows a toast and stops
     * before the service is started.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {
    	// If no external storage, we can't set the ringtone
    	String state = Environment.getExternalStorageState();
    	// Only MEDIA_MOUNTED passes. Read-only media also counts as unavailable.
    	if (Environment.MEDIA_MOUNTED.equals(state) == false) {
    		Toast.makeText(this,
    			getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
    			Toast.LENGTH_LONG).show();
    		return;
    	}

    	// If we don't have a current playlist, can't launch ringtone service
    	if (playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}

    	// Fetch selected item from our current playlist
        AudioItem item = null;
    	if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
    	}
        if (item == null) {
    		// The item the user selected is not available
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		return;
        }

        // A live stream can't be set as a ringtone
        if (item.source.isLive() == true) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // If device doesn't have a phone, it can't use ringtones
        if (hasCellularPhone() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
        }

        // Start the service that installs this item as the selected tone
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

	/**
	 * Before the menu item exists, this only records the request. onCreateOptionsMenu calls it
	 * again while startProgressPending is set.
	 */
	private void showRefreshSpinner() {
		// Show the progress indicator now, or once the menu item exists
        if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
        	startProgressPending = true;
        }
	}

	/**
	 * Always clears the pending request, so a hide that comes before the menu exists cancels an
	 * earlier show.
	 */
	private void hideRefreshSpinner() {
		// Hide the progress indicator again
        if (refreshMenuItem != null) {
        	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
	}

    /**
     * statusText is saved with the instance state and compared with the no-track text by the
     * receiver, so it always holds the text given to the title view.
     */
    private void setTrackTitle(String title) {
        // Set state
        statusText = title;

        // Set title for interface
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the seek bar up on every call, because onStop nulls the field. The bar is enabled only
     * while the service holds our playlist; otherwise it is disabled and keeps its value.
     */
    private void updateSeekBar() {
        // If the seekbar has been initialized, make sure it matches the service
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Make sure seekbar reports correct state for service
            if (audioService != null && isPlayingCurrentPlaylist() == true) {
                seekBar.setEnabled(true);

                // If the track is prepared, show its position and start the timer
                if (audioService.isPrepared()) {
                	// Set the maximum value for the track bar
                    seekBar.setMax(audioService.getDuration());

	                // Set now-playing text, if we haven't yet
	                if (trackTitleView == null) {
	                    setTrackTitle(audioService.getNowPlayingText());
	                }

                	// Set the progress bar to the current elapsed time
                    int progress = audioService.getPosition();
                    if (progress != -1) {
	                    seekBar.setProgress(progress);
	                    setCurrentTime(TimeFormatter.format(progress));
    	            } else {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
                    }

                    // Set the total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Keep updating slider/timer periodically while playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second chain, which progressUpdater keeps going for as
                        // long as the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Each call replaces the previous listener. setProgress calls made in code arrive
                // with fromTouch false and are ignored, so the receiver's position updates never
                // feed back into seekTo.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Dragging while the service is on another playlist only moves the time label.
                    if (fromTouch) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist() == true) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching ours, whatever its play state. Paused
     * and stopped also count.
     */
    private boolean isPlayingCurrentPlaylist() {
    	if (audioService != null && playlist != null) {
    		return playlist.isSameAs(audioService.getPlaylist());
    	} else {
    		return false;
    	}
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds our playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	// Don't show play button if we're already playing the current playlist
    	boolean definitelyPlaying = playing && isPlayingCurrentPlaylist();

    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
        if (playButton != null) {
        	if (definitelyPlaying == true) {
            	playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
    	}

    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
        if (pauseButton != null) {
        	if (definitelyPlaying == true) {
            	pauseButton.setVisibility(View.VISIBLE);
            } else {
            	pauseButton.setVisibility(View.GONE);
            }
    	}
    }

	private void setCurrentTime(String formattedTime) {
        // Display current time for interface
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formattedTime);
		}
	}

	private void setTotalTime(String formattedTime) {
	    // Display total time for interface
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(formattedTime);
		}
	}

    /**
     * Formats "Title (Artist, Album, Year)" from only the non-empty parts. For example, title
     * "Song", no artist, album "Hits" and year "1999" give "Song (Hits, 1999)", and a title with
     * none of the three gives "Song". The result is always wrapped in listening_to, even when
     * empty.
     */
    private String buildNowPlayingText(AudioItem itemObject) {
        String nowPlayingText = "";

        // Get now-playing status for audio item
        if (itemObject != null) {
            String titleText = itemObject.title;
            if (titleText != null && titleText.length() > 0) {
                String composerText = itemObject.artist;
                String albumText = itemObject.album;
                String yearText = itemObject.year;
                boolean hasComposer = (composerText != null && composerText.length() > 0);
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);
                if (hasComposer == true || hasAlbum == true || hasYear == true) {
                    // The parts are separated by ", " with no trailing comma.
                    nowPlayingText = titleText + " (";
                    if (hasComposer == true) {
                        nowPlayingText += composerText;
                        if (hasAlbum == true) {
                            nowPlayingText += ", " + albumText;
                        }
                        if (hasYear == true) {
                            nowPlayingText += ", " + yearText;
                        }
                    } else if (hasAlbum == true) {
                        nowPlayingText += albumText;
                        if (hasYear == true) {
                            nowPlayingText += ", " + yearText;
                        }
                    } else if (hasYear == true) {
                        nowPlayingText += yearText;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = titleText;
                }
                // Stream items add their uri after a space.
                if (itemObject.isStream() == true) {
                    String uri = itemObject.uri;
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += uri;
                }
            } else {
                // An item without a title falls back to its uri alone, and stream items get no
                // second copy of it.
                String url = itemObject.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = itemObject.uri;
                }
            }
        }

    	return getString(R.string.listening_to, nowPlayingText);
    }


    /**
     * Applies the mode to our playlist and to the service's, shuffling each one when shuffle is
     * turned on. Turning shuffle off only changes the mode field; the track order is not put back
     * here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String status) {
        // Make new shuffle selection persistent
    	if (playlist != null) {
            playlist.shuffleMode = newMode;

            // If we're switching to "shuffle" mode, shuffle the playlist now
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
    	}

        // Make sure service knows it, too
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = newMode;

            // If we're switching to "shuffle" mode, shuffle the service playlist
            // unless it has the same tracks as ours
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (p.hasSameTracks(playlist) == false) {
                        p.shuffle();
                    }
                } else {
                    // Always shuffle the playlist
                    p.shuffle();
                }
            }
        }

        // Reflect setting in interface
        updateShuffleIndicator(newMode);

        // Remember setting in our preferences for when the app restarts
        SharedPreferences prefs = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);
        // Stored as the enum name, which loadShuffleMode passes to valueOf. Renaming a ShuffleMode
        // constant makes settings saved earlier fail to read.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Display confirmation
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * The repeat mode goes to the service directly, while shuffle is set on the service's
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        // If service exists, set it into new mode
        if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }

        // Reflect setting in interface
        updateRepeatIndicator(repeatMode);

        // Remember setting in our preferences for when the app restarts
        SharedPreferences prefs = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which loadRepeatMode passes to valueOf. Renaming a
                // RepeatMode constant makes settings saved earlier fail to read.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display confirmation
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Update shuffle indicator based on current shuffle mode
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            // SHUFFLE only recolors the button and keeps whatever drawable it already shows.
            case SHUFFLE:
            	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Update repeat indicator based on current repeat mode
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
            case OFF:
            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            // ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable
            // and differ only in color.
            case ONE_TRACK:
            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

            	int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            	imageView.setColorFilter(color);
            	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
            	imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * -1 means no color was given, so the color is resolved from the toolbar theme. When that
     * theme attribute resolves to 0, the previous activeColor is kept.
     */
    private void applyThemeColors(int buttonActiveColor) {
        // Get active button color from attributes if we are not provided one
        if (buttonActiveColor == -1) {
            // Set active button color from current theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                activeColor = ThemeUtils.colorOf(toolbarColor);
            }
        } else {
            // Use toolbar active button color to set all our music buttons
            activeColor = buttonActiveColor;
        }

        // Derive inactive color from the active button color
        inactiveColor = activeColor;
        // The inactive color starts as the active color and is derived from it only when the
        // toolbar theme resolves.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, activeColor);
        }

        // Set up play button with toolbar active button color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set up pause button with toolbar active button color
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set up track title and current time with toolbar active button color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Set up prev and next buttons with toolbar active button color
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
        	imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set up shuffle and repeat indicators with the inactive color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
        	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
        	imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Set up total time with toolbar active button color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The preference is read first, and a missing key reads as SEQUENTIAL. valueOf throws for a
     * stored name that is not a ShuffleMode constant. The fallbacks below apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
            	mode = playlist.shuffleMode;
        	} else if (audioService != null) {
            	mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }

        return mode;
    }

    /**
     * The preference is read first, and a missing key reads as OFF. valueOf throws for a stored
     * name that is not a RepeatMode constant. The fallbacks below apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
            	mode = playlist.repeatMode;
        	} else if (audioService != null) {
            	mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
        }

        return mode;
    }

    /**
     * The same click listener is registered twice. Callers' listeners switch on BUTTON_POSITIVE
     * and treat every other value as a decline.
     */
    private void showConfirmDialog(String message,
    	DialogInterface.OnClickListener onClickListener,
    	DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Clears the pending fetch at once, then does all dialog work on the handler. Stream metadata
     * is shown only when info is non-null and not the shared empty instance; otherwise the dialog
     * shows the playlist's title and description only.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        // Clear pending request state
        trackInfoTask = null;
        trackInfoItem = null;

        // Have activity handler show the new track info
        if (handler != null) {
            handler.post(new Runnable() {
            @Override
            public final void run() {
                // Display the shoutcast info
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                if (info != null && info != ShoutcastMetadata.empty()) {
                    String lineSeparator = System.getProperty("line.separator");

                    // Compose title line
                    String title = info.getSongTitle();
                    // The stream title goes under the track title after a blank line. For example,
                    // item "Radio" with stream title "Song" gives "Radio", an empty line, then
                    // "Song".
                    if (title.length() > 0) {
                    	trackInfoTitle = item.title + lineSeparator + lineSeparator + title;
                    } else {
                    	trackInfoTitle = item.title;
                    }

                    // Extract current information into trackInfoShoutcast
                    String shoutcast = "";
                    // Any non-zero online value shows the online text.
                    shoutcast += (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator;
                    shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                    shoutcast += getString(R.string.metadata_bitrate, info.bitrate);

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
            		trackInfoScrollY = 0;

    		        showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUri(item.uri);
                } else {
                	trackInfoTitle = item.title;
                	trackInfoArtist = "";
                	trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
    		        showingTrackInfo = true;
    		        showDialog(DIALOG_TRACK_INFO);

    		        isNewUri(item.uri);
                }
            }});
        }
    }

    /** Track info helpers ($17, $18): the fetch task is done. */
    void clearTrackInfoTask() { trackInfoTask = null; }

    /** Track info helpers ($17, $18): the item is no longer pending. */
    void clearPendingTrackInfoItem() { trackInfoItem = null; }

    /** Track info helpers ($17, $18): the dialog opens scrolled to the top. */
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

/***************************************************************************
 ** Global data
 */

    private static boolean autoStartEnabled = true;
    private static AndromoActivity.ParentReachability parentChecker;

    static {
        // Initialize static variables
        parentChecker = new AndromoActivity.ParentReachability();

    }
}

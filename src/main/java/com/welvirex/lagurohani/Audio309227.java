/*
 * An Android activity that lists a fixed set of audio tracks in a RecyclerView, controls playback
 * through a bound AudioService and tracks downloads through a bound AudioCacheService. The
 * playlist is either built directly from resource arrays in onCreate or, when it is expandable,
 * loaded or expanded by Audio309227_PlaylistManager; results come back as broadcasts that
 * PlaylistManagerReceiver adopts. onStart binds both services and registers four broadcast
 * receivers, and onStop unbinds and unregisters them again. The shared `playlist` field feeds the
 * list adapter, the service and the context-menu actions, and syncPlaylistWithService keeps its
 * current index aligned with the service. Shuffle and repeat modes persist in a shared preferences
 * file, and track-info dialog state survives recreation through the saved-instance bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio309227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean isFirstLaunch = true;

    /**
     * Yields "audio_event": the literal "Audio" lowercased, with the suffix appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type constant to the localized label used in startSetRingtone's error
     * toasts. The callers in this class pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
     * chosen from the request codes 1 to 3.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            // Any other type is a programming error, so it throws IllegalArgumentException instead
            // of returning a blank label.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return typeName;
    }
    
    // Contains classes in the parent/up/back hierarchy.
    private static AndromoActivity.ParentReachability parentLookup = new AndromoActivity.ParentReachability();

    // Playlist stuff
    int themeIndex = -1;
    
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
     * and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Toolbar swatch color from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Null until onCreate builds it or a PlaylistManager broadcast delivers one, so most users
     * check it first. After onServiceConnected adopts the service's copy, this field and the
     * service can share the same object.
     */
    private Playlist playlist;

    /**
     * Row taps from PlaylistAdapter land here. A negative index is ignored; otherwise the row
     * becomes current and starts through playTrackAt.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for row i and adds nothing when there is no playlist or the index
     * is out of range. A row with an item gets its title as header plus the track-info entry in
     * group 6; a null item gets only the generic header. The remaining entries depend on the show*
     * flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone type; startSetRingtone repeats
            // this check and shows an error toast instead.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (showNotificationOption) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (showAlarmOption) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * These flags decide which context-menu entries are added and whether the matching
     * onContextItemSelected cases act; showShareAction controls the toolbar share item in
     * onCreateOptionsMenu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    
    /**
     * pendingRequestCode and pendingTrackIndex carry the chosen ringtone action and row across the
     * asynchronous rationale dialog, the system settings screen and the permission callback. Both
     * at -1 means nothing is pending, and every refusal or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Second step of the ringtone chain, reached after write-settings access is confirmed. It
     * records the pending action and, when storage access is missing, shows a rationale or
     * requests the permission; onRequestPermissionsResult then finishes the work. When access is
     * already granted it sets the sound at once.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        // A grant here means the permission dialog is skipped and the switch below runs
        // synchronously.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The same listener serves both buttons, so the button id decides
                                // the outcome: only positive continues to the system permission
                                // request.
                                switch (i) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is passed on so
                                        // onRequestPermissionsResult can map it back to the
                                        // ringtone, notification or alarm type.
                                        ActivityCompat.requestPermissions(Audio309227.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or a tap outside the dialog counts as refusal and drops the
                            // pending action.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 choose ringtone, notification and alarm; any other code
            // does nothing beyond clearing the pending state.
            switch (requestCode) {
                case REQUEST_STORAGE_RINGTONE:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case REQUEST_STORAGE_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case REQUEST_STORAGE_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                
                default:
                    break;
            }
            
            // The action already ran, so the pending values are cleared for the next request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the PlaylistManager service to read the saved playlist file. The answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second makes
     * PlaylistManagerReceiver expand from resources. onCreate passes one day or 0 as the age
     * limit, onRestart one day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Load existing playlist if found.
        Intent loadIntent = new Intent("com.welvirex.lagurohani.Audio309227.PlaylistManager.action.LOAD",
                null,
                this,
                Audio309227_PlaylistManager.class);

        loadIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The age limit is handed to the service, which applies it.
        loadIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        // startService returns at once; `playlist` stays unchanged until the broadcast is handled.
        startService(loadIntent);
    }

    // Track info
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO and refilled by onPrepareDialog; null
     * before the first track-info dialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the dialog sections; a null or empty value hides its heading,
     * line and text. All are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. It is set before DIALOG_PROGRESS is shown, parcelled under
     * "GettingTrackInfo" so the fetch restarts after recreation, and cleared when a result is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Last live-stream uri whose metadata fetch gave nothing; volatile so a write from another
     * thread is seen by isNewUri on the main thread.
     */
    volatile String lastBadUri;

    /**
     * Created with the activity on the main thread, so posts run on the main looper; task
     * callbacks use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Builds the "listening to" text for sharing. The title is followed by whichever of artist,
     * album and year are non-empty, comma-separated in brackets; a stream also gets its uri after
     * a space. Example: title "Song", artist "A", no album, year "1999", not a stream gives "Song
     * (A, 1999)". A title-less item falls back to its uri, or to an empty string.
     */
    private String getListeningText(AudioItem audioItem) {
        String text;

        if (audioItem != null) {
            text = audioItem.title;

            // A non-empty title is needed before any detail is added.
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is opened only when at least one detail exists, so a bare title gets
                // no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    text = details + ")";
                }

                // Streams add their address so the recipient can open the station.
                if (audioItem.isStream()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + audioItem.uri;
                }
            } else {
                // With no title, the uri stands in without brackets and regardless of stream type.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // The assembled text is inserted into the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Shows the info dialog for a live stream. It clears the loader and pending item at once, then
     * posts the UI work to the main handler, so it can be called from a task callback as well as
     * from onPrepareDialog. The posted code removes the progress dialog, fills the fields that
     * onPrepareDialog reads, and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio309227.DIALOG_PROGRESS);

                    // The empty() sentinel is compared by reference and treated like no metadata.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A current song title from the stream is added under the item title after
                        // a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        
                        // The Shoutcast block lists online or offline status, then current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so values from an earlier non-live track
                    // do not reappear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens at the top, not at the previous track's offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields must be set first because showDialog calls onPrepareDialog, which
                    // copies them into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Audio309227$17 and $18 fill the info dialog themselves. Like showTrackInfo, they first drop
     * the finished loader and the pending item here.
     */
    void clearTrackInfoRequest() {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
    }

    // The info dialog opens at its top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Refreshes play and pause buttons from the service's current playing state; no service counts
     * as not playing.
     */
    void updateControls() {
        updateControlsVisibility(audioService != null && audioService.isPlaying());
    }

    /**
     * True for a non-null uri that differs from the last failed stream. A null uri gives false,
     * which sends onPrepareDialog down the empty-metadata path.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * First step of the ringtone chain on Android M and later when canWriteSettings is false. It
     * records the pending action and asks for confirmation; OK opens the system write-settings
     * screen for this package, and onActivityResult continues with the storage step once the user
     * returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The "package:" uri makes the settings screen open directly on this
                            // app's entry.
                            intent.setData(Uri.parse("package:com.welvirex.lagurohani"));
                            // Request code 50 routes the return to the check in onActivityResult.
                            startActivityForResult(intent, USER_REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Audio controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows pause and hides play only when the service is playing this activity's playlist;
     * otherwise play is shown. Both buttons are looked up lazily and cached, and each is
     * null-checked because the controls stub may not have inflated.
     */
    private void updateControlsVisibility(boolean isPlaying) {
        // isPlayingCurrentPlaylist checks only playlist identity, so it is combined with the
        // playing flag here.
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Rotation handling

    private int lastRotation = -1;
    /**
     * Kept apart from storage request codes 1 to 3 so the two flows cannot be confused.
     */
    private static final int USER_REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    
    /**
     * The write-settings grant is judged by querying canWriteSettings again, not by resultCode.
     * With access and a full pending pair, the chain moves on to the storage permission; without
     * access the pending action is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == USER_REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles both the row menu and other group ids. A trackIndex of -1 skips all cases and leaves
     * the item to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        
        // onCreateTrackContextMenu puts the track index in the item id and the action in the group id.
        // Groups 1 to 4 and 6 come from there.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Ringtone: on devices below M canWriteSettings is true, so this goes straight to
                // the storage step.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_RINGTONE, trackIndex);
                        }
                    }
                    
                    // Marked handled even when the option is off, so the superclass does not see
                    // it.
                    handled = true;
                    break;
            
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_NOTIFICATION, trackIndex);
                        }
                    }
                    
                    handled = true;
                    break;
            
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_ALARM, trackIndex);
                        }
                    }
                    
                    handled = true;
                    break;
                
                // Share: builds the row's "listening to" text and opens the system chooser with a
                // plain-text ACTION_SEND intent; missing playlist or item shows an error toast
                // instead.
                case 4:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            
                            if (audioItem != null) {
                                String shareText = getListeningText(audioItem);
                                
                                // An empty text falls back to the theme name from AppColors.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex)); 
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    
                    handled = true;
                    break;
                
                // Track info: the pending item must be set before showDialog, because
                // onPrepareDialog for DIALOG_PROGRESS reads it synchronously and starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.source.isLive();

                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    handled = true;
                    break;

                // Download and play: downloadable, non-live items go to the bound cache service,
                // or to a started AudioCacheService with a DOWNLOAD intent when it is not bound
                // yet. The autoplay flag comes back on the DOWNLOADED or ALREADY_IN_CACHE
                // broadcast, where AudioCacheServiceReceiver plays the row.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // The third argument matches the AUTOPLAY extra of the fallback
                                // intent.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }
                            
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;

                // Same as group 11 but with autoplay off, so the file is only fetched into the
                // cache.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                downloadIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Cancel needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    handled = true;
                    break;

                // Groups 14 and 15 both start the row through playTrackAt.
                case 14:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    handled = true;
                    break;

                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    handled = true;
                    break;

                // Pause acts only when the row is the current track of the playlist the service is
                // playing; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent startIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(startIntent);
                        }
                    }
                    
                    handled = true;
                    break;

                // Stop follows the same current-track rule as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent startIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(startIntent);
                        }
                    }
                    
                    handled = true;
                    break;

                // Restart from the beginning. The current track is sought to 0 and its stored
                // cache progress reset; another row only has its progress reset, which needs the
                // cache service. The adapter is refreshed so rows show the reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean somethingsHappening = false;

                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            somethingsHappening = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                somethingsHappening = true;
                            }
                        }

                        if (somethingsHappening) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                // Delete the cached copy through the bound service, or with a started DELETE
                // intent when it is not bound yet.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent removeIntent = new Intent("com.welvirex.lagurohani.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                removeIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);

                                startService(removeIntent);
                            }
                        }
                    }

                    handled = true;
                    break;

                default:
                    break;
            }
        }
        
        // Unhandled groups fall through to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Identifies this playlist to Playlist.PlaylistExpander in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audio309227/playlist_792367_568430_309227";
    /**
     * Dialog ids for showDialog; DIALOG_PROGRESS covers the wait while track info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * One JSON file serves load, expand-and-save and save requests to the PlaylistManager.
     */
    private static final String PLAYLIST_FILENAME = "Audio309227_playlist.json";
    /**
     * Passed to switchCache once the cache service is bound.
     */
    private static final String CACHE_FILENAME = "Audio309227_cache.dat";
    /**
     * These codes act both as permission request codes and as the ringtone type selector in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_RINGTONE = 1;
    private static final int REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_ALARM = 3;

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    
    /**
     * Starting tints, replaced in applyThemeColors during onCreate and again when the toolbar
     * swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    
    // Audio service
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBindRequested marks a bindService call still waiting for its callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Runs once the AudioService binding completes and brings the list, seek bar, blink state and
     * mode indicators in line with the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service object through serviceReference, so this binding
            // relies on the service handing back a ServiceBinder in this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        
            serviceBound = true;
            
            // The seek bar can now read duration and position from the service.
            updateSeekBar();
            
            // A paused service makes the elapsed time blink, matching the Paused broadcast
            // handling.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
             
            // When the service already holds the same playlist, its instance is adopted so the
            // list shows the service's current index and state. When the service has none or an
            // empty one, this activity's playlist is handed over.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // This is the first connection after a fresh launch (savedInstanceState was null),
                // so playback of track 0 starts once, by refreshList's rule, and the flag is then cleared.
                if (refreshOnResume) {
                    // && binds tighter than ||, so playback of track 0 starts when the service is
                    // stopped, or when it is paused on a different playlist; a service playing
                    // something keeps playing.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    refreshOnResume = false;
                }
            }
            
            // The indicators are redrawn from the stored modes after the connection.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets onStart or playTrackAt bind again.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return in onStart and again in the connection callback; cleared in
     * onStop.
     */
    private boolean cacheServiceBound;
    private CacheConnectionHolder cacheBinding;
    /**
     * Runs when AudioCacheService binds: selects this activity's cache file, then reconciles row
     * states in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        
            cacheServiceBound = true;
            // The cache file must be selected before the cleanup task queries cache entries.
            audioCacheService.switchCache(CACHE_FILENAME);

            // The rows' download state is reconciled with the cache once it is bound.
            cacheCleanupTask = new CacheCleanupTask();
            // The task reads the activity's fields directly, so it gets an explicit reference.
            cacheCleanupTask.activity = Audio309227.this;
            cacheCleanupTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    
    /**
     * Tints the shuffle button: SHUFFLE uses the active color, SEQUENTIAL and unknown modes the
     * inactive color with the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode and shows the optional message. The local list is reshuffled when
     * SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            // The service list is reshuffled only when there is no local playlist or hasSameTracks
            // reports a difference; otherwise the service keeps the order it has.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // The mode is stored in the shared "com.welvirex.lagurohani.AudioActivity" file under
        // "PLAYLIST_MODE", which loadShuffleMode reads back. commit() writes synchronously before
        // the toast is shown.
        SharedPreferences config = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);

        if (config != null) {
            SharedPreferences.Editor editor = config.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so toggling from the overflow menu shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks icon and tint per repeat mode: OFF uses the plain icon in the inactive color,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, stores it
     * under "REPEAT_MODE" in the shared file and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences config = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);

        if (config != null) {
            SharedPreferences.Editor editor = config.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit() writes synchronously, so a loadRepeatMode right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel dialog with one click listener for both buttons, which must switch on
     * BUTTON_POSITIVE and BUTTON_NEGATIVE; the cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    
    /**
     * Checks only that the service's playlist is the same as this one, not whether it is playing;
     * callers combine it with the playback state where needed.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * Before Android M the write-settings permission is granted at install time, so it counts as
     * held.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        
        return canWrite;
    }

    /**
     * True when the device reports a phone type other than NONE. A missing TelephonyManager counts
     * as having one, so the ringtone option stays offered.
     */
    private boolean hasPhoneService() {
        boolean result;
        
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        
        return result;
    }

    /**
     * Reads the repeat mode from the shared "AudioActivity" preferences, defaulting to OFF.
     * valueOf throws IllegalArgumentException if a stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences config = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);

        if (config != null) {
            String modeName = config.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(modeName);
        }

        // The fallback to the playlist, then the service, then OFF runs only when no preferences
        // object is returned.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * needRefreshAction keeps the refresh item in the options menu. playlistExpandable is the
     * result of Playlist.isExpandable for the track arrays; it chooses the load-or-expand path
     * over a direct build and enables refreshing in onRestart and saving in onStop.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Same scheme as loadRepeatMode, reading "PLAYLIST_MODE" with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences config = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);

        if (config != null) {
            String modeName = config.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, the player state and the current index in this
     * activity's own preferences, separate from the shared mode file. refreshList reads
     * "listIndex" back to restore the scroll position. Nothing is written without a layout
     * manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, such as an empty list, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences config = getPreferences(MODE_PRIVATE);
            if (config != null) {
                SharedPreferences.Editor editor = config.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Ignores null or empty messages and lazily creates the shared toast.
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
     * customColor -1 takes the active color from the toolbar theme's primary color; any other
     * value is used as is. The inactive color is derived from the theme primary and the active
     * color when a toolbar theme exists, otherwise it equals the active color. Playback controls,
     * title and times take the active color; shuffle and repeat start inactive until their
     * indicators are updated.
     */
    private void applyThemeColors(int customColor) {
        if (customColor == -1) {
            // Colorize navigation icons based on the toolbar theme.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                activeColor = ThemeUtils.colorOf(ThemeUtils.getPrimaryColor(this, themeId));
            }
        } else {
            // Colorize navigation icons based on swatch color.
            activeColor = customColor;
        }
        
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, themeId), activeColor);
        }
        
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        
        ImageView imagePrev = (ImageView) findViewById(R.id.prev);
        if (imagePrev != null) {
            imagePrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView imageNext = (ImageView) findViewById(R.id.next);
        if (imageNext != null) {
            imageNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView imageShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null) {
            imageShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView imageRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageRepeat != null) {
            imageRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. It requires
     * mounted external storage, a valid row, a non-live source and, for the ringtone type, a
     * phone-capable device; each failure shows its own toast. The service gets the item, the
     * playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;

            if (playlist != null) {
                // pendingTrackIndex can be -1 when it arrives here, which fails this check and
                // ends in the error toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private TextView totalTimeView;
    private SeekBar seekBar;
    
    /**
     * Lazily looks up and caches the total-time view; a missing view is ignored.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Makes the row current and asks the service to play it. The local index changes even without
     * a service. The item comes from the adapter; with a service, the service gets this playlist
     * and a play intent carrying TRACK_INDEX. recyclerView must already be set up by onCreate.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);
            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // text again.
            trackTitleView = null;

            // audioService can remain set after a disconnect, so binding is redone here; when
            // still bound the seek bar is refreshed directly.
            if (!serviceBound) {
                serviceBindRequested = true;
                // serviceBindRequested stops onStart from binding a second time before the
                // connection callback arrives.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    private TextView currentTimeView;
    
    /**
     * Lazily looks up and caches the elapsed-time view; a missing view is ignored.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the PlaylistManager service and saves
     * it afterwards, so a later launch can load it. The builder's result is handed over through
     * setCurrentPlaylist; the intent carries the four array ids and the file name. The refresh
     * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.welvirex.lagurohani.Audio309227.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio309227_PlaylistManager.class);

        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.key = PLAYLIST_KEY;
        expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expanderBuilder.shuffleMode = loadShuffleMode();
        expanderBuilder.repeatMode = loadRepeatMode();
        expanderBuilder.className = getClass().getName();
        
        // The playlist must be set before startService, since the service takes it from that
        // static slot.
        Audio309227_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
        expandIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309227_track_files);
        expandIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309227_track_titles);
        expandIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309227_track_descriptions);
        expandIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309227_track_types);
        expandIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        
        showRefreshAction();
    }

    /**
     * Type label passed to the base class's analytics hooks.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    // Recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Plays a track once its download finishes or is found already cached, but only when the
     * download was started with autoplay. STATUS_CHANGE and DELETED broadcasts reach it too and
     * are ignored here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent.getBooleanExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false) && (playlist != null)
                    && ("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // indexOfUri gives -1 for a uri not in this playlist, which leaves playback alone.
                int index = playlist.indexOfUri(intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI"));
                if (index != -1)
                    playTrackAt(index);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors service broadcasts into the controls, but only while the service plays this
     * activity's playlist; broadcasts for other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (isPlayingCurrentPlaylist()) {
                if ("com.welvirex.lagurohani.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.welvirex.lagurohani.extra.STATE");
                    intent.getIntExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException if the extra names no PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    
                    switch (state) {
                        // Preparing a new track: the title is taken from the service, pause is
                        // shown, blinking stops and the seek bar and elapsed time reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateControlsVisibility(true);
                            
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            
                            setCurrentTimeText("0:00");
                            break;
                            
                        case Playing:
                            // updateSeekBar reads the new duration and starts the one-second
                            // position updates.
                            updateSeekBar();
                            updateControlsVisibility(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused shows play and makes the elapsed time blink.
                            updateControlsVisibility(false);
                            
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        case Stopped:
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before resetting.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updateControlsVisibility(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared unless it already reads no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                   // Rows are repainted so their play-state markers follow the new state.
                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                   if (adapter != null) {
                       adapter.notifyDataSetChanged();
                   }
                } else if ("com.welvirex.lagurohani.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are skipped until updateSeekBar has cached the seek bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.welvirex.lagurohani.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.welvirex.lagurohani.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track label.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            // While stopped, an incoming title is blanked unless the current
                            // status reads no_track, so a stopped player does not show a stale
                            // title.
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.welvirex.lagurohani.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Adopts playlists loaded or expanded by Audio309227_PlaylistManager, falls back to expanding
     * when loading fails, and hides the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist tempPlaylist;
            
            if ("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced: true when the service has no playlist or
                // holds the same one as the old local list, in which case it gets the new list
                // below.
                boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes win over those in the loaded file.
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

                tempPlaylist = Audio309227_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Syncing before refreshList lets the adapter show the service's current
                    // track.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist, now with stored modes and synced state, is written
                    // back.
                    savePlaylistState();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resources.
                expandPlaylist();
            } else if ("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();

                tempPlaylist = Audio309227_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus type = PlaylistStatus.valueOf(status);
                    switch (type) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!"com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welvirex.lagurohani.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Aligns a newly arrived playlist with what the service is playing, copies the service's
     * playback state into it and hands it to the service. If the service's list is not equal to
     * the local one and not the same playlist either, it returns early and the service keeps its
     * own list.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.PlaylistStore();

                // Both callers pass the field itself, so this.playlist and the parameter are the
                // same object here.
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }

                    int selectedIndex = serviceList.getCurrentIndex();

                    // The service's index is trusted only if the item there is still its current
                    // track. Example: service index 3, but shuffling moved the playing track
                    // elsewhere; the track is then searched by reference, then by uri.
                    if (selectedIndex == -1 || !AudioItem.sameTrack(serviceList.getItem(selectedIndex), audioService.getCurrentItem())) {
                        // Find the service's current track by reference, since its position may have changed.
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            selectedIndex = playlist.indexOf(serviceItem);

                            if (selectedIndex == -1) {
                                selectedIndex = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the playlist's current index unchanged.
                    if (playlist.isValidIndex(selectedIndex)) {
                        playlist.setCurrentIndex(selectedIndex);
                    }
                }

                playlist.playerState = audioService.getPlaybackState();
            }

            // Reached also when the service has no playlist at all, so the new one is handed over.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Dispatches the music-control buttons and the two mode indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;

            // Play resumes the playlist's current index, or 0 without a playlist, with player type
            // 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next drive the service while it plays this playlist; otherwise only
                // the local cursor moves and the list repaints, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, so it follows changes made from the options
                // menu.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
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
    }

    /**
     * refreshOnResume is true only for a launch without saved state; refreshList or
     * onServiceConnected, whichever first has both playlist and service, makes the autoplay
     * decision once and clears it. retainingInstance is set when a non-configuration instance is
     * retained and reset in onPause.
     */
    private boolean refreshOnResume;
    private boolean retainingInstance;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309227_activity_title);
    }
    
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Up navigation is possible when the parent lookup finds a reachable parent under the
     * "material" key.
     */
    @Override protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    /**
     * A swatch of -1 leaves the controls' background alone; the custom color is forwarded either
     * way.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int customColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(customColor);
    }
    
    @Override protected void onPause() {
        super.onPause();

        // Saving here keeps scroll position and current track when the activity is left.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Completes the storage-permission step. The track comes from pendingTrackIndex, not the
     * request arguments. An empty grantResults array, as when the request is interrupted, counts
     * as refusal and does nothing. The pending pair is cleared for every code, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            
            case REQUEST_STORAGE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            
            case REQUEST_STORAGE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expanded playlists are rebuilt when the activity is shown again. Saved ones are reloaded if
     * they are at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here; a directly built playlist does not change.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio309227_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Supplies the base class with the audio_main layout.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Main activity.
    @Override public void onCreate(Bundle savedInstanceState) {
        // Sets up controls, list and playlist. A fresh launch or a launch with restored track-info
        // state decides how the playlist is loaded; a PlaylistManager job already running is left
        // to deliver its broadcast.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio309227_activity_title);

        // Music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated controls keep the id from their own layout and not
            // take the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            
            // A failed inflation hides the stub so no empty control area remains.
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        
        // Buttons that are absent from the inflated layout are skipped without error.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView must exist in audio_main; later methods use it without null checks.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppColors.getDefaultTheme(this);
        }

        boolean needTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending fetch or an open info dialog both count as needing track info.
            needTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown before any service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshOnResume = savedInstanceState == null;

        // When the manager is idle a new job starts; otherwise the running job's broadcast will
        // deliver the playlist.
        if (!Audio309227_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio309227_track_types,
                    R.array.Audio309227_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // One day is the largest allowed age of the saved playlist. 0 is passed
                // instead when track info is showing or pending.
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);

                expanderBuilder.key = PLAYLIST_KEY;

                Playlist.PlaylistExpander expander = expanderBuilder.withTracks(this,
                        R.array.Audio309227_track_files,
                        R.array.Audio309227_track_titles,
                        R.array.Audio309227_track_descriptions,
                        R.array.Audio309227_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the flags come from the bundle, so they are computed only on a
            // fresh launch.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio309227_track_types,
                        R.array.Audio309227_track_files);
            }

            // A running expansion keeps its spinner; showRefreshAction defers it until the menu
            // exists.
            if (Audio309227_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The current rotation is stored in lastRotation.
            lastRotation = display.getRotation();
        }
        
        // -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Pins the share item to the toolbar when enabled, keeps the refresh item only when needed,
     * and starts a spinner that was requested before the menu existed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // progressActionPending is set when showRefreshAction ran before the menu existed or
            // was restored from the bundle.
            if (progressActionPending) {
                showRefreshAction();
            }
        } else {
            // Without the item, showRefreshAction only records the request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback does not touch a destroyed activity.
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    private MenuItem refreshMenuItem;
    private boolean progressActionPending;

    /**
     * Expands the refresh item's action view as a progress indicator; before the menu exists it
     * records the request, and onCreateOptionsMenu acts on it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionPending = false;
        } else {
            progressActionPending = true;
        }
    }

    /**
     * Collapses the indicator and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActionPending = false;
    }

    /**
     * Handles playback, mode and navigation items from the options menu. The two shuffle cases
     * leave handled false, so those items are also passed to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls to the current row, or shows a toast when there is none.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            
            case R.id.refresh:
                // Saving first lets refreshList restore the scroll position after the new playlist
                // arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text when it is prepared, adding the stream
            // address for streams; otherwise the local current item is described. An empty result
            // falls back to the theme name.
            case R.id.share:
                String shareText = "";
                
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getListeningText(playlist.getCurrentItem());
                    }
                }
                
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex)); 
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                
                handled = true;
                break;
            
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            
            default:
                break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Fills the reused dialogs each time they are shown. For track info, each of artist, album,
     * year, Shoutcast and description shows its heading, divider and text only when non-empty. For
     * progress, it starts the matching fetch task.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView is set by onCreateDialog, which Activity runs before the first
            // prepare.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        // An empty title is shown as the track_has_no_title text.
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = null;
                View heading_line = null;
                TextView value = null;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                heading_line = trackInfoView.findViewById(R.id.artist_line);
                value = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (heading_line != null) {
                        heading_line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (heading_line != null) {
                        heading_line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                heading_line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (heading_line != null) {
                        heading_line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (heading_line != null) {
                        heading_line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                heading_line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (heading_line != null) {
                        heading_line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (heading_line != null) {
                        heading_line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                heading_line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (heading_line != null) {
                        heading_line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (heading_line != null) {
                        heading_line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                heading_line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (heading_line != null) {
                        heading_line.setVisibility(View.VISIBLE);
                    }
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // an immediate scrollTo could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (heading_line != null) {
                        heading_line.setVisibility(View.GONE);
                    }
                    if (value != null) {
                        value.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                // Live streams get Shoutcast metadata; other sources get tags read from the asset
                // or file.
                if (audioItem.source.isLive()) {
                    // lastBadUri holds the last live-stream uri whose metadata fetch returned
                    // nothing. Asking for that same uri again skips the network fetch and shows
                    // the dialog with empty metadata.
                    if (isNewUri(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        // Audio309227$16 shows the result; a fetch that got no status remembers
                        // the uri in lastBadUri first.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio309227$16(this, audioItem));
                        trackInfoLoader = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    // Non-live tracks never show Shoutcast data. Audio309227$17 shows the tags
                    // the task read.
                    InfoListener listener = new Audio309227$17(this, audioItem);

                    // Assets are opened through a file descriptor. Example: folder "audio" and uri
                    // "a.mp3" open "audio/a.mp3"; with no folder the uri is used as is.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetTask;

                        try {
                            String fileName = audioItem.uri;
                            // The playlist is null while it still loads after a restart; the open then fails below.
                            String folderName = playlist != null ? playlist.folder : null;

                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }

                            // openFd throws an IOException for a missing asset or one stored
                            // compressed, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // The loader and pending item are cleared so the dialog's cancel and a
                            // later recreation do not act on a task that never started.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio309227$18(this, audioItem));
                            }
                        }
                    } else {
                        // Other non-live sources are read from their uri by FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        trackInfoLoader = fileTask;

                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, such as a progress dialog restored without one, the dialog
                // is removed so it does not spin with nothing behind it, and the failure is shown.
                if (mainHandler != null) {
                    mainHandler.post(new Audio309227$19(this));
                }
            }
        }
    }

    /**
     * Activity keeps a created dialog per id until removeDialog, so DIALOG_TRACK_INFO is built
     * once and refilled, while the progress dialog is removed after each use and created again.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag keeps a recreated activity from reopening the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            case DIALOG_PROGRESS:
                // Indeterminate, since the tasks report no progress.
                ProgressDialog load = new ProgressDialog(this);
                dialog = load;

                load.setMessage(getString(R.string.getting_track_info));
                load.setIndeterminate(true);
                load.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface pd) {
                            // After a result has arrived the loader is already null, so a late
                            // cancel does nothing.
                            if (trackInfoLoader != null) {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_PROGRESS);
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

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                shuffleMenuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatMenuId;

                switch (repeatMode) {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }

                repeatMenuItem = repeatMenu.findItem(repeatMenuId);

                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track-info and menu state that onCreate reads back under the same keys. The
     * scroll offset is stored only while the info dialog is visible; otherwise onCreate restores
     * 0.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            // The pending item is parcelled so onPrepareDialog can restart its fetch after
            // recreation.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START action and AudioCacheService, both with BIND_AUTO_CREATE so
     * they are created if not running, then registers the four receivers and refreshes the seek
     * bar. The bind flags stop a second bind while a callback is awaited.
     */
    @Override protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceStartIntent = new Intent("com.welvirex.lagurohani.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            serviceStartIntent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
            bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The flag takes bindService's return, so a failed bind is retried on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, which keeps registration balanced.
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.welvirex.lagurohani.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.welvirex.lagurohani.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.welvirex.lagurohani.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.welvirex.lagurohani.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.welvirex.lagurohani.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.welvirex.lagurohani.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Without a connected service yet, this just disables the seek bar.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio309227_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbinding is also needed when only a bind was requested, since bindService was already
        // called.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // The views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private TextView trackTitleView;

    /**
     * Records the text in statusText, which is saved across recreation, and shows it if the title
     * view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, and
     * later just swaps in the playlist. It then restores the saved scroll row and makes the
     * one-time autoplay decision of a fresh launch.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter audioAdapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio309227);

                recyclerView.setAdapter(audioAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences config = getPreferences(MODE_PRIVATE);

            if (config != null) {
                int listIndex = config.getInt("listIndex", 0);

                if (layoutManager != null) {
                    // A saved row past the end of a shorter list is left to RecyclerView to
                    // handle.
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshOnResume) {
                if (playlist != null && audioService != null) {
                    boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Same rule as in onServiceConnected: play track 0 when stopped, or when
                    // paused on another playlist.
                    if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                        playTrackAt(0);
                    }

                    // The flag stays set while playlist or service is missing, so
                    // onServiceConnected can decide later.
                    refreshOnResume = false;
                }
            }
        }
    }

    /**
     * Saves the playlist through the manager service; the playlist is handed over through the
     * static slot before the SAVE intent starts.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309227.PlaylistManager.action.SAVE", null, this, Audio309227_PlaylistManager.class);

        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio309227_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * False without a bound cache service or for a null or empty uri; otherwise checks the cache
     * path on disk.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }
    
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Background pass over the playlist that brings cache entries in line with disk and playback.
     * It clears downloaded flags for missing files, resumes queued downloads when connected, stops
     * stale playing states and marks the service's current track. The Boolean result tells
     * onPostExecute whether rows need repainting.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio309227 activity;

        @Override protected Object doInBackground(Object[] params) {
            boolean needsUpdate;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads are resumed only while NetworkState reports a connection.
                boolean canDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() serves as a value that matches no row when the service
                    // plays another playlist.
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needsUpdate = false;

                    // isCancelled is checked per row so onStop can stop a long pass.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cache = activity.audioCacheService.getItem(uri);

                                // A cached flag stays only if the cached file still exists on
                                // disk. Otherwise it is cleared.
                                if (cache.downloaded && !activity.hasCachedFile(uri)) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needsUpdate = true;
                                }

                                CacheItem.CacheState state = cache.state;

                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current track's state is taken from the service: streaming,
                            // playing from file, or paused.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the missing-file check is done.
                    int count = activity.playlist.size();
                    needsUpdate = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !activity.hasCachedFile(uri)) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                needsUpdate = false;
            }

            return needsUpdate;
        }

        @Override protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object arg) {
            boolean needsUpdate = false;

            // A null result counts as nothing changed.
            if (arg != null) {
                needsUpdate = ((Boolean) arg).booleanValue();
            }

            // The adapter is touched on the main thread and only for a run that was not cancelled.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Toggled on each blink tick to alternate the elapsed time between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * The Paused handlers start it; the Preparing, Playing and Stopped handlers stop it and make
     * the elapsed time visible again so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and elapsed time, and reschedules itself every
     * 1000 ms while the service is playing. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again, then enables it only while the service is on this playlist. A
     * prepared track sets the maximum to the duration, the title if uncached, position and total
     * time, and starts the updater while playing. An unprepared track shows progress 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // An unknown duration of -1 shows "0:00" as total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
                        // fromTouch filters out the programmatic setProgress calls, so only user
                        // drags seek. The time label follows the drag even when another playlist
                        // is playing.
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(i);
                            }

                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons are refreshed with the same check.
                updateControlsVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
}

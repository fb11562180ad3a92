/*
 * Runs each of eleven screen activities as a user would. setUp serves the feed, a stream status
 * page and a remote file from a LocalServer. It gives the MediaPlayer shadow lengths for the
 * screen's asset, remote file, stream and feed episodes, and tags for the asset, and sets up a
 * Wi-Fi network and mounted storage. AsyncTasks are made to run inline. The screen is then opened
 * by tapping its launcher row, with the real AudioCacheService and AudioService bound through
 * ServiceHarness. The helpers click views, open context or options menu entries, or press dialog
 * buttons, each followed by services.settle(); services.play is called where playback time must
 * pass. files and titles come from the screen's resource arrays and are indexed by ASSET, FILE and
 * STREAM.
 */
package com.welvirex.lagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.welvirex.lagurohani.AudioService.PlaybackState;
import com.welvirex.lagurohani.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every screen's jobs, started as the program starts it (from the launcher), with its services run
 * for real by {@link ServiceHarness} and its remote tracks served by a {@link LocalServer}. Each
 * playlist is: 0 a bundled asset, 1 a remote file, 2 a live stream, then the podcast feed's episodes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Positions in the screen's arrays, which are also the list rows.
	 */
	static final int ASSET = 0, FILE = 1, STREAM = 2;
	/**
	 * Served as the stream server's status page. The track-info test expects its title and a
	 * bitrate of 128 in the dialog.
	 */
	static final String STATUS = "<html><body>12,1,40,100,10,128,Choir - Amazing Grace</body></html>";

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		// Full class names, which must match the entries of activity_000_classes to find the
		// launcher row.
		for (String screen : new String[] { "309218", "309219", "309221", "309223", "309225", "309227", "309228", "309230",
				"309231", "309232", "309233" })
			screens.add(new Object[] { "com.welvirex.lagurohani.Audio" + screen });
		return screens;
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	private LocalServer server;
	private ServiceHarness services;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private String[] files, titles;

	public ScreensTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// The simple name, for example "Audio309218".
		String name = screen.substring(screen.lastIndexOf('.') + 1);
		files = array(name + "_track_files");
		titles = array(name + "_track_titles");
		server = new LocalServer();
		server.pages.put("/podcast.xml", LocalServer.FEED);
		server.pages.put("/7.html", STATUS);
		// A short body at /audio/hymn.wav, available for download.
		server.pages.put("/audio/hymn.wav", "RIFF hymn");
		// Tracks for the MediaPlayer shadow: an asset is named by its offset in the APK.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The screen's asset folder, built like the key in PlaylistManagersTest.expandIntent.
		AssetFileDescriptor fd = app.getAssets().openFd(name + "/playlist_792367_568430_" + name.substring(5) + "/" + files[ASSET]);
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		// The asset lasts 5000 ms, so a play(6000) always outlasts it.
		ShadowMediaPlayer.addMediaInfo(asset, new MediaInfo(5000, 0));
		for (String url : new String[] { files[FILE], files[STREAM], "http://localhost:8765/audio/episode1.mp3",
				"http://localhost:8765/audio/episode2.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(url.equals(files[STREAM]) ? 3600000 : 60000, 0));
		// Tags for the asset, read back by the track-info dialog.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// On Wi-Fi with shared storage mounted, so that downloaded files count as usable; AsyncTasks
		// run where they are started.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// A connected Wi-Fi network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		// Every AsyncTask runs on the thread that executes it, as soon as it is started.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		services = new ServiceHarness(AudioCacheService.class, AudioService.class);

		// The launcher: tap the screen's row and start what it starts.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = LauncherTest.launcherList(launcher);
		// The launcher rows follow the order of activity_000_classes, so this index is the
		// screen's row.
		int row = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(screen);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent start = shadowOf(launcher).getNextStartedActivity();
		// The screen is built from the very intent the launcher sent, extras included.
		controller = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup();
		activity = controller.get();
		// Lets the services connect before any test touches the screen.
		services.settle();
	}

	@After
	public void tearDown() {
		// Also restores the JVM's previous proxy selector.
		server.stop();
	}

	String[] array(String name) {
		return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
	}

	AudioService player() {
		return services.get(AudioService.class);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	RecyclerView list() {
		return list(3000);
	}

	RecyclerView list(int height) {
		// Measuring and laying out at a chosen height decides which rows have view holders. At
		// 3000 px all five rows do; at 100 px only the first few do.
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	String rowTitle(int index) {
		// Lays the list out again on every call, so the row's holder always exists.
		return ((TextView) list().findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.row_title)).getText().toString();
	}

	void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		services.settle();
	}

	/** The entry of a row's context menu titled by the string, or null. */
	MenuItem entry(int index, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Returns null when no entry has that title; choose would then pass null to
		// onContextItemSelected.
		list().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title)))
				return menu.getItem(i);
		return null;
	}

	void choose(int index, int title) throws Exception {
		activity.onContextItemSelected(entry(index, title));
		services.settle();
	}

	MenuItem option(int id) {
		// The options menu lives on the appcompat toolbar found by its action_bar id.
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
	}

	void select(int id) throws Exception {
		activity.onOptionsItemSelected(option(id));
		services.settle();
	}

	/** Closes the track info with its button; Robolectric's showDialog prepares a dialog only when it creates it. */
	void closeInfo() throws Exception {
		press(android.R.id.button1);
		activity.removeDialog(2);
	}

	void press(int button) throws Exception {
		dialog().findViewById(button).performClick();
		services.settle();
	}

	Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails unless the latest dialog is an appcompat AlertDialog that is showing.
		assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
		return dialog;
	}

	String dialogText(int id) {
		View view = dialog().findViewById(id);
		// A hidden view yields null, so assertNull means the field is not shown.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void opensWithItsPlaylistAndPlaysATappedTrack() throws Exception {
		// Five rows: the asset, the file, the stream and the two feed episodes.
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(titles[FILE], rowTitle(FILE));
		assertEquals("Episode 2", rowTitle(4));

		list().findViewHolderForAdapterPosition(FILE).itemView.performClick();
		// Two seconds into the 60000 ms file, the screen shows "0:02" of "1:00".
		services.play(2000);
		assertEquals(PlaybackState.Playing, player().getPlaybackState());
		assertEquals(files[FILE], player().getCurrentItem().uri);
		assertEquals(player().getNowPlayingText(), text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() > 0);
	}

	@Test
	public void controlsPauseResumeStopStepAndSeek() throws Exception {
		list().findViewHolderForAdapterPosition(FILE).itemView.performClick();
		services.play(100);
		// Pausing hides the pause control and shows play.
		click(R.id.pause);
		assertEquals(PlaybackState.Paused, player().getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// The time blinks while paused, and stays while playing.
		View time = activity.findViewById(R.id.time_current);
		// Two 500 ms steps while paused must change the time view's visibility between them.
		services.play(500);
		int shown = time.getVisibility();
		services.play(500);
		assertNotEquals(shown, time.getVisibility());
		click(R.id.play);
		assertEquals(PlaybackState.Playing, player().getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		// After playing for 1500 ms the time is visible again, and stays so.
		services.play(1500);
		assertEquals(View.VISIBLE, time.getVisibility());

		// Next from FILE reaches STREAM; prev returns to FILE.
		click(R.id.next);
		services.play(100);
		assertEquals(files[STREAM], player().getCurrentItem().uri);
		click(R.id.prev);
		services.play(100);
		assertEquals(files[FILE], player().getCurrentItem().uri);

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calls the listener directly, as a user drag would (fromUser true). The position must end
		// within 100 ms of 30000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		services.settle();
		assertEquals(30000, player().getPosition(), 100);

		select(R.id.stop);
		assertEquals(PlaybackState.Stopped, player().getPlaybackState());
	}

	@Test
	public void repeatAndShuffleFromTheOptionsMenu() throws Exception {
		list().findViewHolderForAdapterPosition(ASSET).itemView.performClick();
		services.play(100);
		View shuffleIndicator = activity.findViewById(R.id.indicator_shuffle);
		// The shuffle indicator's filter in sequential mode, used as the baseline.
		Object sequential = ((android.widget.ImageView) shuffleIndicator).getColorFilter();

		select(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView) activity.findViewById(
				R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		// Under single repeat, 6000 ms passes the asset's 5000 ms end and stays on the asset.
		services.play(6000);
		assertEquals(ASSET, player().getPlaylist().getCurrentIndex());

		select(R.id.repeat_mode_off);
		// With repeat off, the asset's next end moves playback on to FILE.
		services.play(6000);
		assertEquals(FILE, player().getPlaylist().getCurrentIndex());
		select(R.id.repeat_mode_all);
		// Called by hand so the menu's checked states are refreshed before isChecked is read.
		activity.onPrepareOptionsMenu(((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu());
		assertTrue(option(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

		select(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertNotEquals(sequential, ((android.widget.ImageView) shuffleIndicator).getColorFilter());
		activity.onPrepareOptionsMenu(((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu());
		assertTrue(option(R.id.shuffle_mode_on).isChecked());
		select(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
		assertEquals(sequential, ((android.widget.ImageView) shuffleIndicator).getColorFilter());
	}

	@Test
	public void trackInfoShowsTagsStreamStatusAFallbackAndAFailure() throws Exception {
		choose(ASSET, R.string.audio_context_menu_track_info);
		// Read from the asset tags registered in setUp.
		assertEquals("Singer", dialogText(R.id.artist_text));
		assertEquals("1999", dialogText(R.id.year_text));
		closeInfo();

		choose(STREAM, R.string.audio_context_menu_track_info);
		// Both come from the status page served at /7.html.
		assertTrue(dialogText(R.id.title_text).contains("Choir - Amazing Grace"));
		assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
		closeInfo();

		// The stream server gives no status: the dialog still shows the track.
		server.pages.put("/7.html", "<html><body></body></html>");
		choose(STREAM, R.string.audio_context_menu_track_info);
		assertEquals(titles[STREAM], dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		closeInfo();
		// A stream known to give no status is not asked again.
		server.pages.put("/7.html", STATUS);
		choose(STREAM, R.string.audio_context_menu_track_info);
		assertNull(dialogText(R.id.shoutcast_text));
		closeInfo();

		// Unreadable tags: the failure toast, or, where the screen's tag helper takes the null
		// result, the dialog with the track and no tags.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[FILE]), new IllegalArgumentException());
		choose(FILE, R.string.audio_context_menu_track_info);
		// Either outcome passes: the failure toast, or a dialog showing the title and no artist.
		if (!activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())) {
			assertEquals(titles[FILE], dialogText(R.id.title_text));
			assertTrue(dialogText(R.id.artist_text) == null || dialogText(R.id.artist_text).isEmpty());
		}
	}

	void writeSettings(int mode) {
		((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setsRingtoneNotificationAndAlarmAfterAskingForPermission() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		// Without the settings permission, the choice first shows a dialog; its positive button
		// opens MANAGE_WRITE_SETTINGS for a result.
		choose(ASSET, R.string.audio_context_menu_notification_sound);
		press(android.R.id.button1);
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// The grant comes back as that activity's result, and the screen then asks for the storage
		// permission.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(storage);
		// The permission result is delivered by hand with the request code the screen used.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage,
				new int[] { PackageManager.PERMISSION_GRANTED });
		services.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

		// Now that both permissions are held, these choices prompt for nothing.
		choose(ASSET, R.string.audio_context_menu_ringtone);
		choose(ASSET, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

		// A live stream cannot become a system sound, so only a toast appears.
		choose(STREAM, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goesToTheCurrentTrack() throws Exception {
		// Plays the last row.
		list().findViewHolderForAdapterPosition(4).itemView.performClick();
		services.play(100);
		// At 100 px tall, after scrolling to the top, row 4 is off screen.
		LinearLayoutManager rows = (LinearLayoutManager) list(100).getLayoutManager();
		rows.scrollToPosition(0);
		list(100);
		assertTrue(rows.findLastVisibleItemPosition() < 4);
		// Laid out straight away, before the window's own layout pass at its full height.
		activity.onOptionsItemSelected(option(R.id.goto_current_track));
		list(100);
		assertTrue(rows.findLastVisibleItemPosition() >= 4);
	}

	@Test
	public void downloadsAndPlaysARemoteTrack() throws Exception {
		// Every data source, including the downloaded file's unknown path, is given 60000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		choose(FILE, R.string.audio_context_menu_download_and_play);
		services.play(100);
		assertEquals(PlaybackState.Playing, player().getPlaybackState());
		assertEquals(files[FILE], player().getCurrentItem().uri);
	}

	@Test
	public void sharesATrack() throws Exception {
		choose(STREAM, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text must contain the title, a space, then the URL.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[STREAM] + " " + files[STREAM]));
	}

	@Test
	public void downloadsCancelsAndDeletesARemoteTrack() throws Exception {
		AudioCacheService cache = services.get(AudioCacheService.class);
		choose(FILE, R.string.audio_context_menu_download);
		// The file path comes from the cache, which must already report it as cached.
		File file = new File(cache.getPath(files[FILE]));
		assertTrue(cache.isCached(files[FILE]) && file.exists());
		choose(FILE, R.string.audio_context_menu_delete_download);
		assertFalse(file.exists());

		String episode = "http://localhost:8765/audio/episode1.mp3";
		server.serveSlowly("/audio/episode1.mp3");
		// Sent without settle, and delivered with deliver(), so the test can watch the download
		// while it is still running.
		activity.onContextItemSelected(entry(3, R.string.audio_context_menu_download));
		services.deliver();
		// Polls for up to 5 s of real time, idling the main looper every 10 ms, until the cache
		// reports DOWNLOADING. The server keeps sending for about 10 s, so the download is still
		// running when cancelled.
		for (long end = System.currentTimeMillis() + 5000; cache.getStatus(episode) != CacheState.DOWNLOADING; Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		choose(3, R.string.audio_context_menu_cancel_download);
		assertEquals(CacheState.CANCELLED, cache.getStatus(episode));
	}

	@Test
	public void refreshReloadsThePlaylist() throws Exception {
		// The feed gains a third episode, so a refresh must give six rows.
		server.pages.put("/podcast.xml", LocalServer.FEED.replace("</channel>", "<item><title>Episode 3</title>"
				+ "<enclosure url=\"http://localhost:8765/audio/episode3.mp3\" type=\"audio/mpeg\" length=\"1\"/></item></channel>"));
		select(R.id.refresh);
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals("Episode 3", rowTitle(5));
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		// The home item must open the launcher and finish the screen.
		activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotationKeepsTheListThePlayingTrackAndTheTrackInfo() throws Exception {
		list().findViewHolderForAdapterPosition(FILE).itemView.performClick();
		services.play(100);
		// The info dialog is opened before recreation, so the new activity must show it again.
		choose(ASSET, R.string.audio_context_menu_track_info);
		String title = text(R.id.track_title);

		// Recreation stands in for a rotation: the list, the now-playing title, the pause control
		// and the dialog must all return.
		controller.recreate();
		activity = controller.get();
		services.settle();
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(title, text(R.id.track_title));
		assertEquals(files[FILE], player().getCurrentItem().uri);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("Singer", dialogText(R.id.artist_text));
	}

	@Test
	public void aFreshStartLeavesAPlayingTrackAlone() throws Exception {
		list().findViewHolderForAdapterPosition(FILE).itemView.performClick();
		services.play(100);
		// The screen opened afresh; its playlist reaches it straight after onStart, before its player connects.
		String name = screen.substring(screen.lastIndexOf('.') + 1);
		// The broadcast the screen's manager sends once its saved playlist is loaded.
		Intent loaded = new Intent("com.welvirex.lagurohani." + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PlaylistManagersTest.EXTRA + "FILENAME", name + "_playlist.json");
		// Receivers registered before the fresh screen exists, so the fresh screen's receivers are
		// the ones not in this list.
		List<BroadcastReceiver> old = shadowOf(app).getReceiversForIntent(loaded);
		// create and start only, so the broadcast arrives before onPostCreate and before the
		// player connects.
		ActivityController<? extends Activity> fresh = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).create().start();
		for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(loaded))
			if (!old.contains(receiver))
				receiver.onReceive(fresh.get(), loaded);
		fresh.postCreate(null).resume().visible();
		services.play(100);
		// The playing track must survive the fresh screen receiving its playlist.
		assertEquals(PlaybackState.Playing, player().getPlaybackState());
		assertEquals(files[FILE], player().getCurrentItem().uri);
	}

	@Test
	public void aScreenStoppedBeforeItsServicesConnectUnbindsAndBindsAgainOnStart() throws Exception {
		// A snapshot of the app's bindings before the fresh screen binds its own.
		List<ServiceConnection> bound = new ArrayList<ServiceConnection>(shadowOf(app).getBoundServiceConnections());
		ActivityController<? extends Activity> fresh = Robolectric.buildActivity(activity.getClass(), activity.getIntent())
				.create().start().postCreate(null).resume();
		// Stopped before its services could connect.
		fresh.pause().stop();
		// The fresh screen must unbind on stop, which returns the list to the snapshot.
		assertEquals(bound, shadowOf(app).getBoundServiceConnections());
		fresh.start();
		// Starting again binds two connections, one for each service.
		assertEquals(bound.size() + 2, shadowOf(app).getBoundServiceConnections().size());
	}
}

/*
 * Tests AudioService under Robolectric, with MediaPlayer replaced by its shadow. setUp gives the
 * shadow a length and a preparation delay for the bundled asset, a remote file and a live stream.
 * startService creates the service and takes it from its binder. Each test then hands the service
 * a Playlist and sends action intents through send, which runs onStartCommand and drains the main
 * looper. Results are read from the service's getters and from its broadcasts. states() consumes
 * the broadcasts it reads, so each call lists only the state changes since the previous one, and
 * idle advances looper time until tracks end.
 */
package com.welvirex.lagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.welvirex.lagurohani.AudioItem.TrackType;
import com.welvirex.lagurohani.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of every action, extra and broadcast name that the service uses.
	 */
	static final String P = "com.welvirex.lagurohani.";
	static final String FOLDER = "Audio309223/playlist_792367_568430_309223";
	/**
	 * Both URLs are only keys into the MediaPlayer shadow; no request ever leaves the test.
	 */
	static final String FILE = "http://localhost/hymn.wav", LIVE = "http://localhost/stream";

	Application app;
	ServiceController<AudioService> controller;
	AudioService service;
	/**
	 * Raised on every send so that each onStartCommand gets a new start id.
	 */
	int startId;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// The asset is opened afresh for each track: name its data source by its offset in the APK.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The asset lives under the same folder that playlist() gives to the expander, so the
		// player opens this exact descriptor range.
		AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/silence.wav");
		// The key is built from the asset's offset and length, which the transform above turns
		// into a name. MediaInfo(1000, 0) means 1000 ms long and prepared at once, so a play
		// reaches Playing within idle(0).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
				fd.getLength()), new MediaInfo(1000, 0));
		// Closing is harmless because the transform names the source by offset alone, not by the
		// descriptor object.
		fd.close();
		// A 2000 ms file with a 10 ms preparation delay, which is why the tests call idle(10)
		// after stepping to it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(2000, 10));
		// 3600000 ms is one hour, so the stream never ends within a test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new MediaInfo(3600000, 10));
	}

	void startService() {
		// create() only; no start command runs until send is called.
		controller = Robolectric.buildService(AudioService.class).create();
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		// The instance comes from the binder's serviceReference, the same path a bound client
		// uses.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
		// Runs anything the service posted during onCreate or onBind.
		idle(0);
	}

	/** Titled by the files, or 0, 1, ... when all are the asset. */
	Playlist playlist(String... files) {
		String[] types = new String[files.length], titles = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// LIVE becomes STREAM, any other http URL FILE, anything else ASSET. For example,
			// ("silence.wav", FILE) gives types ASSET, FILE and titles "0", FILE.
			types[i] = LIVE.equals(files[i]) ? "STREAM" : files[i].startsWith("http") ? "FILE" : "ASSET";
			titles[i] = files[i].startsWith("http") ? files[i] : String.valueOf(i);
		}
		// The file names also serve as descriptions; FOLDER is where the ASSET entries are looked
		// up.
		return new Playlist.PlaylistExpander(FOLDER, "Hymns").expand(files, titles, files, types).build();
	}

	/**
	 * An index of Integer.MIN_VALUE means no track extras; any other value, -1 included, is sent
	 * with player type 0.
	 */
	void send(String action, int index) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (index != Integer.MIN_VALUE)
			intent.putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0);
		controller.withIntent(intent).startCommand(0, ++startId);
		// Zero-delay preparations finish here, so the state can be checked straight after the
		// call.
		idle(0);
	}

	void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs the tasks that come due. For
		// example, idle(1000) reaches the end of a 1000 ms asset.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** STATE extras of the STATE_CHANGED broadcasts so far, then forgets all broadcasts. */
	List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ((P + "broadcast.STATE_CHANGED").equals(i.getAction()))
				states.add(i.getStringExtra(P + "extra.STATE"));
		}
		// Clearing makes this call consuming; lastBroadcast does not clear.
		shadowOf(app).clearBroadcastIntents();
		return states;
	}

	/**
	 * Returns the latest broadcast with that action, or null if there is none.
	 */
	Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ((P + "broadcast." + action).equals(i.getAction()))
				last = i;
		}
		return last;
	}

	@Test
	public void playsPausesResumesSeeksAndStops() {
		startService();
		Playlist list = playlist("silence.wav", FILE);
		service.setPlaylist(list);
		send(service.getPlayAction(), 0);

		Intent state = lastBroadcast("STATE_CHANGED");
		// The service's state broadcasts are expected to carry CATEGORY_DEFAULT.
		assertTrue(state.hasCategory(Intent.CATEGORY_DEFAULT));
		AudioItem item = state.getParcelableExtra(P + "extra.CURRENT_ITEM");
		assertEquals("silence.wav", item.uri);
		assertEquals("0", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		// The asset has no preparation delay, so Preparing and Playing both arrive within one
		// send.
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertSame(list.getItem(0), service.getCurrentItem());
		// The playlist's own playerState follows the service's state.
		assertEquals(PlaybackState.Playing, list.playerState);
		assertEquals(1000, service.getDuration());
		assertFalse(service.isStreaming());

		service.seekTo(400);
		// Lets the shadow complete the seek before the position is read.
		idle(0);
		assertEquals(400, service.getPosition());
		assertEquals(400, lastBroadcast("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));

		send(service.getPauseAction(), Integer.MIN_VALUE);
		// Half a second passes while paused, and the position must still be 400.
		idle(500);
		assertEquals(400, service.getPosition());
		// The play button sends the list's current index (or -1): a paused track resumes.
		send(service.getPlayAction(), -1);
		assertEquals(Arrays.asList("Paused", "Playing"), states());
		assertEquals(400, service.getPosition());

		send(service.getStopAction(), Integer.MIN_VALUE);
		assertEquals(Arrays.asList("Stopped"), states());
		assertTrue(service.isStopped());
		// A stopped service reports position -1.
		assertEquals(-1, service.getPosition());
		assertEquals(PlaybackState.Stopped, list.playerState);
	}

	@Test
	public void nextAndPreviousPlayRemoteFilesStreamsAndReportErrors() {
		startService();
		Playlist list = playlist("silence.wav", FILE, LIVE, "http://localhost/gone.wav");
		// setDataSource for track 3's URI will throw, so playing it reports "gone" through an
		// ERROR broadcast.
		ShadowMediaPlayer.addException(DataSource.toDataSource(list.getUri(3)), new IOException("gone"));
		service.setPlaylist(list);
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), Integer.MIN_VALUE);
		// 10 ms covers the remote file's preparation delay.
		idle(10);
		assertEquals(1, list.getCurrentIndex());
		// A remote FILE counts as streaming; only the asset played earlier did not.
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(2000, service.getDuration());

		send(service.getNextAction(), Integer.MIN_VALUE);
		idle(10);
		assertTrue(service.isPlaying());
		// The live stream reports -1 even though the shadow gives it an hour.
		assertEquals(-1, service.getDuration());

		send(service.getPreviousAction(), Integer.MIN_VALUE);
		idle(10);
		assertSame(list.getItem(1), service.getCurrentItem());
		// Called only to clear the broadcasts, so the next assert sees just the failed play.
		states();

		send(service.getPlayAction(), 3);
		assertTrue(lastBroadcast("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("gone"));
		assertEquals(Arrays.asList("Stopped"), states());
	}

	@Test
	public void trackEndFollowsRepeatAndShuffleModes() {
		startService();
		Playlist list = playlist("silence.wav", "silence.wav", "silence.wav");
		service.setPlaylist(list);
		// Each asset lasts 1000 ms. Starting at 1, one idle ends track 1 and moves to 2; the next
		// ends the last track.
		send(service.getPlayAction(), 1);
		idle(1000);
		assertEquals(2, list.getCurrentIndex());
		idle(1000);
		assertTrue("OFF stops after the last track", service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays track 1 when it ends, through a fresh Preparing and Playing.
		send(service.getPlayAction(), 1);
		states();
		idle(1000);
		assertEquals(1, list.getCurrentIndex());
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		// A manual next still moves on despite ONE_TRACK.
		send(service.getNextAction(), Integer.MIN_VALUE);
		assertEquals("a manual next moves on", 2, list.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Track 2 is the last, so under ALL_TRACKS its end wraps to 0.
		idle(1000);
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Twelve copies of the asset, told apart only by their titles "0" to "11".
		String[] files = new String[12];
		Arrays.fill(files, "silence.wav");
		list = playlist(files);
		// titles() reads the items in index order, so the later comparison detects the items
		// themselves being reordered.
		List<String> order = titles(list);
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		service.setPlaylist(list);
		// Starting at the last index means a single track end begins a new pass.
		send(service.getPlayAction(), 11);
		idle(1000);
		assertEquals(0, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertNotEquals("a new pass has a new order", order, titles(list));
	}

	static List<String> titles(Playlist list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.size(); i++)
			titles.add(list.getItem(i).title);
		return titles;
	}

	@Test
	public void playsACachedTrackFromItsFile() {
		// A real cache service, marked as holding FILE at a local path as a finished download.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		cache.setFilePath(FILE, "/data/audio_cache/hymn.wav");
		cache.setDownloaded(FILE, true);
		// The cached path gets its own length of 3000 ms, so a duration of 3000 proves that the
		// file was played rather than the URL (2000).
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/audio_cache/hymn.wav"), new MediaInfo(3000, 0));
		// Any bindService call for the cache component now receives this instance's binder, so
		// AudioService sees the cache entry set above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				cache.onBind(new Intent()));
		// The binding must be in place before the service is created.
		startService();
		service.setPlaylist(playlist(FILE));
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(3000, service.getDuration());
	}
}

/*
 * Runs once for each of eleven screens, each of which has its own <screen>_PlaylistManager
 * IntentService. The manager is built through Robolectric, and its protected onHandleIntent is
 * called by reflection, so the work runs at once on the test thread. Results are read from the
 * broadcasts it sends and from its static getCurrentPlaylist, which is set with setCurrentPlaylist
 * through current(). A LocalServer serves the podcast feed the playlists name. PlaylistTest reuses
 * these static helpers.
 */
package com.welvirex.lagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Every screen's PlaylistManager expands the screen's arrays, saves the result and loads it back. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	/**
	 * Extra-name prefix shared with PlaylistTest and ScreensTest.
	 */
	static final String EXTRA = "com.welvirex.lagurohani.PlaylistManager.extra.";

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		// Each number completes a screen name; for example "18" gives "Audio309218".
		for (String nn : "18 19 21 23 25 27 28 30 31 32 33".split(" "))
			screens.add(new Object[] { "Audio3092" + nn });
		return screens;
	}

	private final String screen;
	private LocalServer server;

	public PlaylistManagersTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void serveFeed() throws Exception {
		server = new LocalServer();
		server.pages.put("/podcast.xml", LocalServer.FEED);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A screen's manager, created as Android creates it for this intent. */
	static IntentService create(String screen, Intent intent) throws Exception {
		// Rewrites the intent in place: "EXPAND" becomes
		// "com.welvirex.lagurohani.Audio309218.PlaylistManager.action.EXPAND". Since the same
		// object is then handled, an intent must go through create only once, or it would be
		// prefixed twice.
		intent.setAction("com.welvirex.lagurohani." + screen + ".PlaylistManager.action." + intent.getAction());
		// create() only: onStartCommand never runs, so the work happens only when handle calls
		// onHandleIntent.
		return Robolectric.buildService(Class.forName("com.welvirex.lagurohani." + screen + "_PlaylistManager")
				.asSubclass(IntentService.class), intent).create().get();
	}

	/** Runs the intent on the manager's worker method; returns the broadcasts it sent. */
	static List<Intent> handle(IntentService service, Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared first, so the result lists only this call's broadcasts.
		shadowOf(app).clearBroadcastIntents();
		// getDeclaredMethod finds only a method declared on the manager class itself.
		Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		return shadowOf(app).getBroadcastIntents();
	}

	static List<Intent> handle(String screen, Intent intent) throws Exception {
		return handle(create(screen, intent), intent);
	}

	/**
	 * Calls a static manager method with a null receiver. With no playlist argument it finds the
	 * no-argument getter; with one, the method taking a Playlist.
	 */
	static Object current(String screen, String method, Object... playlist) throws Exception {
		Class<?> manager = Class.forName("com.welvirex.lagurohani." + screen + "_PlaylistManager");
		Method m = playlist.length == 0 ? manager.getDeclaredMethod(method)
				: manager.getDeclaredMethod(method, Playlist.class);
		m.setAccessible(true);
		// A caller passing (Playlist) null gets a one-element array holding null. Without the
		// cast, varargs would be null itself.
		return m.invoke(null, playlist);
	}

	/** The EXPAND intent a screen sends, after handing its seed playlist to the manager. */
	static Intent expandIntent(String screen) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		// substring(5) drops "Audio", so "Audio309218" gives the key
		// "Audio309218/playlist_792367_568430_309218", the screen's asset folder.
		seed.key = screen + "/playlist_792367_568430_" + screen.substring(5);
		seed.expandMode = Playlist.ExpandMode.AUTOMATIC;
		current(screen, "setCurrentPlaylist", seed.build());
		Intent intent = new Intent("EXPAND");
		for (String part : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			// The screen's resource array names, for example "Audio309218_track_files" or
			// "Audio309218_track_types". Only the resource ids are sent.
			String array = screen + "_track_" + (part.equals("TRACK_TYPES") ? "types" : part.toLowerCase());
			intent.putExtra(EXTRA + part + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
		}
		// SAVE_AFTER_EXPANDING makes the manager save the result to FILENAME and broadcast
		// PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		return intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	static List<String> actions(List<Intent> broadcasts) {
		List<String> actions = new ArrayList<String>();
		for (Intent broadcast : broadcasts)
			actions.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	@Test
	public void expandsSavesAndLoadsTheScreensPlaylist() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The screen's arrays must contain something to expand, or the rest of the test would
		// prove nothing.
		assertTrue(Playlist.isExpandable(app, app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName()),
				app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName())));

		List<Intent> broadcasts = handle(screen, expandIntent(screen));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
		Playlist expanded = (Playlist) current(screen, "getCurrentPlaylist");
		assertEquals(expanded.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(screen + "/playlist_792367_568430_" + screen.substring(5), expanded.folder);
		// The feed entry became its two episodes with audio; the other entries stay as they are.
		assertEquals(5, expanded.size());
		// Entries 0 to 2 keep their kinds: a bundled asset, a downloadable file and a live stream.
		// Entries 3 and 4 are the feed's episodes.
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals("silence.wav", expanded.getUri(0));
		assertTrue(expanded.getItem(1).isDownloadable());
		assertTrue(expanded.getItem(2).source.isLive());
		assertEquals("Episode 1", expanded.getItem(3).title);
		assertEquals("The first", expanded.getItem(3).description);
		assertEquals("http://localhost:8765/audio/episode2.mp3", expanded.getUri(4));
		assertTrue(expanded.getItem(4).isDownloadable());

		// Cleared, so that only the load can put a playlist back.
		current(screen, "setCurrentPlaylist", (Playlist) null);
		Intent load = new Intent("LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		broadcasts = handle(screen, load);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(broadcasts));
		assertEquals(screen + "_playlist.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
		Playlist loaded = (Playlist) current(screen, "getCurrentPlaylist");
		// The folder is asserted on its own, beside the isEqualTo comparison.
		assertTrue(loaded.isEqualTo(expanded));
		assertEquals(expanded.folder, loaded.folder);
	}

	@Test
	public void cancelStopsLoadingAndExpanding() throws Exception {
		Intent expand = expandIntent(screen);
		// The seed that expandIntent installed; a cancelled job must leave it in place.
		Playlist seed = (Playlist) current(screen, "getCurrentPlaylist");
		IntentService manager = create(screen, expand);
		String prefix = "com.welvirex.lagurohani." + screen + ".PlaylistManager";
		// CANCEL arrives through onStartCommand before the EXPAND is handled. The manager must
		// keep the cancel and refuse the next job.
		manager.onStartCommand(new Intent(prefix + ".action.CANCEL"), 0, 2);

		// One cancel error, and the status stays cancelled.
		List<Intent> broadcasts = handle(manager, expand);
		assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertSame(seed, current(screen, "getCurrentPlaylist"));
		// The status is also kept in the manager's SharedPreferences, named by the prefix.
		assertEquals("CANCELLED_EXPANDING", manager.getSharedPreferences(prefix, 0).getString("STATUS", null));

		// A valid file, so a failed load can only come from the cancel.
		new Playlist.PlaylistLoader(seed).save(manager, "fresh.json");
		// Same manager instance, so the cancel still applies to this LOAD.
		broadcasts = handle(manager, new Intent(prefix + ".action.LOAD").putExtra(EXTRA + "FILENAME", "fresh.json"));
		assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertSame(seed, current(screen, "getCurrentPlaylist"));
	}
}

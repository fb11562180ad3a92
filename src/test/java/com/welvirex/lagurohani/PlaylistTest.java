/*
 * Covers the playlist file's round trip through PlaylistLoader with every field set, the statuses
 * a manager reports for LOAD requests that fail, and an EXPAND whose feed cannot be fetched. The
 * manager tests use one screen, Audio309232, through the PlaylistManagersTest helpers. The
 * LocalServer here has no pages, so every request it gets is answered with 404.
 */
package com.welvirex.lagurohani;

import static com.welvirex.lagurohani.PlaylistManagersTest.EXTRA;
import static com.welvirex.lagurohani.PlaylistManagersTest.actions;
import static com.welvirex.lagurohani.PlaylistManagersTest.current;
import static com.welvirex.lagurohani.PlaylistManagersTest.expandIntent;
import static com.welvirex.lagurohani.PlaylistManagersTest.handle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** The playlist file's round trip, and a manager's error paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	static final String SCREEN = "Audio309232";
	private final Application app = RuntimeEnvironment.getApplication();
	private LocalServer server;

	@Before
	public void startServer() throws Exception {
		server = new LocalServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void loaderSavesAndLoadsEveryField() throws Exception {
		// The id "id" also turns up as the loaded folder, as the assert below expects.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		expander.description = "description";
		expander.category = "category";
		expander.creator = "creator";
		expander.artwork = "artwork";
		expander.info = "info";
		expander.annotation = "annotation";
		expander.location = "location";
		expander.sourceDir = "sourceDir";
		expander.sourceFile = "sourceFile";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist saved = expander.expand(new String[] { "a.wav", "http://localhost:8765/s" },
				new String[] { "A", "S" }, new String[] { "", "live" }, new String[] { "ASSET", "STREAM" }).build();
		// Set after build, and on item 1 only, because item 1 is also checked after a pass through
		// a Parcel.
		saved.getItem(1).artist = "artist";
		saved.getItem(1).album = "album";
		saved.getItem(1).year = "1999";
		saved.setCurrentIndex(1);
		// The saved timestamp must fall within 1000 ms of this moment.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(saved).save(app, "all.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "all.json");
		// load reads the file and its timestamp; readPlaylist then builds the Playlist from what
		// was read.
		Playlist loaded = loader.readPlaylist(app);
		assertEquals(before, loader.timestamp, 1000);
		// One list comparison, so a failure shows every field at once. The current index of 1 must
		// also survive.
		assertEquals(Arrays.asList("id", "id", "title", "description", "category", "creator", "artwork", "info",
				"annotation", "location", "sourceDir", "sourceFile", Playlist.ShuffleMode.SHUFFLE,
				Playlist.RepeatMode.ALL_TRACKS, 1),
				Arrays.asList(loaded.id, loaded.folder, loaded.title, loaded.description, loaded.category, loaded.creator,
						loaded.artwork, loaded.info, loaded.annotation, loaded.location, loaded.sourceDir,
						loaded.sourceFile, loaded.shuffleMode, loaded.repeatMode, loaded.getCurrentIndex()));
		// Item 1 of the loaded list is written to a Parcel and read back, so the loop checks item
		// 0 after the file round trip and item 1 after both the file and the Parcel.
		Parcel parcel = Parcel.obtain();
		loaded.getItem(1).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		for (AudioItem item : new AudioItem[] { loaded.getItem(0), AudioItem.CREATOR.createFromParcel(parcel) }) {
			// The identity test picks which saved item to compare against.
			AudioItem original = saved.getItem(item == loaded.getItem(0) ? 0 : 1);
			assertEquals(Arrays.asList(original.uri, original.title, original.description, original.artist,
					original.album, original.year, original.source),
					Arrays.asList(item.uri, item.title, item.description, item.artist, item.album, item.year, item.source));
		}
	}

	private Intent load(String fileName, long maxAge) {
		// MAX_AGE_MILLISECS is the oldest a saved file may be and still load.
		return new Intent("LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void loadReportsStaleMissingBrokenAndNamelessFiles() throws Exception {
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("id", "t").build()).save(app, "old.json");
		// With a max age of 1 ms, a file 5 ms old is STALE.
		Thread.sleep(5);
		try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
			// Cut-off JSON, so parsing fails.
			out.write("{\"timestamp\":".getBytes());
		}
		// Each case is a file name, the broadcast expected and its STATUS. An empty name gives
		// ERROR rather than PLAYLIST_NOT_LOADED.
		String[][] cases = { { "old.json", "PLAYLIST_NOT_LOADED", "STALE" },
				{ "none.json", "PLAYLIST_NOT_LOADED", "NOT_FOUND" }, { "broken.json", "PLAYLIST_NOT_LOADED", "ERROR_LOADING" },
				{ "", "ERROR", "ERROR_LOADING" } };
		for (String[] c : cases) {
			// Cleared each round, so assertNull shows that the failed load left no playlist.
			current(SCREEN, "setCurrentPlaylist", (Playlist) null);
			List<Intent> broadcasts = handle(SCREEN, load(c[0], 1));
			// The file name is the assert message, so a failure names its case.
			assertEquals(c[0], Arrays.asList(c[1]), actions(broadcasts));
			assertEquals(c[0], c[2], broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			assertNull(current(SCREEN, "getCurrentPlaylist"));
		}
		// A max age of 0 turns the age check off.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(handle(SCREEN, load("old.json", 0))));
	}

	@Test
	public void aFeedThatCannotBeFetchedFailsTheExpansion() throws Exception {
		// No podcast.xml page is served, so fetching the feed gets 404.
		Intent expand = expandIntent(SCREEN);
		List<Intent> broadcasts = handle(SCREEN, expand);
		assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
		assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// The ERROR broadcast still names the playlist that failed.
		assertNotNull(broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}
}

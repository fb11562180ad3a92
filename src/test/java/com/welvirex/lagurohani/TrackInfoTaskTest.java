/*
 * Robolectric tests that run AssetInfoTask, FileInfoTask and MetadataFetchTask and check what each
 * reports through a Recorder, which logs every callback in the order it arrives. Tag reads get
 * their values from ShadowMediaMetadataRetriever data, which is registered for a DataSource before
 * the task runs. Status reads go to a local HttpServer that serves one fixed page and is stopped
 * after each test. Every test calls run, so the task has finished and the main looper has been
 * drained before anything is asserted.
 */
package com.welvirex.lagurohani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * Set by serve and stopped by stopServer; it stays null in tests that never call serve.
	 */
	private HttpServer server;

	/** Records what a task reports, as the screens' helpers receive it. */
	static class Recorder implements InfoListener, MetadataFetchTask.DataCallback {
		/**
		 * Errors are stored as "code url" strings, so one list shows both the order and the kind
		 * of each callback.
		 */
		final List<Object> calls = new ArrayList<>();

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			calls.add(trackInfo);
		}

		@Override
		public void onMetadata(ShoutcastMetadata metadata) {
			calls.add(metadata);
		}

		@Override
		public void onError(String url, int code) {
			calls.add(code + " " + url);
		}
	}

	@SafeVarargs
	static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
		// get() waits only for the task itself; idling the main looper then runs anything the task
		// posted there, and without it calls could still be empty.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The shadow returns these values only to a retriever whose data source is equal to the one
	 * given here, so the source must be built from the same values the task uses.
	 */
	static void addTags(DataSource source) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	static void assertTags(Recorder recorder) {
		// Exactly one callback is allowed; if it isn't a TrackInfo, the cast throws and the test
		// fails.
		assertEquals(1, recorder.calls.size());
		TrackInfo info = (TrackInfo) recorder.calls.get(0);
		assertEquals("Song", info.title);
		assertEquals("Singer", info.artist);
		assertEquals("Hymns", info.album);
		assertEquals("1999", info.year);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void assetTaskReadsTheTagsOfABundledTrack() throws Exception {
		AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio309233/playlist_792367_568430_309233/silence.wav");
		// The descriptor, start offset and length must match what AssetInfoTask hands to its
		// retriever, or the registered tags are not found.
		addTags(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
		Recorder recorder = new Recorder();
		run(new AssetInfoTask(recorder), file);
		assertTags(recorder);
	}

	@Test
	public void fileTaskReadsTheTagsOfAPathAndGivesNullForAnUnreadableOne() throws Exception {
		// The temporary file is empty, so the tags can only come from the shadow and not from its
		// contents.
		String path = File.createTempFile("track", ".mp3").getPath();
		addTags(DataSource.toDataSource(path));
		Recorder recorder = new Recorder();
		run(new FileInfoTask(recorder), path);
		assertTags(recorder);

		// The retriever throws for this path, and the task must turn that into one null report
		// rather than fail.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.mp3"), new IllegalArgumentException());
		recorder.calls.clear();
		run(new FileInfoTask(recorder), "/bad.mp3");
		assertEquals(1, recorder.calls.size());
		assertNull(recorder.calls.get(0));
	}

	/** Serves page on /7.html of a local server and returns the stream URL beside it. */
	String serve(final String page) throws IOException {
		// Port 0 lets the system pick a free port, so tests can't clash over a fixed one.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = page.getBytes("UTF-8");
				// The length is the byte count of the UTF-8 body, which differs from the string
				// length once a character is not ASCII.
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// Only /7.html is served, yet the task is given this /stream URL; it must therefore read
		// the status page on the same host and port.
		return "http://localhost:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void metadataTaskReadsTheStreamServersStatus() throws Exception {
		Recorder recorder = new Recorder();
		// Fields in order: current 12, status 1, peak 40, max 100, unique 10, bitrate 128, then
		// the title. The title itself holds a comma, so the parser must keep everything after the
		// sixth comma as the title.
		run(new MetadataFetchTask(recorder), serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,10,128,Choir - Amazing Grace, live</body></html>"));
		assertEquals(1, recorder.calls.size());
		ShoutcastMetadata metadata = (ShoutcastMetadata) recorder.calls.get(0);
		assertEquals(1, metadata.online);
		assertEquals(12, metadata.currentListeners);
		assertEquals(10, metadata.uniqueListeners);
		assertEquals(40, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Choir - Amazing Grace, live", metadata.getSongTitle());
	}

	@Test
	public void metadataTaskGivesEmptyAndTheUrlForAPageWithoutStatusOrARefusedConnection() throws Exception {
		Recorder recorder = new Recorder();
		// A page with no comma-separated status gives the error first and then the shared empty
		// metadata; assertSame requires empty() to return the same instance each time.
		String url = serve("<html><body>Server is busy</body></html>");
		run(new MetadataFetchTask(recorder), url);
		assertEquals(2, recorder.calls.size());
		assertEquals(MetadataFetchTask.ERROR_NO_STATUS + " " + url, recorder.calls.get(0));
		assertSame(ShoutcastMetadata.empty(), recorder.calls.get(1));

		// The port is closed straight after it is picked, so connecting to it is refused and the
		// task reports ERROR_CONNECTION.
		ServerSocket socket = new ServerSocket(0);
		url = "http://localhost:" + socket.getLocalPort() + "/";
		socket.close();
		recorder.calls.clear();
		run(new MetadataFetchTask(recorder), url);
		assertEquals(2, recorder.calls.size());
		assertEquals(MetadataFetchTask.ERROR_CONNECTION + " " + url, recorder.calls.get(0));
		assertSame(ShoutcastMetadata.empty(), recorder.calls.get(1));
	}
}

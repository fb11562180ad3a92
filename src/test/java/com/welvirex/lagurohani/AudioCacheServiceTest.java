/*
 * Runs AudioCacheService under Robolectric against a local HttpServer that serves a short song, an
 * HTML page and a slow stream. The service is started and then reached through its ServiceBinder,
 * and tests drive it by intents through send or by direct calls. Services it starts are only
 * recorded, so helpers pop them with nextStarted and run FileDownloader, AudioCacheSaver or
 * AudioCacheLoader by hand, while waitFor polls for what the download threads produce. Broadcasts
 * are checked from the application's recorded list, in sending order.
 */
package com.welvirex.lagurohani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.welvirex.lagurohani.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name the service uses.
	 */
	static final String P = "com.welvirex.lagurohani.";
	static final byte[] SONG = "ID3 not really an mp3".getBytes();

	HttpServer server;
	String base;
	/**
	 * Written on a server thread and read on the test thread.
	 */
	volatile String acceptHeader;
	Application app;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	int startId;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/song.mp3", x -> {
			acceptHeader = x.getRequestHeaders().getFirst("Accept");
			x.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declares the exact length, so the client gets a complete body of SONG.length bytes.
			x.sendResponseHeaders(200, SONG.length);
			x.getResponseBody().write(SONG);
			x.close();
		});
		server.createContext("/page.mp3", x -> {
			x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// A length of 0 sends the body chunked, with no declared size.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("<html></html>".getBytes());
			x.close();
		});
		// 500 chunks sent 20 ms apart last about ten seconds, long enough to cancel the download
		// while it runs.
		server.createContext("/slow.mp3", x -> {
			x.getResponseHeaders().set("Content-Type", "audio/mpeg");
			x.sendResponseHeaders(200, 0);
			try (OutputStream out = x.getResponseBody()) {
				for (int i = 0; i < 500; i++) {
					out.write(SONG);
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		// A cached pool lets the slow handler run beside other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();

		app = RuntimeEnvironment.getApplication();
		// The service is created and started the way the app starts it, then bound.
		controller = Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, ++startId);
		// bound as the screens bind it
		service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(action("START"))).serviceReference.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static Intent action(String name) {
		return new Intent(P + "AudioCache.action." + name);
	}

	/**
	 * Every delivery gets a new startId, as the system would give.
	 */
	void send(Intent intent) {
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	Intent nextStarted(Class<?> cls) {
		// Robolectric records started services without running them; each call takes the oldest
		// and checks its class.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Polls for up to ten seconds, running main-looper work each round so results posted there are
	 * seen.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Keeps the application's broadcasts with exactly this action, in sending order.
	 */
	List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ((P + action).equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	int indexOf(String action) {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		for (int i = 0; i < all.size(); i++)
			if ((P + action).equals(all.get(i).getAction()))
				return i;
		return -1;
	}

	/**
	 * Sends DOWNLOAD, takes the FileDownloader start the service asked for and runs it. The
	 * controller is returned so a test can deliver further intents to the same downloader.
	 */
	ServiceController<FileDownloader> download(String url) {
		send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		Intent intent = nextStarted(FileDownloader.class);
		return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
	}

	void runNext(Class<? extends android.app.IntentService> cls) {
		Intent intent = nextStarted(cls);
		// onHandleIntent is called directly, so the job runs on the test thread and is done on
		// return; idling the main looper then runs what it posted.
		if (cls == AudioCacheSaver.class)
			Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		else
			Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network stands for offline.
		shadowOf(cm).setActiveNetworkInfo(online ? cm.getActiveNetworkInfo() : null);
	}

	@Test
	public void downloadLeavesTheFileInTheCacheAndASecondRequestFindsIt() throws Exception {
		String url = base + "/song.mp3";
		download(url);
		waitFor(() -> service.getStatus(url) == CacheState.DOWNLOADED);

		File file = new File(service.getPath(url));
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertTrue(service.isCached(url));
		// The downloader asks for audio types only.
		assertEquals("audio/*", acceptHeader);
		assertTrue(indexOf("AudioCache.broadcast.DOWNLOADING") >= 0);
		assertTrue(indexOf("AudioCache.broadcast.DOWNLOADING") < indexOf("AudioCache.broadcast.DOWNLOADED"));
		Intent downloaded = broadcasts("AudioCache.broadcast.DOWNLOADED").get(0);
		assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));

		send(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url));
		// The file is found in the cache, so no downloader starts and only ALREADY_IN_CACHE
		// answers.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(file.getPath(), broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").get(0)
				.getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void htmlAnswerEndsInErrorWithTheUrlAndTheMessageAndOfflineDownloadIsRefused() throws Exception {
		String url = base + "/page.mp3";
		download(url);
		waitFor(() -> service.getStatus(url) == CacheState.ERROR);

		Intent error = broadcasts("AudioCache.broadcast.ERROR").get(0);
		assertEquals(url, error.getStringExtra(P + "extra.FILE"));
		// The error names the rejected content type.
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(service.getPath(url)).exists());
		assertFalse(service.isCached(url));

		setOnline(false);
		String other = base + "/song.mp3";
		// Offline, download refuses at once: it returns false, starts nothing and keeps no entry.
		assertFalse(service.download(other, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.contains(other));
	}

	@Test
	public void cancelDuringADownloadEndsInCancelled() throws Exception {
		String url = base + "/slow.mp3";
		ServiceController<FileDownloader> downloader = download(url);
		waitFor(() -> service.getStatus(url) == CacheState.DOWNLOADING);

		service.cancelDownload(url);
		// The cancel arrives as another FileDownloader start, delivered to the downloader that is
		// still running.
		downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
		waitFor(() -> service.getStatus(url) == CacheState.CANCELLED);
		assertFalse(new File(service.getPath(url)).exists());
		assertFalse(service.isCached(url));
		assertEquals(-1, indexOf("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheFileEvenOffline() throws Exception {
		String url = base + "/song.mp3";
		download(url);
		waitFor(() -> service.getStatus(url) == CacheState.DOWNLOADED);
		File file = new File(service.getPath(url));

		setOnline(false);
		send(action("DELETE").putExtra(P + "extra.FROM_URI", url));
		// Delete needs no network and puts the entry back to READY.
		waitFor(() -> !service.isCached(url));
		assertFalse(file.exists());
		assertEquals(CacheState.READY, service.getStatus(url));
		Intent deleted = broadcasts("AudioCache.broadcast.DELETED").get(0);
		assertEquals(url, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void deleteThatEndsAfterTheServiceIsDestroyedStillTellsIt() throws Exception {
		String url = base + "/song.mp3";
		download(url);
		waitFor(() -> service.getStatus(url) == CacheState.DOWNLOADED);
		File file = new File(service.getPath(url));

		send(action("DELETE").putExtra(P + "extra.FROM_URI", url));
		// Destroying the service right after DELETE must not lose the DELETED broadcast.
		controller.destroy();
		waitFor(() -> !broadcasts("AudioCache.broadcast.DELETED").isEmpty());
		assertFalse(file.exists());
	}

	@Test
	public void saveThenLoadBringsTheEntriesBackAndAnUnreadableFileKeepsTheMap() throws Exception {
		String url = base + "/a.mp3";
		service.setFilePath(url, "/somewhere/a.mp3");
		service.setDownloaded(url, true);
		// One entry with a path, the downloaded flag, progress 42 and state READY is saved to
		// a.dat.
		service.setStatusAndProgress(url, 42, CacheState.READY);
		send(action("SAVE_CACHE").putExtra(P + "extra.FILENAME", "a.dat"));
		runNext(AudioCacheSaver.class);
		assertEquals("a.dat", broadcasts("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));

		// Changed after the save, so the load must both restore the downloaded flag and drop
		// b.mp3.
		service.setDownloaded(url, false);
		service.setStatus(base + "/b.mp3", CacheState.QUEUED);
		send(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "a.dat"));
		runNext(AudioCacheLoader.class);
		assertEquals(1, broadcasts("AudioCache.broadcast.LOADED").size());
		CacheItem item = service.getItem(url);
		assertEquals("/somewhere/a.mp3", item.filePath);
		assertEquals(42, item.progress);
		assertEquals(CacheState.READY, item.state);
		assertTrue(item.downloaded);
		assertFalse(service.contains(base + "/b.mp3"));

		// the loaded map reports its status changes again
		service.setStatus(url, CacheState.PLAYING);
		List<Intent> changes = broadcasts("AudioCache.broadcast.STATUS_CHANGE");
		assertEquals("PLAYING", changes.get(changes.size() - 1).getStringExtra(P + "extra.STATUS"));

		try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
			// Bytes the loader cannot read as a saved map.
			out.write(new byte[] {0, 0, 0, 1, 0, 1, 'x'});
		}
		send(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "bad.dat"));
		runNext(AudioCacheLoader.class);
		assertEquals(1, broadcasts("AudioCache.broadcast.ERROR").size());
		// A failed load reports ERROR and keeps the map already in memory.
		assertTrue(service.isCached(url));
	}

	@Test
	public void switchCacheSavesTheCurrentFileAndLoadsTheOther() throws Exception {
		String url = base + "/a.mp3";
		// The first switch finds no one.dat and loads an empty map. Each later switch saves the
		// current file and then loads the other, so the saver runs before the loader.
		service.switchCache("one.dat");
		runNext(AudioCacheLoader.class); // no file yet: an empty map
		service.setDownloaded(url, true);

		service.switchCache("two.dat");
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		assertFalse(service.contains(url));

		service.switchCache("one.dat");
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		// The entry set while one.dat was current comes back with it.
		assertTrue(service.isCached(url));
	}
}

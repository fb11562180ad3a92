/*
 * Starts a small HTTP server on localhost and installs it as the JVM-wide proxy for every URI.
 * Requests that go through the default ProxySelector therefore reach it, whatever host their URLs
 * name. The constructor both starts the server and swaps the selector, so every instance must be
 * followed by stop(), which the tests call in @After. FEED is a podcast RSS document the tests
 * serve at a path of their choice.
 */
package com.welvirex.lagurohani;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A test's own HTTP server on a free port. The playlists' URLs name http://localhost:8765/, so
 * while it runs every HTTP request is routed to it as a proxy; it answers the paths put in
 * {@link #pages} and 404 otherwise.
 */
final class LocalServer {
	/**
	 * Read on every request, so a test may change a page between requests, as ScreensTest does
	 * with its status page.
	 */
	final Map<String, String> pages = new HashMap<String, String>();
	private final HttpServer server;
	/**
	 * Captured before the constructor replaces it, so stop() can put it back.
	 */
	private final ProxySelector previous = ProxySelector.getDefault();

	LocalServer() throws IOException {
		// Port 0 asks for any free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Only the path is matched; a query string is ignored.
			String page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = page != null ? page.getBytes("UTF-8") : new byte[0];
			// A length of -1 tells HttpServer there is no body. An unknown path gets 404 with no
			// body; a page mapped to an empty string gets 200 with no body.
			exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Points at the address the server actually bound, including the port picked at start.
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	void stop() {
		ProxySelector.setDefault(previous);
		server.stop(0);
	}

	/**
	 * Three items, of which the middle one has no enclosure, so expanding the feed yields two
	 * episode tracks. Only the first episode has a description.
	 */
	static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Sermons</title>"
			+ "<item><title>Episode 1</title><description>The first</description>"
			+ "<enclosure url=\"http://localhost:8765/audio/episode1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
			+ "<item><title>Notes</title><description>No audio, so no track</description></item>"
			+ "<item><title>Episode 2</title>"
			+ "<enclosure url=\"http://localhost:8765/audio/episode2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
			+ "</channel></rss>";

	// Added for ScreensTest: answers path with audio bytes a little at a time for 10 s (a download to cancel).
	void serveSlowly(String path) {
		// This context is more specific than "/", so it overrides the pages map for this path.
		server.createContext(path, exchange -> {
			// A length of 0 makes the response chunked, with no length announced.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// 500 writes of 64 bytes, or 32000 bytes, at 20 ms apart.
				for (int i = 0; i < 500; i++) {
					out.write(new byte[64]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
	}
}

package com.welvirex.lagurohani;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers outside the program that the playlists name: the Shoutcast server of a
 * live stream and the web server of remote files and podcast feeds. On http://localhost:PORT it
 * serves the live stream /stream (silent MP3 frames until the listener goes away), the status page
 * /7.html that MetadataFetchTask reads, an RSS feed on /podcast.xml, and on any other path a few
 * bytes of silent MP3 audio (a remote file, an episode). The status page tells the stream's state:
 * listeners connected now, stream up, peak listeners, maximum listeners (a setting), distinct
 * listener addresses, the bitrate of the frames, and the song title (a setting).
 * Start: java -cp target/classes com.welvirex.lagurohani.ShoutcastServer [port, default 8765]
 *        [maximum listeners, default 100] [song title, default Silence]
 */
public class ShoutcastServer {
	public static final int DEFAULT_PORT = 8765;
	/** The bitrate, in kbit/s, of the frames that silentMp3 makes. */
	static final int BITRATE = 128;

	public static HttpServer start(int port) throws IOException {
		return start(port, 100, "Silence");
	}

	public static HttpServer start(final int port, final int maxListeners, final String song) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// One thread per request, so that open streams don't hold up the other requests.
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", new HttpHandler() {
			private int listeners, peak;
			private final Set<String> addresses = new HashSet<String>();

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body;
				if ("/stream".equals(exchange.getRequestURI().getPath())) {
					stream(exchange);
					return;
				} else if ("/7.html".equals(exchange.getRequestURI().getPath())) {
					synchronized (this) {
						body = ("<html><body>" + listeners + ",1," + peak + "," + maxListeners + "," + addresses.size() + ","
								+ BITRATE + "," + song + "</body></html>").getBytes("UTF-8");
					}
					exchange.getResponseHeaders().set("Content-Type", "text/html");
				} else if ("/podcast.xml".equals(exchange.getRequestURI().getPath())) {
					String episode = "<enclosure url=\"http://localhost:" + port + "/audio/episode%d.mp3\" type=\"audio/mpeg\"/>";
					body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Stand-in feed</title>"
							+ "<item><title>Episode 1</title>" + String.format(episode, 1) + "</item>"
							+ "<item><title>Episode 2</title>" + String.format(episode, 2) + "</item>"
							+ "</channel></rss>").getBytes("UTF-8");
					exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
				} else {
					body = silentMp3();
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				}
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}

			/** Sends a silent frame every 26 ms, a frame's playing time, until the write fails. */
			private void stream(HttpExchange exchange) throws IOException {
				synchronized (this) {
					// A real Shoutcast server turns listeners away once maxListeners are
					// connected; here maxListeners is only reported, and every /stream request is
					// served.
					peak = Math.max(peak, ++listeners);
					addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
				}
				try {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					// A real server answers with ICY headers and, when asked, puts song titles
					// into the stream; this one sends only a Content-Type and the silent frames.
					exchange.sendResponseHeaders(200, 0);
					OutputStream out = exchange.getResponseBody();
					byte[] frame = Arrays.copyOf(silentMp3(), 417);
					while (true) {
						out.write(frame);
						out.flush();
						Thread.sleep(26);
					}
				} catch (IOException | InterruptedException gone) {
					exchange.close();
				} finally {
					synchronized (this) {
						listeners--;
					}
				}
			}
		});
		server.start();
		return server;
	}

	/** Ten MPEG-1 layer III frames (128 kbit/s, 44.1 kHz) whose zero side info decodes as silence. */
	static byte[] silentMp3() {
		byte[] audio = new byte[10 * 417];
		for (int i = 0; i < audio.length; i += 417) {
			audio[i] = (byte) 0xFF;
			audio[i + 1] = (byte) 0xFB;
			audio[i + 2] = (byte) 0x90;
			audio[i + 3] = (byte) 0x64;
		}
		return audio;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port, args.length > 1 ? Integer.parseInt(args[1]) : 100, args.length > 2 ? args[2] : "Silence");
		System.out.println("Stand-in server: http://localhost:" + port + "/ (stream: /stream, status: /7.html, feed: /podcast.xml)");
	}
}

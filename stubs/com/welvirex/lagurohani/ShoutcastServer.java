package com.welvirex.lagurohani;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the servers outside the program that the playlists name: the Shoutcast server of a
 * live stream and the web server of remote files and podcast feeds. On http://localhost:PORT it
 * serves the status page /7.html that MetadataFetchTask reads, an RSS feed on /podcast.xml, and on
 * any other path a few bytes of silent MP3 audio (the stream, a remote file, an episode).
 * Start: java -cp target/classes com.welvirex.lagurohani.ShoutcastServer [port, default 8765]
 */
public class ShoutcastServer {
	public static final int DEFAULT_PORT = 8765;
	/** current 3 listeners, online, peak 7, max 100, unique 2, 128 kbit/s, and the song playing. */
	public static final String STATUS_PAGE = "<html><body>3,1,7,100,2,128,Stand-in Artist - Stand-in Song</body></html>";

	public static HttpServer start(final int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body;
				if ("/7.html".equals(exchange.getRequestURI().getPath())) {
					body = STATUS_PAGE.getBytes("UTF-8");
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
		start(port);
		System.out.println("Stand-in server: http://localhost:" + port + "/ (status: /7.html, feed: /podcast.xml)");
	}
}

/*
 * Turns the text of a status page into an immutable value. parse is the only way to build a filled
 * one, and a page it cannot read yields the shared EMPTY.
 */
package com.welvirex.lagurohani;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Shoutcast stream server's status, from its status page /7.html, whose body is
 * "current listeners,online (1 or 0),peak listeners,max listeners,unique listeners,bitrate,song title",
 * for example {@code <html><body>12,1,40,100,10,128,Artist - Song</body></html>}.
 */
public class ShoutcastMetadata {
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");
	/**
	 * Each number is limited to nine digits so Integer.parseInt cannot overflow. The title is the
	 * shortest text up to the first </body>, across line breaks and in any letter case.
	 */
	private static final Pattern STATUS = Pattern.compile(
			"<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public final int online;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	private ShoutcastMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
			int maxListeners, int bitrate, String songTitle) {
		this.online = online;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no status" value; screens compare with it by identity. */
	public static ShoutcastMetadata empty() {
		return EMPTY;
	}

	/** The song playing, "" when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}

	/** The status in a status page, or empty() when the page holds none. */
	static ShoutcastMetadata parse(String page) {
		Matcher m = STATUS.matcher(page);
		if (!m.find()) {
			return EMPTY;
		}
		// Groups follow the page's order, not the constructor's: "12,1,40,100,10,128,Artist -
		// Song" gives online 1, current 12, unique 10, peak 40, max 100, bitrate 128 and the
		// trimmed title "Artist - Song".
		return new ShoutcastMetadata(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)),
				Integer.parseInt(m.group(5)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
				Integer.parseInt(m.group(6)), m.group(7).trim());
	}
}

/*
 * Keeps an ordered list of AudioItem tracks with a current index and moves through it under the
 * shuffle and repeat modes. PlaylistExpander gathers tracks from parallel string arrays, fetching
 * an RSS feed for each PODCAST entry, and build turns them into a Playlist whose id and folder are
 * both the key. PlaylistLoader writes a Playlist as one JSON object to a private file and reads it
 * back, tracking progress in a volatile state that another thread can set to CANCELLED.
 */
package com.welvirex.lagurohani;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import com.welvirex.lagurohani.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track and its shuffle and repeat modes. A screen
 * builds one with a PlaylistExpander; a PlaylistManager expands it (podcast feeds become their
 * episodes) and saves and loads it with a PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL,
		/** The track played to its end (AudioService). */
		COMPLETED
	}

	/** The expander's key, which is also the assets folder of the playlist's asset tracks. */
	public String id;
	/** Asset track uris are relative to this folder ("folder/uri"); null or "" means none. */
	public String folder;
	public String title;
	public String description;
	public String category;
	public String creator;
	public String artwork;
	public String info;
	public String annotation;
	public String location;
	public String sourceDir;
	public String sourceFile;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The state of AudioService's player while it plays this list; never null. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Navigation changes only this index; setCurrentIndex takes any value, and getItem and
	 * isCurrentIndex treat out-of-range values as no track.
	 */
	private int currentIndex = -1;

	/**
	 * True when one of the tracks is a podcast feed, so the list must be expanded by the screen's
	 * PlaylistManager rather than built straight from the arrays.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		// Only as many types as there are files are checked, so the types array must be at least
		// that long; an unknown type name makes valueOf throw IllegalArgumentException.
		String[] types = context.getResources().getStringArray(typesArrayId);
		int count = context.getResources().getStringArray(filesArrayId).length;
		for (int i = 0; i < count; i++) {
			if (TrackType.valueOf(types[i]) == TrackType.PODCAST)
				return true;
		}
		return false;
	}

	/** The screens call this before comparing their list with the service's; nothing needs preparing. */
	public static void PlaylistStore() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The current track's index, or -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri matches the first item
			// without one.
			if (TextUtils.equals(uri, items.get(i).uri))
				return i;
		}
		return -1;
	}

	/** Same playlist: built from the same key, whatever its order or version. */
	public boolean isSameAs(Playlist other) {
		// Two playlists with null ids count as the same.
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean isEqualTo(Object other) {
		return other == this || (other instanceof Playlist && isSameAs((Playlist) other)
				&& hasSameTracks((Playlist) other));
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			// Tracks are compared pairwise by AudioItem.isSameAs, so order matters.
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		}
		return true;
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		// The current item is found again by indexOf after the shuffle; with no current item the
		// index stays -1.
		currentIndex = current != null ? items.indexOf(current) : -1;
	}

	/** Moves to the track before, or from the first to the last with ALL_TRACKS. False if it did not move. */
	public boolean previous() {
		// With three tracks: index 1 goes to 0; index 0 goes to 2 under ALL_TRACKS and otherwise
		// stays and returns false. From -1 it also jumps to the last track under ALL_TRACKS.
		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
			currentIndex = items.size() - 1;
		else
			return false;
		return true;
	}

	/**
	 * Moves to the next track, or from the last to the first with ALL_TRACKS. With ONE_TRACK only a
	 * MANUAL advance moves on. False if there is no track to play.
	 */
	public boolean advance(AdvanceReason reason) {
		// A COMPLETED advance under ONE_TRACK keeps the index, so the same track plays again; it
		// returns true only if there is a current track.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
			return isValidIndex(currentIndex);
		// With three tracks: index 2 goes to 0 under ALL_TRACKS and otherwise stays and returns
		// false; index -1 goes to 0, starting the list.
		if (currentIndex + 1 < items.size())
			currentIndex++;
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
			currentIndex = 0;
		else
			return false;
		return true;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		// The whole stream is buffered in memory and decoded as UTF-8.
		return out.toString("UTF-8");
	}

	/**
	 * Builds a Playlist. A screen sets key (the playlist folder), the modes and the tracks of its
	 * four arrays; a PlaylistManager starts from the screen's playlist id and title, copies its
	 * details and expands the arrays, fetching each podcast feed.
	 */
	public static class PlaylistExpander {
		public String key;
		public String title;
		public String description;
		public String category;
		public String creator;
		public String artwork;
		public String info;
		public String annotation;
		public String location;
		public String sourceDir;
		public String sourceFile;
		public ExpandMode expandMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The screen that built the playlist. */
		public String className;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * The three flags are volatile so a thread that did not run expand sees them; started and
		 * finished bracket expand, and cancelled is set by cancel.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.key = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four string arrays. It runs on the caller's thread, so it is meant
		 * for lists that are not expandable (no feed to fetch).
		 */
		public PlaylistExpander withTracks(Context context, int filesArrayId, int titlesArrayId,
				int descriptionsArrayId, int typesArrayId) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
					res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
		}

		/** Adds the tracks, each PODCAST entry replaced by the episodes of its feed. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			started = true;
			try {
				// files drives the loop, so titles, descriptions and types must be at least as
				// long; the loop also stops as soon as cancel is seen, keeping the tracks added so
				// far.
				for (int i = 0; i < files.length && !cancelled; i++) {
					TrackType type = TrackType.valueOf(trackTypes[i]);
					if (type == TrackType.PODCAST)
						readFeed(files[i]);
					else
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
			} catch (IOException e) {
				// A feed that cannot be fetched or parsed ends the whole loop, skipping later
				// entries, and makes build return null.
				failed = true;
			} catch (XmlPullParserException e) {
				failed = true;
			} finally {
				// Set on every exit, including an exception that escapes, such as an unknown type
				// name.
				finished = true;
			}
			return this;
		}

		/** Adds each RSS item with an enclosure as a remote file. */
		private void readFeed(String url) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser work out the encoding from the document itself.
				parser.setInput(connection.getInputStream(), null);
				AudioItem item = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
						event = parser.next()) {
					String name = parser.getName();
					// Each item start replaces the pending item; tags outside any item, such as
					// the channel title, are skipped because item is null.
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						item = new AudioItem(null, null, null, TrackType.FILE);
					} else if (event == XmlPullParser.START_TAG && item != null) {
						if ("title".equals(name))
							item.title = parser.nextText();
						else if ("description".equals(name))
							item.description = parser.nextText();
						else if ("enclosure".equals(name))
							item.uri = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						// An item without an enclosure url is dropped.
						if (item.uri != null)
							tracks.add(item);
						item = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when a feed could not be fetched or read. */
		public Playlist build() {
			// A cancelled expansion is not a failure, so it still builds a playlist of the tracks
			// gathered before the cancel.
			if (failed)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = key;
			// The key doubles as the asset folder.
			playlist.folder = key;
			playlist.title = title;
			playlist.description = description;
			playlist.category = category;
			playlist.creator = creator;
			playlist.artwork = artwork;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.location = location;
			playlist.sourceDir = sourceDir;
			playlist.sourceFile = sourceFile;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The built playlist has no current track: currentIndex stays -1.
			playlist.items.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return started && !finished;
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's private storage. The file
	 * holds every field of the playlist and its items, and the save time.
	 */
	public static class PlaylistLoader {
		public enum StorageState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/** Set to CANCELLED from the main thread while the worker thread loads. */
		public volatile StorageState state = StorageState.PENDING;
		/** When the loaded or saved file was written, in System.currentTimeMillis() time. */
		public long timestamp;
		/**
		 * Given by the constructor for save, or replaced by load; null until then with the
		 * no-argument constructor.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; does nothing once cancelled. FileNotFoundException for a missing file. */
		public void load(Context context, String fileName) throws IOException {
			// A cancel before load starts skips the read entirely.
			if (state == StorageState.CANCELLED)
				return;
			state = StorageState.RUNNING;
			InputStream in = null;
			// Any JSON or I/O error sets FAILED and is rethrown, JSON errors wrapped in
			// IOException.
			try {
				in = context.openFileInput(fileName);
				JSONObject json = new JSONObject(readAll(in));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
			} catch (JSONException e) {
				state = StorageState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = StorageState.FAILED;
				throw e;
			} finally {
				if (in != null)
					in.close();
			}
			// If cancel arrived while reading, the state stays CANCELLED even though the playlist
			// was read.
			if (state == StorageState.RUNNING)
				state = StorageState.FINISHED;
		}

		/** The playlist that load read. */
		public Playlist readPlaylist(Context context) {
			// The context is unused; with a loader made without a playlist this is null until a
			// load has succeeded.
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			// Unlike load, save does not look for a cancel first.
			state = StorageState.RUNNING;
			OutputStream out = null;
			try {
				long now = System.currentTimeMillis();
				JSONObject json = toJson(playlist).put("timestamp", now);
				// MODE_PRIVATE replaces any earlier file with the same name.
				out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				out.write(json.toString().getBytes("UTF-8"));
				timestamp = now;
			} catch (JSONException e) {
				state = StorageState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = StorageState.FAILED;
				throw e;
			} finally {
				if (out != null)
					out.close();
			}
			if (state == StorageState.RUNNING)
				state = StorageState.FINISHED;
		}

		public boolean isCancelled() {
			return state == StorageState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == StorageState.FAILED;
		}

		public boolean isPending() {
			return state == StorageState.PENDING;
		}

		public boolean isRunning() {
			return state == StorageState.RUNNING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				// org.json's put drops a key whose value is null, so null fields are absent from
				// the file, and fromJson's optString with a null default reads them back as null.
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("source", item.source.name()));
			}
			// The playlist's fields, both modes by name and the current index are saved; the items
			// array keeps track order.
			return new JSONObject().put("id", p.id).put("folder", p.folder).put("title", p.title)
					.put("description", p.description).put("category", p.category).put("creator", p.creator)
					.put("artwork", p.artwork).put("info", p.info).put("annotation", p.annotation)
					.put("location", p.location).put("sourceDir", p.sourceDir).put("sourceFile", p.sourceFile)
					.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
					.put("currentIndex", p.currentIndex).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.folder = json.optString("folder", null);
			p.title = json.optString("title", null);
			p.description = json.optString("description", null);
			p.category = json.optString("category", null);
			p.creator = json.optString("creator", null);
			p.artwork = json.optString("artwork", null);
			p.info = json.optString("info", null);
			p.annotation = json.optString("annotation", null);
			p.location = json.optString("location", null);
			p.sourceDir = json.optString("sourceDir", null);
			p.sourceFile = json.optString("sourceFile", null);
			// The modes and current index are required: a missing key makes getString or getInt
			// throw JSONException, which load turns into a FAILED IOException.
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// currentIndex is not checked against the item count; getItem treats an out-of-range
			// value as no current track.
			p.currentIndex = json.getInt("currentIndex");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				// The source name must match a TrackType constant.
				AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
						o.optString("description", null), TrackType.valueOf(o.getString("source")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				p.items.add(item);
			}
			return p;
		}
	}
}

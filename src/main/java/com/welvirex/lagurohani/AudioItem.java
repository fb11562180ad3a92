/*
 * Describes one playable track and the source kind that decides how AudioService opens it. A
 * track's identity rests on its source and uri alone, which the service uses to tell whether a
 * play command targets the track already loaded; the other fields are display metadata. Items are
 * passed between components as Parcelables with a fixed field order.
 */
package com.welvirex.lagurohani;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a URL for remote files and live streams, or a path relative
 * to the playlist's folder for a bundled asset.
 */
public class AudioItem implements Parcelable {

	/** The kind of entry, as named in the Audio3092NN_track_types arrays. */
	public enum TrackType {
		/** A file bundled in the app's assets, under the playlist's folder. */
		ASSET,
		/** A remote audio file, which can be downloaded for offline play. */
		FILE,
		/** A live stream. */
		STREAM,
		/** A remote podcast feed (RSS), which expansion replaces by the feed's episodes. */
		PODCAST;

		public boolean isLive() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType source;

	public AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** A shared item with no uri, which is the same track as no real one. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == TrackType.ASSET;
	}

	/** True for an item played from a URL: a remote file or a live stream. */
	public boolean isStream() {
		return source == TrackType.FILE || source == TrackType.STREAM;
	}

	public boolean isDownloadable() {
		return source == TrackType.FILE;
	}

	public boolean isSameAs(AudioItem other) {
		// Title and the other metadata are ignored: an ASSET and a FILE with the same uri are
		// different tracks, while two FILE items with the same uri are the same track whatever
		// their titles.
		return other != null && source == other.source && TextUtils.equals(uri, other.uri);
	}

	/** Null-safe isSameAs: two nulls are the same, a null and an item are not. */
	public static boolean sameTrack(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// A null source is written as a null string and read back as null, so an item without a
		// source survives the round trip.
		out.writeString(source != null ? source.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these three reads take uri, title and
			// description in the order writeToParcel wrote them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String source = in.readString();
			item.source = source != null ? TrackType.valueOf(source) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

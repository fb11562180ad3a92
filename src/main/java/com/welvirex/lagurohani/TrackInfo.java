/*
 * Copies four tags from a MediaMetadataRetriever into final fields; the caller sets its data
 * source before and releases it after.
 */
package com.welvirex.lagurohani;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of an asset or file track; a tag the file does not have is null. */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/** Reads the tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * Lets callers release a retriever in a finally block without their own try; an IOException is
	 * only printed and not passed on.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

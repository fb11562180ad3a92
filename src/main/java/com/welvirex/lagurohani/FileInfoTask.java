/*
 * Reads a track's tags with MediaMetadataRetriever in doInBackground and hands the TrackInfo, or
 * null on failure, to the listener in onPostExecute.
 */
package com.welvirex.lagurohani;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track file: execute(path or http(s) URL). */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final InfoListener listener;

	public FileInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Only the first argument is read, and it must be non-null since startsWith is called on
		// it.
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The retriever takes a URL only with headers; a path goes alone.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// A track the retriever cannot read has no tags.
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, after the TrackInfo constructor has used the retriever.
			TrackInfo.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}

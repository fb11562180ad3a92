/*
 * Runs MediaMetadataRetriever over one asset's slice of the packed file on a background thread,
 * then hands the resulting TrackInfo, or null when the retriever fails, to the InfoListener from
 * onPostExecute on the main thread.
 */
package com.welvirex.lagurohani;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track: execute(assetFileDescriptor). The descriptor is closed. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final InfoListener listener;

	public AssetInfoTask(InfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor passed to execute is read. Any others are ignored.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length limit reading to this asset's bytes inside the packed
			// file that the descriptor shares with other assets.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			// A track the retriever cannot read has no tags.
			e.printStackTrace();
			return null;
		} finally {
			// The retriever is released and the descriptor closed on every path, including the
			// null return after a failed read.
			TrackInfo.release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		// Runs on the main thread. A null argument means the tags could not be read.
		listener.onTrackInfo(trackInfo);
	}
}

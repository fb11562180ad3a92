/*
 * Fetches a Shoutcast server's /7.html page in the background, parses it with
 * ShoutcastMetadata.parse and reports the result on the main thread. doInBackground records the
 * URL and an error code in fields, and onPostExecute reads them to decide whether a DataCallback
 * also hears onError before onMetadata.
 */
package com.welvirex.lagurohani;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its Shoutcast server: execute(stream URL). The server reports
 * it on /7.html beside the stream. The callback always gets onMetadata, with
 * ShoutcastMetadata.empty() when there is no status; a DataCallback first gets onError.
 */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastMetadata> {
	/** The server could not be reached or read. */
	public static final int ERROR_CONNECTION = -1;
	/** The server's page holds no status. */
	public static final int ERROR_NO_STATUS = -3;
	private static final int TIMEOUT_MILLIS = 15000;

	/** A MetadataFetchCallback that is also told why a fetch gave no status. */
	public interface DataCallback extends MetadataFetchCallback {
		/**
		 * url is the stream URL given to execute; code is ERROR_CONNECTION, ERROR_NO_STATUS or the
		 * HTTP status of a refused request.
		 */
		void onError(String url, int code);
	}

	private final MetadataFetchCallback callback;
	private String url;
	/**
	 * Stays 0 on success, which is how onPostExecute tells that no error happened.
	 */
	private int errorCode;

	public MetadataFetchTask(MetadataFetchCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			// Both timeouts are 15 seconds; the read timeout applies to each read, not to the
			// whole page.
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = connection.getResponseCode();
					return ShoutcastMetadata.empty();
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					page.write(buffer, 0, n);
				}
				ShoutcastMetadata metadata = ShoutcastMetadata.parse(page.toString("UTF-8"));
				if (metadata == ShoutcastMetadata.empty()) {
					errorCode = ERROR_NO_STATUS;
				}
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Covers a malformed URL, a timeout and any read failure alike.
			errorCode = ERROR_CONNECTION;
			return ShoutcastMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata metadata) {
		if (errorCode != 0 && callback instanceof DataCallback) {
			((DataCallback) callback).onError(url, errorCode);
		}
		callback.onMetadata(metadata);
	}
}

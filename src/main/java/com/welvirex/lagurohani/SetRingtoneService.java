/*
 * Handles one ringtone request at a time on the IntentService worker thread and always ends it
 * with one broadcast. onHandleIntent checks the item, then setRingtone picks the shared folder,
 * builds the media-store columns, opens the asset or remote stream and writes the track, through
 * the media store from Android 10 or to a file it then registers before that. Only once an entry
 * exists does it become the default. copy closes the output and setRingtone closes the input.
 */
package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets AUDIO_ITEM as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type). The track, a bundled asset under AUDIO_FOLDER or a remote file (downloaded), is copied to
 * the shared Ringtones, Notifications or Alarms folder, added to the media store with that flag and
 * made the default of its type. Answers with SetRingtoneService.RINGTONE_SET or SetRingtoneService.ERROR
 * (no extras). Live streams are refused with ERROR.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.welvirex.lagurohani.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.welvirex.lagurohani.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.welvirex.lagurohani.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.welvirex.lagurohani.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type sets the phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		// A missing uri or source, or a live source, skips the work and reports ERROR; an
		// IOException during the copy does the same.
		if (item != null && item.uri != null && item.source != null && !item.source.isLive()) {
			try {
				set = setRingtone(item, folder, type);
			} catch (IOException e) {
				set = false;
			}
		}
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// Every category of a broadcast must be in a receiver's filter, so receivers need
		// CATEGORY_DEFAULT in theirs.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm goes to the Ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name is the uri's last segment, so "songs/a.mp3" gives "a.mp3"; an empty result
		// is refused.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (TextUtils.isEmpty(name))
			return false;
		// Guessed from the name's extension; an unknown one falls back to audio/mpeg.
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		// Assets are read under AUDIO_FOLDER when given, so "a.mp3" in folder "songs" opens
		// "songs/a.mp3"; other items are downloaded from their uri.
		InputStream in = item.isAsset()
				? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
				: new URL(item.uri).openStream();
		ContentResolver resolver = getContentResolver();
		Uri uri;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// from Android 10 the media store makes the file in the shared folder and the
				// track is written through the new entry
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null)
					return false;
				// The entry must exist before its content can be written, so insert comes before
				// copy.
				copy(in, resolver.openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				File file = new File(dir, name);
				if (!dir.isDirectory() && !dir.mkdirs())
					return false;
				// An existing file of the same name is overwritten, and its path is added to the
				// values only after the copy.
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				if (uri == null)
					return false;
			}
		} finally {
			// Closes the input also on the early returns and after a failed copy.
			in.close();
		}
		// Reached only with an inserted entry's uri, so the default is set only to a registered
		// track.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		} finally {
			// Only the output is closed here; the input belongs to the caller.
			out.close();
		}
	}
}

/*
 * Checks that SetRingtoneService turns an audio item into the system's default sound of the
 * requested type, or refuses it. Each case builds the screens' start intent, runs onHandleIntent
 * directly on the test thread, and reads the one broadcast it sends back. Success is then
 * confirmed through RingtoneManager's default URI and the media store row behind it, whose file
 * must hold the track's exact bytes. Remote tracks come from a LocalServer whose paths the tests
 * fill in.
 */
package com.welvirex.lagurohani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix shared by the extra keys and by the answer actions, such as S + "RINGTONE_SET" and S
	 * + "ERROR".
	 */
	static final String S = "com.welvirex.lagurohani.SetRingtoneService.";
	/**
	 * Asset folder that asset items' names are resolved in; silence.wav must exist there.
	 */
	static final String FOLDER = "Audio309223/playlist_792367_568430_309223";

	/**
	 * The order matters: index i here matches flags[i] in defaultSound and dirs[i] in the first
	 * test.
	 */
	static final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
			RingtoneManager.TYPE_ALARM };

	final Application app = RuntimeEnvironment.getApplication();

	/** Sends the screens' intent (Audio309223.setRingtoneFromItem) and returns the answer's action. */
	String setRingtone(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(S + "AUDIO_ITEM", item);
		intent.putExtra(S + "AUDIO_FOLDER", folder);
		intent.putExtra(S + "RINGTONE_TYPE", type);
		// Cleared so that the single broadcast counted below is this call's answer, not one left
		// from an earlier round.
		shadowOf(app).clearBroadcastIntents();
		// Calling onHandleIntent directly skips the worker thread, so the answer has been
		// broadcast by the time it returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
		return sent.get(0).getAction();
	}

	/**
	 * The file that the default sound of this type names in the media store, after checking that
	 * the entry carries the flag of that type and no other.
	 */
	File defaultSound(int type) {
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM };
		Uri def = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (Cursor c = app.getContentResolver().query(def, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			// For TYPE_ALARM, f = 2 expects IS_ALARM to be 1, while f = 0 and f = 1 expect
			// IS_RINGTONE and IS_NOTIFICATION to be 0.
			for (int f = 0; f < 3; f++)
				assertEquals(flags[f], types[f] == type ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(flags[f])));
			// DATA holds the path of the copied file on disk.
			return new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
		}
	}

	@Test
	public void bundledTrackBecomesTheDefaultOfEachType() throws Exception {
		byte[] wav;
		try (InputStream in = app.getAssets().open(FOLDER + "/silence.wav")) {
			// The single read must fill the buffer, which the assertion checks, so the whole asset
			// takes part in the comparison below.
			wav = new byte[in.available()];
			assertEquals(wav.length, in.read(wav));
		}
		String[] dirs = { "Ringtones", "Notifications", "Alarms" };
		for (int i = 0; i < 3; i++) {
			AudioItem item = new AudioItem("silence.wav", "Silence", null, AudioItem.TrackType.ASSET);
			assertEquals(S + "RINGTONE_SET", setRingtone(item, FOLDER, types[i]));
			File copy = defaultSound(types[i]);
			// The copy lands in the folder for its type, for example Alarms for TYPE_ALARM.
			assertEquals(dirs[i], copy.getParentFile().getName());
			// Byte equality shows the asset was copied unchanged.
			assertArrayEquals(wav, Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void remoteFileIsDownloaded() throws Exception {
		LocalServer server = new LocalServer();
		try {
			// The body served for this path; the item's URL reaches it on port 8765.
			server.pages.put("/audio/hymn.wav", "RIFF hymn");
			AudioItem item = new AudioItem("http://localhost:8765/audio/hymn.wav", "Hymn", null, AudioItem.TrackType.FILE);
			assertEquals(S + "RINGTONE_SET", setRingtone(item, FOLDER, RingtoneManager.TYPE_ALARM));
			assertEquals("RIFF hymn", new String(Files.readAllBytes(defaultSound(RingtoneManager.TYPE_ALARM).toPath()), "UTF-8"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void unreadableTrackOrLiveStreamEndsInError() throws Exception {
		LocalServer server = new LocalServer();
		try {
			// the stream answers, so only the refusal of live streams keeps it out
			server.pages.put("/stream", "ICY 200 OK");
			// One failure each: an asset absent from FOLDER, a remote path the server has no page
			// for, and a live stream.
			AudioItem[] bad = {
					new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.ASSET),
					new AudioItem("http://localhost:8765/audio/gone.mp3", "Gone", null, AudioItem.TrackType.FILE),
					new AudioItem("http://localhost:8765/stream", "Radio", null, AudioItem.TrackType.STREAM) };
			for (AudioItem item : bad)
				assertEquals(item.title, S + "ERROR", setRingtone(item, FOLDER, RingtoneManager.TYPE_RINGTONE));
		} finally {
			server.stop();
		}
		// None of the failures may leave a default ringtone behind.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}

/*
 * Persists a cache index for AudioCacheService on a worker thread: the parcelled map from the
 * intent is encoded with AudioCacheMap.write into an app-private file, and a broadcast reports
 * whether the write completed.
 */
package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME and answers with
 * AudioCacheSaver.broadcast.SAVED or ERROR, echoing FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.welvirex.lagurohani.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.welvirex.lagurohani.extra.AUDIO_CACHE");
        boolean saved = false;
        // A missing map or file name skips the write and falls through to an ERROR broadcast, with
        // saved still false.
        if (map != null && fileName != null) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(fileName, MODE_PRIVATE)))) {
                map.write(out);
                // Flushing inside the try sends the buffered bytes to the file before saved is
                // set; a failure here or on close lands in the catch.
                out.flush();
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }
        Intent result = new Intent(saved ? "com.welvirex.lagurohani.AudioCacheSaver.broadcast.SAVED"
                : "com.welvirex.lagurohani.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.welvirex.lagurohani.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}

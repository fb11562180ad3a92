/*
 * Loads the cache index for AudioCacheService on a worker thread: it opens the named private file,
 * parses it with AudioCacheMap.read, and broadcasts the result with CATEGORY_DEFAULT, attaching
 * the map only when loading succeeded. A missing file and an unreadable file are told apart, so a
 * first run starts with an empty index instead of failing.
 */
package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME written by AudioCacheSaver and answers with
 * AudioCacheLoader.broadcast.LOADED (FILENAME, AUDIO_CACHE) or ERROR (FILENAME). A file not yet
 * written loads as an empty map; LOADED never carries a null map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.welvirex.lagurohani.extra.FILENAME");
        AudioCacheMap map = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            // Reached only when the file is absent; FileNotFoundException is an IOException, so
            // this catch must stay above the general one or a missing file would be reported as
            // ERROR.
            map = new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            // an unreadable file (or an unknown state name) is an ERROR, the service keeps its map
            map = null;
        }
        Intent result = new Intent(map != null ? "com.welvirex.lagurohani.AudioCacheLoader.broadcast.LOADED"
                : "com.welvirex.lagurohani.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.welvirex.lagurohani.extra.FILENAME", fileName);
        if (map != null)
            result.putExtra("com.welvirex.lagurohani.extra.AUDIO_CACHE", map);
        sendBroadcast(result);
    }
}

/*
 * An IntentService that deserializes a HashMap of CacheItem entries from a private app file and
 * broadcasts the result with the file name echoed back. The reply starts as LOADED and is switched
 * to ERROR if opening, reading or casting fails, so each request gets exactly one broadcast.
 */
package com.pelvolix.arabic.christian;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the app's file FILENAME back into an AudioCacheMap and answers LOADED with FILENAME and
 * AUDIO_CACHE, or ERROR with FILENAME when there is no such file or it cannot be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FILENAME");
        Intent reply = new Intent("com.pelvolix.arabic.christian.AudioCacheLoader.broadcast.LOADED");
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
            reply.putExtra("com.pelvolix.arabic.christian.extra.AUDIO_CACHE",
                    new AudioCacheMap((HashMap<String, CacheItem>) in.readObject()));
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // Only the action changes here; the reply carries no AUDIO_CACHE extra, because a
            // failure in openFileInput, readObject or the cast happens before putExtra is called.
            reply.setAction("com.pelvolix.arabic.christian.AudioCacheLoader.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pelvolix.arabic.christian.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}

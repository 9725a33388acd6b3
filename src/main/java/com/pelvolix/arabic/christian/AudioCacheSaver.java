/*
 * An IntentService that writes the parcelled map's raw HashMap to a private app file with Java
 * serialization, then broadcasts SAVED or ERROR with the same file name. The action is built by
 * appending the outcome to a common prefix.
 */
package com.pelvolix.arabic.christian;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map's entries to the app's file FILENAME and answers SAVED, or ERROR,
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.pelvolix.arabic.christian.extra.AUDIO_CACHE");
        String outcome = "SAVED";
        // MODE_PRIVATE truncates an existing file, so each save replaces the previous snapshot
        // instead of appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            out.writeObject(cache.items);
        } catch (IOException e) {
            outcome = "ERROR";
        }
        Intent reply = new Intent("com.pelvolix.arabic.christian.AudioCacheSaver.broadcast." + outcome);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pelvolix.arabic.christian.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}

/*
 * An IntentService that fetches one URL per request and reports by broadcast. Every reply echoes
 * FROM_URI and TO_PATH so the receiver can match it to its cache entry. onDestroy sets a volatile
 * flag that the copy loop checks between buffers, which is how stopping the service cancels a
 * fetch in flight. Both cancellation and failure remove the partly written file.
 */
package com.pelvolix.arabic.christian;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH and answers with FileDownloader broadcasts: DOWNLOADING
 * when it starts, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or, when the service is stopped
 * before the fetch ends, CANCELLED. AudioCacheService has decided about overwriting already, so
 * an existing file is always replaced.
 */
public class FileDownloader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile; it is
     * never reset, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.pelvolix.arabic.christian.extra.TO_PATH");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.pelvolix.arabic.christian.extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before connecting, so DOWNLOADING is reported even for a request that then fails.
        sendBroadcast(reply("DOWNLOADING", fromUri, toPath));

        File file = new File(toPath);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setRequestProperty("Accept",
                        intent.getStringExtra("com.pelvolix.arabic.christian.extra.ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Any 4xx or 5xx response becomes an IOException whose text ends up in
                // ERROR_MESSAGE; for example, a 404 gives a message containing "HTTP 404".
                if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                if (type != null && unacceptableMimeTypes != null
                        && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Copies 8 KB at a time; a cancel is noticed at the next buffer, and the
                    // partial file is deleted by the check below.
                    for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
                }
            } finally {
                // Runs whether the copy finished, was cancelled or threw.
                connection.disconnect();
            }
            if (cancelled) {
                file.delete();
                sendBroadcast(reply("CANCELLED", fromUri, toPath));
            } else {
                // AUTOPLAY is copied from the request, false when absent, so the receiver of
                // DOWNLOADED can decide whether to play.
                sendBroadcast(reply("DOWNLOADED", fromUri, toPath).putExtra("com.pelvolix.arabic.christian.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.pelvolix.arabic.christian.extra.AUTOPLAY", false)));
            }
        } catch (IOException e) {
            // Also reached for a malformed URI, because MalformedURLException is an IOException;
            // the target file is removed even when nothing was written.
            file.delete();
            sendBroadcast(reply("ERROR", fromUri, toPath)
                    .putExtra("com.pelvolix.arabic.christian.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    private static Intent reply(String name, String fromUri, String toPath) {
        Intent intent = new Intent("com.pelvolix.arabic.christian.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvolix.arabic.christian.extra.TO_PATH", toPath);
        return intent;
    }
}

/*
 * Robolectric tests that drive AudioCacheService with start intents and check its cache state, the
 * status listener and its broadcasts. A local HTTP server returns fixed bytes, an HTML page or a
 * 404 depending on the path. Robolectric only records the services that AudioCacheService starts,
 * so runStarted plays the host's part: it runs the recorded intent through the real helper service
 * and idles the main looper. Each download, save or load flow is therefore stepped one service at
 * a time.
 */
package com.pelvolix.arabic.christian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelvolix.arabic.christian.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.pelvolix.arabic.christian.AudioCache.action.";
    private static final String BROADCAST = "com.pelvolix.arabic.christian.AudioCache.broadcast.";
    private static final String EXTRA = "com.pelvolix.arabic.christian.extra.";
    /**
     * Bytes served for audio paths; the downloaded file is compared against them.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Status names, in the order the service reported them to the listener set in setUp.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get an HTML body typed text/html, paths starting with /missing
            // get 404, and every other path gets AUDIO as audio/mpeg.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"));
        // Runs a START intent, then calls onBind directly to reach the service object through its
        // LocalBinder.
        controller.create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
        // Records only the status name; the file name is ignored.
        service.setListener((fileName, status) -> heard.add(status.name()));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(String action, String extra, String value) {
        // Calls onStartCommand on the live instance rather than through the controller.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 2);
    }

    /** Does the host's part: runs the service that AudioCacheService asked for with its intent. */
    private <T extends IntentService> Intent runStarted(Class<T> expected) {
        // getNextStartedService removes the intent it returns, so each call consumes one recorded
        // start, and null means no start is pending.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(expected, intent).create().handleIntent();
        // Delivers the helper's broadcast on the main looper, so the service's cache reflects the
        // reply before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private Intent lastBroadcast(String name) {
        // Scans every broadcast sent so far and keeps the last match, so a repeated action reports
        // its latest instance; returns null when nothing matched.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + name).equals(intent.getAction())) found = intent;
        }
        return found;
    }

    private String download(String name) {
        // Returns the full URI, which the tests use as the cache key.
        start("DOWNLOAD", "FROM_URI", base + name);
        runStarted(FileDownloader.class);
        return base + name;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each
        // time so results posted from background threads, such as a FileDeleteTask callback, get
        // delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadFetchesIntoCacheAndReportsEachStatus() throws Exception {
        String uri = download("a.mp3");

        assertTrue(service.isCached(uri));
        assertEquals(Status.DOWNLOADED, service.getStatus(uri));
        String path = service.getLocalPath(uri);
        assertTrue(path.startsWith(service.getCacheDirPath()));
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(new File(path).toPath())));
        // QUEUED comes from the request itself; DOWNLOADING and DOWNLOADED come from
        // FileDownloader's replies.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        assertEquals("DOWNLOADED", lastBroadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(path, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void cachedFileIsServedWithoutFetchUntilOverwrite() {
        String uri = download("a.mp3");

        start("DOWNLOAD", "FROM_URI", uri);
        // A second request for a cached file starts no fetch, sets READY and answers
        // ALREADY_IN_CACHE with the cached path.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Status.READY, service.getStatus(uri));
        assertEquals(service.getLocalPath(uri), lastBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));

        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", true), 0, 3);
        runStarted(FileDownloader.class);
        assertEquals(Status.DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void offlineOrEmptyUriStartsNothing() {
        start("DOWNLOAD", "FROM_URI", "");
        assertNull(shadowOf(app).getNextStartedService());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkUtils.isConnected false, so the request must neither
        // create an entry nor notify the listener.
        shadowOf(cm).setActiveNetworkInfo(null);
        start("DOWNLOAD", "FROM_URI", base + "a.mp3");
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isKnown(base + "a.mp3"));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void failedFetchEndsInErrorWithMessage() {
        String missing = download("missing.mp3");
        assertEquals(Status.ERROR, service.getStatus(missing));
        assertTrue(lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        // Fails on the content type check rather than the response code, so the message names
        // text/html.
        String page = download("page.html");
        assertEquals(Status.ERROR, service.getStatus(page));
        assertTrue(lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isCached(page));
        // FileDownloader deleted the file on error, so nothing is left at the recorded path.
        assertFalse(new File(service.getLocalPath(page)).exists());
    }

    @Test
    public void deleteRemovesCachedFileOrReportsWhyNot() throws Exception {
        String uri = download("a.mp3");
        String path = service.getLocalPath(uri);

        // The delete runs on a background thread, so the test waits for DELETED instead of
        // checking at once.
        start("DELETE", "FROM_URI", uri);
        waitFor(() -> lastBroadcast("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // The entry stays known with status READY but is no longer cached.
        assertEquals(Status.READY, service.getStatus(uri));

        File folder = new File(app.getFilesDir(), "not-empty");
        // A folder with a file inside cannot be removed by File.delete, which forces the failure
        // branch.
        new File(folder, "inside").mkdirs();
        service.setLocalPath("locked", folder.getPath());
        service.setCached("locked", true);
        start("DELETE", "FROM_URI", "locked");
        waitFor(() -> lastBroadcast("ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("locked"));

        String other = download("b.mp3");
        String otherPath = service.getLocalPath(other);
        start("DELETE", "FROM_URI", other);
        // Destroying the service right after the request checks that a pending delete still
        // finishes and broadcasts.
        controller.destroy();
        waitFor(() -> other.equals(lastBroadcast("DELETED").getStringExtra(EXTRA + "FROM_URI")));
        assertFalse(new File(otherPath).exists());
    }

    @Test
    public void saveThenLoadReplacesCacheAndDestroySavesBack() {
        String uri = download("a.mp3");
        start("SAVE_CACHE", "FILENAME", "cache.dat");
        runStarted(AudioCacheSaver.class);
        assertEquals("cache.dat", lastBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // An entry added after the save must vanish once the load replaces the whole cache.
        service.setStatus("later", Status.QUEUED);
        start("LOAD_CACHE", "FILENAME", "cache.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("cache.dat", lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(service.isKnown("later"));
        assertTrue(service.isCached(uri));
        assertEquals(Status.DOWNLOADED, service.getStatus(uri));
        // The loaded map arrives without a listener, so this reaching heard shows the service
        // attaches its listener to the map it loaded.
        service.setStatus(uri, Status.READY);
        assertEquals("READY", heard.get(heard.size() - 1));

        // Destroying the service saves again under the last file name used.
        controller.destroy();
        Intent save = runStarted(AudioCacheSaver.class);
        assertEquals("cache.dat", save.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadWaitsForSaveInFlightAndDefaultsItsName() {
        // A SAVE_CACHE with no FILENAME defaults to the package name followed by "_cache.dat".
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 2);
        start("LOAD_CACHE", "FILENAME", "other.dat");
        Intent save = shadowOf(app).getNextStartedService();
        assertEquals("com.pelvolix.arabic.christian_cache.dat", save.getStringExtra(EXTRA + "FILENAME"));
        // The LOAD_CACHE is held back while the save is in flight, so only the save was started.
        assertNull(shadowOf(app).getNextStartedService());

        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // After the save's broadcast the held load starts with its own name; other.dat does not
        // exist, so the loader answers ERROR.
        assertEquals("other.dat", runStarted(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
        assertNotNull(lastBroadcast("ERROR"));
    }
}

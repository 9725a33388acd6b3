/*
 * Runs an Android service that owns the audio cache repository and coordinates three helper
 * services through intents: FileDownloader fetches files, AudioCacheSaver writes the repository to
 * a file and AudioCacheLoader reads one back. Commands arrive through onStartCommand or, for bound
 * clients, through the repository methods, which forward to the shared cache field. Each helper
 * reports back by broadcast to one of three receivers registered in onCreate. Those receivers
 * update cache entries and the saving and loading state, then re-announce results as AudioCache
 * broadcasts. A load requested during a save waits in pendingFileName until the save ends, and
 * onDestroy saves the cache to the file last loaded before dropping it.
 */
package com.pelvolix.arabic.christian;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pelvolix.arabic.christian.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheRepository by delegation. Every getter and setter forwards to the cache
 * field and returns a neutral value (empty item, empty string, false or NONE) once onDestroy has
 * set that field to null.
 */
public class AudioCacheService extends Service implements AudioCacheRepository {

    private final Handler handler = new Handler();

    /**
     * Name of the cache file most recently loaded. onDestroy saves the cache back under this name,
     * and while it is empty that save is skipped.
     */
    String currentFileName = "";
    /**
     * Holds a single load request that arrived while a save was running. A later request
     * overwrites an earlier one, so only the newest filename is loaded.
     */
    String pendingFileName = "";

    /**
     * The repository every delegate reads and writes. A successful load replaces it with the
     * loaded copy, and onDestroy sets it to null.
     */
    AudioCacheRepository cache = new AudioCacheMap();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Together with saving, set by startSave and cleared by the saver receiver when a SAVED,
     * CANCELLED or ERROR broadcast names this file. startSave uses it to skip a second save of the
     * same file while one is running.
     */
    private String savingFileName;
    private boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Mirrors the saving pair for loads. startLoad uses it to avoid starting the same load twice,
     * and the loader receiver ignores broadcasts for any other filename.
     */
    private String loadingFileName;
    private boolean loading;

    @Override
    public IBinder onBind(Intent intent) {
        // Hands in-process clients a binder that wraps this service, so they can call the
        // repository methods directly. A new binder is created on each call.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Replaces the repository when it is missing or is the shared EMPTY instance, so the
        // listener below is never attached to that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change reported by the repository is re-sent as a STATUS_CHANGE broadcast
        // and passed to the listener field. That field is read at each change, so a listener set
        // later still receives updates.
        cache.setListener(new StatusListener() {
            @Override
            public final void setStatus(String fileName, final Status status) {
                broadcastStatus(fileName, status);
                if (listener != null) listener.setStatus(fileName, status);
            }
        });

        if (downloaderReceiver == null) {
            // Listens for all four outcomes of a FileDownloader run. The DEFAULT category matches
            // the category those broadcasts are expected to carry.
            IntentFilter filter = new IntentFilter("com.pelvolix.arabic.christian.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelvolix.arabic.christian.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelvolix.arabic.christian.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelvolix.arabic.christian.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvolix.arabic.christian.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelvolix.arabic.christian.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelvolix.arabic.christian.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            // The flags are reset only when the receiver is first created, so a repeated onCreate
            // leaves an in-progress save untouched.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvolix.arabic.christian.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelvolix.arabic.christian.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelvolix.arabic.christian.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * From Android 13 (TIRAMISU) a context-registered receiver can be marked not exported, which
     * stops other apps' broadcasts from reaching it. Older releases lack that overload, so they
     * use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {
            // Receivers are unregistered before cache is set to null below, so their onReceive
            // code, which uses cache without a null check, cannot run after it.
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Persists the loaded cache under its original name. Because the saver receiver was
        // unregistered just above, this instance never sees the result of this save.
        startSave(currentFileName);

        if (cache != null) {
            // Detaches the forwarding listener so the dropped repository no longer broadcasts or
            // notifies clients of status changes.
            cache.setListener(null);
        }

        cache = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Every start intent is expected to carry an action. START and SET_ITEM only serve to
        // start the service, so their branches do nothing.
        final String action = intent.getAction();
        if (action.equals("com.pelvolix.arabic.christian.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.pelvolix.arabic.christian.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file, so
            // SAVE_CACHE and LOAD_CACHE without an extra use the same file.
            if (filename == null || filename.length() == 0) filename = "com.pelvolix.arabic.christian_cache.dat";
            startSave(filename);
        } else if (action.equals("com.pelvolix.arabic.christian.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = "com.pelvolix.arabic.christian_cache.dat";
            // Loading while a save is running is deferred. The saver receiver starts the pending
            // load once that save reports SAVED, CANCELLED or ERROR.
            if (saving) pendingFileName = filename;
            else startLoad(filename);
        } else if (action.equals("com.pelvolix.arabic.christian.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.pelvolix.arabic.christian.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelvolix.arabic.christian.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.pelvolix.arabic.christian.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.pelvolix.arabic.christian.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // If the process is killed, the system does not recreate the service until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String fileName) {
        return (cache != null) ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return (cache != null) ? cache.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        if (cache != null) cache.setProgress(fileName, progress);
    }

    @Override
    public final void setProgressAndStatus(String fileName, int progress, Status status) {
        if (cache != null) cache.setProgressAndStatus(fileName, progress, status);
    }

    @Override
    public final void setStatus(String fileName, Status status) {
        if (cache != null) cache.setStatus(fileName, status);
    }

    @Override
    public final void setLocalPath(String fileName, String path) {
        if (cache != null) cache.setLocalPath(fileName, path);
    }

    @Override
    public final void setCached(String fileName, boolean cached) {
        if (cache != null) cache.setCached(fileName, cached);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {

        // Returns true when the request was handled, either served from the cache or handed to
        // FileDownloader. It returns false for a null cache, an empty URI or no network. True does
        // not mean the download succeeded; that is reported later by broadcast.
        if (cache == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;

        // The shortcut applies only when the entry is marked cached and its file still exists. A
        // cached entry whose file was removed falls through and is downloaded again.
        if ((!overwrite) && cache.isCached(fromUri)) {
            String toPath = cache.getLocalPath(fromUri);
            if ((new File(toPath)).exists()) {
                cache.setStatus(fromUri, Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.pelvolix.arabic.christian.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelvolix.arabic.christian.extra.TO_PATH", toPath);
                intent.putExtra("com.pelvolix.arabic.christian.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        // The network check comes after the cache check, so cached files are still served offline.
        if (!NetworkUtils.isConnected()) return false;

        // QUEUED is set before the downloader starts. The receiver later moves the entry to
        // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, but only for URIs the repository already
        // knows.
        cache.setStatus(fromUri, Status.QUEUED);

        // Create the cache directory
        new File(cache.getCacheDirPath()).mkdirs();

        // The path is stored in the entry first, and the intent then reads it back from the
        // repository, so the downloader writes exactly where the cache will look.
        String toPath = cache.buildLocalPath(fromUri);
        cache.setLocalPath(fromUri, toPath);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvolix.arabic.christian.extra.TO_PATH", cache.getLocalPath(fromUri));
        intent.putExtra("com.pelvolix.arabic.christian.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.pelvolix.arabic.christian.extra.AUTOPLAY", autoPlay);
        // The downloader is always told not to overwrite. The caller's overwrite flag only decides
        // whether the cached-file shortcut above is skipped.
        intent.putExtra("com.pelvolix.arabic.christian.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.pelvolix.arabic.christian.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        return true;
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no message. Save, load and download
     * failures without a message use it.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatus(String fileName, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the enum constant name as a string, for example "DOWNLOADING", rather than
        // the enum itself.
        intent.putExtra("com.pelvolix.arabic.christian.extra.STATUS", status.name());
        intent.putExtra("com.pelvolix.arabic.christian.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isKnown(String fileName) {
        return (cache != null) ? cache.isKnown(fileName) : false;
    }

    @Override
    public final boolean isCached(String fileName) {
        return (cache != null) ? cache.isCached(fileName) : false;
    }

    @Override
    public final Status getStatus(String fileName) {
        return (cache != null) ? cache.getStatus(fileName) : Status.NONE;
    }

    @Override
    public final String getLocalPath(String fileName) {
        return (cache != null) ? cache.getLocalPath(fileName) : "";
    }

    @Override
    public final String getTempPath(String fileName) {
        return (cache != null) ? cache.getTempPath(fileName) : "";
    }

    @Override
    public final String buildLocalPath(String fileName) {
        return (cache != null) ? cache.buildLocalPath(fileName) : "";
    }

    /**
     * Returns without doing anything for an empty name, a missing cache, or a save of the same
     * file already running. Otherwise it marks the save as running before starting
     * AudioCacheSaver, so a reply can be matched to savingFileName.
     */
    final void startSave(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null) return;

        if (fileName.equals(savingFileName)) return;

        final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast assumes the repository is an AudioCacheMap, as the one created by the field
        // initializer or in onCreate is. The whole map travels in the intent.
        intent.putExtra("com.pelvolix.arabic.christian.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        startService(intent);
    }

    /**
     * Only the filename is sent; the loader returns the repository in its LOADED broadcast. A
     * repeat request for the file already being loaded is dropped.
     */
    final void startLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null) return;

        if (fileName.equals(loadingFileName)) return;

        final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(intent);

        // Clears a deferred request for this same file, so the saver receiver does not start it a
        // second time.
        if (fileName.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * Returns false when there is no cache, the name is empty, there is no network, or the entry
     * is not marked cached. Otherwise it returns true before any background deletion finishes.
     * With an empty stored path, true is returned and nothing changes.
     */
    public boolean deleteCachedFile(String fileName) {
        if (cache == null) return false;
        if (fileName == null || fileName.length() <= 0) return false;

        if (!NetworkUtils.isConnected()) return false;

        if (!cache.isCached(fileName)) return false;

        String path = cache.getLocalPath(fileName);
        if (path != null && path.length() > 0) {
            // An existing file is deleted off the calling thread. The outcome arrives later, as
            // either a DELETED broadcast or an ERROR carrying the path in its message.
            if ((new File(path)).exists()) {
                /* perform a file delete in background */
                new FileDeleteTask(new DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // Runs when the task finishes, through the delegates, which skip the
                            // entry once onDestroy has nulled `cache`. The entry becomes uncached
                            // but READY.
                            setCached(fileName, false);
                            setStatus(fileName, Status.READY);
                            broadcastDeleted(fileName, path);
                        } else {
                            // The error text is the unable_to_delete_file string resource,
                            // formatted with the path that could not be removed.
                            broadcastError(fileName, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the entry is only marked uncached and READY. No
                // DELETED broadcast is sent in this case.
                cache.setCached(fileName, false);
                cache.setStatus(fileName, Status.READY);
            }
        }
        return true;
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvolix.arabic.christian.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastError(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolix.arabic.christian.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Unlike the two-argument overload, this one sets no FILE extra; it carries only the message
     * taken from a downloader ERROR.
     */
    final void broadcastError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolix.arabic.christian.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvolix.arabic.christian.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.pelvolix.arabic.christian.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelvolix.arabic.christian.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelvolix.arabic.christian.extra.TO_PATH", toPath);
        intent.putExtra("com.pelvolix.arabic.christian.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /**
     * The client listener installed through setListener. Both forwarding listeners read it at each
     * status change.
     */
    private StatusListener listener;

    /**
     * Drives the save state machine. All three outcomes clear the saving state and then start any
     * deferred load, so a failed or cancelled save never blocks a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvolix.arabic.christian.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FILENAME");
                // Broadcasts naming any file other than the save in progress are ignored, so a
                // stale reply cannot end the current save.
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastSaved(filename);
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    // startLoad clears pendingFileName only when it actually starts the load.
                    // Clearing it here also drops the request when startLoad returned early, for
                    // example because that file was already loading.
                    pendingFileName = "";
                }
            } else if ("com.pelvolix.arabic.christian.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastCancelled(filename);
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.pelvolix.arabic.christian.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastError();
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Completes loads. Only a LOADED broadcast for the file being loaded changes the repository;
     * CANCELLED and ERROR just clear the loading state and leave the current cache in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvolix.arabic.christian.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) return;
                // Recorded before the swap so that onDestroy later saves the new repository back
                // to the file it came from.
                currentFileName = filename;
                // The loaded repository replaces the current one, and every delegate and receiver
                // uses it from here on.
                cache = intent.getParcelableExtra("com.pelvolix.arabic.christian.extra.AUDIO_CACHE");
                if (filename.equals(pendingFileName)) pendingFileName = "";
                // The new repository gets the same forwarding listener that onCreate installs, so
                // status changes keep reaching broadcasts and the client listener.
                cache.setListener(new StatusListener() {
                    @Override
                    public final void setStatus(String fileName, final Status status) {
                        broadcastStatus(fileName, status);
                        if (listener != null) listener.setStatus(fileName, status);
                    }
                });
                broadcastLoaded(filename);
                loading = false;
                loadingFileName = "";
            } else if ("com.pelvolix.arabic.christian.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) return;
                broadcastCancelled(filename);
                loading = false;
                loadingFileName = "";
            } else if ("com.pelvolix.arabic.christian.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) return;
                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Maps downloader outcomes onto cache entries and AudioCache broadcasts. URIs the repository
     * does not know, such as ones removed after the download started, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvolix.arabic.christian.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (cache.isKnown(fromUri)) {
                    String toPath = intent.getStringExtra("com.pelvolix.arabic.christian.extra.TO_PATH");
                    cache.setStatus(fromUri, Status.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This is a separate if rather than an else-if, but each broadcast has one action, so
            // at most one branch runs.
            if ("com.pelvolix.arabic.christian.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (cache.isKnown(fromUri)) {
                    String toPath = intent.getStringExtra("com.pelvolix.arabic.christian.extra.TO_PATH");
                    // An entry is marked cached only on DOWNLOADED. download() then takes its
                    // cached-file shortcut for this URI while the file exists.
                    cache.setCached(fromUri, true);
                    cache.setStatus(fromUri, Status.DOWNLOADED);
                    boolean autoPlay =
                            intent.getBooleanExtra("com.pelvolix.arabic.christian.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoPlay);
                }
            } else if ("com.pelvolix.arabic.christian.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (cache.isKnown(fromUri)) {
                    cache.setStatus(fromUri, Status.CANCELLED);
                }
            } else if ("com.pelvolix.arabic.christian.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelvolix.arabic.christian.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (cache.isKnown(fromUri)) {
                    cache.setStatus(fromUri, Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.pelvolix.arabic.christian.extra.ERROR_MESSAGE");
                    // The downloader's own message is passed on when present. Otherwise a generic
                    // error is sent, which does not name the URI.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

}

/*
 * Runs playlist requests (load, expand, save, cancel) one at a time on the service's worker thread
 * and reports each outcome as a broadcast. Load reads a saved playlist file, rejects it when it is
 * older than a maximum age, and publishes it as the static current playlist. Expand builds a new
 * playlist from string-array resources, takes its metadata from the current playlist, and can then
 * save the result. Each step records a status in a volatile field and in private shared
 * preferences, so static helpers such as isLoading can query it from other components. Cancel
 * requests are acted on in onStartCommand on the main thread, which flags the file reader or
 * expander in use.
 */
package com.pelvolix.arabic.christian;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio278356_PlaylistManager extends IntentService {
	/**
	 * Last value written by setStatus; broadcastError and the not-loaded broadcast read it so
	 * receivers learn the reason. It is volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service instance; the expand and save requests read it as their
	 * input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Reader or writer of the request in progress, kept in a field so a cancel arriving on the
	 * main thread can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.Expander expander;
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A constructor is required, and must call the super
	 * IntentService(String) constructor with a name for the worker thread.
	 */
	public Audio278356_PlaylistManager() {
		super("Audio278356_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, reader failure, staleness, a missing file or an I/O error. Example:
	 * with a one-day maximum of 86,400,000 ms and a file saved 90,000,000 ms ago, age exceeds the
	 * maximum and the status becomes STALE. A negative age (saved time after now) is also stale,
	 * and a maximum of zero or less turns the check off.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// Assigned to the field before reading starts, so a cancel during the read can reach it.
		playlistFile = new Playlist.PlaylistFile();
		try {
			// Taken before the read, so time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			playlistFile.read(this, filename);
			// No status is set on this path; the caller's cancellation check decides what to
			// report.
			if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.State.FAILED)
				return null;
			
			long age = now - playlistFile.savedAt;
			
			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = new Playlist(playlistFile, this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context even when no service instance
	 * exists; it gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}

	private static final String PREF_PREFIX = "com.pelvolix.arabic.christian.Audio278356.PlaylistManager";

	private static String getPreferencesName() {
		return PREF_PREFIX;
	}

	private static final String PREF_STATUS = "STATUS";

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. The file is written in the app's private storage; the writer's state moves from
	 * BUSY to DONE or FAILED.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		DataOutputStream out = null;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				playlistFile.state = Playlist.PlaylistFile.State.BUSY;
				try {
					out = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistFile.write(out);
					playlistFile.state = Playlist.PlaylistFile.State.DONE;
				} catch (IOException e) {
					playlistFile.state = Playlist.PlaylistFile.State.FAILED;
					// Rethrown so the outer catch falls through to the ERROR_SAVING path below.
					throw e;
				}
				finally {
					if (out != null) {
						try {
							// Flush sits in its own try so the stream is still closed if flushing
							// throws.
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				// Skips the error reporting that follows for the failure cases.
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		SharedPreferences prefs = getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving below, since an expand can end with a save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A read still idle or busy is flagged CANCELLED unless the status is SAVING, and an
	 * unfinished expander is cancelled, so work on the worker thread can see it should stop.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && 
			(playlistFile.state == Playlist.PlaylistFile.State.IDLE || playlistFile.state == Playlist.PlaylistFile.State.BUSY))
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		if (expander != null && (expander.state == Playlist.Expander.State.IDLE || 
			expander.state == Playlist.Expander.State.BUSY))
			expander.cancel();
			
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent the Intent to handle
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked before the result, so a cancel is reported even if
					// the load finished. The expander test looks at whatever expander an earlier
					// expand request left on this instance.
					if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || 
						(expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers calling getPlaylist get the
						// new playlist.
						setPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
						// the reader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				// Expanding needs a loaded current playlist to copy its id and metadata from.
				if (playlist != null)
					playlistId = playlist.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				String[] files, titles, descriptions, trackTypeNames;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag as well; an empty filename turns it off, while a null
				// filename gets through and savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else {
					Resources r = getResources();

					if (r != null) {
						// Stored in the field before building so a cancel on the main thread can
						// stop it.
						expander = new Playlist.Expander(playlist.id, playlist.title);
						
						files = r.getStringArray(filesResId);
						titles = r.getStringArray(titlesResId);
						descriptions = r.getStringArray(descriptionsResId);
						trackTypeNames = r.getStringArray(trackTypesResId);
	
						expander.description = playlist.description;
						expander.language = playlist.language;
						expander.category = playlist.category;
						expander.version = playlist.version;
						expandedPlaylist = expander.addTracks(files, titles, descriptions,
							trackTypeNames).build();
					}
				}

				// A request cancelled before its expander was made has been answered above.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast; the
					// save runs only after receivers have been told it was expanded.
					setPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					sendBroadcast(broadcastIntent);
					if (save)
						savePlaylist(expandedPlaylist, filename);
				}
				else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current, so it is meant to follow a load or an
				// expand.
				Playlist playlist = getPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here: onStartCommand already handled the cancel before queueing
				// this intent.
				;
			}
		}
	}

	/**
	 * Intent actions and extras that callers send to this service, followed by the broadcast
	 * actions it sends back.
	 */
	public static final String ACTION_LOAD = "com.pelvolix.arabic.christian.Audio278356.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.pelvolix.arabic.christian.Audio278356.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.pelvolix.arabic.christian.Audio278356.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.pelvolix.arabic.christian.Audio278356.PlaylistManager.action.CANCEL";
	public static final String EXTRA_STATUS = "com.pelvolix.arabic.christian.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.pelvolix.arabic.christian.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.pelvolix.arabic.christian.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelvolix.arabic.christian.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvolix.arabic.christian.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvolix.arabic.christian.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvolix.arabic.christian.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.pelvolix.arabic.christian.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvolix.arabic.christian.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_ACTION_PREFIX = "com.pelvolix.arabic.christian.Audio278356.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR_ACTION = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker
	 * thread is still busy with an earlier request instead of waiting in the queue. stopSelf then
	 * ends the service, which runs onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on, so it also reaches onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}

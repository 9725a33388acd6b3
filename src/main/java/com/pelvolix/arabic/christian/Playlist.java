/*
 * Holds a playlist in final fields, with two helpers that produce one. Expander collects tracks
 * from parallel arrays, and build() copies them into a new Playlist. PlaylistFile writes a
 * timestamp, five texts, a version, a track count and four texts per track, and read() expects
 * exactly that order back. Each helper keeps a volatile state that another thread can set to
 * CANCELLED to stop work between tracks.
 */
package com.pelvolix.arabic.christian;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. In-app code builds one with an Expander and hands it to
 * Audio278356_PlaylistManager.setPlaylist; PlaylistFile stores it in an app's private file.
 */
public class Playlist {
	final String id;
	final String title;
	final String description;
	final String language;
	final String category;
	final int version;
	final List<Track> tracks;

	private Playlist(String id, String title, String description, String language, String category,
			int version, List<Track> tracks) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.language = language;
		this.category = category;
		this.version = version;
		this.tracks = tracks;
	}

	/**
	 * The playlist that the file read.
	 */
	Playlist(PlaylistFile file, Context context) {
		// Shares the file's track list instead of copying it.
		this(file.playlist.id, file.playlist.title, file.playlist.description, file.playlist.language,
				file.playlist.category, file.playlist.version, file.playlist.tracks);
	}

	static class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, an app's private file: the time it was saved, the
	 * playlist's fields, then its tracks. A missing text is stored as "".
	 */
	static class PlaylistFile {
		enum State { IDLE, BUSY, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from the main thread; a read in progress stops at the next track. */
		volatile State state = State.IDLE;
		/**
		 * Milliseconds since the epoch, set by write() from the clock and by read() from the first
		 * eight bytes of the file.
		 */
		long savedAt;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void read(Context context, String filename) throws IOException {
			state = State.BUSY;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				savedAt = in.readLong();
				// Arguments are evaluated left to right, in the order that write() stored them.
				playlist = new Playlist(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
						in.readInt(), readTracks(in));
				// A cancel during readTracks still leaves a playlist, with fewer tracks; state
				// then stays CANCELLED rather than DONE, so callers can tell the two apart.
				if (!isCancelled())
					state = State.DONE;
			} catch (IOException e) {
				// Records the failure for other threads, then rethrows so the caller sees it too;
				// a truncated file lands here as an EOFException.
				state = State.FAILED;
				throw e;
			}
		}

		private List<Track> readTracks(DataInputStream in) throws IOException {
			List<Track> tracks = new ArrayList<>();
			// The count is read first; a count of zero or less reads no tracks, and stopping early
			// on cancel leaves the rest of the stream unread.
			for (int n = in.readInt(); n > 0 && !isCancelled(); n--)
				tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
			return tracks;
		}

		void write(DataOutputStream out) throws IOException {
			// Stores the moment of writing and replaces any savedAt that read() had set.
			savedAt = System.currentTimeMillis();
			out.writeLong(savedAt);
			writeTexts(out, playlist.id, playlist.title, playlist.description, playlist.language, playlist.category);
			out.writeInt(playlist.version);
			out.writeInt(playlist.tracks.size());
			for (Track track : playlist.tracks)
				writeTexts(out, track.file, track.title, track.description, track.type);
		}

		private static void writeTexts(DataOutputStream out, String... texts) throws IOException {
			for (String text : texts)
				out.writeUTF(text == null ? "" : text);
		}
	}

	/**
	 * Builds a playlist from its fields and the tracks of parallel arrays: files, titles,
	 * descriptions and track type names.
	 */
	static class Expander {
		enum State { IDLE, BUSY, DONE, CANCELLED }

		volatile State state = State.IDLE;
		final String id;
		final String title;
		String description;
		String language;
		String category;
		int version;
		private final List<Track> tracks = new ArrayList<>();

		Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeNames) {
			// Only the first call moves IDLE to BUSY; a cancelled expander stays CANCELLED.
			if (state == State.IDLE)
				state = State.BUSY;
			// Stops at the first cancel seen; the other three arrays must be at least as long as
			// files, or indexing throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypeNames[i]));
			return this;
		}

		/**
		 * The playlist, or null once cancelled.
		 */
		Playlist build() {
			if (isCancelled())
				return null;
			state = State.DONE;
			// Copies the track list so that later addTracks calls leave an already built playlist
			// unchanged.
			return new Playlist(id, title, description, language, category, version, new ArrayList<>(tracks));
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}
}

package com.jalvazo.bot.lagugalaump3;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current index), a play order and a repeat mode. Its id is
 * the path the screen gives it, so two builds of one list are the same list; its asset folder is
 * that path's folder.
 */
public class Playlist {

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL is a user's skip; AUTOMATIC is the end of a track, where repeat applies. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public String id;
	public String name;
	/** Asset tracks are opened as folder + "/" + uri. */
	public String folder;
	public PlaylistSource source;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's state, copied here so the adapter draws the current row as playing or paused. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * Template fields the playlist managers carry over to the expanded list; creatorName is the
	 * screen that built the list (the builder's owner).
	 */
	public String description, imageName, category, version, baseUrl, creatorName, extras, details,
		metadata;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private final List<Integer> shuffled = new ArrayList<Integer>();
	private int currentIndex = -1;

	public static Playlist emptyPlaylist() {
		return new Playlist();
	}

	/**
	 * A list is expandable when one of its entries is a remote playlist (an m3u file on the web),
	 * whose tracks only the playlist manager can fetch.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes), files = res.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			if (isRemotePlaylist(files[i], types[i])) {
				return true;
			}
		}
		return false;
	}

	private static boolean isRemotePlaylist(String file, String type) {
		return AudioItem.TrackType.valueOf(type) == AudioItem.TrackType.URL && file.endsWith(".m3u");
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		return items.get(index).uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(uri, items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list, though perhaps another build of it. */
	public boolean isSameAs(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The very same object. */
	public boolean matches(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		return order == other.order && (order == PlaylistOrder.SEQUENTIAL || shuffled.equals(other.shuffled));
	}

	/** Draws a new random play order. */
	public void shuffle() {
		shuffled.clear();
		for (int i = 0; i < items.size(); i++) {
			shuffled.add(i);
		}
		Collections.shuffle(shuffled);
	}

	/**
	 * Moves the cursor to the next track in play order. A user's skip wraps around at the end;
	 * at the end of a track ONE_TRACK stays on it, ALL_TRACKS wraps and OFF leaves no current
	 * track (-1).
	 */
	public void next(AdvanceReason reason) {
		if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
			return;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			position = reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
		currentIndex = position < 0 || items.isEmpty() ? -1 : indexAt(position);
	}

	/** Moves the cursor to the previous track in play order, wrapping around at the start. */
	public void previous() {
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			position = items.size() - 1;
		}
		currentIndex = position < 0 ? -1 : indexAt(position);
	}

	private int positionOf(int index) {
		return order == PlaylistOrder.SHUFFLE ? playOrder().indexOf(index) : index;
	}

	private int indexAt(int position) {
		return order == PlaylistOrder.SHUFFLE ? playOrder().get(position) : position;
	}

	/** A list set to SHUFFLE that has no shuffled order for its tracks yet draws one. */
	private List<Integer> playOrder() {
		if (shuffled.size() != items.size()) {
			shuffle();
		}
		return shuffled;
	}

	/**
	 * Builds a playlist from the four track arrays of a screen (files, titles, descriptions,
	 * types). Each remote playlist entry (an m3u URL) is fetched over HTTP and replaced by its
	 * tracks, so that is done off the main thread, by the playlist manager.
	 */
	public static class PlaylistBuilder {

		public String path;
		public String ownerClassName;
		public String folder;
		public PlaylistSource source;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description, imageName, category, version, baseUrl, extras, details, metadata;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistStorage.TaskState state = PlaylistStorage.TaskState.PENDING;
		private boolean failed;

		public PlaylistBuilder(Context context) {
			this(null, context.getClass().getName());
		}

		public PlaylistBuilder(String path, String ownerClassName) {
			this.path = path;
			this.ownerClassName = ownerClassName;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
				res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == PlaylistStorage.TaskState.PENDING) {
				state = PlaylistStorage.TaskState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				if (!isRemotePlaylist(files[i], types[i])) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i],
						AudioItem.TrackType.valueOf(types[i])));
					continue;
				}
				try {
					addPlaylistTracks(files[i], descriptions[i]);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
			return this;
		}

		/** Adds the tracks an m3u file lists, titled by their #EXTINF line or their file name. */
		private void addPlaylistTracks(String url, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line, title = null;
				while (!isCancelled() && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF")) {
						title = line.substring(line.indexOf(',') + 1);
					}
					else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(new URL(url), line).toString();
						items.add(new AudioItem(uri, title != null ? title : Uri.parse(uri).getLastPathSegment(),
							description, AudioItem.TrackType.URL));
						title = null;
					}
				}
			}
			finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when a remote playlist could not be fetched. */
		public Playlist build() {
			if (!isCancelled()) {
				state = PlaylistStorage.TaskState.FINISHED;
			}
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = path;
			playlist.name = ownerClassName;
			playlist.folder = folder != null || path == null ? folder : new File(path).getParent();
			playlist.source = source;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.imageName = imageName;
			playlist.category = category;
			playlist.version = version;
			playlist.baseUrl = baseUrl;
			playlist.creatorName = ownerClassName;
			playlist.extras = extras;
			playlist.details = details;
			playlist.metadata = metadata;
			playlist.items.addAll(items);
			return playlist;
		}

		public void cancel() {
			state = PlaylistStorage.TaskState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistStorage.TaskState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistStorage.TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStorage.TaskState.RUNNING;
		}
	}

	/**
	 * Writes a playlist as a JSON file in the app's files, with the time it was written, and reads
	 * it back.
	 */
	public static class PlaylistStorage {

		public enum TaskState { PENDING, RUNNING, FINISHED, CANCELLED }

		public volatile TaskState state = TaskState.PENDING;
		/** When the file read was written, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private boolean error;

		public PlaylistStorage() {
		}

		public PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; a file that is no playlist
		 * sets the error flag.
		 */
		public void open(Context context, String fileName) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = TaskState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
			}
			finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				p.id = optString(json, "id");
				p.name = optString(json, "name");
				p.folder = optString(json, "folder");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(optString(track, "uri"), optString(track, "title"),
						optString(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.album = optString(track, "album");
					item.artist = optString(track, "artist");
					item.year = optString(track, "year");
					p.items.add(item);
				}
				timestamp = json.getLong("timestamp");
				playlist = p;
				state = TaskState.FINISHED;
			}
			catch (JSONException | IllegalArgumentException e) {
				error = true;
			}
		}

		private static String optString(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}

		/** The playlist that open read. */
		public Playlist readPlaylist(Context context) {
			return playlist;
		}

		public void write(Context context, String fileName) throws IOException {
			state = TaskState.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name())
						.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
					.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
					.put("tracks", tracks);
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
			state = TaskState.FINISHED;
		}

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		public boolean hasError() {
			return error;
		}

		public boolean isPending() {
			return state == TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == TaskState.RUNNING;
		}
	}
}

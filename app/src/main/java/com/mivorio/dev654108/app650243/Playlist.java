package com.mivorio.dev654108.app650243;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index and shuffle and repeat modes. Indices always address the
 * tracks in list order; shuffle() only changes the order that advance() and previous() follow
 * while the mode is SHUFFLE.
 */
public class Playlist {
	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL is a user's skip, AUTOMATIC the end of a track. */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** The playlist's key, e.g. "Audio175415/playlist_650243_654108_175415". */
	public final String id;
	public final String title;
	/** The assets folder of ASSET tracks: the part of the id before its last '/' ("Audio175415"). */
	public final String folder;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The player's state as last copied by a page, so its rows show playing or paused. */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	private final List<AudioItem> items;
	// Positions of items in shuffled play order.
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/** A hook the pages call before comparing playlists; a playlist holds no shared state to check. */
	public static void checkState() {
	}

	/** Whether any entry of the arrays is a podcast feed, which needs expanding in the background. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		int count = Math.min(types.length, resources.getStringArray(filesArrayId).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (url != null && url.equals(items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	/** Same playlist: the same id. False for null. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** Same tracks in the same play order. */
	public boolean isIdenticalTo(Playlist other) {
		return equals(other) && order.equals(other.order);
	}

	/** Same id, the same tracks in list order and the same current track. */
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof Playlist) || !isSameAs((Playlist) object) || ((Playlist) object).size() != size()
				|| ((Playlist) object).currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(((Playlist) object).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

	/** A new random play order; called each time SHUFFLE is chosen. */
	public void shuffle() {
		Collections.shuffle(order);
	}

	/**
	 * Moves to the next track: in play order under SHUFFLE, else in list order. An automatic
	 * advance stays on the track under ONE_TRACK; ALL_TRACKS wraps at the end. Returns false,
	 * leaving the index, when there is no next track.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = playPosition() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = playIndex(position);
		return true;
	}

	/** Moves to the previous track; ALL_TRACKS wraps at the start. Returns false when there is none. */
	public boolean previous() {
		int position = playPosition() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = playIndex(position);
		return true;
	}

	// Position of the current track in the followed order, -1 for none.
	private int playPosition() {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : (isValidIndex(currentIndex) ? currentIndex : -1);
	}

	private int playIndex(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's private files. The first
	 * line is the header ({"timestamp": ms of the save}), read first so a stale file is rejected
	 * before its tracks are parsed; the second is the playlist. Setting state to CANCELLED from
	 * another thread ends a load without a playlist.
	 */
	public static class PlaylistStore {
		public enum PlaylistStoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
		public long timestamp;
		private Playlist playlist;
		private String body;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == PlaylistStoreState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStoreState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistStoreState.CANCELLED;
		}

		public boolean isFailed() {
			return state == PlaylistStoreState.FAILED;
		}

		/** Reads the file's header into timestamp. A missing file throws FileNotFoundException. */
		public void load(Context context, String fileName) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = PlaylistStoreState.RUNNING;
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
			try {
				String header = reader.readLine();
				body = reader.readLine();
				if (isCancelled()) {
					return;
				}
				timestamp = new JSONObject(header).getLong("timestamp");
				state = PlaylistStoreState.DONE;
			} catch (JSONException | NullPointerException e) {
				state = PlaylistStoreState.FAILED;
			} finally {
				reader.close();
			}
		}

		/** The playlist of a file that load() has read. */
		public Playlist getPlaylist(Context context) throws IOException {
			try {
				JSONObject json = new JSONObject(body);
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
							track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.imageUrl = track.optString("imageUrl", null);
					items.add(item);
				}
				Playlist result = new Playlist(json.getString("id"), json.optString("title", null), items);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.imageUrl = json.optString("imageUrl", null);
				result.link = json.optString("link", null);
				return result;
			} catch (JSONException | IllegalArgumentException | NullPointerException e) {
				throw new IOException("Unreadable playlist", e);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = PlaylistStoreState.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("type", item.trackType.name())
							.put("imageUrl", item.imageUrl));
				}
				String json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("description", playlist.description).put("author", playlist.author)
						.put("imageUrl", playlist.imageUrl).put("link", playlist.link).put("tracks", tracks).toString();
				timestamp = System.currentTimeMillis();
				Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(new JSONObject().put("timestamp", timestamp) + "\n" + json + "\n");
				} finally {
					writer.close();
				}
				state = PlaylistStoreState.DONE;
			} catch (JSONException e) {
				state = PlaylistStoreState.FAILED;
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from the pages' four parallel arrays (files, titles, descriptions, types).
	 * A manager expands with (id, title): each podcast entry's RSS 2.0 feed is fetched and
	 * replaced by its items' enclosures as FILE tracks. A page builds a template or, for a list
	 * without podcasts, the whole playlist at once with (Context) and withResources.
	 */
	public static class PlaylistExpander {
		public String playlistId;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String description;
		public String author;
		public String imageUrl;
		public String link;

		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistStore.PlaylistStoreState state = PlaylistStore.PlaylistStoreState.PENDING;

		public PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		public PlaylistExpander(Context context) {
			this(null, null);
		}

		public void cancel() {
			state = PlaylistStore.PlaylistStoreState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistStore.PlaylistStoreState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistStore.PlaylistStoreState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistStore.PlaylistStoreState.CANCELLED;
		}

		public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/** Adds entry i of the parallel arrays; a podcast entry is fetched and adds its items. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isPending()) {
				state = PlaylistStore.PlaylistStoreState.RUNNING;
			}
			for (int i = 0; i < files.length && isRunning(); i++) {
				AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
				if (type != AudioItem.TrackType.PODCAST) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				} else {
					try {
						addFeed(files[i]);
					} catch (IOException | XmlPullParserException e) {
						e.printStackTrace();
						if (isRunning()) {
							state = PlaylistStore.PlaylistStoreState.FAILED;
						}
					}
				}
			}
			return this;
		}

		// Adds one FILE track per <item> of an RSS 2.0 feed that has an <enclosure url>.
		private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
			HttpURLConnection connection = NetworkUtils.openConnection(feedUrl,
					"application/rss+xml, application/xml, text/xml", null, 15000, 30000);
			try {
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				String itemTitle = null, itemDescription = null, enclosure = null, image = null, channelImage = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && isRunning(); event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						inItem = true;
						itemTitle = itemDescription = enclosure = image = null;
					} else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
						itemTitle = parser.nextText().trim();
					} else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
						itemDescription = parser.nextText().trim();
					} else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.START_TAG && inItem && "image".equals(name)) {
						// the parser processes namespaces: <itunes:image> is named "image"
						image = parser.getAttributeValue(null, "href");
					} else if (event == XmlPullParser.START_TAG && !inItem && "url".equals(name)) {
						// the channel's <image><url>, for items without an image of their own
						channelImage = parser.nextText().trim();
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						if (enclosure != null) {
							AudioItem item = new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.FILE);
							item.imageUrl = image != null ? image : channelImage;
							items.add(item);
						}
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when a feed failed or the expansion was cancelled. */
		public Playlist build() {
			if (isRunning()) {
				state = PlaylistStore.PlaylistStoreState.DONE;
			}
			if (isCancelled() || state == PlaylistStore.PlaylistStoreState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist(playlistId, title, new ArrayList<AudioItem>(items));
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}
}

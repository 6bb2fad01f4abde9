/*
 * Holds the tracks a screen plays and moves through them. advance and previous follow either item
 * order or a shuffled index list, and they honour the repeat mode. PlaylistBuilder assembles the
 * tracks from resource arrays, fetching any podcast feed on a background thread, and its cancel
 * may arrive from another thread. PlaylistFile writes a playlist to JSON in private storage and
 * reads it back, recording the save time. The builder and fromJson both go through the package
 * constructor, which derives folder from the id.
 */
package com.mivorio.dev468896.app499259;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks a screen plays, with its current track and its shuffle and repeat modes.
 * <p>
 * Its id reads "Screen/name": the screen part is the asset folder of its tracks and the suffix of the
 * activity that shows it.
 */
public class Playlist {
	/**
	 * ONE_TRACK takes effect only on AUTOMATIC advances. ALL_TRACKS wraps both advance and
	 * previous past either end of the play order.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * Under SHUFFLE, advance and previous step through shuffleOrder instead of through item
	 * indexes.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL is a user's next; AUTOMATIC the end of a track, where ONE_TRACK repeats it. */
	public enum TrackAdvanceType { MANUAL, AUTOMATIC }

	/** How the screen made the playlist; kept by the builder only. */
	public enum CreateMode { AUTOMATIC, MANUAL }

	/**
	 * isSamePlaylist compares playlists by this id alone. The constructor splits it at the first
	 * slash, so it must not be null.
	 */
	public final String id;
	public final String name;
	/**
	 * This is the text before the first slash of id: "Music/Favorites" gives "Music". An id with
	 * no slash, or one starting with a slash, gives "".
	 */
	public final String folder;
	/**
	 * The builder sets this from className after construction, and fromJson sets it from the saved
	 * JSON.
	 */
	public String activityName;
	public final String activitySuffix;
	/** Feed channel: description, author, image and link. */
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	/**
	 * This is the list passed to the constructor, kept as given. build passes in its own copy, so
	 * later builder additions do not reach it.
	 */
	public final List<AudioItem> items;
	/** Item indexes in shuffled order; null until shuffle(). */
	public List<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's playback state while it holds this playlist, so the screens can show it. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * Starts at -1 for an empty list, otherwise at 0.
	 */
	private int currentIndex;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
		// The check is slash > 0 rather than >= 0, so a leading slash yields an empty folder
		// instead of an empty-named one.
		int slash = id.indexOf('/');
		folder = slash > 0 ? id.substring(0, slash) : "";
		activitySuffix = folder;
		// -1 keeps getCurrentItem returning null and isCurrentIndex false when there are no items.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** The callers call it before comparing playlists; the model needs no preparing. */
	public static void init() {
	}

	/** Whether the resource arrays name a feed, which a playlist manager must expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final String[] files = resources.getStringArray(filesRes);
		// Scanning stops at the end of the shorter array, so unpaired trailing entries are
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// A FEED type with an empty file entry does not count as expandable.
			if (typeOf(types[i]) == AudioItem.Type.FEED && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	private static AudioItem.Type typeOf(String ordinal) {
		// The type strings hold AudioItem.Type ordinals, with whitespace trimmed. A non-numeric
		// entry throws NumberFormatException, and an out-of-range one throws
		// ArrayIndexOutOfBoundsException.
		return AudioItem.Type.values()[Integer.parseInt(ordinal.trim())];
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		// Any out-of-range index gives null, including the -1 of an empty list.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** An index outside the list is ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// The validity check means -1 never counts as current, even on an empty list where
		// currentIndex is -1.
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Tracks are matched with isSameTrack and the first match wins, so with duplicates the
			// earlier index is returned.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String url) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null url finds the first item whose
			// url is also null.
			if (TextUtils.equals(items.get(i).url, url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist, though its tracks may have changed since (a refreshed feed). */
	public boolean isSamePlaylist(Playlist other) {
		// Only ids are compared. A refreshed feed with different episodes still counts as the same
		// playlist.
		return other != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same order, at the same current track. */
	public boolean isEqualTo(Object object) {
		if (!(object instanceof Playlist) || !isSamePlaylist((Playlist) object)) {
			return false;
		}
		final Playlist other = (Playlist) object;
		// Size and current index are compared first, so lists that differ there are rejected
		// without walking the tracks.
		if (other.items.size() != items.size() || other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** A new random order of every item once, starting with the current one so that all follow it. */
	public void shuffle() {
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			// The current index is left out here so that it is not shuffled in and then prepended
			// a second time. When currentIndex is -1, every item goes into the shuffle.
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// Only a valid current index is put first. An empty list yields an empty order.
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	}

	/** The position of the current item in the play order. */
	private int position(List<Integer> order) {
		// In shuffle mode, a current index missing from the order gives -1, and advance then
		// starts at order position 0.
		return order == null ? currentIndex : order.indexOf(currentIndex);
	}

	private List<Integer> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return null;
		}
		// The order is rebuilt when shuffle has never run, or when its length no longer matches
		// items, such as an order restored for a list of a different length.
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			shuffle();
		}
		return shuffleOrder;
	}

	/**
	 * Moves to the next track by the shuffle and repeat modes.
	 *
	 * @return the new current index, or -1 at the end of the list with no repeat (the index stays)
	 */
	public int advance(TrackAdvanceType type) {
		if (items.isEmpty()) {
			return -1;
		}
		// A MANUAL advance skips ahead even under ONE_TRACK. Only the automatic end of a track
		// replays it.
		if (type == TrackAdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return currentIndex;
		}
		final List<Integer> order = playOrder();
		// Example: with shuffleOrder [2,0,3,1] and current index 3, the position is 2, next is 3,
		// and the new current index is order.get(3) = 1.
		int next = position(order) + 1;
		if (next >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				// currentIndex is left unchanged, so the last track stays current when playback
				// stops at the end.
				return -1;
			}
			next = 0;
		}
		// The order position is translated back into an item index. Without shuffle, the position
		// already is the item index.
		currentIndex = order == null ? next : order.get(next);
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order; at the first one it wraps only when repeating all.
	 *
	 * @return the new current index
	 */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		final List<Integer> order = playOrder();
		int previous = position(order) - 1;
		if (previous < 0) {
			// Example: with 5 items at position 0, ALL_TRACKS goes to position 4, and any other
			// repeat mode stays at position 0, the first track of the play order.
			previous = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = order == null ? previous : order.get(previous);
		return currentIndex;
	}

	/**
	 * Builds a playlist from the track arrays of a screen's resources; a feed entry becomes the feed's
	 * episodes. addTracks fetches feeds, so it runs off the main thread; cancel() may come from another.
	 */
	public static class PlaylistBuilder {
		/**
		 * The namespace URI that parseFeed matches for the author, subtitle and duration tags. It
		 * is compared with the parser's namespace, not with a prefix.
		 */
		private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		/**
		 * This limit is applied separately to connecting and to each read, so a feed that stalls
		 * fails with an IOException rather than blocking addTracks.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		/**
		 * build passes this to the Playlist constructor as its id, so it needs the "Screen/name"
		 * form for folder to be derived.
		 */
		public String key;
		private final String name;
		/**
		 * build does not copy this into the playlist.
		 */
		public CreateMode createMode = CreateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** The activity that shows the playlist: Playlist.activityName. */
		public String className;
		/** The feed's channel, when one was added, replaces these. */
		public String description;
		public String author;
		public String imageUrl;
		public String link;

		/**
		 * Tracks accumulate across addTracks calls, and build copies them into the playlist.
		 */
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * These are volatile because cancel and the status queries may run on threads other than
		 * the one adding tracks.
		 */
		private volatile boolean cancelled;
		private volatile boolean addingTracks;
		private volatile boolean building;
		/**
		 * Written only inside addTracks. Once true, the loop stops and build returns null.
		 */
		private boolean failed;
		/**
		 * Publishes the open feed connection so that cancel can disconnect it from another thread.
		 * It is null between feeds.
		 */
		private volatile HttpURLConnection connection;

		/** A screen's builder: the screen sets key. */
		public PlaylistBuilder(Context context) {
			// A screen's builder has no name, so its playlist's name is null.
			this.name = null;
		}

		/** A playlist manager's builder of a playlist it holds. */
		public PlaylistBuilder(String id, String name) {
			this.key = id;
			this.name = name;
		}

		/** The tracks of the four resource arrays. */
		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			final Resources resources = context.getResources();
			// The four arrays are paired by index. Each track takes entry i of every array.
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds a track for each entry; a FEED entry is fetched and adds one track per episode. A feed that
		 * cannot be read makes build() return null, and so does a cancel.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			addingTracks = true;
			try {
				// The loop stops at the first unreadable feed or at a cancel. Tracks added so far
				// stay in items, but build then returns null.
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					// Types decide each entry, and the loop runs over files.length, so titles,
					// descriptions and trackTypes must be at least that long.
					final AudioItem.Type type = typeOf(trackTypes[i]);
					if (type == AudioItem.Type.FEED) {
						failed = !addFeed(files[i]);
					} else {
						items.add(new AudioItem(type, titles[i], files[i], descriptions[i]));
					}
				}
			} finally {
				addingTracks = false;
			}
			return this;
		}

		private boolean addFeed(String feedUrl) {
			HttpURLConnection http = null;
			try {
				http = (HttpURLConnection) new URL(feedUrl).openConnection();
				// The connection is published before cancelled is checked. A cancel that ran
				// earlier is caught by the check, and one that runs later finds this connection to
				// disconnect.
				connection = http;
				if (cancelled) {
					return false;
				}
				http.setConnectTimeout(TIMEOUT_MILLIS);
				http.setReadTimeout(TIMEOUT_MILLIS);
				// This sends the request. Connection failures and HTTP error responses surface
				// here as IOException.
				final InputStream in = http.getInputStream();
				try {
					parseFeed(in);
				} finally {
					in.close();
				}
				// A cancel during parsing ends the event loop early. Returning false keeps those
				// partial episodes from counting as a successful feed.
				return !cancelled;
			} catch (IOException | XmlPullParserException e) {
				// A cancel disconnects the transfer, which lands here too.
				return false;
			} finally {
				// The field is cleared before disconnecting, so a later cancel does not act on a
				// finished transfer.
				connection = null;
				if (http != null) {
					http.disconnect();
				}
			}
		}

		/** RSS 2.0: each item with an enclosure is an episode; the channel gives the playlist's details. */
		private void parseFeed(InputStream in) throws XmlPullParserException, IOException {
			final XmlPullParser parser = Xml.newPullParser();
			// With namespace processing, getName gives the local name and getNamespace the URI.
			// Unprefixed RSS tags have the empty namespace.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser take the charset from the XML declaration.
			parser.setInput(in, null);
			AudioItem item = null;
			boolean inImage = false;
			// cancelled is checked on every event, so a cancel stops parsing between tags.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					final String tag = parser.getName();
					final boolean itunes = ITUNES.equals(parser.getNamespace());
					final boolean plain = "".equals(parser.getNamespace());
					// Each item starts as a REMOTE_FILE with an empty title and description and a
					// null url, which an enclosure fills in.
					if (plain && "item".equals(tag)) {
						item = new AudioItem(AudioItem.Type.REMOTE_FILE, "", null, "");
					} else if (item != null) {
						if (plain && "title".equals(tag)) {
							// nextText returns the element's text and leaves the parser on its end
							// tag. The loop's next() then moves past it.
							item.title = parser.nextText().trim();
						} else if (plain && "enclosure".equals(tag)) {
							// The episode's audio URL comes from the enclosure's url attribute. A
							// second enclosure replaces the first.
							item.url = parser.getAttributeValue(null, "url");
						} else if (plain && "description".equals(tag)) {
							item.description = parser.nextText().trim();
						} else if (plain && "pubDate".equals(tag)) {
							item.dateText = parser.nextText().trim();
						} else if (itunes && "author".equals(tag)) {
							item.author = parser.nextText().trim();
						} else if (itunes && "subtitle".equals(tag)) {
							item.subtitle = parser.nextText().trim();
						} else if (itunes && "duration".equals(tag)) {
							item.duration = seconds(parser.nextText());
						}
					} else if (inImage && plain && "url".equals(tag)) {
						imageUrl = parser.nextText().trim();
					} else if (parser.getDepth() == 3) {
						// Children of <channel>.
						if (plain && "description".equals(tag)) {
							description = parser.nextText().trim();
						} else if (plain && "link".equals(tag)) {
							link = parser.nextText().trim();
						} else if (plain && "image".equals(tag)) {
							inImage = true;
						} else if (itunes && "author".equals(tag)) {
							author = parser.nextText().trim();
						}
					}
				} else if (event == XmlPullParser.END_TAG) {
					if (item != null && "item".equals(parser.getName())) {
						// An item without an enclosure url is dropped.
						if (!TextUtils.isEmpty(item.url)) {
							items.add(item);
						}
						item = null;
					} else if ("image".equals(parser.getName())) {
						inImage = false;
					}
				}
			}
		}

		/** itunes:duration: seconds, M:SS or H:MM:SS; 0 when unreadable. */
		private static int seconds(String text) {
			int seconds = 0;
			try {
				// Each part shifts the total by a factor of 60. For "1:02:03" the steps give 1,
				// then 62, then 3723.
				for (String part : text.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part);
				}
			} catch (NumberFormatException e) {
				// Any non-numeric part, including the single empty part of "", makes the whole
				// duration 0.
				return 0;
			}
			return seconds;
		}

		/** Stops addTracks: a feed transfer is broken off, and build() gives no playlist. */
		public void cancel() {
			// The flag is set first, so the addTracks loop and parseFeed stop even if no
			// connection is open yet.
			cancelled = true;
			// The volatile field is read once, so the null check and the disconnect act on the
			// same connection.
			final HttpURLConnection http = connection;
			if (http != null) {
				http.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isAddingTracks() {
			return addingTracks;
		}

		public boolean isBuilding() {
			return building;
		}

		/** @return the playlist, or null when cancelled or a feed could not be read */
		public Playlist build() {
			building = true;
			try {
				// A builder that was cancelled or hit a bad feed never yields a partial playlist.
				if (cancelled || failed) {
					return null;
				}
				// The items are copied, so the built playlist does not change if tracks are added
				// to this builder afterwards.
				final Playlist playlist = new Playlist(key, name, new ArrayList<>(items));
				playlist.activityName = className;
				playlist.description = description;
				playlist.author = author;
				playlist.imageUrl = imageUrl;
				playlist.link = link;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					// The new playlist's current index is 0, so shuffling keeps the first track
					// first and randomises the rest.
					playlist.shuffle();
				}
				return playlist;
			} finally {
				building = false;
			}
		}
	}

	/**
	 * A playlist saved as JSON in the app's private files, with the time it was saved. A playlist manager
	 * sets state to CANCELLED from another thread to stop a load.
	 */
	public static class PlaylistFile {
		/**
		 * NEW holds until load or save runs. LOADING and SAVING last for the call. DONE, FAILED
		 * and CANCELLED are end states.
		 */
		public enum State { NEW, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile State state = State.NEW;
		/** When the loaded or saved playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * For a save, this is the playlist passed to the constructor. For a load, fromJson sets
		 * it.
		 */
		private Playlist playlist;

		/** For load. */
		public PlaylistFile() {
		}

		/** For save. */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/** @return the loaded playlist; null before a load or after a cancelled one */
		public Playlist getPlaylist(Context context) {
			return state == State.DONE ? playlist : null;
		}

		/**
		 * @throws FileNotFoundException when no playlist was saved under that name
		 */
		public void load(Context context, String filename) throws IOException {
			// A cancel that arrives before load starts leaves the state CANCELLED instead of
			// overwriting it with LOADING.
			if (isCancelled()) {
				return;
			}
			state = State.LOADING;
			final StringBuilder text = new StringBuilder();
			try {
				final Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
				try {
					final char[] buffer = new char[8192];
					int n;
					// read returns -1 at end of stream, which ends the loop.
					while ((n = reader.read(buffer)) > 0) {
						// On a cancel between chunks, the method returns with the state still
						// CANCELLED and without setting the playlist.
						if (isCancelled()) {
							return;
						}
						text.append(buffer, 0, n);
					}
				} finally {
					reader.close();
				}
				// The file holds one object: a "timestamp" long and a "playlist" object in the
				// shape toJson writes.
				final JSONObject json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				// A cancel during parsing keeps the state CANCELLED. The playlist field is set,
				// but getPlaylist hides it.
				if (!isCancelled()) {
					state = State.DONE;
				}
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} catch (JSONException e) {
				state = State.FAILED;
				// A malformed file becomes an IOException, so callers handle a single exception
				// type.
				throw new IOException("unreadable playlist " + filename, e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			try {
				final JSONObject json = new JSONObject();
				// The same instant is written to the file and, once the write succeeds, into
				// timestamp.
				final long now = System.currentTimeMillis();
				json.put("timestamp", now);
				json.put("playlist", toJson(playlist));
				// MODE_PRIVATE replaces any earlier file with the same name.
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				// timestamp and DONE are set only after the stream closes without error.
				timestamp = now;
				state = State.DONE;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * JSONObject.put with a null value removes the key, so null fields are simply absent, and
		 * text() reads them back as null.
		 */
		private static JSONObject toJson(Playlist playlist) throws JSONException {
			final JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("activityName", playlist.activityName);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("imageUrl", playlist.imageUrl);
			json.put("link", playlist.link);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			// An empty playlist saves -1 here.
			json.put("currentIndex", playlist.currentIndex);
			if (playlist.shuffleOrder != null) {
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
			}
			final JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				final JSONObject entry = new JSONObject();
				entry.put("type", item.type.name());
				entry.put("title", item.title);
				entry.put("url", item.url);
				entry.put("description", item.description);
				entry.put("author", item.author);
				entry.put("subtitle", item.subtitle);
				entry.put("dateText", item.dateText);
				entry.put("duration", item.duration);
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			final List<AudioItem> items = new ArrayList<>();
			final JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				final JSONObject entry = array.getJSONObject(i);
				// The type is stored by enum name, so renaming an AudioItem.Type constant makes
				// older files fail to parse.
				final AudioItem item = new AudioItem(AudioItem.Type.valueOf(entry.getString("type")),
						text(entry, "title"), text(entry, "url"), text(entry, "description"));
				item.author = text(entry, "author");
				item.subtitle = text(entry, "subtitle");
				item.dateText = text(entry, "dateText");
				// duration is read as a required int. Every entry toJson writes includes it.
				item.duration = entry.getInt("duration");
				items.add(item);
			}
			// The constructor re-derives folder and activitySuffix from the saved id.
			final Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), items);
			playlist.activityName = text(json, "activityName");
			playlist.description = text(json, "description");
			playlist.author = text(json, "author");
			playlist.imageUrl = text(json, "imageUrl");
			playlist.link = text(json, "link");
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			// setCurrentIndex ignores out-of-range values, so a saved -1 leaves the constructor's
			// value in place.
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			// The order is optional, because toJson writes it only after a shuffle. playOrder
			// rebuilds it if its length no longer matches.
			final JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				playlist.shuffleOrder = new ArrayList<>();
				for (int i = 0; i < order.length(); i++) {
					playlist.shuffleOrder.add(order.getInt(i));
				}
			}
			return playlist;
		}

		/** A saved null is an absent key. */
		private static String text(JSONObject json, String key) throws JSONException {
			// isNull is true both for a missing key and for JSON null.
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}

/*
 * Holds the tracks of one playlist with a current index, and moves that index under the shuffle
 * and repeat modes; under SHUFFLE a separate list of item indexes sets the play order and is
 * rebuilt whenever its size no longer matches the items. PlaylistBuilder turns four parallel
 * resource arrays into items, fetching each podcast feed over HTTP and expanding it into file
 * tracks, then copies its fields into a new Playlist in build(). PlaylistLoader saves a playlist
 * as JSON with its save time to a private app file and reads it back, driving a LoadState that
 * another thread may set to CANCELLED.
 */
package com.velrorio.ahmed_diraniii;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a current index, and the order in which next and previous move through it
 * under the shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Marks a list built from the app's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL is a user's skip; END_OF_TRACK is the player moving on, which repeats under ONE_TRACK. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * Compared by isSamePlaylist; a null id never matches another playlist.
     */
    public String id;
    public String title;
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    /**
     * Read on each next or previous, so a change takes effect at once; switching to SHUFFLE reuses
     * an existing order of the right size instead of making a new one.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter shows this only on the row at currentIndex; every other row is drawn as
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description, author, imageUrl, creationDate, version, genre, homepage, category,
            language, artist, album, copyright;

    /**
     * Filled only by PlaylistBuilder.build and PlaylistLoader.fromJson; nothing in Playlist adds
     * or removes items, so size() stays fixed for the object's life.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order under SHUFFLE: indexes into items. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no track; setCurrentIndex stores any value unchecked, and getCurrentItem then gives
     * null for one out of range.
     */
    private int currentIndex = -1;

    /** True when the track types name an entry that is only expanded at run time (a podcast feed). */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        // Stops at the first entry whose type parses as PODCAST.
        for (String type : context.getResources().getStringArray(trackTypesRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to prepare: a playlist is complete once built. */
    public static void ensureInitialized() {
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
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

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** By identity: AudioItem does not override equals. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Linear scan; a null uri matches nothing and gives -1, and with duplicate URIs the first
     * index wins.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** A new random play order that starts at the current track. */
    public void shuffle() {
        // Starts from the identity order 0 to size-1, then permutes it.
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // remove(Integer) removes by value, not by position: with 4 items, current 2 and a
        // shuffled [3,0,2,1], this gives [3,0,1] and then [2,3,0,1], so the next track comes from
        // position 1. With no current track the random order is kept as it is.
        if (currentIndex != -1 && order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
    }

    /** Moves to the next track in play order; false when there is none (end of the list, repeat off). */
    public boolean next(AdvanceReason reason) {
        // An empty list never advances, whatever the modes.
        if (items.isEmpty()) {
            return false;
        }
        // Only an automatic advance repeats under ONE_TRACK: currentIndex stays and true is
        // returned; a MANUAL skip falls through to the normal move.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With currentIndex -1 this is position 0 in sequential order; under SHUFFLE
        // order.indexOf(-1) is also -1, so the first track of the order plays.
        int position = positionOf(currentIndex) + 1;
        // Example with 3 tracks at position 2: position 3 ends the list, returning false under OFF
        // or ONE_TRACK and wrapping to position 0 under ALL_TRACKS.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // At the first position this stays there unless ALL_TRACKS wraps to the last; for example
        // 5 tracks at position 0 go to position 4. From -1 in sequential order it lands on 0.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Has a side effect: under SHUFFLE an order whose size differs from items, such as the empty
     * one every new playlist starts with, is rebuilt here, so positionOf and indexAt always read
     * an order covering every item.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (order.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Maps an item index to its play position; in sequential mode the two are the same number.
     */
    private int positionOf(int index) {
        return isShuffled() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? order.get(position) : position;
    }

    /** The same logical playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two distinct objects loaded from the same file or built with the same id count as the
        // same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, track types). A
     * podcast entry is fetched and gives one file track per feed item with an enclosure.
     */
    public static class PlaylistBuilder {
        /**
         * Copied one by one into the Playlist in build(), so they must be set before calling it.
         */
        public String id;
        public String title;
        public String folder;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description, author, imageUrl, creationDate, version, genre, homepage, category,
                language, artist, album, copyright;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile like cancelled, so a cancel() from another thread is seen by the loop in
         * addTracks and by build().
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel: entry i of each describes one track, and files sets the
         * count, so the other arrays need at least as many entries.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            // Checked before each entry, so a cancel stops after the entry in progress; items
            // added so far stay, but build() then returns null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                if (type != AudioItem.TrackType.PODCAST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                // A podcast entry adds as many tracks as its feed has items with an enclosure,
                // possibly none.
                try {
                    items.addAll(readFeed(files[i]));
                } catch (IOException | XmlPullParserException e) {
                    e.printStackTrace();
                    // One failing feed stops the whole pass; state FAILED makes build() return
                    // null.
                    state = PlaylistLoader.LoadState.FAILED;
                    break;
                }
            }
            return this;
        }

        /** Null when cancelled or when a feed could not be read. */
        public Playlist build() {
            if (cancelled || state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            state = PlaylistLoader.LoadState.DONE;
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.folder = folder;
            p.ownerClassName = ownerClassName;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.description = description;
            p.author = author;
            p.imageUrl = imageUrl;
            p.creationDate = creationDate;
            p.version = version;
            p.genre = genre;
            p.homepage = homepage;
            p.category = category;
            p.language = language;
            p.artist = artist;
            p.album = album;
            p.copyright = copyright;
            // The same AudioItem objects are added, not copies, so two builds share their items.
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        private static List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> found = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or the stream
                // itself.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                // Only tags between an item's start and end are read; the channel's own title and
                // description arrive while item is null and are skipped.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Null for text events; the equals calls then simply do not match.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if ("title".equals(name)) {
                            // nextText consumes up to the matching end tag, so the loop's next()
                            // continues after it.
                            item.title = parser.nextText();
                        } else if ("description".equals(name)) {
                            item.description = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            // With several enclosures the last url wins; a missing attribute
                            // leaves uri null.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // An item without an enclosure url is dropped.
                        if (item != null && item.uri != null) {
                            found.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return found;
        }
    }

    /**
     * Reads a playlist from, or saves one to, a private app file (JSON with the save time). The
     * playlist managers set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so a manager on another thread can set CANCELLED; open() moves it
         * only with compareAndSet so that write is not lost.
         */
        public volatile LoadState state = LoadState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");
        /** Epoch ms at which the file was saved. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a malformed file fails the loader. */
        public void open(Context context, String fileName) throws IOException {
            LoadState before = state;
            // Moves from whatever state was read to RUNNING in one step; if that was CANCELLED, or
            // another thread changed it since, open does nothing.
            if (before == LoadState.CANCELLED || !STATE.compareAndSet(this, before, LoadState.RUNNING)) {
                return;
            }
            // An IOException here, including FileNotFoundException, propagates with state left
            // RUNNING.
            String text = readAll(context.openFileInput(fileName));
            // Checked again after the file read, which may be slow; a cancel during parsing is
            // kept, since the compareAndSet calls below only leave RUNNING.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A file without timestamp, tracks, shuffleMode, repeatMode or a track's type
                // throws JSONException and fails the loader.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
                return;
            }
            STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE);
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            // Plain writes rather than compareAndSet, so a save runs whatever the previous state,
            // CANCELLED included.
            state = LoadState.RUNNING;
            byte[] bytes;
            try {
                // Recorded before serialising, so the file and this field hold the same value.
                timestamp = System.currentTimeMillis();
                bytes = toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = LoadState.DONE;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        private static String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 only at end of stream; a short read just writes fewer bytes.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * putOpt leaves out null fields and fromJson reads missing keys back as null through
         * optString(key, null), so nulls survive the round trip; the track type and both modes are
         * written with put and read with getString, so they are required.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().putOpt("uri", item.uri).putOpt("title", item.title)
                        .putOpt("description", item.description).putOpt("artist", item.artist)
                        .putOpt("album", item.album).putOpt("year", item.year).put("type", item.type.name()));
            }
            return new JSONObject().put("tracks", tracks)
                    .putOpt("id", p.id).putOpt("title", p.title).putOpt("folder", p.folder)
                    .putOpt("ownerClassName", p.ownerClassName)
                    .putOpt("source", p.source != null ? p.source.name() : null)
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .putOpt("description", p.description).putOpt("author", p.author)
                    .putOpt("imageUrl", p.imageUrl).putOpt("creationDate", p.creationDate)
                    .putOpt("version", p.version).putOpt("genre", p.genre).putOpt("homepage", p.homepage)
                    .putOpt("category", p.category).putOpt("language", p.language)
                    .putOpt("artist", p.artist).putOpt("album", p.album).putOpt("copyright", p.copyright);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            JSONArray tracks = o.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            p.id = o.optString("id", null);
            p.title = o.optString("title", null);
            p.folder = o.optString("folder", null);
            p.ownerClassName = o.optString("ownerClassName", null);
            // source is optional, unlike the two modes read below.
            p.source = o.has("source") ? PlaylistSource.valueOf(o.getString("source")) : null;
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.description = o.optString("description", null);
            p.author = o.optString("author", null);
            p.imageUrl = o.optString("imageUrl", null);
            p.creationDate = o.optString("creationDate", null);
            p.version = o.optString("version", null);
            p.genre = o.optString("genre", null);
            p.homepage = o.optString("homepage", null);
            p.category = o.optString("category", null);
            p.language = o.optString("language", null);
            p.artist = o.optString("artist", null);
            p.album = o.optString("album", null);
            p.copyright = o.optString("copyright", null);
            return p;
        }
    }
}

/*
 * Holds one playlist: its metadata, the list of AudioItems, a current index and a random play
 * order used when shuffling. advance and moveToPrevious walk the play order, which is either the
 * item order or shuffleOrder, and rebuild shuffleOrder when its size no longer matches the items.
 * PlaylistBuilder and PlaylistExpander create playlists from parallel track arrays through
 * makeItems, and PlaylistFile saves and restores a playlist as JSON, including its current index
 * and shuffle order. The file and expander classes expose a volatile state so another thread can
 * cancel their work.
 */
package com.selmelix.CarSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Ordered list of tracks with a current index and shuffle and repeat modes. Asset tracks live in
 * src/main/assets/folder/uri.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceSource { MANUAL, END_OF_TRACK }

    /**
     * One Random for all playlists, created on the first shuffle by ensureInitialized.
     */
    private static Random random;

    public String id, name, ownerClassName, folder, artist, baseUrl, category, source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Only setCurrentIndex checks the range. advance and moveToPrevious set it from the play
     * order, and the copy constructor takes it as loaded.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Takes the playlist read by file.load. */
    Playlist(PlaylistFile file) {
        // The fields are taken over as they are, so items and shuffleOrder are the same list
        // objects as in the loaded playlist, not copies.
        Playlist p = file.playlist;
        id = p.id;
        name = p.name;
        ownerClassName = p.ownerClassName;
        folder = p.folder;
        artist = p.artist;
        baseUrl = p.baseUrl;
        category = p.category;
        source = p.source;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        expandMode = p.expandMode;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    /**
     * Synchronized so that two threads calling it at once create only one Random.
     */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** The shipped setting R.bool.playlist_expandable: build the list in the manager and save it. */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int getTrackCount() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /** Null when i is not a valid index. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public boolean isCurrent(int i) {
        // Checking for -1 keeps a row index of -1 from matching when no track is selected.
        return i != -1 && i == currentIndex;
    }

    /** -1 when no track is selected. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int i) {
        // Any out-of-range value, including a stale one after items shrank, clears the selection
        // to -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    /** Same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && EqualityHelper.areEqual(id, other.id);
    }

    /** A new random play order over all items. */
    public void shuffle() {
        ensureInitialized();
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // For example, three items give an order such as [2, 0, 1], which means item 2 plays
        // first.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** Item index at position pos of the play order (shuffleOrder when SHUFFLE). */
    private int orderAt(int pos) {
        // In SHUFFLE mode this needs shuffleOrder to cover pos; its callers reach it only after
        // currentPosition has matched the order's size to the items.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(pos) : pos;
    }

    /** Position of the current item in the play order, -1 when none. */
    private int currentPosition() {
        // Items added or removed since the last shuffle leave a stale order, so a fresh one is
        // drawn before looking up the current track.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() != items.size()) {
            shuffle();
        }
        // indexOf gives -1 when currentIndex is -1, since the order holds only 0 to count-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    /** Moves to the previous track in play order, wrapping from the first to the last. */
    public boolean moveToPrevious() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int pos = currentPosition();
        // With no current track (pos -1) or at the first position, this goes to the last track;
        // for example, count 3 and pos 0 select orderAt(2).
        currentIndex = orderAt(pos <= 0 ? count - 1 : pos - 1);
        return true;
    }

    /**
     * Moves to the next track in play order. MANUAL always wraps. At the end of a track,
     * ONE_TRACK stays on it, ALL_TRACKS wraps and OFF returns false at the last track.
     */
    public boolean advance(AdvanceSource src) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int pos = currentPosition();
        // With nothing selected, the first track in play order is chosen, whatever the source.
        if (pos == -1) {
            currentIndex = orderAt(0);
        } else if (src == AdvanceSource.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            // Repeating one track keeps currentIndex unchanged and still reports a track to play.
            return true;
        } else if (pos + 1 < count) {
            currentIndex = orderAt(pos + 1);
        } else if (src == AdvanceSource.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = orderAt(0);
        } else {
            return false;
        }
        return true;
    }

    /** One item per file; the type is the TrackType name, a remote file is relative to baseUrl. */
    private static ArrayList<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types,
            String artist, String baseUrl) {
        ArrayList<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // The arrays are read at the same index, so titles, descriptions and types must be at
            // least as long as files. An unknown type name makes valueOf throw
            // IllegalArgumentException.
            AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].trim());
            // Only remote entries without a scheme are prefixed: baseUrl "media/" and file
            // "horn.mp3" give "media/horn.mp3", while an entry containing "://" is kept as
            // written.
            String uri = type == AudioItem.TrackType.REMOTE && baseUrl != null && !files[i].contains("://") ? baseUrl + files[i] : files[i];
            AudioItem item = new AudioItem(uri, titles[i], descriptions[i], type);
            // A null artist becomes an empty string on the item.
            item.artist = artist != null ? artist : "";
            list.add(item);
        }
        return list;
    }

    /** Builds the playlist of an activity, from the track arrays or empty as a seed to expand. */
    public static class PlaylistBuilder {

        public enum PlaylistExpanderState { UNEXPANDED, EXPANDED, NOT_EXPANDABLE }

        static final String FOLDER = "car_sounds";
        static final String ARTIST = "CarSounds";

        private final Context context;
        private String[] files = {}, titles = {}, descriptions = {}, types = {};
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public PlaylistExpanderState expanderState = PlaylistExpanderState.UNEXPANDED;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * Reads the field values at call time, so set the id, modes and tracks first. baseUrl is
         * empty here, so remote file names are used unchanged.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = context.getString(R.string.app_name);
            p.ownerClassName = activityClassName;
            p.folder = FOLDER;
            p.artist = ARTIST;
            p.baseUrl = "";
            p.category = "";
            // The source records the expander state the builder was given, for example
            // "UNEXPANDED".
            p.source = expanderState.name();
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items = makeItems(files, titles, descriptions, types, p.artist, p.baseUrl);
            // A shuffled playlist gets its play order here, so it is ready before the first
            // advance.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Reads and writes a playlist as JSON with the time it was saved. Setting state to CANCELLED
     * from another thread stops a read or write.
     */
    public static class PlaylistFile {

        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        public volatile State state = State.IDLE;
        public long savedTimeMillis;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Busy while reading or writing, and after a cancel that stopped either. */
        public boolean isBusy() {
            return state == State.LOADING || state == State.SAVING || state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void load(Context context, String filename) throws IOException {
            // LOADING makes isBusy report true and lets another thread set CANCELLED while the
            // file is read.
            state = State.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel returns without parsing, leaving the state at CANCELLED and the
                    // playlist unchanged.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json);
                // The check keeps a cancel that arrives after the read loop from being overwritten
                // by LOADED.
                if (state == State.LOADING) {
                    state = State.LOADED;
                }
            } catch (JSONException e) {
                // Both a malformed file and a read failure end in ERROR. JSON errors are rethrown
                // wrapped as IOException, so callers handle one exception type.
                state = State.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.ERROR;
                throw e;
            }
        }

        /** Writes the playlist and the current time; a cancel before the write fails it. */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = toJson(playlist);
                // The save time is stored inside the same JSON object that is written.
                json.put("savedTimeMillis", System.currentTimeMillis());
                byte[] bytes = json.toString().getBytes("UTF-8");
                // The cancel check sits after serialising and before any byte is written, so a
                // cancelled save writes nothing.
                if (state == State.CANCELLED) {
                    throw new IOException("cancelled");
                }
                out.write(bytes);
                // Set only after the write returned, so a failed write keeps the previous save
                // time.
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("ownerClassName", p.ownerClassName);
            json.put("folder", p.folder);
            json.put("artist", p.artist);
            json.put("baseUrl", p.baseUrl);
            json.put("category", p.category);
            json.put("source", p.source);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("expandMode", p.expandMode.name());
            json.put("currentIndex", p.currentIndex);
            // Stores the order as it is, even when stale; currentPosition rebuilds it later if the
            // sizes differ.
            json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            // Missing text fields become null rather than failing. The modes, items, shuffle order
            // and current index are required, and each throws JSONException when absent.
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.folder = json.optString("folder", null);
            p.artist = json.optString("artist", null);
            p.baseUrl = json.optString("baseUrl", null);
            p.category = json.optString("category", null);
            p.source = json.optString("source", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.album = o.optString("album");
                item.artist = o.optString("artist");
                item.year = o.optString("year");
                p.items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                p.shuffleOrder.add(order.getInt(i));
            }
            // Set last so the index is checked against the loaded items; an index beyond them
            // becomes -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }

    /** Builds a playlist from the four track arrays; cancel() stops it and leaves it busy. */
    public static class PlaylistExpander {

        public enum State { IDLE, EXPANDING, CANCELLING, EXPANDED }

        public volatile State state = State.IDLE;
        public String folder, artist, baseUrl, category;
        private final String id, name;
        private String[] files, titles, descriptions, types;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Null when cancelled. */
        public Playlist build() {
            // Once cancelled, the expander stays CANCELLING, so later build calls also return
            // null.
            if (state == State.CANCELLING) {
                return null;
            }
            state = State.EXPANDING;
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.folder = folder;
            p.artist = artist;
            p.baseUrl = baseUrl;
            p.category = category;
            p.source = PlaylistBuilder.PlaylistExpanderState.EXPANDED.name();
            // makeItems builds every item first, and the cancel check runs between copying them
            // into the playlist.
            for (AudioItem item : makeItems(files, titles, descriptions, types, artist, baseUrl)) {
                if (state == State.CANCELLING) {
                    return null;
                }
                p.items.add(item);
            }
            state = State.EXPANDED;
            return p;
        }

        public void cancel() {
            // A finished expansion is not marked cancelled, so its result stays valid.
            if (state != State.EXPANDED) {
                state = State.CANCELLING;
            }
        }

        public boolean isBusy() {
            return state == State.EXPANDING || state == State.CANCELLING;
        }
    }
}

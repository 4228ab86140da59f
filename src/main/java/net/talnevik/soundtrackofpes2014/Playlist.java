/*
 * Holds a playlist's metadata and items and tracks which item is current. setCurrentNext and
 * setCurrentPrevious walk a play order that getOrder derives from the shuffle mode, regenerating
 * the shuffle from a shared Random whenever its length no longer matches the items.
 * PlaylistExpander builds a fresh Playlist from parallel track arrays and can be cancelled from
 * another thread between items. PlaylistFile serializes a playlist to UTF-8 JSON with a write
 * timestamp and parses it back; the Playlist(PlaylistFile, Context) constructor then adopts the
 * loaded fields. prepare must run before the shared Random is used, and shuffle calls it itself.
 */
package net.talnevik.soundtrackofpes2014;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current track, shuffle and repeat modes.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ExpansionMode { AUTOMATIC }
    // COMPLETED: the player finished the track
    public enum AdvanceReason { MANUAL, COMPLETED }

    // Shared by every playlist's shuffle(), created by prepare()
    private static Random random;

    /**
     * id together with activityClassName is what matches compares; any of these strings may be
     * null.
     */
    public String id, name, title, description, category, author, tags, folder, activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long updateTime;
    /**
     * shuffleOrder lists item indices in play order for SHUFFLE mode; getOrder rebuilds it
     * whenever its length differs from the length of items.
     */
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * playbackState is neither written by toJson nor copied by the loading constructor, so a
     * loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current item; reads go through getItem, which yields null for any out-of-range
     * value.
     */
    private int currentIndex = -1;

    /**
     * Used by PlaylistExpander.build and fromJson, which fill the fields directly.
     */
    private Playlist() {
    }

    /**
     * The playlist that file read in load().
     */
    public Playlist(PlaylistFile file, Context context) {
        // Requires a PlaylistFile whose load succeeded. items and shuffleOrder become the same
        // list objects as the file's playlist, not copies, so later edits show in both.
        Playlist source = file.playlist;
        id = source.id;
        name = source.name;
        title = source.title;
        description = source.description;
        category = source.category;
        author = source.author;
        tags = source.tags;
        folder = source.folder;
        activityClassName = source.activityClassName;
        shuffleMode = source.shuffleMode;
        expansionMode = source.expansionMode;
        repeatMode = source.repeatMode;
        updateTime = source.updateTime;
        items = source.items;
        shuffleOrder = source.shuffleOrder;
        currentIndex = source.currentIndex;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Null for any index below 0 or at or above size; for example, index 3 of a three-item
        // list gives null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current item stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The play order: the shuffle order in SHUFFLE mode (made anew when its size is off), else 0..size-1.
     */
    private List<Integer> getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A mismatch appears after items are added or removed, or when a loaded order has a
            // different length; the new order replaces the old one entirely.
            if (shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt on each call, for example [0, 1, 2] for three items.
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        return order;
    }

    /**
     * Moves to the next track of the order. A completed track repeats under ONE_TRACK; at the end
     * the order wraps unless the repeat mode is OFF.
     */
    public boolean setCurrentNext(AdvanceReason reason) {
        // An empty playlist never advances.
        if (size() == 0) {
            return false;
        }
        // Under ONE_TRACK only a completed track replays; a MANUAL advance still moves on, and
        // with no valid current item the normal path picks the first item.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = getOrder();
        // From none (-1) the next position is the first
        int position = order.indexOf(currentIndex) + 1;
        // Example: with order [2, 0, 1] and current 1 at position 2, the next position 3 is past
        // the end. Under OFF the method returns false; otherwise current becomes 2. A current
        // index missing from the order also starts at the first item.
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track of the order, wrapping at the start unless the repeat mode is OFF.
     */
    public boolean setCurrentPrevious() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = getOrder();
        int position = order.indexOf(currentIndex);
        // From none the previous position is the last
        position = (position == -1 ? order.size() : position) - 1;
        // Example: with order [0, 1, 2] and current 0, the position becomes -1. Under OFF the
        // method returns false; otherwise current becomes 2. From no current item, position 2
        // picks 2.
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * The cache key of the item: its uri.
     */
    public String getItemPath(int index) {
        AudioItem item = getItem(index);
        // An invalid index gives "" rather than null.
        return item != null ? item.uri : "";
    }

    /**
     * Same playlist: same id and same activity class.
     */
    public boolean matches(Playlist other) {
        // The name, items and other fields play no part in the comparison.
        return other != null && Values.equal(id, other.id) && Values.equal(activityClassName, other.activityClassName);
    }

    public void shuffle() {
        // Ensures the shared Random exists before shuffling.
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        // Replaces the order with a fresh permutation of all indices; currentIndex itself is not
        // changed.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    public static void prepare() {
        // Seeds once from the clock; later calls keep the same Random.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
    }

    /**
     * True when the context's activity has saved its playlist file.
     */
    public static boolean hasStoredPlaylist(Context context) {
        // Looks in the app's private files for the simple class name plus _playlist.json, for
        // example MainActivity_playlist.json for an activity named MainActivity.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Builds a playlist from track arrays (the app's resources).
     */
    public static class PlaylistExpander {
        public enum TrackSource { RESOURCES }
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public String playlistId, name, activityClassName, description, category, author, tags;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public TrackSource trackSource = TrackSource.RESOURCES;
        /**
         * volatile, so a cancel() called from another thread is seen by build() between items.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        // Each track: file, title, description, type
        private final List<String[]> tracks = new ArrayList<>();

        public PlaylistExpander(Context context) {
            // Stores the fully qualified class name; playlistId and name stay null until they are
            // set.
            activityClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            playlistId = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces earlier tracks rather than appending to them.
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Titles, descriptions and types may be shorter than files: missing entries are "".
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the count: with three files and two titles, the third track's title is
            // "". Every array must be non-null.
            for (int index = 0; index < files.length; index++) {
                tracks.add(new String[] {files[index], entry(titles, index), entry(descriptions, index), entry(types, index)});
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * A new playlist of the tracks, or null when cancelled.
         */
        public Playlist build() {
            // Cancellation is checked before starting, after each item and at the end; any cancel
            // returns null and leaves the state CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.tags = tags;
            playlist.activityClassName = activityClassName;
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (String[] track : tracks) {
                if (isCancelled()) {
                    return null;
                }
                // The track columns map to the title, the uri (the file), the description, and
                // then the kind parsed from the type.
                playlist.items.add(new AudioItem(track[1], track[0], track[2], AudioItem.Kind.from(track[3])));
            }
            playlist.updateTime = System.currentTimeMillis();
            if (isCancelled()) {
                return null;
            }
            // DONE is set only when no cancel was seen.
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            // Takes effect at build()'s next check; a build that has already returned is
            // unaffected.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON text (UTF-8) with the time it was written.
     */
    public static class PlaylistFile {
        public enum FileState { READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so another thread can mark the file CANCELLED while load runs; load then
         * leaves CANCELLED in place instead of setting DONE.
         */
        public volatile FileState state;
        /**
         * load sets it from the file, and write sets it to the current time.
         */
        public long timestamp;
        /**
         * Null until load succeeds or the second constructor supplies it; toJson requires it.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the private file. FileNotFoundException when it is absent, IOException when it is not
         * a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            state = FileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException here, before any parsing;
            // try-with-resources closes the stream.
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            }
            try {
                // The whole file is buffered and decoded as UTF-8 before parsing.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            if (state != FileState.CANCELLED) {
                state = FileState.DONE;
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public void write(DataOutputStream dos) throws IOException {
            // The write time is taken before serializing, so the stored timestamp matches this
            // write.
            timestamp = System.currentTimeMillis();
            try {
                // The caller owns dos; this method neither flushes nor closes it.
                dos.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // A null string leaves its key out
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("author", playlist.author);
            json.put("tags", playlist.tags);
            json.put("folder", playlist.folder);
            json.put("activityClassName", playlist.activityClassName);
            // Enums are stored by name and read back by fromJson with valueOf, so renaming a
            // constant makes older files fail to load.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("expansionMode", playlist.expansionMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("updateTime", playlist.updateTime);
            // currentIndex and shuffleOrder are kept, so the playback position and the shuffle
            // survive a reload.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.title);
                itemJson.put("uri", item.uri);
                itemJson.put("description", item.description);
                itemJson.put("album", item.album);
                itemJson.put("artist", item.artist);
                itemJson.put("year", item.year);
                itemJson.put("kind", item.kind.name());
                items.put(itemJson);
            }
            json.put("items", items);
            json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // The null fallback restores a missing key as null, matching toJson leaving null
            // strings out.
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.author = json.optString("author", null);
            playlist.tags = json.optString("tags", null);
            playlist.folder = json.optString("folder", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            // These keys are required: a missing key throws JSONException, and an unknown name
            // throws IllegalArgumentException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.updateTime = json.getLong("updateTime");
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray items = json.getJSONArray("items");
            for (int index = 0; index < items.length(); index++) {
                JSONObject itemJson = items.getJSONObject(index);
                // AudioItem takes the title, uri, description and kind; kind is required, while
                // album, artist and year are optional.
                AudioItem item = new AudioItem(itemJson.optString("title", null), itemJson.optString("uri", null),
                        itemJson.optString("description", null), AudioItem.Kind.valueOf(itemJson.getString("kind")));
                item.album = itemJson.optString("album", null);
                item.artist = itemJson.optString("artist", null);
                item.year = itemJson.optString("year", null);
                playlist.items.add(item);
            }
            // The order is restored as stored; getOrder regenerates it if its length disagrees
            // with items.
            JSONArray shuffleOrder = json.getJSONArray("shuffleOrder");
            for (int index = 0; index < shuffleOrder.length(); index++) {
                playlist.shuffleOrder.add(shuffleOrder.getInt(index));
            }
            return playlist;
        }
    }
}

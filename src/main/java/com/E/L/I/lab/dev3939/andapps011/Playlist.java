package com.E.L.I.lab.dev3939.andapps011;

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
 * An ordered list of tracks with a current track, a play order (sequential or shuffled) and a
 * repeat mode. Asset tracks lie under assets/&lt;folder&gt;/.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * MANUAL is a step the user asked for; TRACK_END is the player moving on when a track ends.
     */
    public enum TriggerType {
        MANUAL,
        TRACK_END
    }

    private static Random random;

    public String id;
    public String name;
    public String path;
    public String folder;
    public String owner;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * A playlist from the one a Persister has loaded; its timestamp is the time it was saved.
     */
    public Playlist(Persister persister, Context context) {
        Playlist loaded = persister.playlist;
        id = loaded.id;
        name = loaded.name;
        path = loaded.path;
        folder = loaded.folder;
        owner = loaded.owner;
        title = loaded.title;
        description = loaded.description;
        author = loaded.author;
        artwork = loaded.artwork;
        items = new ArrayList<>(loaded.items);
        shuffleOrder = new ArrayList<>(loaded.shuffleOrder);
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        currentIndex = loaded.currentIndex;
        timestamp = persister.timestamp;
    }

    /**
     * Creates the random source the shuffle uses, once.
     */
    static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the playlist is loaded from its saved file, else expanded from the track arrays
     * (true), or built from the arrays at once (false).
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem get(int index) {
        return (isValidIndex(index) ? items.get(index) : null);
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return (item != null ? item.uri : null);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Same playlist means same id; the tracks may differ (a playlist and its expansion).
     */
    public boolean isSame(Playlist other) {
        return other != null && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * A new random play order holding every track once, with the current track (if any) first so
     * that the tracks after it follow.
     */
    public void shuffle() {
        checkInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0, n = items.size(); i < n; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * The play order's list of track indexes, or null when tracks play in list order. A shuffle
     * order that does not fit the tracks (they changed) is made anew.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Moves to the track after the current one in play order and returns its index. With no
     * current track it moves to the first. At a track's end under ONE_TRACK the current index is
     * returned unchanged. After the last track OFF returns -1 and leaves the index as it is; the
     * repeat modes wrap to the first.
     */
    public int next(TriggerType triggerType) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        if (triggerType == TriggerType.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int position = 0;
        if (isValidIndex(currentIndex)) {
            position = (order != null ? order.indexOf(currentIndex) : currentIndex) + 1;
        }
        if (position >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = (order != null ? order.get(position) : position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in play order and returns its index. Before the
     * first track the repeat modes wrap to the last, OFF stays on the first. With no current track
     * it moves to the first.
     */
    public int previous() {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = 0;
        if (isValidIndex(currentIndex)) {
            position = (order != null ? order.indexOf(currentIndex) : currentIndex) - 1;
        }
        if (position < 0) {
            position = (repeatMode == RepeatMode.OFF ? 0 : n - 1);
        }
        currentIndex = (order != null ? order.get(position) : position);
        return currentIndex;
    }

    /**
     * Writes a playlist to a private file as JSON together with the time it was saved, and reads
     * it back. The state field may be set to CANCELLED from another thread while a load runs; the
     * load then stops and leaves it so.
     */
    public static class Persister {

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /** When the playlist was saved (milliseconds since the epoch). */
        public long timestamp;

        private Playlist playlist;

        public Persister() {
        }

        public Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void save(DataOutputStream stream) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("path", playlist.path);
                json.put("folder", playlist.folder);
                json.put("owner", playlist.owner);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("description", item.description);
                    itemJson.put("type", item.type.name());
                    items.put(itemJson);
                }
                json.put("items", items);
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the private file. A missing file throws FileNotFoundException, one that cannot be
         * read or is not a saved playlist throws IOException; both leave the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                loaded.id = string(json, "id");
                loaded.name = string(json, "name");
                loaded.path = string(json, "path");
                loaded.folder = string(json, "folder");
                loaded.owner = string(json, "owner");
                loaded.title = string(json, "title");
                loaded.description = string(json, "description");
                loaded.author = string(json, "author");
                loaded.artwork = string(json, "artwork");
                loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray order = json.optJSONArray("shuffleOrder");
                for (int i = 0, n = (order != null ? order.length() : 0); i < n; i++) {
                    loaded.shuffleOrder.add(order.getInt(i));
                }
                JSONArray items = json.optJSONArray("items");
                for (int i = 0, n = (items != null ? items.length() : 0); i < n; i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                            string(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
                    item.artist = string(itemJson, "artist");
                    item.album = string(itemJson, "album");
                    item.year = string(itemJson, "year");
                    loaded.items.add(item);
                }
                timestamp = json.optLong("timestamp", 0L);
                playlist = loaded;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = State.FAILED;
                }
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        private static String string(JSONObject json, String key) {
            return (json.isNull(key) ? null : json.optString(key));
        }
    }

    /**
     * Builds a playlist from track arrays. Built from a Context, the id is the path; built from an
     * id and name (an expansion of an existing playlist), the id is kept. The folder is the path,
     * or the id when there is no path. cancel() may be called from another thread while tracks
     * are added; adding then stops and build() returns null.
     */
    public static class Builder {

        public enum Source {
            RESOURCES
        }

        public enum State {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public String path;
        public Source source;
        public PlaylistType type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public volatile State state = State.PENDING;

        private String id;
        private String name;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds one track per file; titles, descriptions and types are matched by position and may
         * be shorter. A type "stream" makes a live stream.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (state == State.PENDING) {
                    state = State.RUNNING;
                }
            }
            for (int i = 0, n = (files != null ? files.length : 0); i < n && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], element(titles, i), element(descriptions, i),
                        AudioItem.Type.parse(element(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = (id != null ? id : path);
            playlist.name = name;
            playlist.path = path;
            playlist.folder = (path != null ? path : id);
            playlist.owner = ownerClassName;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            playlist.timestamp = System.currentTimeMillis();
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = State.FINISHED;
            }
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private static String element(String[] array, int index) {
            return (array != null && index < array.length ? array[index] : null);
        }
    }
}

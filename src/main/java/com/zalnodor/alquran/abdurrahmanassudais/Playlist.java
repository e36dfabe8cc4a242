package com.zalnodor.alquran.abdurrahmanassudais;

import android.app.Activity;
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
import java.util.List;
import java.util.Random;

/**
 * A screen's playlist: its tracks, the current one, and how it moves on. Its identity, which
 * isSameAs compares, is its id, the class name of the screen it was built for; an expanded or a
 * loaded copy keeps it.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is the user's skip; AUTOMATIC the advance at a track's end, which ONE_TRACK holds on
     * the same track.
     */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    public enum ExpansionMode {
        AUTOMATIC
    }

    private static Random random;

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public String folder;
    public String name;
    public String ownerClassName;
    public String source;
    public long timestamp;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    private Playlist(Playlist p) {
        id = p.id;
        title = p.title;
        description = p.description;
        author = p.author;
        category = p.category;
        language = p.language;
        folder = p.folder;
        name = p.name;
        ownerClassName = p.ownerClassName;
        source = p.source;
        timestamp = p.timestamp;
        items = (p.items != null) ? new ArrayList<>(p.items) : null;
        shuffleOrder = (p.shuffleOrder != null) ? new ArrayList<>(p.shuffleOrder) : null;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        expansionMode = p.expansionMode;
        playerState = p.playerState;
        currentIndex = p.currentIndex;
    }

    /**
     * The playlist that the storage has loaded; the context is the loader's and adds nothing.
     */
    public Playlist(PlaylistStorage storage, Context context) throws IOException {
        try {
            JSONObject json = storage.json;
            id = string(json, "id");
            title = string(json, "title");
            description = string(json, "description");
            author = string(json, "author");
            category = string(json, "category");
            language = string(json, "language");
            folder = string(json, "folder");
            name = string(json, "name");
            ownerClassName = string(json, "ownerClassName");
            source = string(json, "source");
            timestamp = json.getLong("timestamp");
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            JSONArray tracks = json.getJSONArray("items");
            items = new ArrayList<>(tracks.length());
            for (int i = 0; i < tracks.length(); ++i) {
                JSONObject t = tracks.getJSONObject(i);
                items.add(new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
                        string(t, "album"), string(t, "artist"), string(t, "year"),
                        AudioItem.Type.valueOf(t.getString("type"))));
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); ++i) shuffleOrder.add(order.getInt(i));
            }
            setCurrentIndex(json.getInt("currentIndex"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private static String string(JSONObject json, String key) {
        return json.has(key) ? json.optString(key) : null;
    }

    /**
     * True when the screen's playlist is built by the playlist manager rather than in place.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio169793_playlist_expandable);
    }

    /**
     * Sets up the random source that shuffling draws from.
     */
    public static synchronized void checkInitialized() {
        if (random == null) random = new Random();
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return (currentIndex != -1) && (currentIndex == index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * A new random playing order of all the tracks.
     */
    public void shuffle() {
        checkInitialized();
        List<Integer> order = new ArrayList<>(size());
        for (int i = 0, n = size(); i < n; ++i) order.add(i);
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * The track at a place in the playing order: the shuffle order in SHUFFLE mode, else the
     * list's own.
     */
    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? playingOrder().get(position) : position;
    }

    private int positionOf(int index) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? playingOrder().indexOf(index) : index;
    }

    private List<Integer> playingOrder() {
        if (shuffleOrder == null || shuffleOrder.size() != size()) shuffle();
        return shuffleOrder;
    }

    /**
     * Moves to the next track in playing order and returns its index. Past the last track only
     * ALL_TRACKS wraps; otherwise there is none, -1, and the current track stays.
     */
    public int next(AdvanceType type) {
        if (size() == 0) return -1;
        if (currentIndex == -1) return currentIndex = indexAt(0);
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) return currentIndex;
        int position = positionOf(currentIndex) + 1;
        if (position == size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = 0;
        }
        return currentIndex = indexAt(position);
    }

    /**
     * Moves to the previous track in playing order, by the same rules as next.
     */
    public int previous() {
        if (size() == 0) return -1;
        if (currentIndex == -1) return currentIndex = indexAt(0);
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = size() - 1;
        }
        return currentIndex = indexAt(position);
    }

    public boolean isSameAs(Playlist other) {
        return (other != null) && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * Builds a playlist's tracks from the four string arrays of a screen, one entry each per
     * track.
     */
    public static class PlaylistExpander extends Playlist {
        public enum ExpanderState {
            IDLE, RUNNING, EXPANDING, FINISHED, CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.IDLE;

        /**
         * For the given screen: its class name is the playlist's id and its title the playlist's.
         */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(),
                    (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Arrays of unequal lengths give no tracks; a cancel stops before the next track and
         * leaves the expander unfinished.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.EXPANDING;
            items = null;
            if (files != null && titles != null && descriptions != null && types != null &&
                    files.length == titles.length && files.length == descriptions.length &&
                    files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; ++i) {
                    if (state == ExpanderState.CANCELLED) return this;
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = ExpanderState.FINISHED;
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist as JSON in an app's private file. Its timestamp is the time the playlist was
     * expanded, which the manager measures staleness from.
     */
    public static class PlaylistStorage {
        public enum StorageState {
            IDLE, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile StorageState state = StorageState.IDLE;
        public long timestamp;
        private JSONObject json;

        public PlaylistStorage() {
        }

        /**
         * To write the given playlist.
         */
        public PlaylistStorage(Playlist p) {
            timestamp = p.timestamp;
            try {
                json = new JSONObject().put("id", p.id).put("title", p.title)
                        .put("description", p.description).put("author", p.author)
                        .put("category", p.category).put("language", p.language).put("folder", p.folder)
                        .put("name", p.name).put("ownerClassName", p.ownerClassName).put("source", p.source)
                        .put("timestamp", p.timestamp).put("currentIndex", p.currentIndex)
                        .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                        .put("expansionMode", p.expansionMode.name());
                JSONArray tracks = new JSONArray();
                for (int i = 0, n = p.size(); i < n; ++i) {
                    AudioItem t = p.items.get(i);
                    tracks.put(new JSONObject().put("uri", t.uri).put("title", t.title)
                            .put("description", t.description).put("album", t.album).put("artist", t.artist)
                            .put("year", t.year).put("type", t.type.name()));
                }
                json.put("items", tracks);
                if (p.shuffleOrder != null) json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Reads the app's private file of that name: FileNotFoundException when there is none.
         */
        public void load(Context context, String name) throws IOException {
            state = StorageState.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                if (isCancelled()) return;
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = StorageState.DONE;
            } catch (JSONException e) {
                state = StorageState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StorageState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}

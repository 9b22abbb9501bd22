/*
 * Holds a fixed array of AudioItems and steps through it with a current index. next and previous
 * find the current index's position in playOrder(), which is the shuffled order in SHUFFLE mode
 * and the natural order otherwise. PlaylistExpander collects items from resource arrays, or from
 * remote .m3u files on a worker thread, and build() turns them into a Playlist while recording
 * each id's asset folder in a shared map. PlaylistLoader writes a playlist with its modes, current
 * index and a timestamp to a private JSON file and reads it back.
 */
package com.mivorio.dev850235.app1031699;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracks of one screen. Items are fixed once built or loaded (worker threads read them); the
 * current index, the modes and the play order change on the main thread.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum AdvanceReason { MANUAL, AUTOMATIC }

    enum PlaylistSource { AUTOMATIC }

    private static final String TAG = "Playlist";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Random RANDOM = new Random();
    /** Asset folder of each playlist id, recorded by build(): expanded lists keep their folder. */
    private static final Map<String, String> PATHS = new ConcurrentHashMap<String, String>();

    String id;
    String title;
    String path;
    String folder;
    String[] filenames;
    String section;
    PlaylistSource source;
    String artist;
    String album;
    String genre;
    String artwork;
    String defaultYear;
    /**
     * Written on one thread and read on others; volatile makes each change visible without
     * locking.
     */
    volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    volatile RepeatMode repeatMode = RepeatMode.OFF;
    volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction; the private constructor is called only by build() and fromJson.
     */
    private final AudioItem[] items;
    /**
     * -1 means no current item; next() and previous() then start at the first position of the play
     * order.
     */
    private volatile int currentIndex = -1;
    /** Item indices in shuffled play order; followed only in SHUFFLE mode. */
    private volatile int[] order;

    /**
     * Copies the list into an array, so later changes to the builder's list do not reach the
     * playlist. The order starts as identity, so three items give [0,1,2].
     */
    private Playlist(List<AudioItem> items) {
        this.items = items.toArray(new AudioItem[items.size()]);
        this.order = identity(this.items.length);
    }

    int size() {
        return items.length;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.length;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items[index] : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list clears the current item (-1). */
    void setCurrentIndex(int index) {
        // With three items, 5 and -2 both become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves to the previous item of the play order; wraps at the start only when repeating all. */
    void previous() {
        int n = items.length;
        if (n == 0) {
            return;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        // If the current item is not in the order, such as -1, jump to the first of the play
        // order.
        if (position < 0) {
            currentIndex = playOrder[0];
        } else if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[n - 1];
        }
    }

    /**
     * Moves to the next item of the play order. A track that ends by itself under ONE_TRACK stays
     * current. At the end the list wraps when repeating all, else nothing moves and false is
     * returned.
     */
    boolean next(AdvanceReason reason) {
        int n = items.length;
        if (n == 0) {
            return false;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        // With no current item, start at the first of the play order, even under ONE_TRACK.
        if (position < 0) {
            currentIndex = playOrder[0];
            return true;
        }
        // Only an automatic advance repeats the track; a manual next still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With order [2,0,1] and current 0 at position 1, the next current is 1.
        if (position < n - 1) {
            currentIndex = playOrder[position + 1];
            return true;
        }
        // Wrap: from the last position of [2,0,1], which is item 1, back to item 2.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
            return true;
        }
        return false;
    }

    /** New random play order starting with the current item; item indices do not change. */
    void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.length; i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled, RANDOM);
        int current = currentIndex;
        // The current item moves to the front so the new order begins where playback is: current 2
        // with a shuffle of [1,2,0] gives [2,1,0].
        if (isValidIndex(current)) {
            // Integer.valueOf selects remove(Object), which removes the element equal to the index
            // rather than the element at that position.
            shuffled.remove(Integer.valueOf(current));
            shuffled.add(0, current);
        }
        int[] newOrder = new int[shuffled.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = shuffled.get(i);
        }
        // Replaced as a whole new array, so readers of the volatile field get either the old order
        // or the complete new one.
        order = newOrder;
    }

    /** Same owner and the same uris at every index (instance and play order do not matter). */
    boolean isSameList(Playlist o) {
        // Compares the id, then the size, then the uris position by position; titles, types and
        // modes are not compared.
        if (o == null || !equal(id, o.id) || o.items.length != items.length) {
            return false;
        }
        for (int i = 0; i < items.length; i++) {
            if (!equal(items[i].uri, o.items[i].uri)) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist o) {
        // Compares effective orders, so two SEQUENTIAL lists of equal length match even if their
        // stored shuffle arrays differ.
        return isSameList(o) && Arrays.equals(playOrder(), o.playOrder());
    }

    /** Identity: the very same playlist object. */
    boolean matches(Object o) {
        return this == o;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.length; i++) {
            // Reference comparison: an equal-looking item from another list is not found.
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.length; i++) {
                // When a uri appears twice the first index wins; a null uri gives -1.
                if (uri.equals(items[i].uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    static void checkConsistency() {
    }

    /** True when any track type (the first array) is a remote playlist. */
    static boolean isExpandable(Context c, int typesRes, int filesRes) {
        String[] types;
        try {
            // A missing array counts as not expandable instead of throwing.
            types = c.getResources().getStringArray(typesRes);
        } catch (Resources.NotFoundException e) {
            return false;
        }
        for (String type : types) {
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private int[] playOrder() {
        int[] o = order;
        // The stored order is used only in SHUFFLE mode and only when its length matches the
        // items; otherwise a fresh identity order is built on each call.
        if (shuffleMode == ShuffleMode.SHUFFLE && o.length == items.length) {
            return o;
        }
        return identity(items.length);
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static int[] identity(int n) {
        int[] o = new int[n];
        for (int i = 0; i < n; i++) {
            o[i] = i;
        }
        return o;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] values, int i) {
        // Lets parallel arrays be shorter than the files array: a null array or an index past its
        // end gives null.
        return values != null && i < values.length ? values[i] : null;
    }

    /**
     * Builds a playlist from the resource arrays of a screen, expanding remote .m3u entries on a
     * worker thread when asked.
     */
    public static class PlaylistExpander {

        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int TIMEOUT_MILLIS = 15000;

        String id;
        String title;
        String path;
        String artist;
        String album;
        String genre;
        String artwork;
        String defaultYear;
        String section;
        String[] filenames;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * PENDING until expand() starts, RUNNING during it, and DONE once it returns or throws;
         * fromResources leaves it unchanged.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        /**
         * Set when a remote playlist cannot be fetched; it stops the expand loop and makes build()
         * return null.
         */
        private volatile boolean failed;

        PlaylistExpander(Context c) {
        }

        /**
         * Picks up the folder an earlier build() recorded for this id, so a list built again by id
         * keeps its path.
         */
        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
            this.path = id != null ? PATHS.get(id) : null;
        }

        /**
         * getStringArray throws Resources.NotFoundException for a missing id. Titles, descriptions
         * and types may be shorter than files, which leaves those fields of the extra items null.
         */
        PlaylistExpander fromResources(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources r = c.getResources();
            String[] files = r.getStringArray(filesRes);
            String[] titles = r.getStringArray(titlesRes);
            String[] descriptions = r.getStringArray(descriptionsRes);
            String[] types = r.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i))));
            }
            return this;
        }

        /** Worker thread: like fromResources, but each playlist entry becomes the tracks of its .m3u. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = RUNNING;
            try {
                // Stops early on cancel or after the first failed fetch; items already added stay
                // in the list.
                for (int i = 0; files != null && i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(at(types, i));
                    if (type == AudioItem.Type.PLAYLIST) {
                        try {
                            items.addAll(fetchEntries(files[i], at(descriptions, i)));
                        } catch (IOException e) {
                            Log.w(TAG, "Unable to expand playlist entry " + files[i] + ": " + e);
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                // In finally so the state reaches DONE even if a RuntimeException escapes.
                state = DONE;
            }
            return this;
        }

        /** The playlist (a template without items when nothing was added); null when an entry could not be fetched. */
        Playlist build() {
            if (failed) {
                return null;
            }
            // Builder fields are copied as they are, and path is also used as folder.
            Playlist p = new Playlist(items);
            p.id = id;
            p.title = title;
            p.path = path;
            p.folder = path;
            p.filenames = filenames;
            p.section = section;
            p.source = source;
            p.artist = artist;
            p.album = album;
            p.genre = genre;
            p.artwork = artwork;
            p.defaultYear = defaultYear;
            // A null mode keeps the Playlist defaults, SEQUENTIAL and OFF.
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // Shuffled after the items exist; currentIndex is still -1 here, so the order
                    // may start with any item.
                    p.shuffle();
                }
            }
            // Recorded only after a successful build with both id and path, so a later
            // PlaylistExpander(id, title) finds the folder.
            if (id != null && path != null) {
                PATHS.put(id, path);
            }
            return p;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == PENDING;
        }

        boolean isRunning() {
            return state == RUNNING;
        }

        private List<AudioItem> fetchEntries(String playlistUrl, String description) throws IOException {
            URL base = new URL(playlistUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            List<AudioItem> entries = new ArrayList<AudioItem>();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                // Any non-2xx status, such as 404, becomes an IOException, which expand() turns
                // into a failed build.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + playlistUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
                try {
                    String infTitle = null;
                    boolean live = false;
                    String line;
                    // Checking cancelled on every line lets a cancel stop a long download between
                    // lines.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.length() == 0) {
                            continue;
                        }
                        if (line.startsWith("#")) {
                            // Matches the 8-character tag ignoring case. For #EXTINF:-1,Radio One
                            // the duration is -1, meaning live, and the title is Radio One;
                            // #EXTINF:215 alone gives no title.
                            if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                                String info = line.substring(8);
                                int comma = info.indexOf(',');
                                String seconds = (comma >= 0 ? info.substring(0, comma) : info).trim();
                                infTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                                // Only the first whitespace-separated token counts, so -1 followed
                                // by extra attributes still reads as live.
                                live = seconds.split("\\s+")[0].equals("-1");
                            }
                            continue;
                        }
                        // Relative lines resolve against the playlist URL: a base ending in
                        // /a/list.m3u and the line b.mp3 give a URL ending in /a/b.mp3. A
                        // malformed line throws MalformedURLException, an IOException that fails
                        // the build.
                        String url = new URL(base, line).toString();
                        String entryTitle = infTitle != null && infTitle.length() > 0 ? infTitle : lastSegment(url);
                        entries.add(new AudioItem(url, entryTitle, description,
                                live ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
                        // The #EXTINF data applies only to the next entry and is then reset.
                        infTitle = null;
                        live = false;
                    }
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
            return entries;
        }

        /** The file name at the end of a URL's path (or of an asset path), without query or fragment. */
        static String lastSegment(String url) {
            String path = url;
            try {
                // Text that is not a URL, such as an asset path, stays whole;
                // MalformedURLException is an IOException.
                path = new URL(url).getPath();
            } catch (IOException e) {
                // keep the whole text
            }
            // Trailing slashes are dropped first, so /music/live/ yields live.
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String segment = path.substring(path.lastIndexOf('/') + 1);
            // An empty segment, as for the path /, falls back to the full URL.
            return segment.length() > 0 ? segment : url;
        }
    }

    /** Saves a playlist to, or loads one from, a JSON file among the app's private files. */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so another thread polling isRunning or hasFailed sees each change.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch: set by save() on success, and read from the file by
         * load().
         */
        long timestamp;

        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist p) {
            playlist = p;
        }

        void load(Context c, String filename) throws IOException {
            // A cancelled loader does nothing and stays cancelled.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            try {
                InputStream in = c.openFileInput(filename);
                try {
                    text = readAll(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // The state is set before the exception is rethrown, so callers can check
                // hasFailed().
                finish(LoadState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json);
                // timestamp and playlist are assigned only after the whole file parses, so a bad
                // file leaves the previous values.
                timestamp = savedAt;
                playlist = loaded;
            } catch (JSONException | RuntimeException e) {
                finish(LoadState.FAILED);
                // JSON errors and runtime ones, such as an unknown enum name in valueOf, are all
                // reported as IOException, so callers handle one exception type.
                throw new IOException("Malformed playlist file " + filename, e);
            }
            finish(LoadState.DONE);
        }

        Playlist createPlaylist(Context c) {
            return playlist;
        }

        void save(Context c, String filename) throws IOException {
            Playlist p = playlist;
            // Having nothing to save counts as a failure, not as a no-op.
            if (p == null) {
                finish(LoadState.FAILED);
                throw new IOException("No playlist to save");
            }
            state = LoadState.RUNNING;
            // The same instant goes into the file and, after a successful write, into timestamp.
            long now = System.currentTimeMillis();
            try {
                byte[] bytes = toJson(p, now).toString().getBytes(UTF_8);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Unable to write playlist " + filename, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            timestamp = now;
            finish(LoadState.DONE);
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** The end state does not replace a cancel already recorded. */
        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED) {
                state = end;
            }
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // Decoded only after all bytes are read, so a multibyte character split across
            // 8192-byte chunks stays intact.
            return new String(buffer.toByteArray(), UTF_8);
        }

        private static JSONObject toJson(Playlist p, long savedAt) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", savedAt);
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // file and text() reads them back as null.
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("path", p.path);
            json.put("folder", p.folder);
            if (p.filenames != null) {
                json.put("filenames", new JSONArray(Arrays.asList(p.filenames)));
            }
            json.put("section", p.section);
            json.put("source", p.source != null ? p.source.name() : null);
            json.put("artist", p.artist);
            json.put("album", p.album);
            json.put("genre", p.genre);
            json.put("artwork", p.artwork);
            json.put("defaultYear", p.defaultYear);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // Stored so a reload resumes at the same item; the shuffled order is not written.
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("genre", item.genre);
                o.put("year", item.year);
                o.put("copyright", item.copyright);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                        AudioItem.Type.parse(text(o, "type")));
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.genre = text(o, "genre");
                item.year = text(o, "year");
                item.copyright = text(o, "copyright");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = text(json, "id");
            p.title = text(json, "title");
            p.path = text(json, "path");
            p.folder = text(json, "folder");
            JSONArray names = json.optJSONArray("filenames");
            if (names != null) {
                p.filenames = new String[names.length()];
                for (int i = 0; i < names.length(); i++) {
                    // JSON null entries stay null instead of becoming the text "null".
                    p.filenames[i] = names.isNull(i) ? null : names.getString(i);
                }
            }
            p.section = text(json, "section");
            String source = text(json, "source");
            // valueOf throws IllegalArgumentException on an unknown name, and load() turns it into
            // an IOException.
            p.source = source != null ? PlaylistSource.valueOf(source) : null;
            p.artist = text(json, "artist");
            p.album = text(json, "album");
            p.genre = text(json, "genre");
            p.artwork = text(json, "artwork");
            p.defaultYear = text(json, "defaultYear");
            String shuffle = text(json, "shuffleMode");
            if (shuffle != null) {
                p.shuffleMode = ShuffleMode.valueOf(shuffle);
            }
            String repeat = text(json, "repeatMode");
            if (repeat != null) {
                p.repeatMode = RepeatMode.valueOf(repeat);
            }
            // Goes through setCurrentIndex, so an index beyond the loaded items becomes -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        private static String text(JSONObject o, String key) throws JSONException {
            // A missing key and a JSON null both give null; any other value is converted to text
            // by getString.
            return o.has(key) && !o.isNull(key) ? o.getString(key) : null;
        }
    }
}

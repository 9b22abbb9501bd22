/*
 * Keeps per-key cache state (status, availability, file path, progress) behind the map's own lock
 * and stores it as a header int, an entry count and one record per entry. setStatus, setAvailable
 * and setFilePath create missing entries, setProgress does not, and each notifies statusListener
 * only when the value differs. Readers return defaults for null or unknown keys. read builds a map
 * with no listeners, and mergeFrom adds entries without notifying.
 */
package com.mivorio.dev850235.app1031699;

import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries by key (the remote URL). Used by AudioCacheService on the main thread, by the
 * screens' cache-sync tasks and by the loader, saver and updater threads, so every method is
 * synchronized. The map never deletes files itself.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onAudioFileDeleted(String key, String path, boolean success);
    }

    /** Placeholder, never registered. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first by write and checked first by read; any other leading int rejects the stream.
     */
    private static final int MAGIC = 0x41434D31;

    DeleteListener deleteListener;
    /** Called when an entry's status, availability, path or progress actually changes. */
    AudioCacheStatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener l) {
        deleteListener = l;
    }

    synchronized boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** The live item, or a new blank item when the key has no entry. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = entry(key);
        // An equal value is ignored, so repeating the same status sends no notice.
        if (item != null && item.status != status) {
            item.status = status;
            changed(key, item);
        }
    }

    synchronized void setAvailable(String key, boolean available) {
        CacheItem item = entry(key);
        if (item != null && item.available != available) {
            item.available = available;
            changed(key, item);
        }
    }

    synchronized void setProgress(String key, int ms) {
        // Progress for a key with no entry is dropped, not stored.
        CacheItem item = key == null ? null : items.get(key);
        if (item != null && item.progress != ms) {
            item.progress = ms;
            changed(key, item);
        }
    }

    synchronized boolean hasFile(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // A path alone is not enough: the entry must also be available, and an empty name counts
        // as no file.
        return item != null && item.available && item.fileName != null && item.fileName.length() > 0;
    }

    synchronized String getFilePath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    synchronized String getDirectory() {
        return CachePolicy.getCacheDirectory().getAbsolutePath();
    }

    /**
     * Directory + "/" + hex MD5 of the key + "." + the key's extension (".audio" when it has none),
     * so the path always names a file.
     */
    synchronized String buildFilePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension == null || extension.length() == 0) {
            extension = "audio";
        }
        return getDirectory() + "/" + md5Hex(key) + "." + extension;
    }

    /** Stores the path as given. */
    synchronized void setFilePath(String key, String path) {
        CacheItem item = entry(key);
        // A null path is stored as the empty string, which getFilePath and hasFile treat as no
        // file.
        String fileName = path != null ? path : "";
        if (item != null && !fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(key, item);
        }
    }

    /**
     * Copies the keys missing here. For a key in both maps the other map's item wins, unless only
     * this one is available.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copying under the other map's lock means this map never shares CacheItem objects with
        // it, so later changes there do not show here.
        Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), copy(e.getValue()));
            }
        }
        for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            // Key absent here: the copy is taken. Available here and not in the copy: this one
            // stays. Otherwise, including both available, the copy replaces it.
            if (mine == null || !(mine.available && !e.getValue().available)) {
                items.put(e.getKey(), e.getValue());
            }
        }
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != MAGIC) {
            throw new IOException("Not an audio cache file");
        }
        int count = data.readInt();
        // A negative count is rejected here; a count larger than the data ends in an EOFException
        // from the reads below.
        if (count < 0) {
            throw new IOException("Bad audio cache entry count " + count);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            String status = data.readUTF();
            try {
                // A status name the enum lacks becomes NONE instead of failing the whole file.
                item.status = CacheItem.CacheItemStatus.valueOf(status);
            }
            catch (IllegalArgumentException unknown) {
                item.status = CacheItem.CacheItemStatus.NONE;
            }
            item.available = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Snapshotted first so the count written matches the records that follow.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
        data.writeInt(MAGIC);
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries) {
            CacheItem item = e.getValue();
            data.writeUTF(e.getKey());
            data.writeUTF(item.status.name());
            data.writeBoolean(item.available);
            // A null name is written as empty, so it reads back as the empty string, not null.
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeInt(item.progress);
        }
        // Flushed but not closed; the caller closes the stream.
        data.flush();
    }

    /** The entry for key, created when missing; null for a null key. */
    private CacheItem entry(String key) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // Read once so the check and the call use the same listener; it runs under this map's lock
        // on the changing thread and gets only the key and status.
        AudioCacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.status);
        }
    }

    private static CacheItem copy(CacheItem source) {
        CacheItem item = new CacheItem();
        item.status = source.status;
        item.available = source.available;
        item.fileName = source.fileName;
        item.progress = source.progress;
        return item;
    }

    private static String md5Hex(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // High nibble first: byte 0xA3 is -93, -93 >> 4 is -6, and -6 & 0xF is 10, giving
                // 'a'; the low nibble gives '3'. The mask drops the sign bits of negative bytes.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so buildFilePath callers handle no checked exception.
            throw new IllegalStateException(e);
        }
    }
}

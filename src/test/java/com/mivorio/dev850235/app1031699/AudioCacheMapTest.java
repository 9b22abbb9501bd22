/*
 * Unit tests for AudioCacheMap under Robolectric cover three things: how two maps merge, how a map
 * survives a write and read of its binary form, and the names that buildFilePath gives to cache
 * files. A helper builds a map with one entry, and each test adds keys through the setters before
 * checking the merged, reread or built result.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mivorio.dev850235.app1031699.CacheItem.CacheItemStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * The constructor gets null. The map holds key with file path "/c/" + key and the given
     * availability and status, so with key "k" the path is "/c/k". Callers add further keys with
     * the setters.
     */
    private static AudioCacheMap map(String key, boolean available, CacheItemStatus status) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(key, "/c/" + key);
        map.setAvailable(key, available);
        map.setStatus(key, status);
        return map;
    }

    @Test
    public void mergePrefersTheOtherMapUnlessOnlyThisOneHasTheFile() {
        AudioCacheMap here = map("a", true, CacheItemStatus.DOWNLOADED);
        here.setStatus("b", CacheItemStatus.ERROR);
        AudioCacheMap other = map("a", false, CacheItemStatus.QUEUED);
        other.setAvailable("b", true);
        other.setStatus("c", CacheItemStatus.READY);

        // Only this map has the file for "a", so its DOWNLOADED status and file win over the
        // other's QUEUED. "b" takes the other's available flag, and "c", absent here, is copied in
        // with READY.
        here.mergeFrom(other);
        assertEquals(CacheItemStatus.DOWNLOADED, here.getStatus("a"));
        assertTrue(here.hasFile("a"));
        assertTrue(here.getItem("b").available);
        assertEquals(CacheItemStatus.READY, here.getStatus("c"));
    }

    @Test
    public void writeAndReadKeepEntriesAndUnknownStatusReadsAsNone() throws IOException {
        AudioCacheMap original = map("k", true, CacheItemStatus.DOWNLOADED);
        // A progress of 1500 checks that the int field survives the round trip along with status,
        // availability and file name.
        original.setProgress("k", 1500);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        original.write(bytes);
        AudioCacheMap copy = AudioCacheMap.read(new ByteArrayInputStream(bytes.toByteArray()));
        CacheItem item = copy.getItem("k");
        assertEquals(CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.available);
        assertEquals("/c/k", item.fileName);
        assertEquals(1500, item.progress);

        // The stream is written by hand in the layout read expects: header int, entry count 1,
        // then key, status name, available flag, file name and progress. "RETIRED" is no
        // CacheItemStatus constant, and read must map it to NONE instead of failing.
        bytes.reset();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x41434D31);
        out.writeInt(1);
        out.writeUTF("k");
        out.writeUTF("RETIRED");
        out.writeBoolean(false);
        out.writeUTF("");
        out.writeInt(0);
        assertEquals(CacheItemStatus.NONE, AudioCacheMap.read(new ByteArrayInputStream(bytes.toByteArray())).getStatus("k"));
        try {
            // These first four bytes differ from the header int, so read must throw IOException.
            // Reaching fail means the data was accepted.
            AudioCacheMap.read(new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 0, 0, 0, 0}));
            fail("a file without the magic number was read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void filePathIsAFileInTheCacheDirectory() {
        AudioCacheMap map = new AudioCacheMap(null);
        // A URL ending in ".wav" keeps that extension, while "live" has none and gets ".audio". In
        // both cases the rest of the name is 32 lowercase hex digits, and the file sits in
        // CachePolicy's cache directory.
        File tone = new File(map.buildFilePath("http://h/a/tone.wav"));
        File stream = new File(map.buildFilePath("http://h/live"));
        assertEquals(CachePolicy.getCacheDirectory().getAbsoluteFile(), tone.getParentFile());
        assertTrue(tone.getName().matches("[0-9a-f]{32}\\.wav"));
        assertTrue(stream.getName().matches("[0-9a-f]{32}\\.audio"));
    }
}

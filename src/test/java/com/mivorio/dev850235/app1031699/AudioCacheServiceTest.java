/*
 * Robolectric tests drive AudioCacheService and FileDownloader through start intents against a
 * local MediaServer. They check item statuses, files on disk, local broadcasts, the autoplay
 * PendingIntent and when the service leaves the foreground. setUp resets shared state, binds the
 * service through ServiceRunner, switches it to audio_cache.dat and registers a receiver. That
 * receiver appends the last word of each cache broadcast to events and copies the byte counts of
 * progress broadcasts into lastProgress. Tests start work with intents, then wait for a status or
 * an event with runner.waitFor or with waitOnMainLooper. The second one only polls the main
 * looper, so the test can act while a download is still running.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev850235.app1031699.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that every action and extra name below is built on.
     */
    private static final String P = "com.mivorio.dev850235.app1031699.";
    private static final String CACHE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Index 0 holds the progress bytes and index 1 the total bytes of the latest progress
     * broadcast. Each broadcast overwrites both.
     */
    private final long[] lastProgress = new long[2];
    private MediaServer server;
    private ServiceRunner runner;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both singletons outlive a test: a fresh LocalBroadcastManager and cache registry each time.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static instance set to null, getInstance builds a new manager, so receivers
        // registered by earlier tests no longer get events.
        instance.set(null, null);
        // putCache with null clears each cache name these tests use, so no test starts with a map
        // left in memory by another.
        for (String name : new String[] {CACHE, "Audio593160_cache.dat", "Audio593164_cache.dat"}) {
            AudioCacheService.putCache(name, null);
        }
        server = new MediaServer(0);
        runner = new ServiceRunner();
        cache = runner.bind(AudioCacheService.class);
        // switchFile queues a load of the named cache, and runUntilIdle lets it finish before any
        // test sends work.
        cache.switchFile(CACHE);
        runner.runUntilIdle();

        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // events keeps only the text after the last dot, so the DOWNLOADED action is stored as
        // "DOWNLOADED".
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent matches a filter only if the filter lists every category the intent carries.
        // Adding CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress broadcasts only update lastProgress and never reach events, so the
                // event lists the tests compare stay free of them.
                if (intent.getAction().startsWith(P + "FileDownloader.")) {
                    lastProgress[0] = intent.getLongExtra(P + "extra.PROGRESS_BYTES", 0);
                    lastProgress[1] = intent.getLongExtra(P + "extra.TOTAL_BYTES", 0);
                } else {
                    events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A DOWNLOAD start intent aimed at AudioCacheService, with key as the source URI.
     */
    private Intent download(String key) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", key);
    }

    private Intent withAutoplay(Intent download) {
        // The PendingIntent broadcasts "test.AUTOPLAY". autoplayFired finds it by scanning every
        // broadcast the application shadow recorded.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        return download.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
    }

    private boolean autoplayFired() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("test.AUTOPLAY".equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both the final path and its ".part" twin must be absent, so neither a finished nor a partial
     * download was left on disk.
     */
    private static void assertNoFile(String path) {
        assertFalse(path, new File(path).exists());
        assertFalse(path, new File(path + ".part").exists());
    }

    @Test
    public void downloadStoresTheFileReportsAndAutoplays() throws Exception {
        String key = server.url("tone.wav");
        app.startService(withAutoplay(download(key)));
        runner.waitFor(() -> cache.getItem(key).status == CacheItemStatus.DOWNLOADED);

        // The cached file must match the bytes of stubs/media/tone.wav exactly.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/tone.wav")),
                Files.readAllBytes(Paths.get(cache.getFilePath(key))));
        assertTrue(cache.hasFile(key));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), events);
        // Progress equals total, so the last progress broadcast covered the whole transfer.
        assertEquals(8044, lastProgress[0]);
        assertEquals(8044, lastProgress[1]);
        assertTrue(autoplayFired());
        // With no download left, the service must have stopped being a foreground service.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerAndHttpErrorEndInErrorWithoutFile() {
        // The answer has status 200, but its content type is HTML written in mixed case. The
        // download still must end in ERROR.
        server.answer("page.wav", 200, "Text/HTML; charset=utf-8", "<html>busy</html>".getBytes());
        String page = server.url("page.wav");
        // missing.wav has no answer set up on the server, so this request ends in an HTTP error.
        String missing = server.url("missing.wav");
        app.startService(download(page));
        app.startService(download(missing));
        runner.waitFor(() -> cache.getItem(page).status == CacheItemStatus.ERROR
                && cache.getItem(missing).status == CacheItemStatus.ERROR);

        assertNoFile(cache.getFilePath(page));
        assertNoFile(cache.getFilePath(missing));
        assertFalse(cache.hasFile(page));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancellingTheRunningDownloadKeepsTheQueuedOnes() throws Exception {
        for (String name : new String[] {"slow.wav", "later.wav"}) {
            // Each of these answers is 200 KiB and delayed by the server, so slow is still
            // transferring when it gets cancelled.
            server.answer(name, 200, "audio/wav", new byte[200 * 1024]);
            server.delay(name, 20);
        }
        String slow = server.url("slow.wav");
        String tone = server.url("tone.wav");
        String later = server.url("later.wav");
        app.startService(download(slow));
        app.startService(download(tone));
        app.startService(download(later));
        // Start intents are delivered without running to idle, so the test can step in while slow
        // is mid-transfer.
        runner.deliverStarted();
        waitOnMainLooper(() -> cache.getItem(slow).status == CacheItemStatus.DOWNLOADING);

        // Cancelling only the running download must leave the downloader alive, because tone and
        // later are still queued behind it.
        cache.cancelDownload(slow);
        runner.deliverStarted();
        assertFalse(shadowOf(runner.get(FileDownloader.class)).isStoppedBySelf());
        waitOnMainLooper(() -> cache.getItem(tone).status == CacheItemStatus.DOWNLOADED);
        // the cancel counted once: still foreground while the last one downloads
        assertFalse(shadowOf(cache).isForegroundStopped());
        // later arrives only after tone, and only then may the foreground state end.
        runner.waitFor(() -> cache.getItem(later).status == CacheItemStatus.DOWNLOADED);

        // The cancelled item keeps the status CANCELLED and leaves neither a file nor a part
        // behind.
        assertEquals(CacheItemStatus.CANCELLED, cache.getItem(slow).status);
        assertNoFile(cache.getFilePath(slow));
        assertTrue(new File(cache.getFilePath(tone)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelWithNoExtrasStopsTheRunningDownload() throws Exception {
        server.answer("slow.wav", 200, "audio/wav", new byte[200 * 1024]);
        server.delay("slow.wav", 20);
        String slow = server.url("slow.wav");
        app.startService(download(slow));
        runner.deliverStarted();
        waitOnMainLooper(() -> cache.getItem(slow).status == CacheItemStatus.DOWNLOADING);

        // A cancel to FileDownloader with no URI extra must still stop the download that is
        // running.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        runner.waitFor(() -> cache.getItem(slow).status == CacheItemStatus.CANCELLED);
        assertNoFile(cache.getFilePath(slow));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadThisServiceDidNotStartKeepsItsOwnCount() throws Exception {
        server.answer("other.wav", 200, "audio/wav", new byte[4096]);
        server.delay("tone.wav", 20);
        String other = server.url("other.wav");
        String tone = server.url("tone.wav");
        // a download for this cache started elsewhere, then one of the service's own behind it
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", other)
                .putExtra(P + "extra.TO_PATH", new File(app.getCacheDir(), "other.wav").getPath())
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", CACHE));
        // The service's own download waits behind the outside one because the server delays
        // tone.wav.
        app.startService(download(tone));
        runner.deliverStarted();
        waitOnMainLooper(() -> cache.getItem(other).status == CacheItemStatus.DOWNLOADED);
        // The outside download is done, but the service's own tone download is still pending, so
        // it must stay in the foreground.
        assertFalse(shadowOf(cache).isForegroundStopped());
        runner.waitFor(() -> cache.getItem(tone).status == CacheItemStatus.DOWNLOADED);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * Polls the condition for up to 20 seconds, sleeping 10 ms and then idling the main looper
     * each round so posted status updates and broadcasts run. Once time is up, the assertTrue
     * fails the test.
     */
    private static void waitOnMainLooper(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndDeleteResetsIt() {
        String key = server.url("tone.wav");
        app.startService(download(key));
        runner.waitFor(() -> cache.getItem(key).status == CacheItemStatus.DOWNLOADED);
        String path = cache.getFilePath(key);

        // A second DOWNLOAD for a cached key must not reach the server. The request count stays at
        // 1, the item turns READY and ALREADY_IN_CACHE is broadcast.
        app.startService(download(key));
        runner.runUntilIdle();
        assertEquals(1, server.requests("tone.wav"));
        assertEquals(CacheItemStatus.READY, cache.getItem(key).status);
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // DELETE removes the file and clears available, but the status stays READY.
        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", key));
        runner.waitFor(() -> events.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(key).available);
        assertEquals(CacheItemStatus.READY, cache.getItem(key).status);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillRecorded() throws Exception {
        File file = new File(app.getCacheDir(), "gone.wav");
        Files.write(file.toPath(), new byte[16]);
        String key = "http://example.invalid/gone.wav";
        // The map is captured before onDestroy so the same object can be checked after the service
        // is gone.
        AudioCacheMap map = cache.cacheMap;
        map.setFilePath(key, file.getPath());
        map.setAvailable(key, true);

        // onStartCommand is called directly and onDestroy follows at once, so the delete finishes
        // after destruction. Its result must still reach the map and the DELETED broadcast.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", key), 0, 1);
        cache.onDestroy();
        waitOnMainLooper(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(map.hasFile(key));
    }

    @Test
    public void aChangeWhileASaveRunsIsSavedLater() throws Exception {
        String key = "http://example.invalid/a.wav";
        cache.setStatus(key, CacheItemStatus.DOWNLOADED);
        // SAVE_CACHE starts AudioCacheSaver, whose start intent is handed to a separately built
        // saver by hand.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        saver.onHandleIntent(shadowOf(app).getNextStartedService()); // written; SAVED waits on the main looper
        // The short sleep puts the next change strictly after the saver's write.
        Thread.sleep(2);
        cache.setStatus(key, CacheItemStatus.ERROR);

        // Even with ONLY_IF_CHANGED, this save must write, because ERROR was set after the last
        // write. The file on disk then holds ERROR.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        runner.runUntilIdle();
        try (InputStream in = app.openFileInput(CACHE)) {
            assertEquals(CacheItemStatus.ERROR, AudioCacheMap.read(in).getStatus(key));
        }
    }

    @Test
    public void aLoadOfAnotherCacheStillEndsThatLoad() throws Exception {
        String other = "Audio593164_cache.dat";
        try (OutputStream out = app.openFileOutput(other, Context.MODE_PRIVATE)) {
            // An empty map is written under the other name so there is a file to load.
            new AudioCacheMap(null).write(out);
        }
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", other));
        runner.runUntilIdle(); // loaded, but not the current cache: dropped
        assertFalse(events.contains("LOADED"));

        // After switching, a LOAD with no FILENAME extra loads the current cache and broadcasts
        // LOADED.
        cache.switchFile(other);
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        runner.runUntilIdle();
        assertTrue(events.contains("LOADED"));
    }

    @Test
    public void cacheIsSavedLoadedBackAndMergesAScreenCache() throws Exception {
        String old = "http://example.invalid/old.wav";
        // A separate cache file with one downloaded entry, to be merged into the current cache.
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setFilePath(old, "/files/old.wav");
        screenCache.setAvailable(old, true);
        screenCache.setStatus(old, CacheItemStatus.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("Audio593160_cache.dat", Context.MODE_PRIVATE)) {
            screenCache.write(out);
        }

        // Once the merge is done the merged file is deleted, so its absence tells the test the
        // entry is in.
        cache.mergeCache("Audio593160_cache.dat");
        runner.waitFor(() -> !app.getFileStreamPath("Audio593160_cache.dat").exists());
        assertTrue(cache.hasFile(old));

        cache.switchFile("Audio593164_cache.dat"); // saves audio_cache.dat
        runner.runUntilIdle();
        // The entry belongs to audio_cache.dat, not to the cache just switched to.
        assertFalse(cache.hasFile(old));
        AudioCacheService.putCache(CACHE, null); // forget the copy in memory
        // Switching back reads audio_cache.dat from disk, which shows the merged entry was saved.
        cache.switchFile(CACHE);
        runner.waitFor(() -> cache.hasFile(old));
        assertEquals(CacheItemStatus.DOWNLOADED, cache.getItem(old).status);
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThereByTheUpdater() throws Exception {
        String key = server.url("tone.wav");
        app.startService(withAutoplay(download(key)));
        // The cache is switched while the download is under way, so the finished download belongs
        // to a cache that is no longer current.
        runner.deliverStarted();
        cache.switchFile("Audio593160_cache.dat");
        runner.waitFor(() -> events.contains("DOWNLOADED"));

        // The entry is missing from the current map but present in audio_cache.dat on disk, with
        // its file and DOWNLOADED status.
        assertFalse(cache.hasEntry(key));
        AudioCacheMap other;
        try (InputStream in = app.openFileInput(CACHE)) {
            other = AudioCacheMap.read(in);
        }
        assertTrue(other.hasFile(key));
        assertEquals(CacheItemStatus.DOWNLOADED, other.getStatus(key));
        assertTrue(new File(other.getFilePath(key)).exists());
        assertTrue(autoplayFired());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}

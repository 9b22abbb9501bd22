/*
 * Drives HtmlLoader against a local MediaServer and checks what its ResultListener receives: first
 * the stream URL with a code, then a FileResult. Each test answers a 7.html page beside the stream
 * path, or leaves nothing listening, and runs load. load executes the loader, waits on it, idles
 * the main looper so callbacks land in the shared calls list, and then returns the FileResult. The
 * tests then read the code from calls to tell success from each kind of failure.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlLoaderTest {

    private MediaServer server;
    /**
     * Callbacks in arrival order: url, code, then the FileResult; cleared at the start of each
     * load.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the one actually bound.
        server = new MediaServer(0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Runs a loader on the stream URL; returns the result it delivered after the code. */
    private FileResult load(String streamUrl) throws Exception {
        calls.clear();
        HtmlLoader loader = new HtmlLoader(new HtmlLoader.ResultListener() {
            @Override
            public void onResult(FileResult result) {
                calls.add(result);
            }

            @Override
            public void onResult(String url, int code) {
                calls.add(url);
                calls.add(code);
            }
        });
        loader.execute(streamUrl);
        // Waits for the background work; the 20-second limit makes a hung request fail the test
        // instead of blocking it.
        loader.get(20, TimeUnit.SECONDS);
        // Runs queued main-thread work so callbacks delivered on that thread are recorded before
        // the size check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, calls.size());
        assertEquals(streamUrl, calls.get(0));
        return (FileResult) calls.get(2);
    }

    private void page(String path, String body) {
        server.answer(path, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void offlineStreamKeepsCommasInTheTitle() throws Exception {
        page("radio/7.html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>0,0,5,32,0,64,Artist, Song</body></html>");
        FileResult result = load(server.url("radio/stream"));
        // Code 1 goes with a parsed page. Of the leading numeric fields, status 0 and bitrate 64
        // are expected; everything after the sixth comma, commas included, is the title.
        assertEquals(1, calls.get(1));
        assertEquals(0, result.status);
        assertEquals(64, result.bitrate);
        assertEquals("Artist, Song", result.getSongTitle());
    }

    @Test
    public void failuresReportTheirCodeThenTheEmptyResult() throws Exception {
        server.answer("gone/7.html", 404, "text/html", "<html><body>Not found</body></html>".getBytes());
        // Each failure delivers the same shared empty FileResult, checked by identity, and only
        // the code before it tells them apart: -1 for an HTTP error status, -3 for a page without
        // the expected fields, -2 when nothing answers.
        assertSame(FileResult.empty(), load(server.url("gone/stream")));
        assertEquals(-1, calls.get(1));

        page("web/7.html", "<html><body>Welcome to our radio</body></html>");
        assertSame(FileResult.empty(), load(server.url("web/stream")));
        assertEquals(-3, calls.get(1));

        int closedPort;
        // Opens and closes a socket only to learn a free port, so the connection below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertSame(FileResult.empty(), load("http://127.0.0.1:" + closedPort + "/stream"));
        assertEquals(-2, calls.get(1));
    }
}

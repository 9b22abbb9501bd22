/*
 * Serves HTTP on the loopback address from a cached thread pool. Each request path, without its
 * leading slash, is counted and then answered from a per-path override if one was set, or else
 * from the matching file under stubs/media, or else with a 404. Tests set overrides with answer,
 * slow bodies with delay and read counts with requests. The maps are concurrent because handler
 * threads and the test thread use them at the same time. close stops the server without waiting.
 */
package com.mivorio.dev850235.app1031699;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: the stand-in media host on the loopback address, serving the files of stubs/media;
 * single paths can be given another answer or a slow body.
 */
final class MediaServer implements Closeable {

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    /**
     * Files are served only from below this directory, which is resolved against the working
     * directory.
     */
    private final Path root = Paths.get("stubs", "media").toAbsolutePath();
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final Map<String, Integer> delays = new ConcurrentHashMap<>();
    /**
     * Counts every request to a path, including those answered with 404.
     */
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<>();

    MediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    /**
     * Built from the bound port, so a server made with port 0 still gives a reachable URL.
     */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    void answer(String path, int status, String contentType, byte[] body) {
        answers.put(path, new Answer(status, contentType, body));
    }

    void delay(String path, int millisPerChunk) {
        delays.put(path, millisPerChunk);
    }

    int requests(String path) {
        AtomicInteger count = counts.get(path);
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // Drops the leading slash so keys match the relative paths passed to answer, delay and
        // requests: '/radio/7.html' becomes 'radio/7.html'.
        String path = exchange.getRequestURI().getPath().substring(1);
        counts.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        Answer answer = answers.get(path);
        if (answer == null) {
            // normalize followed by startsWith keeps '..' segments from reaching files outside
            // root; such paths, like missing files, get the 404 answer.
            Path file = root.resolve(path).normalize();
            answer = file.startsWith(root) && Files.isRegularFile(file)
                    ? new Answer(200, contentType(path), Files.readAllBytes(file))
                    : new Answer(404, "text/plain", "not found".getBytes("UTF-8"));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        // A zero-length body is sent as -1, which HttpServer takes to mean no body; otherwise the
        // exact length is declared before the body is written.
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        Integer delay = delays.get(path);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes 1024-byte chunks, flushing each and sleeping the delay after each, so a
            // 2000-byte body goes out as 1024 then 976 bytes with a pause after both.
            for (int at = 0; at < answer.body.length; at += 1024) {
                out.write(answer.body, at, Math.min(1024, answer.body.length - at));
                out.flush();
                if (delay != null) {
                    Thread.sleep(delay);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a cancelled download)
        }
        // Reached on every path, including after a write failed because the client left.
        exchange.close();
    }

    private static String contentType(String path) {
        if (path.endsWith(".wav")) {
            return "audio/wav";
        }
        if (path.endsWith(".html")) {
            return "text/html";
        }
        if (path.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return "application/octet-stream";
    }
}

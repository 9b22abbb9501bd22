/*
 * Fetches a URL into a file on the calling thread. open resolves the URL to a successful
 * connection, following up to MAX_REDIRECTS redirects; download then refuses listed content types,
 * makes sure the target directory exists, reports the Content-Length to the callback and copies
 * the body in chunks, calling back after each one. The callback's setTotalBytes is called once
 * before any onProgress, and getBufferSize once to size the buffer. The connection is disconnected
 * on every path out.
 */
package com.mivorio.dev850235.app1031699;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Blocking HTTP download into a file, run by FileDownloader on its worker thread. The body goes
 * to toFile + ".part" first, which is renamed only after a complete transfer, so a stopped or
 * failed download leaves no partial file behind.
 */
class FileTransfer {
    /**
     * Called on the downloading thread.
     */
    interface ProgressCallback {
        /**
         * Receives -1 when the Content-Length header is missing or not a number.
         */
        void setTotalBytes(long total);

        /** Returns true to stop the transfer. */
        boolean onProgress(long bytesSoFar);

        int getBufferSize();
    }

    /**
     * Five redirects are followed; a sixth throws with its status.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private FileTransfer() {
    }

    /**
     * Downloads fromUri into toFile. A stop requested through the callback returns normally; an
     * HTTP error status, a refused content type or an I/O error throws IOException.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressCallback cb) throws IOException {
        URLConnection connection = open(fromUri, acceptHeader);
        // The partial file sits next to the target, named by adding ".part" to its path.
        File partFile = new File(toFile.getPath() + ".part");
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                int semicolon = contentType.indexOf(';');
                // Parameters are cut off, so "audio/mpeg; charset=x" compares as "audio/mpeg",
                // trimmed and case-insensitively.
                String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
                for (String refused : unacceptableMimeTypes) {
                    if (refused != null && refused.trim().equalsIgnoreCase(mimeType)) {
                        throw new IOException("Refused content type " + mimeType + " from " + fromUri);
                    }
                }
            }

            File parent = toFile.getAbsoluteFile().getParentFile();
            // mkdirs can fail when the directory appeared meanwhile, so only a still-missing
            // directory throws.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Unable to create directory " + parent);
            }

            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                }
                catch (NumberFormatException ignored) {
                }
            }
            cb.setTotalBytes(total);

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    // A buffer size of zero or less still gets a one-byte buffer.
                    byte[] buffer = new byte[Math.max(1, cb.getBufferSize())];
                    long bytes = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // onProgress gets the cumulative byte count after each chunk is written.
                        if (cb.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }

            if (stopped) {
                // A stopped download removes its partial file and returns without an exception.
                partFile.delete();
                return;
            }
            // When the first rename fails, the target is deleted and the rename tried once more.
            if (!partFile.renameTo(toFile)) {
                toFile.delete();
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to rename " + partFile + " to " + toFile);
                }
            }
        }
        catch (IOException e) {
            // Any failure deletes the partial file before the exception goes on.
            partFile.delete();
            throw e;
        }
        catch (RuntimeException e) {
            partFile.delete();
            throw e;
        }
        finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Connects and follows redirects by hand, so a switch between http and https is followed
     * too. A non-2xx final status throws IOException.
     */
    private static URLConnection open(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Non-HTTP URLs are connected directly and returned without any status check.
            if (!(connection instanceof HttpURLConnection)) {
                connection.connect();
                return connection;
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            // Redirects are handled by this loop, so the connection must not follow them itself.
            http.setInstanceFollowRedirects(false);
            int status = http.getResponseCode();
            if (status >= 200 && status < 300) {
                return http;
            }
            String location = http.getHeaderField("Location");
            String message = http.getResponseMessage();
            http.disconnect();
            // Only these five statuses with a Location header count as redirects; any other
            // non-2xx status throws.
            boolean redirect = status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
            if (redirect && location != null && redirects < MAX_REDIRECTS) {
                // A relative Location is resolved against the current URL.
                url = new URL(url, location);
                continue;
            }
            throw new IOException("HTTP " + status + (message != null ? " " + message : "") + " for " + url);
        }
    }
}

package com.mivorio.dev850235.app1031699;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page (7.html) beside a stream URL and parses it. The page body,
 * without tags, is CSV: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE (the title may contain commas). The listener first gets the stream URL with a
 * code (0 online, 1 offline, -1 HTTP error, -2 network failure, -3 not a status page), then always a
 * result, FileResult.empty() on failure, so the caller's progress dialog can close.
 */
class HtmlLoader extends TrackInfoLoader<String, FileResult> {

    interface ResultListener {
        void onResult(FileResult result);

        void onResult(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private final ResultListener listener;
    private volatile String streamUrl;
    private volatile int code;

    HtmlLoader(ResultListener l) {
        listener = l;
    }

    @Override
    protected FileResult doInBackground(String... urls) {
        // Kept in a field so onPostExecute can pass it to the listener. A missing URL makes new
        // URL(null) throw, which is reported as -2.
        streamUrl = urls != null && urls.length > 0 ? urls[0] : null;
        HttpURLConnection connection = null;
        String page;
        try {
            URL pageUrl = new URL(new URL(streamUrl), "7.html");
            // A non-http URL makes this cast throw a ClassCastException, which is also reported as
            // -2.
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                code = -1;
                return null;
            }
            page = read(connection.getInputStream());
        } catch (IOException | RuntimeException e) {
            code = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Parsing runs outside the try, so a page that reads fine but cannot be parsed gives -3
        // and not -2.
        FileResult result = parse(page);
        // A STREAMSTATUS of 0 means offline (code 1). Any other value means online (code 0).
        code = result == null ? -3 : (result.status != 0 ? 0 : 1);
        return result;
    }

    @Override
    protected void onPostExecute(FileResult result) {
        if (listener != null) {
            // The code is delivered before the result. The result call always comes, even after a
            // failure.
            listener.onResult(streamUrl, code);
            listener.onResult(result != null ? result : FileResult.empty());
        }
    }

    /** The page as text. */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status in the page's text, or null when it is not a status page. */
    private static FileResult parse(String page) {
        // Tags are stripped first. The limit of 7 keeps commas inside the title:
        // "<body>5,1,9,32,7,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means this is not a status page.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // Any of the six leading fields that is not an integer rejects the whole page (-3).
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        FileResult result = new FileResult(fields[6].trim());
        result.currentListeners = numbers[0];
        result.status = numbers[1];
        result.peakListeners = numbers[2];
        result.maxListeners = numbers[3];
        result.uniqueListeners = numbers[4];
        result.bitrate = numbers[5];
        return result;
    }
}

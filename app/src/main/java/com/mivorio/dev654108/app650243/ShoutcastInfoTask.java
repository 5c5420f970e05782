package com.mivorio.dev654108.app650243;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * Reads a Shoutcast stream's status: a GET of /7.html on the stream URL's scheme, host and port.
 * Its body is one CSV line, currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle (the song title may hold commas).
 */
class ShoutcastInfoTask extends TrackInfoTask<String, TrackMetadata2> {

    /**
     * Told on the main thread. A failure goes to onError with the stream URL and its code, then to
     * onResult with TrackMetadata2.empty(), so the page shows the track without a status.
     */
    interface LoadListener {
        void onResult(TrackMetadata2 result);

        void onError(String url, int code);
    }

    /** No connection, or the server answered with an HTTP error. */
    static final int ERROR_CONNECTION = -1;
    /** The page is not a 7.html status line. */
    static final int ERROR_PARSE = -3;

    private static final int MAX_PAGE_BYTES = 8192;

    private final LoadListener listener;
    private String url;
    private int error;

    ShoutcastInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata2 doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(new URL(url));
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        TrackMetadata2 result = parse(page);
        if (result == null) {
            error = ERROR_PARSE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(TrackMetadata2 result) {
        if (result == null) {
            listener.onError(url, error);
            result = TrackMetadata2.empty();
        }
        listener.onResult(result);
    }

    private static String fetch(URL stream) throws IOException {
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        // Shoutcast v1 sends its HTML pages only to browsers.
        HttpURLConnection connection = NetworkUtils.openConnection(page.toString(), null,
                Collections.singletonMap("User-Agent", "Mozilla/5.0"), 30000, 60000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status in the page's body, or null when the page does not hold one. */
    private static TrackMetadata2 parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String line = start >= 0 && end > start ? page.substring(start + 6, end) : page;
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata2(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6]);
    }
}

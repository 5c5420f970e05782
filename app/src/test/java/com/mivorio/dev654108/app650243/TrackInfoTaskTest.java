/*
 * Robolectric tests cover three track-info loaders: ShoutcastInfoTask reads a stream server's
 * status page and reports metadata or an error code, while AssetInfoLoader and OnlineInfoLoader
 * read tags through MediaMetadataRetriever, whose shadow is fed tags beforehand. Both listeners
 * append what they receive to one shared list in call order, so each test checks the sequence of
 * callbacks.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * A result adds one entry; an error adds the URL, then the code.
     */
    private final List<Object> results = new ArrayList<Object>();

    private final ShoutcastInfoTask.LoadListener loadListener = new ShoutcastInfoTask.LoadListener() {
        @Override
        public void onResult(TrackMetadata2 result) {
            results.add(result);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url);
            results.add(code);
        }
    };

    private final MetadataListener metadataListener = new MetadataListener() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            results.add(metadata);
        }
    };

    /**
     * get() waits for the background work; idling the main looper then delivers the result to the
     * listener, without which the list would still be empty.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusCountsOpenStreams() throws Exception {
        // Port 0 lets the system pick a free port; the folder path is relative to the test's
        // working directory.
        HttpServer server = MediaServer.start(0, new File("../stubs/media"));
        String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
        // Both streams stay open while the task runs, and MediaServer counts a listener before
        // sending headers, so its status page shows two current and peak listeners from one
        // address.
        try (InputStream first = new URL(stream).openStream(); InputStream second = new URL(stream).openStream()) {
            finish(new ShoutcastInfoTask(loadListener).execute(stream));
        } finally {
            server.stop(0);
        }
        TrackMetadata2 status = (TrackMetadata2) results.get(0);
        assertEquals(1, results.size());
        assertEquals(2, status.currentListeners);
        assertEquals(1, status.online);
        assertEquals(2, status.peakListeners);
        // 32 is MediaServer's listener limit, the bitrate is computed from its stream file, and
        // the song is that file's name without its extension.
        assertEquals(32, status.maxListeners);
        assertEquals(1, status.uniqueListeners);
        assertEquals(31, status.bitrate);
        assertEquals("night-shift", status.getSongTitle());
    }

    @Test
    public void streamFailuresGiveTheirCodeThenEmpty() throws Exception {
        // Binding port 0 and closing it at once leaves a port with nothing listening, so the
        // connection fails.
        ServerSocket free = new ServerSocket(0);
        String closed = "http://localhost:" + free.getLocalPort() + "/stream";
        free.close();
        finish(new ShoutcastInfoTask(loadListener).execute(closed));

        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        // Only the status page is served, with a 200 response lacking the comma-separated status
        // line, so a parse error is expected rather than a connection error.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Not a Shoutcast server</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        String other = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            finish(new ShoutcastInfoTask(loadListener).execute(other));
        } finally {
            server.stop(0);
        }
        // Each failure gives three entries: the URL, the error code, then the very instance
        // empty() returns.
        assertEquals(6, results.size());
        assertEquals(closed, results.get(0));
        assertEquals(ShoutcastInfoTask.ERROR_CONNECTION, results.get(1));
        assertSame(TrackMetadata2.empty(), results.get(2));
        assertEquals(other, results.get(3));
        assertEquals(ShoutcastInfoTask.ERROR_PARSE, results.get(4));
        assertSame(TrackMetadata2.empty(), results.get(5));
    }

    @Test
    public void assetTagsAreReadOrNull() throws Exception {
        AssetFileDescriptor tagged = open();
        // The shadow keys metadata by descriptor, offset and length, so the registered descriptor
        // is the one passed to the loader.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, tagged.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode One");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Podcast");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");
        finish(new AssetInfoLoader(metadataListener).execute(tagged));
        // open() makes a new file each time, so this descriptor has no registered tags and the
        // listener is expected to receive null.
        finish(new AssetInfoLoader(metadataListener).execute(open()));

        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals("Episode One", metadata.title);
        assertEquals("Host", metadata.artist);
        assertEquals("Podcast", metadata.album);
        assertEquals("2024", metadata.year);
        assertNull(results.get(1));
    }

    @Test
    public void onlineTagsAreReadByUrl() throws Exception {
        String url = "http://localhost:8765/episode-1.ogg";
        // Tags for a URL are keyed with an empty header map; the shadow supplies them, so no
        // server is started.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        finish(new OnlineInfoLoader(metadataListener).execute(url));
        assertEquals("2024", ((TrackMetadata) results.get(0)).year);
    }

    /**
     * The file is removed at exit; the descriptor is read-only with zero offset and length.
     */
    private static AssetFileDescriptor open() throws Exception {
        File file = File.createTempFile("track", ".ogg");
        file.deleteOnExit();
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
    }
}

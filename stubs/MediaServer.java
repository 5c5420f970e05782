package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in media server: the podcast host and the Shoutcast stream server the app talks to cannot
 * be had, so this one answers in their place on port 8765. It serves the files under its media
 * folder (the RSS feed, its audio files and images), streams one audio file on /stream, over and
 * over like a station, and reports its own state on /7.html as a Shoutcast v1 server does:
 * current listeners (open /stream connections), stream status, peak listeners since start, the
 * listener limit, unique listener addresses, the bitrate it streams at and the song (the name of
 * the file it streams).
 *
 * Start it from the project's root: java stubs/MediaServer.java [media folder, default stubs/media]
 */
public class MediaServer {
    public static final int PORT = 8765;
    static final String STREAM_FILE = "night-shift.ogg";
    static final int MAX_LISTENERS = 32;

    private final File media;
    private final Set<String> listenerAddresses = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;

    private MediaServer(File media) {
        this.media = media;
    }

    public static void main(String[] args) throws IOException {
        start(PORT, new File(args.length > 0 ? args[0] : "stubs/media"));
        System.out.println("Stand-in media server on http://localhost:" + PORT + "/");
    }

    /** Starts a server on the port, serving the folder; its threads are daemons. */
    public static HttpServer start(int port, File media) throws IOException {
        final MediaServer state = new MediaServer(media);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", state::serveFile);
        server.createContext("/stream", state::stream);
        server.createContext("/7.html", state::status);
        // Each open stream holds a thread.
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "media-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(media, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(media.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private void stream(HttpExchange exchange) throws IOException {
        File file = new File(media, STREAM_FILE);
        synchronized (this) {
            if (!file.isFile() || currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            byte[] audio = Files.readAllBytes(file.toPath());
            int bytesPerQuarterSecond = Math.max(1, bitrate(audio) * 1000 / 8 / 4);
            exchange.getResponseHeaders().set("Content-Type", contentType(STREAM_FILE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Sent at the file's own pace until the listener hangs up.
            for (int offset = 0; ; offset = (offset + bytesPerQuarterSecond) % audio.length) {
                out.write(audio, offset, Math.min(bytesPerQuarterSecond, audio.length - offset));
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        File file = new File(media, STREAM_FILE);
        int bitrate = file.isFile() ? bitrate(Files.readAllBytes(file.toPath())) : 0;
        String song = STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
        String line;
        synchronized (this) {
            line = currentListeners + "," + (file.isFile() ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + listenerAddresses.size() + "," + bitrate + "," + song;
        }
        String page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line
                + "</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An Ogg Vorbis file's average bitrate in kbit/s: its size over its length, which is the last
     * page's granule position (samples) over the sample rate of its identification header.
     */
    private static int bitrate(byte[] ogg) {
        ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        int lastPage = ogg.length - 4;
        while (lastPage > 0 && !new String(ogg, lastPage, 4, StandardCharsets.US_ASCII).equals("OggS")) {
            lastPage--;
        }
        double seconds = (double) bytes.getLong(lastPage + 6) / bytes.getInt(40);
        return (int) Math.round(ogg.length * 8 / seconds / 1000);
    }

    private static String contentType(String name) {
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

/*
 * Tests AudioCacheService's jobs, each sent as an intent through onStartCommand. The service does
 * its work by starting FileDownloader, AudioCacheSaver or AudioCacheLoader, and runStartedService
 * runs the next of these on the test thread before idling the looper, so the cache and the test
 * both receive the job's broadcasts. Each test gets its own HTTP server on a free port. It answers
 * .wav paths with a fixed audio body, holding paths that start with /slow half way until
 * releaseSlow opens, answers .html with a page, and answers anything else with a 404. The
 * broadcasts are read from the shadow application's record, filtered by the cache's action prefix.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev654108.app650243.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs, with every service started by its intent. A local HTTP server stands
 * for the remote host: a small audio file, a slow one, an HTML page and a 404.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * broadcasts() strips this prefix; waitForBroadcast and lastBroadcast compare full actions
     * built from it.
     */
    private static final String BROADCAST = "com.mivorio.dev654108.app650243.AudioCache.broadcast.";
    /**
     * Refilled in each setUp with the low byte of each index, so comparing the copied file catches
     * a short or reordered download.
     */
    private static final byte[] AUDIO = new byte[10000];

    /**
     * Per test. tearDown opens it so that a stalled handler finishes before the server stops.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) i;
        // Port 0 lets the system pick a free port, which base reads back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".wav")) {
                send(exchange, "audio/wav", AUDIO, path.startsWith("/slow"));
            } else if (path.endsWith(".html")) {
                send(exchange, "text/html; charset=utf-8", "<html><body>Not here</body></html>".getBytes(), false);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // The service under test is only created; commands reach it through command().
        service = startCache();
    }

    @After
    public void tearDown() {
        releaseSlow.countDown();
        server.stop(0);
    }

    /** A slow answer sends its first half, then waits until the test lets it go on. */
    private void send(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is declared up front, so a stalled body reads as a pause rather than an
        // end.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes the first half and flushes it, so the client receives 5000 of the 10000 bytes
            // before any wait. On an odd length the second write carries the extra byte.
            out.write(body, 0, body.length / 2);
            out.flush();
            if (slow)
                releaseSlow.await(10, TimeUnit.SECONDS);
            out.write(body, body.length / 2, body.length - body.length / 2);
        } catch (InterruptedException e) {
            // An interrupted wait turns into an IOException, which the handler signature allows.
            throw new IOException(e);
        }
    }

    private AudioCacheService startCache() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    private void command(AudioCacheService cacheService, String action, String extra, String value) {
        // Every command also asks for autoplay, so the download test can check that the flag comes
        // back in the DOWNLOADED broadcast.
        Intent intent = new Intent(action, null, app, AudioCacheService.class);
        intent.putExtra(extra, value);
        intent.putExtra(AudioCacheService.INTENT_PARAM_AUTOPLAY, true);
        // Calls onStartCommand directly with start id 1; idling then delivers anything the service
        // posted.
        cacheService.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intent service that the cache started last, on this thread, and delivers its broadcasts. */
    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        // Routes by class name, and any other started component is run as AudioCacheLoader.
        // onHandleIntent runs on this thread, so the job has finished when this returns.
        if (name.equals(FileDownloader.class.getName()))
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        else if (name.equals(AudioCacheSaver.class.getName()))
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        else
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The cache's own broadcasts so far, by the last part of their action. */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        // Reads every broadcast sent so far in this test, in order.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().startsWith(BROADCAST))
                names.add(intent.getAction().substring(BROADCAST.length()));
        return names;
    }

    private Intent lastBroadcast(String name) {
        // Keeps the last match, so a repeated action answers its latest intent.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((BROADCAST + name).equals(intent.getAction()))
                found = intent;
        return found;
    }

    /** Waits until the given action has been broadcast count times, and answers the last one. */
    private Intent waitForBroadcast(String action, int count) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s, for the count-th broadcast of the full
        // action, counted in the order they were sent.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> found = new ArrayList<>();
            for (Intent intent : shadowOf(app).getBroadcastIntents())
                if (action.equals(intent.getAction()))
                    found.add(intent);
            if (found.size() >= count)
                return found.get(count - 1);
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private String download(String name) {
        String url = base + name;
        // Sends the download command, then runs the FileDownloader it started to completion.
        command(service, AudioCacheService.INTENT_AUDIOCACHE_DOWNLOAD, AudioCacheService.INTENT_PARAM_FROMURI, url);
        runStartedService();
        return url;
    }

    @Test
    public void downloadPutsTheFileIntoTheCacheOnce() throws IOException {
        String url = download("song.wav");

        List<String> sent = broadcasts();
        // indexOf gives -1 for a missing name, so together with the next line this requires both
        // broadcasts, with DOWNLOADING first.
        assertTrue(sent.indexOf("DOWNLOADING") < sent.indexOf("DOWNLOADED"));
        assertTrue(sent.indexOf("DOWNLOADING") >= 0);
        Intent downloaded = lastBroadcast("DOWNLOADED");
        String path = downloaded.getStringExtra(AudioCacheService.INTENT_PARAM_TOPATH);
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.INTENT_PARAM_AUTOPLAY, false));
        // The file lands directly in the cache folder and holds the exact bytes served.
        assertEquals(new File(service.getCacheFolder()), new File(path).getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.getItem(url).complete);

        // A second request for a cached URL starts no downloader; the service answers
        // ALREADY_IN_CACHE with the same path and URL.
        command(service, AudioCacheService.INTENT_AUDIOCACHE_DOWNLOAD, AudioCacheService.INTENT_PARAM_FROMURI, url);
        assertNull(shadowOf(app).getNextStartedService());
        Intent already = lastBroadcast("ALREADY_IN_CACHE");
        assertEquals(path, already.getStringExtra(AudioCacheService.INTENT_PARAM_TOPATH));
        assertEquals(url, already.getStringExtra(AudioCacheService.INTENT_PARAM_FROMURI));
    }

    @Test
    public void htmlOrMissingAnswerEndsInErrorWithoutFile() {
        // An HTML content type and a 404 each end in ERROR, with no file at the entry's path.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String url = download(name);
            assertEquals(CacheState.ERROR, service.getStatus(url));
            assertFalse(new File(service.getPath(url)).exists());
            assertFalse(broadcasts().contains("DOWNLOADED"));
        }
        // Exactly one ERROR broadcast per failed URL.
        assertEquals(2, broadcasts().stream().filter("ERROR"::equals).count());
    }

    @Test
    public void deleteRemovesTheFile() throws InterruptedException {
        String url = download("song.wav");
        String path = service.getPath(url);

        command(service, AudioCacheService.INTENT_AUDIOCACHE_DELETE, AudioCacheService.INTENT_PARAM_FROMURI, url);
        // The delete completes apart from runStartedService, so the test polls for its broadcast.
        Intent deleted = waitForBroadcast(BROADCAST + "DELETED", 1);
        assertEquals(path, deleted.getStringExtra(AudioCacheService.INTENT_PARAM_TOPATH));
        assertFalse(new File(path).exists());
        // A deleted entry returns to READY and is no longer complete.
        assertEquals(CacheState.READY, service.getStatus(url));
        assertFalse(service.getItem(url).complete);

        // A delete still running when the service stops is still done and reported.
        String other = download("other.wav");
        String otherPath = service.getPath(other);
        // deleteCache reports true for a cached URL, and the service is destroyed right after it.
        assertTrue(service.deleteCache(other));
        service.onDestroy();
        // Count 2, because the first delete already sent one DELETED.
        assertEquals(otherPath, waitForBroadcast(BROADCAST + "DELETED", 2).getStringExtra(AudioCacheService.INTENT_PARAM_TOPATH));
        assertFalse(new File(otherPath).exists());
    }

    @Test
    public void savedCacheLoadsBackFromItsFile() {
        // A file that does not exist yet loads as an empty cache.
        command(service, AudioCacheService.INTENT_AUDIOCACHE_LOADCACHE, AudioCacheService.INTENT_PARAM_FILENAME, "test_cache.dat");
        runStartedService();
        // The LOADED broadcast names the file it loaded.
        assertEquals("test_cache.dat", lastBroadcast("LOADED").getStringExtra(AudioCacheService.INTENT_PARAM_FILENAME));

        String url = download("song.wav");
        command(service, AudioCacheService.INTENT_AUDIOCACHE_SAVECACHE, AudioCacheService.INTENT_PARAM_FILENAME, "test_cache.dat");
        runStartedService();
        assertTrue(broadcasts().contains("SAVED"));

        // A second service starts with an empty cache and learns the URL only when its loader has
        // run.
        AudioCacheService restarted = startCache();
        command(restarted, AudioCacheService.INTENT_AUDIOCACHE_LOADCACHE, AudioCacheService.INTENT_PARAM_FILENAME, "test_cache.dat");
        assertFalse(restarted.contains(url));
        runStartedService();
        assertTrue(restarted.contains(url));
        assertEquals(CacheState.DOWNLOADED, restarted.getStatus(url));
        assertTrue(restarted.getItem(url).complete);
        // The loaded entry keeps the path the first service saved.
        assertEquals(service.getPath(url), restarted.getPath(url));
    }

    @Test
    public void cancellingARunningDownloadEndsInCancelled() throws InterruptedException {
        String url = base + "slow.wav";
        command(service, AudioCacheService.INTENT_AUDIOCACHE_DOWNLOAD, AudioCacheService.INTENT_PARAM_FROMURI, url);
        // startCommand hands the intent to the downloader's own worker, so the slow download runs
        // off the test thread while waitForBroadcast polls.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, start).create().startCommand(0, 1);
        waitForBroadcast(BROADCAST + "DOWNLOADING", 1);
        assertEquals(CacheState.DOWNLOADING, service.getStatus(url));

        // The cancel arrives as a new intent for FileDownloader, delivered to the same running
        // instance with start id 2.
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.get().onStartCommand(cancel, 0, 2);
        // Frees the stalled body, so the worker's blocked read returns and the download can stop.
        releaseSlow.countDown();
        // Once at the request, and once more when the worker has stopped the download.
        waitForBroadcast(FileDownloader.BROADCAST_CANCELLED, 2);
        // The worker also takes the cancel intent; let it finish before looking.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        // Delivers to the cache whatever the worker's last step broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled download leaves no file and reports no error.
        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        assertFalse(new File(service.getPath(url)).exists());
        assertFalse(broadcasts().contains("ERROR"));
    }
}

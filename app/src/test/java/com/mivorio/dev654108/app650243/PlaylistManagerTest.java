/*
 * Runs each page's playlist manager as an IntentService under Robolectric, with getResources
 * replaced so the page's arrays come from pageResources, and checks the broadcasts it sends for
 * EXPAND, LOAD, SAVE and CANCEL. A local HTTP server answers every path with FEED. It answers
 * /missing.xml with status 404, and /slow.xml only after feedReleased opens or 10 seconds pass.
 * The managers finish their work after startCommand returns, so send() polls the recorded
 * broadcasts. Each manager keeps its playlist in a static that current() and setCurrent() reach
 * per page.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers, each started by the intents its page sends. The page's four arrays
 * (ids 1-4 here) hold an asset and a podcast feed that a local HTTP server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra names share one PlaylistManager prefix for every page, while actions and broadcasts
	 * carry the page's own prefix.
	 */
	private static final String EXTRA = "com.mivorio.dev654108.app650243.PlaylistManager.extra.";
	/**
	 * Three items: Episode 1 with its own item image, Notes with no enclosure, and Episode 2
	 * relying on the channel image; the tests expect the item without audio to be left out.
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title><image><url>http://localhost/cover.png</url></image>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://localhost/e1.ogg\" type=\"audio/ogg\"/>"
			+ "<itunes:image href=\"http://localhost/e1.png\"/></item>"
			+ "<item><title>Notes</title><description>No audio</description></item>"
			+ "<item><title>Episode 2</title><description>Second</description><enclosure url=\"http://localhost/e2.ogg\" type=\"audio/ogg\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * feedRequested opens once a /slow.xml request reaches serve; feedReleased holds that request
	 * until the test or tearDown counts it down.
	 */
	private final CountDownLatch feedRequested = new CountDownLatch(1);
	private final CountDownLatch feedReleased = new CountDownLatch(1);
	private HttpServer server;
	private String feedPath = "/feed.xml";
	private Resources pageResources;
	private ServiceController<? extends IntentService> controller;
	private int startId;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port; the arrays below read the chosen port from
		// getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> serve(exchange));
		server.start();
		Resources base = app.getResources();
		// Only getStringArray is replaced: ids 1 to 5 pick files, titles, descriptions, then two
		// track-type lists, one with a podcast and one with a stream; any other id throws
		// ArrayIndexOutOfBoundsException.
		pageResources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				String[][] arrays = {
						{"one.ogg", "http://127.0.0.1:" + server.getAddress().getPort() + feedPath},
						{"Spoken one", "Podcast"}, {"A voice sample", "A feed"}, {"asset", "podcast"}, {"asset", "stream"}};
				return arrays[id - 1];
			}
		};
	}

	@After
	public void tearDown() {
		// Releases a request still waiting in serve so its handler thread can finish before the
		// server stops.
		feedReleased.countDown();
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/slow.xml")) {
			feedRequested.countDown();
			try {
				feedReleased.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		byte[] body = FEED.getBytes("UTF-8");
		// A 404 still carries the full feed body; only the status marks the failure.
		exchange.sendResponseHeaders(path.equals("/missing.xml") ? 404 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private IntentService manager(String page) {
		// Each manager is an anonymous subclass whose getResources returns pageResources; an
		// unknown page falls to the 188187 manager.
		switch (page) {
			case "175415": return new Audio175415_PlaylistManager() { @Override public Resources getResources() { return pageResources; } };
			case "188180": return new Audio188180_PlaylistManager() { @Override public Resources getResources() { return pageResources; } };
			case "188183": return new Audio188183_PlaylistManager() { @Override public Resources getResources() { return pageResources; } };
			case "188184": return new Audio188184_PlaylistManager() { @Override public Resources getResources() { return pageResources; } };
			case "188186": return new Audio188186_PlaylistManager() { @Override public Resources getResources() { return pageResources; } };
			default: return new Audio188187_PlaylistManager() { @Override public Resources getResources() { return pageResources; } };
		}
	}

	private static Playlist current(String page) {
		switch (page) {
			case "175415": return Audio175415_PlaylistManager.getCurrentPlaylist();
			case "188180": return Audio188180_PlaylistManager.getCurrentPlaylist();
			// Page 188183's manager exposes its playlist through getPlaylist rather than
			// getCurrentPlaylist.
			case "188183": return Audio188183_PlaylistManager.getPlaylist();
			case "188184": return Audio188184_PlaylistManager.getCurrentPlaylist();
			case "188186": return Audio188186_PlaylistManager.getCurrentPlaylist();
			default: return Audio188187_PlaylistManager.getCurrentPlaylist();
		}
	}

	private static void setCurrent(String page, Playlist playlist) {
		switch (page) {
			case "175415": Audio175415_PlaylistManager.setCurrentPlaylist(playlist); break;
			case "188180": Audio188180_PlaylistManager.setCurrentPlaylist(playlist); break;
			case "188183": Audio188183_PlaylistManager.setCurrentPlaylist(playlist); break;
			case "188184": Audio188184_PlaylistManager.setCurrentPlaylist(playlist); break;
			case "188186": Audio188186_PlaylistManager.setCurrentPlaylist(playlist); break;
			default: Audio188187_PlaylistManager.setCurrentPlaylist(playlist);
		}
	}

	/** Starts the page's manager with the template the page hands over before EXPAND. */
	private void startManager(String page) {
		if (controller != null) {
			controller.destroy();
		}
		// The template carries the playlist id and an AUTOMATIC source and is stored as the page's
		// current playlist for EXPAND to use.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.playlistId = "Audio" + page + "/playlist_650243_654108_" + page;
		template.source = Playlist.PlaylistSource.AUTOMATIC;
		setCurrent(page, template.build());
		controller = ServiceController.of(manager(page), null).create();
	}

	/**
	 * Every command names the page's own file, Audio<page>_playlist.json, in the shared FILENAME
	 * extra.
	 */
	private Intent intent(String page, String action) {
		return new Intent("com.mivorio.dev654108.app650243.Audio" + page + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", "Audio" + page + "_playlist.json");
	}

	/**
	 * Ids 1 to 4 select files, titles, descriptions and the podcast type list from pageResources;
	 * SAVE_AFTER_EXPANDING makes a successful expansion end with a save, so callers wait for two
	 * broadcasts.
	 */
	private Intent expandIntent(String page) {
		return intent(page, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Starts the intent and waits for the manager's next broadcasts, returning the last. */
	private Intent send(Intent intent, int broadcasts) throws InterruptedException {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		int expected = sent.size() + broadcasts;
		controller.withIntent(intent).startCommand(0, ++startId);
		// Up to 500 checks 20 ms apart, about 10 seconds; the assert then fails on a timeout and
		// on any extra broadcast.
		for (int i = 0; i < 500 && sent.size() < expected; i++) {
			Thread.sleep(20);
		}
		assertEquals(expected, sent.size());
		Intent last = sent.get(expected - 1);
		assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
		return last;
	}

	private static String broadcast(String page, String name) {
		return "com.mivorio.dev654108.app650243.Audio" + page + ".PlaylistManager.broadcast." + name;
	}

	@Test
	public void everyManagerExpandsAFeedSavesAndLoadsItBack() throws Exception {
		for (String page : new String[] {"175415", "188180", "188183", "188184", "188186", "188187"}) {
			startManager(page);
			String id = "Audio" + page + "/playlist_650243_654108_" + page;
			Intent expanded = send(expandIntent(page), 2);
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			// The broadcast before the last is PLAYLIST_EXPANDED, carrying the playlist id.
			assertEquals(broadcast(page, "PLAYLIST_EXPANDED"), sent.get(sent.size() - 2).getAction());
			assertEquals(id, sent.get(sent.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(broadcast(page, "PLAYLIST_SAVED"), expanded.getAction());
			Playlist playlist = current(page);
			// One asset plus the two episodes that have an enclosure gives 3 tracks; Notes is
			// dropped.
			assertEquals(3, playlist.size());
			assertEquals("one.ogg", playlist.getUrl(0));
			assertTrue(playlist.getItem(0).isAsset());
			assertEquals("Episode 2", playlist.getItem(2).title);
			assertEquals("Second", playlist.getItem(2).description);
			assertTrue(playlist.getItem(2).isDownloadable());
			// Episode 1 keeps its own item image, while Episode 2 falls back to the channel's
			// cover.
			assertEquals("http://localhost/e1.png", playlist.getItem(1).imageUrl);
			assertEquals("http://localhost/cover.png", playlist.getItem(2).imageUrl);

			// Clearing the static forces LOAD to rebuild the playlist from the file the expansion
			// saved; its folder is the id's part before the slash.
			setCurrent(page, null);
			assertEquals(broadcast(page, "PLAYLIST_LOADED"), send(intent(page, "LOAD"), 1).getAction());
			assertEquals(playlist, current(page));
			assertEquals("Audio" + page, current(page).folder);
			assertEquals(broadcast(page, "PLAYLIST_SAVED"), send(intent(page, "SAVE"), 1).getAction());
		}
	}

	@Test
	public void staleAndMissingFilesAreNotLoaded() throws Exception {
		startManager("188184");
		OutputStream out = new FileOutputStream(app.getFileStreamPath("Audio188184_playlist.json"));
		// A header whose timestamp lies 90,000,000 ms, or 25 hours, in the past, followed by an
		// empty playlist line, is refused as STALE.
		out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 90000000L) + "}\n{\"id\":\"x\",\"tracks\":[]}\n").getBytes("UTF-8"));
		out.close();
		Intent stale = send(intent("188184", "LOAD"), 1);
		assertEquals(broadcast("188184", "PLAYLIST_NOT_LOADED"), stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// A file name with no file behind it gives NOT_FOUND and echoes the name back.
		Intent missing = send(intent("188184", "LOAD").putExtra(EXTRA + "FILENAME", "none.json"), 1);
		assertEquals(broadcast("188184", "PLAYLIST_NOT_LOADED"), missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
		assertEquals("none.json", missing.getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void anUnreadableFileIsALoadingError() throws Exception {
		for (String page : new String[] {"175415", "188180", "188183", "188184", "188186", "188187"}) {
			startManager(page);
			OutputStream out = new FileOutputStream(app.getFileStreamPath("Audio" + page + "_playlist.json"));
			// A first line that is not a header makes every page report ERROR_LOADING; the page is
			// the assertion message, so a failure names it.
			out.write("not a header\n".getBytes("UTF-8"));
			out.close();
			Intent failed = send(intent(page, "LOAD"), 1);
			assertEquals(broadcast(page, "PLAYLIST_NOT_LOADED"), failed.getAction());
			assertEquals(page, "ERROR_LOADING", failed.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void aFailingFeedIsAnExpansionError() throws Exception {
		feedPath = "/missing.xml";
		startManager("175415");
		// A failed expansion sends only one broadcast, ERROR, with status ERROR_EXPANDING and the
		// playlist id, and writes no playlist file.
		Intent error = send(expandIntent("175415"), 1);
		assertEquals(broadcast("175415", "ERROR"), error.getAction());
		assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
		assertEquals("Audio175415/playlist_650243_654108_175415", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertFalse(app.getFileStreamPath("Audio175415_playlist.json").exists());
	}

	@Test
	public void cancelDuringAnExpansionEndsIt() throws Exception {
		feedPath = "/slow.xml";
		startManager("188186");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		int before = sent.size();
		// Started without send() so the test can act while the manager is blocked on the feed.
		controller.withIntent(expandIntent("188186")).startCommand(0, ++startId);
		// Waiting for the request to reach the server makes CANCEL arrive during the expansion.
		assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
		controller.withIntent(intent("188186", "CANCEL")).startCommand(0, ++startId);
		// Releasing the feed lets the blocked request finish; the first broadcast after the start
		// must be the cancellation error.
		feedReleased.countDown();
		for (int i = 0; i < 500 && sent.size() == before; i++) {
			Thread.sleep(20);
		}
		Intent error = sent.get(before);
		assertEquals(broadcast("188186", "ERROR"), error.getAction());
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aPageBuildsAListWithoutFeedsAtOnce() {
		Context page = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return pageResources;
			}
		};
		// Type list 4 holds a podcast entry, so the page's playlist needs expanding; list 5 holds
		// only an asset and a stream, so it does not.
		assertTrue(Playlist.isExpandable(page, 4, 1));
		assertFalse(Playlist.isExpandable(page, 5, 1));
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(page);
		builder.playlistId = "Audio175415/playlist_650243_654108_175415";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With no feed to fetch, build() returns at once; the second item takes the stream type,
		// and the id and shuffle mode carry over.
		Playlist playlist = builder.withResources(page, 1, 2, 3, 5).build();
		assertTrue(playlist.getItem(1).trackType.isLiveStream());
		assertEquals(builder.playlistId, playlist.id);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals("Audio175415", playlist.folder);
	}
}

/*
 * Drives the Audio188187 page, which lists a podcast feed with track images, from the launcher
 * through playback, track info and sharing. The class starts the local media server once and adds
 * a route for episode-1.png whose handler releases a latch, so a test can see that the dialog's
 * image really was requested. waitFor stands in for the service system: on each round it hands the
 * page's started intents to the AudioService or playlist-manager controller, runs the main
 * looper's due tasks and sleeps 20 ms, for at most 500 rounds. After those rounds it asserts the
 * condition, so a timeout fails the test at that point.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;

/** The podcast page with track images, opened from the launcher, the stand-in server serving its feed. */
@RunWith(RobolectricTestRunner.class)
public class Audio188187Test {
    /**
     * The first feed item's URL; the playback, tag and share checks all key to it.
     */
    private static final String EPISODE = "http://localhost:8765/episode-1.ogg";

    /**
     * Static because the server is shared by the class. It is counted down on the server thread
     * and stays at zero after the first image request.
     */
    private static final CountDownLatch imageRequested = new CountDownLatch(1);
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Audio188187_PlaylistManager> manager;
    private ServiceController<AudioService> player;
    private Audio188187 page;

    /** The stand-in server on its own port, which another page's tests may still hold a while. */
    @BeforeClass
    public static void startServer() throws Exception {
        File media = new File("../stubs/media");
        // Retries every 200 ms; the 301st failed bind, after about a minute of waiting, is thrown.
        for (int i = 0; server == null; i++) {
            try {
                server = MediaServer.start(MediaServer.PORT, media);
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // Added after the server has started. Each request counts the latch down first, then sends
        // the file's bytes with a 200 and their exact length.
        server.createContext("/episode-1.png", exchange -> {
            imageRequested.countDown();
            byte[] image = Files.readAllBytes(new File(media, "episode-1.png").toPath());
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // Both services are only created. The page gets AudioService's binder from the next line,
        // and waitFor delivers the starts.
        manager = Robolectric.buildService(Audio188187_PlaylistManager.class).create();
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(null));

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        int position = 0;
        // Each PAGES row holds its page class at index 1; the loop finds this page's row and
        // clicks it through onItemClick, using the position as the id as well.
        while (Activity000.PAGES[position][1] != Audio188187.class) {
            position++;
        }
        launcher.onItemClick(null, null, position, position);
        page = Robolectric.buildActivity(Audio188187.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // The feed is fetched and parsed in the background, so setup returns before the list has
        // rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    /** Runs the services the page starts and the main looper until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds costs no wait.
        // Every intent is started with id 1.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                    player.withIntent(intent).startCommand(0, 1);
                } else if (intent.getComponent().getClassName().equals(Audio188187_PlaylistManager.class.getName())) {
                    manager.withIntent(intent).startCommand(0, 1);
                }
            }
            // idle runs only the tasks already due and does not move the looper's clock.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theFeedExpandsIntoTheList() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter();
        // The feed yields two items, and the first carries its image URL as well as its media URL.
        assertEquals(2, adapter.getItemCount());
        AudioItem first = (AudioItem) adapter.getItem(0);
        assertEquals("Episode One", first.title);
        assertEquals(EPISODE, first.url);
        assertEquals("http://localhost:8765/episode-1.png", first.imageUrl);
        assertEquals("Episode Two", ((AudioItem) adapter.getItem(1)).title);
    }

    @Test
    public void aTrackPlaysThroughTheService() throws Exception {
        // Gives only this source a 5000 ms duration, so the player can prepare it and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(5000, 0));
        page.onTrackClick(0);
        waitFor(() -> player.get().getState() == AudioService.PlayerState.Playing);
        assertEquals(EPISODE, player.get().getCurrentItem().url);
    }

    @Test
    public void trackInfoShowsTheTagsAndImageAndSharesTheTrack() throws Exception {
        DataSource source = DataSource.toDataSource(EPISODE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Podcast");
        // A menu item with id 0 and group 6, passed straight to onContextItemSelected in place of
        // a pick from a context menu.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        page.onContextItemSelected(trackInfo);
        // The page shows a support AlertDialog, so the check needs both its type and its showing
        // state.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The root view takes in the whole dialog window, so the other fields are found from it.
        View view = dialog.findViewById(R.id.title_text).getRootView();
        assertEquals("Welcome", text(view, R.id.title_text));
        assertEquals("Stand-in Host", text(view, R.id.artist_text));
        assertEquals("Stand-in Podcast", text(view, R.id.album_text));
        assertEquals(EPISODE, text(view, R.id.url_text));
        assertEquals(View.VISIBLE, view.findViewById(R.id.track_image).getVisibility());
        // The image loads in the background; this waits until the server's handler has seen the
        // request.
        waitFor(() -> imageRequested.getCount() == 0);

        // The neutral button shares; idling runs the work the click posts before the started
        // activity is read.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share text is the title with artist and album in parentheses, then the URL.
        assertEquals("Listening to Welcome (Stand-in Host, Stand-in Podcast) " + EPISODE,
                share.getStringExtra(Intent.EXTRA_TEXT));

        // A stream whose lookup failed before is shown without one, and shared as itself.
        dialog.dismiss();
        page.lookupError = "http://localhost:8765/night-shift.ogg";
        page.pendingTrackItem = new AudioItem(page.lookupError, "Night shift", "", AudioItem.TrackType.STREAM);
        // Shows the same dialog again, so the dialog variable still refers to it and can be waited
        // on.
        page.showDialog(Audio188187.GET_TRACK_INFO_DIALOG_ID);
        waitFor(() -> dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // For this stream only the URL follows the prefix.
        assertEquals("Listening to " + page.lookupError,
                shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFailedLookupToasts() throws Exception {
        // An asset that cannot be opened makes the lookup fail, and the page toasts the matching
        // message.
        page.pendingTrackItem = new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET);
        page.showDialog(Audio188187.GET_TRACK_INFO_DIALOG_ID);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives the Audio188180 radio page end to end under Robolectric. Setup opens the page from the
 * launcher, and run() hands each started service intent to AudioService or to the page's playlist
 * manager. The tests check the list, playback of the streams, and the track-info dialog in several
 * cases: a live stream, a server that is down, a lookup that fails during a rotation, and an
 * asset's tags. holdPort owns the local server's port. Setup takes it with a live server, and a
 * test can swap that server for a socket that drops every connection; freePort then releases
 * whichever of the two is open.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.List;

import stubs.MediaServer;

/**
 * The radio page opened from the launcher, with the player service it binds, its playlist manager
 * and the stand-in media server for its streams and podcast feed. Each job goes through the page's
 * own views and menus.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio188180Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The separator the track-info texts use between their lines.
     */
    private final String line = System.getProperty("line.separator");
    private ServiceController<Audio188180_PlaylistManager> manager;
    private AudioService service;
    private ActivityController<Audio188180> controller;
    private Audio188180 page;
    private int startId;
    private HttpServer server;
    /**
     * The socket that holds the port while the server is down. It is null unless holdPort(false)
     * ran.
     */
    private ServerSocket down;

    @Before
    public void openFromTheLauncher() throws Exception {
        // Waits for the port rather than going on without a server, because a test later stops
        // this server by its field.
        holdPort(true);
        // A stream plays on for an hour once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        manager = Robolectric.buildService(Audio188180_PlaylistManager.class).create();
        service = Robolectric.setupService(AudioService.class);
        // The page's bind to AudioService receives this service's binder, so the assertions read
        // the same player the page controls.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView pages = (ListView) launcher.findViewById(R.id.list);
        ListAdapter titles = pages.getAdapter();
        // Clicks each launcher row whose title matches this page's title.
        for (int i = 0; i < titles.getCount(); i++) {
            if (app.getString(R.string.Audio188180_activity_title).equals(titles.getItem(i)))
                pages.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio188180.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity from create through resume and visible, built from the
        // launcher's recorded intent.
        controller = Robolectric.buildActivity(Audio188180.class, intent).setup();
        page = controller.get();
        // Delivers the manager commands from opening, so the playlist is loaded before any test
        // body runs.
        run();
    }

    @After
    public void freePort() throws IOException {
        if (server != null)
            server.stop(0);
        if (down != null)
            down.close();
    }

    /**
     * Takes the stand-in server's port, waiting while another test run on this machine holds it:
     * with up, the stand-in server answers there; else the stand-in stops and a socket drops each
     * connection unanswered, as a server that is down.
     */
    private void holdPort(boolean up) throws Exception {
        if (!up) {
            // Needs the server from setup to be running. Setting the field to null keeps freePort
            // from stopping it twice.
            server.stop(0);
            server = null;
        }
        // Retries every 200 ms. On the 601st BindException, after about 120 s, the exception is
        // rethrown.
        for (int tries = 0; ; tries++) {
            try {
                if (up) {
                    server = MediaServer.start(MediaServer.PORT, new File("../stubs/media"));
                } else {
                    // The socket is bound on the test thread, so a BindException reaches the retry
                    // here instead of the background thread.
                    final ServerSocket socket = new ServerSocket(MediaServer.PORT);
                    down = socket;
                    // Accepts each connection and closes it at once, so a client gets a connection
                    // that ends without any reply.
                    Thread thread = new Thread(() -> {
                        try {
                            while (true)
                                socket.accept().close();
                        } catch (IOException e) {
                            // closed after the test
                        }
                    });
                    // Marked daemon so a thread blocked in accept cannot keep the JVM alive. When
                    // freePort closes the socket, accept throws and the loop ends.
                    thread.setDaemon(true);
                    thread.start();
                }
                return;
            } catch (BindException e) {
                if (tries == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * Hands the intents the page started to its playlist manager, which works on its own thread and
     * stops itself when one is done, and to the player, as the system does; lets the page take
     * their broadcasts.
     */
    private void run() throws InterruptedException {
        // Runs only the tasks due now, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(command.getComponent().getClassName())) {
                service.onStartCommand(command, 0, 1);
            } else {
                // Each manager command gets a fresh start id, and the wait that follows polls up
                // to about 10 s for the manager's matching stopSelf.
                manager.withIntent(command).startCommand(0, ++startId);
                for (int i = 0; i < 500 && shadowOf(manager.get()).getStopSelfId() != startId; i++)
                    Thread.sleep(20);
            }
            // Lets the page take this command's broadcasts before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A row, after the layout pass that the next frame would do. */
    private View row(int position) {
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // Measures and lays out at the current size, which binds the rows a pending scroll brings
        // into view. The caller scrolls first when a row is off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Returns null for a row that is not laid out, so reading itemView then throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        page.findViewById(id).performClick();
        run();
    }

    /** Long-presses a row and picks "Track info" in its context menu, then waits for the lookup's dialog. */
    private View trackInfo(int position) throws InterruptedException {
        assertTrue(row(position).performLongClick());
        Dialog contextMenu = ShadowDialog.getLatestDialog();
        ((AlertDialog) contextMenu).getListView().performItemClick(null, 0, 0);
        // Polls about 10 s for a showing dialog, other than the context menu, that has the
        // track-info title view.
        for (int i = 0; i < 500; i++) {
            run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != contextMenu && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog.getWindow().getDecorView();
            Thread.sleep(20);
        }
        fail("no track info dialog");
        return null;
    }

    @Test
    public void listComesThroughTheManagerWithThePastShowsAndRefreshExpandsItAgain() throws InterruptedException {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String answer = "com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.broadcast.";
        // Entries 0 and 1 are the two broadcasts the manager sent while the page loaded.
        assertEquals(answer + "PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals(answer + "PLAYLIST_EXPANDED", sent.get(1).getAction());
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Night shift radio", text(row(0), R.id.title));
        assertEquals("The same station through a second stream address.", text(row(1), R.id.description));
        assertEquals("Station ident", text(row(2), R.id.title));
        // Scrolls so that the next row() layout binds rows 3 and 4 as well.
        list.scrollToPosition(4);
        assertEquals("Episode One", text(row(3), R.id.title));
        assertEquals("Episode Two", text(row(4), R.id.title));

        assertNotNull(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // Records the size before the refresh, so the first broadcast after it can be read by
        // index.
        int before = sent.size();
        shadowOf(page).clickMenuItem(R.id.refresh);
        run();
        assertEquals(answer + "PLAYLIST_EXPANDED", sent.get(before).getAction());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void controlsPlayTheStreams() throws InterruptedException {
        View controls = page.findViewById(R.id.music_controls);
        // With no track chosen, play starts the first row, the main stream.
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("http://localhost:8765/stream", service.getCurrentItem().url);
        assertEquals("Night shift radio", text(controls, R.id.track_title));
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());

        // next moves to row 1, the relay, and that row becomes activated.
        click(R.id.next);
        assertEquals("Night shift relay", service.getCurrentItem().title);
        assertTrue(row(1).isActivated());
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        shadowOf(page).clickMenuItem(R.id.stop);
        run();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void trackInfoShowsTheStatusOfTheStream() throws Exception {
        // Row 0 is the stream on the live server, which reports zero listeners here.
        View info = trackInfo(0);
        assertEquals("Night shift radio" + line + line + "night-shift", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online" + line + "Listeners: 0 (0 unique)"));
        assertTrue(status, status.contains(line + "Max listeners: 32" + line));
    }

    @Test
    public void trackInfoWithTheServerDownShowsTheTrackAndRemembersTheStream() throws Exception {
        // Swaps the server for the socket that drops connections before the lookup starts.
        holdPort(false);
        View info = trackInfo(1);
        assertEquals("Night shift relay", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("The same station through a second stream address.", text(info, R.id.description_text));
        // The page keeps the stream address whose status could not be read in lastBadHtml.
        assertEquals("http://localhost:8765/stream?relay=2", page.lastBadHtml);
    }

    @Test
    public void lookupFailingDuringARotationSaysItGotNoTrackInfo() throws Exception {
        holdPort(false);
        // Starts the lookup against the downed port without waiting for its dialog.
        assertTrue(row(0).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The failed lookup comes back on the main thread just before the screen turns: the old
        // page takes it, and the new one finds its progress dialog with nothing to look up.
        for (int i = 0; i < 500 && page.pendingTrackInfoItem != null; i++) {
            // Runs main-thread tasks one at a time, so the loop stops right after the task that
            // delivers the failure and clears pendingTrackInfoItem.
            Thread.sleep(20);
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // recreate builds a new page from the old one's saved state, the way a rotation does.
        controller.recreate();
        page = controller.get();
        run();
        // Robolectric does not restore managed dialogs; the platform shows it again.
        page.showDialog(Audio188180.DIALOG_GETTING_TRACK_INFO);
        run();
        // The restored progress dialog finds nothing to look up, so the new page reports failure
        // through a toast.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAsset() throws Exception {
        // The retriever stands in for the asset's own tags, which are the same.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Built like the DataSource transform's key, "asset@" plus the asset's start offset, so
        // these tags match the descriptor the page opens.
        String ident = "asset@" + app.getAssets().openFd("Audio188180/ident.ogg").getStartOffset();
        // No title tag is registered, and the dialog title still shows the playlist's title.
        ShadowMediaMetadataRetriever.addMetadata(ident, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Espeak Voice");
        ShadowMediaMetadataRetriever.addMetadata(ident, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mivorio Radio");
        ShadowMediaMetadataRetriever.addMetadata(ident, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // Row 2 is the ident asset, so its lookup reads the tags registered above.
        View info = trackInfo(2);
        assertEquals("Station ident", text(info, R.id.title_text));
        assertEquals("Espeak Voice", text(info, R.id.artist_text));
        assertEquals("Mivorio Radio", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
    }
}

/*
 * Drives the Audio188183 page end to end under Robolectric, starting from a click on its title in
 * the launcher list. Setup serves the media folder over HTTP and makes every prepared track last
 * 65000 ms. It also creates the playlist manager service and binds the player service to one
 * instance the tests can query. Each user action ends in run(), which drains the services the app
 * started. Player intents go straight to the bound service, while manager intents are handed over
 * one at a time and awaited until the manager stops itself. Tests then check the broadcasts, list
 * rows, controls, toasts and dialogs the page produced.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import java.time.Duration;
import java.util.List;

import stubs.MediaServer;

/**
 * The Audio188183 page opened from the launcher, with the stand-in media server serving its
 * podcast feed. The services the page starts run as the system would run them: its playlist
 * manager's intents one after another, the player bound and started.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio188183Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Audio188183_PlaylistManager> manager;
    private AudioService service;
    private ActivityController<Audio188183> controller;
    private Audio188183 page;
    /**
     * Start id of the manager's latest command. run() waits until the manager stops itself with
     * this same id, so it must rise by one for each command and never repeat.
     */
    private int startId;
    /**
     * Stays null when the port was already taken, so stopServer leaves a server it did not start
     * running.
     */
    private HttpServer server;

    @Before
    public void openFromTheLauncher() throws IOException, InterruptedException {
        // A BindException means something already listens on the port; that server is used as is.
        try {
            server = MediaServer.start(MediaServer.PORT, new File("../stubs/media"));
        } catch (BindException e) {
            // The stand-in already answers there.
        }
        // Every data source reports a 65000 ms duration and no preparation delay, so the total
        // time shows as "1:05" (65 s is 1 min 5 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // Created but not started: its commands arrive only through run(), which numbers them.
        manager = Robolectric.buildService(Audio188183_PlaylistManager.class).create();
        service = Robolectric.setupService(AudioService.class);
        // A bind to the AudioService component now returns this service's own binder, so the page
        // and the test act on the same player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView pages = (ListView) launcher.findViewById(R.id.list);
        ListAdapter titles = pages.getAdapter();
        for (int i = 0; i < titles.getCount(); i++) {
            // Matching by title rather than position keeps the test working if the launcher list
            // changes order.
            if (app.getString(R.string.Audio188183_activity_title).equals(titles.getItem(i)))
                pages.performItemClick(null, i, i);
        }
        // The page is built from the exact intent the launcher started, so it sees the same
        // extras; setup() takes it through create, start and resume.
        controller = Robolectric.buildActivity(Audio188183.class, shadowOf(launcher).getNextStartedActivity()).setup();
        page = controller.get();
        // Lets the first playlist load finish, so every test starts with the list filled.
        run();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Hands the intents the page started to its playlist manager, which works on its own thread and
     * stops itself when one is done, and to the player; lets the page take their broadcasts.
     */
    private void run() throws InterruptedException {
        // Runs main-looper tasks due within the next 20 ms, so services started from posted work
        // are queued before the loop reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Keeps going until no started service is left, because handling one intent and idling can
        // start more.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // The player gets its command directly with start id 1, and nothing waits on it
                // afterwards.
                service.onStartCommand(intent, 0, 1);
            } else {
                manager.withIntent(intent).startCommand(0, ++startId);
                // Polls at most 500 times with 20 ms sleeps, about 10 s, and exits as soon as the
                // manager's stopSelf id equals this command's id. A timeout is not reported here;
                // it surfaces in later assertions.
                for (int i = 0; i < 500 && shadowOf(manager.get()).getStopSelfId() != startId; i++)
                    Thread.sleep(20);
            }
            // Delivers the broadcasts the manager sent to the page's receivers before the next
            // intent is handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private RecyclerView list() {
        return (RecyclerView) page.findViewById(R.id.recycler);
    }

    /** A row, after the layout pass that the next frame would do. */
    private View row(int position) {
        RecyclerView list = list();
        // Measuring at the current size and laying out binds adapter changes to view holders.
        // Without this, a holder from the previous layout, or none, would be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The position must be laid out on screen; otherwise no holder is found and this throws a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(View view) throws InterruptedException {
        view.performClick();
        run();
    }

    private void menu(int id) throws InterruptedException {
        shadowOf(page).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks an item of its context menu: 0 is "Track info", 1 "Share". */
    private void contextMenu(int position, int item) throws InterruptedException {
        // The long press must be handled. The context menu it opens is then the latest dialog, an
        // AlertDialog whose list holds the items.
        assertTrue(row(position).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        run();
    }

    /** Waits for the track info dialog of the lookup that "Track info" started. */
    private View trackInfo(int position) throws InterruptedException {
        contextMenu(position, 0);
        // Each round calls run() so the lookup's result can reach the page. The wait is bounded at
        // 500 rounds of 20 ms.
        for (int i = 0; i < 500; i++) {
            run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text view tells the info dialog apart from the context menu, which is also
            // a dialog.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog.getWindow().getDecorView();
            Thread.sleep(20);
        }
        fail("no track info dialog");
        // Unreachable, since fail throws; it only satisfies the return type.
        return null;
    }

    @Test
    public void opensByLoadingThenExpandingItsFeedAndRefreshExpandsItAgain() throws InterruptedException {
        // The broadcasts are recorded in send order since the application started, so the first
        // two are the ones from the initial load.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String manager = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.broadcast.";
        assertEquals(manager + "PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals(manager + "PLAYLIST_EXPANDED", sent.get(1).getAction());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Podcast intro", text(row(0), R.id.title));
        assertEquals("Episode One", text(row(1), R.id.title));
        assertEquals("The second episode: once more.", text(row(2), R.id.description));

        // The refresh's first broadcast is found at the index just past those already recorded.
        int before = sent.size();
        menu(R.id.refresh);
        assertEquals(manager + "PLAYLIST_EXPANDED", sent.get(before).getAction());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnIt() throws InterruptedException {
        View controls = page.findViewById(R.id.music_controls);
        click(row(1));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Episode One", text(controls, R.id.track_title));
        assertEquals("1:05", text(controls, R.id.time_total));
        // The row of the track that plays is marked activated.
        assertTrue(row(1).isActivated());

        click(page.findViewById(R.id.pause));
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(page.findViewById(R.id.play));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        click(page.findViewById(R.id.next));
        assertEquals("Episode Two", service.getCurrentItem().title);
        click(page.findViewById(R.id.prev));
        assertEquals("Episode One", service.getCurrentItem().title);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void shuffleAndRepeatIndicatorsSetTheModesAndSaySo() throws InterruptedException {
        // One tap from the mode set up for the test moves repeat to a single track and shows a
        // toast.
        click(page.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(page.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void goToCurrentTrackSaysWhenNoneIsPlaying() throws InterruptedException {
        menu(R.id.goto_current_track);
        // With nothing playing, the menu item only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        click(row(2));
        // Clearing the toasts here means a null latest toast proves the second pick showed none.
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() throws InterruptedException {
        menu(R.id.share);
        // With nothing playing, the share text names no track.
        assertEquals("Listening to Mivorio", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Share from row 1's context menu names that row's track and its URL.
        contextMenu(1, 1);
        assertEquals("Listening to Episode One http://localhost:8765/episode-1.ogg",
                shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(row(2));
        menu(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode Two http://localhost:8765/episode-2.ogg", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAsset() throws Exception {
        // The shadow retriever reads no file: it is told the asset's own tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = "asset@" + app.getAssets().openFd("Audio188183/intro.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Espeak Voice");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mivorio Podcasts");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        View info = trackInfo(0);
        assertEquals("Podcast intro", text(info, R.id.title_text));
        assertEquals("Espeak Voice", text(info, R.id.artist_text));
        assertEquals("Mivorio Podcasts", text(info, R.id.album_text));
        assertEquals("2025", text(info, R.id.year_text));
        // For an asset track the shoutcast field stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedSaysSo() throws InterruptedException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio188183/playlist_650243_654108_188183", "");
        // Makes a playlist of one asset track, named gone.ogg, and sets it as current.
        Audio188183_PlaylistManager.setCurrentPlaylist(expander.addTracks(
                new String[] {"gone.ogg"}, new String[] {"Gone"}, new String[] {""}, new String[] {"asset"}).build());
        // This is the broadcast the manager sends after expanding, so the page reloads its list to
        // the single track.
        app.sendBroadcast(new Intent("com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        run();
        contextMenu(0, 0);
        // Reading the tags fails here, so the page shows a toast instead of a dialog.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationReloadsTheListAndKeepsThePlayingTrackAndTheTrackInfo() throws InterruptedException {
        // Plays row 2 and opens the info dialog for row 1, so playing track and dialog differ.
        click(row(2));
        trackInfo(1);
        controller.recreate();
        page = controller.get();
        // The new page instance reloads its list through the manager.
        run();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Episode Two", text(page.findViewById(R.id.music_controls), R.id.track_title));
        assertTrue(row(2).isActivated());
        // Robolectric does not bring managed dialogs back, so the test shows it again the way the
        // platform would. The owner and title prove it is built by the new page for row 1's track.
        page.showDialog(Audio188183.TRACK_INFO_DIALOG_ID);
        Dialog info = ShadowDialog.getLatestDialog();
        assertSame(page, info.getOwnerActivity());
        assertEquals("Episode One", text(info.getWindow().getDecorView(), R.id.title_text));
    }
}

/*
 * Drives the Audio188184 page end to end under Robolectric, opened through its title in the
 * launcher list. Setup serves the media folder over HTTP and gives every prepared track 65000 ms.
 * It also creates the playlist manager service and binds the player service to one instance the
 * tests can query. After each action, run() hands started player intents to the service directly.
 * Manager intents are delivered one at a time, and each is awaited until the manager stops itself
 * with that command's start id. The list mixes asset readings with feed episodes, and tests check
 * playback, modes kept across recreation, sharing and track-info dialogs.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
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
import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import stubs.MediaServer;

/**
 * The Audio188184 page opened from the launcher, with the player service it binds, its playlist
 * manager and the stand-in media server that holds its podcast feed. Robolectric does not save and restore an
 * activity's managed dialogs, so after a rotation the test shows the open dialog again, as the
 * platform does.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio188184Test {
    /**
     * URL of the first feed episode. The page's row 2 plays it, and share text and tag lookups are
     * keyed by it.
     */
    private static final String EPISODE = "http://localhost:8765/episode-1.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Audio188184_PlaylistManager> manager;
    private AudioService service;
    private ActivityController<Audio188184> controller;
    private Audio188184 page;
    /**
     * Start id of the latest manager command. It rises by one per command so run() can tell when
     * that command has finished.
     */
    private int startId;
    /**
     * Null when the port was already taken, so stopServer only stops a server this setup started.
     */
    private HttpServer server;

    @Before
    public void openFromTheLauncher() throws Exception {
        try {
            server = MediaServer.start(MediaServer.PORT, new File("../stubs/media"));
        } catch (BindException e) {
            // The stand-in already answers there.
        }
        // Every track plays for 65 s once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        manager = Robolectric.buildService(Audio188184_PlaylistManager.class).create();
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView pages = (ListView) launcher.findViewById(R.id.list);
        ListAdapter titles = pages.getAdapter();
        for (int i = 0; i < titles.getCount(); i++) {
            if (app.getString(R.string.Audio188184_activity_title).equals(titles.getItem(i)))
                pages.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Fails early if the launcher click started some other page.
        assertEquals(Audio188184.class.getName(), intent.getComponent().getClassName());
        // setup() takes the page through create, start and resume with the launcher's intent.
        controller = Robolectric.buildActivity(Audio188184.class, intent).setup();
        page = controller.get();
        // Lets the first load finish before each test.
        run();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Hands the intents the page started to its playlist manager, which works on its own thread and
     * stops itself when one is done, and to the player, as the system does; lets the page take
     * their broadcasts.
     */
    private void run() throws InterruptedException {
        // Runs main-looper tasks due within 20 ms, so services started from posted work are
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Loops until no started service is left, because each one handled can start more.
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(command.getComponent().getClassName())) {
                service.onStartCommand(command, 0, 1);
            } else {
                manager.withIntent(command).startCommand(0, ++startId);
                // Polls up to 500 times with 20 ms sleeps, about 10 s, stopping once the manager's
                // stopSelf id equals this command's id.
                for (int i = 0; i < 500 && shadowOf(manager.get()).getStopSelfId() != startId; i++)
                    Thread.sleep(20);
            }
            // Runs the main-looper tasks already due, without moving the clock, so the manager's
            // broadcasts reach the page before the next intent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) page.findViewById(R.id.recycler);
    }

    /** A row, laid out as the next frame would. */
    private View row(int position) {
        RecyclerView list = list();
        // Measuring and laying out at the current size binds pending adapter changes. Without
        // this, the holder could be stale or missing.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The position must be on screen after layout, or no holder exists and this throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        page.findViewById(id).performClick();
        run();
    }

    private void menu(int id) throws InterruptedException {
        shadowOf(page).clickMenuItem(id);
        run();
    }

    /** Long-presses a row and picks the item of its context menu that has this title. */
    private void contextMenu(int position, int titleId) {
        // The long press must be handled; the context menu then opens as the latest dialog.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matching by title keeps the pick correct whatever the item order. If no title
            // matches, nothing is clicked, and the caller runs any resulting work.
            if (page.getString(titleId).equals(items.getItem(i).toString()))
                menu.getListView().performItemClick(null, i, i);
        }
    }

    /** Picks "Track info" for a row and waits for the lookup's dialog. */
    private View trackInfo(int position) throws InterruptedException {
        // Unlike the other actions, the pick itself does not call run(). The loop below runs
        // pending work each round and waits at most 500 rounds of 20 ms.
        contextMenu(position, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 500; i++) {
            run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the info dialog has title_text, which tells it apart from the context menu.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog.getWindow().getDecorView();
            Thread.sleep(20);
        }
        fail("no track info dialog");
        // Never reached, since fail throws; this only satisfies the return type.
        return null;
    }

    @Test
    public void listComesThroughTheManagerWithTheFeedsEpisodesAndRefreshExpandsItAgain() throws InterruptedException {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String answer = "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.";
        // Broadcasts are recorded in send order, so the initial load's two are first.
        assertEquals(answer + "PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals(answer + "PLAYLIST_EXPANDED", sent.get(1).getAction());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("First reading", text(row(0), R.id.title));
        assertEquals("Another short reading stored with the app.", text(row(1), R.id.description));
        assertEquals("Episode One", text(row(2), R.id.title));
        // Row 3 is scrolled into view first, since row() only finds laid-out rows.
        list().scrollToPosition(3);
        assertEquals("The second episode: once more.", text(row(3), R.id.description));

        // Refresh has to be on the toolbar's menu before it is picked.
        assertNotNull(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // The refresh's first broadcast is found just past the ones already recorded.
        int before = sent.size();
        menu(R.id.refresh);
        assertEquals(answer + "PLAYLIST_EXPANDED", sent.get(before).getAction());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnIt() throws InterruptedException {
        View controls = page.findViewById(R.id.music_controls);
        row(2).performClick();
        run();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(EPISODE, service.getCurrentItem().url);
        assertEquals("Episode One", text(controls, R.id.track_title));
        assertEquals("1:05", text(controls, R.id.time_total));
        // While playing, play is hidden; pause brings it back.
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertTrue(row(2).isActivated());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly, as a user drag would, with 30000 ms. The player
        // then reports 30 when divided by 1000, and the current time shows "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30, service.getPosition() / 1000);
        assertEquals("0:30", text(controls, R.id.time_current));

        click(R.id.prev);
        // From Episode One at row 2, previous moves to row 1.
        assertEquals("Second reading", service.getCurrentItem().title);
        assertEquals("Second reading", text(controls, R.id.track_title));
        click(R.id.next);
        assertEquals("Episode One", service.getCurrentItem().title);

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Stop clears the title in the controls.
        assertEquals("", text(controls, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatGoToThePlayerAndStay() throws InterruptedException {
        ImageButton repeat = (ImageButton) page.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The repeat button's icon switches to the drawable for repeating one track.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // Picking from the menu sets repeat to all tracks, replacing the one-track mode.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // Kept in the preferences: the page opened again checks them in its menu.
        controller.recreate();
        page = controller.get();
        run();
        Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        // Calls onPrepareOptionsMenu by hand so the page marks the saved modes as checked.
        page.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void goToCurrentTrackNeedsATrackThatPlays() throws InterruptedException {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        row(2).performClick();
        run();
        // After reset, a count of zero proves the second pick showed no toast.
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() throws InterruptedException {
        row(2).performClick();
        run();
        menu(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With Episode One playing, share sends its title and URL.
        assertEquals("Listening to Episode One " + EPISODE, share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(0, R.string.audio_context_menu_share);
        // Share from row 0's context menu names that asset reading without a URL.
        assertEquals("Listening to First reading",
                shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The retriever stands in for the asset's own tags, which are the same. */
    private void tag(String asset, int key, String value) throws Exception {
        // Each file descriptor maps to the key "asset@" plus its start offset. Setting the same
        // transform on every call is harmless.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built from the asset's own offset, so the retriever returns the registered
        // tags when the page opens this asset.
        long offset = app.getAssets().openFd(asset).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, key, value);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        tag("Audio188184/reading-1.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Espeak Voice");
        tag("Audio188184/reading-1.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mivorio Readings");
        tag("Audio188184/reading-1.ogg", MediaMetadataRetriever.METADATA_KEY_DATE, "2025");
        View info = trackInfo(0);
        assertEquals("First reading", text(info, R.id.title_text));
        assertEquals("Espeak Voice", text(info, R.id.artist_text));
        assertEquals("Mivorio Readings", text(info, R.id.album_text));
        assertEquals("2025", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short reading stored with the app.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheFileReadsItsTagsByItsUrl() throws Exception {
        // The key is the one the retriever gets for this URL with empty headers, so the lookup for
        // row 2 finds this artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Host");
        View info = trackInfo(2);
        assertEquals("Episode One", text(info, R.id.title_text));
        assertEquals("Stand-in Host", text(info, R.id.artist_text));
        // With no album tag registered, the album field is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesTheFailureToast() throws InterruptedException {
        // Sets the item the dialog would look up to an asset that is not packaged, then asks for
        // dialog id 3.
        page.pendingTrackInfoItem = new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET);
        page.showDialog(3);
        run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // After the failure toast, no dialog of that id is kept and the pending item is cleared.
        assertNull(shadowOf(page).getDialogById(3));
        assertNull(page.pendingTrackInfoItem);
    }

    @Test
    public void rotationKeepsTheListThePlayingTrackAndTheTrackInfo() throws Exception {
        // Plays row 2 and opens the info dialog for row 1, so playing track and dialog differ.
        row(2).performClick();
        run();
        trackInfo(1);
        controller.recreate();
        page = controller.get();
        run();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Episode One", text(page.findViewById(R.id.music_controls), R.id.track_title));
        assertTrue(row(2).isActivated());
        // Dialog id 2 is shown again by hand because Robolectric does not restore managed dialogs.
        // Its owner and title prove the new page built it for row 1's track.
        page.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertSame(page, info.getOwnerActivity());
        assertEquals("Second reading", text(info.getWindow().getDecorView(), R.id.title_text));
    }
}

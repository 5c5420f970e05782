/*
 * Drives the Audio175415 playlist page end to end under Robolectric. Setup opens the page through
 * the launcher's list, then run() hands each started service intent to either AudioService or the
 * playlist manager. The tests then check the list, the player controls, the shuffle and repeat
 * indicators, sharing, and the track-info dialog, including across rotations. The fields hold what
 * setup builds and every test shares: the manager's controller, the service bound into the
 * application, the activity controller and page, a running start id, and the HTTP server. Any
 * action that starts a service must be followed by run(), or the page never receives the
 * broadcasts that result; click() and menu() already do this.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.List;

import stubs.MediaServer;

/**
 * The Audio175415 page opened from the launcher, with the player service it binds, its playlist
 * manager and the stand-in media server for its stream and podcast feed. Each job goes through the
 * page's own views and menus.
 * Robolectric does not save and restore an activity's managed dialogs, so after a rotation a test
 * shows the dialog that was open again (2: track info, 3: getting track info), as the platform does.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio175415Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Audio175415_PlaylistManager> manager;
    private AudioService service;
    private ActivityController<Audio175415> controller;
    private Audio175415 page;
    /**
     * Counts the start commands given to the manager. run() waits until the manager's last
     * stopSelf id equals this count.
     */
    private int startId;
    private HttpServer server;

    @Before
    public void openFromTheLauncher() throws IOException, InterruptedException {
        try {
            // If the port is taken, server stays null and stopServer leaves it alone.
            server = MediaServer.start(MediaServer.PORT, new File("../stubs/media"));
        } catch (BindException e) {
            // The stand-in already answers there.
        }
        // Every track plays for 65 s once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The manager is only created, not started. It receives commands solely through run(), one
        // withIntent and startCommand at a time.
        manager = Robolectric.buildService(Audio175415_PlaylistManager.class).create();
        service = Robolectric.setupService(AudioService.class);
        // When the page binds to AudioService it receives this same service's binder, so the page
        // and the assertions work on one player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView pages = (ListView) launcher.findViewById(R.id.list);
        ListAdapter titles = pages.getAdapter();
        // The row is found by its title string rather than a fixed position. A click is made for
        // each row that matches.
        for (int i = 0; i < titles.getCount(); i++) {
            if (app.getString(R.string.Audio175415_activity_title).equals(titles.getItem(i)))
                pages.performItemClick(null, i, i);
        }
        // The launcher's click only records the intent. The page is then built from that intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio175415.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(Audio175415.class, intent).setup();
        page = controller.get();
        // Delivers the manager commands the page started while opening, so the playlist is loaded
        // before any test body runs.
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
        // idleFor moves the main looper's clock ahead by 20 ms. Tasks posted with a delay inside
        // that window run too, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Keeps going until no started service intent is left. Handling one intent can start
        // another, and the next pass picks it up after the looper idles.
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(command.getComponent().getClassName())) {
                // The player always gets start id 1, because only the manager's stopSelf id is
                // tracked.
                service.onStartCommand(command, 0, 1);
            } else {
                // Each manager command gets a new start id, so the wait below can tell this
                // command's stopSelf apart from an earlier one.
                manager.withIntent(command).startCommand(0, ++startId);
                // Polls every 20 ms, up to 500 times or about 10 s, for the manager's background
                // thread to finish. On timeout it goes on without failing, and a later assertion
                // fails instead.
                for (int i = 0; i < 500 && shadowOf(manager.get()).getStopSelfId() != startId; i++)
                    Thread.sleep(20);
            }
            // Lets the page take the broadcasts this command produced before the next intent is
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView list() {
        return (RecyclerView) page.findViewById(R.id.recycler);
    }

    /** The list after the layout pass that the next frame would do. */
    private RecyclerView layout() {
        RecyclerView list = list();
        // Measuring with EXACTLY specs at the current size applies a pending scrollToPosition
        // without changing the list's bounds.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    /** A row, scrolled into view as a user would. */
    private View row(int position) {
        // Scrolling first makes the RecyclerView bind the row. findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        list().scrollToPosition(position);
        return layout().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The play or pause mark that a row shows. */
    private int mark(int position) {
        ImageView mark = (ImageView) row(position).findViewById(R.id.player_state);
        // Checking visibility first makes a hidden mark fail here, instead of returning the id of
        // a drawable nobody sees.
        assertEquals(View.VISIBLE, mark.getVisibility());
        // getCreatedFromResId gives the resource the drawable was loaded from, which tells the
        // play icon apart from the pause icon.
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        // performClick runs the view's listener at once. run() then delivers whatever service
        // intents that listener started.
        page.findViewById(id).performClick();
        run();
    }

    private void menu(int id) throws InterruptedException {
        // clickMenuItem calls the activity's menu item handling directly, without opening the
        // toolbar's overflow.
        shadowOf(page).clickMenuItem(id);
        run();
    }

    /**
     * Long-presses a row and picks "Track info", its context menu's first item, then waits for the
     * lookup's dialog. Robolectric prepares a managed dialog only when it creates it, so each test
     * opens one.
     */
    private Dialog trackInfo(int position) throws InterruptedException {
        // The long click must be consumed, or no context menu appears.
        assertTrue(row(position).performLongClick());
        // Robolectric shows the context menu as an AlertDialog whose list holds the menu items, so
        // item 0 is picked by clicking that list.
        Dialog contextMenu = ShadowDialog.getLatestDialog();
        ((AlertDialog) contextMenu).getListView().performItemClick(null, 0, 0);
        // A dialog counts only if it is not the context menu, is showing, and has a title_text
        // view, which the progress dialog lacks. The loop polls for about 10 s in all.
        for (int i = 0; i < 500; i++) {
            run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != contextMenu && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog;
            Thread.sleep(20);
        }
        // fail throws an AssertionError, so the null return after it is never reached.
        fail("no track info dialog");
        return null;
    }

    @Test
    public void listComesThroughTheManagerWithTheFeedsEpisodesAndRefreshExpandsItAgain() throws InterruptedException {
        // The shadow keeps every broadcast sent since setup, in order. Entries 0 and 1 are
        // therefore the two the manager sent while the page loaded.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        String answer = "com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.";
        assertEquals(answer + "PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        assertEquals(answer + "PLAYLIST_EXPANDED", sent.get(1).getAction());
        // Five rows: two asset tracks at positions 0 and 1, the radio stream at 2, and the two
        // feed episodes at 3 and 4.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Spoken one", text(row(0), R.id.title));
        assertEquals("A short voice sample stored with the app.", text(row(0), R.id.description));
        assertEquals("Test radio", text(row(2), R.id.title));
        assertEquals("Episode One", text(row(3), R.id.title));
        assertEquals("The second episode: once more.", text(row(4), R.id.description));

        assertNotNull(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // Records the size before the refresh, so the first broadcast after it can be read by
        // index.
        int before = sent.size();
        menu(R.id.refresh);
        assertEquals(answer + "PLAYLIST_EXPANDED", sent.get(before).getAction());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsActOnIt() throws InterruptedException {
        View controls = page.findViewById(R.id.music_controls);
        // Row 2 is the radio stream. Clicking it starts AudioService, and run() delivers that
        // start.
        row(2).performClick();
        run();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Test radio", text(controls, R.id.track_title));
        assertEquals("1:05", text(controls, R.id.time_total));
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertTrue(row(2).isActivated());
        // While the track plays, its row shows the play drawable. After a pause the same row shows
        // the pause drawable.
        assertEquals(R.drawable.ic_play_black_24dp, mark(2));
        assertFalse(row(1).isActivated());
        // Rows other than the current track hide their mark altogether.
        assertEquals(View.GONE, row(1).findViewById(R.id.player_state).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        assertEquals(R.drawable.ic_pause_black_24dp, mark(2));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // Calls the listener with fromUser set to true, as a drag would. Progress is in
        // milliseconds, so 30000 seeks to 30 s, which reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30, service.getPosition() / 1000);
        assertEquals("0:30", text(controls, R.id.time_current));

        // In sequential order, next moves from row 2 to row 3 and prev moves back to row 2.
        click(R.id.next);
        assertEquals("Episode One", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Test radio", service.getCurrentItem().title);

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Stopping leaves the title view empty rather than showing the last track.
        assertEquals("", text(controls, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeTheIndicatorsAndSaySo() throws InterruptedException {
        ImageButton shuffle = (ImageButton) page.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) page.findViewById(R.id.indicator_repeat);
        // Keeps the filter used in sequential mode, to compare against after shuffle is turned on
        // and back off.
        Object sequential = shuffle.getColorFilter();
        menu(R.id.shuffle_mode_on);
        assertNotEquals(sequential, shuffle.getColorFilter());
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // A tap on the shuffle indicator turns shuffle off again and shows a toast. A tap on the
        // repeat indicator moves from repeating one track to repeating all.
        click(R.id.indicator_shuffle);
        assertEquals(sequential, shuffle.getColorFilter());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentScrollsToThePlayingTrack() throws InterruptedException {
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        menu(R.id.goto_current_track);
        // Nothing has played yet, so going to the current track only shows this toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        row(4).performClick();
        run();
        // Scrolling back to the top puts row 4 out of full view, so the later check proves the
        // menu item moved the list.
        list().scrollToPosition(0);
        layout();
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < 4);
        menu(R.id.goto_current_track);
        layout();
        // The menu's scroll brings row 4 just into full view, as the last completely visible row.
        assertEquals(4, rows.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void shareSendsTheListeningText() throws InterruptedException {
        row(2).performClick();
        run();
        menu(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        // The share intent is a plain ACTION_SEND, not wrapped in a chooser.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text joins the track title with its stream address on the local server's port.
        assertEquals("Listening to Test radio http://localhost:8765/stream",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The retriever stands in for the asset's own tags, which are the same. */
    private void tag(String asset, int key, String value) throws Exception {
        // DataSource turns a file-descriptor source into this string key, so each asset is keyed
        // by its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // openFd gives the asset's start offset, the only part of the key that differs between
        // assets.
        long offset = app.getAssets().openFd(asset).getStartOffset();
        // The retriever returns this value when the page reads the same asset through its
        // descriptor.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, key, value);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        tag("Audio175415/one.ogg", MediaMetadataRetriever.METADATA_KEY_TITLE, "Spoken One");
        tag("Audio175415/one.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Espeak Voice");
        tag("Audio175415/one.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mivorio Samples");
        tag("Audio175415/one.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Row 0 is one.ogg. The description comes from the playlist, not from the tags.
        View info = trackInfo(0).getWindow().getDecorView();
        assertEquals("Spoken One", text(info, R.id.title_text));
        assertEquals("Espeak Voice", text(info, R.id.artist_text));
        assertEquals("Mivorio Samples", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A short voice sample stored with the app.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoWithoutReadableTagsShowsTheTrackOnly() throws Exception {
        // Uses the same keying as tag(), but this time an exception is registered, so reading this
        // asset's tags fails.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = app.getAssets().openFd("Audio175415/two.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + offset),
                new IllegalArgumentException("unreadable"));
        View info = trackInfo(1).getWindow().getDecorView();
        assertEquals("Spoken two", text(info, R.id.title_text));
        // With no tags the artist line is hidden, and a file has no stream status line.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A second voice sample stored with the app.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStatusOfTheStream() throws Exception {
        // Row 2 is the radio stream, so the dialog shows the status read from the local server.
        View info = trackInfo(2).getWindow().getDecorView();
        String line = System.getProperty("line.separator");
        // The title, a blank line, then the stream name, joined with the platform's line
        // separator.
        assertEquals("Test radio" + line + line + "night-shift", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // The listener count can vary, so only the prefix and the max-listeners line are checked.
        assertTrue(status, status.startsWith("Stream is online" + line + "Listeners: "));
        assertTrue(status, status.contains(line + "Max listeners: 32" + line));
    }

    @Test
    public void lookupEndingDuringARotationSaysItGotNoTrackInfo() throws Exception {
        // The long press and the context menu pick start the lookup without waiting for its
        // dialog.
        assertTrue(row(0).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The tags come back on the main thread just before the screen turns: the old page takes
        // them, and the new one finds its progress dialog with nothing to look up.
        for (int i = 0; i < 500 && page.pendingTrackInfoItem != null; i++) {
            // Runs main-thread tasks one at a time, so the loop stops right after the task that
            // delivers the tags and clears pendingTrackInfoItem.
            Thread.sleep(20);
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // recreate destroys the page and builds a new one from its saved state, the way a rotation
        // does.
        controller.recreate();
        page = controller.get();
        run();
        // With no lookup pending, the restored progress dialog makes the new page report failure
        // through a toast.
        page.showDialog(Audio175415.DIALOG_GETTING_TRACK_INFO);
        run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lookupOfAnAssetGoesOnAfterARotationThatReloadsTheList() throws Exception {
        // The tag is registered before the lookup starts, so its result can carry it.
        tag("Audio175415/one.ogg", MediaMetadataRetriever.METADATA_KEY_TITLE, "Spoken One");
        assertTrue(row(0).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The screen turns before the tags come back; the new page restores its progress dialog
        // while its list is still loading.
        controller.recreate();
        page = controller.get();
        // The progress dialog is shown before run(), so it is restored while the new page's list
        // has not loaded yet.
        page.showDialog(Audio175415.DIALOG_GETTING_TRACK_INFO);
        run();
        Dialog info = ShadowDialog.getLatestDialog();
        // The result dialog must belong to the new page, not to the destroyed one.
        assertSame(page, info.getOwnerActivity());
        assertEquals("Spoken One", text(info.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void rotationKeepsTheListThePlayingTrackAndTheTrackInfo() throws Exception {
        // The stream is started first, so the restored page has to show it playing.
        row(2).performClick();
        run();
        // Opens the track info for row 4, Episode Two, which the new page must be able to show
        // again.
        trackInfo(4);
        controller.recreate();
        page = controller.get();
        run();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Test radio", text(page.findViewById(R.id.music_controls), R.id.track_title));
        assertTrue(row(2).isActivated());
        // The new page has to fill the dialog with the item chosen before the rotation.
        page.showDialog(Audio175415.DIALOG_TRACK_INFO);
        Dialog info = ShadowDialog.getLatestDialog();
        assertSame(page, info.getOwnerActivity());
        assertEquals("Episode Two", text(info.getWindow().getDecorView(), R.id.title_text));
    }
}

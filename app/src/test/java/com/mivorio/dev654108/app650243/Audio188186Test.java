/*
 * Drives the Audio188186 activity end to end under Robolectric: each test opens it through
 * Activity000's list, taps rows, buttons and menu items, and checks the page, the bound
 * AudioService and the dialogs it opens. Robolectric never runs a started service by itself, so
 * waitFor passes each intent the page starts to the AudioService or playlist-manager controller
 * and then moves the main looper on in 10 ms steps until a condition holds. The helpers row,
 * click, menu, play and trackInfo all end in waitFor, so a test can assert straight after calling
 * one. One HTTP server, started once for the class, serves ../stubs/media on MediaServer.PORT.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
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
import java.util.function.BooleanSupplier;

import stubs.MediaServer;

/**
 * Audio188186 opened from the launcher, with the stand-in media server on the port its arrays
 * name. Robolectric starts no service by itself: the intents the page starts are handed to
 * AudioService and Audio188186_PlaylistManager, and binding hands the page AudioService's binder.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio188186Test {
    /**
     * The share test expects this URL at the end of the shared text, and the tag test keys its
     * metadata to it.
     */
    private static final String EPISODE_ONE = "http://localhost:8765/episode-1.ogg";
    /**
     * Shared by every test in the class; startServer sets it and stopServer closes it.
     */
    private static HttpServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The started-service side of AudioService: waitFor gives it the page's AudioService intents,
     * and its binder is what the page gets when it binds.
     */
    private ServiceController<AudioService> player;
    private ServiceController<Audio188186_PlaylistManager> manager;
    private ActivityController<Audio188186> controller;
    private Audio188186 page;
    /**
     * Each intent waitFor delivers gets the next id, so ids never repeat within a test; JUnit
     * makes a fresh instance per test, so counting restarts at 1.
     */
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        // Another test run on this machine may hold the port for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = MediaServer.start(MediaServer.PORT, new File("../stubs/media"));
            } catch (BindException e) {
                // The 601st failed bind, after 600 waits of half a second (about five minutes), is
                // thrown instead of retried.
                if (i == 600)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        // Every track plays for a minute and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Created but not started; start commands only reach it through waitFor.
        player = Robolectric.buildService(AudioService.class).create();
        // Registers the service's own binder for AudioService, so a bindService call from the page
        // receives it. This must happen before the page is set up.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(null));
        manager = Robolectric.buildService(Audio188186_PlaylistManager.class).create();

        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // Walks the launcher rows until one equals this page's title string; nothing stops the
        // loop if the title is not in the list.
        int row = 0;
        while (!app.getString(R.string.Audio188186_activity_title).equals(list.getAdapter().getItem(row)))
            row++;
        shadowOf(list).performItemClick(row);
        // The item click only records the start intent. Building the activity from that intent
        // keeps whatever extras the launcher put in it, and setup() takes it through create, start
        // and resume.
        controller = Robolectric.buildActivity(Audio188186.class, shadowOf(launcher).getNextStartedActivity()).setup();
        page = controller.get();
        // The list fills asynchronously. Its four rows are the asset, the feed's two episodes and
        // the stream, as the first test checks.
        waitFor(() -> rows() == 4);
    }

    /** Hands the started intents to the services and runs the main thread until done is true. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; ; i++) {
            Intent intent;
            // Drains every queued start, routing each one by class name. A start for any other
            // component is taken off the queue and dropped.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                    player.withIntent(intent).startCommand(0, ++startId);
                else if (intent.getComponent().getClassName().equals(Audio188186_PlaylistManager.class.getName()))
                    manager.withIntent(intent).startCommand(0, ++startId);
            }
            // idleFor moves the paused looper's clock on by 10 ms and runs whatever falls due,
            // including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean())
                return;
            // After 500 rounds without success the test fails, about 5 s of sleeps plus looper
            // time.
            assertTrue(i < 500);
            // A real sleep gives the page's background threads, such as reads from the local
            // server, time to finish.
            Thread.sleep(10);
        }
    }

    private int rows() {
        // Zero until the page has attached an adapter.
        return page.recyclerView.getAdapter() != null ? page.recyclerView.getAdapter().getItemCount() : 0;
    }

    /** The list's row at position, scrolled into view. */
    private View row(int position) throws InterruptedException {
        page.recyclerView.scrollToPosition(position);
        // scrollToPosition only requests a layout; the holder exists only after the looper has run
        // that layout.
        waitFor(() -> page.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return page.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return player.get();
    }

    private void click(int id) throws InterruptedException {
        page.findViewById(id).performClick();
        // A condition that is already true still runs one full round: queued intents are delivered
        // and the looper moves 10 ms.
        waitFor(() -> true);
    }

    private void menu(int id) throws InterruptedException {
        shadowOf(page).clickMenuItem(id);
        waitFor(() -> true);
    }

    private void play(int position) throws InterruptedException {
        row(position).performClick();
        // Returns only once the bound service reports playing, so callers can check the controls
        // right away.
        waitFor(() -> service().isPlaying());
    }

    /** Long-presses a row, picks its context menu's first item, "Track info", and waits for the info. */
    private Dialog trackInfo(int position) throws InterruptedException {
        assertTrue(row(position).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The dialog is taken only after the page reports the info as showing, so it holds the
        // loaded values.
        waitFor(() -> page.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theListIsTheAssetTheFeedsEpisodesAndTheStream() throws Exception {
        String[] titles = {"Welcome", "Episode One", "Episode Two", "Night radio"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        // Loading the list also leaves the page's playlist status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio188186_PlaylistManager.getStatus(page));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsActOnIt() throws Exception {
        play(1);
        assertEquals("Episode One", text(R.id.track_title));
        // Every track has a 60000 ms duration, which the page shows as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());

        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag to 30000 ms would. The service
        // position then reaches 30000, shown as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        waitFor(() -> service().getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // Next from Episode One moves to Episode Two, and prev moves back.
        click(R.id.next);
        assertEquals("Episode Two", service().getNowPlayingText());
        click(R.id.prev);
        assertEquals("Episode One", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeThePlaylistsAndSaySo() throws Exception {
        play(0);
        // Tapping the shuffle indicator turns shuffle on and toasts; the menu item then sets it
        // back to sequential.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

        // The two arrays are parallel. From the initial mode, each tap on the repeat indicator
        // moves one step, ONE_TRACK, then ALL_TRACKS, then OFF, and toasts the matching message.
        int[] messages = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
        }
    }

    @Test
    public void goToCurrentScrollsToThePlayingTrack() throws Exception {
        // With nothing played yet, the menu item only toasts.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        play(3);
        // Scrolls back to the top so the stream row is not fully visible; otherwise the later wait
        // would hold at once.
        row(0);
        assertTrue(page.layoutManager.findLastCompletelyVisibleItemPosition() < 3);
        menu(R.id.goto_current_track);
        waitFor(() -> page.layoutManager.findLastCompletelyVisibleItemPosition() == 3);
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        play(1);
        menu(R.id.share);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Expected text: the listening_to string formatted with the title, a space, then the track
        // URL.
        assertEquals(app.getString(R.string.listening_to, "Episode One") + " " + EPISODE_ONE,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfAFile() throws Exception {
        // ShadowMediaMetadataRetriever keys metadata by data source, so the URL and the empty
        // header map must equal what the page sets on its retriever.
        DataSource source = DataSource.toDataSource(EPISODE_ONE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Podcast");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2024");
        Dialog dialog = trackInfo(1);
        assertEquals("Episode One", text(dialog, R.id.title_text));
        assertEquals("Stand-in Host", text(dialog, R.id.artist_text));
        assertEquals("Stand-in Podcast", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // The description is not among the tags added above.
        assertEquals("The first episode: a welcome.", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheStatusOfTheStream() throws Exception {
        Dialog dialog = trackInfo(3);
        String separator = System.getProperty("line.separator");
        // The stream's title field holds its title, a blank line, then night-shift, joined with
        // the platform line separator.
        assertEquals("Night radio" + separator + separator + "night-shift", text(dialog, R.id.title_text));
        // Only the leading status wording is compared.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoThatCannotBeReadSaysSo() throws Exception {
        // Sets an item whose file cannot be read and opens dialog 3 directly, without the context
        // menu.
        page.trackInfoItem = new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET);
        page.showDialog(3);
        waitFor(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rotationKeepsTheListThePlayingTrackAndTheOpenTrackInfo() throws Exception {
        play(3);
        String status = text(trackInfo(3), R.id.shoutcast_text);
        // recreate destroys the activity and builds a new one from its saved state, so page has to
        // be fetched again.
        controller.recreate();
        page = controller.get();
        waitFor(() -> rows() == 4 && page.showingTrackInfo);
        assertEquals("Night radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertTrue(row(3).isActivated());
        // The reopened dialog must belong to the new activity and keep the status text read before
        // rotation.
        page.showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(page, dialog.getOwnerActivity());
        assertEquals(status, text(dialog, R.id.shoutcast_text));
    }
}

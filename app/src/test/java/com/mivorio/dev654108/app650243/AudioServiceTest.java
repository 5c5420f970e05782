/*
 * Drives AudioService under Robolectric with start intents, then checks the state broadcasts, the
 * now-playing text and the player queries that follow. Setup serves the stubs media folder over
 * HTTP when the port is free, makes every ShadowMediaPlayer source report a TRACK_MS track, and
 * creates the service with a START intent. Each test installs a playlist built from the page's
 * resources and issues actions through send(). It reads the resulting states with states(), which
 * returns only broadcasts not seen before. Cases that depend on time advance the looper clock by
 * TRACK_MS to reach a track's end.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PACKAGE = "com.mivorio.dev654108.app650243";
    /**
     * Length in milliseconds that every source reports; getDuration() is expected to equal it, and
     * advancing the main looper by this much carries a track to its end.
     */
    private static final int TRACK_MS = 1000;

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private HttpServer server;

    @Before
    public void bind() throws IOException {
        // server stays null when the port is already bound, so stopServer then has nothing to
        // stop.
        try {
            server = MediaServer.start(MediaServer.PORT, new File("../stubs/media"));
        } catch (BindException e) {
            // The stand-in already answers there.
        }
        app = RuntimeEnvironment.getApplication();
        // Every data source plays for a second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // The same START intent builds the service and binds it; the ServiceBinder's
        // serviceReference yields the running AudioService, so tests call it directly while
        // commands still go through the controller.
        Intent start = new Intent(PACKAGE + ".audio.action.START", null, app, AudioService.class)
                .putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /** Audio175415's list as the page builds it: two assets, a live stream, its feed's two remote files. */
    private Playlist pagePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Audio175415/playlist_650243_654108_175415";
        return expander.withResources(app, R.array.Audio175415_track_files, R.array.Audio175415_track_titles,
                R.array.Audio175415_track_descriptions, R.array.Audio175415_track_types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index leaves TRACK_INDEX out, for actions such as pause, next or stop that
        // act on the current track.
        if (index >= 0)
            intent.putExtra(PACKAGE + ".extra.TRACK_INDEX", index);
        // Every command uses start id 1; idling then runs the tasks already due on the main looper
        // before the caller asserts, while a track's completion still needs idleFor.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int seen;

    /** The states broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Broadcasts other than STATE_CHANGED, such as ERROR, are skipped here but still counted
        // into seen below.
        for (Intent intent : broadcasts.subList(seen, broadcasts.size())) {
            if ((PACKAGE + ".broadcast.STATE_CHANGED").equals(intent.getAction())) {
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                states.add(intent.getStringExtra(PACKAGE + ".extra.STATE"));
            }
        }
        seen = broadcasts.size();
        return states;
    }

    @Test
    public void playsPausesSkipsAndStopsThePagesPlaylist() {
        Playlist playlist = pagePlaylist();
        service.setPlaylist(playlist);
        // Item 1 is the second asset; with no preparation delay, one command yields both Preparing
        // and Playing.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(TRACK_MS, service.getDuration());

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        // Play while paused resumes the same item: only Playing is broadcast, with no new
        // Preparing.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(playlist.getItem(1), service.getCurrentItem());

        // Next moves to item 2, the live stream, so isStreaming turns true.
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(playlist.getItem(2).title, service.getNowPlayingText());
        assertTrue(service.isStreaming());
        send(service.getPrevAction(), -1);
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());

        // Discards the states of the prev step so that the list after stop holds only its own.
        states();
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        // After stop there is no current item, the text falls back to no_track and the position
        // reads -1.
        assertNull(service.getCurrentItem());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        Playlist playlist = pagePlaylist();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 4 is the last of the five items, so its end exercises the repeat mode.
        send(service.getPlayAction(), 4);
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        assertEquals(Arrays.asList("Stopped"), states());

        // With ALL_TRACKS the end of item 4 wraps to item 0, which starts playing; ONE_TRACK below
        // replays item 4 itself.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        assertEquals(playlist.getItem(0).title, service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        assertEquals(playlist.getItem(4).title, service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDataSourceThatFailsStopsWithAnError() {
        Playlist playlist = pagePlaylist();
        // Setting item 3's URL as a data source now throws IOException, so preparation never
        // starts.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUrl(3)), new IOException("not found"));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 3);
        // Only Stopped is broadcast, with no Preparing, and the ERROR broadcast comes last,
        // carrying the unable_to_play_track message formatted with the item's title.
        assertEquals(Arrays.asList("Stopped"), states());
        Intent error = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(PACKAGE + ".broadcast.ERROR", error.getAction());
        assertEquals(app.getString(R.string.unable_to_play_track, playlist.getItem(3).title),
                error.getStringExtra(PACKAGE + ".extra.ERROR_MESSAGE"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}

/*
 * Runs playback as a small state machine: start commands pick a track from the shared Playlist,
 * startTrack builds a fresh MediaPlayer and prepares it asynchronously, onPrepared starts it, and
 * onCompletion asks the playlist to advance or else stops. Every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it with the player type; track,
 * text, position and error changes have broadcasts of their own. releasePlayer is the only place
 * that drops the player, and it also clears the current item and the prepared and streaming flags,
 * so each new track and each stop begin from nothing. PLAY, PREVIOUS and NEXT have no effect until
 * setPlaylist has been called.
 */
package com.mivorio.dev654108.app650243;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * The background player of the Audio pages: started by their command intents, so playback
 * outlives the page, and bound for its queries. It plays the current track of the playlist it is
 * handed with a MediaPlayer (asset tracks by file descriptor, remote files and streams by URL),
 * broadcasts every change, and stops itself on STOP or an error.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Sent by name in STATE_CHANGED and saved by name with the playlist: keep the names. */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PACKAGE = "com.mivorio.dev654108.app650243";
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /** Where the next prepared track starts, in ms; used once, and only while resumeOnPrepare is set. */
    public int startOffset;
    /**
     * Never cleared here, so while it stays set each prepared track seeks to startOffset when that
     * is above zero.
     */
    private boolean resumeOnPrepare;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; duration, position and seeking are
     * refused before then because the MediaPlayer is not yet prepared.
     */
    private boolean prepared;
    /**
     * Set for every non-asset track, downloadable files included, as soon as a URL data source is
     * set.
     */
    private boolean streaming;
    /**
     * Kept from the last PLAY intent that carried EXTRA_PLAYER_TYPE and echoed in each
     * STATE_CHANGED broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as carrying no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when absent, which play() reads as the playlist's current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous()) {
            startTrack(playlist.getCurrentItem());
        } else if (ACTION_NEXT.equals(action) && playlist != null
                && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.getCurrentItem());
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track being played or prepared; null while stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        // mediaPlayer is non-null whenever prepared is true, because releasePlayer clears both
        // together.
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            // Broadcasts the requested position, not one read back from the player.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setResumeOnPrepare(boolean resumeOnPrepare) {
        this.resumeOnPrepare = resumeOnPrepare;
    }

    /**
     * Plays the track at index (-1: the playlist's current one, else the first). The track already
     * in the player goes on, and resumes when paused; any other one starts from the beginning.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        if (index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        // An index the playlist has no item for returns before the current index changes.
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        // A matching track that is Preparing or Playing is left alone; only Paused resumes.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                mediaPlayer.start();
                setState(PlayerState.Playing);
            }
        } else {
            startTrack(item);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // stopSelf ends only the started state; bound clients keep the service alive, still
        // answering queries in Stopped.
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Prepares item from its start. */
    private void startTrack(AudioItem item) {
        // releasePlayer also nulls currentItem, so it must run before the assignment below.
        releasePlayer();
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        playlist.folder.length() == 0 ? item.url : playlist.folder + "/" + item.url);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closing right after setDataSource is allowed, because MediaPlayer no longer
                // needs the caller's descriptor once that call returns.
                fd.close();
            } else {
                mediaPlayer.setDataSource(item.url);
                streaming = true;
            }
            // Preparation goes on in the background; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // fail() stops and broadcasts ERROR, so no Preparing, TRACK_CHANGED or text broadcast
            // goes out for this track.
            fail(getString(R.string.unable_to_play_track, item.title));
            return;
        }
        // Sent after prepareAsync, while onPrepared can only be delivered later through this
        // thread's looper, so listeners see Preparing before Playing.
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        if (resumeOnPrepare && startOffset > 0)
            player.seekTo(startOffset);
        // Zeroed even when unused, so a later track starts from its beginning unless the offset is
        // set again.
        startOffset = 0;
        player.start();
        setState(PlayerState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes; past the end it stops. */
    @Override
    public void onCompletion(MediaPlayer player) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; when it returns false
        // the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC))
            startTrack(playlist.getCurrentItem());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail(getString(R.string.unable_to_play_track, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    /** Stops first, so the page's Stopped handling does not blank the message. */
    private void fail(String message) {
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleared here, so getCurrentItem is null while stopped and play() treats any track as
        // new.
        currentItem = null;
        prepared = false;
        streaming = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void send(Intent intent) {
        // An intent filter matches only when it lists every category of the intent, so receivers
        // of these broadcasts must list DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}

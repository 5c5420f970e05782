/*
 * Shows a playlist of audio tracks in a RecyclerView, with a bar of music controls that drive a
 * bound AudioService. Commands go to the service as start-service intents, and its state comes
 * back as broadcasts to AudioServiceReceiver. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded, expanded and saved by Audio188184_PlaylistManager.
 * That service takes and returns the playlist through its static current-playlist slot and reports
 * progress through PlaylistManagerReceiver. onStart binds the player and registers the receivers,
 * and onStop saves the playlist and undoes both. Shuffle and repeat modes are stored in shared
 * preferences and always read back from there.
 */
package com.mivorio.dev654108.app650243;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides handling clicks on the control buttons, the activity receives row clicks and
 * context-menu requests from PlaylistAdapter, which is given this instance three times in
 * updateList.
 */
public class Audio188184 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean initialized = true;
    /** Resource of the app name, used when sharing without a track label */
    int appNameRes = -1;
    /** The context menu action that waits for a permission, or -1 if none is pending. */
    private int pendingRequestType = -1;
    /** The index of the selected list item, to be reused after the permission request completes */
    private int pendingItemIndex = -1;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set in onServiceConnected and cleared in onDestroy; every use checks for null because
     * commands can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Only set by cacheServiceConnection; while it is null, the context-menu download and delete
     * actions fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list shown on screen; replaced wholesale when the playlist manager broadcasts a loaded
     * or expanded playlist, or by the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cancelled and dropped in onStop, so a sync running in the background never outlives the
     * visible activity.
     */
    private Audio188184.CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    private int toolbarColor;
    /**
     * Both colors start with the same value and are overwritten by applyThemeColors during
     * onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; playTrackAt binds
     * again when it is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart or
     * play request does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Cleared in onCreate; when set, updateList and onServiceConnected start the first track and
     * clear it again.
     */
    private boolean refreshOnResume;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Chooses the playlist source: true means the manager service loads, expands and saves it;
     * false means onCreate builds it directly from the resource arrays. Kept across recreation in
     * the saved state.
     */
    private boolean playlistExpandable;

    /**
     * The ringtone, notification and alarm entries are only added to a row's context menu, and
     * only acted on, when their flag is true; sharing is on by default.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareActionEnabled = true;

    /** Blinks the current time while playback is paused. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the flag after applying it, so consecutive ticks alternate
                // visible and invisible; the Playing, Preparing and Stopped states stop the timer
                // and force the view visible again.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that created it; used to defer
     * dialog changes out of the dialog callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display at creation time; stays -1 when no display is returned.
     */
    private int rotation = -1;

    /** While the playlist is refreshed, the refresh action is replaced with an indeterminate ProgressBar.
     *  progressPending is set when the progress should be shown but the MenuItem is not available yet. */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; only an expandable playlist can be
     * refreshed.
     */
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text shown as the track title; saved and restored so the title survives recreation
     * before the service reports again.
     */
    private String statusText;

    /**
     * Null until the menu is created and whenever the refresh item was removed;
     * showProgressIndicator falls back to progressPending while it is null.
     */
    private MenuItem refreshMenuItem;


    /**
     * One Toast reused by showToast, so repeated mode toggles update the same toast's text.
     */
    private Toast toast = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio188184_activity_title);

        // The controls live in a ViewStub; it is inflated here so the findViewById calls below can
        // reach the buttons inside it.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id and the music_controls
            // lookups still find it.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) { // nothing was inflated, hide the stub
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, and each listener is attached only
        // when the layout actually contains that button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list is assumed present: recyclerView is used without a null check here and
        // elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set below when the saved state held a track-info request still in progress; together
        // with showingTrackInfo it decides the maximum playlist file age.
        boolean gettingTrackInfo = false;
        // -1 marks the field as not yet chosen; the value from AccentColors is later turned into
        // the app name used in share texts.
        if (appNameRes == -1) {
            appNameRes = AccentColors.getDefault(this);
        }


        // Only on recreation: restores the track-info dialog contents, the pending lookup, the
        // title and the refresh-action flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item means dialog 3 will be shown again and onPrepareDialog restarts
            // the lookup for it.
            gettingTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore state of Refresh action when indeterminate progress bar is pending or not
            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Cleared on every creation; nothing in this method asks for the first track to start on
        // its own.
        refreshOnResume = false;
        // Only starts playlist work when the manager is idle; otherwise its in-flight result
        // arrives through PlaylistManagerReceiver after onStart registers it.
        if (!Audio188184_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio188184_track_types, R.array.Audio188184_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist file up to 24 h old (24*60*60*1000 = 86,400,000 ms) is
                // accepted normally; when the track-info dialog is open or being fetched, 0 is
                // passed as the maximum age instead.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0); // 24 hours
            } else {
                // Non-expandable case: the playlist is assembled synchronously from the four
                // resource arrays, with shuffle and repeat taken from preferences, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio188184/playlist_650243_654108_188184";
                expander = expander.withResources(this,
                        R.array.Audio188184_track_files,
                        R.array.Audio188184_track_titles,
                        R.array.Audio188184_track_descriptions,
                        R.array.Audio188184_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        } else {
            // With the manager busy, a fresh start still has to decide expandability; after
            // recreation the bundle already restored both flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio188184_track_types, R.array.Audio188184_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet at this point, so showProgressIndicator only sets
            // progressPending and onCreateOptionsMenu applies it.
            if (Audio188184_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Detect rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme; onToolbarSwatchReady
        // later repeats this with the swatch text color.
        applyThemeColors(-1);
    }

    /**
     * Colors the controls: -1 resolves the active color from the toolbar theme attribute, any
     * other value is used as given. The inactive color is the theme's secondary text color derived
     * from the active one, or the active color when the attribute does not resolve. Shuffle and
     * repeat start inactive; the other controls take the active color.
     */
    private void applyThemeColors(int color) {
        // Apply theme's primary color
        if (color == -1) {
            int activeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (activeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, activeResId));
            }
        } else {
            activeColor = color;
        }

        // Apply theme's secondary text color
        inactiveColor = activeColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track Info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState and
                                // onPrepareDialog from treating the dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case 3: // Getting track Info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets the item, so
                        // a recreated activity does not restart it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing, rather than dismissing, makes the next showDialog(3) build
                            // the dialog again through onCreateDialog.
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    TextView artistText;
                    TextView albumText;
                    TextView shoutcastText;
                    TextView yearText;
                    TextView descriptionText;
                    View heading;
                    View line;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the placeholder string instead of a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    // Each optional section (artist, album, year, stream details, description)
                    // hides its heading, divider and text together when its value is null or
                    // empty, so no empty headings remain.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll position is posted so it is applied after the dialog has
                            // laid out its text; trackInfoScrollY is read from the view in
                            // onSaveInstanceState and reset to 0 for new info.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio188184.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem track = pendingTrackInfoItem;
                // No pending item, for example after the lookup was cancelled, so the dialog is
                // removed; the removal is posted so it runs after the current show call returns.
                if (track == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else {
                    // Live streams are asked through ShoutcastInfoTask only when their URL differs
                    // from lastBad7Html; for that URL the dialog opens directly with empty
                    // metadata.
                    if (track.trackType.isLiveStream()) {
                        if (isNewHtml(track.url)) {
                            pendingTrackInfoItem = track;
                            ShoutcastInfoTask downloadTask = new ShoutcastInfoTask(new TrackLookupListener(this, track));
                            trackInfoTask = downloadTask;
                            downloadTask.execute(new String[]{track.url});
                        } else {
                            showTrackInfo(track, TrackMetadata2.empty());
                        }
                    } else {
                        // Other tracks are read either from the packaged asset or online; both
                        // loaders report to a TrackMetadataListener for this track.
                        pendingTrackInfoItem = track;
                        MetadataListener listener = new TrackMetadataListener(this, track);
                        if (track.isAsset()) {
                            AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                            trackInfoTask = assetLoader;
                            try {
                                String uri = track.url;
                                // Until the playlist arrives, as when a rotation restores this
                                // dialog while the list loads, the page's playlist id gives it.
                                String folder = playlist != null ? playlist.folder : "Audio188184";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(uri);
                                assetLoader.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailureToast(this));
                                }
                            }

                        } else {
                            OnlineInfoLoader onlineLoader = new OnlineInfoLoader(listener);
                            trackInfoTask = onlineLoader;
                            onlineLoader.execute(new String[]{track.url});
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        ensureStoragePermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    // permission not granted; forget pending request
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.resume();
            PlaylistStatus status = Audio188184_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending; its presence on restore is what marks a lookup
        // as in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBad7Html);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save state of Refresh action when indeterminate progress bar is pending or not
        outState.putBoolean(PROGRESS_PENDING, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The player type extra 0 is also sent with the play intent in onClick.
            Intent intent = new Intent("com.mivorio.dev654108.app650243.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so start and stop always pair up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev654108.app650243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev654108.app650243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev654108.app650243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev654108.app650243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev654108.app650243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev654108.app650243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the service is not connected yet this only disables the seek bar; onServiceConnected
        // calls it again once the service is available.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio188184_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding after a bind request, connected or not. bindRequested is reset so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling these makes the next updateSeekBar look the views up again, and a null title
        // view also makes it rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Share text comes from the service while it has a prepared track, as "listening
                // to <now playing>" unless that text is the no-track placeholder, followed by the
                // track URL when the track shows it. Without a prepared track the playlist's
                // current item is described by buildTrackLabel, and an empty result falls back to
                // the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AccentColors.getName(this, appNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first; the rebuilt list arrives later through
                // PLAYLIST_EXPANDED and the spinner replaces the refresh icon until then.
                savePlaylistState();
                expandPlaylist(); // async
                consumed = true;
                break;
            // The shuffle items leave consumed false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item is left unhandled here.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls so the current track is the first row (offset 0); a playlist without a
                // valid current index shows a toast instead.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  Use
     * this method to dynamically configure the menu for the current state of
     * the UI.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     * @see android.view.MenuItem
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks the shuffle-on entry.
        if (shuffleItem != null) {
            SubMenu subShufModes = shuffleItem.getSubMenu();
            if (subShufModes != null) {
                MenuItem item;
                // Check only the current shuffle option.
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        item = subShufModes.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                        //noinspection ConstantConditions
                        item = subShufModes.findItem(R.id.shuffle_mode_on);
                        break;
                    default:
                        item = subShufModes.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) item.setChecked(true);
            }
        }
        // repeat
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        // Same for repeat: the entry matching the stored mode is checked, with anything unknown
        // treated as OFF.
        if (repeatItem != null) {
            SubMenu subRepModes = repeatItem.getSubMenu();
            if (subRepModes != null) {
                MenuItem item;
                // Check only the current repeat option.
                switch (getRepeatMode()) {
                    case OFF:
                        item = subRepModes.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        //noinspection ConstantConditions
                        item = subRepModes.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        //noinspection ConstantConditions
                        item = subRepModes.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subRepModes.findItem(R.id.repeat_mode_off);
                }
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu adds each entry with the track position as item id and the action as
        // group id. The switch below therefore dispatches on the group, and position is an index
        // into playlist.
        int position = item.getItemId();
        // -1 is not a playlist position, so such items are left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 share one path: system write-settings permission first, then storage
            // permission, and only then setRingtone with the matching RingtoneManager type.
            case 1: // Ringtone
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    } else {
                        ensureStoragePermission(1, position);
                    }
                }
                return true;
            case 2: // Notification
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    } else {
                        ensureStoragePermission(2, position);
                    }
                }
                return true;
            case 3: // Alarm
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    } else {
                        ensureStoragePermission(3, position);
                    }
                }
                return true;
            case 4: // Share
                // The text is built like the toolbar share text; when the playlist or item is
                // missing, a toast is shown and no share intent is sent.
                if (shareMenuEnabled) {
                    String uri = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            uri = buildTrackLabel(track);
                            if (uri.length() == 0) {
                                uri = getString(R.string.listening_to, AccentColors.getName(this, appNameRes));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    Intent shareIntent = null;
                    if (uri != null) {
                        shareIntent = new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, uri);
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11: // Download and play
            {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.url, false, true);
                        } else {
                            Context context = getApplicationContext();
                            Intent intent = new Intent("com.mivorio.dev654108.app650243.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev654108.app650243.extra.FROM_URI", track.url);
                            intent.putExtra("com.mivorio.dev654108.app650243.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            case 12: // Download
            {
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.url, false, false);
                        } else {
                            Context context = getApplicationContext();
                            Intent intent = new Intent("com.mivorio.dev654108.app650243.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev654108.app650243.extra.FROM_URI", track.url);
                            intent.putExtra("com.mivorio.dev654108.app650243.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                return true;
            case 14: // Play track
                playTrackAt(position);
                return true;
            case 15:
                playTrackAt(position);
                return true;
            case 16: // Pause
                // Pause and stop only act when the chosen row is the current track of the playlist
                // the service is playing; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18: // Reset
                // Resets a track's saved progress to 0. For the service's current track it also
                // seeks to 0 without resuming; for any other row it needs the cache service.
                // Example: resetting row 3 while row 5 plays changes only row 3's stored progress,
                // then redraws the list.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startOffset = 0;
                        audioService.setResumeOnPrepare(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19: // Remove From Cache
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.url);
                        } else {
                            final Context context = getApplicationContext();
                            Intent intent = new Intent("com.mivorio.dev654108.app650243.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev654108.app650243.extra.FROM_URI", track.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 6: // Track Info
                // Stores the row's item as pending and shows the progress dialog; onPrepareDialog
                // then starts the lookup that ends in showTrackInfo.
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        pendingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request code passed to startActivityForResult for the write-settings screen and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;


    /** When the user chooses "Set Ringtone", "Notification Sound" or "Alarm Sound" from the context menu and the app
     * may not modify system settings, ask the user to grant that permission in the system settings.
     * The request is kept in pendingRequestType and pendingItemIndex until the result arrives.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingItemIndex = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the system screen where the user can allow this package to modify
                        // system settings; the answer comes back through onActivityResult with
                        // REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev654108.app650243"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    // Any answer other than the positive button, and cancelling below, forgets the
                    // pending action so onActivityResult will not resume it.
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // permission not granted; forget pending request
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // permission not granted; forget pending request
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /** When the user chooses "Set Ringtone" or "Notification Sound" from the context menu and the app does not have permission
     * to write to external storage (so that audio files can be copied to the folder where ringtone files are kept),
     * then call ensureStoragePermission to request WRITE_EXTERNAL_STORAGE. A result of -1 for pendingIndex means
     * a pending request is not in progress and no result is expected.
     */
    private void ensureStoragePermission(int requestType, int index) {
        // Stored first, so the dialog listeners and onRequestPermissionsResult know which action
        // and row are waiting.
        pendingRequestType = requestType;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Here, thisActivity has not been granted the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case Dialog.BUTTON_POSITIVE:
                                // The pending action type (1, 2 or 3) doubles as the permission
                                // request code, which is how onRequestPermissionsResult picks the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio188184.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // permission not granted; forget pending request
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // permission not granted; forget pending request
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission has already been granted
            switch (pendingRequestType) {
                case 1:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, call the desired action
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, call the desired action
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, call the desired action
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * @param position the index of the selected item
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    private void setRingtone(int position, int type) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!isOnCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev654108.app650243.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev654108.app650243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_TYPE", type);  // RingtoneManager.TYPE_...
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the ringtone type for the error toasts; any value other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Yes and No share one click listener, which tells them apart by the button constant; back or
     * tapping outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it to the
     * JSON file. The empty playlist built here carries the id, source, modes and owner, and is
     * handed over through the manager's static slot, since only the resource ids travel as extras.
     * The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio188184_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio188184/playlist_650243_654108_188184";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio188184_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188184_track_files);
        intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188184_track_titles);
        intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188184_track_descriptions);
        intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188184_track_types);

        intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", "Audio188184_playlist.json");
        intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * The playlist travels through the manager's static slot, so it has to be set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.action.SAVE", null, this, Audio188184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", "Audio188184_playlist.json");
        // the playlist is handed over statically instead of as an extra
        Audio188184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxFileAge is in milliseconds; when the file cannot be used the manager broadcasts
     * PLAYLIST_NOT_LOADED and the receiver falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxFileAge) {
        Intent intent = new Intent("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.action.LOAD", null, this, Audio188184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", "Audio188184_playlist.json");
        intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * activity's playlist; then its maximum is the track duration, position and duration -1 show
     * as 0:00, and while playing the one-second refresh loop in seekUpdater starts. Drags reach
     * the service only when they come from the user and this playlist is still playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when the cached title view was
                    // dropped, as onStop and playTrackAt do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second refresh; seekUpdater keeps rescheduling
                        // itself for as long as the service is playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs on the UI thread through the seek bar's message queue. The loop ends when playback
     * stops or when onStop nulls seekBar, since the next tick then posts nothing.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // repeat every second while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the text in statusText even when the title view cannot be found, so it is still
     * saved with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    /**
     * Stores the first fully visible row (-1, when no row is fully visible, becomes 0) in the
     * activity's own preferences, plus the player state and current index when a playlist exists;
     * updateList scrolls back to listIndex. commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor updateValues = savedValues.edit();
                if (updateValues != null) {
                    updateValues.putInt("listIndex", index);
                    if (playlist != null) {
                        updateValues.putString("playerState", playlist.playerState.name());
                        updateValues.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    updateValues.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, and stores the name
     * under REPEAT_MODE, the key getRepeatMode reads, so the preference stays the source of truth.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences savedValues = getSharedPreferences("com.mivorio.dev654108.app650243.AudioActivity", Context.MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor updateValues = savedValues.edit();
            if (updateValues != null) {
                updateValues.putString("REPEAT_MODE", repeatMode.name());
                updateValues.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the activity's playlist and, separately, the service's playlist, except when
     * isIdenticalTo reports the service's list matches the activity's just-shuffled one. The mode
     * name is stored under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    !(playlist != null && servicePlaylist.isIdenticalTo(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences savedValues = getSharedPreferences("com.mivorio.dev654108.app650243.AudioActivity", Context.MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor updateValues = savedValues.edit();
            if (updateValues != null) {
                updateValues.putString("PLAYLIST_MODE", shuffleMode.name());
                updateValues.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while the service is playing this activity's
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean trackLoaded = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (trackLoaded) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (trackLoaded) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on only switches the icon to the active color; off and unknown modes restore the
     * plain shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleToggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * color; OFF and unknown modes show the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatToggle = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatToggle != null) {
            switch (repeatMode) {
                case OFF:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatToggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatToggle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatToggle.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToggle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Swaps the refresh action's view for an indeterminate progress layout. Without a menu item
     * yet, progressPending is set so onCreateOptionsMenu can apply it later.
     */
    private void showProgressIndicator() {
        // Show indeterminate ProgressBar as action
        if (refreshMenuItem != null) {
            //noinspection deprecation
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending here also cancels a spinner requested before the menu existed.
     */
    private void hideProgressIndicator() {
        // Revert action to Refresh icon
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaylistState. With refreshOnResume set, the first track starts when the
     * service is stopped, or paused on a different playlist.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio188184));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            int index = 0;
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                index = savedValues.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

            if (refreshOnResume && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                refreshOnResume = false;
            }
        }
    }

    /** The time of the seek bar position shown on screen */
    private TextView currentTimeView;
    /** The total duration of the streaming/download media, shown on screen */
    private TextView totalTimeView;

    /**
     * True only when the service is connected and isSameAs says its playlist describes the same
     * list as this activity's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as cellular; only a device reporting PHONE_TYPE_NONE
     * returns false, which hides and blocks the ringtone action.
     */
    private boolean isOnCellular() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** The stream URL whose track info could not be read. Saved in onSaveInstanceState
     * and used to avoid asking the same server again */
    volatile String lastBad7Html;

    private TextView trackTitleView;
    /**
     * Saved and restored with the instance state; onPrepareDialog fills dialog 2 only while it is
     * true, and showTrackInfo sets it just before showing the dialog.
     */
    boolean showingTrackInfo;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev654108.app650243.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // Nothing plays here, so only the highlighted row changes; the service is not
                // told.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);

                // Add Track Info item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isOnCellular()) {  // Don't allow user to change ringtone while on WiFi
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, as for a row no longer bound to an adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }

            if (playlist != null && audioService != null) {
                Playlist incoming = audioService.getPlaylist();
                if (incoming == null || incoming.size() == 0) { // player has no track list yet
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);
                } else {  // player already has a track list. Make sure activity's track list is up to date.
                    if (playlist.isSameAs(incoming)) {
                        playlist = incoming;
                        audioService.startOffset = 0;
                        audioService.setResumeOnPrepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(incoming);
                        }
                    }
                }
                if (refreshOnResume) {
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for binding to the cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio188184_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Sets the playlist's current index before reading the item through the adapter; a position
     * with no item stops here. It then gives the service this playlist and plays that index
     * without resuming an earlier offset. If the activity is not bound yet it binds with the same
     * intent, and the seek bar is refreshed on connect.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track = (adapter != null) ? adapter.getItem(position) : null; // get track at position from an adapter

        if (track == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setResumeOnPrepare(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev654108.app650243.extra.TRACK_INDEX", position);
            startService(playIntent);

            trackTitleView = null;
            if (serviceBound) {
                updateSeekBar();
            } else {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Describes a track for sharing, wrapped in the listening_to string. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)", followed by a space and the URL
     * when showsUrl is true. An untitled item falls back to its URL, or to an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                if (item.showsUrl()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Clears the lookup state at once, then on the handler's thread swaps the progress dialog for
     * the info dialog, starting at the top of the text.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata2 metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackMetadata(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.url);
                }
            });
        }
    }

    /**
     * Non-empty metadata adds the stream's song title below the track title after a blank line,
     * and a stream text of status, current and unique listeners, peak, maximum and bitrate, one
     * per line. Null, or the value returned by TrackMetadata2.empty() (compared by reference),
     * gives only the track title. Artist, album and year are always emptied, so onPrepareDialog
     * hides those sections.
     */
    private void applyTrackMetadata(AudioItem item, TrackMetadata2 metadata) {
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Takes the current track and player state over from the service's playlist and hands the playlist to the service. */
    private void syncWithServicePlaylist(Playlist incoming) {
        // When the service holds a different object that does not describe the same list, the
        // method returns and the service keeps its own. Otherwise the current track is found by
        // index, then by item, then by URL. Example: service index 4 whose item no longer matches,
        // current item found at 7 in incoming, so incoming's index becomes 7. The player state is
        // copied either way.
        if (audioService != null && incoming != null) {
            Playlist playlistInService = audioService.getPlaylist();
            if (playlistInService != null) {
                Playlist.checkState();
                if (!playlistInService.equals(playlist)) {
                    if (!playlistInService.isSameAs(incoming)) {
                        return;
                    }
                    int trackIndex = playlistInService.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(playlistInService.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = incoming.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = incoming.indexOfUrl(current.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (incoming.isValidIndex(trackIndex)) {
                        incoming.setCurrentIndex(trackIndex);
                    }
                }
                incoming.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all; the incoming list is then
            // handed over as it is.
            audioService.setPlaylist(incoming);
            audioService.startOffset = 0;
        }
    }


    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * False for null and for the URL stored in lastBad7Html; every other URL counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Non-null while a lookup is pending; saved in the instance state so onPrepareDialog restarts
     * the lookup after recreation.
     */
    AudioItem pendingTrackInfoItem;
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    // Running track info request; cancelled when the activity is destroyed or the progress dialog is cancelled.
    TrackInfoTask trackInfoTask;

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this activity's playlist.
         * STATE_CHANGED updates title, buttons, blinking and time for each player state, then
         * redraws the list; position and now-playing broadcasts update just their view; an error
         * message replaces the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev654108.app650243.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev654108.app650243.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState currentState = AudioService.PlayerState.valueOf(stateString);
                    switch (currentState) {
                        // Preparing shows the pause button early, stops blinking and resets the
                        // time to 0:00 before the new track reports a position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) blinkTask.start();
                            break;
                        // Stopped resets the position and clears the title, unless it already
                        // shows the no-track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev654108.app650243.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev654108.app650243.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev654108.app650243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev654108.app650243.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track placeholder; while the service is
                    // stopped, new text is blanked unless the title already shows that
                    // placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev654108.app650243.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update
                } else if ("com.mivorio.dev654108.app650243.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev654108.app650243.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }  // end of AudioServiceReceiver class

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the manager's results. Loaded and expanded playlists replace the activity's
         * list, keep the shuffle and repeat modes from preferences, are reconciled with the
         * service and shown. A failed load starts an expansion, and a failed expansion only
         * removes the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // only hand the playlist to the service if the service does not play a different one
                final boolean setPlaylistAfterLoading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep values for shuffle and repeat from preferences. Don't use order attribute from playlist parsed from JSON
                Playlist.RepeatMode tempRepeatMode = getRepeatMode();
                Playlist.ShuffleMode tempShuffleMode = getShuffleMode();
                Playlist incoming = Audio188184_PlaylistManager.getCurrentPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = tempRepeatMode;
                    playlist.shuffleMode = tempShuffleMode;
                    syncWithServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is written back to the file at once; an expanded one is
                    // not, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (setPlaylistAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                }

            } else if ("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A request to load a cached Playlist could not be fulfilled. Expand from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // only hand the playlist to the service if the service does not play a different one
                final boolean setPlaylistAfterLoading = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep values for shuffle and repeat from preferences. Don't use order attribute from playlist parsed from JSON
                Playlist.RepeatMode tempRepeatMode = getRepeatMode();
                Playlist.ShuffleMode tempShuffleMode = getShuffleMode();
                Playlist incoming = Audio188184_PlaylistManager.getCurrentPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = tempRepeatMode;
                    playlist.shuffleMode = tempShuffleMode;
                    syncWithServicePlaylist(playlist);

                    updateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setPlaylistAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // Hidden whether or not a playlist came back, so the refresh action returns in
                // every case.
                hideProgressIndicator();
            } else if ("com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();

                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev654108.app650243.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE wins, defaulting to SEQUENTIAL; the playlist, the service and
     * SEQUENTIAL are consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences savedValues = getSharedPreferences("com.mivorio.dev654108.app650243.AudioActivity", Context.MODE_PRIVATE);
        if (savedValues != null) {
            result = Playlist.ShuffleMode.valueOf(savedValues.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same lookup order for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences savedValues = getSharedPreferences("com.mivorio.dev654108.app650243.AudioActivity", Context.MODE_PRIVATE);
        if (savedValues != null) {
            result = Playlist.RepeatMode.valueOf(savedValues.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Before Android 6.0 the ability to modify system settings is granted at install time, so only
     * newer versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // not M yet. Permission is granted
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkTask.stop();
        audioService = null; // avoid holding service
    }

    /**
     * Background task that brings the cache service's per-track records up to date with the files
     * and the player, reaching all state through the activity field, which has to be set before
     * execute. The result is Boolean.TRUE when any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio188184 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to compare, so it
            // reports no change.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return (changed) ? Boolean.TRUE : Boolean.FALSE;
            }
            // Bring the cache states of the playlist's tracks up to date with the files and the player.
            boolean keepPartialDownloads = CachePreferences.keepPartialDownloads();
            boolean autoDownload = CachePreferences.downloadUncachedWhenSyncing();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int limit = activity.playlist.size();
                // Stops early once cancelled, as onStop does.
                for (int i = 0; i < limit && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.url;
                    boolean isCurrentTrack = item.isSameAs(currentTrack);
                    // Only tracks the cache already knows are checked: a complete entry whose file
                    // check fails is marked incomplete; a queued entry starts downloading when the
                    // preference allows and the track is downloadable and not live; a playing or
                    // streaming entry that is not the service's current track is set to STOPPED.
                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // a complete item whose file is gone is marked incomplete again
                        if (cacheItem.complete) {
                            boolean exists = keepPartialDownloads && activity.audioCacheService != null && uri != null && uri.length() > 0 &&
                                    new File(activity.audioCacheService.getPath(uri)).exists();
                            if (!exists) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                activity.audioCacheService.download(item.url, false, false);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!(samePlaylist && isCurrentTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The service's current track then takes the player's state: STREAMING or
                    // PLAYING while playing, PAUSED while paused; a stopped player leaves it
                    // unchanged.
                    if (samePlaylist && isCurrentTrack) {
                        // apply the player's state to the current track
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {  // no service to query
                int limit = activity.playlist.size();
                for (int i = 0; i < limit && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.url;
                    if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // a complete item whose file is gone is marked incomplete again
                        if (cacheItem.complete) {
                            boolean exists = keepPartialDownloads && activity.audioCacheService != null && uri != null && uri.length() > 0 &&
                                    new File(activity.audioCacheService.getPath(uri)).exists();
                            if (!exists) {
                                activity.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return (changed) ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when something changed and the task was not cancelled.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}

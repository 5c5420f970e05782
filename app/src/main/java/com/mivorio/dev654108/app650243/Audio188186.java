/*
 * Runs the audio playlist screen: it shows a playlist in a RecyclerView, plays tracks through a
 * bound AudioService and tracks cached files through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or requested from Audio188186_PlaylistManager with
 * intents, and the answer comes back as broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the two calls must stay paired. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist. Context-menu actions cover
 * sharing, caching, track info dialogs and setting a track as a system sound behind a chain of
 * permission steps.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as the click listener for the transport and indicator views and as both adapter
 * callbacks; updateAdapter passes this activity to PlaylistAdapter as context, click listener and
 * menu listener.
 */
public class Audio188186 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {
  /**
   * Stored by onToolbarSwatchReady only when the toolbar reports a real colour (not -1), and used
   * as the background of the music control bar.
   */
  private int swatchColor;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist currentPlaylist;
  private String statusText;
  /**
   * The value -1 means not yet chosen; onCreate fills it from AccentColors.getDefault, and its
   * name is the last fallback in share texts.
   */
  int defaultAccent = -1;

  /**
   * Set before bindService is called, so onStart does not bind twice and onStop unbinds even when
   * the connection has not yet reported back.
   */
  private boolean bindRequested = false;
  /**
   * Set only by onServiceConnected and cleared on disconnect or in onStop; playTrack binds again
   * while it is false.
   */
  private boolean serviceBound = false;
  /**
   * Remembers a spinner request made before the options menu created refreshItem;
   * onCreateOptionsMenu replays it, and it survives recreation through the saved bundle.
   */
  private boolean showProgressPending;
  /**
   * When false, onCreateOptionsMenu removes the refresh item altogether, so refresh progress
   * cannot be shown.
   */
  private boolean needsRefresh;
  /**
   * Asks for track 0 to start automatically; onCreate resets it to false and onServiceConnected
   * and updateAdapter clear it once consumed.
   */
  private boolean playOnStart;
  /**
   * True when the resource arrays describe a playlist that must be expanded by the manager
   * service; it drives loading in onCreate, saving in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Holds the pending sound request across the write-settings screen, the rationale dialog and the
   * runtime permission callback; -1 in either field means nothing is pending.
   */
  private int pendingPermissionType = -1;
  /**
   * These three values are used both as runtime permission request codes and as the switch keys
   * that choose the RingtoneManager type once permission is granted.
   */
  private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
  private static final int REQUEST_CODE_ALARM_SOUND_PERMISSION = 3;
  /**
   * Request code for the system write-settings screen; it differs from 1 to 3 so onActivityResult
   * can tell it apart from the permission requests.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
  private int pendingTrackIndex = -1;
  /**
   * Each of these flags gates both adding its context menu entry and acting on that entry in
   * onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareTrackAllowed = true;
  private boolean shareMenuAllowed = true;

  /**
   * Bundle keys: GETTING_TRACK_INFO holds the item whose info is being looked up,
   * SHOWING_TRACK_INFO whether dialog 2 is open, and LAST_BAD_HTML the lastBadHtml value.
   */
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String LAST_BAD_HTML = "LastBad7Html";

  /**
   * Inflated once in onCreateDialog for dialog 2, filled in onPrepareDialog and read in
   * onSaveInstanceState for the description scroll position.
   */
  private View trackInfoView;
  boolean showingTrackInfo;
  AudioItem trackInfoItem;
  int trackInfoScrollY;
  /**
   * The loader running for dialog 3; it is cancelled when the progress dialog is cancelled and in
   * onDestroy, and cleared by showTrackInfo.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml compares stream URLs against this value; a stream whose URL equals it is shown with
   * empty metadata instead of being fetched again.
   */
  volatile String lastBadHtml;
  /**
   * The trackInfo strings are the contents of dialog 2; they are saved and restored with the
   * instance state so the dialog can be rebuilt after rotation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Set when a configuration change retains this instance and cleared again in onPause.
   */
  private boolean retainedForConfig;
  /**
   * The refresh action item captured in onCreateOptionsMenu; null means the menu has not been
   * built or has no refresh entry.
   */
  private MenuItem refreshItem;

  /**
   * Static, so every instance of this activity shares one checker for isParentReachable.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private static boolean firstRun = true;

  private Toast toast = null;

  /**
   * Tint for active controls; applyTheme recomputes it and derives inactiveColor from it.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  private AudioService audioService;
  /**
   * Phase of the blinking time display; each blink tick flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created when the activity object is built, so posted runnables run on the main looper; used to
   * move dialog changes out of the calling code.
   */
  private final Handler handler = new Handler();
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Refreshed from PodcastPreferences in every onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private CacheSession cacheSession;
  private CacheSyncTask cacheTask;
  /**
   * Display rotation captured in onCreate; it stays -1 when no default display is returned.
   */
  private int rotation = -1;

  // For storing the playlist and its settings
  private static final String PREFERENCES_NAME = "com.mivorio.dev654108.app650243.AudioActivity";
  /**
   * Repeat and shuffle are stored as enum name() strings in the named preferences file, not in
   * getPreferences(MODE_PRIVATE). The get*ModePreference methods read them back from the same file.
   */
  private static final String PLAYLIST_MODE ="PLAYLIST_MODE";
  private static final String REPEAT_MODE ="REPEAT_MODE";

  // For storing the scrolled list
  private static final String KEY_LIST_INDEX = "listIndex";
  /**
   * These keys, and KEY_LIST_INDEX, go into the activity-private getPreferences file and not
   * into PREFERENCES_NAME.
   */
  private static final String KEY_CURRENT_TRACK = "currentTrack";
  private static final String KEY_PLAYER_STATE = "playerState";

  /**
   * File name handed to the playlist manager for loading, expanding and saving.
   */
  private static final String PLAYLIST_JSON = "Audio188186_playlist.json";

  /**
   * Manifest name handed to the cache service as soon as it is bound.
   */
  private static final String CACHE_MANIFEST = "Audio188186_cache.dat";

  /** Defines callbacks for service binding, passed to bindService(). */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service object; the cast assumes audioConnection is
      // only used with AudioService bind intents, as in onStart and playTrack.
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;
      // Now that the service exists, the seek bar can be enabled and filled if it plays this
      // page's playlist.
      updateSeekBar();
      // A paused player makes the current time blink, matching what AudioServiceReceiver does on a
      // Paused broadcast.
      if (audioService.getState() == AudioService.PlayerState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      // Reconciles playlists: an empty service receives the local playlist without resuming; a
      // service holding the same playlist gives its own instance to the page so the list shows its
      // index and state; a service playing a different playlist is left alone.
      if (currentPlaylist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(currentPlaylist);
          audioService.startOffset = 0;
          audioService.setResumeOnPrepare(false);
        }
        else if (currentPlaylist.isSameAs(servicePlaylist)) {
          currentPlaylist = servicePlaylist;
          audioService.startOffset = 0;
          audioService.setResumeOnPrepare(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Autoplay fires only here or in updateAdapter, whichever sees both the playlist and the
        // service first, and the flag is cleared so it runs once.
        if (playOnStart) {
          playTrack(0); // Play the first track (track 0) automatically
          playOnStart = false;
        }
      }
      // Indicators are drawn from the stored preferences, not from the service, so they match the
      // menu check marks.
      updateShuffleIndicator(getShuffleModePreference());
      updateRepeatIndicator(getRepeatModePreference());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /** Defines callbacks for cache service binding, passed to bindService(). */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Same binder pattern as the audio connection; the cache is asked to load CACHE_MANIFEST
      // straight after binding.
      cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      cacheService.requestCache(CACHE_MANIFEST);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Dropping cacheSession on disconnect keeps a stale session from outliving the service.
      cacheSession = null;
    }
  };

  // Toggles the current time display while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Shows the phase stored before the flip: with blinkVisible false the view goes INVISIBLE
      // and the flag becomes true, so the next tick shows it again.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * First step of the sound flow on devices that need write-settings access: it stores the
   * request, asks the user, and on yes opens the system screen for this package; onActivityResult
   * picks up with request code 50. No or cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            // showPermissionDialog gives the same listener to both buttons, so only
            // BUTTON_POSITIVE continues and any other button clears the request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev654108.app650243"));
                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                break;

              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Second step of the sound flow: without storage permission it either explains first or requests
   * directly, with the result arriving in onRequestPermissionsResult under the same request code;
   * with permission already held it sets the sound at once.
   */
  private void setSoundWithStoragePermission(int permissionType, int trackIndex) {
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;
    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // pendingPermissionType is the request code, so onRequestPermissionsResult can
                    // map it back to ringtone, notification or alarm.
                    ActivityCompat.requestPermissions(Audio188186.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                    break;

                  default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else {
        // No explanation needed; request the permission
        ActivityCompat.requestPermissions(this, new String[] {permission}, permissionType);
      }
    }
    else {
      // Permission has already been granted
      switch (pendingPermissionType) {
        case REQUEST_CODE_RINGTONE_PERMISSION:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_CODE_NOTIFICATION_PERMISSION:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_CODE_ALARM_SOUND_PERMISSION:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Cleared after use so a later callback cannot act on a finished request.
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the manager service to load PLAYLIST_JSON. The answer comes back as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED; the receiver handles PLAYLIST_NOT_LOADED by expanding. Callers pass
   * either 0 or DateUtils.DAY_IN_MILLIS.
   */
  private void startPlaylistLoad(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.action.LOAD",
        null, this, Audio188186_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
    intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
   * drawable and uses the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, persists it and shows
   * the message when one is given; menu callers pass null to stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }
    Playlist playlist;
    if (audioService != null) {
      playlist = audioService.getPlaylist();
    }
    else {
      playlist = null;
    }
    // When the service holds an identical playlist it is not shuffled again, since the local copy
    // was just shuffled; a different playlist, or any playlist when none is local, is shuffled on
    // its own.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (currentPlaylist != null) {
          if (!playlist.isIdenticalTo(currentPlaylist)) {
            playlist.shuffle();
          }
        }
        else {
          playlist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    // commit writes synchronously, so getShuffleModePreference reads the new value right after.
    SharedPreferences prefs =
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK is shown with the repeat-one icon and ALL_TRACKS with the plain repeat icon; both
   * use the active tint, while OFF and unknown values use the inactive one.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView button = ((ImageView)findViewById(R.id.indicator_repeat));
    if (button != null) {
      switch (repeatMode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service gets the mode through its setter, the local playlist through its field, and the
   * preference file records the enum name for later reads.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs =
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The same click listener is used for yes and no, so callers tell them apart by the button id;
   * dismissing with back or an outside tap goes to cancelListener instead.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, listener)
        .setNegativeButton(android.R.string.no, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Returns false for a null URL and for the last recorded URL; with lastBadHtml null, any
   * non-null URL counts as new.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Shows exactly one of the play and pause buttons; playback on another page's playlist counts as
   * not playing here, so play stays visible. Views are looked up once and cached in the fields.
   */
  private void updateTransportButtons(boolean isPlaying) {
    boolean playing = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Receives lookup results: it clears the pending task and item, then on the main looper removes
   * the progress dialog, fills the dialog fields and shows dialog 2.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public final void run() {
          removeDialog(3);
          String lineSep = System.getProperty("line.separator");
          if (info != null && info != TrackMetadata2.empty()) {
            // A non-empty song title is put under the item title after a blank line, for example
            // title "Radio" and song "Song" give "Radio", two line separators, then "Song".
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // Builds the stream block one line per value: online state chosen by online being 0 or
            // not, current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
                (info.online == 0 ? getString(R.string.metadata_status_offline) :
                    getString(R.string.metadata_status_online)) + lineSep +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                        info.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // These are cleared so onPrepareDialog hides the artist, album and year sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A fresh lookup starts the description at the top; a restored one keeps the saved
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.url);
        }
      });
    }
  }

  // Aligns the service's playlist and position with the given playlist
  private void syncServicePlaylist(Playlist playlist) {
    // With a service playlist that is neither the local object nor the same playlist, nothing is
    // handed over; otherwise the given playlist gets the service's position and state and then
    // replaces the service's playlist.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        if (!servicePlaylist.equals(currentPlaylist)) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // When the service index is -1 or points at an item other than what it plays, the
          // playing item is searched in the given playlist, first by item and then by URL; for
          // example index 3 holding a different item leads to indexOf, then indexOfUrl.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = playlist.indexOf(item);
              if (index == -1) {
                index = playlist.indexOfUrl(item.url);
              }
            }
            else {
              index = -1;
            }
          }
          // An index that is -1 or out of range leaves the playlist's own position unchanged.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.playerState = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.startOffset = 0;
    }
  }

  /**
   * One Toast is reused so quick toggles replace the text on screen instead of queueing several
   * toasts.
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
   * With themeColor -1 the active colour is the toolbar theme's text colour, keeping the old value
   * when the theme attribute is missing; otherwise the given colour is used. The inactive colour
   * is the theme's secondary text colour for that active colour, or equals it without a theme.
   */
  private void applyTheme(int themeColor) {
    if (themeColor == -1) {
      int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, themeId);
        activeColor = ThemeUtils.getTextColor(themedContext);
      }
    } else {
      activeColor = themeColor;
    }
    inactiveColor = activeColor;
    int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      Context themedContext = ThemeUtils.getThemedContext(this, themeId);
      inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
    }
    ImageView button = ((ImageView)findViewById(R.id.play));
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = ((ImageView)findViewById(R.id.pause));
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = ((TextView)findViewById(R.id.track_title));
    if (text != null) {
      text.setTextColor(activeColor);
    }
    text = ((TextView)findViewById(R.id.time_current));
    if (text != null) {
      text.setTextColor(activeColor);
    }
    button = ((ImageView)findViewById(R.id.prev));
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    button = ((ImageView)findViewById(R.id.next));
    if (button != null) {
      button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    // The indicators start inactive here; updateShuffleIndicator and updateRepeatIndicator later
    // tint them by mode.
    button = ((ImageView)findViewById(R.id.indicator_shuffle));
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    button = ((ImageView)findViewById(R.id.indicator_repeat));
    if (button != null) {
      button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    text = ((TextView)findViewById(R.id.time_total));
    if (text != null) {
      text.setTextColor(activeColor);
    }
  }

  /**
   * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException, and
   * callers here pass only the three sound types.
   */
  private String getTypeName(int type) {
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
   * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
   * and a phone radio when the type is a ringtone. Each failure shows a long toast; success hands
   * item, folder and type to SetRingtoneService.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item;
      if (currentPlaylist != null){
        if (currentPlaylist.isValidIndex(trackIndex)) {
          item = currentPlaylist.getItem(trackIndex);
        }
        else {
          item = null;
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          }
          else if (!hasCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev654108.app650243.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev654108.app650243.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is looked up lazily and cached; onStart and onStop do not reset it, so it stays valid
   * while this activity exists.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Sets the local position first, then needs both an adapter item and a bound service; without a
   * service only the local index moves. The service receives the playlist and a play intent with
   * the index, and is bound if needed.
   */
  private void playTrack(int index) {
    // Play the selected audio item
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      audioService.startOffset = 0;
      audioService.setResumeOnPrepare(false);
      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("com.mivorio.dev654108.app650243.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar look it up and set the
      // now-playing text.
      trackTitleView = null;
      if (!serviceBound) {
        // Request (bind to) the service, activating it
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  /**
   * Builds an empty playlist with id, modes and owner, hands it to the manager through its static
   * setter and starts an EXPAND request with the four resource arrays; the manager answers with
   * PLAYLIST_EXPANDED or ERROR, and the spinner shows meanwhile.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio188186_PlaylistManager.class);
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.playlistId = "Audio188186" + "/" + "playlist_650243_654108_188186";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleModePreference();
    expander.repeatMode = getRepeatModePreference();
    expander.ownerClassName = getClass().getName();
    // The skeleton playlist has to be stored before startService, since the manager reads it when
    // the intent arrives.
    Audio188186_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188186_track_files);
    intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188186_track_titles);
    intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188186_track_descriptions);
    intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188186_track_types);
    intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
    intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * statusText is recorded even when the view is missing, because it is saved with the instance
   * state and compared by the service receiver.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll position, which defaults to 0.
   */
  private void updateAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this,
            this, this, currentPlaylist, R.layout.audio_list_row_audio188186);
        recyclerView.setAdapter(adapter);
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(currentPlaylist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int lastIndex = prefs.getInt(KEY_LIST_INDEX, 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(lastIndex);
        }
      }
      // Autoplay starts track 0 when the service is stopped, or when it is paused on a different
      // playlist, and the flag is cleared either way.
      if (playOnStart && currentPlaylist != null && audioService != null) {
        boolean isSame = currentPlaylist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
          playTrack(0); // Play the first track (track 0) automatically
        }
        playOnStart = false;
      }
    }
  }

  /**
   * Reads the stored name, defaulting to OFF; the fallback chain below is reached only when no
   * preferences object is returned, since valueOf gives a value or throws IllegalArgumentException
   * for an unknown name.
   */
  private Playlist.RepeatMode getRepeatModePreference() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (currentPlaylist != null) {
        repeatMode = currentPlaylist.repeatMode;
      }
      else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        }
        else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as the repeat mode, with SEQUENTIAL as the default and PLAYLIST_MODE as key.
   */
  private Playlist.ShuffleMode getShuffleModePreference() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (currentPlaylist != null) {
        shuffleMode = currentPlaylist.shuffleMode;
      }
      else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        }
        else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, for example with an empty
   * list, together with the player state and current index when a playlist exists; nothing is
   * written without a layout manager.
   */
  private void savePreferences() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(KEY_LIST_INDEX, index);
          if (currentPlaylist != null) {
            editor.putString(KEY_PLAYER_STATE, currentPlaylist.playerState.name());
            editor.putInt(KEY_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the service's playlist isSameAs the local one, whether playing, paused or stopped;
   * false with no service or no local playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null &&
        currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * From API 23 write-settings access is a special permission checked at run time; older versions
   * grant it with the manifest.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return android.provider.Settings.System.canWrite(this);
    }
    else {
      // We already got permission at install time
      return true;
    }
  }

  /**
   * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, such as on a device
   * without telephony, returns false.
   */
  private boolean hasCellularNetwork() {
    final TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telMgr == null ||
        telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Swaps the refresh item for an indeterminate progress view; before the menu exists it just
   * remembers the request.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
      showProgressPending = false;
    }
    else {
      showProgressPending = true;
    }
  }

  /**
   * Restores the plain refresh item and clears any pending request, even when no menu exists yet.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View)null);
    }
    showProgressPending = false;
  }

  /**
   * Looks up the seek bar each call and enables it only while the service plays this page's
   * playlist. When prepared, the bar's range is the duration and progress and time labels come
   * from the service, with -1 shown as 0:00.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          int duration = audioService.getDuration();
          seekBar.setMax(duration);
          // The title is fetched only when the cached title view is null, which playTrack and
          // onStop arrange.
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
          duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          // Starts the once-a-second refresh loop; progressUpdater keeps reposting itself while
          // the service plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // The listener is set again on each call; only user drags seek the service, and the time
        // label follows the drag even when another playlist plays.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          public final void onProgressChanged(SeekBar seekBar,
              int progress, boolean fromUser)
          {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          public final void onStartTrackingTouch(SeekBar seekBar) {

          }

          public final void onStopTrackingTouch(SeekBar seekBar) {

          }
        });
        updateTransportButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Repeats every 1000 ms while the service plays; the loop ends once playback stops or after
   * onStop clears seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    public final void run() {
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
          if (audioService.isPlaying()) {
            // Continue updating position
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Hands the current playlist to the manager through its static setter and requests a SAVE to
   * PLAYLIST_JSON; the reply is a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.action.SAVE",
        null, this, Audio188186_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
    Audio188186_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  // Onscreen transport buttons
  @Override
  public void onClick(View view) {
    // Play hands the local playlist to the service and plays its current index (0 without a
    // playlist) with player type 0; pause and stop only send the matching action to the service.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(currentPlaylist);
          audioService.startOffset = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          int currentIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
          playIntent.putExtra("com.mivorio.dev654108.app650243.extra.TRACK_INDEX", currentIndex);
          playIntent.putExtra("com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0);
          startService(playIntent);
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev) {
        // With the service on this playlist, previous and next go through the service; otherwise
        // only the local position moves and the list is redrawn.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPrevAction(),
              null, this, audioService.getClass());
          startService(prevIntent);
        }
        else if (currentPlaylist != null) {
          currentPlaylist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(nextIntent);
        }
        else if (currentPlaylist != null) {
          currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as shuffle on, so one tap switches it off.
        Playlist.ShuffleMode mode = getShuffleModePreference();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
        Playlist.RepeatMode mode = getRepeatModePreference();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as a row no longer bound, are ignored.
    if (position >= 0) {
      playTrack(position);
    }
  }

  /**
   * The group id names the action and the item id carries the row position, which
   * onContextItemSelected decodes; group 6 is track info, 1 ringtone, 2 notification, 3 alarm and
   * 4 share.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
      AudioItem item = currentPlaylist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Group 6: track info
        menu.add(6, position, 0,
            R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio, matching the check in setRingtone.
      if (ringtoneAllowed && hasCellularNetwork()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackAllowed) {
        menu.add(4, position, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Builds the share text from the title with artist, album and year in parentheses, for example
   * title "Song", artist "A", year "1999" give "Song (A, 1999)"; without a title the URL or an
   * empty string is used, then wrapped in listening_to.
   */
  private String buildListeningText(AudioItem item) {
    String trackText = (item != null) ? item.title : null;
    if (trackText != null && trackText.length() > 0) {
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean haveArtist = artist != null && artist.length() > 0;
      boolean haveAlbum = album != null && album.length() > 0;
      boolean haveYear = year != null && year.length() > 0;
      if (haveArtist || haveAlbum || haveYear) {
        trackText += " (";
        if (haveArtist) {
          trackText += artist;
          if (haveAlbum) {
            trackText += ", " + album;
          }
          if (haveYear) {
            trackText += ", " + year;
          }
        }
        else {
          if (haveAlbum) {
            trackText += album;
            if (haveYear) {
              trackText += ", " + year;
            }
          }
          else {
            if (haveYear) {
              trackText += year;
            }
          }
        }
        trackText += ")";
      }
      // Items that show their URL get it appended after a space.
      if (item.showsUrl()) {
        if (trackText.length() > 0) {
          trackText += " ";
        }
        trackText += item.url;
      }
    } else {
      String url = (item != null) ? item.url : null;
      if (url != null && url.length() > 0) {
        trackText = item.url;
      } else {
        trackText = "";
      }
    }
    return getString(R.string.listening_to, trackText);
  }

  /**
   * Decodes the position from the item id and the action from the group id; a position of -1 or an
   * unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;

    AudioItem selectedItem = null;
    int position = item.getItemId();

    if (position != -1) {
      switch (item.getGroupId()) {
        case 1: // ringtone
          if (ringtoneAllowed) {
            // Sound entries take the write-settings step first when it is needed, then the storage
            // permission step, and finally setRingtone.
            if (canWriteSettings()) {
              setSoundWithStoragePermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
            } else {
              requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
            }
          }
          break;

        case 2: // notification sound
          if (notificationAllowed) {
            if (canWriteSettings()) {
              setSoundWithStoragePermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
            } else {
              requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
            }
          }
          break;

        case 3: // alarm sound
          if (alarmAllowed) {
            if (canWriteSettings()) {
              setSoundWithStoragePermission(REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
            } else {
              requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND_PERMISSION, position);
            }
          }
          break;

        case 4: // share track
          if (shareTrackAllowed) {
            Intent shareIntent = null;
            if (currentPlaylist != null) {
              selectedItem = currentPlaylist.getItem(position);
              if (selectedItem != null) {
                String text = buildListeningText(selectedItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                      AccentColors.getName(this, defaultAccent));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        case 6: // track info
          if (currentPlaylist != null) {
            selectedItem = currentPlaylist.getItem(position);
            if (selectedItem != null) {
              selectedItem.trackType.isLiveStream();
              trackInfoItem = selectedItem;
              // Showing dialog 3 makes onPrepareDialog start the lookup for trackInfoItem.
              showDialog(3);
            }
          }
          break;

        case 14: // play
          playTrack(position);
          break;

        case 15: // play from beginning
          playTrack(position);
          break;

        case 16: // pause
          if (audioService != null) {
            if (currentPlaylist != null) {
              // Pause and stop act only when the chosen row is the service's current track on this
              // same playlist.
              if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                  currentPlaylist.isCurrentIndex(position)) {
                audioService.startOffset = 0;
                audioService.setResumeOnPrepare(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
              }
            }
          }
          break;

        case 17: // stop
          if (audioService != null) {
            if (currentPlaylist != null) {
              if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                  currentPlaylist.isCurrentIndex(position)) {
                audioService.startOffset = 0;
                audioService.setResumeOnPrepare(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
              }
            }
          }
          break;

        // For the playing row the service seeks to 0 and the cache progress is reset; for other
        // rows only the cache progress is reset, which needs a bound cache service. The list is
        // redrawn when something changed.
        case 18: // reset progress
          if (audioService != null) {
            if (currentPlaylist != null) {
              boolean updateDisplay = false;
              if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
                  currentPlaylist.isCurrentIndex(position)) {
                audioService.startOffset = 0;
                audioService.setResumeOnPrepare(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setProgress(currentPlaylist.getUrl(position), 0);
                }
                updateDisplay = true;
              }
              else {
                if (cacheService != null) {
                  cacheService.setProgress(currentPlaylist.getUrl(position), 0);
                  updateDisplay = true;
                }
              }
              if (updateDisplay) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;

        // Only downloadable items that are not live streams are fetched; with the cache service
        // bound the call is direct, otherwise the request goes out as a DOWNLOAD intent with
        // AUTOPLAY true.
        case 11: // download and play
          if (currentPlaylist != null) {
            selectedItem = currentPlaylist.getItem(position);
            if (selectedItem != null) {
              if (selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(selectedItem.url, false, true);
                }
                else {
                  Intent downloadInt = new Intent("com.mivorio.dev654108.app650243.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadInt.putExtra("com.mivorio.dev654108.app650243.extra.FROM_URI", selectedItem.url);
                  downloadInt.putExtra("com.mivorio.dev654108.app650243.extra.AUTOPLAY", true);
                  startService(downloadInt);
                }
              }
            }
          }
          break;

        // Same as download and play, but the intent path sends AUTOPLAY false.
        case 12: // download only
          if (currentPlaylist != null) {
            selectedItem = currentPlaylist.getItem(position);
            if (selectedItem != null) {
              if (selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(selectedItem.url, false, false);
                }
                else {
                  Intent downloadInt = new Intent("com.mivorio.dev654108.app650243.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  downloadInt.putExtra("com.mivorio.dev654108.app650243.extra.FROM_URI", selectedItem.url);
                  downloadInt.putExtra("com.mivorio.dev654108.app650243.extra.AUTOPLAY", false);
                  startService(downloadInt);
                }
              }
            }
          }
          break;

        // Deleting works with or without a bound cache service, through a DELETE intent in the
        // second case.
        case 19: // delete cached file
          if (currentPlaylist != null) {
            selectedItem = currentPlaylist.getItem(position);
            if (selectedItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(selectedItem.url);
              }
              else {
                Intent deleteIntent = new Intent("com.mivorio.dev654108.app650243.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev654108.app650243.extra.FROM_URI", selectedItem.url);
                startService(deleteIntent);
              }
            }
          }
          break;

        // Cancelling needs a bound cache service; without one the entry does nothing.
        case 13: // cancel download
          if (currentPlaylist != null && cacheService != null) {
            selectedItem = currentPlaylist.getItem(position);
            if (selectedItem != null) {
              cacheService.cancelDownload(selectedItem.url);
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Called on return from the write-settings screen: if access is now granted and a request is
   * pending, the flow continues with the storage step; otherwise the request is dropped. Every
   * result is also passed to the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          setSoundWithStoragePermission(pendingPermissionType, pendingTrackIndex);
        }
      }
      else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Inflates the music controls, wires the buttons and the list, restores saved state and then
   * gets a playlist, either by asking the idle manager to load, by building it from resources, or
   * by waiting for the busy manager's broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio188186_activity_title);
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps its own id, so later lookups by that id find it.
      musicControls.setInflatedId(View.NO_ID);
      View mediaView = musicControls.inflate();
      if (mediaView == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultAccent == -1) {
      defaultAccent = AccentColors.getDefault(this);
    }

    boolean haveTrackInfo = false;
    // Restores the dialog contents and flags so dialog 2 or 3 can be rebuilt after recreation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
      trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (trackInfoItem != null) {
        haveTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      showProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Autoplay is off on creation, so neither onServiceConnected nor updateAdapter starts playback
    // on its own.
    playOnStart = false;

    if (!Audio188186_PlaylistManager.isLoadingOrExpanding(this)) {
      // Only do this if the manager is not busy; otherwise the playlist
      // arrives through the PlaylistManagerReceiver.
      playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio188186_track_types, R.array.Audio188186_track_files);
      if (playlistExpandable) {
        needsRefresh = true;
        // The age limit is 24 hours normally, and 0 when track info was being shown
        // or fetched before recreation.
        long maxAge = !showingTrackInfo && !haveTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
        startPlaylistLoad(maxAge);
      } else {
        // A playlist that needs no expansion is built at once from the four resource arrays with
        // the stored modes and shown without the manager.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio188186" + "/" + "playlist_650243_654108_188186";
        expander = expander.withResources(this,
            R.array.Audio188186_track_files,
            R.array.Audio188186_track_titles,
            R.array.Audio188186_track_descriptions,
            R.array.Audio188186_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModePreference();
        expander.repeatMode = getRepeatModePreference();
        expander.ownerClassName = getClass().getName();
        currentPlaylist = expander.build();
        updateAdapter();
      }
    }
    else {
      // On a fresh start while the manager is busy the flags are computed here; after recreation
      // they come from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio188186_track_types, R.array.Audio188186_track_files);
        needsRefresh = playlistExpandable;
      }
      // An expansion already running shows the spinner, which is replayed once the menu exists.
      if (Audio188186_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdBanner.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // Initial tinting; onToolbarSwatchReady applies the theme again with the real colour.
    applyTheme(-1);
  }

  /**
   * The description scroll position is saved only while dialog 2 is shown and its view exists; all
   * other fields are written every time.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
    }
    outState.putString(LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          trackInfoScrollY = view.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", showProgressPending);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache task, unbinds and unregisters the three receivers, and drops
   * cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio188186_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // bindRequested covers a bind whose connection has not arrived yet, which still has to be
    // undone.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection); // Clean up the service binding
      serviceBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // With seekBar null the progress loop stops at its next tick, and the next updateSeekBar looks
    // up fresh views.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * Binds AudioService with the START action and player type 0 unless a bind is already pending,
   * registers the service, ringtone and playlist receivers, and refreshes the seek bar.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playMode = PodcastPreferences.getPlayMode(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev654108.app650243.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      // Receives the service's state, now-playing text, position, track and error broadcasts with
      // the default category.
      IntentFilter audioFilter =
          new IntentFilter(
              "com.mivorio.dev654108.app650243.broadcast.STATE_CHANGED");
      audioFilter
          .addAction("com.mivorio.dev654108.app650243.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev654108.app650243.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev654108.app650243.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev654108.app650243.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter =
          new IntentFilter("com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev654108.app650243.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter plFilter =
          new IntentFilter("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_LOADED");
      plFilter.addAction("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      plFilter.addAction("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_SAVED");
      plFilter.addAction("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      plFilter.addAction("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.ERROR");
      plFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, plFilter);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Saves list position and player state when leaving the foreground, before the process may be
   * killed.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePreferences();
    retainedForConfig = false;
  }

  /**
   * Unbinding already happened in onStop; here the info task is cancelled, blinking stops and the
   * service reference is dropped.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    blinkTimer.stop();
    audioService = null;
  }

  /**
   * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int currentId;
        Playlist.ShuffleMode shuffleMode = getShuffleModePreference();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          currentId = R.id.shuffle_mode_off;
        }
        else {
          currentId = R.id.shuffle_mode_on;
        }
        MenuItem subItem = subMenu.findItem(currentId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        int currentId;
        Playlist.RepeatMode repeatMode = getRepeatModePreference();
        switch (repeatMode) {
          case OFF:
            currentId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            currentId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            currentId = R.id.repeat_mode_all;
            break;

          default:
            currentId = R.id.repeat_mode_off;
            break;
        }
        MenuItem subItem = subMenu.findItem(currentId);
        if (subItem != null) {
          subItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The share item is always shown with an icon when allowed and removed otherwise; the refresh
   * item is kept only when needsRefresh, and a pending spinner request is applied once it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuAllowed) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needsRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (showProgressPending) {
        showRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Share text prefers the service's now-playing text, skipping the no_track placeholder, plus
      // the URL when the item shows it; otherwise the local current item is used, and the accent
      // name is the last fallback.
      case R.id.share:
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.showsUrl()) {
              if (text.length() > 0) {
                text += " ";
              }
              text += currentItem.url;
            }
          }
        }
        else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
          text = buildListeningText(currentPlaylist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to,
              AccentColors.getName(this, defaultAccent));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before expanding so updateAdapter can restore it when the
        // new playlist arrives.
        savePreferences();
        expandPlaylist();
        handled = true;
        break;

      // The shuffle entries leave handled false, so the superclass also receives them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // Repeat entries act only when a local playlist exists.
      case R.id.repeat_mode_off:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
      break;

      case R.id.goto_current_track:
        // Scrolls so the current track sits at the top of the list, or shows a toast when there is
        // no valid current index.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(currentPlaylist.getCurrentIndex())) {
          layoutManager.scrollToPositionWithOffset(currentPlaylist.getCurrentIndex(), 0);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;

      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_RINGTONE_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_CODE_NOTIFICATION_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_CODE_ALARM_SOUND_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * On return to a screen with an expandable playlist, the manager status chooses the step again:
   * EXPANDED expands anew, SAVED reloads with a 24-hour age limit.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdBanner.resume();
      PlaylistStatus status = Audio188186_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * A swatch of -1 leaves the control bar background alone, but the theme is applied in either
   * case.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
    // Set the swatch color as the background of the music control bar
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    applyTheme(themeColor);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedForConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dialog 2 fills the info view, hiding each heading, line and text with GONE when its string is
   * empty; dialog 3 starts the lookup for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView
            .findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          }
          else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView
            .findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView
            .findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View streamHeading = trackInfoView
            .findViewById(R.id.shoutcast_heading);
        View streamLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView streamText = (TextView)trackInfoView
            .findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (streamHeading != null) {
            streamHeading.setVisibility(View.VISIBLE);
          }
          if (streamLine != null) {
            streamLine.setVisibility(View.VISIBLE);
          }
          if (streamText != null) {
            streamText.setText(trackInfoShoutcast);
            streamText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (streamHeading != null) {
            streamHeading.setVisibility(View.GONE);
          }
          if (streamLine != null) {
            streamLine.setVisibility(View.GONE);
          }
          if (streamText != null) {
            streamText.setVisibility(View.GONE);
          }
        }

        View descHeading = trackInfoView
            .findViewById(R.id.description_heading);
        View descLine = trackInfoView.findViewById(R.id.description_line);
        TextView descText = (TextView)trackInfoView
            .findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descHeading != null) {
            descHeading.setVisibility(View.VISIBLE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.VISIBLE);
          }
          if (descText != null) {
            descText.setText(trackInfoDescription);
            descText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting the scroll lets it run after the view has laid out the new description
              // text.
              scrollView.post(new Runnable() {
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descHeading != null) {
            descHeading.setVisibility(View.GONE);
          }
          if (descLine != null) {
            descLine.setVisibility(View.GONE);
          }
          if (descText != null) {
            descText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Dialog 3 starts the lookup. A stream whose URL isNewHtml is fetched with
      // ShoutcastInfoTask; otherwise it is shown at once with empty metadata. Other items use an
      // asset or online loader.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.trackType.isLiveStream()) {
          if (isNewHtml(item.url)) {
            // A stream whose metadata has not been fetched yet
            trackInfoItem = item;
            // The task is kept in trackInfoTask so cancelling the progress dialog or destroying
            // the activity can stop it.
            ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Audio188186TrackLookupListener(this, item));
            trackInfoTask = streamTask;
            streamTask.execute(new String[] {item.url});
          } else {
            showTrackInfo(item, TrackMetadata2.empty());
          }
        }
        else {
          trackInfoItem = item;
          MetadataListener listener = new Audio188186TrackInfoCallback(this, item);

          if (item.isAsset()) {
            AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
            trackInfoTask = assetLoader;
            try {
              String assetName = item.url;
              // The asset path is prefixed with the playlist folder when there is one. For
              // example, folder "audio" and URL "a.mp3" open "audio/a.mp3".
              // Until the playlist arrives, as when a rotation restores this dialog while the list
              // loads, the folder of the page's playlist id is used.
              String prefix = currentPlaylist != null ? currentPlaylist.folder : "Audio188186";
              if (prefix != null && !"".equals(prefix)) {
                assetName = prefix + "/" + assetName;
              }
              // AssetManager.openFd throws IOException when the asset is missing or stored
              // compressed, which leads to the toast path below.
              assetLoader.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
            } catch (IOException ioe) {
              ioe.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio188186ToastRunnable(this));
              }
            }
          }
          else {
            OnlineInfoLoader onlineLoader = new OnlineInfoLoader(listener);
            trackInfoTask = onlineLoader;
            onlineLoader.execute(new String[] {item.url});
          }
        }
      }
      else if (handler != null) {
        // Without an item there is nothing to look up, so removal of the progress dialog is posted
        // rather than done during preparation.
        handler.post(new Runnable() {
          public final void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup; dialog 2 inflates
   * the info layout into trackInfoView, and both of its exits mark it as no longer shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dlg;
    if (id == 3) {
      ProgressDialog pd = new ProgressDialog(this);
      dlg = pd;
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            // removeDialog drops the managed dialog, so the next showDialog(3) creates it anew.
            removeDialog(3);
          }
        }
      });
    }
    else if (id == 2) {
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dlg = new android.support.v7.app.AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
    }
    else {
      dlg = super.onCreateDialog(id);
    }
    return dlg;
  }

  /**
   * Handles manager replies: a loaded or expanded playlist replaces the local one with the stored
   * modes reapplied, is synced with the service and shown; not loaded triggers an expansion, and
   * an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Evaluated before currentPlaylist is replaced, so it compares the service with the old
        // local playlist.
        boolean applyToService = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
        Playlist.RepeatMode repeatMode = getRepeatModePreference();
        Playlist.ShuffleMode shuffleMode = getShuffleModePreference();
        Playlist playlist = Audio188186_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          Audio188186.this.updateAdapter();
          updateShuffleIndicator(getShuffleModePreference());
          updateRepeatIndicator(getRepeatModePreference());
          // A loaded playlist is saved back at once; an expanded one is already saved by the
          // manager through SAVE_AFTER_EXPANDING.
          savePlaylistToFile();
          if (applyToService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startOffset = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean applyToService = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
        Playlist.RepeatMode repeatMode = getRepeatModePreference();
        Playlist.ShuffleMode shuffleMode = getShuffleModePreference();
        Playlist playlist = Audio188186_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;
          syncServicePlaylist(currentPlaylist);
          Audio188186.this.updateAdapter();
          updateShuffleIndicator(getShuffleModePreference());
          updateRepeatIndicator(getRepeatModePreference());
          if (applyToService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startOffset = 0;
          }
        }
        hideRefreshProgress();
      }
      else if (!"com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a status name the enum does not define.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
          }
        }
      }
    }
  }

  /**
   * Background pass that brings cache entries in line with the playlist and the player, returning
   * whether anything changed; the activity field must be set before execute, since doInBackground
   * reads it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio188186 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.currentPlaylist != null && activity.cacheService != null) {
        boolean keepPartialDownloads = CachePreferences.keepPartialDownloads();
        boolean autostarting = CachePreferences.downloadUncachedWhenSyncing();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
          // The playing item is taken only when the service plays this playlist; otherwise
          // AudioItem.empty() is compared with each row.
          AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.currentPlaylist.size();
          // The loop checks isCancelled on each item, so cancel(true) from onStop ends it early.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrent = item.isSameAs(current);
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A complete entry stays complete only when keepPartialDownloads is on and its
                // file exists at getPath; otherwise setComplete(false) is recorded.
                if (cacheItem.complete) {
                  boolean kept = false;
                  if (keepPartialDownloads && activity.cacheService != null && url != null && url.length() > 0 &&
                      new File(activity.cacheService.getPath(url)).exists()) {
                    kept = true;
                  }
                  if (!kept) {
                    activity.cacheService.setComplete(url, false);
                    changed = true;
                  }
                }
                CacheItem.CacheState status = cacheItem.state;
                // With autostart on, queued entries that are downloadable and not live streams
                // begin downloading.
                if (autostarting && status == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    activity.cacheService.download(item.url, false, false);
                  }
                }
                else {
                  // An entry marked PLAYING or STREAMING becomes STOPPED unless it is the
                  // service's current item on this same playlist.
                  if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                    if (samePlaylist) {
                      if (!isCurrent) {
                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                        changed = true;
                      }
                    } else {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED from the player, so
              // the list mirrors it.
              if (samePlaylist) {
                if (isCurrent) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                      changed = true;
                    } else {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                      changed = true;
                    }
                  }
                  else if (activity.audioService.isPaused()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        }
        else {
          // Without a bound audio service only the completeness check runs.
          int count = activity.currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.currentPlaylist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.complete) {
                  boolean kept = false;
                  if (keepPartialDownloads && activity.cacheService != null && url != null && url.length() > 0 &&
                      new File(activity.cacheService.getPath(url)).exists()) {
                    kept = true;
                  }
                  if (!kept) {
                    activity.cacheService.setComplete(url, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean bChanged = (Boolean)result;
      // The list is redrawn only when the task was not cancelled and some entry changed.
      if (!isCancelled() && bChanged) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Ignores every broadcast unless the service plays this page's playlist; state changes update
   * buttons, blinking, seek bar and title, then redraw the list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      AudioService.PlayerState state;
      if (isPlayingCurrentPlaylist()) {
        // Make sure we ignore these if we're not playing the current playlist
        if ("com.mivorio.dev654108.app650243.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent
              .getStringExtra("com.mivorio.dev654108.app650243.extra.STATE");
          intent.getIntExtra("com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0);
          // A missing state extra or an unknown name makes valueOf throw.
          state = AudioService.PlayerState.valueOf(stateName);
          switch (state) {
            default:
              break;

            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              // Preparing counts as playing, so the pause button shows while the track loads.
              updateTransportButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;

            case Playing:
              updateSeekBar(); // Get the max value, etc.
              updateTransportButtons(true);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;

            case Paused:
              updateTransportButtons(false);
              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;

            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updateTransportButtons(false);
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // Stopping clears the title unless it already reads no_track.
              if (statusText != null &&
                  !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev654108.app650243.broadcast.POSITION_CHANGED"
            .equals(action)) {
          if (seekBar != null) {
            // The position extra defaults to 0 when absent, which also resets the time label to
            // 0:00.
            int position = intent.getIntExtra("com.mivorio.dev654108.app650243.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivorio.dev654108.app650243.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {
          String text = intent
              .getStringExtra("com.mivorio.dev654108.app650243.extra.NOW_PLAYING_TEXT");
          // An empty text shows no_track; while the service is stopped and the title is not
          // no_track, the text is blanked instead, matching the Stopped state.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
          setTrackTitle(text);
        } else if (!"com.mivorio.dev654108.app650243.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev654108.app650243.broadcast.ERROR".equals(action)) {
          // Error messages replace the title text; a missing message leaves the title unchanged.
          String message = intent.getStringExtra("com.mivorio.dev654108.app650243.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

}

/*
 * Shows one page's audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. When the track resources are
 * not expandable, the playlist is built at once from resource arrays. Otherwise load, expand and
 * save requests go to Audio175415_PlaylistManager, and the results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the player service and registers the receivers, and
 * onStop saves, unbinds and unregisters them, so audioService, the receivers and the cached views
 * are live only between those calls. Shuffle and repeat modes are kept in shared preferences and
 * pushed to both the local playlist and the service's playlist, while track context menus lead to
 * info dialogs, ringtone requests, sharing and cache actions.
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
 * The activity is its own click listener for the player buttons and is handed to PlaylistAdapter
 * as both track-click and context-menu listener, so row taps arrive in onTrackClick and long-press
 * menus are built by onCreateTrackContextMenu.
 */
public class Audio175415 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog writes the trackInfo
     * strings into it, and onSaveInstanceState reads the scroll offset of its description
     * ScrollView.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be on screen; set when new info is shown and cleared by
     * its OK button or by cancelling. It is saved across recreation, and onCreate uses it to pass
     * an age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description ScrollView. onSaveInstanceState stores it, onPrepareDialog
     * re-applies it after layout, and it is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog content. showTrackInfo or the metadata listener fills
     * them, the instance bundle keeps them, and a null or empty value hides the matching heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line station status built from TrackMetadata2 for live streams; it is set to an empty
     * string for other tracks so that section is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The three receivers are created and registered in onStart only when null, and are
     * unregistered and set back to null in onStop, so a null field means the receiver is not
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so a sync pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The activity's own playlist. It may be a different object from the service's playlist, so
     * the code compares them with isSameAs, isIdenticalTo or equals. It is null until onCreate
     * builds it or PlaylistManagerReceiver delivers it, and most methods check for that.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means no colour chosen yet; onCreate replaces it with the AccentColors default, and it
     * supplies the name used in the fallback share text.
     */
    int themeColor = -1;

    private static boolean firstRun = true;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so onCreate can
     * restore it from the bundle; compared with the no_track string to decide whether a stop
     * clears the title.
     */
    private String statusText;

    /**
     * A ringtone request remembered across the permission dialogs and the system settings screen.
     * The type is 1 for ringtone, 2 for notification and 3 for alarm, matching the permission
     * request codes, and -1 in both fields means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    // UI components
    private SeekBar seekBar;
    /**
     * View references looked up lazily on first use; onStop sets trackTitleView and seekBar back
     * to null, so they are found again after the activity returns.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Created once by showToast and then reused with setText, so a new message updates the
     * existing toast instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Starting value until applyToolbarTheme assigns the theme colours. The primary colour tints
     * active controls and indicators, and the secondary colour tints shuffle and repeat while they
     * are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True when the track resources need expanding through Audio175415_PlaylistManager; it decides
     * whether onStop saves the playlist and onRestart reloads it, and it survives recreation in
     * the bundle.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound is set once onServiceConnected runs. serviceStarted is set before bindService
     * is called, so onStart does not bind a second time while a connection is still pending.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * These flags gate the ringtone, notification and alarm entries of the track context menu.
     * With the values here, only track info and share are offered, and onContextItemSelected
     * checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareVisible = true;
    /**
     * refreshPending makes refreshList or onServiceConnected start track 0 once. needRefresh keeps
     * the refresh action in the options menu.
     */
    private boolean refreshPending, needRefresh;
    /**
     * Records a request for the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility that the next blink tick applies to the current-time label; flipped after every
     * tick.
     */
    private boolean blinkVisible = false;


    /**
     * Display rotation read in onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Builds the share line "title (artist, album, year)", leaving out missing parts and their
     * commas. For example, title "Song", no artist, album "Live" and year "1999" give "Song (Live,
     * 1999)", and a title alone gives "Song". An item with no title falls back to its url, and a
     * null item formats the listening_to string with an empty value.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parenthesis is opened only when at least one of artist, album or year is
                // present, so a bare title never ends in "()".
                if (haveArtist || haveAlbum || haveYear) {
                    listeningText = title + " (";

                    if (haveArtist) {
                        listeningText += artist;
                        if (haveAlbum)
                            listeningText += ", " + album;
                        if (haveYear)
                            listeningText += ", " + year;
                    } else if (haveAlbum) {
                        listeningText += album;
                        if (haveYear)
                            listeningText += ", " + year;
                    } else if (haveYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                } else
                    listeningText = title;

                // Items that ask for their url get it appended after a space; an untitled item
                // already shows the url, so this only applies to titled ones.
                if (item.showsUrl()) {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    listeningText = item.url;
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Stores the request first so the asynchronous permission result can find it. If storage
     * writing is already granted, setRingtone runs at once and the request is cleared. Otherwise
     * the system request uses the request type as its code, and onRequestPermissionsResult maps
     * codes 1 to 3 back to ringtone, notification or alarm.
     */
    private void requestStoragePermission(int requestType, int trackNumber) {
        pendingRequestType = requestType;
        pendingRequestIndex = trackNumber;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes repeats the permission request with pendingRequestType as
                                // the code. No, and any other button, fall through to clearing the
                                // stored request so a later result cannot act on it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(Audio175415.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No button clicked
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling with back or an outside tap calls no onClick, so the
                                // stored request is also dropped here.
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });


            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Codes 1, 2 and 3 are the same literals that onContextItemSelected passes for the
            // ringtone, notification and alarm groups; any other code sets nothing, and the
            // pending request is still cleared below.
            switch (requestType) {
                case 1:
                    setRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been carried out, so the stored type and index are cleared.
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. The answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the
     * not-loaded case falls back to expandPlaylist.
     */
    private void loadPlaylist(long ageMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.action.LOAD", null, this,
                Audio175415_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME",
                "Audio175415_playlist.json");
        // ageMillis is the largest age of saved playlist the manager is asked to accept.
        intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageMillis);
        startService(intent);
    }

    /**
     * Compared with a url by isNewHtml. A live stream whose url equals it skips the station lookup
     * and shows title-only info. It is kept in the bundle under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * because onPrepareDialog reads it to start the lookup. It is saved in the bundle so a
     * recreated activity starts the lookup again, and it is cleared when a result arrives, on
     * cancel, or in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by cacheConnection. While it is null, the download and delete actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set from the binder's serviceReference in onServiceConnected and set to null in onDestroy;
     * every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * Can be reached from a background lookup, so the task fields are cleared at once and all
     * dialog work is posted to handler on the main thread. With station data, the title becomes
     * the item title, two line separators and the current song, such as "Radio X", blank line,
     * "Tune". Artist, album and year are blanked so those rows are hidden, and the item
     * description is kept.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog and discards it, so the next lookup builds a
                    // fresh one.
                    Audio175415.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty marker is compared by identity. Only the instance returned by
                    // TrackMetadata2.empty() counts as having no data; an equal but separate
                    // instance is shown as real data.
                    if (shoutcastInfo != null && shoutcastInfo != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // One line each for the online state (any non-zero online value counts as
                        // online), current and unique listeners, peak listeners, max listeners and
                        // bitrate, all taken from the string resources.
                        trackInfoShoutcast =

                                (shoutcastInfo.online != 0 ?
                                        getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +

                                        getString(R.string.metadata_current_listeners,
                                                Integer.valueOf(shoutcastInfo.currentListeners),
                                                Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator +

                                        getString(R.string.metadata_peak_listeners,
                                                Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator +

                                        getString(R.string.metadata_max_listeners,
                                                Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator +

                                        getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    } else {
                        // With no data (null or the empty marker), only the title and description
                        // are shown and the station section is hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies these fields into the
                    // dialog views.
                    Audio175415.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each one
     * when SHUFFLE is chosen. The service playlist is not shuffled again when isIdenticalTo
     * reports it identical to the local playlist, which was just shuffled. The mode is then shown
     * on the indicator and stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.isIdenticalTo(playlist))
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffleMode);

        // Stored in the shared "AudioActivity" preferences file under PLAYLIST_MODE, which
        // getShuffleMode reads first; commit writes synchronously before the toast.
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev654108.app650243.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, newShuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button produces a toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the secondary colour. SHUFFLE only
     * changes the tint to the primary colour and keeps the current drawable. The default label
     * shares the SEQUENTIAL case, so any unexpected value looks like off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The service gets the mode through its setter and the local playlist through its field. The
     * mode is then shown on the indicator and stored under REPEAT_MODE in the same preferences
     * file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev654108.app650243.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the repeat icon in the secondary colour, ALL_TRACKS shows the same icon in the
     * primary colour, and ONE_TRACK switches to the repeat-one icon in the primary colour; default
     * is treated as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. Dismissing
     * with back or an outside tap calls only the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * True for any non-null value that differs from lastBadHtml, so while lastBadHtml is null
     * every non-null url counts as new; a null url returns false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the url is non-empty, and a file exists at the
     * path the cache service gives for that url.
     */
    private boolean isExported(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * The request is stored before the dialog opens. Yes opens the system write-settings screen
     * with request code 50. When the user comes back, onActivityResult checks the permission again
     * and, if it is granted, continues with requestStoragePermission for the same type and track.
     */
    private void requestWriteSettingsPermission(int requestType, final int trackNumber) {
        pendingRequestType = requestType;
        pendingRequestIndex = trackNumber;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page of this one app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev654108.app650243"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service without disturbing other playback. If the
     * service holds a playlist that is neither equal to the activity's nor the same as the new
     * one, nothing changes. Otherwise the service's current track is carried over, the player
     * state is copied, and the service gets the new playlist. If the service has no playlist, the
     * new one is set directly.
     */
    private void setPlaylistFromReceiver(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // Callers assign playlist before calling, so this compares the service's playlist
                // with the new one; a match skips the index carry-over.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing selected in the new playlist
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is reused only when it still names the item the service
                    // is playing. Otherwise the item is looked up in the new list, first as an
                    // object and then by url. For example, a current item that moved from row 3 to
                    // row 5 gives index 5, and -1 results when nothing is playing.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the new playlist reports the same state as the one
                // it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Null or empty messages are ignored; a single short-length toast is created on first use and
     * reused afterwards.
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
     * A parent colour of -1 means none was supplied. The primary colour then comes from the text
     * colour of the toolbar theme, or stays as it was when that theme attribute is missing. The
     * secondary colour starts as the primary colour and, when the theme exists, is replaced by the
     * theme's secondary text colour derived from it. Called with -1 from onCreate and with the
     * swatch text colour from onToolbarSwatchReady.
     */
    private void applyToolbarTheme(int parentPrimaryColor) {
        if (parentPrimaryColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else
            primaryColor = parentPrimaryColor;

        // The secondary colour falls back to the primary colour, so indicators stay visible when
        // no toolbar theme is resolved.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId),
                    primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // Shuffle and repeat are reset to the secondary colour here; updateShuffleIndicator
            // and updateRepeatIndicator tint them again by mode.
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that the index names an item, that the
     * item is not a live stream, and that ringtones are asked for only on phones. Each failure
     * shows a toast naming the reason. When all checks pass, the item, the playlist folder and the
     * type go to SetRingtoneService, which does the work off this screen.
     */
    private void setRingtone(int trackNumber, int ringtoneType) {
        boolean cancelled = false;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            cancelled = true;
        }

        if (!cancelled) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range trackNumber leaves item null, which leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(trackNumber))
                    item = playlist.getItem(trackNumber);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        cancelled = true;
                    }

                    // Check for WiFi-only tablets
                    if (!cancelled && !isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        cancelled = true;
                    }

                    if (!cancelled) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev654108.app650243.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mivorio.dev654108.app650243.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up only while the field is null and the text is dropped if the layout has
     * no such view; setCurrentTime follows the same pattern.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Marks the index as current in the local playlist, then hands the whole playlist to the
     * service and sends its play action with TRACK_INDEX. The item is taken from the adapter, so
     * with no adapter or a bad index nothing is sent. Nothing happens while audioService is null.
     */
    private void playTrack(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = adapter.getItem(i);
        else
            item = null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setResumeOnPrepare(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev654108.app650243.extra.TRACK_INDEX", i);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar fetch and show the service's
                // now-playing text again.
                trackTitleView = null;
                // When not bound yet, the same intent is used to bind; the seek bar is then
                // refreshed from onServiceConnected instead of now.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Maps the three RingtoneManager types to their display labels; any other value throws
     * IllegalArgumentException, so callers pass only these types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Replaces the manager's current playlist with a builder result that carries only the id,
     * modes, source and owner. It then asks the manager service to fill it from the four track
     * resource arrays and to save it to the JSON file afterwards. The result arrives as
     * PLAYLIST_EXPANDED or as ERROR, and both hide the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio175415_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio175415/playlist_650243_654108_175415";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before the intent goes out; PlaylistManagerReceiver later reads the result back with
        // getCurrentPlaylist.
        Audio175415_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio175415_track_files);
        intent.putExtra(
                "com.mivorio.dev654108.app650243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio175415_track_titles);
        intent.putExtra(
                "com.mivorio.dev654108.app650243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio175415_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev654108.app650243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio175415_track_types);
        intent.putExtra(
                "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME",
                "Audio175415_playlist.json");
        intent.putExtra(
                "com.mivorio.dev654108.app650243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the spinner on the refresh action at once, or marks it pending until the menu
        // exists.
        showRefreshProgress();
    }

    /**
     * statusText is updated even when no view is found, so the text can be saved and restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The first call creates the adapter with this activity as both listeners; later calls only
     * swap in the new playlist. The list then scrolls to the first visible row saved by
     * saveListState, with 0 as the default.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio175415));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file, separate from the named
            // "AudioActivity" file that holds the shuffle and repeat modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int savedFirstVisibleIndex = preferences.getInt(
                        PREF_KEY_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(savedFirstVisibleIndex);
            }

            // When a refresh is pending, track 0 starts if the service is stopped, or if it is
            // paused on a different playlist; a playlist that is playing is not interrupted.
            if (refreshPending && playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(current);
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                if (stopped || (paused && !samePlaylist))
                    playTrack(0);
                refreshPending = false;
            }
        }
    }


    private static final String PREF_KEY_LIST_INDEX = "listIndex";

    /**
     * Reads the stored name with OFF as the default. valueOf throws on a stored name that is not a
     * RepeatMode constant. The chain through playlist, service and OFF runs only when no value was
     * read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev654108.app650243.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Negative numbers, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onTrackClick(int trackNumber) {
        if (trackNumber >= 0)
            playTrack(trackNumber);
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev654108.app650243.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Every entry uses the track number as its item id and the action as its group, and
     * onContextItemSelected reads both back. An invalid index adds nothing, and track info is
     * offered only when the playlist returns an item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry needs both the flag and a device with telephony, the same rule
            // setRingtone applies.
            if (ringtoneEnabled && isPhoneDevice())
                menu.add(MENU_GROUP_RINGTONE, trackNumber, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackNumber, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM_SOUND, trackNumber, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, trackNumber, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * Group ids for context menu actions handled in onContextItemSelected; the values 1 to 3 are
     * also used as the pending request types and permission request codes.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_NOPLAY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    // Track Info
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Cache index file the cache service is asked for as soon as it connects.
     */
    private static final String CACHE_INDEX_FILENAME = "Audio175415_cache.dat";

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick applies blinkVisible to the current-time label and then flips the flag, so the
     * label alternates between visible and invisible. The timer is started in the Paused state and
     * stopped in Preparing, Playing and Stopped, which also force the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" value.
        return parentChecker.isReachable(this, "material"
        );
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The music controls stub must be inflated before the buttons are looked up, because they live
     * in that layout. Then the list is set up, saved state is restored, and the playlist is either
     * built directly or requested from the playlist manager. Theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio175415_activity_title);

        // Music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id from its own XML instead of taking one
            // from the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (themeColor == -1) {
            themeColor = AccentColors.getDefault(this);
        }

        // True when a track info lookup was running before recreation; it makes the playlist load
        // below use an age of 0.
        boolean stopRefresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            stopRefresh = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any refresh request from before recreation is dropped; only later code sets it again.
        refreshPending = false;

        // If the manager is already loading or expanding, no new request is sent and the running
        // one reports through the receiver. Expandability is worked out again only on a fresh
        // start, because a recreated activity restores it from the bundle. The spinner is shown
        // only for an expand.
        if (Audio175415_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio175415_track_types, R.array.Audio175415_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio175415_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio175415_track_types, R.array.Audio175415_track_files);
            // A playlist that needs no expansion is built synchronously from the four resource
            // arrays, with no round trip through the manager.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio175415/playlist_650243_654108_175415";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio175415_track_files,
                        R.array.Audio175415_track_titles,
                        R.array.Audio175415_track_descriptions,
                        R.array.Audio175415_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            } else {
                // needRefresh keeps the refresh action in the options menu for expandable
                // playlists.
                needRefresh = true;
                // With DAY_IN_MILLIS, a saved playlist up to a day
                // old is accepted. 0 is passed instead while the info dialog is showing or a track
                // info load was pending.
                loadPlaylist(showingTrackInfo || stopRefresh ? 0L : DateUtils.DAY_IN_MILLIS);
            }
        }

        // Set the audio stream so the volume knob works even when the media is paused
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdBanner.setupBanner(this, adContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the theme's colours until onToolbarSwatchReady supplies the swatch text
        // colour.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it on
     * every show; both OK and cancel clear showingTrackInfo. The progress dialog is indeterminate.
     * Cancelling it stops the running lookup and discards the dialog, so the next request builds
     * it again and starts a new lookup in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Does nothing when no task is running, for example after a result has
                        // already cleared trackInfoTask.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, station, description) shows
     * its heading, divider and text only when its string is non-empty. For the progress dialog,
     * this is where the lookup starts, so the saved pendingTrackInfoItem starts it again when a
     * recreated activity re-shows the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout has been done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Read into a final local so the callbacks below keep the same item even after the
            // field is cleared.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried for station data with ShoutcastInfoTask. A url equal to
                // lastBadHtml skips the query and shows the info at once with the empty marker, so
                // only title and description appear.
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio175415TrackLookupListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    // Other tracks read tag metadata. The listener clears the task fields and
                    // posts the UI update. A non-empty metadata title wins over the item title,
                    // and a null result falls back to the item title with blank artist, album and
                    // year.
                    pendingTrackInfoItem = item;
                    MetadataListener metadataListener = new MetadataListener() {
                        @Override
                        public void onMetadata(final TrackMetadata result) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        TrackMetadata metadata = result;
                                        if (metadata != null) {
                                            trackInfoTitle = metadata.title != null && metadata.title.length() > 0
                                                    ? metadata.title : item.title;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Bundled assets are opened as file descriptors under the playlist folder.
                    // With folder "Audio175415" and url "a.mp3", the path is "Audio175415/a.mp3",
                    // and an empty or null folder uses the url alone. If opening fails, the info
                    // is shown without metadata.
                    if (item.isAsset()) {
                        AssetInfoLoader assetTask = new AssetInfoLoader(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            // Until the playlist arrives, as when a rotation restores this dialog
                            // while the list loads, the folder of the page's playlist id is used.
                            String folder = playlist != null ? playlist.folder : "Audio175415";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is neither a live stream nor an asset is read from its url
                        // by OnlineInfoLoader.
                        OnlineInfoLoader remoteTask = new OnlineInfoLoader(metadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio175415ToastRunnable(this));
            }
        }
    }

    /**
     * Share prefers the service's now-playing text (unless it is no_track) plus the item url when
     * the item shows it, but only while the service is prepared. Otherwise it uses the local
     * current item, and as a last resort "listening to" with the theme name. Refresh saves the
     * list position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String sharePrefix = "";
                if (audioService != null && audioService.isPrepared()) {
                    String statusMessage = audioService.getNowPlayingText();
                    if (statusMessage != null && statusMessage.length() > 0 && !statusMessage.equals(getString(R.string.no_track))) {
                        sharePrefix = getString(R.string.listening_to, statusMessage);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (sharePrefix.length() > 0)
                            sharePrefix += " ";
                        sharePrefix += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharePrefix = getListeningText(playlist.getCurrentItem());
                }
                if (sharePrefix.length() == 0)
                    sharePrefix = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharePrefix);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the item is also passed on to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists; without one they go to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Offset 0 scrolls the current row to the top of the list; with no valid current index
            // a toast is shown instead.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The share action is forced onto the toolbar when visible, or removed otherwise. The refresh
     * item is kept only when needRefresh is true and is stored in refreshMenuItem, so
     * showRefreshProgress can attach the spinner; a spinner requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
     * reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMode = shuffleMenu.getSubMenu();
            if (shuffleMode != null) {
                MenuItem shuffleItem = shuffleMode
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMode = repeatMenu.getSubMenu();
            if (repeatMode != null) {
                int itemId;
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }
                MenuItem repeatItem = repeatMode.findItem(itemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id carries the track number, and -1 goes to super. The ringtone-type actions run in
     * sequence: the write-settings screen if needed (request 50), then onActivityResult, then the
     * storage permission request (codes 1 to 3), then onRequestPermissionsResult, and finally
     * setRingtone. Unknown groups return the result of super directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int trackNumber = item.getItemId();
        if (trackNumber != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, trackNumber);
                        else
                            requestWriteSettingsPermission(1, trackNumber);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, trackNumber);
                        else
                            requestWriteSettingsPermission(2, trackNumber);
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, trackNumber);
                        else
                            requestWriteSettingsPermission(3, trackNumber);
                    }
                    break;
                // Shares one track using getListeningText, with the theme-name text as fallback;
                // missing playlist or item shows an error toast and sends no intent.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        String sharePrefix = null;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackNumber);
                            if (selectedItem != null) {
                                sharePrefix = getListeningText(selectedItem);
                                if (sharePrefix.length() == 0)
                                    sharePrefix = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharePrefix);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLiveStream();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Downloadable, non-live items are fetched through the bound cache service with
                // download(..., true). When it is not bound, an intent to AudioCacheService is
                // sent with AUTOPLAY true; the next case mirrors this with false.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev654108.app650243.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev654108.app650243.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra(
                                        "com.mivorio.dev654108.app650243.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_NOPLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev654108.app650243.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev654108.app650243.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra(
                                        "com.mivorio.dev654108.app650243.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the action does nothing.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(trackNumber);
                    break;
                case MENU_GROUP_STREAM:
                    playTrack(trackNumber);
                    break;
                // Pause and stop act only on the track that is current in the playlist the service
                // is playing; other rows are ignored.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNumber)) {
                        audioService.startOffset = 0;
                        audioService.setResumeOnPrepare(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackNumber)) {
                        audioService.startOffset = 0;
                        audioService.setResumeOnPrepare(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // If that track is playing, the service seeks to 0 and the cached progress is
                // reset; otherwise only the cached progress is reset. The list is redrawn only
                // when something changed, and without a bound cache service a track that is not
                // playing is left alone.
                case MENU_GROUP_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSameAs(
                                audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackNumber);
                        boolean updated;
                        if (playingThisPlaylist) {
                            audioService.startOffset = 0;
                            audioService.setResumeOnPrepare(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUrl(trackNumber), 0);
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackNumber), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selectedItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev654108.app650243.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev654108.app650243.extra.FROM_URI",
                                        selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    /**
     * The empty body means the superclass's handling of this hint does not run for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request 50 comes back from the write-settings screen. The outcome is judged by
     * canWriteSettings rather than resultCode, and when it is granted the stored request continues
     * to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1)
                        requestStoragePermission(pendingRequestType, pendingRequestIndex);
                } else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 run setRingtone with the stored track index when the first result is granted.
     * An empty grantResults array counts as refused. The stored request is cleared in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Before Android M there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * PHONE_TYPE_NONE marks devices without a voice radio.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a telephony manager the device is treated as a phone
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the refresh item exists, its action view is replaced by an indeterminate progress
     * layout. Otherwise progressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * Removing the action view restores the normal refresh icon; the pending flag is cleared even
     * when no item exists.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Takes the service from the binder and refreshes the seek bar, starting the blink when
     * paused. If the service holds a non-empty playlist that isSameAs the local one, the activity
     * adopts the service's object so both share the current index. If the service holds none, or
     * an empty one, it gets the local playlist. A different non-empty playlist is left playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    boolean needToReload = playlist
                            .isSameAs(currentPlaylist);
                    if (needToReload) {
                        playlist = currentPlaylist;
                        audioService.startOffset = 0;
                        audioService.setResumeOnPrepare(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setResumeOnPrepare(false);
                }
                // A refresh pending at connect time starts the first track once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private CacheSession pendingCacheEntry;

    /**
     * Stores the bound cache service and at once asks it for this page's cache index file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache(CACHE_INDEX_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheEntry = null;
        }

    };

    /**
     * The seek bar is looked up fresh on every call. It is enabled only while the service plays
     * this playlist. When the service is prepared, the maximum is the duration, and a position or
     * duration of -1 shows 0 and "0:00". While playing, progressUpdater is scheduled one second
     * later. The listener seeks only for user drags on this playlist, but always updates the time
     * label.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible when both views exist; pause appears only when
     * playing is true and the service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. The chain stops once playback
     * stops or seekBar is null, which onStop arranges.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * A primary colour of -1 leaves the controls background unchanged; the text colour goes to
     * applyToolbarTheme, where -1 again selects the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    private int toolbarColor;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Runs in the background over the playlist, matching each cache entry to the playback state,
     * and returns a Boolean that is true when any entry changed. onPostExecute redraws the list
     * for changed results unless the task was cancelled. The activity field must be set before
     * execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio175415 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepExportedFiles = CachePreferences.keepPartialDownloads();
                boolean autoDownload = CachePreferences.downloadUncachedWhenSyncing();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Entries marked complete lose that mark unless partial downloads
                                // are kept and the file is present on disk.
                                if (cacheItem.complete && !(keepExportedFiles && activity.isExported(url))) {
                                    activity.audioCacheService.setComplete(url, false);
                                    updated = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;

                                // Queued entries are downloaded without autoplay when auto
                                // download is on and the item is downloadable and not live.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        activity.audioCacheService.download(item.url, false, false);
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }

                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (samePlaylist) {
                                if (sameItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the complete marks are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item, so a cancel from onStop ends the loop early.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).complete
                                    && !(keepExportedFiles && activity.isExported(url))) {
                                activity.audioCacheService.setComplete(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = ((Boolean) result).booleanValue();
            if (!isCancelled() && updated) {
                if (activity != null && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Key names must match the reads in onCreate. GettingTrackInfo is written only while a lookup
     * is pending. The scroll offset is taken from the live dialog and written only while it is
     * showing, so onCreate otherwise falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        if (pendingTrackInfoItem != null)
            out.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        out.putString("LastBad7Html", lastBadHtml);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    out.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        out.putBoolean("StartProgressWhenActionReady", progressPending);
        out.putBoolean("NeedRefreshAction", needRefresh);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running lookup so its result is not posted into the destroyed activity, stops the
     * blink, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkTimer.stop();

        audioService = null;
    }

    /**
     * Only expandable playlists are refreshed on return: EXPANDED triggers a new expand, SAVED
     * loads the saved file with a one-day age limit, and any other status does nothing. The ad
     * banner is resumed in the same branch.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.resume();
            PlaylistStatus status = Audio175415_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, and unregisters every receiver. It also drops cached views and hides the
     * spinner so onStart begins from a fresh state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio175415_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Invalidate outdated UI elements
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Play sends the current index (or 0 without a playlist) with PLAYER_TYPE 0. Previous and next
     * go to the service when it plays this playlist; otherwise they only move the local selection
     * and redraw the list. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.mivorio.dev654108.app650243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                switch (curRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Saves the scroll position on every pause so refreshList can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as with an empty list or no fully visible
     * row, is stored as 0. The playlist's player state and current index are stored with it when a
     * playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
                firstVisibleItemIndex = 0;
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, firstVisibleItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the player service once, guarded by the two flags, and registers each receiver only if
     * it is not registered yet. updateSeekBar leaves the bar disabled until onServiceConnected
     * runs and calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev654108.app650243.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev654108.app650243.broadcast.STATE_CHANGED");
            audioServiceFilter
                    .addAction("com.mivorio.dev654108.app650243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev654108.app650243.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev654108.app650243.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev654108.app650243.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter
                    .addAction("com.mivorio.dev654108.app650243.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * The manager reads the playlist from its static field, so it is set before the SAVE intent is
     * sent; the PLAYLIST_SAVED broadcast needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.action.SAVE", null, this,
                Audio175415_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME",
                "Audio175415_playlist.json");
        Audio175415_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service exists and holds a playlist the local one isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist, apply the stored modes, pass it to the
     * service, and redraw the list and indicators. LOADED also saves it again, refreshes the seek
     * bar and restarts the blink when paused, while EXPANDED hides the spinner. NOT_LOADED falls
     * back to expanding. Among errors, only ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean currentPlaylistPlaying = false;
            String action = intent.getAction();
            if ("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Computed before playlist is replaced, so it compares the service with the
                    // old local playlist; a service without a playlist also counts as playing this
                    // one.
                    currentPlaylistPlaying = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio175415_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromReceiver(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (currentPlaylistPlaying) {
                        // Tell the service that the playlist has changed
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    currentPlaylistPlaying = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio175415_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromReceiver(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (currentPlaylistPlaying) {
                        // Tell the service that the playlist has changed
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent
                        .getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the broadcast carries a name that is not a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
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
     * Every broadcast is ignored unless the service is playing this playlist. State changes update
     * buttons, time, blink and title and then redraw the list. Position changes move the bar, text
     * changes update the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev654108.app650243.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev654108.app650243.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or not a PlayerState name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                final String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            // Preparing already shows the pause button and resets the time to
                            // "0:00" before playback begins.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev654108.app650243.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra is read as 0.
                        final int seekPosition = intent.getIntExtra(
                                "com.mivorio.dev654108.app650243.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev654108.app650243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    final String trackTitle = intent
                            .getStringExtra("com.mivorio.dev654108.app650243.extra.NOW_PLAYING_TEXT");
                    String playingText;
                    // Empty text shows no_track. While the service is stopped and the title shows
                    // something other than no_track, incoming text is replaced by an empty title.
                    if (trackTitle != null && trackTitle.length() != 0) {
                        playingText = trackTitle;
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            playingText = "";
                        }
                    } else {
                        playingText = getString(R.string.no_track);
                    }
                    setTrackTitle(playingText);
                } else if ("com.mivorio.dev654108.app650243.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev654108.app650243.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent
                            .getStringExtra("com.mivorio.dev654108.app650243.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

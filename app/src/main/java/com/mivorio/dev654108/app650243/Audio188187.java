/*
 * Runs a music screen that lists one playlist's tracks in a RecyclerView and drives playback
 * through a bound AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar
 * that tracks the service. The playlist is either built at once from resource arrays or, when it
 * needs expanding, loaded or expanded by Audio188187_PlaylistManager; the result comes back as a
 * broadcast and is then reconciled with whatever playlist the service already holds. Shuffle and
 * repeat modes live in SharedPreferences and are pushed to both the local playlist and the
 * service's copy. A long-press menu can share a track, show its metadata in a managed dialog, or
 * make it a ringtone, notification or alarm sound after the write-settings and storage permission
 * steps. Receivers and the service binding are set up in onStart and torn down in onStop, and
 * dialog and title state survive recreation through the saved-instance bundle.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for every control button and as the adapter's listener for row
 * taps and row context menus, so all user input arrives through onClick, onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Audio188187 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
  /**
   * Managed dialog ids for showDialog and removeDialog: this one is the indeterminate progress
   * dialog shown while a track's metadata lookup runs.
   */
  static final int GET_TRACK_INFO_DIALOG_ID = 3;
  /**
   * Managed dialog id of the dialog that shows the finished track metadata, filled from the track*
   * fields in onPrepareDialog.
   */
  static final int TRACK_INFO_DIALOG_ID = 2;
  
  private static boolean firstLaunch = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * about the "material" parent.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  
  /**
   * -1 means not chosen yet; onCreate replaces it with AccentColors' default, and its name becomes
   * the fallback share text when nothing else is available.
   */
  int accentColor = -1;
  
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * These three values double as runtime permission request codes and as context-menu group ids,
   * so one number tells both onContextItemSelected and onRequestPermissionsResult which sound type
   * the user chose.
   */
  private static final int RINGTONE_PERMISSION = 1;
  private static final int NOTIFICATION_PERMISSION = 2;
  private static final int ALARM_PERMISSION = 3;
  
  /**
   * Type and track index of a sound-setting request carried across the asynchronous permission
   * prompts; -1 in either means nothing is pending, and every deny, cancel or completion path
   * resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionSound = -1;
  
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayMode playerType = PlayMode.STREAM;
  /**
   * One Toast instance is reused by showToast, so a fast series of mode toggles replaces the
   * message instead of queueing several toasts.
   */
  private Toast toast = null;
  
  /**
   * File the playlist manager loads from and saves to for this screen.
   */
  private static final String FILE_NAME = "Audio188187_playlist.json";
  
  /**
   * Name of the SharedPreferences file holding the shuffle and repeat modes; the values are stored
   * as enum constant names.
   */
  private static final String AUDIO_ACTIVITY_PREFS = "com.mivorio.dev654108.app650243.AudioActivity";
  private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
  private static final String PLAYLIST_MODE_PREFS_KEY = "PLAYLIST_MODE";
  
  /**
   * The activity's playlist; it can be replaced by the service's instance in onServiceConnected or
   * by the manager's result in PlaylistManagerReceiver, so other objects may hold the same
   * reference.
   */
  private Playlist playlist;
  
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Colour for the main controls and text; applyThemeColors overwrites it, as it does themeColor,
   * which tints inactive shuffle and repeat indicators.
   */
  private int primaryColor = 0xDfffffff;
  private int themeColor = 0xDfffffff;
  /**
   * Mirror of the title text, kept so it can be saved in the bundle and compared against the "no
   * track" placeholder by the receiver.
   */
  private String statusText;
  
  /**
   * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
   * bindService is called; onStart checks both so it never binds twice, and onStop clears both
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Feature switches for the track context menu; as initialised here only the share entry is
   * offered, and the sound entries stay hidden unless these flags become true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  /**
   * When true, the first track is started as soon as both the playlist and the service are
   * available; onCreate resets it to false.
   */
  private boolean pendingRefresh;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  /**
   * Dropped when the cache service disconnects.
   */
  private CacheSession cacheSession;
  
  protected RecyclerView recyclerView;
  
  protected LinearLayoutManager layoutManager;

  private ImageButton playButton;
  private ImageButton pauseButton;
  
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  
  /**
   * Alternates the current-time text between visible and invisible on each BlinkTimer tick, which
   * flashes the time while playback is paused; the receiver starts it on Paused and stops it on
   * Preparing, Playing and Stopped.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private BlinkTimer blinker = new BlinkTimer( new Runnable()
  {
    @Override
    public void run()
    {
      // The time view is looked up lazily, so the blink does nothing until setCurrentTimeText has
      // found it.
      if( currentTimeView != null )
      {
        if( blinkVisible )
          currentTimeView.setVisibility( View.VISIBLE );
        else currentTimeView.setVisibility( View.INVISIBLE );
        // Flipped after use so the next tick does the opposite; the first tick after start shows
        // the view only if the last tick hid it.
        blinkVisible = !blinkVisible;
      }
    }
  } );
  
  private boolean cacheServiceBound;
  private int toolbarColor;
  private boolean playlistExpandable;
  private boolean progressPending;
  private boolean needRefreshAction;

  private int displayRotation = -1;
  
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * On connection the service is fetched from the binder, the seek bar and blink state are synced,
   * and the two playlists are reconciled before the shuffle and repeat indicators are redrawn.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected( ComponentName name, IBinder service )
    {
      // The binder is expected to be a ServiceBinder whose reference holds the running
      // AudioService; any other binder type fails this cast.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      // A service that is already paused when the screen binds gets the blinking time straight
      // away, without waiting for a state broadcast.
      if( audioService.getState() == AudioService.PlayerState.Paused )
      {
        if( blinker != null )
          blinker.start();
      }
      
      // Attach our Playlist to the service if the service doesn't already have one
      
      if( playlist != null && audioService != null )
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes ours but is told not to resume on
        // prepare, so binding alone does not start playback.
        if( servicePlaylist == null || servicePlaylist.size() == 0 )
        {
          audioService.setPlaylist( playlist );
          audioService.startOffset = 0;
          audioService.setResumeOnPrepare( false );
        } else if( playlist.isSameAs( servicePlaylist ) )
        {
          playlist = servicePlaylist;
          audioService.startOffset = 0;
          audioService.setResumeOnPrepare( false );
          
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if( adapter != null )
            adapter.setPlaylist( servicePlaylist );
        }
      
        // A refresh requested before the service was ready is honoured now by starting the first
        // track, then cleared so it runs once.
        if( pendingRefresh )
        {
          playTrackAt( 0 );
          pendingRefresh = false;
        }
      }
      // Modes come from preferences, so the indicators show the stored choice even if the
      // service's playlist holds other modes.
      updateShuffleIndicator( getShuffleMode() );
      updateRepeatIndicator( getRepeatMode() );
    }
    
    @Override
    public void onServiceDisconnected( ComponentName name )
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls it.
      serviceBound = false;
    }
  };
  
  /**
   * Connection for the cache service; on connect it asks the service to open this screen's cache
   * file, and on disconnect it drops the cache session.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected( ComponentName name, IBinder service )
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.requestCache( "Audio188187_cache.dat" );
    }
    
    @Override
    public void onServiceDisconnected( ComponentName name )
    {
      cacheServiceBound = false;
      cacheSession = null;
    }
  };
  
  /**
   * Maps a RingtoneManager type to its display label for error toasts; any other value throws
   * IllegalArgumentException, so callers must pass one of the three types.
   */
  private String getSoundTypeName( int type )
  {
    String result;
    switch( type )
    {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString( R.string.ringtone );
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString( R.string.notification_sound );
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString( R.string.alarm_sound );
        break;
      default:
        throw new IllegalArgumentException( "Invalid type: " + type );
    }
    return result;
  }
  
  /**
   * Builds the share line for one item: the URL alone when the title is empty, otherwise the title
   * with artist, album and year in parentheses, followed by the URL when the item shows it, all
   * wrapped in the listening_to format.
   */
  private String buildNowPlayingText( AudioItem item )
  {
    String result = "";
    // A null item skips both branches, so the format receives an empty string; an item with an
    // empty title and empty URL does the same.
    if( item != null && ( item.title == null || item.title.length() == 0 ) )
    {
      String fileName = item.url;
      if( fileName != null && fileName.length() > 0 )
        result = item.url;
    } else if( item != null )
    {
      result = item.title;
      
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      
      boolean addArtist = artist != null && artist.length() > 0;
      boolean addAlbum = album != null && album.length() > 0;
      boolean addYear = year != null && year.length() > 0;
      
      // Only non-empty parts are joined with ", "; for title "Song", no artist, album "Live" and
      // year "1999" the text becomes "Song (Live, 1999)".
      if( addArtist || addAlbum || addYear )
      {
        result += " (";
        if( addArtist )
        {
          result += artist;
          if( addAlbum )
            result += ", " + album;
          if( addYear )
            result += ", " + year;
        } else if( addAlbum )
        {
          result += album;
          if( addYear )
            result += ", " + year;
        } else if( addYear )
        {
          result += year;
        }
        result += ")";
      }
      
      // The URL is added after a single space, or on its own when the text so far is empty.
      if( item.showsUrl() )
      {
        if( result.length() > 0 )
          result += " ";
        result += item.url;
      }
    }
    return getString( R.string.listening_to, result );
  }
  
  /**
   * Ignores null and empty text, so callers may pass an optional message without checking it.
   */
  private void showToast( String text )
  {
    if( text != null && text.length() > 0 )
    {
      if( toast == null )
        toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
      if( toast != null )
      {
        toast.setText( text );
        toast.show();
      }
    }
  }
  
  /**
   * The same listener handles both buttons and tells them apart by the which argument, while the
   * cancel listener covers the back key and outside taps that press neither button.
   */
  private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
  {
    new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.yes, clickListener ).setNegativeButton( android.R.string.no, clickListener ).setOnCancelListener( cancelListener ).create().show();
  }
  
  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream and, for ringtones only, that the device has telephony; the first
   * failed check shows a long toast, and success hands the item, its folder and the type to
   * SetRingtoneService.
   */
  private void setSoundFromItem( final int index, int rType )
  {
    String state = Environment.getExternalStorageState();
    if( Environment.MEDIA_MOUNTED.equals( state ) )
    {
      if( playlist != null )
      {
        // An out-of-range index becomes null here rather than reaching getItem, so it lands on the
        // could-not-get-item toast.
        AudioItem item = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
        if( item != null )
        {
          if( item.trackType.isLiveStream() )
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( rType ) ), Toast.LENGTH_LONG ).show();
          else if( hasTelephony() || rType != RingtoneManager.TYPE_RINGTONE )
          {
            Intent intent = new Intent( this, SetRingtoneService.class );
            intent.putExtra( "com.mivorio.dev654108.app650243.SetRingtoneService.AUDIO_ITEM", item );
            intent.putExtra( "com.mivorio.dev654108.app650243.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
            intent.putExtra( "com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_TYPE", rType );
            startService( intent );
          } else
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
        } else Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
      } else Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    } else Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( rType ) ), Toast.LENGTH_LONG ).show();
  }
  
  /**
   * statusText is updated even when the view cannot be found, so the title still reaches the saved
   * bundle; the view is looked up once and cached until onStop or playTrackAt clears it.
   */
  private void setTrackTitle( String title )
  {
    statusText = title;
    if( trackTitleView == null )
      trackTitleView = (TextView) findViewById( R.id.track_title );
    if( trackTitleView != null )
      trackTitleView.setText( title );
  }
  
  /**
   * Looked up lazily and cached, because the controls come from a ViewStub inflated in onCreate.
   */
  private void setCurrentTimeText( String text )
  {
    if( currentTimeView == null )
      currentTimeView = (TextView) findViewById( R.id.time_current );
    if( currentTimeView != null )
      currentTimeView.setText( text );
  }
  
  private void setTotalTimeText( String text )
  {
    if( totalTimeView == null )
      totalTimeView = (TextView) findViewById( R.id.time_total );
    if( totalTimeView != null )
      totalTimeView.setText( text );
  }
  
  /**
   * Stores the request, then either asks for the storage permission, showing the rationale dialog
   * first when Android says one is due, or, when already granted, sets the sound at once and
   * clears the pending pair.
   */
  private void requestStorageForSound( int type, int trackIndex )
  {
    pendingPermissionType = type;
    pendingPermissionSound = trackIndex;
    
    int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
    if( permissionCheck != PackageManager.PERMISSION_GRANTED )
    {
      if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
      {
        showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick( DialogInterface dialog, int which )
          {
            switch( which )
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The pending field is read rather than the argument because this listener runs
                // later; the value passed becomes the request code onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions( Audio188187.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingPermissionSound = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel( DialogInterface dialog )
          {
            pendingPermissionType = -1;
            pendingPermissionSound = -1;
          }
        } );
      } else
      {
        // Passing the sound type as the request code lets onRequestPermissionsResult pick the
        // RingtoneManager type without another lookup.
        ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
      }
    } else
    {
      // Maps each menu group to its RingtoneManager type, for example NOTIFICATION_PERMISSION (2)
      // to TYPE_NOTIFICATION; any other value sets nothing but still clears the pending pair.
      switch( type )
      {
        case RINGTONE_PERMISSION:
          setSoundFromItem( trackIndex, RingtoneManager.TYPE_RINGTONE );
          break;
        case NOTIFICATION_PERMISSION:
          setSoundFromItem( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
          break;
        case ALARM_PERMISSION:
          setSoundFromItem( trackIndex, RingtoneManager.TYPE_ALARM );
          break;
      }
      pendingPermissionType = -1;
      pendingPermissionSound = -1;
    }
  }
  
  /**
   * Reads the repeat mode from preferences, using OFF's name when nothing is stored; Enum.valueOf
   * throws IllegalArgumentException if the stored text matches no constant, and the playlist,
   * service and default fallbacks below run only when mode is still null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    
    // Read from preferences
    
    SharedPreferences prefs = getSharedPreferences( AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
    if( prefs != null )
      mode = Playlist.RepeatMode.valueOf( prefs.getString( REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name() ) );
    
    // Or read from playlist
    
    if( mode == null )
    {
      if( playlist != null )
        mode = playlist.repeatMode;
      
      // Or read from audio service
      
      else if( audioService != null )
        mode = audioService.getRepeatMode();
      
        // Or create from default
      
      else mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }
  
  /**
   * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    
    // Read from preferences
    
    SharedPreferences prefs = getSharedPreferences( AUDIO_ACTIVITY_PREFS, MODE_PRIVATE );
    if( prefs != null )
      mode = Playlist.ShuffleMode.valueOf( prefs.getString( PLAYLIST_MODE_PREFS_KEY, Playlist.ShuffleMode.SEQUENTIAL.name() ) );
    
    // Or read from playlist
    
    if( mode == null )
    {
      if( playlist != null )
        mode = playlist.shuffleMode;
      
      // Or read from audio service
      
      else if( audioService != null )
        mode = audioService.getShuffleMode();
      
      // Or create from default
      
      else mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  /**
   * Draws the repeat icon for a mode: OFF uses the plain icon in the dimmer themeColor, ONE_TRACK
   * the repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor.
   */
  private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
  {
    ImageView iv = (ImageView) findViewById( R.id.indicator_repeat );
    if( iv != null )
    {
      switch( repeatMode )
      {
        case OFF:
          iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          iv.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
          break;
        case ONE_TRACK:
          iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
          iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
          break;
        case ALL_TRACKS:
          iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          iv.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
          iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
          break;
        default:
          iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
          iv.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
          break;
      }
    }
  }
  
  /**
   * Pushes the mode to the service and the local playlist, redraws the indicator and commits it to
   * preferences; commit is synchronous, so a getRepeatMode call right after returns the new mode.
   */
  private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
  {
    if( audioService != null )
      audioService.setRepeatMode( repeatMode );
    if( playlist != null )
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator( repeatMode );
    SharedPreferences prefs = getSharedPreferences( AUDIO_ACTIVITY_PREFS, MODE_PRIVATE );
    if( prefs != null )
    {
      SharedPreferences.Editor editor = prefs.edit();
      if( editor != null )
      {
        editor.putString( REPEAT_MODE_PREFS_KEY, repeatMode.name() );
        editor.commit();
      }
    }
    if( toastMessage != null && toastMessage.length() > 0 )
      showToast( toastMessage );
  }
  
  /**
   * SHUFFLE only recolours the button and keeps whatever icon it already shows, while SEQUENTIAL
   * and unknown modes also reset the icon.
   */
  private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
  {
    ImageButton iv = ( ImageButton ) findViewById( R.id.indicator_shuffle );
    if( iv != null )
    {
      switch( shuffleMode )
      {
        case SEQUENTIAL:
          iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
          iv.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
          break;
        case SHUFFLE:
          iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
          break;
        default:
          iv.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
          iv.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
          break;
      }
    }
  }

  
  /**
   * Sets the mode on the local playlist and on the service's playlist, reshuffling each when the
   * mode is SHUFFLE, then redraws the indicator, commits the mode to preferences and shows the
   * optional toast.
   */
  private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage )
  {
    if( playlist != null )
    {
      playlist.shuffleMode = shuffleMode;
      if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
        playlist.shuffle();
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if( servicePlaylist != null )
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
      {
        // A service playlist identical to ours, as after onServiceConnected adopts the service's
        // instance, was already shuffled above, so it is shuffled again only when it differs.
        if( playlist == null || !servicePlaylist.isIdenticalTo( playlist ) )
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator( shuffleMode );
    SharedPreferences prefs = getSharedPreferences( AUDIO_ACTIVITY_PREFS, MODE_PRIVATE );
    if( prefs != null )
    {
      SharedPreferences.Editor editor = prefs.edit();
      if( editor != null )
      {
        editor.putString( PLAYLIST_MODE_PREFS_KEY, shuffleMode.name() );
        editor.commit();
      }
    }
    if( toastMessage != null && toastMessage.length() > 0 )
      showToast( toastMessage );
  }
  
  /**
   * Asks the playlist manager to expand the playlist from the resource arrays; the reply arrives
   * as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh action shows progress until then.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent( "com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio188187_PlaylistManager.class );
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
    builder.playlistId = "Audio188187/playlist_650243_654108_188187";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    // The manager's current playlist is set to a fresh descriptor carrying this screen's id,
    // source, modes and owner class before the request is sent.
    Audio188187_PlaylistManager.setCurrentPlaylist( builder.build() );
    intent.putExtra( "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILES_RES_ID", R.array.Audio188187_track_files );
    intent.putExtra( "com.mivorio.dev654108.app650243.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio188187_track_titles );
    intent.putExtra( "com.mivorio.dev654108.app650243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio188187_track_descriptions );
    intent.putExtra( "com.mivorio.dev654108.app650243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio188187_track_types );
    intent.putExtra( "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", FILE_NAME );
    // Asks the manager to save the expanded playlist to FILE_NAME once expansion finishes.
    intent.putExtra( "com.mivorio.dev654108.app650243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
    startService( intent );
    startProgressAnimation();
  }
  
  /**
   * Asks the manager to load the saved playlist no older than maxAge milliseconds; the reply is
   * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
   */
  private void loadPlaylist( long maxAge )
  {
    Intent intent = new Intent( "com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.action.LOAD", null, this, Audio188187_PlaylistManager.class );
    intent.putExtra( "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", FILE_NAME );
    intent.putExtra( "com.mivorio.dev654108.app650243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
    startService( intent );
  }
  
  /**
   * The playlist is handed over through the manager's static slot before the SAVE request, since
   * the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent( "com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.action.SAVE", null, this, Audio188187_PlaylistManager.class );
    intent.putExtra( "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", FILE_NAME );
    Audio188187_PlaylistManager.setCurrentPlaylist( playlist );
    startService( intent );
  }
  
  /**
   * Hands a newly loaded or expanded playlist to the service; when the service already plays
   * another instance of the same playlist, its current track and player state are carried into the
   * new one first.
   */
  private void syncServicePlaylist( Playlist newPlaylist )
  {
    if( audioService != null && newPlaylist != null )
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if( servicePlaylist != null )
      {
        Playlist.checkState();
        if( !servicePlaylist.equals( playlist ) )
        {
          // A service playing a different playlist is left untouched and keeps its own.
          if( !servicePlaylist.isSameAs( newPlaylist ) )
            return;
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is kept only when the item at that index is the one the service is
          // playing; otherwise the playing item is searched in the new list, first as an item and
          // then by URL.
          if( trackIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) )
          {
            // Look the service's current item up in the new playlist
            AudioItem audioServiceItem = audioService.getCurrentItem();
            if( audioServiceItem != null )
            {
              trackIndex = newPlaylist.indexOf( audioServiceItem );
              if( trackIndex == -1 )
                trackIndex = newPlaylist.indexOfUrl( audioServiceItem.url );
            } else
            {
              trackIndex = -1;
            }
          }
          // A track not found leaves trackIndex at -1, which fails this check, so the new playlist
          // keeps its own current index.
          if( newPlaylist.isValidIndex( trackIndex ) )
            newPlaylist.setCurrentIndex( trackIndex );
        }
        // Runs whether or not the indexes were compared, so the new playlist always starts with
        // the service's present state.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist( newPlaylist );
      audioService.startOffset = 0;
    }
  }
  
  /**
   * Marks the track current, then, only when the adapter has an item at that row and a service is
   * bound, gives the service our playlist and sends a play intent with the track index.
   */
  private void playTrackAt( int position )
  {
    if( playlist != null )
      playlist.setCurrentIndex( position );
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem( position ) : null;
    if( item != null && audioService != null )
    {
      audioService.setPlaylist( playlist );
      audioService.startOffset = 0;
      audioService.setResumeOnPrepare( false );
      Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
      intent.putExtra( "com.mivorio.dev654108.app650243.extra.TRACK_INDEX", position );
      startService( intent );
      // Clearing the cached view makes updateSeekBar fetch the now-playing text from the service
      // once the track is prepared.
      trackTitleView = null;
      // If the service is not yet bound, binding with the play intent also delivers
      // onServiceConnected, which syncs the seek bar then.
      if( !serviceBound )
      {
        serviceBinding = true;
        bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
      } else
      {
        updateSeekBar();
      }
    }
  }
  
  /**
   * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible,
   * plus the player state and current track; refreshPlaylistView scrolls back to "listIndex".
   */
  private void savePlaylistState()
  {
    if( layoutManager != null )
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if( position == RecyclerView.NO_POSITION )
      {
        position = 0;
      }
      SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
      if( preferences != null )
      {
        SharedPreferences.Editor editor = preferences.edit();
        if( editor != null )
        {
          editor.putInt( "listIndex", position );
          if( playlist != null )
          {
            editor.putString( "playerState", playlist.playerState.name() );
            editor.putInt( "currentTrack", playlist.getCurrentIndex() );
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
   * position and, when a refresh is pending, may start the first track.
   */
  private void refreshPlaylistView()
  {
    if( recyclerView != null )
    {
     if( recyclerView.getAdapter() == null )
        recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio188187 ) );
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if( adapter != null )
          adapter.setPlaylist( playlist );
      }
      
      SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
      if( preferences != null )
      {
        int position = preferences.getInt( "listIndex", 0 );
        if( layoutManager != null )
          layoutManager.scrollToPosition( position );
      }
      if( pendingRefresh && playlist != null && audioService != null )
      {
        boolean differentPlaylist = !playlist.isSameAs( audioService.getPlaylist() );
        // Java binds && tighter than ||, so the first track starts when the service is stopped, or
        // when it is paused on a different playlist.
        if( audioService.isStopped() || audioService.isPaused() && differentPlaylist )
        {
          playTrackAt( 0 );
        }
        pendingRefresh = false;
      }
    }
  }
  
  /**
   * Reports true when no TelephonyManager is available and false only when the phone type is
   * PHONE_TYPE_NONE.
   */
  private boolean hasTelephony()
  {
    boolean result = true;
    TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
    if( tm != null )
    {
      int phoneType = tm.getPhoneType();
      result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }
  
  /**
   * The refresh action exists only after onCreateOptionsMenu, so an earlier call sets
   * progressPending and the menu code starts the spinner once the item is found.
   */
  private void startProgressAnimation()
  {
    if( refreshMenuItem != null )
    {
      MenuItemCompat.setActionView( refreshMenuItem, R.layout.actionbar_indeterminate_progress );
      progressPending = false;
    } else
    {
      progressPending = true;
    }
  }
  
  private void stopProgressAnimation()
  {
    if( refreshMenuItem != null )
      MenuItemCompat.setActionView( refreshMenuItem, (View) null );
    progressPending = false;
  }
  
  /**
   * Set only when needRefreshAction keeps the refresh entry in the menu; null otherwise.
   */
  private MenuItem refreshMenuItem;
  
  /**
   * Values shown by the track info dialog, all written to and read back from the saved-instance
   * bundle; trackInfoShown makes onPrepareDialog fill the dialog.
   */
  boolean trackInfoShown;
  private View trackInfoView;
  /**
   * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
   */
  TrackInfoTask trackInfoTask;
  String trackUrl;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackDetails;
  String trackImageUrl;
  private Intent trackShareIntent;
  /**
   * The item whose metadata is being fetched; onPrepareDialog reads it to start the lookup, and
   * its presence in the saved bundle reopens the lookup after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Compared by isNewHtml so a live stream whose URL equals it is not fetched from the network
   * again; volatile makes writes from other threads visible to the UI thread.
   */
  volatile String lookupError;
  
  /**
   * Cancelled in onStop so its loop over the playlist ends early.
   */
  private CacheSyncTask cacheSyncTask;
  
  /**
   * With -1 the primary colour comes from the toolbar theme's text colour, otherwise from the
   * argument; themeColor is the theme's secondary text colour with primaryColor as fallback, and
   * both then tint the controls.
   */
  private void applyThemeColors( int defaultColor )
  {
    if( defaultColor == -1 )
    {
      int toolbarTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
      if( toolbarTheme != 0 )
        primaryColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
    } else
    {
      primaryColor = defaultColor;
    }
    themeColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
    if( toolbarTheme != 0 )
      themeColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ), primaryColor );
    ImageView iv = (ImageView) findViewById( R.id.play );
    if( iv != null )
      iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
    iv = (ImageView) findViewById( R.id.pause );
    if( iv != null )
      iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
    TextView tv = (TextView) findViewById( R.id.track_title );
    if( tv != null )
      tv.setTextColor( primaryColor );
    tv = (TextView) findViewById( R.id.time_current );
    if( tv != null )
      tv.setTextColor( primaryColor );
    iv = (ImageView) findViewById( R.id.prev );
    if( iv != null )
      iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
    iv = (ImageView) findViewById( R.id.next );
    if( iv != null )
      iv.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
    iv = (ImageView) findViewById( R.id.indicator_shuffle );
    if( iv != null )
      iv.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
    iv = (ImageView) findViewById( R.id.indicator_repeat );
    if( iv != null )
      iv.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
    tv = (TextView) findViewById( R.id.time_total );
    if( tv != null )
      tv.setTextColor( primaryColor );
  }
  
  /**
   * Returns false for null and for the URL equal to lookupError, true for any other URL.
   */
  private boolean isNewHtml( String html )
  {
    return html != null && ! html.equals( lookupError );
  }
  
  /**
   * True only when the cache service is bound, the URL is non-empty and the file at the cache
   * service's path for it exists.
   */
  private boolean isCacheFilePresent( String url )
  {
    return audioCacheService != null && url != null && url.length() > 0 && new File( audioCacheService.getPath( url ) ).exists();
  }
  
  /**
   * Called from the loader callbacks, so all dialog work is posted to the handler. Null or empty
   * metadata shows the item title alone and leaves the stream details empty. Artist and album are
   * always cleared, which hides those rows. The task and pending item are cleared first, so
   * onSaveInstanceState does not record a fetch that has finished.
   */
  void handleTrackMetadataResponse( final AudioItem item, final TrackMetadata2 shoutcastHeaderData )
  {
    // The task fields are cleared before the UI work is posted, so a state save that lands in
    // between does not record a finished lookup.
    unregisterTrackMetadataTask();
    if( handler != null )
    {
      handler.post( new Runnable()
      {
        @Override
        public void run()
        {
          // The progress dialog is removed rather than dismissed, so the next request builds a
          // fresh one and onPrepareDialog starts a new lookup.
          removeDialog( GET_TRACK_INFO_DIALOG_ID );
          
          String newline = System.getProperty( "line.separator" );
          trackUrl = item.url;
          // The sentinel is compared by reference, so only the exact object TrackMetadata2.empty()
          // returns counts as empty.
          if( shoutcastHeaderData == null || shoutcastHeaderData == TrackMetadata2.empty() )
          {
            // Track info failed to load
            
            trackTitle = item.title;
            trackDetails = "";
          } else
          {
            // A non-empty song title is added after a blank line: item title "Radio" and song
            // "Tune" give "Radio", an empty line, then "Tune".
            if( shoutcastHeaderData.getSongTitle().length() > 0 )
              trackTitle = item.title + newline + newline + shoutcastHeaderData.getSongTitle();
            else trackTitle = item.title;
            // Details start with online or offline status, then one line each for current and
            // unique listeners, peak, maximum and bitrate.
            trackDetails = ( shoutcastHeaderData.online != 0 ) ? getString( R.string.metadata_status_online )
                : getString( R.string.metadata_status_offline );
            trackDetails += ( newline
                + getString( R.string.metadata_current_listeners, shoutcastHeaderData.currentListeners, shoutcastHeaderData.uniqueListeners )
                + newline
                + getString( R.string.metadata_peak_listeners, shoutcastHeaderData.peakListeners )
                + newline
                + getString( R.string.metadata_max_listeners, shoutcastHeaderData.maxListeners )
                + newline
                + getString( R.string.metadata_bitrate, shoutcastHeaderData.bitrate ) );
          }
          trackArtist = "";
          trackAlbum = "";
          trackImageUrl = item.imageUrl;
          // The image and the share intent are built from the fields just set, so these calls must
          // follow the assignments above.
          loadTrackImage();
          // Set before showDialog because onPrepareDialog fills the dialog only when this flag is
          // true.
          trackInfoShown = true;
          loadShareIntent();
          
          showDialog( TRACK_INFO_DIALOG_ID );
          isNewHtml( item.url );
        }
      } );
    }
  }
  
  /**
   * The lookup has ended: its task and item are dropped, so a cancel or a saved state no longer
   * sees them.
   */
  void unregisterTrackMetadataTask()
  {
    trackInfoTask = null;
    pendingTrackItem = null;
  }
  
  /**
   * Loads the track's image into the info dialog through Glide; a track without one hides the
   * image. The dialog's view is made here when the dialog has not been built yet.
   */
  void loadTrackImage()
  {
    // Inflated without a parent and kept in trackInfoView, so onCreateDialog reuses this same view
    // and the image loaded here is already in it.
    if( trackInfoView == null )
      trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info_audio188187, null );
    ImageView iv = (ImageView) trackInfoView.findViewById( R.id.track_image );
    if( trackImageUrl != null && trackImageUrl.length() > 0 )
    {
      iv.setVisibility( View.VISIBLE );
      Glide.with( this ).load( trackImageUrl ).into( iv );
    } else
    {
      // Clearing cancels any earlier Glide load into this view, so a previous track's image cannot
      // appear after the view is hidden.
      Glide.clear( iv );
      iv.setVisibility( View.GONE );
    }
  }
  
  /**
   * The info dialog's share of the track: its title, artist and album worded as the share menu
   * words them, then its URL.
   */
  void loadShareIntent()
  {
    String text = trackTitle != null ? trackTitle : "";
    String details = "";
    // Artist and album are joined only when non-empty: title "Song", artist "Band" and an empty
    // album give "Song (Band)", and a URL is then added after a space.
    for( String detail : new String[] { trackArtist, trackAlbum } )
      if( detail != null && detail.length() > 0 )
        details += ( details.length() > 0 ? ", " : "" ) + detail;
    if( details.length() > 0 )
      text += " (" + details + ")";
    if( trackUrl != null && trackUrl.length() > 0 )
      text += ( text.length() > 0 ? " " : "" ) + trackUrl;
    trackShareIntent = new Intent( android.content.Intent.ACTION_SEND );
    trackShareIntent.setType( "text/plain" );
    trackShareIntent.putExtra( android.content.Intent.EXTRA_TEXT, getString( R.string.listening_to, text ) );
  }
  
  /**
   * Class names of the screens that count as parents, read from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray( R.array.activity_000_classes );
  }
  
  /**
   * Wires the controls and list, restores dialog and title state, then gets the playlist by
   * loading, by building from resources, or by waiting for a manager already at work, and finally
   * applies theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setToolbarTitle( R.string.Audio188187_activity_title );
    
    // NO_ID keeps whatever id the inflated layout's root declares, so the view ids the control
    // code looks up stay valid.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicatorButton != null)
    {
      indicatorButton.setOnClickListener(this);
    }
    indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (indicatorButton != null)
    {
      indicatorButton.setOnClickListener(this);
    }
    
    // The layout must contain this RecyclerView; later code calls recyclerView methods without a
    // null check.
    recyclerView = (RecyclerView) findViewById( R.id.recycler );
    // Rows do not change the list's own size, which lets RecyclerView skip a relayout of the whole
    // list on item changes.
    recyclerView.setHasFixedSize( true );
    layoutManager = new LinearLayoutManager( this );
    recyclerView.setLayoutManager( layoutManager );
    
    if( accentColor == -1 )
      accentColor = AccentColors.getDefault( this );
    
    boolean wasShowingTrackInfo = false;
    
    if( savedInstanceState != null )
    {
      trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
      wasShowingTrackInfo = trackInfoShown;
      // Restored so a live stream that was already looked up is not fetched again by
      // onPrepareDialog.
      lookupError = savedInstanceState.getString("LastBad7Html");
      
      // An unfinished lookup counts as a showing dialog, which selects the zero max age below.
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if( pendingTrackItem != null )
        wasShowingTrackInfo = true;
      
      trackUrl = savedInstanceState.getString("TrackInfoUrl");
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackDetails = savedInstanceState.getString("TrackInfoDetails");
      trackImageUrl = savedInstanceState.getString("TrackInfoImageUrl");
      if( trackInfoShown )
      {
        // The restored dialog is built on this view, with the image and share of its track.
        loadTrackImage();
        loadShareIntent();
      }
      
      statusText = savedInstanceState.getString( "StatusText" );
      if( statusText != null )
        setTrackTitle( statusText );
      
      // A spinner requested before the menu existed is started once the menu is created again.
      progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
      needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
      
      playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    }
    // Cleared regardless of saved state, so a fresh screen does not autostart a track.
    pendingRefresh = false;
    
    // Check for our playlist
    if( !Audio188187_PlaylistManager.isLoadingOrExpanding( this ) )
    {
      playlistExpandable = Playlist.isExpandable( this, R.array.Audio188187_track_types, R.array.Audio188187_track_files );
      if( playlistExpandable )
      {
        
        // The playlist needs expanding, so load the saved one first
        
        needRefreshAction = true;
        // Zero when the info dialog was showing or loading, otherwise one day,
        // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
        long playlistMaxAge = ( trackInfoShown || wasShowingTrackInfo ) ? 0L : DateUtils.DAY_IN_MILLIS;
        loadPlaylist( playlistMaxAge );
      } else
      {
        
        // The playlist can be built directly from the resources
        
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
        builder.playlistId = "Audio188187/playlist_650243_654108_188187";
        builder = builder.withResources( this, R.array.Audio188187_track_files, R.array.Audio188187_track_titles, R.array.Audio188187_track_descriptions, R.array.Audio188187_track_types );
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        
        refreshPlaylistView();
      }
    } else
    {
      // We're still expanding or loading the saved playlist
      
      if( savedInstanceState == null )
      {
        playlistExpandable = Playlist.isExpandable( this, R.array.Audio188187_track_types, R.array.Audio188187_track_files );
        needRefreshAction = playlistExpandable;
      }
      // Progress is shown only for expansion, not for a load.
      if( Audio188187_PlaylistManager.isExpanding( this ) )
        startProgressAnimation();
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream( AudioManager.STREAM_MUSIC );
    AdBanner.setupBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    
    WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
    Display display = windowManager.getDefaultDisplay();
    if( display != null )
      displayRotation = display.getRotation();
    // -1 makes applyThemeColors derive colours from the toolbar theme; onToolbarSwatchReady may
    // apply them again later with a swatch colour.
    applyThemeColors( -1 );
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected void setContentView()
  {
    setContentView( R.layout.audio_main );
  }
  
  /**
   * Managed dialogs: each id is built once and reused until removeDialog. Dismissing or cancelling
   * the info dialog clears trackInfoShown so a restored activity does not reopen it. Its share
   * button sends the share intent loadShareIntent made for the track shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case TRACK_INFO_DIALOG_ID:
      {
        // Reuses the view loadTrackImage may already have inflated, so an image loaded before the
        // dialog was first built appears in it.
        if( trackInfoView == null )
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info_audio188187, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                trackInfoShown = false;
              }
            } )
            .setNeutralButton( R.string.audio_context_menu_share, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                trackInfoShown = false;
                // Sends the intent loadShareIntent built for the track shown.
                startActivity( trackShareIntent );
              }
            } )
            .setOnCancelListener( new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                trackInfoShown = false;
              }
            } )
            .create();
        break;
      }
      case GET_TRACK_INFO_DIALOG_ID:
      {
        // Cancelling stops the running lookup with interruption and removes the dialog, so the
        // next request builds a new one; with no task running, the cancel only closes it.
        final ProgressDialog progressDialog = new ProgressDialog( this );
        progressDialog.setMessage( getString( R.string.getting_track_info ) );
        progressDialog.setIndeterminate( true );
        progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel( DialogInterface dialog )
          {
            if( trackInfoTask != null )
            {
              trackInfoTask.cancel( true );
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog( GET_TRACK_INFO_DIALOG_ID );
            }
          }
        } );
        dialog = progressDialog;
        break;
      }
      default:
      {
        dialog = super.onCreateDialog(id);
      }
      break;
    }
    return dialog;
  }
  
  /**
   * The track info dialog is built once by onCreateDialog and refilled here on every show. Each
   * section (artist, album, stream details, URL) hides its heading, line and text when its value is
   * null or empty.
   */
  @Override
  protected void onPrepareDialog( int id, Dialog dialog )
  {
    // Runs on every showDialog call; the info dialog is filled from the fields, while the progress
    // dialog starts the lookup for pendingTrackItem.
    super.onPrepareDialog( id, dialog );
    if( id == TRACK_INFO_DIALOG_ID )
    {
      // Does nothing unless a result is ready, so a restored dialog with no data keeps its last
      // contents.
      if( trackInfoShown && trackInfoView != null )
      {
        TextView tv;
        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if( tv != null )
        {
          // An empty title shows the track_has_no_title text instead of a blank line.
          if( trackTitle != null && trackTitle.length() > 0 )
            tv.setText( trackTitle );
          else
            tv.setText( getString( R.string.track_has_no_title ) );
        }
        // The metadata path clears artist and album, so these two sections appear only for values
        // restored from the bundle or set by other code.
        View rowView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if( trackArtist != null && trackArtist.length() > 0 )
        {
          if( rowView != null )
            rowView.setVisibility( View.VISIBLE );
          if( lineView != null )
            lineView.setVisibility( View.VISIBLE );
          if( tv != null )
          {
            tv.setText( trackArtist );
            tv.setVisibility( View.VISIBLE );
          }
        } else
        {
          if( rowView != null )
            rowView.setVisibility( View.GONE );
          if( lineView != null )
            lineView.setVisibility( View.GONE );
          if( tv != null)
            tv.setVisibility( View.GONE );
        }
        rowView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if( trackAlbum != null && trackAlbum.length() > 0 )
        {
          if( rowView != null )
            rowView.setVisibility( View.VISIBLE );
          if( lineView != null )
            lineView.setVisibility( View.VISIBLE );
          if( tv != null )
          {
            tv.setText( trackAlbum );
            tv.setVisibility( View.VISIBLE );
          }
        } else
        {
          if( rowView != null )
            rowView.setVisibility( View.GONE );
          if( lineView != null )
            lineView.setVisibility( View.GONE );
          if( tv != null )
            tv.setVisibility( View.GONE );
        }
        // Holds the stream status and listener lines built in handleTrackMetadataResponse; an
        // empty string, as after a failed lookup, hides it.
        rowView = trackInfoView.findViewById(R.id.details_heading);
        lineView = trackInfoView.findViewById(R.id.details_line);
        tv = (TextView) trackInfoView.findViewById(R.id.details_text);
        if( trackDetails != null && trackDetails.length() > 0 )
        {
          if( rowView != null )
            rowView.setVisibility( View.VISIBLE );
          if( lineView != null )
            lineView.setVisibility( View.VISIBLE );
          if( tv != null )
          {
            tv.setText( trackDetails );
            tv.setVisibility( View.VISIBLE );
          }
        } else
        {
          if( rowView != null )
            rowView.setVisibility( View.GONE );
          if( lineView != null )
            lineView.setVisibility( View.GONE );
          if( tv != null )
            tv.setVisibility( View.GONE );
        }
        rowView = trackInfoView.findViewById(R.id.url_heading);
        lineView = trackInfoView.findViewById(R.id.url_line);
        tv = (TextView) trackInfoView.findViewById(R.id.url_text);
        if( trackUrl != null && trackUrl.length() > 0 )
        {
          if( rowView != null )
            rowView.setVisibility( View.VISIBLE );
          if( lineView != null )
            lineView.setVisibility( View.VISIBLE );
          if( tv != null )
          {
            tv.setText( trackUrl );
            tv.setVisibility( View.VISIBLE );
          }
        } else
        {
          if( rowView != null )
            rowView.setVisibility( View.GONE );
          if( lineView != null )
            lineView.setVisibility( View.GONE );
          if( tv != null )
            tv.setVisibility( View.GONE );
        }
      }
    } else if( id == GET_TRACK_INFO_DIALOG_ID )
    {
      // The lookup starts here, when the progress dialog is shown, so onContextItemSelected must
      // set pendingTrackItem before calling showDialog.
      final AudioItem item = pendingTrackItem;
      if( item != null )
      {
        if( item.trackType.isLiveStream() )
        {
          // A live stream is fetched over the network only when its URL differs from lookupError;
          // otherwise the stored result is posted to the handler without a task.
          if( isNewHtml( item.url ) )
          {
            pendingTrackItem = item;
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask( new AudioTrackLoadListener( this, item ) );
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute( item.url );
          } else if( handler != null )
          {
            handler.post( new AudioTrackInfoRunnable( this, item ) );
          }
        } else
        {
          pendingTrackItem = item;
          
          // An asset path is prefixed with the playlist folder when one is set: folder "music" and
          // URL "a.mp3" open "music/a.mp3".
          if( item.isAsset() )
          {
            AssetInfoLoader loader = new AssetInfoLoader( new AudioTrackInfoCallback( this, item ) );
            trackInfoTask = loader;
            try
            {
              String path = item.url;
              String assetFolder = playlist.folder;
              if( assetFolder != null && !"".equals( assetFolder ) )
              {
                path = assetFolder + "/" + path;
              }
              // openFd throws IOException when the asset is missing or stored compressed, which
              // leads to the catch branch below.
              loader.execute( getAssets().openFd( path ) );
            } catch( IOException ioEx )
            {
              ioEx.printStackTrace();
              // The fields are cleared before the failure is posted, so a later state save does
              // not record a dead lookup.
              trackInfoTask = null;
              pendingTrackItem = null;
              if( handler != null )
              {
                handler.post( new TrackInfoFailedRunnable( this ) );
              }
            }
            
          } else
          {
            // Any item that is neither a live stream nor an asset is treated as a URL to read
            // metadata from.
            OnlineInfoLoader loader = new OnlineInfoLoader( new AudioTrackInfoCallback( this, item ) );
            trackInfoTask = loader;
            loader.execute( item.url );
          }
        }
      } else if( handler != null )
      {
        handler.post( new Runnable()
        {
          @Override
          public void run()
          {
            removeDialog( GET_TRACK_INFO_DIALOG_ID );
          }
        } );
      }
    }
  }
  
  /**
   * Cancels a running lookup and stops the blinker; the service was already unbound in onStop, so
   * only the reference is dropped here.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if( trackInfoTask != null )
    {
      trackInfoTask.cancel( true );
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    blinker.stop();
    audioService = null;
  }
  
  @Override
  public final void onTrackClick( int position )
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if( position >= 0 )
    {
      playTrackAt( position );
    }
  }
  
  /**
   * Each entry uses the track's position as its item id and its action as the group id, so
   * onContextItemSelected recovers both from the chosen MenuItem.
   */
  @Override
  public final void onCreateTrackContextMenu( ContextMenu menu, int position )
  {
    if( playlist != null && playlist.isValidIndex( position ) )
    {
      AudioItem item = playlist.getItem( position );
      if( item != null )
      {
        menu.setHeaderTitle( item.title );
        // Group 6 is the track-info entry.
        menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
      } else
      {
        menu.setHeaderTitle( R.string.audio_context_menu_title );
      }
      // The ringtone entry needs both the flag and a phone radio, matching the check
      // setSoundFromItem makes later.
      if( ringtoneAllowed && hasTelephony() )
      {
        menu.add( RINGTONE_PERMISSION, position, 0, R.string.audio_context_menu_ringtone );
      }
      if( notificationAllowed )
      {
        menu.add( NOTIFICATION_PERMISSION, position, 0, R.string.audio_context_menu_notification_sound );
      }
      if( alarmAllowed )
      {
        menu.add( ALARM_PERMISSION, position, 0, R.string.audio_context_menu_alarm_sound );
      }
      if( shareAllowed )
      {
        // Group 4 is the share entry.
        menu.add( 4, position, 0, R.string.audio_context_menu_share );
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected( MenuItem item )
  {
    // The index of the item selected is added to the
    // context menu during onCreateTrackContextMenu
    boolean result = true;
    // The item id is the track position set in onCreateTrackContextMenu.
    int position = item.getItemId();
    if( position != -1 )
    {
      switch( item.getGroupId() )
      {
        // Each sound entry first checks write-settings access: with it the storage step runs at
        // once; without it the system settings screen is opened, and onActivityResult resumes with
        // the storage step.
        case RINGTONE_PERMISSION:
          if( ringtoneAllowed )
          {
            if( canWriteSettings() )
            {
              requestStorageForSound( RINGTONE_PERMISSION, position );
            } else
            {
              requestWriteSettingsPermission( RINGTONE_PERMISSION, position );
            }
          }
          break;
        case NOTIFICATION_PERMISSION:
          if( notificationAllowed )
          {
            if( canWriteSettings() )
            {
              requestStorageForSound( NOTIFICATION_PERMISSION, position );
            } else
              requestWriteSettingsPermission( NOTIFICATION_PERMISSION, position );
          }
          break;
        case ALARM_PERMISSION:
          if( alarmAllowed )
          {
            if( canWriteSettings() )
            {
              requestStorageForSound( ALARM_PERMISSION, position );
            } else
              requestWriteSettingsPermission( ALARM_PERMISSION, position );
          }
          break;
        // Shares the chosen track's text as plain text; a missing item or playlist shows a toast
        // instead of opening the chooser.
        case 4:
          if( shareAllowed )
          {
            Intent intent = null;
            if( playlist != null )
            {
              AudioItem selectedItem = playlist.getItem( position );
              if( selectedItem != null )
              {
                String audioInfo = buildNowPlayingText( selectedItem );
                // Falls back to the accent colour's name when the built text is empty.
                if( audioInfo.length() == 0 )
                {
                  audioInfo = getString( R.string.listening_to, AccentColors.getName( this, accentColor ) );
                }
                
                intent = new Intent( android.content.Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( android.content.Intent.EXTRA_TEXT, audioInfo );
              } else
              {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
              }
            } else
            {
              Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
            if( intent != null )
              startActivity( intent );
          }
          break;
        // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it to
        // choose and start the lookup.
        case 6:
        {
          if( playlist != null )
          {
            AudioItem track = playlist.getItem( position );
            if( track != null )
            {
              track.trackType.isLiveStream();
              pendingTrackItem = track;
              showDialog( GET_TRACK_INFO_DIALOG_ID );
            }
          }
          break;
        }
        // Downloads a non-live, downloadable track and plays it when done: directly through the
        // bound cache service, or by a DOWNLOAD intent with AUTOPLAY true when the service is not
        // bound.
        case 11:
        {
          if( playlist != null )
          {
            AudioItem track = playlist.getItem( position );
            if( track != null && track.isDownloadable() && !track.trackType.isLiveStream() )
            {
              if( audioCacheService != null )
                audioCacheService.download( track.url, false, true );
              else
              {
                Intent intent = new Intent( "com.mivorio.dev654108.app650243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.mivorio.dev654108.app650243.extra.FROM_URI", track.url );
                intent.putExtra( "com.mivorio.dev654108.app650243.extra.AUTOPLAY", true );
                startService( intent );
              }
            }
          }
          break;
        }
        // Same as the previous case but without autoplay.
        case 12:
        {
          if( playlist != null )
          {
            AudioItem track = playlist.getItem( position );
            if( track != null && track.isDownloadable() && !track.trackType.isLiveStream() )
            {
              if( audioCacheService != null )
                audioCacheService.download( track.url, false, false );
              else
              {
                Intent intent = new Intent( "com.mivorio.dev654108.app650243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.mivorio.dev654108.app650243.extra.FROM_URI", track.url );
                intent.putExtra( "com.mivorio.dev654108.app650243.extra.AUTOPLAY", false );
                startService( intent );
              }
            }
          }
          break;
        }
        // Cancelling needs the bound cache service; without it the entry does nothing.
        case 13:
        {
          if( playlist != null && audioCacheService != null )
          {
            AudioItem track = playlist.getItem( position );
            if( track != null )
            {
              audioCacheService.cancelDownload( track.url );
            }
          }
          break;
        }
        case 14:
          playTrackAt( position );
          break;
        case 15:
          playTrackAt( position );
          break;
        // Pauses only when the service plays this playlist and the chosen row is its current
        // track.
        case 16:
          if( audioService != null && playlist != null )
          {
            boolean isASaveableTrack = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
            if( isASaveableTrack )
            {
              audioService.startOffset = 0;
              audioService.setResumeOnPrepare( false );
              startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
          }
          break;
        // Stops under the same condition as pause.
        case 17:
        {
          if( audioService != null && playlist != null )
          {
            boolean isASaveableTrack = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
            if( isASaveableTrack )
            {
              audioService.startOffset = 0;
              audioService.setResumeOnPrepare( false );
              startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
          }
          break;
        }
        // Resets the stored position to 0: the current track of the playing playlist is also
        // sought to the start, while other tracks only get their cached progress reset, and the
        // list is redrawn when anything changed.
        case 18:
        {
          if( audioService != null && playlist != null )
          {
            boolean changedProgress = false;
            // Can only set progress if this is the current saveable track or a saveable track
            boolean isASaveableTrack = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
            if( isASaveableTrack )
            {
              audioService.startOffset = 0;
              audioService.setResumeOnPrepare( false );
              audioService.seekTo( 0 );
              if( audioCacheService != null )
              {
                audioCacheService.setProgress( playlist.getUrl( position ), 0 );
              }
              changedProgress = true;
            } else if( audioCacheService != null )
            {
              audioCacheService.setProgress( playlist.getUrl( position ), 0 );
              changedProgress = true;
            }
            if( changedProgress )
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if( adapter != null )
                adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        // Deletes the track's cached file, through the bound cache service or by a DELETE intent
        // to it.
        case 19:
        {
          if( playlist != null )
          {
            AudioItem track = playlist.getItem( position );
            if( track != null )
            {
              if( audioCacheService != null )
                audioCacheService.deleteCache( track.url );
              else
              {
                Intent intent = new Intent( "com.mivorio.dev654108.app650243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                intent.putExtra( "com.mivorio.dev654108.app650243.extra.FROM_URI", track.url );
                startService( intent );
              }
            }
          }
          break;
        }
        
        default:
          result = super.onContextItemSelected(item);
          break;
      }
    } else
    {
      result = super.onContextItemSelected(item);
    }
    return result;
  }
  
  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate( R.menu.audio_list_options_menu, menu );
    if( showShareAction )
    {
      MenuItem shareMenuItem = menu.findItem( R.id.share );
      if( shareMenuItem != null )
      {
        shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        if( shareMenuItem != null )
        {
          shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
          shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    } else
    {
      menu.removeItem( R.id.share );
    }
    if( needRefreshAction )
    {
      refreshMenuItem = menu.findItem( R.id.refresh );
      if( progressPending )
      {
        startProgressAnimation();
      }
    } else
    {
      refreshMenuItem = null;
      menu.removeItem( R.id.refresh );
    }
    // Calls the base class's menu builder with the inflater, the menu and false as its third
    // argument.
    return super.onCreateOptionsMenu( menuInflater, menu, false );
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    switch(item.getItemId())
    {
      // Prefers the service's now-playing text when a track is prepared, skipping the no_track
      // placeholder, adds the URL for items that show it, and otherwise falls back to the current
      // playlist item and then the accent colour's name.
      case R.id.share:
        String audioInfo = "";
        if( audioService != null && audioService.isPrepared() )
        {
          String title = audioService.getNowPlayingText();
          if( title != null &&
              title.length() > 0 &&
              !title.equals( getString( R.string.no_track ) ) )
          {
            audioInfo = getString( R.string.listening_to, title );
          }
          
          AudioItem audioItem = audioService.getCurrentItem();
          if( audioItem != null && audioItem.showsUrl() )
          {
            if( audioInfo.length() > 0 )
              audioInfo += " ";
            audioInfo += audioItem.url;
          }
        } else if( playlist != null && playlist.getCurrentIndex() != -1 )
        {
          audioInfo = buildNowPlayingText( playlist.getCurrentItem() );
        }
        if( audioInfo.length() == 0 )
        {
          audioInfo = getString( R.string.listening_to, AccentColors.getName( this, accentColor ) );
        }
        
        Intent trackShareIntent = new Intent( android.content.Intent.ACTION_SEND );
        trackShareIntent.setType( "text/plain" );
        trackShareIntent.putExtra( android.content.Intent.EXTRA_TEXT, audioInfo );
        startActivity( trackShareIntent );
        break;
      case R.id.stop:
        if( audioService != null )
        {
          startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
        }
        break;
      case R.id.refresh:
      {
        // The scroll position is saved first, because expansion replaces the list and
        // refreshPlaylistView scrolls back to it.
        savePlaylistState();
        expandPlaylist();
        break;
      }
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        // Returning false here sends the event on to the base class as well.
        result = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.repeat_mode_off:
        // Without a playlist the repeat choice is ignored and the base class gets the event.
        if( playlist != null )
          setRepeatMode( Playlist.RepeatMode.OFF, null );
        else result = false;
        break;
      case R.id.repeat_mode_single:
        if( playlist != null )
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
        else result = false;
        break;
      case R.id.repeat_mode_all:
        if( playlist != null )
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
        else result = false;
        break;
      case R.id.goto_current_track:
      {
        // Scrolls the current track to the top of the list, or shows a toast when there is no
        // valid current track.
        if( playlist != null && playlist.isValidIndex( playlist.getCurrentIndex() ) )
          layoutManager.scrollToPositionWithOffset( playlist.getCurrentIndex(), 0 );
        else
          Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
        break;
      }
      default:
      {
        result = false;
        break;
      }
    }
    // Short-circuit evaluation means the base class sees only the events this switch did not
    // consume.
    return result || super.onOptionsItemSelected( item );
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    // opens.
    MenuItem shuffMenuItem = menu.findItem( R.id.shuffle_mode );
    if( shuffMenuItem != null )
    {
      SubMenu subMenu = shuffMenuItem.getSubMenu();
      if( subMenu != null )
      {
        MenuItem menuItem = subMenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on );
        if( menuItem != null )
        {
          menuItem.setChecked( true );
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
    if( repeatMenuItem != null )
    {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if( subMenu != null )
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id;
        switch( repeatMode )
        {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
            break;
        }
        MenuItem menuItem = subMenu.findItem( id );
        if( menuItem != null )
        {
          menuItem.setChecked( true );
        }
      }
    }
    return super.onPrepareOptionsMenu( menu );
  }
  
  /**
   * Write-settings access is a runtime grant only from Android M on; older versions report true.
   */
  private boolean canWriteSettings()
  {
    boolean result = true;
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    {
      result = Settings.System.canWrite( this );
    }
    return result;
  }
  
  /**
   * Stores the pending request and asks the user before opening the system screen that grants this
   * app's package write-settings access; declining or cancelling clears the pending pair.
   */
  private void requestWriteSettingsPermission( int type, int trackIndex )
  {
    pendingPermissionType = type;
    pendingPermissionSound = trackIndex;
    showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick( DialogInterface dialog, int which )
      {
        switch( which )
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
            intent.setData( Uri.parse( "package:com.mivorio.dev654108.app650243" ) );
            startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingPermissionSound = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel( DialogInterface dialog )
      {
        pendingPermissionType = -1;
        pendingPermissionSound = -1;
      }
    } );
  }
  
  @Override
  protected void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    // That screen's result code is not relied on; access is checked again, and when granted the
    // stored request continues to the storage permission step.
    if( requestCode == REQUEST_WRITE_SETTINGS )
    {
      if( canWriteSettings() )
      {
        if( pendingPermissionType != -1 && pendingPermissionSound != -1 )
        {
          requestStorageForSound( pendingPermissionType, pendingPermissionSound );
        }
      } else
      {
        pendingPermissionType = -1;
        pendingPermissionSound = -1;
      }
    }
    super.onActivityResult( requestCode, resultCode, data );
  }
  
  /**
   * The request code is the sound type, so a granted result sets that sound for the stored track;
   * an empty grantResults array, as after an interrupted prompt, counts as denied.
   */
  @Override
  public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
  {
    switch( requestCode )
    {
      case RINGTONE_PERMISSION:
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
          setSoundFromItem( pendingPermissionSound, RingtoneManager.TYPE_RINGTONE );
        break;
      case NOTIFICATION_PERMISSION:
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
          setSoundFromItem( pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION );
        break;
      case ALARM_PERMISSION:
        if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
          setSoundFromItem( pendingPermissionSound, RingtoneManager.TYPE_ALARM );
        break;
      default:
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        break;
    }
    // Cleared after every result, granted or not, including codes handled by the base class.
    pendingPermissionType = -1;
    pendingPermissionSound = -1;
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Saving here keeps the scroll position and current track even if the process ends while the
   * screen is in the background.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  /**
   * A swatch of -1 means none was found, so the controls' background is left unchanged and only
   * the colours are reapplied.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int defaultColor)
  {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(defaultColor);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * Keys must match the reads in onCreate exactly, including "LastBad7Html".
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Saved only while a lookup runs; onCreate treats its presence as a showing dialog.
    if( pendingTrackItem != null )
    {
      outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
    }
    outState.putString( "LastBad7Html", lookupError );
    outState.putBoolean( "ShowingTrackInfo", trackInfoShown );
    outState.putString( "TrackInfoUrl", trackUrl );
    outState.putString( "TrackInfoTitle", trackTitle );
    outState.putString( "TrackInfoAlbum", trackAlbum );
    outState.putString( "TrackInfoArtist", trackArtist );
    outState.putString( "TrackInfoDetails", trackDetails );
    outState.putString( "TrackInfoImageUrl", trackImageUrl );
    outState.putBoolean( "StartProgressWhenActionReady", progressPending );
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString( "StatusText", statusText );
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean isParentReachable() {
    // Whether the parent screen can be reached is decided by the shared checker for the "material"
    // parent type.
    return parentChecker.isReachable( this, "material" );
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }
  
  /**
   * For expandable playlists the manager's status decides the next step on return: EXPANDED
   * expands again, SAVED reloads with a one-day max age, and other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if( playlistExpandable )
    {
      AdBanner.resume();
      PlaylistStatus status = Audio188187_PlaylistManager.getStatus( this );
      if( status == PlaylistStatus.EXPANDED )
        expandPlaylist();
      else if( status == PlaylistStatus.SAVED )
      {
        long playlistMaxAge = DateUtils.DAY_IN_MILLIS;
        loadPlaylist( playlistMaxAge );
      }
    }
  }
  
  /**
   * Binds to the service once, with player type 0, and registers each of the three receivers if
   * not already registered; onStop undoes all of this, so the pairing must be kept.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayMode(this);
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent intent = new Intent( "com.mivorio.dev654108.app650243.audio.action.START", null, this, AudioService.class );
      intent.putExtra( "com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0 );
      bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
    }
    if( audioServiceReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.mivorio.dev654108.app650243.broadcast.STATE_CHANGED" );
      filter.addAction( "com.mivorio.dev654108.app650243.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.mivorio.dev654108.app650243.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.mivorio.dev654108.app650243.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.mivorio.dev654108.app650243.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      audioServiceReceiver = new AudioServiceReceiver();
      if( audioServiceReceiver != null )
      {
        registerReceiver( audioServiceReceiver, filter );
      }
    }
    
    if( setRingtoneReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_SET" );
      filter.addAction( "com.mivorio.dev654108.app650243.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      setRingtoneReceiver = new SetRingtoneReceiver();
      if( setRingtoneReceiver != null )
      {
        registerReceiver( setRingtoneReceiver, filter );
      }
    }
    if( playlistManagerReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction( "com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction( "com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction( "com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction( "com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if( playlistManagerReceiver != null )
      {
        registerReceiver( playlistManagerReceiver, filter );
      }
    }
    // Syncs the seek bar in case the service was already bound and kept playing while the screen
    // was stopped.
    updateSeekBar();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves the playlist only when no manager save or expansion is already running, so no second
    // save competes with it.
    if( playlistExpandable && !Audio188187_PlaylistManager.isSavingOrExpanding( this ) )
    {
      savePlaylist();
    }
    if( cacheSyncTask != null )
    {
      cacheSyncTask.cancel( true );
      cacheSyncTask = null;
    }
    if( serviceBound || serviceBinding )
    {
      unbindService( audioServiceConnection );
      serviceBound = false;
      serviceBinding = false;
    }
    if( audioServiceReceiver != null )
    {
      unregisterReceiver( audioServiceReceiver );
      audioServiceReceiver = null;
    }
    if( setRingtoneReceiver != null )
    {
      unregisterReceiver( setRingtoneReceiver );
      setRingtoneReceiver = null;
    }
    if( playlistManagerReceiver != null )
    {
      unregisterReceiver( playlistManagerReceiver );
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so they are looked up again after restart; the seek bar being null
    // also stops position broadcasts from updating it.
    trackTitleView = null;
    seekBar = null;
    stopProgressAnimation();
  }
  
  /**
   * Updates the controls from the service's broadcasts, but only while the service plays this
   * screen's playlist; broadcasts about another playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if( isPlayingPlaylist() )
      {
        if ("com.mivorio.dev654108.app650243.broadcast.STATE_CHANGED".equals(action))
        {
          String stateName = intent.getStringExtra( "com.mivorio.dev654108.app650243.extra.STATE" );
          intent.getIntExtra( "com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0 );
          // The STATE extra must be the name of a PlayerState constant; Enum.valueOf throws on
          // anything else, including null.
          AudioService.PlayerState playerState = AudioService.PlayerState.valueOf( stateName );
          
          switch (playerState)
          {
            // Preparing shows the new title, the pause button and a steady zero time before any
            // position is known.
            case Preparing:
              if (audioService != null)
              {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updateControlButtons(true);
              if (blinker != null)
              {
                if (currentTimeView != null)
                {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            
            case Paused:
              // Display the Play button
              updateControlButtons(false);
              if (blinker != null)
              {
                blinker.start();
              }
              break;
            
            case Playing:
              // Update the seek bar and show the Pause button
              updateSeekBar();
              updateControlButtons(true);
              if (blinker != null)
              {
                if (currentTimeView != null)
                {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              break;
            
            // Stopped resets the bar and time, shows play and blanks the title unless it already
            // shows the no_track placeholder.
            case Stopped:
              if (seekBar == null)
              {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updateControlButtons(false);
              if (blinker != null)
              {
                if (currentTimeView != null)
                {
                  blinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
                }
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                setTrackTitle("");
              }
              break;
          }
          // The list is redrawn after every state change so row playback markers match the new
          // state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else if ("com.mivorio.dev654108.app650243.broadcast.POSITION_CHANGED".equals(action))
        {
          // The position updates nothing until updateSeekBar has found the seek bar, which onStop
          // clears.
          if (seekBar != null)
          {
            int seekPosition = intent.getIntExtra("com.mivorio.dev654108.app650243.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.mivorio.dev654108.app650243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev654108.app650243.extra.NOW_PLAYING_TEXT");
          // Empty text shows the no_track placeholder; non-empty text arriving while the service
          // is stopped blanks the title instead, unless it already shows the placeholder.
          if (nowPlayingText == null || nowPlayingText.length() == 0)
          {
            nowPlayingText = getString(R.string.no_track);
          } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            nowPlayingText = "";
          }
          setTrackTitle(nowPlayingText);
        } else if (!"com.mivorio.dev654108.app650243.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev654108.app650243.broadcast.ERROR".equals(action))
        {
          // An ERROR broadcast's message replaces the title; TRACK_CHANGED is not handled here.
          String message = intent.getStringExtra( "com.mivorio.dev654108.app650243.extra.ERROR_MESSAGE" );
          if( message != null ) {
            setTrackTitle(message);
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  
  /**
   * Receives results of load, expand and save requests made to Audio188187_PlaylistManager. The
   * outer playlist field is shadowed by the local variable in the loaded and expanded branches.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if ("com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the playlist field is replaced, so the comparison uses the old playlist:
        // the service is updated only if it had none or was playing this one.
        boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // The modes are read from preferences before the swap and written onto the loaded
        // playlist, so the stored choice wins over what the file held.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio188187_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio188187.this.playlist = playlist;
          Audio188187.this.playlist.repeatMode = repeatMode;
          Audio188187.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist( Audio188187.this.playlist );
          refreshPlaylistView();
          updateShuffleIndicator( getShuffleMode() );
          updateRepeatIndicator( getRepeatMode() );
          // The loaded playlist is written back to the file right after loading.
          savePlaylist();
          if (updateService)
          {
            // Set the audio service's playlist to ours
            audioService.setPlaylist(Audio188187.this.playlist);
            audioService.startOffset = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlayerState.Paused)
          {
            if (blinker != null)
            {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Could not load the playlist so expand it
        expandPlaylist();
      } else if ("com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio188187_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
          Audio188187.this.playlist = playlist;
          Audio188187.this.playlist.repeatMode = repeatMode;
          Audio188187.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist( Audio188187.this.playlist );
          refreshPlaylistView();
          updateShuffleIndicator( getShuffleMode() );
          updateRepeatIndicator( getRepeatMode() );
          if (updateService)
          {
            // Set the audio service's playlist to ours
            audioService.setPlaylist(Audio188187.this.playlist);
            audioService.startOffset = 0;
          }
        }
        // Expansion has finished, so the refresh spinner is stopped even when the manager returned
        // no playlist.
        stopProgressAnimation();
      } else if ("com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      } else if ("com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts, by
          // stopping the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch( playlistStatus)
          {
            case ERROR_EXPANDING:
            {
              stopProgressAnimation();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if( "com.mivorio.dev654108.app650243.SetRingtoneService.RINGTONE_SET".equals( action ) )
      {
      } else if( "com.mivorio.dev654108.app650243.SetRingtoneService.ERROR".equals( action ) )
      {
      }
    }
  }
  
  /**
   * Background pass that reconciles cache entries with the files on disk and with the service's
   * player state, returning Boolean.TRUE when any entry changed so onPostExecute can redraw the
   * list.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio188187 activity;
    
    CacheSyncTask( Audio188187 act )
    {
      activity = act;
    }

    @Override
    protected final Object doInBackground( Object[] unused )
    {
      // Make sure the cache items are set for the current audio item
      
      boolean changedCache = false;
      
      // Reads the activity's fields from the background thread; without a playlist or a bound
      // cache service nothing is checked and false is returned.
      if( activity.playlist != null && activity.audioCacheService != null )
      {
        boolean keepPartialDownloads = CachePreferences.keepPartialDownloads();
        boolean downloadUncachedWhenSyncing = CachePreferences.downloadUncachedWhenSyncing();
        if( activity.audioService != null )
        {
          // When the service is not playing this playlist, each track is compared with the
          // placeholder from AudioItem.empty() instead of the service's item.
          boolean saveableAudioIsPlaying = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
          AudioItem saveableAudioItem = saveableAudioIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          for( int i = 0, sz = activity.playlist.size(); i < sz; ++i )
          {
            // Checked per item, so a cancel from onStop ends the loop at the next track.
            if( isCancelled() )
              break;
            AudioItem item = activity.playlist.getItem( i );
            if( item != null )
            {
              String url = item.url;
              boolean trackIsCurrent = item.isSameAs( saveableAudioItem );
              if( activity.audioCacheService.contains( url ) )
              {
                CacheItem cacheItem = activity.audioCacheService.getItem( url );
                // A complete entry stays complete only when partial downloads are kept and its
                // file exists; with keepPartialDownloads false it is marked incomplete even when
                // the file is there.
                if( cacheItem.complete )
                {
                  // It was cached but is it still in the cache folder?
                  
                  if( !( keepPartialDownloads && activity.isCacheFilePresent( url ) ) )
                  {
                    // Not cached - it is no longer
                    activity.audioCacheService.setComplete( url, false );
                    changedCache = true;
                  }
                }
                
                CacheItem.CacheState state = cacheItem.state;
                // With the sync-download preference on, queued downloadable non-live tracks are
                // started without autoplay.
                if( downloadUncachedWhenSyncing && state == CacheItem.CacheState.QUEUED )
                {
                  if( item.isDownloadable() && !item.trackType.isLiveStream() )
                  {
                    activity.audioCacheService.download( item.url, false, false );
                  }
                } else if( ( state == CacheItem.CacheState.PLAYING ||
                             state == CacheItem.CacheState.STREAMING )
                           &&
                           (
                             !saveableAudioIsPlaying ||
                             !trackIsCurrent
                           ) )
                {
                  // Fix the state
                  activity.audioCacheService.setStatus( url, CacheItem.CacheState.STOPPED );
                  changedCache = true;
                }
              }
              // The current track's entry is set from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and left as it is otherwise.
              if( saveableAudioIsPlaying && trackIsCurrent )
              {
                if( activity.audioService.isPlaying() )
                {
                  // Correct the cache
                  if( activity.audioService.isStreaming() )
                  {
                    activity.audioCacheService.setStatus( url, CacheItem.CacheState.STREAMING );
                    changedCache = true;
                  } else
                  {
                    activity.audioCacheService.setStatus( url, CacheItem.CacheState.PLAYING );
                    changedCache = true;
                  }
                } else if( activity.audioService.isPaused() )
                {
                  activity.audioCacheService.setStatus( url, CacheItem.CacheState.PAUSED );
                  changedCache = true;
                }
              }
            }
          }
        } else
        {
          // Without the audio service only the completed cache entries are checked
          for( int i = 0, sz = activity.playlist.size(); i < sz; ++i )
          {
            if( isCancelled() )
              break;
            AudioItem item = activity.playlist.getItem( i );
            if( item != null )
            {
              String url = item.url;
              if( activity.audioCacheService.contains( url )
                  && activity.audioCacheService.getItem( url ).complete
                  && !( keepPartialDownloads && activity.isCacheFilePresent( url ) ) )
              {
                // Not cached - it is no longer
                activity.audioCacheService.setComplete( url, false );
                changedCache = true;
              }
            }
          }
        }
      } else
      {
        if( activity.playlist != null )
        {
          AudioCacheService service = activity.audioCacheService;
        }
      }
      return new Boolean( changedCache );
    }
    
    @Override
    protected final void onCancelled()
    {
    }
    
    @Override
    protected final void onPostExecute( Object result )
    {
      Boolean changedCache = (Boolean) result;
      // A cancelled task leaves the list alone even if it changed entries.
      if( ! isCancelled() && changedCache && activity.recyclerView != null )
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if( adapter != null )
          adapter.notifyDataSetChanged();
      }
    }
  }
  
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      switch (view.getId())
      {
        // Play hands our playlist to the service and starts its current track, or index 0 when
        // there is no playlist, with player type 0.
        case R.id.play:
          if (audioService != null)
          {
            audioService.setPlaylist( playlist );
            audioService.startOffset = 0;
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            int ix = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra( "com.mivorio.dev654108.app650243.extra.TRACK_INDEX", ix );
            intent.putExtra( "com.mivorio.dev654108.app650243.extra.PLAYER_TYPE", 0 );
            startService( intent );
          }
          break;
        case R.id.pause:
          if (audioService != null)
          {
            Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
            startService( pauseIntent );
          }
          break;
        case R.id.stop:
          if (audioService != null)
          {
            Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
            startService( stopIntent );
          }
          break;
        // With the service on our playlist, the service moves back; otherwise only the local
        // current index moves, and the list is redrawn to show it.
        case R.id.prev:
          if (isPlayingPlaylist())
          {
            Intent prevIntent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
            startService( prevIntent );
          } else if( playlist != null )
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null )
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
          break;
        case R.id.next:
          if (isPlayingPlaylist())
          {
            Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
            startService( nextIntent );
          } else if( playlist != null )
          {
            // The local playlist advances with reason MANUAL when the service is not playing it.
            playlist.advance( Playlist.AdvanceReason.MANUAL );
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null )
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
          break;
        // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
        case R.id.indicator_shuffle:
        {
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
          {
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
          } else
          {
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
          }
          break;
        }
        case R.id.indicator_repeat:
        {
          // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch( repeatMode )
          {
            case OFF:
              setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
              break;
            case ONE_TRACK:
              setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
              break;
            case ALL_TRACKS:
              setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
              break;
            default:
              break;
          }
          break;
        }
      }
    }
  }
  
  /**
   * True only when a service is bound and plays a playlist that isSameAs ours; seek, previous,
   * next, the receiver and the control buttons all depend on it.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
  }
  
  private void updateControlButtons( boolean isPlaying )
  {
    // The pause button shows only when playing our playlist: playing another playlist still shows
    // play.
    boolean shouldShowPause = isPlaying && isPlayingPlaylist();
    if( playButton == null )
      playButton = (ImageButton) findViewById(R.id.play);
    if( playButton != null )
    {
      if( shouldShowPause )
        playButton.setVisibility( View.GONE );
      else playButton.setVisibility( View.VISIBLE );
    }
    if( pauseButton == null )
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if( pauseButton != null )
    {
      if( shouldShowPause )
        pauseButton.setVisibility( View.VISIBLE);
      else pauseButton.setVisibility( View.GONE );
    }
  }
  
  /**
   * Looks the seek bar up on every call and enables it only while the service plays our playlist;
   * with a prepared track it sets the range, position and times and starts the one-second refresh
   * while playing.
   */
  private void updateSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          // Update the seek control
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          // -1 from the service means no position, so the bar and text start at zero; the same
          // applies to a duration of -1.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText( TimeFormatter.format(position));
          } else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTimeText( TimeFormatter.format(duration));
          } else
          {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else
        {
          seekBar.setProgress( 0 );
        }
        // A fresh listener is set on each call; dragging seeks only while our playlist plays, but
        // the time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingPlaylist())
              {
                audioService.seekTo( progress );
              }
              setCurrentTimeText( TimeFormatter.format(progress) );
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        updateControlButtons(audioService.isPlaying());
      } else
      {
        seekBar.setEnabled( false );
      }
    }
  }
  
  /**
   * Refreshes the bar and time once a second while the service plays and reschedules itself only
   * while playing, so it stops after pause or stop; it also stops once onStop clears the seek bar.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public void run() 
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText( TimeFormatter.format(position));
          } else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };
}

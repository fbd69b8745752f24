/*
 * Runs an audio player screen: a RecyclerView shows the playlist, and a control bar holds play,
 * pause, previous, next, shuffle and repeat buttons, a seek bar and time labels. Playback goes to
 * a bound AudioService and downloads to a bound AudioCacheService. onStart binds both services and
 * registers three broadcast receivers; the connection callbacks then adopt or push the shared
 * Playlist and start a CacheSyncTask that matches cache states to what is playing. The playlist is
 * built straight from resource arrays, or, when it is expandable, loaded or expanded by
 * Audio277555_PlaylistManager, whose broadcasts replace the playlist field. Context-menu actions
 * set sounds after permission checks, share text, drive downloads, or look up track info through
 * async tasks shown in managed dialogs 3 and 2, while shuffle and repeat modes are kept in shared
 * preferences and read back on each use.
 */
package com.Quasator.LaguJawa;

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
import android.support.v7.app.AlertDialog;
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

public class Audio277555 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * One checker shared by every instance of this activity; isParentReachable asks it about the
   * "material" parent.
   */
  private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton, pauseButton;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
   * instance state and compared with the no_track string to decide whether a stop should blank the
   * title.
   */
  private String statusText;
  private Playlist playlist;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  private MenuItem refreshMenuItem;
  /**
   * True from onServiceConnected of playerConnection until onServiceDisconnected or onStop;
   * startCacheSync also needs it before running.
   */
  private boolean serviceBound;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true when the playlist
   * is expandable and survives recreation through instance state.
   */
  private boolean needRefreshAction;
  /**
   * When true, the next refreshPlaylistView or player connection starts track 0 and clears it;
   * onCreate always resets it to false.
   */
  private boolean pendingRefresh;
  /**
   * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can show
   * the spinner once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
   */
  private boolean retainingInstance;
  /**
   * Feature switches: the ringtone, notification, alarm and share flags gate both adding and
   * handling the matching context-menu entries, and shareMenuEnabled decides whether the options
   * menu keeps its share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean playlistExpandable;
  /**
   * Vertical scroll of the track-info dialog's ScrollView; onSaveInstanceState captures it,
   * onPrepareDialog(2) restores it, and showTrackInfo resets it to 0 for each new result.
   */
  int trackInfoScrollY;
  private int toolbarColor;
  /**
   * -1 means not yet resolved; onCreate fills it from AppTitle.getDefaultResId, and share falls
   * back to the app title it names.
   */
  int appNameResId = -1;
  /**
   * Texts shown in dialog 2, written by showTrackInfo and read by onPrepareDialog; all six go into
   * instance state so the dialog can be rebuilt after recreation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * Item whose info is being fetched; onPrepareDialog(3) reads it to start a lookup, and while it
   * is non-null onSaveInstanceState stores it as a parcelable so a recreated activity knows a
   * lookup was running.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup, if any; it is cancelled when the progress dialog is cancelled or in
   * onDestroy, and showTrackInfo clears it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * hasNewHtml compares a stream URI against this value; it is saved and restored under the key
   * LastBad7Html.
   */
  volatile String lastBadHtml;
  /**
   * True while dialog 2 should show track info; its OK button and cancel clear it, and onCreate
   * uses it to pick the playlist age limit.
   */
  boolean showingTrackInfo;
  /**
   * displayRotation is read from the display in onCreate. The two pending values remember a sound
   * request across permission prompts: the request code (1 ringtone, 2 notification, 3 alarm) and
   * the playlist index, with -1 in both meaning nothing pending.
   */
  private int displayRotation = -1, pendingPermissionRequest = -1, pendingTrackIndex = -1;
  private TextView timeCurrentView, timeTotalView;
  private SeekBar seekBar;
  private TextView trackTitleView;
  /**
   * A single Toast reused by showToast, so a new mode message replaces the text of the one already
   * shown.
   */
  private Toast toast = null;
  private AudioCacheStore cacheStore;
  private AudioCacheService audioCacheService;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private boolean cacheBound = false;

  /**
   * Tints for the controls, starting as near-opaque white; applyThemeColors recomputes both, and
   * the shuffle and repeat indicators switch between them to show on and off.
   */
  private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
  /**
   * Builds the share text for an item and wraps it in the listening_to string. A title with
   * metadata becomes "Title (Album, Artist, Year)", with empty parts skipped, so title Song, no
   * album, artist Ana and year 1999 give "Song (Ana, 1999)". A web URL item then has its uri
   * appended after a space. An item without a title uses its uri or an empty string, and a null
   * item yields the format with an empty argument.
   */
  private String buildNowPlayingText(AudioItem item) {
    String s = "";
    if (item != null) {
      // null marks that a title exists but the final text is not yet chosen; the check further
      // down relies on this.
      s = null;
      String itemTitle = item.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String itemAlbum = item.album;
        String itemArtist = item.artist;
        String itemYear = item.year;
        boolean isAlbum = itemAlbum != null && itemAlbum.length() > 0;
        boolean isArtist = itemArtist != null && itemArtist.length() > 0;
        boolean isYear = itemYear != null && itemYear.length() > 0;
        // Only when at least one of album, artist or year is present is a bracket added, with the
        // first present part written without a leading comma.
        if (isAlbum || isArtist || isYear) {
          s = itemTitle + " (";
          if (isAlbum) {
            s += itemAlbum;
            if (isArtist) {
              s += ", " + itemArtist;
            }
            if (isYear) {
              s += ", " + itemYear;
            }
          } else if (isArtist) {
            s += itemArtist;
            if (isYear) {
              s += ", " + itemYear;
            }
          } else if (isYear) {
            s += itemYear;
          }
          s += ")";
          itemTitle = s;
          // Resetting to null sends the bracketed title through the same web-URL step as a plain
          // title.
          s = null;
        }
        if (s == null) {
          if (item.isWebUrl()) {
            if (itemTitle.length() > 0) {
              itemTitle += " ";
            }
            itemTitle += item.uri;
            s = itemTitle;
          } else {
            s = itemTitle;
          }
        }
      } else {
        // No title: the uri alone stands in, or an empty string when it is missing too.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          s = item.uri;
        } else {
          s = "";
        }
      }
    }
    return getString(R.string.listening_to, s);
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio277555_activity_title);
  }
  /**
   * Request code 50 comes back from the system write-settings screen opened by
   * requestWriteSettingsPermission. The permission is read again instead of relying on resultCode.
   * When granted, the pending sound request is replayed through setSoundFromMenu, which still has
   * to pass the storage permission check. Otherwise the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
          setSoundFromMenu(pendingPermissionRequest, pendingTrackIndex);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  /**
   * Before Android M there is no runtime write-settings permission, so the check only runs on M
   * and later and returns true below it.
   */
  private boolean canWriteSettings() {
    boolean permissionResult = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permissionResult = Settings.System.canWrite(this);
    }
    return permissionResult;
  }
  /**
   * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager is
   * treated as a phone.
   */
  private boolean hasTelephony() {
    boolean hasTelephony = true;
    TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      hasTelephony = false;
    }
    return hasTelephony;
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  /**
   * Handles the control bar. Play gives the activity's playlist to the service and starts its play
   * action at the playlist's current index, or 0 without a playlist. Previous and next go to the
   * service only when it holds this playlist; otherwise they just move the local cursor and redraw
   * the list. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
   * then back to OFF.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          // Resetting the failure counter lets the service start fresh for this user-driven play.
          audioService.failedTrackCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // The service is not playing this playlist, so stepping only changes which row is current;
        // nothing is played.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // The mode is read back from preferences rather than the playlist, so the toggle works
        // before any playlist exists.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
  }
  /**
   * Group ids pick the action and item ids carry the row index: 6 track info (only when the row
   * has an item), 1 ringtone (only on devices with telephony), 2 notification, 3 alarm and 4
   * share, each behind its feature flag. Invalid indexes get no menu.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
    if (playlist != null && playlist.isValidIndex(listIndex)) {
      AudioItem item = playlist.getItem(listIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  /**
   * Group ids handled: 6 info, 1-3 sounds, 11 download and play, 12 download, 13 cancel download,
   * 16 pause, 17 stop, 14 and 15 play, 19 delete the cached copy, 18 restart from zero, 4 share.
   * Every known group returns true even when its checks skip the action, so only unknown groups
   * reach super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    // The item id carries the playlist index, set by menu.add in onCreateItemContextMenu, and the
    // group id selects the action.
    int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.trackType.isLiveStream();
              // showDialog(3) leads to onPrepareDialog(3), which reads pendingTrackInfoItem and
              // starts the matching lookup.
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }
          result = true;
          break;
        case 1:
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              // Write-settings permission is checked first; setSoundFromMenu then checks external
              // storage permission before the sound is set.
              setSoundFromMenu(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          result = true;
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundFromMenu(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          result = true;
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundFromMenu(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          result = true;
          break;
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
              // The bound cache service is called directly; without it, the same request is sent
              // as a start intent whose AUTOPLAY extra mirrors the last argument of download.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", true);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          result = true;
          break;
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          result = true;
          break;
        case 16:
          // Pause and stop reach the service only when it holds this playlist and the row is its
          // current track; auto-resume is turned off so the paused or stopped track stays that
          // way.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
            audioService.failedTrackCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          result = true;
          break;
        case 17:
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
            audioService.failedTrackCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          result = true;
          break;
        case 14:
          playTrackAt(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          result = true;
          break;
        case 15:
          playTrackAt(position);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          result = true;
          break;
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(audioItem.uri);
              } else {
                Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed;
            // For the track now playing, the service seeks to 0 and the cache's stored progress is
            // zeroed. For another row only the stored progress is zeroed, which needs the cache
            // service. Without it nothing changes and the list is not redrawn.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
              audioService.failedTrackCount = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String uri = playlist.getTrackUri(position);
                audioCacheService.setProgress(uri, 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              String uri = playlist.getTrackUri(position);
              audioCacheService.setProgress(uri, 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          result = true;
          break;
        case 4:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String nowPlaying = buildNowPlayingText(audioItem);
                // Empty share text is replaced with the app title wrapped in the same listening_to
                // format.
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          result = true;
          break;
        default:
          break;
      }
    }
    if (!result) {
      result = super.onContextItemSelected(item);
    }
    return result;
  }
  /**
   * Sets up the screen: inflates the control bar, wires its buttons, sets up the list, restores
   * saved state, then gets a playlist one of three ways. When the playlist manager is idle, an
   * expandable playlist is loaded from its saved file, and a fixed one is built right away from
   * resource arrays. When the manager is busy, only the flags are set and its broadcast delivers
   * the playlist later.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio277555_activity_title);
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated layout's own root id in place instead of replacing it.
      musicControlsStub.setInflatedId(ViewStub.NO_ID);
      View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    // Resolved once; a value restored earlier would be kept.
    if (appNameResId == -1) {
      appNameResId = AppTitle.getDefaultResId(this);
    }
    boolean gettingTrackInfo;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored lookup item or an open info dialog marks that track info was active, which
      // changes the age limit passed to loadPlaylist below.
      gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      gettingTrackInfo = false;
    }
    pendingRefresh = false;
    // playlistExpandable is recomputed from the track resources here, overriding any restored
    // value.
    if (!Audio277555_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio277555_track_types, R.array.Audio277555_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A saved playlist up to one day old is accepted only when no track info was active;
        // otherwise 0 is passed as the age limit.
        boolean reuseSavedPlaylist = !showingTrackInfo && !gettingTrackInfo;
        loadPlaylist(reuseSavedPlaylist ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // Not expandable: the playlist is built in place from the file, title, description and
        // type arrays with the stored shuffle and repeat modes, and the list shows at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio277555/playlist_762363_633959_277555";
        expander = expander.addTracks(this, R.array.Audio277555_track_files, R.array.Audio277555_track_titles, R.array.Audio277555_track_descriptions, R.array.Audio277555_track_types);
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // The manager is already loading: flags are recomputed only on a fresh start, since a
      // restored state already carries them.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio277555_track_types, R.array.Audio277555_track_files);
      }
      // While the manager expands, the spinner is requested; if the menu is not built yet this
      // only sets startProgressWhenReady.
      if (Audio277555_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to derive the colors from the toolbar theme.
    applyThemeColors(-1);
  }
  /**
   * Sets a sound once external storage permission is granted. The request code doubles as the
   * permission request code, so onRequestPermissionsResult can map 1, 2 or 3 back to a sound type.
   * When a rationale is due, a confirm dialog comes first, and cancel, the negative button or
   * dismissal clears the pending request. With permission already granted, the sound is set at
   * once and the pending values are cleared.
   */
  private void setSoundFromMenu(final int requestCode, final int position) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses the field rather than the parameter, so the code asked for is whatever is
                  // pending when the user presses OK.
                  ActivityCompat.requestPermissions(Audio277555.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      } else {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:
          setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setItemAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }
  /**
   * Codes 1-3 come from setSoundFromMenu; a grant sets the pending index as that sound type. The
   * pending request is cleared after every result, granted, denied or another code passed to
   * super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }
  /**
   * Records the request, then asks the user whether to open the system write-settings screen for
   * this package. The screen is started with request code 50 so onActivityResult can replay the
   * request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = position;
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.Quasator.LaguJawa"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
      }
    );
  }
  /**
   * The same listener serves both buttons and tells them apart by the which argument; back or
   * outside taps go to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  /**
   * Managed dialogs: 2 shows track info and keeps its view in trackInfoView for onPrepareDialog; 3
   * is an indeterminate progress dialog. Both are created once and refilled in onPrepareDialog on
   * each show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog =
          new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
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
        break;
      case 3: {
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling the progress dialog stops the lookup and removes the dialog, so the
              // next showDialog(3) builds a new one; this only happens when a task exists.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(3);
              }
            }
          });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  /**
   * Fixed analytics event name, the same for every audio action.
   */
  private static String getAnalyticsEventName() {
    return "audio_event";
  }
  /**
   * Pins share to the toolbar when enabled and otherwise removes it. The refresh item is kept only
   * when needRefreshAction is set; its reference is stored so the spinner can attach to it, and a
   * spinner requested earlier is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  /**
   * Cancels any lookup and stops the pause blinker. The service is only dropped as a reference
   * here; unbinding happens in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    blinker.stop();
    audioService = null;
  }
  /**
   * goto_current_track always reports that there is no current track. Refresh saves the list
   * position and starts an expansion. Share takes its text from the service when a track is
   * prepared, otherwise from the playlist's current item, falling back to the app title. The
   * shuffle entries return false, so super also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        } else {
          result = false;
        }
        break;
      case R.id.share: {
        String nowPlaying = "";
        if (audioService != null && audioService.isPrepared()) {
          String currentTitle = audioService.getNowPlayingText();
          // The placeholder no_track text is not shared as a title.
          if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, currentTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isWebUrl()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " ";
            }
            nowPlaying += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        result = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      default:
        result = false;
        break;
    }
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  /**
   * Keeps the scroll position and player state in preferences each time the screen leaves the
   * foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingInstance = false;
  }
  /**
   * For dialog 2, each section (artist, album, year, status, description) shows its heading,
   * divider and text only when its value is non-empty, and the title falls back to
   * track_has_no_title. For dialog 3, a lookup is chosen and started for pendingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (trackInfoTitleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            trackInfoTitleView.setText(trackInfoTitle);
          } else {
            trackInfoTitleView.setText(getString(R.string.track_has_no_title));
          }
        }
        View trackInfoSectionView = trackInfoView.findViewById(R.id.artist_heading);
        View trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (trackInfoSectionView != null) trackInfoSectionView.setVisibility(View.VISIBLE);
          if (trackInfoLineView != null) trackInfoLineView.setVisibility(View.VISIBLE);
          if (trackInfoTextView != null) {
            trackInfoTextView.setText(trackInfoArtist);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoSectionView != null) trackInfoSectionView.setVisibility(View.GONE);
          if (trackInfoLineView != null) trackInfoLineView.setVisibility(View.GONE);
          if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
        }
        trackInfoSectionView = trackInfoView.findViewById(R.id.album_heading);
        trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (trackInfoSectionView != null) trackInfoSectionView.setVisibility(View.VISIBLE);
          if (trackInfoLineView != null) trackInfoLineView.setVisibility(View.VISIBLE);
          if (trackInfoTextView != null) {
            trackInfoTextView.setText(trackInfoAlbum);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoSectionView != null) trackInfoSectionView.setVisibility(View.GONE);
          if (trackInfoLineView != null) trackInfoLineView.setVisibility(View.GONE);
          if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
        }
        trackInfoSectionView = trackInfoView.findViewById(R.id.year_heading);
        trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (trackInfoSectionView != null) trackInfoSectionView.setVisibility(View.VISIBLE);
          if (trackInfoLineView != null) trackInfoLineView.setVisibility(View.VISIBLE);
          if (trackInfoTextView != null) {
            trackInfoTextView.setText(trackInfoYear);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoSectionView != null) trackInfoSectionView.setVisibility(View.GONE);
          if (trackInfoLineView != null) trackInfoLineView.setVisibility(View.GONE);
          if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
        }
        trackInfoSectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
        trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (trackInfoSectionView != null) trackInfoSectionView.setVisibility(View.VISIBLE);
          if (trackInfoLineView != null) trackInfoLineView.setVisibility(View.VISIBLE);
          if (trackInfoTextView != null) {
            trackInfoTextView.setText(trackInfoShoutcast);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoSectionView != null) trackInfoSectionView.setVisibility(View.GONE);
          if (trackInfoLineView != null) trackInfoLineView.setVisibility(View.GONE);
          if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
        }
        trackInfoSectionView = trackInfoView.findViewById(R.id.description_heading);
        trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
        trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (trackInfoSectionView != null) trackInfoSectionView.setVisibility(View.VISIBLE);
          if (trackInfoLineView != null) trackInfoLineView.setVisibility(View.VISIBLE);
          if (trackInfoTextView != null) {
            trackInfoTextView.setText(trackInfoDescription);
            trackInfoTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll is applied after the dialog's views are laid out; scrolling
              // earlier would have no content height to move through.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (trackInfoSectionView != null) trackInfoSectionView.setVisibility(View.GONE);
          if (trackInfoLineView != null) trackInfoLineView.setVisibility(View.GONE);
          if (trackInfoTextView != null) trackInfoTextView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Live streams use a remote lookup, unless the URI is the one whose last lookup gave
      // nothing, in which case an empty result is shown without a request. Other items use an
      // asset lookup on a file descriptor when they are assets, and a local lookup on the uri
      // otherwise.
      final AudioItem audioItem = pendingTrackInfoItem;
      if (audioItem != null) {
        String uri = audioItem.uri;
        if (audioItem.trackType.isLiveStream()) {
          if (hasNewHtml(uri)) {
            pendingTrackInfoItem = audioItem;
            // init stores the item in the callback, so the result is shown for the item asked
            // about even if pendingTrackInfoItem changes meanwhile.
            TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
              private AudioItem audioItem;
              private TrackInfoTaskCallback init(AudioItem item) {
                audioItem = item;
                return this;
              }
              @Override
              public void onTaskCompleted(String trackUri, LookupResult result) {
                // a stream whose status page gave no result is not looked up again
                if (result == null || result == LookupResult.empty()) {
                  lastBadHtml = trackUri;
                }
                showTrackInfo(audioItem, result);
              }
            }.init(audioItem);
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            trackInfoTask = remoteTask;
            remoteTask.execute(uri);
          } else {
            showTrackInfo(audioItem, LookupResult.empty());
          }
        } else {
          pendingTrackInfoItem = audioItem;
          TrackInfoTaskCallback callback = new TrackInfoTaskCallback() {
            private AudioItem audioItem;
            private TrackInfoTaskCallback init(AudioItem item) {
              audioItem = item;
              return this;
            }
            @Override
            public void onTaskCompleted(String trackUri, LookupResult info) {
              showTrackInfo(audioItem, info);
            }
          }.init(audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            trackInfoTask = assetTask;
            try {
              String path = uri;
              // Asset paths are relative to the playlist folder, or to the fixed playlist path
              // when no playlist exists; an empty folder leaves the uri as the path.
              String audioFolder = playlist != null ? playlist.folder : "Audio277555/playlist_762363_633959_277555";
              if (audioFolder != null && !"".equals(audioFolder)) {
                path = audioFolder + "/" + uri;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              assetTask.execute(afd);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              // The failure is handled on a later message so the progress dialog is removed after
              // this prepare call returns, then an empty result dialog is shown.
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3);
                    showTrackInfo(audioItem, LookupResult.empty());
                  }
                });
              }
            }
          } else {
            LocalInfoTask localTask = new LocalInfoTask(callback);
            trackInfoTask = localTask;
            localTask.execute(uri);
          }
        }
      } else {
        // No item to look up, for example after a recreation without one: the progress dialog is
        // simply removed on a later message.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
      }
    }
  }
  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes; an unmatched repeat
   * mode checks repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeSubMenu != null) {
        MenuItem shuffleModeItem;
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        shuffleModeItem = shuffleModeSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeSubMenu != null) {
        int repeatModeItemId;
        MenuItem repeatModeItem;
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        switch (repeatMode) {
          case OFF:
          default:
            repeatModeItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatModeItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeItemId = R.id.repeat_mode_all;
            break;
        }
        repeatModeItem = repeatModeSubMenu.findItem(repeatModeItemId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  /**
   * Only expandable playlists are refreshed. Status EXPANDED starts a new expansion, SAVED reloads
   * the file with a one-day age limit, and any other status leaves things as they are.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onRestart();
      PlaylistStatus status = Audio277555_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  /**
   * Asks the playlist manager to load the saved JSON file; the answer comes as PLAYLIST_LOADED, or
   * PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
   */
  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("com.Quasator.LaguJawa.Audio277555.PlaylistManager.action.LOAD", null, this, Audio277555_PlaylistManager.class);
    intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277555_playlist.json");
    intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }
  private void savePlaylist() {
    Intent intent = new Intent("com.Quasator.LaguJawa.Audio277555.PlaylistManager.action.SAVE", null, this, Audio277555_PlaylistManager.class);
    intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277555_playlist.json");
    // The playlist is handed over through the manager's static slot before the intent starts,
    // since the intent carries only the file name.
    Audio277555_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  @Override
  protected void onResume() {
    super.onResume();
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  /**
   * The dialog scroll position is read only when dialog 2 is showing; otherwise the last stored
   * value is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (trackInfoScrollView != null) {
        trackInfoScrollY = trackInfoScrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }
  /**
   * True from the bindService call until onStop; it stops a second bind being issued before
   * onServiceConnected has set serviceBound.
   */
  private boolean serviceStarting = false;
  /**
   * Binds the player and cache services unless a bind is already pending or done. Receivers are
   * registered only when their fields are null, and onStop unregisters them and clears the fields,
   * so each start registers them once. The seek bar is updated at once; with no connected service
   * it is disabled.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.Quasator.LaguJawa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
      // The START action and PLAYER_TYPE 0 go with the bind intent; BIND_AUTO_CREATE creates the
      // service if it is not running.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Quasator.LaguJawa.broadcast.STATE_CHANGED");
      filter.addAction("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED");
      filter.addAction("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED");
      filter.addAction("com.Quasator.LaguJawa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.Quasator.LaguJawa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateSeekBar();
  }
  /**
   * Saves an expandable playlist unless a save is already running. It also stops the cache sync,
   * unbinds what was bound or being bound, and unregisters receivers. Cached title and seek bar
   * views are dropped so the next start looks them up again, and the spinner is hidden.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio277555_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind already issued must be undone even if the connection never arrived, which is why
    // serviceStarting counts too.
    if (serviceBound || serviceStarting) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }
  /**
   * -1 means no swatch color, so the control bar keeps its background and only the tints are
   * recomputed.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }
  @Override
  protected void onUserLeaveHint() {
  }
  /**
   * True only for a non-null uri that differs from lastBadHtml. With lastBadHtml set to a stream's
   * URI, that stream gives false and any other stream gives true.
   */
  private boolean hasNewHtml(String uri) {
    boolean isNewHtml = false;
    if (uri != null) {
      if (!uri.equals(lastBadHtml)) {
        isNewHtml = true;
      }
    }
    return isNewHtml;
  }
  /**
   * Polls the service once a second while it plays, moving the seek bar and current-time label. It
   * posts itself again only while isPlaying is true, so a pause ends the chain. A position of -1
   * shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPosition = audioService.getCurrentPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeCurrent(TimeFormat.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setTimeCurrent("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
  /**
   * Looks up the seek bar each call. The bar is enabled only when the service holds this playlist.
   * When the track is prepared, the bar's maximum is the duration, in the same units passed to
   * seekTo, and the title, time labels and polling are set up. User drags seek only while the
   * service still holds this playlist, though the label follows the drag whenever a service
   * exists.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int progressPosition = audioService.getCurrentPosition();
          if (progressPosition != -1) {
            seekBar.setProgress(progressPosition);
            setTimeCurrent(TimeFormat.format(progressPosition));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }
          int newDuration = audioService.getDuration();
          if (newDuration != -1) {
            setTimeTotal(TimeFormat.format(newDuration));
          } else {
            setTimeTotal("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setTimeCurrent(TimeFormat.format(progress));
              }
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
   * Shows exactly one of play or pause; pause appears only when playing and the service holds this
   * playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = (isPlaying && isPlaylistPlaying());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  /**
   * Stores the first fully visible row (0 when none is fully visible) for refreshPlaylistView to
   * scroll back to, plus the playlist's player state and current index, in this activity's
   * preferences.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  /**
   * True whenever the service holds a playlist isSameAs this one, whatever the player state;
   * callers use it to decide whether controls act on the service.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }
  /**
   * Checks that the file the cache service maps this uri to exists on disk.
   */
  private boolean cacheFileExists(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
  }
  /**
   * Called from both connection callbacks, so whichever service connects second starts the task.
   * The field is not cleared when the task completes, so it runs once per start, until onStop
   * cancels and clears it.
   */
  private void startCacheSync() {
    // the cache is checked against the playlist once both services are connected
    if (serviceBound && cacheBound && cacheSyncTask == null) {
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.execute();
    }
  }
  /**
   * Matches cache entries with the playlist and player off the main thread. Per item it drops
   * stale downloaded flags, restarts queued downloads when auto-download is on, and marks other
   * items left PLAYING or STREAMING as STOPPED. The current item gets STREAMING, PLAYING or PAUSED
   * from the service. It returns whether any entry changed so onPostExecute can redraw the list.
   */
  final class CacheSyncTask extends AsyncTask {
    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed;
      if (playlist != null && audioCacheService != null) {
        boolean keepCachedFiles = CacheSettings.isEnabled();
        boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
          // When the service holds another playlist, AudioItem.empty() stands in as the current
          // item for the isSameAs checks.
          AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int playlistCount = playlist.size();
          changed = false;
          // isCancelled is checked on every pass so a cancel from onStop ends the loop early.
          for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (audioCacheService.contains(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                // Drop the downloaded flag when the cached file is gone or cached files are not kept
                if (cacheItem.downloaded && !(keepCachedFiles && cacheFileExists(uri))) {
                  audioCacheService.setDownloadComplete(uri, false);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                    audioCacheService.download(item.uri, false, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrentItem)) {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // After the cached state is fixed, the current item's state is set from the live
              // player; a stopped player leaves it as it is.
              if (playlistPlaying && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // No player connected: only the downloaded flags are checked against the files and the
          // caching setting.
          int playlistCount = playlist.size();
          changed = false;
          for (int i = 0; i < playlistCount && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded && !(keepCachedFiles && cacheFileExists(uri))) {
                audioCacheService.setDownloadComplete(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        if (playlist != null) {
          final AudioCacheService cacheService = audioCacheService;
        }
        changed = false;
      }
      return Boolean.valueOf(changed);
    }
    /**
     * A cancelled task or an unchanged cache leaves the list alone.
     */
    @Override
    protected void onPostExecute(Object result) {
      Boolean mustUpdate = (Boolean) result;
      if (!isCancelled() && mustUpdate && playlistView != null) {
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    @Override
    protected void onCancelled() {
    }
  }
  /**
   * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. A stored name
   * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist
   * and service fallbacks apply only if no preferences object was returned.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  /**
   * Applies the mode to the service and local playlist, updates the indicator and stores the name
   * in preferences. The toast appears only when a message is given, and the options menu passes
   * null.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageFormat) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (messageFormat != null && messageFormat.length() > 0) {
      showToast(messageFormat);
    }
  }
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  /**
   * Shuffles the local playlist, then the service's own list. The service list is not shuffled
   * again when it already has the local playlist's order, which keeps the two in step after the
   * local shuffle. The mode is then stored under PLAYLIST_MODE and shown on the indicator.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageFormat) {
    if (playlist != null) {
      playlist.shuffleMode  = shuffleMode;
      if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = shuffleMode;
      if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffleService = true;
        if (playlist != null) {
          shuffleService = !serviceList.hasSameOrder(playlist);
        }
        if (shuffleService) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (messageFormat != null && messageFormat.length() > 0) {
      showToast(messageFormat);
    }
  }
  /**
   * Starts an expansion in the playlist manager. A playlist carrying only path, type, modes and
   * owner is registered as the manager's current playlist, and the track arrays travel as resource
   * ids in the intent. SAVE_AFTER_EXPANDING asks the manager to write the file afterwards. The
   * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.Quasator.LaguJawa.Audio277555.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio277555_PlaylistManager.class);
    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio277555/playlist_762363_633959_277555";
    expander.type = Playlist.PlaylistType.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio277555_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277555_track_files);
    intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277555_track_titles);
    intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277555_track_descriptions);
    intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277555_track_types);
    intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277555_playlist.json");
    intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }
  /**
   * Creates the adapter on first use and later only swaps its playlist. It scrolls to the row
   * stored by savePlaylistState, 0 by default. With a refresh pending, track 0 starts when the
   * service is stopped, or paused on another playlist.
   */
  private void refreshPlaylistView() {
    if (playlistView != null) {
      if (playlistView.getAdapter() == null) {
        playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277555));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
      if (sharedPreferences != null) {
        int index = sharedPreferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      if (pendingRefresh && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
        pendingRefresh = false;
      }
    }
  }
  /**
   * Clears the action view and any pending spinner request.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenReady = false;
  }
  /**
   * Without the menu item yet, the request is remembered in startProgressWhenReady for
   * onCreateOptionsMenu.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_view_progress);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }
  /**
   * Negative indexes, such as a row no longer in the adapter, are ignored.
   */
  @Override
  public void onItemClicked(int listIndex) {
    if (listIndex >= 0) {
      playTrackAt(listIndex);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }
  /**
   * Makes the row current and, when the adapter has an item there and a service exists, hands the
   * playlist to the service and starts play at that index. With no service reference nothing
   * plays.
   */
  private void playTrackAt(int listIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(listIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem selectedItem = null;
    if (adapter != null) {
      selectedItem = adapter.getItem(listIndex);
    }
    if (selectedItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.failedTrackCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", listIndex);
        startService(intent);
        // Clearing the view makes the next updateSeekBar take the title from the service.
        trackTitleView = null;
        // If the player is not bound, the play intent is reused to bind; the seek bar is then set
        // up from onServiceConnected instead of here.
        if (!serviceBound) {
          serviceStarting = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }
  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream, and, for a ringtone, that the device has telephony. Each failure
   * shows its own toast. Then SetRingtoneService gets the item, its folder and the RingtoneManager
   * type.
   */
  private void setItemAsSound(int listIndex, int type) {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(listIndex)) {
          selectedItem = playlist.getItem(listIndex);
        }
        if (selectedItem != null) {
          if (!selectedItem.trackType.isLiveStream()) {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM", selectedItem);
              intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }
  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    String soundTypeName;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        soundTypeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return soundTypeName;
  }
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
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
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  /**
   * When the player connects, the service reference comes from the binder. If the service already
   * holds this same playlist, that instance replaces the local one, so both sides share one
   * object. If the service holds no tracks, the local playlist is pushed to it. A different
   * non-empty service playlist is left alone. Indicators are then refreshed and the cache sync is
   * tried.
   */
  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
          serviceBound = true;
          updateSeekBar();
          // A paused service on this playlist starts the blinking time label at once instead of
          // waiting for a state broadcast.
          if (isPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
          if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0) {
              if (playlist.isSameAs(serviceList)) {
                playlist = serviceList;
                audioService.failedTrackCount = 0;
                audioService.setAutoResume(false);
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(serviceList);
                }
              }
            } else {
              audioService.setPlaylist(playlist);
              audioService.failedTrackCount = 0;
              audioService.setAutoResume(false);
            }
            if (pendingRefresh) {
              playTrackAt(0);
              pendingRefresh = false;
            }
          }
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
          serviceBound = false;
        }
      };
  /**
   * When the cache service connects, it is pointed at this screen's cache file before the sync is
   * tried. A disconnect clears cacheBound and cacheStore but keeps the audioCacheService
   * reference.
   */
  private ServiceConnection cacheConnection =
    new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        cacheBound = true;
        audioCacheService.requestCache("Audio277555_cache.dat");
        startCacheSync();
      }
      @Override
      public void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        cacheStore = null;
      }
    };
  /**
   * Each tick shows or hides the current-time label and flips blinkVisible, so the label
   * alternates while a track is paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Stores the text first so it survives even when the title view cannot be found yet.
   */
  private void setTrackTitle(String titleText) {
    statusText = titleText;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(titleText);
    }
  }
  /**
   * The time views are looked up once and cached; the seek bar and title views are the ones onStop
   * resets.
   */
  private void setTimeCurrent(String currentText) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(currentText);
    }
  }
  private void setTimeTotal(String totalText) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(totalText);
    }
  }
  /**
   * Shuffle on tints the button with activeColor; off restores the shuffle icon and tints it with
   * inactiveColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleModeView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleModeView != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          shuffleModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          shuffleModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * activeColor is the swatch color or, for -1, the contrast color of the toolbar theme's primary
   * color. inactiveColor is that primary color dimmed against activeColor, or equal to activeColor
   * when the theme has no toolbar theme. Transport buttons and time labels get the active tint;
   * shuffle and repeat start inactive until their indicators are updated.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor == -1) {
      int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        int primaryColor = ThemeUtils.getPrimaryColor(this, themeId);
        activeColor = ThemeUtils.getContrastColor(primaryColor);
      }
    } else {
      activeColor = swatchColor;
    }
    inactiveColor = activeColor;
    int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      int primaryColor = ThemeUtils.getPrimaryColor(this, themeId);
      inactiveColor = ThemeUtils.getDimmedColor(primaryColor, activeColor);
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(activeColor);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(activeColor);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(activeColor);
    }
  }
  /**
   * May be called from a lookup callback, so the dialog work is posted to the handler. The task
   * and pending item are cleared first so saved state no longer records a lookup. A live stream
   * with a real result gets its song title after a blank line and a status block. Artist, album
   * and year come from the result or are empty, and the description comes from the item; then
   * dialog 2 is shown scrolled to the top.
   */
  void showTrackInfo(final AudioItem audioItem, final LookupResult result) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // Remote stats are shown only for a live stream's real result; LookupResult.empty() means
          // no stream data.
          if (result != null && result != LookupResult.empty() && audioItem.trackType.isLiveStream()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            // A non-zero status reads as online, zero as offline.
            String status = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            trackInfoShoutcast =
              status +
                lineSeparator +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners, result.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = result != null ? result.artist : "";
          trackInfoAlbum = result != null ? result.album : "";
          trackInfoYear = result != null ? result.year : "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(audioItem.uri);
        }
      });
    }
  }
  private boolean blinkVisible = false;
  /**
   * Created when the activity is constructed, so posted work runs on the main thread that owns the
   * views.
   */
  private final Handler handler = new Handler();
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  /**
   * Ignores every broadcast unless the service holds this playlist. State changes update the
   * title, buttons, blinker and seek bar, and then always redraw the list. Position broadcasts
   * move the seek bar, errors replace the title, and now-playing text updates the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistPlaying()) {
        if ("com.Quasator.LaguJawa.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.Quasator.LaguJawa.extra.STATE");
          intent.getIntExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
          AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
          switch (state) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinker != null && timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeCurrent("0:00");
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinker != null && timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            // Pausing keeps the button state and starts blinking the time label; the other states
            // stop the blinker and make the label visible again.
            case Paused:
              updatePlayPauseButtons(false);
              if (blinker != null) {
                blinker.start();
              }
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeCurrent("0:00");
              updatePlayPauseButtons(false);
              if (blinker != null && timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              // A stop blanks the title unless it already shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            default:
              break;
          }
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.Quasator.LaguJawa.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setTimeCurrent(TimeFormat.format(seekPosition));
          }
        }
        else if ("com.Quasator.LaguJawa.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.Quasator.LaguJawa.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
        else if ("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Empty text becomes no_track. While the service is stopped, other text is replaced by
          // an empty title if the title already holds something other than no_track, so a stale
          // name does not return after a stop.
          String nowPlayingText = intent.getStringExtra("com.Quasator.LaguJawa.extra.NOW_PLAYING_TEXT");
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
          setTrackTitle(nowPlayingText);
        }
      }
    }
  }
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.Quasator.LaguJawa.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  /**
   * Reacts to the playlist manager. A loaded playlist replaces the field with the stored modes, is
   * synced with the service, shown, saved, and becomes the service's playlist when allowed; then
   * the seek bar and blinker are updated. A failed load starts an expansion. An expanded playlist
   * is handled the same way without the save and seek bar steps, and it hides the spinner, as does
   * an ERROR_EXPANDING status.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the field is replaced, so the test compares the service's playlist
        // with the one this screen showed until now; a service with no playlist also qualifies.
        boolean setAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio277555_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // The just-loaded playlist is written back through the manager so the file holds the
          // applied modes.
          savePlaylist();

          if (setAsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.failedTrackCount = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean setAsServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist newPlaylist = Audio277555_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (setAsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.failedTrackCount = 0;
          }
        }
        hideRefreshSpinner();
      }
      else if ("com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.Quasator.LaguJawa.Audio277555.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  /**
   * ONE_TRACK shows the repeat-one icon in activeColor; ALL_TRACKS the repeat icon in activeColor;
   * OFF and any other value the repeat icon in inactiveColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatModeView != null) {
      switch (repeatMode) {
        case ONE_TRACK:
          repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
          repeatModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  /**
   * Empty and null messages are ignored.
   */
  private void showToast(String messageText) {
    if (messageText != null && messageText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(messageText);
        toast.show();
      }
    }
  }
  /**
   * Brings a new playlist in line with the service before it is shown. Both callers pass the
   * playlist field, so newPlaylist and playlist are the same reference here. A service playlist
   * that is a different list makes the method return without changes. For the same list, the
   * service's track is found in the new one and made current, then the player state is copied. The
   * service is finally handed the new list, also when it had none.
   */
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.logDebugInfo();
        if (!serviceList.isIdenticalTo(playlist)) {
          if (serviceList.isSameAs(newPlaylist)) {
            int index = serviceList.getCurrentIndex();
            // The service's index is trusted only if the item there is what it is playing.
            // Otherwise the playing item is searched by item, then by uri. For example, service
            // index 3 holding another item while the playing track sits at row 5 of the new list
            // gives 5; no match gives -1 and the current index is left as it is.
            if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
              AudioItem audioItem = audioService.getCurrentItem();
              if (audioItem != null) {
                index = newPlaylist.indexOfItem(audioItem);
                if (index == -1) {
                  index = newPlaylist.indexOfUri(audioItem.uri);
                }
              } else {
                index = -1;
              }
            }
            if (newPlaylist.isValidIndex(index)) {
              newPlaylist.setCurrentIndex(index);
            }
          } else {
            return;
          }
        }
        // The player state is copied so the list shows the same state as the service, for example
        // Paused.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.failedTrackCount = 0;
    }
  }
}

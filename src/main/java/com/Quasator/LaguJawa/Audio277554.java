/*
 * Plays one fixed set of audio tracks shown as a list under a playback control bar. onCreate
 * builds the Playlist from resource arrays or asks Audio277554_PlaylistManager to load or expand
 * it; that service answers by broadcast. onStart binds AudioService and AudioCacheService and
 * registers the receivers that onStop removes. Playback commands reach AudioService as
 * startService intents, while the bound reference is read for state, and on connect the screen
 * adopts the service's playlist object when isSameAs matches. Shuffle and repeat modes live in
 * shared preferences and are copied onto both playlists; once both services connect, a background
 * task reconciles cache states with the list.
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
 * The screen is its own listener: onCreate hands it to the control buttons, and refreshList passes
 * it three times to PlaylistAdapter, as item-click listener, context-menu listener and context. A
 * row tap therefore reaches onItemClicked and a row's context menu is built by
 * onCreateItemContextMenu, both with the row position.
 */
public class Audio277554 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Prefix of the cache file name handed to the cache service and of the playlist file name
     * handed to the playlist manager.
     */
    private static final String ACTIVITY_ID = "Audio277554";
    /**
     * The values 1 to 3 do three jobs: pending request id, runtime permission request code, and
     * selector in onRequestPermissionsResult; they must stay distinct from each other and from
     * REQUEST_ENABLE_WRITE_SETTINGS, which is only an activity result code.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_ENABLE_WRITE_SETTINGS = 50;
    private static final String CACHE_FILENAME = ACTIVITY_ID + "_cache.dat";
    private static final String PLAYLIST_FILENAME = ACTIVITY_ID + "_playlist.json";
    /**
     * Named preferences file holding the shuffle and repeat modes, read by getShuffleMode and
     * getRepeatMode. Scroll position and player state go instead to getPreferences, a file private
     * to this activity class, under the keys that follow.
     */
    private static final String PREFS_NAME = "com.Quasator.LaguJawa.AudioActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys of the saved instance state bundle, written in onSaveInstanceState and read back in
     * onCreate when the screen is recreated.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Asset folder of the tracks, given to the playlist expanders and used as the folder for asset
     * paths when no playlist is loaded yet.
     */
    private static final String PATH_FOLDER = "Audio277554/playlist_762363_633959_277554";

    /**
     * Ids of the two managed dialogs; showDialog with either id leads to onCreateDialog once and
     * to onPrepareDialog on every show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Group ids of context menu items; the item id itself carries the row position, so
     * onContextItemSelected reads the row from getItemId and the action from getGroupId.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_AS_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_GOTO_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_RESUME_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    private static boolean enabledFlag = true;
    /**
     * Shared checker whose answer comes from the base class's getParentIntent, so Up shows only
     * when a parent in activity_000_classes resolves.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Replaced in onCreate by AppTitle's default resource; the share actions format its string
     * into listening_to when no track text is available.
     */
    int appNameResId = -1; // init on first run

    /**
     * Request id and row waiting for a permission step, -1 for none. They are set before any
     * dialog or system prompt and cleared on decline, cancel, result or immediate success, since
     * the result callbacks receive no row.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Toolbar background colour copied onto the music controls bar in onToolbarSwatchReady.
     */
    private int toolbarColor;

    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the binder connects and cleared in onDestroy; every use checks it for null because
     * clicks and broadcasts can arrive before the connection.
     */
    private AudioService audioService;
    /**
     * One Toast created on first use and reused, its text replaced for each message.
     */
    private Toast toast = null;
    /**
     * Placeholder tints until applyThemeColors derives them from the toolbar theme; accentColor
     * marks active controls and dimColor the shuffle and repeat indicators when off.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true only between onServiceConnected and onStop or an abnormal disconnect.
     * serviceStarting is set when a bind is requested and reset only in onStop, so onStart does
     * not bind a second time while a request is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Switches for the context menu entries and the share action; each is checked both when the
     * menu is built and when an item is handled.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareVisible = true;

    private boolean playlistExpandable; // does automatic expanding apply to this activity
    private boolean refreshOnResume; // true when playback should restart from the first track
    private boolean configChanging;

    /**
     * Last text given to setTrackTitle, kept even without a title view so it survives recreation
     * through the bundle and can be compared with the no_track text.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Visibility the next blink tick gives the elapsed time; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1; // used to keep track of device rotation

    private MenuItem refreshItem; // shows when we are (re)loading the playlist
    private boolean startProgressWhenReady; // if true we need to start the progress when refreshItem != null
    /**
     * Whether the options menu keeps the refresh item; true when the playlist is expandable, saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Receives the bound AudioService and reconciles its playlist with this screen's before any UI
     * relies on it.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The audio service's binder is expected to be a ServiceBinder; the service is read
            // through its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar is refreshed first so it reflects the service's state before the
            // playlist handling below.
            updateSeekBar();

            // A service paused on this playlist shows the blinking time display as soon as the
            // activity binds.
            if (isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            // Playlist reconciliation: a service with no or an empty playlist receives this
            // screen's list without starting playback; a service already on a playlist that
            // isSameAs ours keeps its own object, which this screen adopts, so both read the same
            // current index and player state; a service on another playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.failedTrackCount = 0;
                    audioService.setAutoResume(false);
                } else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted object too, otherwise rows would
                        // show the discarded copy's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A restart from the first track waits for the service, since playTrack sends
                // nothing without it.
                if (refreshOnResume)
                {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }

            // Indicators are drawn from the persisted modes now that the service can be queried as
            // well.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Does nothing until the cache binding has also connected; whichever connection
            // arrives second starts the sync.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // this is called only when the service crashes or otherwise is killed abnormally
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private AudioCacheStore cacheStore;

    /**
     * Receives the bound AudioCacheService, asks it for this screen's cache file, then tries to
     * start the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache(CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Ticks blink the elapsed time while the service is paused on this playlist: each tick shows
     * or hides it and flips blinkVisible. It is started on Paused and stopped on Stopped,
     * Preparing, Playing and in onDestroy.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing, copying the position to the seek bar
     * and elapsed time; it reschedules itself only when isPlaying is still true, so a pause or
     * stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000); // run again next second
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)"; artist "B" with no album or year gives "Song (B)". A web URL item
     * then gets a space and its uri appended. An item without a title shows its uri alone; a null
     * item gives an empty text. The result is always formatted into listening_to.
     */
    private String describeItem(AudioItem currentItem)
    {
        String nowPlayingText = "";
        if (currentItem != null)
        {
            if (currentItem.title != null && currentItem.title.length() > 0)
            {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = currentItem.title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                if (currentItem.isWebUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (currentItem.uri != null && currentItem.uri.length() > 0)
            {
                nowPlayingText = currentItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Texts of the track info dialog, filled by showTrackInfo, saved and restored through the
     * bundle and read by onPrepareDialog; trackInfoScrollY is the description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio277554_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            int id = button.getId();
            if (id == R.id.play)
            {
                // Play hands the service this screen's playlist, replacing whatever it held,
                // resets its failure count and sends the play action with the current index;
                // startService keeps the service running beyond the binding. A null playlist sends
                // index 0.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.failedTrackCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop only send the service's action; the resulting state arrives
                    // later as a STATE_CHANGED broadcast.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev)
            {
                // While the service plays this playlist, Prev goes to the service. Otherwise it
                // only moves the local playlist's current index and redraws the rows, without
                // starting playback.
                if (isPlayingPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next)
            {
                // Same as Prev: the service's next action when it plays this playlist, otherwise a
                // MANUAL move of the local index.
                if (isPlayingPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
     * Builds the context menu of one row. Each entry's item id is the row position, so the handler
     * knows the row. An invalid position leaves the menu empty; a null item at a valid position
     * gets a generic header and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(MENU_GROUP_GOTO_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, as judged by
            // hasTelephony.
            if (contextRingtoneEnabled && hasTelephony())
            {
                contextMenu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled)
            {
                contextMenu.add(MENU_GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled)
            {
                contextMenu.add(MENU_GROUP_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled)
            {
                contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Parents come from a string array resource; the base class's getParentIntent takes the first
     * entry that resolves to an activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Second step of the set-as flow, after write settings are allowed. The request is recorded,
     * then storage write permission is checked. If granted, the sound is set at once and the
     * pending values cleared. If not, the system is asked, after a rationale dialog when required,
     * and onRequestPermissionsResult finishes the job with pendingTrackIndex.
     */
    private void requestTrackPermission(int requestId, final int trackIndex)
    {
        this.pendingPermissionRequest = requestId;
        this.pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending request id is also the request code, so the result
                            // callback's switch matches it.
                            ActivityCompat.requestPermissions(Audio277554.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio277554.this.pendingPermissionRequest);
                            break;

                        // Cancel and any other button clear the pending request, like dismissing
                        // the dialog.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio277554.this.pendingPermissionRequest = -1;
                            Audio277554.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio277554.this.pendingPermissionRequest = -1;
                        Audio277554.this.pendingTrackIndex = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        } else
        {
            // Permission is already held, so the sound is set now; an id other than the three
            // set-as requests does nothing here.
            switch (requestId)
            {
            case REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the set-as flow from Android 6 on, where changing system sounds needs the
     * write settings grant. On OK the system settings screen for this app opens; onActivityResult
     * checks the grant again and continues with requestTrackPermission using the values stored
     * here.
     */
    private void requestWriteSettings(int requestId, final int trackIndex)
    {
        this.pendingPermissionRequest = requestId;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // open the system screen that grants the write settings permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package data URI makes the settings screen open on this app's entry.
                    intent.setData(Uri.parse("package:com.Quasator.LaguJawa"));
                    startActivityForResult(intent, REQUEST_ENABLE_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    Audio277554.this.pendingPermissionRequest = -1;
                    Audio277554.this.pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio277554.this.pendingPermissionRequest = -1;
                Audio277554.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or a tap outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only retints the current icon with the accent colour; SEQUENTIAL and any other mode
     * reset the shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when turned on, and then to the
     * service's playlist. The service's list is shuffled only when there is no local playlist or
     * hasSameOrder returns false for the two.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        Playlist servicePlaylist;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved with commit so getShuffleMode, which reads this preference first, sees the new
        // value at once.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                ed.commit();
            }
        }

        // The options menu passes null here, so changes made through it show no toast.
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Reads each field once into a local, so the null checks and the comparison use the same
     * values.
     */
    private boolean isPlayingPlaylist()
    {
        AudioService currentService = audioService;
        Playlist currentPlaylist = playlist;
        return currentService != null && currentPlaylist != null && currentPlaylist.isSameAs(currentService.getPlaylist());
    }

    /**
     * OFF uses the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent colour,
     * ALL_TRACKS the plain icon in the accent colour; any other mode falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and persists
     * it like setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(REPEAT_MODE_KEY, repeatMode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Before Android 6 no grant is needed, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean retVal = true;

        // from API 23 onwards we need the write settings permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                retVal = false;
            }
        }

        return retVal;
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid row with an item,
     * not a live stream, and for ringtones a phone radio. Each failure shows its own toast.
     * Otherwise SetRingtoneService receives the item, the playlist's folder and the ringtone type.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                } else
                {
                    audioItem = null;
                }
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            // external storage is not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; other types throw, and
     * callers pass only the three types below.
     */
    private String getTypeName(int type)
    {
        String outVal;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            outVal = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            outVal = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            outVal = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return outVal;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
     * radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls hand it the new
     * playlist. It then scrolls to the row saved by savePlaylistState.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277554));
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll position is read from this activity's private preferences, not from
            // PREFS_NAME.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshOnResume && playlist != null && audioService != null)
            {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds before ||: playback restarts at track 0 when the service is stopped, or
                // paused on another playlist; a service playing is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist)
                {
                    playTrack(0);
                }

                refreshOnResume = false;
            }
        }
    }

    /**
     * Makes the row current locally even when no service is bound. The item is taken from the
     * adapter, so without an adapter or item nothing is sent. The service gets this playlist and
     * the play action for the row.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.failedTrackCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing titleView makes the next updateSeekBar look the title view up again and
                // set the service's now playing text.
                titleView = null;

                // Without a connection the same play intent is used to bind, and the connection
                // callback refreshes the UI; otherwise the seek bar is refreshed now.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * After the write settings screen returns, the grant is checked again rather than trusting
     * resultCode. With a grant and a pending row the flow continues with the storage permission;
     * without one the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_ENABLE_WRITE_SETTINGS:
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    requestTrackPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else
            {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called from the base class's onPostCreate. The controls bar takes the toolbar's background
     * only when that is a plain colour; the base passes -1 for the text colour, so the accent
     * comes from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Accent: the given text colour, or for -1 the contrast colour of the toolbar theme's primary
     * colour; with -1 and no toolbar theme it keeps its previous value. Dim: a dimmed mix of
     * primary and accent, or the accent itself without a theme. Buttons, title and times take the
     * accent; shuffle and repeat take the dim colour until their indicators are redrawn.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        } else
        {
            accentColor = textColor;
        }

        dimColor = accentColor;
        int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(accentColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null)
        {
            curTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * The status bar keeps its own colour instead of the toolbar's.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistIntent = new Intent("com.Quasator.LaguJawa.Audio277554.PlaylistManager.action.LOAD", null, this, Audio277554_PlaylistManager.class);
        playlistIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * showingTrackInfo is true while the info dialog is up; gettingTrackInfo is the item whose
     * info is being fetched, saved so the fetch can be restarted after recreation; trackInfoTask
     * is the running fetch. lastBadHtml is read from the bundle and compared in hasNewHtml.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * Task callbacks can call this off the main thread, so the task and item are cleared at once
     * and the dialog work is posted to the handler. The title gets the lookup's song title after
     * two line separators when it has one. The stream summary lists status, current and unique
     * listeners, peak, maximum and bitrate; without a lookup only the item's title is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final LookupResult lookup)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    if (lookup != null && lookup != LookupResult.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        if (lookup.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + separator + separator + lookup.getSongTitle();
                        } else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // A status other than 0 reads as online.
                        trackInfoShoutcast = (lookup.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, lookup.currentListeners, lookup.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, lookup.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, lookup.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, lookup.bitrate);
                    } else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0; // always start at the top for a new item

                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies these fields into the dialog's
                    // views.
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a live stream whose uri equals it
     * skips the remote fetch.
     */
    private boolean hasNewHtml(String trackUrl)
    {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Called by the base onCreate before the toolbar is looked up, so the layout must contain the
     * toolbar.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base has already inflated the layout and set up the toolbar. Then: the controls stub is
     * inflated, buttons wired, the list set up, saved state restored, and the playlist built or
     * requested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio277554_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; there is no null check here or in the callers that
        // use it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppTitle.getDefaultResId(this);
        }

        // True when the screen is recreated while track info was shown or still being fetched.
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            trackInfoPending = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        refreshOnResume = false;

        // A playlist manager already loading, for example after rotation, is not asked again.
        // Otherwise an expandable playlist is loaded from its saved file, with a one day limit
        // unless track info is being restored, when 0 is passed; a plain one is built at once from
        // the four track resource arrays.
        if (!Audio277554_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio277554_track_types, R.array.Audio277554_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
            } else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PATH_FOLDER;
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio277554_track_files, R.array.Audio277554_track_titles, R.array.Audio277554_track_descriptions, R.array.Audio277554_track_types);
                tracksExpander.type = Playlist.PlaylistType.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else
        {
            // On a fresh start the flags are computed here; a restored state already brought them
            // back. An expansion in progress shows the spinner.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio277554_track_types, R.array.Audio277554_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio277554_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout topLevelView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupBanner(this, topLevelView);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Colours the controls from the theme now; onPostCreate calls onToolbarSwatchReady, which
        // applies them again.
        applyThemeColors(-1);
    }

    /**
     * A running fetch is cancelled and the pending item dropped, the blink stopped and the service
     * reference cleared; the binding itself was released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        blinkTask.stop();
        audioService = null;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction; a spinner requested before the menu
     * existed starts here. The base adds no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                int shuffleResId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode)
                {
                case SEQUENTIAL:
                    shuffleResId = R.id.shuffle_mode_off;
                    break;
                default:
                    shuffleResId = R.id.shuffle_mode_on;
                    break;
                }
                MenuItem shuffleSubmenuItem = shuffleSubmenu.findItem(shuffleResId);
                if (shuffleSubmenuItem != null)
                {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                int repeatResId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    repeatResId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatResId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatResId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatResId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatSubmenuItem = repeatSubmenu.findItem(repeatResId);
                if (repeatSubmenuItem != null)
                {
                    repeatSubmenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending request ids. On a grant the sound is set for
     * pendingTrackIndex; a denial does nothing. Pending values are cleared in every case. Example:
     * row 4 as ringtone stores (1, 4), and a grant calls setRingtone(4, TYPE_RINGTONE).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The item id is the row position from onCreateItemContextMenu; -1 goes straight to the base
     * handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
            // Set-as actions begin with the write settings step when that grant is missing,
            // otherwise with the storage permission step.
            case MENU_GROUP_SET_AS_RINGTONE:
                if (contextRingtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestTrackPermission(REQUEST_SET_RINGTONE, position);
                    } else
                    {
                        requestWriteSettings(REQUEST_SET_RINGTONE, position);
                    }
                }
                return true;
            case MENU_GROUP_SET_AS_NOTIFICATION:
                if (contextNotificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestTrackPermission(REQUEST_SET_NOTIFICATION, position);
                    } else
                    {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                return true;
            case MENU_GROUP_SET_AS_ALARM:
                if (contextAlarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestTrackPermission(REQUEST_SET_ALARM, position);
                    } else
                    {
                        requestWriteSettings(REQUEST_SET_ALARM, position);
                    }
                }
                return true;
            // Shares describeItem's text for the row; a missing item or playlist shows a toast
            // instead.
            case MENU_GROUP_SHARE:
                if (contextShareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null)
                        {
                            String nowPlayingText = describeItem(currentItem);
                            if (nowPlayingText.length() == 0)
                            {
                                String stationName = AppTitle.getTitle(this, appNameResId);
                                nowPlayingText = getString(R.string.listening_to, stationName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; without it the selection is
            // only consumed.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                return true;
            // Records the item and shows the progress dialog; onPrepareDialog then starts the
            // fetch for gettingTrackInfo.
            case MENU_GROUP_GOTO_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        gettingTrackInfo = currentItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case MENU_GROUP_PLAY_TRACK: // same as the click handler for the recycler
                playTrack(position);
                return true;
            case MENU_GROUP_RESUME_TRACK:
                playTrack(position);
                return true;
            // Pause, stop and reset act only on the row that is current in the playlist the
            // service is playing.
            case MENU_GROUP_PAUSE_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentTrack(position))
                    {
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case MENU_GROUP_STOP_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentTrack(position))
                    {
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // For the playing row the service seeks to 0 and the cached progress is reset; for
            // other rows only the cached progress is reset, and only with a bound cache. Rows are
            // redrawn when something changed.
            case MENU_GROUP_RESET_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean updateRecycler;
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingPlaylist && playlist.isCurrentTrack(position))
                    {
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        updateRecycler = true;
                    } else
                    {
                        updateRecycler = false;
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            updateRecycler = true;
                        }
                    }

                    if (updateRecycler)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Only downloadable items that are not live streams. The bound cache is called
            // directly; otherwise the cache service is started with a DOWNLOAD intent. Both paths
            // pass autoplay false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(currentItem.uri, false, false);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Same as download but with autoplay true.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.trackType.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(currentItem.uri, false, true);
                        } else
                        {
                            Intent downloadAndPlay = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadAndPlay.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", currentItem.uri);
                            downloadAndPlay.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", true);
                            startService(downloadAndPlay);
                        }
                    }
                }
                return true;
            // Deletes the cached copy through the bound cache, or by starting the cache service
            // with a DELETE intent.
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(currentItem.uri);
                        } else
                        {
                            Intent deleteIntent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * With the refresh item present the progress view replaces it; otherwise the request is
     * remembered and onCreateOptionsMenu starts it.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.action_view_progress);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true; // we'll start the animation when the refresh item is created
        }
    }

    /**
     * Clears the pending request too, so a menu created later shows no spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager is given a playlist object carrying only the path, type, modes and owner, plus
     * the resource ids of the track arrays; it fills the tracks, saves them and answers with
     * PLAYLIST_EXPANDED. The local variable shadows the field, so this screen's playlist is
     * unchanged until that broadcast. The spinner runs until then or until an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.Quasator.LaguJawa.Audio277554.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio277554_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PATH_FOLDER;
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio277554_PlaylistManager.setCurrentPlaylist(playlist);
        playlistIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277554_track_files);
        playlistIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277554_track_titles);
        playlistIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277554_track_descriptions);
        playlistIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277554_track_types);
        playlistIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false;

        switch (item.getItemId())
        {
        case R.id.refresh:
        {
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // playlist arrives.
            savePlaylistState();
            expandPlaylist();
            retVal = true;
        }
        break;
        // Only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retVal = true;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            retVal = true;
            break;
        // Prefers the service's now playing text when it is prepared, unless that text is the
        // no_track placeholder, and appends the current item's uri for web URLs. Without a
        // prepared service the local current item is described. If still empty, the app name is
        // shared.
        case R.id.share:
        {
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared())
            {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = getString(R.string.listening_to, text);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isWebUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlayingText = describeItem(playlist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0)
            {
                String stationName = AppTitle.getTitle(this, appNameResId);
                nowPlayingText = getString(R.string.listening_to, stationName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            retVal = true;
        }
        break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retVal = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retVal = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retVal = true;
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }

        // Ids not handled here, including Up, go to the base class, which handles home.
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public void onItemClicked(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Scroll position and player state are saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        configChanging = false;
    }

    /**
     * Saves the first fully visible row, 0 when none is, plus the playlist's player state and
     * current index, to this activity's private preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null)
                    {
                        ed.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again on each call, since onStop drops the reference. It is
     * enabled only while the service is on this playlist. When prepared: the maximum is the
     * duration, a -1 position or duration reads as 0:00, and a playing service restarts the once a
     * second poll. The title is set only when titleView is null, as after playTrack or onStop.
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
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int length = audioService.getDuration();
                    if (length != -1)
                    {
                        setTotalTime(TimeFormat.format(length));
                    } else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000); // run after a second
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it plays this playlist; the
                // elapsed time follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // nothing to do
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is shown; a service playing another playlist counts as not
     * playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on every show of a managed dialog, including when it is brought back after recreation,
     * so both dialogs take their content from the fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section of the info dialog, with heading, divider and text, is shown only when its
        // text is non-empty, otherwise hidden entirely.
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        String showText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            showText = trackInfoTitle;
                        } else
                        {
                            showText = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(showText);
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }

                    } else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }

                    } else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }

                    } else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastView != null)
                        {
                            shoutCastView.setText(trackInfoShoutcast);
                            shoutCastView.setVisibility(View.VISIBLE);
                        }

                    } else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutCastView != null)
                        {
                            shoutCastView.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling now would use the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // Starts the fetch for gettingTrackInfo by kind of item. A live stream is queried
            // remotely from its uri unless hasNewHtml rejects it, in which case the dialog opens
            // without a lookup. An asset is opened from the assets and read by AssetInfoTask,
            // which closes the descriptor. Any other item is read from its uri by LocalInfoTask.
            // Each result comes back through a listener holding this screen.
            final AudioItem currentItem = gettingTrackInfo;
            if (currentItem != null)
            {
                if (currentItem.trackType.isLiveStream())
                {
                    if (hasNewHtml(currentItem.uri))
                    {
                        gettingTrackInfo = currentItem;
                        RemoteInfoTask task = new RemoteInfoTask(new Audio277554TrackLoadListener(this, currentItem));
                        this.trackInfoTask = task;
                        task.execute(currentItem.uri);
                    } else
                    {
                        showTrackInfo(currentItem, LookupResult.empty());
                    }
                } else
                {
                    gettingTrackInfo = currentItem;
                    TrackInfoTaskCallback callback = new Audio277554TrackInfoListener(this, currentItem);

                    if (currentItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try
                        {
                            String assetPath = currentItem.uri;
                            // Example: uri "t.mp3" with folder PATH_FOLDER opens PATH_FOLDER +
                            // "/t.mp3"; an empty folder opens "t.mp3".
                            String audioFolder = playlist != null ? playlist.folder : PATH_FOLDER;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                assetPath = audioFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Audio277554TrackInfoUpdater(this, currentItem));
                            }
                        }
                    } else
                    {
                        LocalInfoTask task = new LocalInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(currentItem.uri);
                    }
                }
            } else
            {
                // gettingTrackInfo is null
                if (handler != null)
                {
                    // A restore with no pending item closes the progress dialog, with a toast,
                    // instead of leaving it spinning.
                    handler.post(new Audio277554TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Called once per dialog id while the dialog stays managed. The info view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; OK or cancel clears
     * showingTrackInfo so it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog outDialog = null;
        switch (id)
        {
        case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            outDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        // Back on the progress dialog cancels the running fetch and removes the dialog, so the
        // next show creates a fresh one.
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            outDialog = progressDialog;
            break;
        default:
            outDialog = super.onCreateDialog(id);
            break;
        }

        return outDialog;
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist, since the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.Quasator.LaguJawa.Audio277554.PlaylistManager.action.SAVE", null, this, Audio277554_PlaylistManager.class);
        saveIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio277554_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Only for expandable playlists: an EXPANDED status makes the screen expand again, a SAVED
     * status reloads the file with a one day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Audio277554_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds both services once per start, guarded by the flags onStop resets, and registers the
     * three receivers only if missing. registerReceiver is the base override, which registers them
     * not exported on Android 13 and later. The seek bar is refreshed, disabled until the service
     * connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.Quasator.LaguJawa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            // The cache binding shares the audio binding's guard, so it is requested in the same
            // onStart.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.Quasator.LaguJawa.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.Quasator.LaguJawa.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Quasator.LaguJawa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter plFilter = new IntentFilter("com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, plFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * releases bindings and receivers, and drops view references so the next start looks them up
     * again. The spinner is hidden since no broadcast can reach the screen while stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio277554_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling and clearing the task lets the next connection start a new sync.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is released whether it is connected, still pending or disconnected;
        // serviceStarting is reset so the next onStart binds again.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With titleView cleared, the next updateSeekBar sets the title from the service again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The pending item is saved only when set, so onCreate reads null otherwise. The description's
     * scroll offset is taken from the live view while the info dialog is up; without it onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        }

        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Acts on AudioService broadcasts only while the service plays this playlist, so broadcasts
     * about another screen's playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist())
            {
                if ("com.Quasator.LaguJawa.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText = intent.getStringExtra("com.Quasator.LaguJawa.extra.STATE");
                    // The extra must hold a PlayerState constant name; valueOf throws for anything
                    // else.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);

                    switch (playerState)
                    {
                    // Stopped resets seek bar and time, shows play and stops the blink. The title
                    // is cleared unless it already shows the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Preparing shows the new track's title and the pause button and resets the
                    // progress.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null)
                        {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    // Paused shows play and starts the blinking elapsed time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                    break;
                    }

                    // Rows are redrawn after every state change so their state marks follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.Quasator.LaguJawa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String message = intent.getStringExtra("com.Quasator.LaguJawa.extra.NOW_PLAYING_TEXT");
                    if (message == null || message.length() == 0)
                    {
                        message = getString(R.string.no_track);
                    } else if (audioService != null)
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                message = "";
                            }
                        }
                    }
                    setTrackTitle(message);
                } else if (!"com.Quasator.LaguJawa.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Quasator.LaguJawa.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.Quasator.LaguJawa.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // not used
            } else if ("com.Quasator.LaguJawa.SetRingtoneService.ERROR".equals(action))
            {
                // not used
            }
        }
    }

    /**
     * Swaps in playlists produced by the playlist manager service and keeps the refresh spinner in
     * step with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: the service counts as on this playlist
                // when it has none or its playlist isSameAs the old one.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through static state; the persisted modes
                // then override whatever it carried.
                Playlist loadedPlaylist = Audio277554_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field was assigned just before, so applyLoadedPlaylist receives the same
                    // object as playlist.
                    applyLoadedPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back through the manager's SAVE action.
                    savePlaylist();

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.failedTrackCount = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else if ("com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio277554_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.failedTrackCount = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Quasator.LaguJawa.Audio277554.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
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
     * The persisted name wins; a missing key gives OFF and an unknown name makes valueOf throw.
     * The playlist, the service and OFF are consulted, in that order, only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            String modeString = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            String modeString = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Callers assign the field first, so playlist and loadedPlaylist are one object here.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        // hand the loaded playlist to the service, keeping the track it is currently on
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logDebugInfo();
                // A service on a playlist that is neither this object nor isSameAs the loaded one
                // keeps it, and the method returns without handing anything over.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }
                    // Keeps the track the service is on. Its current index is trusted when the
                    // item there matches the service's current item; otherwise the item is
                    // searched in the loaded playlist by item, then by uri. Example: the service
                    // is on X at index 3 and the loaded list has X at 5, so index 5 becomes
                    // current. An index that is not valid leaves the loaded playlist's own index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = loadedPlaylist.indexOfItem(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's player state so rows show the right state.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.failedTrackCount = 0;
        }
    }

    /**
     * Non-null while a sync is running or done, which keeps startCacheSync from starting another
     * until onStop clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Both connections call this, and only the one that finds the other already bound starts the
     * task.
     */
    private void startCacheSync()
    {
        // the cache is checked against the playlist once both services are connected
        if (serviceBound && cacheBound && cacheSyncTask == null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * the player. doInBackground runs on a worker thread reading the activity's fields; activity
     * must be set before execute. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio277554 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // A downloaded entry is marked not downloaded when caching is switched off or its
                // file no longer exists.
                boolean currentKeepCached = CacheSettings.isEnabled();

                boolean currentAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item for the comparison.
                    if (playingPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!currentKeepCached || !fileExists)
                                    {
                                        activity.cacheService.setDownloadComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued entries that can be downloaded and
                                // are not live streams start downloading. PLAYING or STREAMING
                                // entries other than the current item of this playlist become
                                // STOPPED.
                                if (currentAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingPlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state is set from the player even when the cache
                            // has no entry for it: STREAMING or PLAYING while playing, PAUSED
                            // while paused.
                            if (playingPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // no audio service: only check the cached files
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count; trackIndex++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
                                    if (!currentKeepCached || !fileExists)
                                    {
                                        activity.cacheService.setDownloadComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * Runs on the main thread; rows are redrawn only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}

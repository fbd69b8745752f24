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
 * Acts as the click listener for the control-bar buttons and as PlaylistAdapter's item-click and
 * context-menu listener, so list taps, long presses and control presses all arrive in methods of
 * this class.
 */
public class Audio277553
    extends AndromoActivity
    implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener
{
    private static boolean loggingEnabled = true;
    /**
     * Shared by all instances; isParentReachable hands it this activity and the string "material"
     * to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Set by onToolbarSwatchReady only when it receives a background color other than -1, and then
     * painted onto the music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved and
     * restored across recreation, and compared with the no_track string to decide whether a stop
     * or a new text should blank the title.
     */
    private String statusText;
    /**
     * Read from the binder in onServiceConnected; null before the first connection and again after
     * onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheServiceConnection's connect callback until its disconnect or the unbind in
     * onStop; startCacheSync needs it together with serviceBound.
     */
    private boolean cacheServiceBound;
    /**
     * When set, downloads, cancels, progress resets and deletions call it directly; when null, the
     * download and delete context actions instead start AudioCacheService with a DOWNLOAD or
     * DELETE intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver managerReceiver;
    /**
     * Non-null blocks startCacheSync from launching another sync; it is reset only in onStop, so
     * at most one sync runs per start of the activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info scroll view, captured in onSaveInstanceState and reapplied
     * by a posted scrollTo after the description is set; every fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the text of the track-info dialog: the
     * lookup callbacks or setStreamTrackInfo write them on the UI thread, onPrepareDialog reads
     * them, and each null or empty one hides its heading, line and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while progress dialog 3 is up; saved as a parcelable
     * so a recreated activity still knows which item to look up, and cleared once the result is
     * shown or the lookup is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose remote lookup gave no result; isNewHtml compares against
     * it so that stream is answered with empty info instead of a new request. Volatile, so a write
     * made from the lookup callback is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the track resource arrays need expanding; it routes
     * onCreate to loadPlaylist instead of building the list directly, and makes onStop save and
     * onRestart reload or re-expand.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service exist;
     * onServiceConnected and refreshList check it and clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance, cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while needRefreshAction keeps the refresh item in the menu; showRefreshAction
     * swaps its action view for a progress spinner and hideRefreshAction restores it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * replay it; it is also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set whenever the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be shown; the dialog's OK and cancel clear it,
     * and onCreate uses the restored value to load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, after which a change made through either reference is seen
     * by both.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * The seek bar and the text and button views below are looked up lazily and cached; onStop
     * nulls seekBar and trackTitleView, and playTrack nulls trackTitleView so the next
     * updateSeekBar sets the title again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills in AppTitle's default; it supplies the app name for the share text
     * when no track text is available.
     */
    int appNameResId = -1;
    /**
     * -1 means nothing pending. Otherwise 1, 2 or 3 stand for ringtone, notification or alarm, the
     * same numbers used as context-menu group ids and as permission request codes, with
     * pendingTrackIndex holding the list position to apply the action to.
     */
    private int pendingPermissionAction = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so showToast reuses the same instance for every
     * message.
     */
    private Toast toast = null;
    /**
     * Active and inactive tints for the control icons; applyThemeColors overwrites both from the
     * toolbar theme or the swatch color.
     */
    private int controlColor = 0xdfffffff;
    private int inactiveControlColor = 0xdfffffff;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries are added in onCreateItemContextMenu and
     * whether a chosen entry is acted on in onContextItemSelected; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True keeps the share item in the options menu as an always-visible action with the share
     * icon; false removes it.
     */
    private boolean shareInMenu = true;
    /**
     * Phase of the time blink: each tick shows the time when true, hides it when false, then flips
     * the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it from lookup
     * callbacks run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection for AudioService, bound in onStart and in playTrack; its connect callback is
     * where this activity's playlist and the service's playlist are reconciled.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service; the service is read back from it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Now that a service exists, the seek bar can be enabled and given its range, position
            // and the title.
            updateSeekBar();
            if (isServiceOnPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startTimeBlink();
            // Reconcile playlists: if the service already holds a non-empty playlist that isSameAs
            // this one, the service's instance is adopted so its current track and order show in
            // the list; a different non-empty playlist on the service is left playing; a missing
            // or empty one is replaced by this playlist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Each time this playlist is attached to the service, its failed-track
                        // count is reset and auto-resume is turned off, the same pair of steps
                        // playTrack and several context actions perform.
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.failedTrackCount = 0;
                    audioService.setAutoResume(false);
                }
                // A pending auto-play starts from the first track now that both playlist and
                // service exist.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
            // Either connection can finish second, so both callbacks try startCacheSync, which
            // starts only once both are bound and a playlist exists.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes, so startCacheSync no longer treats the audio service as
            // connected.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache index is loaded from its file before the sync runs, so CacheSyncTask sees
            // the stored entries.
            audioCacheService.loadCache("Audio277553_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // cacheStore is cleared here together with the bound flag, so nothing reaches a store
            // after the service is lost.
            cacheStore = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the time according to blinkVisible and then flips it; with the
        // flag false the tick hides the time and the next tick shows it again. stopTimeBlink
        // leaves the time visible when the blinking ends.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs on the seek bar's message queue about once a second: it copies the service position
     * into the seek bar and time text, then posts itself again only while the service is playing,
     * so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 is the service's value for no position; the time text then falls back to
                // 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, the present artist, album and year are
     * added in parentheses, e.g. title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)"; a web URL item then gets a space and its uri. Without a title the uri alone is used,
     * and a null item gives an empty name; the result is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String s;
        if (audioitem != null)
        {
            s = audioitem.title;
            if (s != null && s.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the present parts go into the parentheses, joined by ", "; when none is
                // present, no parentheses are added at all.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String s1 = s + " (";
                    if (hasArtist)
                    {
                        s1 = s1 + artist;
                        if (hasAlbum)
                            s1 = s1 + ", " + album;
                        if (hasYear)
                            s1 = s1 + ", " + year;
                    } else
                    if (hasAlbum)
                    {
                        s1 = s1 + album;
                        if (hasYear)
                            s1 = s1 + ", " + year;
                    } else
                    if (hasYear)
                    {
                        s1 = s1 + year;
                    }
                    s = s1 + ")";
                }
                if (audioitem.isWebUrl())
                {
                    if (s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.uri;
                }
            } else
            {
                // Untitled items fall back to their uri, or to an empty string when there is none.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    s = audioitem.uri;
                else
                    s = "";
            }
        } else
        {
            s = "";
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * First step of setting a track as a sound: records the action and position, then asks for
     * external storage write permission if it is missing, either after an explanation dialog or
     * directly, using the action number as request code so onRequestPermissionsResult can apply
     * it. If the permission is already held, the action runs at once.
     */
    private void requestStoragePermission(int action, int position)
    {
        pendingPermissionAction = action;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The system says an explanation is due, so the request goes through
            // showConfirmDialog; OK requests the permission, while cancel, back or any other
            // button clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionAction = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is the pending action number, 1 to 3, which
                            // onRequestPermissionsResult maps back to a sound type.
                            ActivityCompat.requestPermissions(Audio277553.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionAction);
                            break;

                        default:
                            pendingPermissionAction = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionAction = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else
        {
            // Permission already held: the action numbers map to the ringtone, notification and
            // alarm types, and the pending state is cleared because no permission callback will
            // follow.
            switch (action)
            {
            case 1:
                setItemAs(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setItemAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setItemAs(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingPermissionAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist from its JSON file, passing maxAge in
     * milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts
     * registered for in onStart.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.Quasator.LaguJawa.Audio277553.PlaylistManager.action.LOAD", null, this, Audio277553_PlaylistManager.class);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277553_playlist.json");
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a stream. With a non-empty lookup result the title becomes
     * the item title, a blank line and the current song title, and the shoutcast section lists
     * online status, current and unique listeners, peak, maximum and bitrate on separate lines;
     * otherwise only the item title shows. Artist, album and year are emptied so onPrepareDialog
     * hides those sections.
     */
    private void setStreamTrackInfo(AudioItem audioitem, LookupResult metadata)
    {
        // LookupResult.empty() is compared by reference, the same test the remote lookup callback
        // uses when recording a failed stream.
        if (metadata != null && metadata != LookupResult.empty())
        {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = audioitem.title + newline + newline + metadata.getSongTitle();
            else
                trackInfoTitle = audioitem.title;
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else
        {
            trackInfoTitle = audioitem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Called with a remote lookup result or with empty info; it drops the task state, then on the
     * UI thread closes progress dialog 3, fills the fields and shows dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioitem, final LookupResult metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    setStreamTrackInfo(audioitem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioitem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle icon tint: inactive for SEQUENTIAL and unknown modes, active for SHUFFLE;
     * SHUFFLE keeps whatever drawable the button already has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            switch (shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imagebutton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, persists the mode under PLAYLIST_MODE for getShuffleMode, and shows the toast when a
     * message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            // The service's list is shuffled only when its order differs from the freshly shuffled
            // local one, so a playlist instance shared with the service, as after
            // onServiceConnected adopts it, is not shuffled a second time.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Chooses icon and tint for the repeat mode: the plain repeat icon tinted inactive for OFF and
     * unknown modes, the repeat-one icon tinted active for ONE_TRACK, and the plain repeat icon
     * tinted active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null)
        {
            switch (repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                imageview.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, updates the icon, and persists
     * it under REPEAT_MODE so getRepeatMode and onPrepareOptionsMenu read it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and the service is on this activity's playlist; play shows
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isServiceOnPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks for a file at the cache service's path for the uri; false whenever the cache service
     * is not set or the uri is null or empty. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri other than the last stream whose lookup failed; a null uri gives
     * false.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called when canWriteSettings is false: records the pending action and, after the user
     * agrees, opens the write-settings screen for this package with request code 50, which
     * onActivityResult handles by continuing to the storage permission step.
     */
    private void requestSettingsPermission(int action, int position)
    {
        pendingPermissionAction = action;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionAction = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.Quasator.LaguJawa"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingPermissionAction = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionAction = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing changes unless both a service and a new playlist exist; with no playlist on the
        // service, newPlaylist is handed over as it is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logDebugInfo();
                // When the service does not already hold a list identical to the activity's, the
                // selection is carried over: a service on a different list keeps it and the method
                // returns early, otherwise newPlaylist gets the index of the service's playing
                // item.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is trusted only if its item is the one actually
                    // playing; otherwise the playing item is looked up in newPlaylist by identity,
                    // then by uri. E.g. with the playing item now at index 4 of the new list, the
                    // lookup yields 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            index = newPlaylist.indexOfItem(audioitem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own selection unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's player state is copied so the list shows the current play or pause
                // state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.failedTrackCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit color: the active tint then becomes the contrast color of the toolbar
     * theme's primary color when the theme attribute is set. The inactive tint is the dimmed pair
     * of primary and active colors; play, pause, prev, next and both time texts get the active
     * tint, while shuffle and repeat start inactive until updateModeIndicators sets them.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (theme != 0)
                controlColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, theme));
        } else
        {
            controlColor = color;
        }
        // Without a toolbar theme the inactive tint stays equal to the active one.
        inactiveControlColor = controlColor;
        int theme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (theme != 0)
            inactiveControlColor = ThemeUtils.getDimmedColor(ThemeUtils.getPrimaryColor(this, theme), controlColor);
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(controlColor);
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(controlColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and for ringtones a phone-capable device; each failure shows a long toast naming the reason.
     * If all pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type, and SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setItemAs(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(position))
                    audioitem = playlist.getItem(position);
                else
                    audioitem = null;
                if (audioitem != null)
                {
                    if (audioitem.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Selects the position in the local playlist, then starts playback only when the adapter has
     * an item there and the service is connected: the service gets this playlist with a cleared
     * failure count and auto-resume off, and then a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at position and the service is connected.
        if ((playlistadapter != null ? playlistadapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.failedTrackCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar, on connection or just
            // below, set the title from the service again.
            trackTitleView = null;
            // The service is bound when not yet bound so the connection callback can update the
            // UI; otherwise the seek bar is updated right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getAnalyticsEventName()
    {
        return "audio_event";
    }

    /**
     * Only the three RingtoneManager types used by setItemAs are valid; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        String label;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText is recorded before the view lookup, so the text reaches onSaveInstanceState even
     * while the view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Registers with the playlist manager a playlist carrying path, type, current modes and owner
     * but no tracks, and sends the resource ids of the file, title, description and type arrays
     * with a request to save after expanding. The refresh spinner shows until
     * PlaylistManagerReceiver handles EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Quasator.LaguJawa.Audio277553.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio277553_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio277553/playlist_762363_633959_277553";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio277553_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio277553_track_files);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio277553_track_titles);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio277553_track_descriptions);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio277553_track_types);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277553_playlist.json");
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, restores the scroll
     * position stored by saveListState under listIndex, handles a pending auto-play, and tries to
     * start the cache sync.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277553));
            } else
            {
                PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                int i = sharedpreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(i);
            }
            if (autoPlayPending && playlist != null && audioService != null)
            {
                // Auto-play starts track 0 when the service is stopped, or paused on another
                // playlist; a service that is playing, or paused on this playlist, is left alone.
                // The pending flag is cleared either way.
                boolean onPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !onPlaylist)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
        startCacheSync();
    }

    /**
     * The stored REPEAT_MODE name, defaulting to OFF, decides; the playlist, service and OFF
     * fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null)
        {
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Same as getRepeatMode, for the PLAYLIST_MODE name with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shufflemode == null)
        {
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state name and current index, in this activity's private preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central guard for UI updates: true only when a service exists, the activity has a playlist,
     * and the service's playlist isSameAs it.
     */
    private boolean isServiceOnPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API level M no grant is needed; from M on the user must allow this app to modify
     * system settings.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void stopTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE hides and refuses
     * the ringtone option.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for a progress layout; if the options menu is not built yet,
     * progressPending makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_view_progress);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending spinner request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressPending = false;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up afresh each time, since onStop drops it. With the service on this
     * playlist the bar is enabled and gets a new change listener; for a prepared track it takes
     * the duration as maximum, the current position and both time texts, sets the title if the
     * view was dropped, and starts progressUpdater while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServiceOnPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 from getDuration means unknown; the total time then reads 0:00.
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the thumb in either case.
                        if (fromUser && audioService != null)
                        {
                            if (isServiceOnPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                // The play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to save to
     * the JSON file; onStop and the LOADED handling call this.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Quasator.LaguJawa.Audio277553.PlaylistManager.action.SAVE", null, this, Audio277553_PlaylistManager.class);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME", "Audio277553_playlist.json");
        Audio277553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink()
    {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClicked(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the list position, which
     * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
     * ringtone entry also needs a phone-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneCapable())
                contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio277553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of the screens that may act as parent, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestSettingsPermission. If
     * the user granted it and an action and position are still pending, the flow continues with
     * the storage permission; otherwise the pending state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionAction != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingPermissionAction, pendingTrackIndex);
            } else
            {
                pendingPermissionAction = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar taps by view id. Play hands this playlist to the service and asks it
     * to play the current index, or 0 without a playlist; prev and next go through the service
     * when it is on this playlist, and otherwise only move the local selection and redraw the
     * list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.failedTrackCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else
            if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else
            if (id == R.id.prev)
            {
                if (isServiceOnPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.next)
            {
                if (isServiceOnPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode)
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

                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the list position and the group id the action; a position of -1 goes straight
     * to the base class. Groups 1 to 3 first need the write-settings grant, asked for through
     * requestSettingsPermission, and then the storage permission. Known groups return true, while
     * unknown groups fall to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int position = menuitem.getItemId();
        boolean handled;
        if (position != -1)
        {
            switch (menuitem.getGroupId())
            {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, position);
                        // With the settings grant already in place, the break skips the settings
                        // request.
                        break;
                    }
                    requestSettingsPermission(1, position);
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, position);
                        break;
                    }
                    requestSettingsPermission(2, position);
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, position);
                        break;
                    }
                    requestSettingsPermission(3, position);
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(position);
                        if (audioitem != null)
                        {
                            // The item's own text is shared, or a listening_to line with the app
                            // title when that text is empty.
                            String nowPlayingText = buildNowPlayingText(audioitem);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId)) : nowPlayingText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null)
                    {
                        audioitem.trackType.isLiveStream();
                        trackInfoItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Groups 11 and 12 download only downloadable, non-live items: 11 passes true as
                // the last download argument, or sends the AUTOPLAY extra as true when the cache
                // service is not set, and 12 does the same with false.
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioitem.uri, false, true);
                        } else
                        {
                            Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", audioitem.uri);
                            intent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioitem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                // Cancelling needs a set cache service; there is no intent path for it.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null)
                        audioCacheService.cancelDownload(audioitem.uri);
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop, groups 16 and 17, act only when the chosen row is the current
                // track of the playlist the service is on.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                {
                    audioService.failedTrackCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                {
                    audioService.failedTrackCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Group 18 restarts a track from zero: the service's current track is sought to 0
                // and its cached progress reset, while for any other row only the cached progress
                // is reset, which needs the cache service. The list is redrawn when anything
                // changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                    {
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        changed = true;
                    } else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if (audioitem != null)
                    {
                        // Group 19 deletes the cached item directly, or through a DELETE intent
                        // when the cache service is not set.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioitem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", audioitem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    /**
     * Inflates the control bar from its stub, wires the buttons to onClick, sets up the list,
     * restores saved dialog and status state, then builds the playlist. A non-expandable playlist
     * is built synchronously from the resource arrays, an expandable one is loaded by the manager,
     * and while the manager is already loading nothing new is started and the spinner shows if it
     * is expanding.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio277553_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            viewstub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The list gets a fixed size and a vertical linear layout here; refreshList attaches the
        // adapter later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppTitle.getDefaultResId(this);
        boolean restoringTrackInfo;
        if (bundle != null)
        {
            // Restores the track-info dialog state; restoringTrackInfo is true when a lookup was
            // in progress or the dialog was open.
            boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null || wasShowing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        autoPlayPending = false;
        if (!Audio277553_PlaylistManager.isLoading(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio277553_track_types, R.array.Audio277553_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // A one-day limit is passed normally; when the track-info dialog is open or being
                // restored, 0 is passed instead, e.g. rotating with the dialog open gives maxAge
                // 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio277553/playlist_762363_633959_277553";
                builder.addTracks(this, R.array.Audio277553_track_files, R.array.Audio277553_track_titles, R.array.Audio277553_track_descriptions, R.array.Audio277553_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else
        {
            // On a fresh start while the manager is busy, the expandable flag is recomputed from
            // the resource arrays; after recreation the restored value stands.
            if (bundle == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio277553_track_types, R.array.Audio277553_track_files);
            if (Audio277553_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // AdManager places its banner in contentAdLayout.
        AdManager.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Initial tints come from the toolbar theme; onToolbarSwatchReady may repaint them.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info alert and 3 the indeterminate progress shown during a
     * lookup. showDialog creates each once and calls onPrepareDialog on every show; removeDialog
     * discards one so the next show creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo, so the saved state no longer asks for the
            // dialog.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog stops a running lookup and forgets the item,
                    // so it is not saved for a later lookup.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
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
     * Inflates the options menu, pins share as an always-shown action or removes it, keeps the
     * refresh item only when needRefreshAction is set, and replays a pending spinner request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // withBaseItems is false: the base class's menu items are not added.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Cancels a running lookup, stops the blink timer and drops the service reference; unbinding
     * already happened in onStop, which runs first.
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
        trackInfoItem = null;
        timeBlinker.stop();
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text when a track is prepared, adding a web uri, and
     * otherwise builds text from the playlist's current item; with no text it falls back to the
     * listening_to line with the app title. The repeat entries need a playlist, and the shuffle
     * entries leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                // The no_track placeholder is left out of the shared text.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, nowPlaying);
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isWebUrl())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText = nowPlayingText + " ";
                    nowPlayingText = nowPlayingText + audioitem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = nowPlayingText.length() == 0
                    ? getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId)) : nowPlayingText;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For dialog 2 it fills each section, hides those whose text is empty and restores the scroll
     * offset. For dialog 3 it starts a lookup for trackInfoItem: live streams use RemoteInfoTask
     * unless the uri already failed, assets use AssetInfoTask on a file descriptor, anything else
     * uses LocalInfoTask on the uri, and without an item the progress dialog is just removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if (id == 3)
        {
            // A local copy, because the callbacks and posted runnables below still need the item
            // after trackInfoItem is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // A stream whose earlier lookup failed gets the basic info straight away
                    // instead of another request.
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(new TrackInfoTaskCallback() {
                            @Override
                            public void onTaskCompleted(String trackUri, LookupResult metadata)
                            {
                                // a stream whose status page gave no result is not looked up again
                                if (metadata == null || metadata == LookupResult.empty())
                                    lastBadHtml = trackUri;
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    } else
                    {
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else
                {
                    trackInfoItem = item;
                    TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                        @Override
                        public void onTaskCompleted(String trackUri, LookupResult lookup)
                        {
                            // Values are copied into finals before posting, and an empty song
                            // title falls back to the item's own title.
                            final String title = lookup.getSongTitle();
                            final String album = lookup.album;
                            final String artist = lookup.artist;
                            final String year = lookup.year;
                            final String description = item.description;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            // The asset path is the playlist folder plus the uri, e.g. folder
                            // "music" and uri "a.mp3" give "music/a.mp3"; without a playlist the
                            // built-in folder is used, and an empty folder leaves the uri alone.
                            String folder = playlist != null ? playlist.folder : "Audio277553/playlist_762363_633959_277553";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException ioexception)
                        {
                            // If the asset cannot be opened, the basic info is shown instead, so
                            // the progress dialog does not stay up.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        setStreamTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(item.uri);
                    }
                }
            } else
            if (handler != null)
            {
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem checkedItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int itemId;
                switch (repeatmode)
                {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = submenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the pending actions; when granted, the remembered position is set as
     * ringtone, notification or alarm. The pending state is cleared for every code, including ones
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the manager's stored status decides: an EXPANDED list is expanded
     * again and a SAVED one reloaded with a one-day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio277553_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves lookup and dialog state so a recreated activity can show the same dialog; the scroll
     * offset is stored only while the dialog is showing, and onCreate defaults it to 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Unless already bound or binding, binds the audio service with a START intent and player type
     * 0, plus the cache service; then registers the audio-state, ringtone and playlist-manager
     * receivers if absent and refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.Quasator.LaguJawa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Quasator.LaguJawa.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (managerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new PlaylistManagerReceiver();
            if (managerReceiver != null)
                registerReceiver(managerReceiver, playlistManagerFilter);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops cached views so onStart looks them up again; the spinner is hidden last.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The save is not started when isSaving reports one already in progress.
        if (playlistIsExpandable && !Audio277553_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            // serviceBinding counts too, so a bind still waiting for its connection is undone as
            // well.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (managerReceiver != null)
        {
            unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Paints the control bar with a real swatch background and retints the controls with the
     * foreground color, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            controlsBackgroundColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; it reads
     * only the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.Quasator.LaguJawa.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // updateService starts true; for LOADED and EXPANDED it is cleared when there is no
            // service or the service holds a playlist not the same as the current one, so a
            // service on another list is not switched over.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                // The persisted modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio277553_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // After the list is refreshed, the loaded playlist is saved back through
                    // savePlaylist.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.failedTrackCount = 0;
                    }
                    updateSeekBar();
                    // A paused track resumes the time blink once the new list is installed.
                    if (audioService != null && isServiceOnPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        startTimeBlink();
                }
            } else
            if ("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the tracks are expanded from the resource
                // arrays.
                expandPlaylist();
            } else
            if ("com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio277553_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.failedTrackCount = 0;
                    }
                }
                // Expansion is finished, so the refresh spinner stops.
                hideRefreshAction();
            } else
            if (!"com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Quasator.LaguJawa.Audio277553.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // For ERROR the STATUS extra is parsed as a PlaylistStatus; only ERROR_EXPANDING
                // has an effect, hiding the spinner.
                String status = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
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
     * Handles playback broadcasts only while the service is on this playlist; all others are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isServiceOnPlaylist())
            {
                if ("com.Quasator.LaguJawa.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.Quasator.LaguJawa.extra.STATE");
                    intent.getIntExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(state))
                    {
                    // Preparing already shows the pause button, a zeroed bar and time, and the
                    // title from the service.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                    }
                    // Every state change redraws the list so rows reflect the current track's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                if ("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.Quasator.LaguJawa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else
                if ("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.Quasator.LaguJawa.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text is blanked when the service is
                    // stopped and the title is not no_track, matching the Stopped handling.
                    if (text != null && text.length() != 0)
                    {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    } else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else
                if (!"com.Quasator.LaguJawa.broadcast.TRACK_CHANGED".equals(action)
                        && "com.Quasator.LaguJawa.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title.
                    String error = intent.getStringExtra("com.Quasator.LaguJawa.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    private void startCacheSync()
    {
        // the cache is checked against the playlist once both services are connected and the
        // playlist is there (an expanded one arrives later, through refreshList)
        if (serviceBound && cacheServiceBound && playlist != null && cacheSyncTask == null)
        {
            // The one background sync per start; its onPostExecute redraws the list when anything
            // changed.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            // Needs both the playlist and the cache service; otherwise it reports no change.
            if (playlist != null && audioCacheService != null)
            {
                // Both settings are read once, before the loop.
                boolean offlineEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // When the service is not on this playlist, the current item is
                    // AudioItem.empty(), so isCurrent holds only for rows matching that empty
                    // item.
                    boolean onPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = onPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.isSameAs(currentItem);
                            if (audioCacheService.contains(uri))
                            {
                                CacheItem cacheitem = audioCacheService.getItem(uri);
                                // A downloaded flag stays only while offline caching is enabled
                                // and the file exists; a deleted file or disabled caching clears
                                // it.
                                if (cacheitem.downloaded && !(offlineEnabled && isCachedFileAvailable(uri)))
                                {
                                    audioCacheService.setDownloadComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // With auto-download on, a queued entry starts downloading if it
                                // is downloadable and not live.
                                if (autoDownload && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem.isDownloadable() && !audioitem.trackType.isLiveStream())
                                        audioCacheService.download(audioitem.uri, false, false);
                                } else
                                if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!onPlaylist || !isCurrent))
                                {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track is reset to STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // from the service state; a stopped service changes nothing here.
                            if (onPlaylist && isCurrent)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a service only the downloaded flags are checked.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).downloaded && !(offlineEnabled && isCachedFileAvailable(uri)))
                            {
                                audioCacheService.setDownloadComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            // Boxed so onPostExecute can read the result.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // onPostExecute runs on the UI thread, so the adapter is told to redraw there; a
            // cancelled task or an unchanged cache skips it.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

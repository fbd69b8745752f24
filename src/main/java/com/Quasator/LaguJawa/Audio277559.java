/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps their download
 * records in step through a bound AudioCacheService. The playlist is built one of two ways. If it
 * is not expandable, onCreate builds it directly from resource arrays. Otherwise
 * Audio277559_PlaylistManager loads, expands and saves it as a JSON file, and the results come
 * back as broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop saves, cancels, unbinds and unregisters in the reverse direction. Buttons
 * and menu entries send intents carrying the service's actions, and the service's state broadcasts
 * update the seek bar, the play/pause buttons and the title text. Shuffle and repeat modes are
 * stored in shared preferences and copied into both the activity's and the service's playlist
 * objects.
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

import com.Quasator.LaguJawa.AudioService.PlayerState;
import com.Quasator.LaguJawa.Playlist.AdvanceReason;
import com.Quasator.LaguJawa.Playlist.RepeatMode;
import com.Quasator.LaguJawa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button, since onClick dispatches on the view id.
 * It also serves as the row-click and row-context-menu listener for PlaylistAdapter, because
 * refreshTrackList passes this activity to the adapter three times.
 */
public class Audio277559 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean startupFlag = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();

    /**
     * The managed-dialog ids passed to showDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog (3) starts the metadata lookup when it is prepared, and the lookup's result
     * opens the info dialog (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated once in onCreateDialog for the info dialog. onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset, so both depend on it being non-null.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is saved while the dialog shows and
     * applied again in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, listener statistics and description shown in the info dialog.
     * They are saved to and restored from the instance state so a recreated activity can fill the
     * dialog again without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set just before
     * showDialog(DIALOG_GETTING_METADATA), read in onPrepareDialog to start the lookup, and
     * cleared by showTrackInfo, a failed asset open, a cancel or onDestroy.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose lookup gave no result, which isNewHtml uses to skip a repeat
     * lookup. Being volatile, a write from one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. While true,
     * onSaveInstanceState records the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Chooses the playlist source: when true the manager service loads, expands and saves the
     * playlist; when false onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshTrackList starts track 0 and then clears
     * it; onCreate sets it to false.
     */
    private boolean pendingRestore;
    private boolean retainingInstance;
    private int toolbarColor;
    /**
     * -1 means not chosen yet; onCreate fills in AppTitle's default. The share code uses it for
     * the fallback "listening to" text.
     */
    int appNameResId = -1;
    /**
     * Records that the refresh spinner was requested before refreshMenuItem existed.
     * onCreateOptionsMenu checks it and starts the spinner once the item is found.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's equal playlist
     * object, and PlaylistManagerReceiver replaces it with the manager's loaded one.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheStore cacheStore;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task is kept. startCacheSync creates one only while this is null, and only
     * onStop clears it, so a sync runs once per start.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private boolean cacheServiceBound;
    /**
     * Views looked up lazily on first use. onStop clears trackTitleView and seekBar so they are
     * found again after restart; playTrack also clears trackTitleView so that updateSeekBar
     * refreshes the title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitleText. It is saved in the instance state and shown again in
     * onCreate, and it is compared with the no_track string when the service stops.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Ringtone type 1, 2 or 3 (ringtone, notification, alarm) and the row index waiting on a
     * permission step; -1 in both means nothing is pending. The type is also used as the
     * permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text on the same toast
     * instead of adding another.
     */
    private Toast toast = null;
    /**
     * Tint colours for the controls, replaced by applyColorTheme. Active is for play, pause,
     * previous, next and the times; inactive is the dimmed colour for shuffle and repeat when they
     * are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * onStart binds only when both are false. onStop unbinds when either is true, so a bind that
     * is still waiting for its connection is also undone. Only onServiceConnected sets
     * serviceBound to true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Flags that decide which entries the row context menu adds and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Toggled on each blink tick; the next tick shows the elapsed time when it is true and hides
     * it when it is false.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. showTrackInfo and the lookup error paths
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // Connection to the audio playback service.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when bindService in onStart or playTrack connects. It takes the service object out
        // of the binder, then brings the seek bar, the playlist ownership, the mode icons and the
        // cache sync up to date.
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service)
        {
            // The binder carries a reference to its service, and get() yields the AudioService
            // instance that every later call uses.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Now that the service is known, this enables the seek bar and fills in the times, but
            // only if the service is on this playlist.
            updateSeekBar();

            // A service that is already paused on this playlist when the activity binds makes the
            // elapsed-time text blink, the same as when a Paused broadcast arrives.
            if (isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Set the playlist in the service if it doesn't already have one, or adopt the service's if it is the same.
            if (playlist != null && audioService != null)
            {
                final Playlist serviceList = audioService.getPlaylist();

                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    // A service with no tracks takes the activity's list. The failure count is
                    // reset and auto-resume is turned off so the handover starts clean.
                    audioService.setPlaylist(playlist);
                    audioService.failedTrackCount = 0;
                    audioService.setAutoResume(false);
                }

                else if (playlist.isSameAs(serviceList))
                {
                    // Adopting the service's object means later changes made by the service, such
                    // as the current index or the player state, show in this activity. The adapter
                    // is re-pointed so the rows draw from that same object.
                    playlist = serviceList;
                    audioService.failedTrackCount = 0;
                    audioService.setAutoResume(false);

                    final PlaylistAdapter adapter =
                            (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                if (pendingRestore)
                {
                    // Starts the first row, using the service that has just connected.
                    playTrack(0);
                    pendingRestore = false;
                }
            }

            // The icons come from the stored modes, not from either playlist. startCacheSync runs
            // here because it needs serviceBound to be true.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Builds the share text for one item. With a title, it appends album, artist and year in
     * parentheses, using only the non-empty ones. For example, title "Song" with an empty album,
     * artist "A" and year "1999" gives "Song (A, 1999)". A web URL item also gets its uri
     * appended. Without a title it uses the uri. A null item gives an empty argument.
     */
    private String describeTrack(final AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            final String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                result = title;
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                // Each part counts only when it is non-null and non-empty, so a blank tag adds no
                // stray comma.
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);

                if (gotAlbum || gotArtist || gotYear)
                {
                    result += " (";
                    if (gotAlbum)
                    {
                        result += album;

                        if (gotArtist)
                        {
                            result += ", " + artist;
                        }

                        if (gotYear)
                        {
                            result += ", " + year;
                        }
                    }

                    else if (gotArtist)
                    {
                        result += artist;

                        if (gotYear)
                        {
                            result += ", " + year;
                        }
                    }

                    else if (gotYear)
                    {
                        result += year;
                    }

                    result += ")";
                }

                // The uri is appended only in the titled branch, because an untitled item already
                // uses its uri as the whole text.
                if (item.isWebUrl())
                {
                    if (result.length() > 0)
                    {
                        result += " ";
                    }
                    result += item.uri;
                }
            }

            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    result = item.uri;
                }
            }
        }

        // The assembled text is passed as the argument of the listening_to format string.
        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of setting a sound, after canWriteSettings has passed. It remembers the request,
     * then either asks for storage access (with a rationale dialog first when Android says one
     * should be shown) or, if access is already granted, calls setTrackAsSound at once and clears
     * the pending values.
     */
    private void saveWithStoragePermission(final int ringtoneType, final int itemIndex)
    {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the system request is made only after the user accepts the
            // choice dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                               final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the pending ringtone type, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Audio277559.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }

                            // Cancel falls through to default, so declining or any other button
                            // clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                        {
                            // Dismissing the dialog with back or an outside touch also clears the
                            // pending request.
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }

            else
            {
                // Without a rationale the system prompt appears directly, again with the ringtone
                // type as its request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }

        else
        {
            // Maps the menu's type numbers to RingtoneManager constants: 1 is a ringtone, 2 a
            // notification and 3 an alarm. Any other value sets nothing, but the pending values
            // are still cleared.
            switch (ringtoneType)
            {
                case 1: // ringtone
                {
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: // notification
                {
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: // alarm
                {
                    setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Audio277559_playlist.json, passing an age limit in
     * milliseconds. Its answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge)
    {
        final Intent send = new Intent("com.Quasator.LaguJawa.Audio277559.PlaylistManager.action.LOAD");
        send.setClass(this, Audio277559_PlaylistManager.class);
        send.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
                "Audio277559_playlist.json");
        send.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(send);
    }

    /**
     * Callback target for every metadata lookup. It clears the task fields at once, then posts the
     * dialog work through the handler: closing the progress dialog, filling the info fields and
     * opening the info dialog. A null lookup shows only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final LookupResult lookup)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_METADATA);

                        final String newLine = System.getProperty("line.separator");
                        // Compares by reference with what LookupResult.empty() returns, so only a
                        // real result fills the title and listener lines.
                        if (lookup != null && lookup != LookupResult.empty())
                        {
                            if (lookup.getSongTitle().length() > 0)
                            {
                                // The stream's current song goes below a blank line. For example,
                                // item title "Radio" and song "Tune" give "Radio", an empty line,
                                // then "Tune".
                                trackInfoTitle = item.title + newLine + newLine + lookup.getSongTitle();
                            }

                            else
                            {
                                trackInfoTitle = item.title;
                            }

                            // A non-zero status counts as online; zero counts as offline.
                            final String onlineStatus = lookup.status != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline);

                            // Five lines joined with the system line separator: online state,
                            // current and unique listeners, peak, maximum, and bitrate.
                            trackInfoShoutcast = onlineStatus + newLine +
                                    getString(R.string.metadata_current_listeners,
                                            lookup.currentListeners, lookup.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners, lookup.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners, lookup.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate, lookup.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are a file's tags; a stream has none, so
                        // onPrepareDialog hides those three sections.
                        trackInfoArtist = lookup != null ? lookup.artist : "";
                        trackInfoAlbum = lookup != null ? lookup.album : "";
                        trackInfoYear = lookup != null ? lookup.year : "";
                        trackInfoDescription = item.description;
                        // A new lookup starts the dialog at the top. Only a restored instance
                        // state brings back an earlier offset.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's. The service's list
     * is shuffled only when hasSameOrder says it differs from the activity's list, which has just
     * been shuffled, so a matching list is not shuffled a second time. The mode is stored for
     * getShuffleMode, and the toast shows only for a non-empty text.
     */
    private void setShuffleMode(final ShuffleMode mode, final String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                final boolean sameList = (playlist != null)
                        && serviceList.hasSameOrder(playlist);
                if (!sameList)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // The file and key read back by getShuffleMode; commit writes synchronously before the
        // method returns.
        SharedPreferences sp = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable with the active colour. SEQUENTIAL and any other
     * value reset the drawable and use the inactive colour.
     */
    private void updateShuffleIcon(final ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Each mode picks a drawable and a tint: OFF and any unknown value use the plain repeat icon
     * with the inactive colour, ONE_TRACK uses the repeat-one icon, and ALL_TRACKS uses the plain
     * icon with the active colour.
     */
    private void updateRepeatIcon(final RepeatMode repeatMode)
    {
        final ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service, the activity's playlist, the icon and the stored
     * preference, in that order. The options menu passes a null toast text so nothing pops up,
     * while the indicator button passes a message.
     */
    private void setRepeatMode(final RepeatMode mode, final String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sp = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showChoiceDialog(final String message,
                                  final DialogInterface.OnClickListener clickListener,
                                  final DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create();

        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * activity's playlist, so a service playing another list still shows the play button.
     */
    private void updatePlayPauseVisibility(final boolean isPlaying)
    {
        final boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }

            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last failed stream; a null uri gives false.
     */
    private boolean isNewHtml(final String trackUri)
    {
        return (trackUri != null) && !trackUri.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when system settings are not writable. It remembers the
     * request, and if the user agrees, opens the system screen for this app with request code 50;
     * onActivityResult then continues to the storage step.
     */
    private void saveWithWriteSettingsPermission(final int ringtoneType, final int itemIndex)
    {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = itemIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                                               final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.Quasator.LaguJawa"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null text is ignored. The shared Toast is created on first use with an empty text
     * and then re-texted for each message.
     */
    private void showToast(final String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio277559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Parent activity class names come from a resource array, not from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * -1 means the active colour is derived as the contrast of the toolbar theme's primary colour;
     * any other value is used as it is. The inactive colour is then dimmed against that primary
     * colour, or equals the active one when the theme attribute resolves to 0. Every control is
     * re-tinted.
     */
    private void applyColorTheme(int newColor)
    {
        if (newColor == -1)
        {
            // If the theme attribute is missing (0), activeColor keeps its previous value.
            int toolbarTheme =
                    ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                activeColor = ThemeUtils.getContrastColor(primaryColor);
            }
        }

        else
        {
            activeColor = newColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme =
                ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getDimmedColor(primaryColor, activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView imagePrev = (ImageView)findViewById(R.id.prev);
        if (imagePrev != null)
        {
            imagePrev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView imageNext = (ImageView)findViewById(R.id.next);
        if (imageNext != null)
        {
            imageNext.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView imageShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageShuffle != null)
        {
            imageShuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView imageRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageRepeat != null)
        {
            imageRepeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 means no swatch, so the controls keep their background. The text colour
     * goes to applyColorTheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the return from the write-settings screen. If settings are now writable and a
     * request is still pending, it moves on to the storage step; otherwise the request is dropped.
     * The superclass still sees every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                    {
                        saveWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                }

                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist, a valid row
     * and a non-stream track, plus telephony when setting a ringtone. It then hands the item, the
     * playlist folder and the type to SetRingtoneService. Each failed check shows its own long
     * toast instead.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // A live stream has no fixed file to set as a sound, so it is refused with a
                    // message naming the sound type.
                    if (item.trackType.isLiveStream())
                    {
                        String typeName = getSoundTypeName(ringtoneType);
                        String cannotSetMessage =
                                getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, cannotSetMessage, Toast.LENGTH_LONG).show();
                    }

                    else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        final Intent send = new Intent(this, SetRingtoneService.class);
                        send.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM", item);
                        send.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        send.putExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(send);
                    }

                    else
                    {
                        final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }

                else
                {
                    final String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                final String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }

        else
        {
            String typeName = getSoundTypeName(ringtoneType);
            String cannotSetMessage =
                    getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, cannotSetMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the track list and restores saved
     * fields. It then picks the playlist source based on whether the manager service is already
     * busy and whether the playlist is expandable. Colours are applied last, after the controls
     * exist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio277559_activity_title);

        // The controls are a ViewStub filled with music_controls; NO_ID keeps the inflated root's
        // own id instead of giving it a new one.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedControls = controls.inflate();
            if (inflatedControls == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // trackList is used without a null check here and in several other methods, so the layout
        // must contain R.id.recycler.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppTitle.getDefaultResId(this);
        }

        boolean needNewPlaylist = false;

        // needNewPlaylist is set when the saved state shows a lookup was pending or the info
        // dialog was open; that forces an age limit of 0 for the load below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            needNewPlaylist = (pendingInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // A spinner that was pending before the recreation is started again once
            // onCreateOptionsMenu finds the refresh item.
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRestore = false;

        // When the manager is not already loading or expanding, this instance decides the playlist
        // source itself. Otherwise it waits for the broadcast the running job will send.
        if (!Audio277559_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio277559_track_types,
                            R.array.Audio277559_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The default limit is one day, DAY_IN_MILLIS, which is 86400000 ms. It drops to 0
                // when the info dialog was open or pending.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || needNewPlaylist)
                {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }

            else
            {
                // For a playlist that is not expandable, the expander is filled straight from the
                // four track arrays under the fixed asset path. The stored modes and the owner
                // class name are added and the list is shown at once, without the manager.
                final Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio277559/playlist_762363_633959_277559";
                final Playlist.PlaylistExpander resourceExpander =
                        expander.addTracks(this,
                                R.array.Audio277559_track_files,
                                R.array.Audio277559_track_titles,
                                R.array.Audio277559_track_descriptions,
                                R.array.Audio277559_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshTrackList();
            }
        }

        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio277559_track_types,
                                R.array.Audio277559_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio277559_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupBanner(this, adLayout);

        final Display display =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 derives the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyColorTheme(-1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds both services and registers the three receivers each time the activity becomes
     * visible, then refreshes the seek bar. The null checks keep a second onStart without an
     * onStop from registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            // The binding intent carries the START action and player type 0; BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent serviceIntent = new Intent("com.Quasator.LaguJawa.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter statusIntentFilter =
                    new IntentFilter("com.Quasator.LaguJawa.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.Quasator.LaguJawa.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter makeRingtoneIntentFilter =
                    new IntentFilter("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET");
            makeRingtoneIntentFilter.addAction("com.Quasator.LaguJawa.SetRingtoneService.ERROR");
            makeRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, makeRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter playlistIntentFilter =
                    new IntentFilter("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list's scroll position, the player state and the current track whenever the
        // activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens on return:
     * EXPANDED runs a new expansion, SAVED reloads the file with a one-day limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status = Audio277559_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Undoes onStart. It saves the playlist file unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters and stops the spinner. The cancelled
     * sync task stops at its next isCancelled check.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            boolean savingOrExpanding = Audio277559_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding)
            {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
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

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes the next use look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds a playlist that
     * isSameAs reports equal to this one.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (M) there is no write-settings grant, so this is always true there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE, as on a
     * device without a phone radio, gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The request code is the ringtone type from saveWithStoragePermission. A grant applies that
     * sound to pendingTrackIndex; a denial does nothing. The pending values are cleared in every
     * case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: // notification
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: // alarm
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Gives the display name for a RingtoneManager type. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(final int ringtoneType)
    {
        String typeName;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeName;
    }

    /**
     * Saves the lookup and dialog fields plus the refresh and playlist flags. The scroll offset is
     * read from the dialog's scroll view only while the dialog is open. The keys must match the
     * ones read in onCreate, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(final Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);

        state.putString("TrackInfoAlbum", trackInfoAlbum);

        state.putString("TrackInfoArtist", trackInfoArtist);

        state.putString("TrackInfoYear", trackInfoYear);

        state.putString("TrackInfoShoutcast", trackInfoShoutcast);

        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);

        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * If the refresh item exists, its action view becomes a progress view. If it does not, the
     * flag asks onCreateOptionsMenu to start the spinner later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_view_progress);
            startRefreshWhenReady = false;
        }

        else
        {
            startRefreshWhenReady = true;
        }
    }

    /**
     * Clears the action view and any deferred start, so a menu built later does not bring the
     * spinner back.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startRefreshWhenReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running lookup and stops the blink timer. audioService is dropped only here;
     * unbinding in onStop leaves the reference set.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        blinkTimer.stop();
        audioService = null;
    }

    private void setTotalTimeText(final String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Finds the seek bar again on every call. It is disabled unless the service is on this
     * playlist. When the track is prepared, the bar's maximum, position and time labels come from
     * the service, and a 1000 ms tick starts if it is playing. For example, a duration of 200000
     * and a position of 50000 place the thumb a quarter of the way along.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
            }

            else
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched only after onStop or playTrack has cleared
                    // trackTitleView, not on every refresh.
                    if (trackTitleView == null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the bar goes to the start and
                    // the label reads 0:00; a duration of -1 is handled the same way.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }

                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // seekUpdater then re-posts itself every second for as long as the service
                        // keeps playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }

                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress,
                                                 boolean fromUser)
                    {
                        // Only drags by the user seek the service, and only when it is playing
                        // this playlist; the time label follows the drag in either case.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * For the info dialog, each of the five sections (title aside) is shown with its text when the
     * value is non-empty; otherwise its heading, divider and text are all GONE. For the progress
     * dialog, preparing it is what starts the metadata lookup for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }

                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (artistValue != null)
                    {
                        artistValue.setText(trackInfoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (artistValue != null)
                    {
                        artistValue.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumValue = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (albumValue != null)
                    {
                        albumValue.setText(trackInfoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (albumValue != null)
                    {
                        albumValue.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearValue = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (yearValue != null)
                    {
                        yearValue.setText(trackInfoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (yearValue != null)
                    {
                        yearValue.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastValue != null)
                    {
                        shoutcastValue.setText(trackInfoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (shoutcastValue != null)
                    {
                        shoutcastValue.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionValue = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionValue != null)
                    {
                        descriptionValue.setText(trackInfoDescription);
                        descriptionValue.setVisibility(View.VISIBLE);
                        // The scroll is restored only inside the description branch, after the
                        // text is set. It is posted so that it runs after the new text has been
                        // laid out.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (descriptionValue != null)
                    {
                        descriptionValue.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_METADATA)
        {
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
                if (!item.trackType.isLiveStream())
                {
                    pendingInfoItem = item;

                    final TrackInfoTaskCallback listener =
                            (trackUri, metadata) -> showTrackInfo(item, metadata);

                    // A non-stream item is read either from the bundled assets through a file
                    // descriptor or by its uri through LocalInfoTask; both report through the same
                    // callback.
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try
                        {
                            String path = item.uri;
                            // The asset path is the playlist folder plus the item's uri. For
                            // example, uri "a.mp3" with the fixed folder gives
                            // "Audio277559/playlist_762363_633959_277559/a.mp3"; a null or empty
                            // folder leaves the uri as it is.
                            String folder = playlist != null ? playlist.folder : "Audio277559/playlist_762363_633959_277559";
                            if ((folder != null) && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        }

                        catch (final IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                showTrackInfo(item, null);
                                            }
                                        });
                            }
                        }
                    }

                    else
                    {
                        final LocalInfoTask localTask = new LocalInfoTask(listener);
                        infoTask = localTask;
                        localTask.execute(item.uri);
                    }
                }

                else
                {
                    // A stream is looked up remotely unless its uri is the last one that failed.
                    if (isNewHtml(item.uri))
                    {
                        pendingInfoItem = item;

                        final TrackInfoTaskCallback listener = (trackUri, metadata) -> {
                            // a stream whose status page gave no result is not looked up again
                            if (metadata == null || metadata == LookupResult.empty())
                            {
                                lastBadHtml = trackUri;
                            }
                            showTrackInfo(item, metadata);
                        };

                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }

                    else
                    {
                        // A stream that failed before opens at once with an empty result, without
                        // a network request.
                        showTrackInfo(item, LookupResult.empty());
                    }
                }
            }

            else
            {
                // With no item to look up, the progress dialog is removed in a later message
                // instead of inside this prepare call.
                if (handler != null)
                {
                    handler.post(() -> removeDialog(DIALOG_GETTING_METADATA));
                }
            }
        }
    }

    /**
     * The info dialog's view is inflated here and kept in trackInfoView for onPrepareDialog; OK or
     * cancel both mark the dialog as closed. The progress dialog is indeterminate, and cancelling
     * it stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                                       final int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_METADATA:
            {
                final ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                dialog = getTrackInfoDialog;

                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);

                getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancel acts only while a task exists. It stops the task, drops the
                        // pending item and removes the managed dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingInfoItem = null;

                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Share is pinned to the toolbar with its icon or removed, depending on showShareAction. The
     * refresh item is kept only when needRefreshAction is true, and a deferred spinner starts once
     * the item exists. The superclass's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater= getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            final MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null)
            {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null)
                {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady)
            {
                startRefreshAnimation();
            }
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio entry matching the stored mode each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            final android.view.SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                final int checkedId = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem modeMenu = shuffleSubMenu.findItem(checkedId);
                if (modeMenu != null)
                {
                    modeMenu.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            final android.view.SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                int checkedId;
                switch (getRepeatMode())
                {
                    case OFF:
                    {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }

                final MenuItem modeMenu = repeatSubMenu.findItem(checkedId);
                if (modeMenu != null)
                {
                    modeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only with a playlist; otherwise they fall through to the superclass.
     * Refresh saves the list state and starts a new expansion. Share builds a "listening to" text.
     * Stop sends the service's stop action. The go-to-current entry always reports that there is
     * no current track.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Shuffle items don't set handled, so the superclass still sees them.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share:
            {
                // The share text comes from the service's now-playing text when a track is
                // prepared, otherwise from the playlist's current item. A web URL is appended
                // after a space, and the no_track placeholder is never shared.
                String listeningTo = "";

                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebUrl())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                }

                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }

                // An empty text falls back to listening_to with the app's name.
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to,
                            AppTitle.getTitle(this, appNameResId));
                }

                final Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(send);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (handled || super.onOptionsItemSelected(item))
        {
            return true;
        }

        return false;
    }

    /**
     * Creates the adapter on first use and re-points it afterwards, then scrolls to the row saved
     * by savePlaybackState. If pendingRestore is set, track 0 starts when the service is stopped,
     * or when it is paused on a different playlist. The cache sync is tried last.
     */
    private void refreshTrackList()
    {
        if (trackList != null)
        {
            if (trackList.getAdapter() == null)
            {
                final PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio277559);
                trackList.setAdapter(adapter);
            }

            else
            {
                final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Reads the activity's own preference file, which is separate from the modes file;
                // the saved row defaults to 0.
                final int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRestore && (playlist != null) && (audioService != null))
            {
                final boolean samePlaylistLoaded =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylistLoaded))
                {
                    playTrack(0);
                }

                pendingRestore = false;
            }
        }

        startCacheSync();
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException for
     * a stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks
     * apply only when no SharedPreferences object was obtained.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences sp = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            mode = RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }

            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }

            else
            {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;

        SharedPreferences sp = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            mode = ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }

            else
            {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). With a
     * playlist it also stores the player state name and the current index. Nothing is written
     * while layoutManager is null.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION)
            {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemIndex);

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

    private final static String getEventName()
    {
        return "audio_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the playlist's current index, or 0 without
     * a playlist. Previous and next go through the service while it plays this list; otherwise
     * they only move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service always receives this activity's playlist first, so play resumes
                    // this list even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.failedTrackCount = 0;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackNumber = 0;
                    if (playlist != null)
                    {
                        trackNumber = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", trackNumber);
                    playIntent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }

                else if (playlist != null)
                {
                    // Without playback of this list, the cursor moves locally and the adapter
                    // redraws to mark the new current row.
                    playlist.moveToPrevious();

                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    final String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }

                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    final String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                final ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }

                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat)
            {
                final RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text survives into the saved
     * state.
     */
    private void setTrackTitleText(final String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Sets the playlist's current index, takes the item from the adapter, and if the service is
     * available, hands it the playlist and sends a play intent with the index. It then binds with
     * that intent when not yet bound, or refreshes the seek bar. With no service reference nothing
     * is sent.
     */
    private void playTrack(final int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem)adapter.getItem(itemIndex) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.failedTrackCount = 0;
            audioService.setAutoResume(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            // Clearing the view makes the next updateSeekBar reload the now-playing title.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }

            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Negative indices, such as a position the adapter could not resolve, are ignored.
     */
    @Override
    public final void onItemClicked(final int itemIndex)
    {
        if (itemIndex >= 0)
        {
            playTrack(itemIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row index;
     * onContextItemSelected decodes both. Group 6 is the track info entry, and groups 1 to 4 are
     * ringtone, notification, alarm and share, each gated by its flag.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
                                  final int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                final String trackTitle = item.title;
                menu.setHeaderTitle(trackTitle);

                final int trackInfoId = 6;
                menu.add(trackInfoId, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when hasTelephony returns true, which is the
            // same condition setTrackAsSound uses.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, trackIndex,  0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, trackIndex,  0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, trackIndex,  0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, trackIndex,  0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 and unknown groups go to the superclass; every known group returns true. Sound
     * entries go to the storage step when settings are writable, otherwise to the write-settings
     * step first. The higher groups drive playback and cache actions for the row.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean selected;

        final int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            final int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1: // ringtone
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithStoragePermission(1, itemIndex);
                        }

                        else
                        {
                            saveWithWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                }

                case 2: // notification
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithStoragePermission(2, itemIndex);
                        }

                        else
                        {
                            saveWithWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                }

                case 3: // alarm
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithStoragePermission(3, itemIndex);
                        }

                        else
                        {
                            saveWithWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                }

                case 4: // share
                {
                    if (shareMenuEnabled)
                    {
                        Intent send = null;

                        if (playlist != null)
                        {
                            // Playlist.getItem returns null for an invalid index, and a null item shows
                            // the selection error.
                            final AudioItem shareItem = playlist.getItem(itemIndex);
                            if (shareItem != null)
                            {
                                String listeningTo =
                                        describeTrack(shareItem);
                                if (listeningTo.length() == 0)
                                {
                                    listeningTo = getString(R.string.listening_to,
                                            AppTitle.getTitle(this, appNameResId));
                                }

                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }

                            else
                            {
                                final String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }

                        else
                        {
                            final String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (send != null)
                        {
                            startActivity(send);
                        }
                    }
                    break;
                }

                // Both branches store the row and open the progress dialog; onPrepareDialog then
                // chooses the stream or file lookup.
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        final AudioItem infoItem = playlist.getItem(itemIndex);
                        if (infoItem != null)
                        {
                            if (!infoItem.trackType.isLiveStream())
                            {
                                pendingInfoItem = infoItem;
                                showDialog(DIALOG_GETTING_METADATA);
                            }

                            else
                            {
                                pendingInfoItem = infoItem;
                                showDialog(DIALOG_GETTING_METADATA);
                            }
                        }
                    }
                    break;
                }

                // Download-and-play goes through the bound cache service when there is one,
                // otherwise through a DOWNLOAD intent with AUTOPLAY true; live streams and items
                // that cannot be downloaded are skipped.
                case 11: // cache and play
                {
                    if (playlist != null)
                    {
                        final AudioItem cacheAndPlayItem = playlist.getItem(itemIndex);
                        if ((cacheAndPlayItem != null) && cacheAndPlayItem.isDownloadable()
                                && !cacheAndPlayItem.trackType.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(cacheAndPlayItem.uri, false, true);
                            }

                            else
                            {
                                final Intent startIntent =
                                        new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI",
                                        cacheAndPlayItem.uri);
                                startIntent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", true);
                                startService(startIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: // cache
                {
                    if (playlist != null)
                    {
                        final AudioItem cacheItem = playlist.getItem(itemIndex);
                        if ((cacheItem != null) && cacheItem.isDownloadable()
                                && !cacheItem.trackType.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(cacheItem.uri, false, false);
                            }

                            else
                            {
                                final Intent startIntent =
                                        new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI",
                                        cacheItem.uri);
                                startIntent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; there is no intent path for it.
                case 13: // cancel download
                {
                    if ((playlist != null) && (cacheService != null))
                    {
                        final AudioItem cancelDownloadItem = playlist.getItem(itemIndex);
                        if (cancelDownloadItem != null)
                        {
                            cacheService.cancelDownload(cancelDownloadItem.uri);
                        }
                    }
                    break;
                }

                case 14: // play
                {
                    playTrack(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15:
                {
                    playTrack(itemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service is on this playlist and the row is its
                // current track, so other rows change nothing.
                case 16: // pause
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        final boolean isPlayingTrack =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentTrack(itemIndex);

                        if (isPlayingTrack)
                        {
                            audioService.failedTrackCount = 0;
                            audioService.setAutoResume(false);

                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                case 17: // stop
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        final boolean isPlayingTrack =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentTrack(itemIndex);

                        if (isPlayingTrack)
                        {
                            audioService.failedTrackCount = 0;
                            audioService.setAutoResume(false);

                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // For the row that is playing, the service seeks to 0 and the cached progress is
                // zeroed. For any other row only the cached progress is zeroed, which needs the
                // bound cache service. The list redraws only if something was reset.
                case 18: // reset
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean reset = false;
                        final boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(itemIndex);

                        if (isPlayingTrack)
                        {
                            audioService.failedTrackCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                            }
                            reset = true;
                        }

                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getTrackUri(itemIndex), 0);
                            reset = true;
                        }

                        if (reset)
                        {
                            final RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached file through the bound service, or through a DELETE
                // intent when the service is not bound.
                case 19: // delete
                {
                    if (playlist != null)
                    {
                        final AudioItem deleteItem = playlist.getItem(itemIndex);
                        if (deleteItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(deleteItem.uri);
                            }

                            else
                            {
                                final Intent startIntent =
                                        new Intent("com.Quasator.LaguJawa.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(startIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            selected = true;
        }

        else
        {
            selected = super.onContextItemSelected(item);
        }

        return selected;
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * while keeping the current modes; NOT_LOADED starts an expansion; an ERROR whose status is
     * ERROR_EXPANDING stops the spinner. SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old playlist; a service holding no playlist also counts.
                boolean playingPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read before the replacement so the new list keeps the user's
                // choices and not those stored in the file.
                final RepeatMode oldRepeatMode = getRepeatMode();
                final ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist newPlaylist =
                        Audio277559_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is written back to the file through the manager.
                    savePlaylistToFile();

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.failedTrackCount = 0;
                    }

                    updateSeekBar();

                    // A service already paused on this list makes the elapsed time blink, as a
                    // Paused broadcast would.
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));

                final RepeatMode oldRepeatMode = getRepeatMode();
                final ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio277559_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.failedTrackCount = 0;
                    }
                }

                // The spinner stops whether or not the manager had a playlist to hand back.
                stopRefreshAnimation();
            }

            else if ("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.Quasator.LaguJawa.Audio277559.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName =
                        intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING has an effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Callers set the playlist field to newPlaylist before calling, so the identity test below
        // compares the service's list with the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                Playlist.logDebugInfo();

                // An identical list needs no index work, only the player state copy. A list
                // isSameAs reports as different keeps the service's own playlist, and the method
                // returns early.
                if (!oldList.isIdenticalTo(playlist))
                {
                    if (!oldList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's current index is kept only if it still points at the item
                    // being played. Otherwise that item is looked up in the new list, first as an
                    // item and then by uri. For example, if old index 3 no longer matches but the
                    // item is found at 5, the new list's current index becomes 5.
                    int currentPosition = oldList.getCurrentIndex();

                    if ((currentPosition == -1) ||
                            !AudioItem.areSame(oldList.getItem(currentPosition),
                                    audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            int itemIndex = newPlaylist.indexOfItem(currentItem);
                            if (itemIndex == -1)
                            {
                                itemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }

                            currentPosition = itemIndex;
                        }

                        else
                        {
                            currentPosition = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentPosition))
                    {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // Copying the service's player state keeps rows drawn from the new list in step
                // with playback.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.failedTrackCount = 0;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it to the
     * JSON file afterwards. The seed list, with path, type, modes and owner, is handed over
     * through the manager's static setter before the intent is sent. The result arrives as
     * PLAYLIST_EXPANDED, or as an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        final Intent resourceExpandIntent = new Intent(
                "com.Quasator.LaguJawa.Audio277559.PlaylistManager.action.EXPAND");
        resourceExpandIntent.setClass(getApplicationContext(),
                Audio277559_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio277559/playlist_762363_633959_277559";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist loadList = expander.build();

        Audio277559_PlaylistManager.setLoadedPlaylist(loadList);

        resourceExpandIntent.putExtra(
                "com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio277559_track_files);

        resourceExpandIntent.putExtra(
                "com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio277559_track_titles);

        resourceExpandIntent.putExtra(
                "com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio277559_track_descriptions);

        resourceExpandIntent.putExtra(
                "com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio277559_track_types);

        resourceExpandIntent.putExtra(
                "com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
                "Audio277559_playlist.json");

        resourceExpandIntent.putExtra(
                "com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(resourceExpandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it, or
        // onStop does.
        startRefreshAnimation();
    }

    /**
     * The list to save goes through the manager's static setter, not the intent, so it is set
     * before startService sends the SAVE action.
     */
    private void savePlaylistToFile()
    {
        final Intent saveIntent = new Intent(
                "com.Quasator.LaguJawa.Audio277559.PlaylistManager.action.SAVE");
        saveIntent.setClass(this, Audio277559_PlaylistManager.class);

        saveIntent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
                "Audio277559_playlist.json");

        Audio277559_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Handles the service's broadcasts, ignoring all of them unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.Quasator.LaguJawa.broadcast.STATE_CHANGED".equals(action))
            {
                final String trackState = intent.getStringExtra("com.Quasator.LaguJawa.extra.STATE");
                intent.getIntExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf needs the STATE extra to hold a constant's name, and throws
                // otherwise.
                final PlayerState playerState = PlayerState.valueOf(trackState);

                switch (playerState)
                {
                    // Stopped resets the bar and time, shows play, stops any blinking with the
                    // time left visible, and blanks the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    // Preparing shows the upcoming title and the pause button and resets the
                    // position to zero before playback begins.
                    case Preparing: {
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // updateSeekBar restarts the one-second position ticks, which stop whenever
                    // playback stops.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused starts the blinking time label; the other states stop it and leave
                    // the label visible.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }
                }

                // Every state change redraws the rows so each row's play state follows the
                // service.
                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only to a seek bar that has already been looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.Quasator.LaguJawa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }

            else if ("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. A stopped service blanks any other text, matching
                // what the Stopped state does.
                String nowPlayingText = intent.getStringExtra("com.Quasator.LaguJawa.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                else if ((audioService != null) &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitleText(nowPlayingText);
            }

            else if ("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.Quasator.LaguJawa.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the title text; a missing message changes
                // nothing.
                String error = intent.getStringExtra("com.Quasator.LaguJawa.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the success and error broadcasts of SetRingtoneService; both
     * branches are empty, so neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.Quasator.LaguJawa.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    private void startCacheSync()
    {
        // The cache is checked against the playlist once both services are connected and the
        // playlist is here (an expanded one arrives from the playlist manager later).
        if (serviceBound && cacheServiceBound && (playlist != null) && (cacheSyncTask == null))
        {
            // activity must be set before execute, because doInBackground reads every field
            // through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs once in the background to reconcile cache records with the playlist. Records marked
     * downloaded lose that mark when caching is off or their file is missing. When a service is
     * bound, it also queues automatic downloads and sets each record's play status. It returns
     * whether anything changed so the list can redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio277559 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both settings are read once before the loop, so a change during the pass takes
                // effect on the next sync.
                final boolean cacheEnabled = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    final boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside this playlist the current item is AudioItem.empty(), and
                    // playingPlaylist is false, so no row is marked as playing.
                    final AudioItem currentItem = (playingPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so cancelling in onStop ends it
                    // after the current item.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // A complete record counts as present only when caching is
                                    // enabled and its file exists. Otherwise its complete flag is
                                    // cleared.
                                    final boolean audioExists = (cacheEnabled && (activity.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(activity.cacheService.getPath(uri)).exists());

                                    if (!audioExists)
                                    {
                                        activity.cacheService.setDownloadComplete(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Automatic downloading starts only for records still QUEUED, and
                                // only for downloadable items that are not streams.
                                if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }

                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playingPlaylist || !sameTrack)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while paused.
                            if (playingPlaylist && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }

                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }

                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // Without an audio service only the downloaded-file check runs, since there is
                    // no playback state to copy.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    final boolean audioExists = (cacheEnabled && (activity.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(activity.cacheService.getPath(uri)).exists());

                                    if (!audioExists) {
                                        activity.cacheService.setDownloadComplete(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs after the background pass, and redraws the list only when a record changed and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed)
            {
                if (activity.trackList != null)
                {
                    final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible. The Paused state and a
     * paused service at connect start it; other states and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if (currentTimeView != null)
                    {
                        if (blinkVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Shows the service's position and re-posts itself after 1000 ms only while the service is
     * still playing, so the ticks end by themselves at pause or stop.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means there is no position yet, so the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }

                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating only while the service is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    // Connection to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Once connected, the service is told which cache file to use, Audio277559_cache.dat, and
        // the sync is tried, since it needs both services.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestCache("Audio277559_cache.dat");
            startCacheSync();
        }

        // Only the flag and cacheStore are cleared; cacheService keeps its reference.
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };
}

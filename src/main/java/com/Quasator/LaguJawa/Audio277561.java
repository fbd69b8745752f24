/*
 * Runs a screen that shows one fixed audio playlist, plays it through a bound AudioService and
 * keeps the download records of an AudioCacheService in step with it. onStart binds both services
 * and registers broadcast receivers, and onStop saves the playlist, unbinds and unregisters. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio277561_PlaylistManager, whose broadcasts install it in the playlist field. When the audio
 * service connects, its playlist is reconciled with ours. Shuffle and repeat modes are kept in
 * shared preferences and read back on every query. Context-menu group ids select the per-track
 * actions: caching, playback, system sounds behind permission checks, sharing and track-info
 * dialogs.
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

public class Audio277561
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds -1 until onCreate replaces it with AppTitle.getDefaultResId; the share actions use the
     * app title it names as their fallback text when no track text can be built.
     */
    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex, this remembers which system sound (1 ringtone, 2
     * notification, 3 alarm) was asked for while a settings screen or permission prompt is open;
     * -1 in either means nothing is pending, and every path clears both when it finishes or is
     * refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart; STREAM is only the value before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick repeated mode toggles replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF, dimColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until unbinding; serviceBinding is set as soon
     * as bindService is called, so onStart does not bind a second time while a connection is still
     * pending, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Feature switches, all true here; they decide which context-menu entries are added and which
     * context actions run.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
            shareEnabled = true, shareVisible = true;
    /**
     * Null until the connection delivers the service and again after onDestroy; every use is
     * guarded by a null check or by isPlayingPlaylistItem.
     */
    private AudioService audioService;
    /**
     * Captures the service instance and reconciles its playlist with ours; the cache sync it
     * starts also needs the cache connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceReference, which is cast to
            // AudioService here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            
            // Update view
            updateSeekBar();
            // Restores the paused look, a blinking elapsed time, when the activity reconnects to a
            // service that is paused on our playlist.
            if (isPlayingPlaylistItem() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }
            
            // An empty service playlist takes ours; a matching one replaces ours.
            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // The failure counter is reset and auto-resume switched off whenever the service
                // is handed a playlist from this screen; the same three steps recur in playTrack
                // and the menu actions.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.failedTrackCount = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // When both describe the same playlist, our field is pointed at the service's
                    // object, so the current index, modes and player state are shared; the adapter
                    // is rebound so the rows show that object. A different playlist in the service
                    // is left untouched.
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                
                // A pending refresh starts track 0 once a service exists to play it, and is then
                // cleared so it happens only once.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            
            // The icons follow the modes stored in preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag drops here; the audioService field keeps its last reference until
            // onDestroy clears it.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same binder pattern as the audio connection, yielding the cache service instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Opens the cache file named for this screen before the first sync reads from it.
            cacheService.requestCache("Audio277561_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The cache store is dropped with the service because it cannot work without it.
            cacheStore = null;
        }
    };
    
    /**
     * Each tick flips the elapsed-time view between visible and invisible; startBlinking runs it
     * while paused and stopBlinking restores the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The flag is read before it is flipped, so successive ticks alternate: visible,
                // invisible, visible.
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
     * Blink phase; the first tick after construction hides nothing, since it sets the view visible
     * and then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the lookup callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Created in onCreate; playTrack, context actions and the receivers read its adapter, so they
     * rely on onCreate having run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * When set, the next point where both a service and a playlist exist starts track 0 and clears
     * it.
     */
    private boolean pendingRefresh;
    /**
     * Whether the options menu keeps its refresh item; true when the playlist can be expanded, and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * then starts the spinner and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    private SeekBar progressBar;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Last title passed to setTrackTitle; it is saved with the instance state and compared with
     * the no_track text to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the tracks come from the playlist manager rather than straight from resources; it
     * decides loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    /**
     * Looked up lazily and then kept, both by onCreate and by updatePlayPauseButtons.
     */
    private ImageButton playButton, pauseButton;
    
    /**
     * The timer starts even if the time view has not been found yet; its runnable skips ticks
     * while the view is null.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }
    
    /**
     * Stops only once the time view is known, and then forces the view visible so blinking never
     * leaves it hidden.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * True only when a service is connected and its playlist matches ours under Playlist.isSameAs;
     * most service-driven UI updates apply only then.
     */
    private boolean isPlayingPlaylistItem()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * Registered in onStart and unregistered and nulled in onStop, so at most one instance is
     * live.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Turns the service's broadcasts into control updates: player state, position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are dropped whole, including errors.
            if (!isPlayingPlaylistItem())
            {
                return;
            }
            if ("com.Quasator.LaguJawa.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.Quasator.LaguJawa.extra.STATE");
                intent.getIntExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState constant; Enum.valueOf
                // throws for any other string and for null.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
                switch (newState)
                {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00 before the track's duration is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position but swaps to the play button and blinks the
                    // elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // The seek bar field is released in onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless the title already shows the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every row is redrawn after any state change so the list reflects the new player
                // state.
                RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is in the seek bar's units, which updateSeekBar sets from the
                // service's duration; the elapsed text is formatted from the same value.
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.Quasator.LaguJawa.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTitle = intent.getStringExtra("com.Quasator.LaguJawa.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes the no_track string. While the service is stopped,
                // a non-empty text blanks the title unless the title already shows no_track;
                // otherwise the new text is shown.
                if (newTitle == null || newTitle.length() == 0)
                {
                    newTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            }
            else if ("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Quasator.LaguJawa.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.Quasator.LaguJawa.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Uri of the last stream whose remote lookup returned null or the empty result; volatile so a
     * write in a task callback is seen by later reads on other threads. It is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Returns false for a null uri and for the remembered uri; any other uri is new. Example: with
     * "s1" remembered, "s1" gives false and "s2" gives true; with nothing remembered, any non-null
     * uri gives true.
     */
    private boolean isNewLastBadHtml(String trackUrl)
    {
        boolean isNew = false;
        if (trackUrl != null)
        {
            isNew = !trackUrl.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    
    /**
     * Texts shown by the track-info dialog (id 2); showTrackInfo fills them, onPrepareDialog shows
     * them, and they survive recreation through the saved state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being looked up; it is non-null while progress dialog 3 is pending and is
     * saved as the parcelable "GettingTrackInfo" so the lookup can restart after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; it is cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * fields.
     */
    private View trackInfoView;
    
    /**
     * Called from the lookup callbacks: it clears the task state at once, then posts the dialog
     * swap and the field updates to the handler so they run on the main thread after the callback
     * returns.
     */
    void showTrackInfo(final AudioItem item, final LookupResult metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is discarded before the result dialog opens, so the next
                    // lookup builds a fresh one.
                    removeDialog(3);
                    // Empty metadata, or a file's tags, show only the item title and hide the
                    // stream-status section, whose text stays empty.
                    if (metadata != null && metadata != LookupResult.empty() && item.trackType.isLiveStream())
                    {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Radio X" with song "Song A" gives "Radio X", two
                        // line breaks, then "Song A"; an empty song title leaves only "Radio X".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine +
                                    metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online when status is non-zero, otherwise offline,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from a string resource.
                        trackInfoShoutcast =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                + newLine +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners)
                                + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                + newLine +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                + newLine +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Without metadata, artist, album and year become empty strings, which hides
                    // their sections in the dialog.
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    // The description always comes from the playlist item, never from the lookup.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog copies the fields set above into the dialog's views.
                    showDialog(2);
                    // Records nothing; the lookup's callback has recorded a stream that gave no
                    // result.
                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle drawable in the dim colour; SHUFFLE only
     * switches the tint to the accent colour and keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to our playlist and to the service's playlist, shuffling both for SHUFFLE;
     * stores it under PLAYLIST_MODE and shows the toast only for a non-empty message, so the menu
     * paths pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service shares our playlist object, or already has its order, it is not
                // shuffled a second time, so both keep the same order.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right afterwards reads the
                // new value.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * OFF and unknown values show the plain repeat drawable in the dim colour; ONE_TRACK shows the
     * repeat-one drawable and ALL_TRACKS the plain one, both in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Sets the mode on the service and on our playlist, updates the icon and stores it under
     * REPEAT_MODE, the key getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * Ignores null and empty messages; otherwise it creates the shared toast once with empty text
     * and reuses it for every later message.
     */
    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    
    /**
     * A textColor of -1 means none was supplied: the accent then becomes the contrast colour of
     * the toolbar theme's primary colour, or keeps its previous value when there is no toolbar
     * theme. Because -1 is the int value of opaque white, a white textColor also takes this path.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId));
            }
        }
        else
        {
            accentColor = textColor;
        }
        // The dim colour defaults to the accent unless the toolbar theme supplies a dimmed one.
        dimColor = accentColor;
        // With a toolbar theme the dim colour is derived from its primary colour and the accent;
        // without one, dim equals the accent, so active and inactive indicators look the same.
        int toolbarThemeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            dimColor = ThemeUtils.getDimmedColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId), accentColor);
        }
        // Tints each control that exists in the inflated layout; missing views are skipped.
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
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }
        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null)
        {
            previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
     * Before API 23 (Marshmallow) there is no per-app write-settings grant, so true is returned;
     * from API 23 the system is asked.
     */
    private boolean canWriteSystemSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    
    /**
     * Remembers the sound type and position, then explains the need in a dialog. OK opens the
     * system's write-settings screen for this package with request code 50, and onActivityResult
     * continues from there; cancel, back or an outside tap clears the pending pair.
     */
    private void requestWriteSettingsPermission(
            int requestCode, final int requestArg)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = requestArg;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens
                                // the toggle for this app only.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.Quasator.LaguJawa"));
                                startActivityForResult(
                                        intent,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    
    /**
     * True when no TelephonyManager is available or the phone type is anything but NONE; ringtone
     * entries and ringtone setting depend on this.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Playlist shown in the list; after reconciling it may be the same object the service plays.
     */
    private Playlist playlist;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Installs the playlist delivered by the playlist manager service after a load or an
     * expansion, and drives the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced: true only when a service exists and either
                // holds no playlist or holds one the same as our current one, so the loaded
                // playlist is handed over only when it takes the place of what the service is
                // playing.
                boolean playingPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)))
                {
                    playingPlaylist = false;
                }
                // Modes are taken from preferences and written onto the loaded playlist, so the
                // user's stored choices win over whatever the playlist file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static slot rather than through the
                // broadcast.
                Playlist loadedPlaylist = Audio277561_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track into the new playlist and, in the cases
                    // shown in syncPlaylistCurrentItem, hands it to the service.
                    syncPlaylistCurrentItem(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager's save action.
                    savePlaylistFile();
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.failedTrackCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylistItem())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no playlist was loaded, one is built by expansion
                // instead.
                expandPlaylist();
            }
            else if ("com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as the loaded case, without the explicit save, since
                // expandPlaylist asked the manager to save after expanding; the spinner stops even
                // when no playlist came back.
                boolean playingPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)))
                {
                    playingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio277561_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistCurrentItem(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.failedTrackCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // stops the spinner.
                String statusName = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the ringtone service's result broadcasts while the activity is started; neither
     * result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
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
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheStore cacheStore;
    
    /**
     * Background pass over the playlist that brings each track's cache record in line with the
     * file system and the player. It returns a Boolean telling whether any record changed, and
     * onPostExecute redraws the list in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; startCacheSync assigns it.
         */
        Audio277561 activity;
        
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // The cache settings can change while the playlist is running,
                // so re-read them each time.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a connected audio service the full reconcile runs; without one, only the
                // downloaded flags are checked in the loop further down.
                if (activity.audioService != null)
                {
                    // When another playlist is playing, the current item is the empty item, so no
                    // track of ours counts as current.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass so the cancel(true) in onStop ends the
                    // loop promptly.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Records are adjusted only for tracks the cache service knows; the
                            // current-track status below is written either way.
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A finished download is marked incomplete unless caching
                                // is on and its file still exists.
                                if (cacheItem.downloaded &&
                                        !(cacheEnabled && activity.isCachedFileAvailable(url)))
                                {
                                    activity.cacheService.setDownloadComplete(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED record starts a download for
                                // downloadable, non-live items, using the same flags as the
                                // download-without-playing menu action.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else
                                {
                                    // A record marked PLAYING or STREAMING that is not the current
                                    // track of our playlist is reset to STOPPED. Example: track 3
                                    // was playing and the service moved to track 4, so the next
                                    // pass stops track 3's record. QUEUED records under
                                    // auto-download skip this step.
                                    if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!playingPlaylist || !isCurrentItem))
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING while it
                            // plays a stream, PLAYING while it plays otherwise, PAUSED when
                            // paused; a stopped player leaves the record as it is.
                            if (playingPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only stale downloaded flags are cleared: a record counts
                    // as downloaded only while caching is on and its file exists.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) &&
                                    activity.cacheService.getItem(url).downloaded &&
                                    !(cacheEnabled && activity.isCachedFileAvailable(url)))
                            {
                                activity.cacheService.setDownloadComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast relies on doInBackground always returning a Boolean.
            Boolean playlistChanged = (Boolean) result;
            // A cancelled task or a pass without changes leaves the list as it is.
            if (!isCancelled() && playlistChanged.booleanValue() &&
                    activity.playlistView != null)
            {
                RecyclerView.Adapter playlistAdapter = activity.playlistView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Reset to null only in onStop, so the sync runs at most once per started session.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Called from both connection callbacks; whichever finishes second finds both flags set, and
     * the null check keeps a later call from starting a second task.
     */
    private void startCacheSync()
    {
        // the cache is checked against the playlist once both services are connected
        if (serviceBound && cacheServiceBound && cacheSyncTask == null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }
    
    /**
     * False for a null or empty url or without a cache service; otherwise true when the file at
     * the cache service's path for that url exists.
     */
    private boolean isCachedFileAvailable(String url)
    {
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getPath(url)).exists();
    }
    
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker shared by all instances, with "material" as its
        // argument.
        return parentChecker.isReachable(this, "material");
    }
    
    /**
     * The adapter is created on first use, with this activity as its click and context-menu
     * listener; later calls only swap the playlist.
     */
    private void refreshPlaylistView()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277561));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences =
                    getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                // Scrolls back to the row index saved by saveListPosition, or to the top when none
                // was saved.
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending refresh starts track 0 when the service is stopped, or is paused on
                // another playlist; paused on ours or playing, nothing starts. The flag is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }
    
    /**
     * The stored preference wins, with OFF when the key is absent. Enum.valueOf throws on an
     * unknown stored name and never returns null, so the fallbacks below run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.
                    getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, when no row is fully visible,
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            // Kept in the activity's own preferences, separate from the shared file that holds the
            // modes; refreshPlaylistView reads listIndex from here.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    
    /**
     * Asks the playlist manager to expand the tracks named in the resource arrays into a playlist.
     * The manager saves the result to the JSON file and answers with PLAYLIST_EXPANDED or an ERROR
     * broadcast, both handled by PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Quasator.LaguJawa.Audio277561.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio277561_PlaylistManager.class);

        // The seed playlist carries the asset path, the AUTOMATIC type, the stored modes and this
        // class's name as its owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio277561/playlist_762363_633959_277561";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads the playlist to expand from its static slot, so it must be set before
        // startService.
        Audio277561_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio277561_track_files);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio277561_track_titles);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio277561_track_descriptions);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio277561_track_types);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
                "Audio277561_playlist.json");
        // Makes the manager save after expanding, which is why the expanded branch of the receiver
        // does not save again.
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Replaces the refresh item with a progress view when the menu exists; otherwise only
     * remembers the request so onCreateOptionsMenu can start it once the item is created.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_view_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Always clears the remembered request, even when the menu item does not exist yet.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves the service's current track into a newly loaded playlist and gives the new playlist to
     * the service. A service without a playlist simply receives the new one. A service playlist
     * that is not identical to our old one but is the same as the new one gets its current track
     * found in the new list. One that is the same as neither is left alone, and the method returns
     * without handing anything over.
     */
    private void syncPlaylistCurrentItem(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logDebugInfo();
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service playlist's own index is used when it still points at the
                    // service's current item; otherwise the item is searched for in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // The item is matched first, then its uri. Example: the service's own
                            // index is -1 while it plays item X, and X sits at position 2 of the
                            // new list, so the new list's current index becomes 2; an index that
                            // is not valid leaves the new list's current track unchanged.
                            index = newPlaylist.indexOfItem(serviceItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state as well.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.failedTrackCount = 0;
        }
    }
    
    /**
     * Looks up the seek bar again on every call, since onStop drops the field. The bar is enabled
     * only while the service plays our playlist; once the service is prepared it gets the duration
     * as its maximum, the current position and both time labels.
     */
    private void updateSeekBar()
    {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()))
            {
                progressBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    progressBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the title view has been released, as
                    // playTrack and onStop do.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        progressBar.setProgress(0);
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
                    // Starts the refresh loop in progressUpdater, which reposts itself every
                    // second while the service keeps playing; a paused or stopped player schedules
                    // nothing.
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only drags by the user seek, and only when
                // the service plays our playlist; the elapsed label follows the drag in every
                // case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
    
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
    
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylistItem())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
            }
        }
    }
    
    /**
     * True between the cache connection's callback and onStop; startCacheSync and the context
     * actions use cacheService directly only when it is set.
     */
    private boolean cacheServiceBound;
    
    /*---------------------------*
      |       UI handling        |
      *---------------------------*/
    
    private void updatePlayPauseButtons(boolean serviceIsPlaying)
    {
        // The pause button shows only when the service is playing and its playlist is ours;
        // otherwise the play button shows, even while another playlist plays.
        boolean playingThisPlaylist = (serviceIsPlaying && isPlayingPlaylistItem());

        // Get the control buttons the first time when they're needed,
        // then retain the references.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingThisPlaylist)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingThisPlaylist)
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
     * Copies the service's position into the seek bar and the elapsed label, then reschedules
     * itself one second later while the service plays; the chain ends when playback stops or the
     * service or bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && progressBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Looks the view up once and keeps it; nothing is shown when the layout lacks the view.
     */
    private void setCurrentTimeText(String currentTime)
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
    
    private void setTotalTimeText(String totalTime)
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
    
    private void setTrackTitle(String newTitle)
    {
        // The text is recorded even when the title view is missing, so it still reaches the saved
        // state and the stop checks.
        statusText = newTitle;
        
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(newTitle);
        }
    }
    
    // Hands the playlist to the audio service and starts the given track.
    private void playTrack(int trackIndex)
    {
        // The current index is set before anything else, so without a service or an adapter item
        // the call only moves our playlist's cursor.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        // Relies on playlistView having been set in onCreate.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem currentItem;
        currentItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (currentItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.failedTrackCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is dropped so the next updateSeekBar shows the new now-playing text.
            titleView = null;
            // Binding when not yet bound lets onServiceConnected update the view; an existing
            // binding updates it at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Context items carry the playlist position as their item id and the action as their group id,
     * as onCreateItemContextMenu adds them. An item id of -1 or an unknown group falls through to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        int position = menuItem.getItemId();
        if (position != -1)
        {
            handled = true;
            int action = menuItem.getGroupId();
            switch (action)
            {
                case 19:    // Delete the cached file
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            // Cache actions call a bound cache service directly; otherwise the
                            // service is started with an intent carrying the track uri.
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(item.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case 13:    // Cancel the download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 12:    // Download without playing
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        // Live streams and items that are not downloadable are ignored without a
                        // message.
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", item.uri);
                                intent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11:    // Download and play
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // The third argument matches the AUTOPLAY extra of the fallback
                                // intent: true here, false for group 12.
                                cacheService.download(item.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", item.uri);
                                intent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 14:    // Play track
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:    // Resume track
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 18:    // Reset the progress to zero
                    // For the track the service is playing from our playlist, playback seeks to 0
                    // and the cached progress is reset; for any other track only the cached
                    // progress is reset, and only with a bound cache service. The list is redrawn
                    // when something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(position))
                        {
                            audioService.failedTrackCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                            if (playlistAdapter != null)
                            {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 16:    // Pause track
                    // Pause and stop act only on the track the service is playing from our
                    // playlist; other positions do nothing.
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentTrack(position)))
                    {
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:    // Stop track
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentTrack(position)))
                    {
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Groups 1 to 3 share one path: the write-settings grant (API 23 and up), then the
                // storage permission through setSoundWithPermission, then setSoundFromItem. The
                // group id doubles as the request code for both steps.
                case 1:     // Set as ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            setSoundWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:     // Set as notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            setSoundWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:     // Set as alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSystemSettings())
                        {
                            setSoundWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:     // Share track
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                            {
                                String message = buildNowPlayingText(item);
                                // Falls back to the listening-to text with the app title when the
                                // built message is empty.
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3; onPrepareDialog starts the matching
                // lookup.
                case 6:     // Track info
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            item.trackType.isLiveStream();
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled)
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Handles the music-control buttons. Play, pause and stop go to the service as intents;
     * previous and next go to the service only while it plays our playlist; the indicators toggle
     * shuffle and cycle repeat.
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
                    // Play makes our playlist the service's playlist even if another one was
                    // playing, then starts at our current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.failedTrackCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylistItem())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without our playlist playing, previous and next only move the cursor of our
                    // playlist and redraw the rows; nothing plays.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylistItem())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast at each
                // step.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {   // Handle item selection
        // Entries that set handled to false are also passed to the superclass after their own
        // action.
        boolean handled = true;
        switch (menuItem.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before expanding, so refreshPlaylistView scrolls back
                // to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries still report unhandled, so the superclass sees them too.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat entries change the mode only when a playlist exists; otherwise they fall
                // to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.share:
            {
                String message = "";
                // While the service is prepared, the text is the listening-to string with the
                // now-playing title unless that is empty or no_track, followed by a space and the
                // uri for web items. Otherwise the current playlist item is described through
                // buildNowPlayingText.
                if (audioService != null && audioService.isPrepared())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // The app-title message is the last fallback, so the share sheet always gets some
                // text.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Builds the share text for one item and always wraps it in the listening_to string. Example:
     * title "Song", artist "A", album "B" gives "Song (A, B)"; only an album "B" gives "Song (B)";
     * a web item adds a space and its uri. Without a title the uri is used, or an empty string
     * when there is none; a null item also yields the empty string, wrapped.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isWebUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    title = item.uri;
                }
                else
                {
                    title = "";
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }
    
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this activity; isParentReachable uses it.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker =
            new AndromoActivity.ParentReachabilityChecker();
    
    /**
     * Codes 1 to 3 are the storage-permission requests made from setSoundWithPermission; a grant
     * sets the sound for the remembered position. The pending pair is cleared after every result,
     * including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)
                {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * One click listener serves both buttons and tells them apart by which; back or an outside tap
     * goes to the cancel listener.
     */
    private void showPermissionDialog(
            String prompt,
            DialogInterface.OnClickListener dialogClickListener,
            DialogInterface.OnCancelListener dialogCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt).
                setPositiveButton(android.R.string.ok, dialogClickListener).
                setNegativeButton(android.R.string.cancel, dialogClickListener).
                setOnCancelListener(dialogCancelListener).
                create().show();
    }
    
    /**
     * Setting a sound needs mounted external storage, a valid position and an item that is not a
     * live stream. A ringtone also needs a phone, while notification and alarm sounds do not. The
     * item, the playlist folder and the sound type are then handed to SetRingtoneService, and each
     * refusal shows its own toast.
     */
    private void setSoundFromItem(int position, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null);
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        String message = getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (isCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The pending pair is stored first because the dialog and the permission result read it later.
     * The storage permission is then requested directly, requested after an explanation, or found
     * already granted, in which case the sound is set at once.
     */
    private void setSoundWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {   // Explain first; the permission is requested if the user agrees.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the pending field at click
                                        // time, so a cancel that cleared it earlier cannot slip
                                        // through as a valid code.
                                        ActivityCompat.requestPermissions(Audio277561.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {   // The result of the permission request is handled
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {   // Permission has already been granted
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any
            // other code does nothing.
            switch (requestCode)
            {
                case 1:
                    setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared because the direct path completes here and no result callback will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio277561_activity_title);
    }
    
    /**
     * Fixed event name; callers here do not use the returned value.
     */
    private static String getAnalyticsEventName()
    {
        return "audio_event";
    }
    
    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    /**
     * Asks the playlist manager to load the JSON file, giving the maximum age the caller chose;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis)
    {
        Intent intent = new Intent("com.Quasator.LaguJawa.Audio277561.PlaylistManager.action.LOAD",
                null, this, Audio277561_PlaylistManager.class);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
                "Audio277561_playlist.json");
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillis);
        startService(intent);
    }
    
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.Quasator.LaguJawa.Audio277561.PlaylistManager.action.SAVE",
                null, this, Audio277561_PlaylistManager.class);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
                "Audio277561_playlist.json");
        // The manager saves the playlist in its static slot, so it must be set before
        // startService.
        Audio277561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the write-settings screen. With the grant given and a valid pending pair,
        // the storage-permission step continues; without the grant the pair is cleared. The
        // superclass sees every result.
        if (requestCode == 50)
        {
            if (canWriteSystemSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Share becomes an always-shown action with its icon when shareVisible is set, and is removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and is captured so
     * the spinner can attach to it; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem item =
                    menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Builds the screen, restores saved state, and then either asks the playlist manager to load,
     * builds the playlist straight from resources, or, when the manager is already busy, only
     * restores the spinner and waits for its broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio277561_activity_title);
        
        // The music controls are inflated from a stub; View.NO_ID lets the inflated view keep the
        // id from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controls = musicControlsStub.inflate();
            if (controls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Interface connections.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        // Set up the playlist view.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the list's size, so the list is not measured again for each
        // adapter update.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (appNameResId == -1)
        {
            appNameResId = AppTitle.getDefaultResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo  = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key names must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was pending or the info dialog was open when state was saved;
            // either one switches off the age limit below.
            gettingTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the manager is still loading or expanding for an earlier instance, no second
        // request is sent; its broadcasts deliver the result to this one.
        if (!Audio277561_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the tracks need expanding is decided from the track types and files in the
            // resources.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio277561_track_types, R.array.Audio277561_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Skip the age check while track info is involved.
                long maxPlaylistAgeMillis = 0;
                // Example: a fresh start with no track info gives a one-day limit; a recreation
                // with the info dialog open gives 0.
                if (!showingTrackInfo)
                {
                    if (!gettingTrackInfo)
                    {
                        // A saved playlist older than a day is reloaded.
                        maxPlaylistAgeMillis = DateUtils.DAY_IN_MILLIS;
                    }
                }
                loadPlaylist(maxPlaylistAgeMillis);
            }
            else
            {   // The playlist is not expandable, so there's
                // nothing to wait for.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio277561/playlist_762363_633959_277561";
                // Builds the playlist from the four resource arrays and installs it at once; no
                // manager broadcast follows on this path.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio277561_track_files,
                        R.array.Audio277561_track_titles,
                        R.array.Audio277561_track_descriptions,
                        R.array.Audio277561_track_types);
                resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the flags come from the saved state; on a fresh start they are
            // computed from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio277561_track_types, R.array.Audio277561_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again if the manager is still expanding.
            if (Audio277561_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        
        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColors derive its colours from the toolbar theme;
        // onToolbarSwatchReady applies them again with the real text colour.
        applyThemeColors(-1);
    }
    
    /**
     * Builds managed dialog 3, a spinner shown during a lookup, and dialog 2, the track info. The
     * activity creates each once and reuses it until removeDialog(3) discards the spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 3:     // Acquiring track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner cancels the lookup and clears the item, so a
                        // recreation does not start it again.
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
            case 2:     // Track info
                // The content view is inflated once and kept in a field, because onPrepareDialog
                // and onSaveInstanceState read it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag so a recreation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Runs on every showDialog. For dialog 3 it starts the lookup that fits the item; for dialog 2
     * it fills the views from the stored texts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 3:     // Acquiring track info
                // Read from the field into a final local, so the callbacks use the item the lookup
                // started for.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        // A stream whose remote lookup already failed is not fetched again: it
                        // goes straight to the info dialog with the empty result. Example: with
                        // "s1" remembered, "s1" opens at once, "s2" starts a RemoteInfoTask.
                        if (isNewLastBadHtml(item.uri))
                        {
                            trackInfoItem = item;
                            TrackInfoTaskCallback listener =
                                    new TrackInfoTaskCallback()
                            {
                                // Remembers a stream that gave no result before showing what is
                                // known about it.
                                public void onTaskCompleted(String trackUri, final LookupResult metadata)
                                {
                                    // a stream whose status page gave no result is not looked up again
                                    if (metadata == null || metadata == LookupResult.empty())
                                    {
                                        lastBadHtml = trackUri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, LookupResult.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        TrackInfoTaskCallback listener =
                                new TrackInfoTaskCallback()
                        {
                            public void onTaskCompleted(String trackUri, LookupResult lookup)
                            {
                                // the task reports a file it cannot read with the empty result
                                if (lookup == LookupResult.empty())
                                {
                                    // A failed lookup on a file closes the spinner without opening
                                    // the info dialog.
                                    onLocalInfoFailed(item);
                                    return;
                                }
                                showTrackInfo(item, lookup);
                            }
                            
                            public void onLocalInfoFailed(AudioItem failedItem)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder, or to the same
                                // asset path the expanders use when no playlist exists. Example:
                                // file "x.mp3" in folder "F" opens "F/x.mp3"; an empty folder
                                // leaves the name as it is.
                                String folderName = playlist != null ? playlist.folder : "Audio277561/playlist_762363_633959_277561";
                                if (folderName != null && !"".equals(folderName))
                                {
                                    filename = folderName + "/" + filename;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which leads to the clean-up below.
                                task.execute(getAssets().openFd(filename));
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to look up, so the spinner is removed
                    // through the handler after this preparation returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            case 2:     // Track info
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = ((TextView) trackInfoView.findViewById(R.id.title_text));
                    if (title != null)
                    {
                        // An empty or missing title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title.setText(trackInfoTitle);
                        }
                        else
                        {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    // Each section shows its heading, divider and text when its text is non-empty
                    // and hides all three otherwise; album, year, stream status and description
                    // below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null)
                        {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null)
                        {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null)
                        {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll position is applied in a posted runnable, after the text
                            // has been laid out, so the offset is not cut short.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {   // Restore the saved scroll position once the view is laid out.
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
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null)
                        {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                // SEQUENTIAL ticks the off entry; every other mode ticks the on entry.
                MenuItem shuffleModeOffMenuItem =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                shuffleModeSubMenu.findItem(R.id.shuffle_mode_off) :
                                shuffleModeSubMenu.findItem(R.id.shuffle_mode_on));
                if (shuffleModeOffMenuItem != null)
                {
                    shuffleModeOffMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null)
            {
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(repeatModeMenuItemId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Adds the actions for one row, with the action as the group id and the row position as the
     * item id, which is how onContextItemSelected reads them back. An invalid position adds
     * nothing, and track info is offered only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null)
            {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on phones, matching the check in
            // setSoundFromItem.
            if (ringtoneEnabled && isCellularPhone()) 
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * A tap on a row plays that track; negative positions are ignored.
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
     * Cancels any lookup, stops the blinking and drops the service reference after the superclass
     * has finished.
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
        blinkTimer.stop();
        audioService = null;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved whenever the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * For a manager-driven playlist, an expanded playlist is expanded again and a saved one is
     * reloaded with a one-day age limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio277561_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the configuration change; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys that onCreate reads back; the dialog's scroll offset is read from its live
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {   // Save the scroll position of the track info dialog.
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together, and only when the audio service is neither bound nor
        // binding, so a restart does not bind twice.
        if (!serviceBound && !serviceBinding)
        {   // Bind to the audio service as soon as the activity starts.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates each service if it is not already running.
            Intent audioServiceIntent = new Intent("com.Quasator.LaguJawa.audio.action.START", null,
                    this, AudioService.class);
            audioServiceIntent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per started session; onStop unregisters and nulls it.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter =
                    new IntentFilter("com.Quasator.LaguJawa.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Quasator.LaguJawa.broadcast.ERROR");
            // The DEFAULT category is added to each filter, so it is part of what the
            // registrations match.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET");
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
            IntentFilter filter =
                    new IntentFilter("com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Quasator.LaguJawa.Audio277561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Called before the connection may have completed, so the bar can stay disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // A manager-driven playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio277561_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }
        // The sync task is cancelled before the services it reads are unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds also while a bind is still pending, since bindService has already been called.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        // The views are released so the next start looks them up again; the menu spinner stops
        // with the screen.
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    /**
     * A toolbar colour of -1 means none was supplied and leaves the controls' background as it is;
     * the text colour is handed to applyThemeColors, where -1 also means none.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected void setContentView()
    {
        // All controls and lists above are looked up in the audio_main layout.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returns false, so the superclass does not apply a custom window colour here.
        return false;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        // This list screen reports itself as not being a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // The toolbar is on, which onToolbarSwatchReady and the toolbar theme colours depend on.
        return true;
    }
}

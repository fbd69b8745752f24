/*
 * Shows one audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks per-track download and play state. A control bar shows
 * the service state: play or pause, previous and next, shuffle, repeat, a seek bar and the elapsed
 * and total times. A playlist that is not expandable is built in memory from resource arrays. An
 * expandable one is loaded or expanded by Audio277562_PlaylistManager, which reports back through
 * broadcasts that PlaylistManagerReceiver handles. Both services are bound in onStart and unbound
 * in onStop, and once both are connected a CacheSyncTask reconciles cache entries with the
 * playlist. The track context menu offers track info fetched behind a progress dialog, sharing,
 * downloads, and setting a track as ringtone, notification or alarm sound after the write-settings
 * and storage permissions are granted.
 */
package com.Quasator.LaguJawa;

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
 * The activity relies on deprecated APIs such as showDialog/onCreateDialog managed dialogs,
 * ProgressDialog, Resources.getDrawable(int) and Display.getDefaultDisplay, so their warnings are
 * suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class Audio277562 extends 
    AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Starts at -1 as a "not yet resolved" marker; onCreate replaces it with
     * AppTitle.getDefaultResId, and the result is passed to AppTitle.getTitle when share text
     * falls back to the app name.
     */
    int appNameResId = -1;
    /**
     * Set only by onToolbarSwatchReady when a real background colour (not -1) arrives, and then
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key each time it is asked.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio277562_activity_title);
    }
    
    private static String getEventName()
    {
        return "audio_event";
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
        
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is captured in
     * onSaveInstanceState only while the dialog is showing, reset to 0 whenever new info is shown,
     * and applied in onPrepareDialog through a post once the view is laid out.
     */
    int trackInfoScrollY;
    
    /**
     * The trackInfo* strings hold the text of each section of the track-info dialog. fillTrackInfo
     * writes them and onSaveInstanceState saves them, so the dialog can be refilled after
     * recreation without a new lookup; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    

    /**
     * Display rotation recorded in onCreate; it stays -1 if the window manager returns no default
     * display.
     */
    private int lastRotation = -1;
    

    private boolean playlistExpandable; // can this playlist be expanded?
    
    /**
     * When true, the first track is started as soon as the service connects (onServiceConnected)
     * or the track list is rebuilt (refreshTrackList), and both places clear it afterwards so
     * playback starts at most once per request.
     */
    private boolean playOnConnect;
    
    /**
     * Becomes true when the framework asks for a non-configuration instance (the activity is being
     * recreated for a configuration change) and is cleared again on the next onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * The options-menu refresh item whose action view turns into a progress spinner while the
     * playlist is expanding; null before the menu is created and whenever the menu has no refresh
     * action.
     */
    private MenuItem refreshItem;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    
    /**
     * The list this screen displays. It may be replaced by the service's own instance when the two
     * are the same list, or by the playlist the manager has just loaded or expanded.
     */
    private Playlist playlist;
    
    private AudioCacheStore cacheStore;
    /**
     * Obtained from the binder in onServiceConnected; null until the first connection and cleared
     * in onDestroy, so every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; together with
     * serviceStarting it keeps onStart from binding the audio service twice.
     */
    private boolean serviceBound = false;
    
    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, so each is registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Views cached lazily through findViewById; onStop nulls seekBar and titleView. A null
     * titleView also tells updateSeekBar that the title may be stale and should be reloaded from
     * the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    
    /**
     * At any time updatePlayPauseVisibility leaves one of these two buttons visible and the other
     * gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean cacheBound;

    /**
     * Set when a bind request is issued and cleared in onStop. It stops onStart from binding again
     * before the connection callback arrives, and it makes onStop unbind even if the connection
     * never completed.
     */
    private boolean serviceStarting = false;

    /**
     * Remembers a request to show the refresh spinner that arrived before the refresh menu item
     * existed; onCreateOptionsMenu consumes it, and it is saved so the spinner survives
     * recreation.
     */
    private boolean refreshPending;

    /**
     * The one reconciliation task for this start cycle. Because the field is reset only in onStop,
     * the sync runs at most once between onStart and onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Both connection callbacks call this, so whichever service connects second is the one that
     * actually starts the sync.
     */
    private void startCacheSync() {
        // the cache is checked against the playlist once both services are connected
        if (serviceBound && cacheBound && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field in doInBackground,
            // so it must be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio277562_activity_title);
        // The control bar arrives through a ViewStub; setting the inflated id to NO_ID lets the
        // inflated view keep the id its own layout gives it, instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation produced nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The buttons may already have been looked up by updatePlayPauseVisibility, so only
        // missing references are resolved here before the click listener is attached.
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
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        // The layout must contain the recycler; setHasFixedSize tells RecyclerView that adapter
        // changes do not change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler); 
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        
        // Resolved only once per instance; -1 is the unresolved marker.
        if (appNameResId == -1)
        {
            appNameResId = AppTitle.getDefaultResId(this);
        }

		// Becomes true when a lookup was still running or the info dialog was open before
		// recreation. In that case the playlist is reloaded with a maximum cache age of 0 instead
		// of one day.
		boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Managed dialogs are re-shown by the framework after recreation, so the state that
            // onPrepareDialog and the dialog contents depend on is restored here, before those
            // callbacks run.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            
            // restore info needed to reconnect to track info async task
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            // Restoring the pending item lets onPrepareDialog of the progress dialog start the
            // lookup again after recreation, because the task from the old instance is not carried
            // over.
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            // restore track info subview and status text to refresh display
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            
            // scroll y coordinate 0 is top of view
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The last title text is shown again at once; null means no title had been set.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            // restore progress bar state to retain it across orientation change
            refreshPending = savedInstanceState.getBoolean(START_ANIMATION_WHEN_ACTION_READY);
            
            // Both flags are restored so the options menu and the onStop save decision match the
            // state before recreation.
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }
        
        // A new instance never inherits a request to auto-play.
        playOnConnect = false;

        // While the manager is already loading or expanding, the playlist is not touched here; its
        // broadcast will deliver the result to PlaylistManagerReceiver.
        if (!Audio277562_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist needs expanding is decided from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, 
                R.array.Audio277562_track_types,
                R.array.Audio277562_track_files);
            if (playlistExpandable) {
            	needRefreshAction = true;
                // cached playlist may be up to one day old unless track info is being shown
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // no reason to spawn a thread since this is in-memory
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Asset folder of the tracks; onPrepareDialog falls back to the same path when the
                // playlist carries no folder.
                expander.path = "Audio277562/playlist_762363_633959_277562";
                expander
                    .addTracks(this,
						R.array.Audio277562_track_files, 
                        R.array.Audio277562_track_titles,
						R.array.Audio277562_track_descriptions,
						R.array.Audio277562_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                // Shuffle and repeat modes come from shared preferences, so the last user choice
                // is applied to a freshly built list.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // refreshTrackList needs the playlist field set first, because it creates or
                // updates the adapter from it.
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // Can't modify playlist because we have a job in progress.
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after recreation the saved values
                // already restored above are kept.
                needRefreshAction = 
                	playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Audio277562_track_types,
                        R.array.Audio277562_track_files);
            }
            
            // refreshItem is still null during onCreate, so this call only sets refreshPending,
            // and the spinner starts once onCreateOptionsMenu provides the item.
            if (Audio277562_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }            
        }
        
        
        // Implicitly direct Android to control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The banner is placed in the content ad container; AdManager decides what to show.
        LinearLayout adParent =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setupBanner(this, adParent);
        
        // The current rotation is stored for later comparison; if there is no display it stays -1.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();    
        }

        // Anything that might need to be customized by theme
        applyToolbarColors(-1);
    }


    /**
     * Negative positions (for example RecyclerView.NO_POSITION) are ignored; any other tap starts
     * that track.
     */
    @Override
    public void onItemClicked(int position) {
        if (position >= 0) {
            playTrackAt(position);
            
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * onCreateItemContextMenu stores the track position in each menu item's ID and the action in
     * its group ID. Every group handled here returns true even when its preconditions fail and
     * nothing happens, so the framework does not pass the item on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result;
        // track position is stored in item ID field
        int position = menuItem.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_GROUP_ID_RINGTONE:
                    // Setting a sound takes up to two permission steps. On API 23+ the system
                    // write-settings permission is needed first, and requestWriteSettingsAndSet
                    // resumes through onActivityResult; then requestStorageForSound secures
                    // external storage before SetRingtoneService is started.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStorageForSound(REQUEST_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageForSound(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                        else {
                            requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_ALARM:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageForSound(REQUEST_SET_ALARM_SOUND, position);
                        }
                        else {
                            requestWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_PLAY:
                case CONTEXT_MENU_GROUP_ID_RESUME:
                    playTrackAt(position);
    
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    result = true;
                    
                    break;
                // buildNowPlayingText returns an empty string only when the item has neither title
                // nor URI; in that case the share text falls back to "listening to" plus the app
                // title.
                case CONTEXT_MENU_GROUP_ID_SHARE:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String text = buildNowPlayingText(item);
                                if (text.length() == 0) {
                                    String appName = AppTitle.getTitle(this, appNameResId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, 
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    // whether share option was shown or not, this group has been handled
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                    // A missing playlist or item leaves the menu choice without effect, and no
                    // dialog opens.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // The pending item is read by onPrepareDialog of GETTING_TRACK_INFO_DIALOG,
                            // which starts the info task, so it must be set before showDialog.
                            item.trackType.isLiveStream();
                            // the progress dialog starts the track info task
                            pendingTrackItem = item;
                            // showDialog calls onCreateDialog the first time and onPrepareDialog
                            // every time; the prepare step reads pendingTrackItem and starts the
                            // matching info task.
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only downloadable tracks that are not live streams can be downloaded;
                        // the others are skipped silently.
                        if (item != null && item.isDownloadable() &&
                                !item.trackType.isLiveStream()) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent carrying
                            // the URI and the autoplay flag. The third argument (autoplay) is true
                            // in this group.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = 
                                    new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", 
                                    item.uri);
                                downloadIntent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    // this group was handled
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD_NO_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() &&
                                !item.trackType.isLiveStream()) {
                            // Same as the download group above, except that autoplay is false in
                            // both the direct call and the intent.
                            if (cacheService != null) {
                                // no autoplay download
                                cacheService.download(item.uri, false, false);
                            }
                            else {
                                // no autoplay download
                                Intent downloadIntent = 
                                    new Intent("com.Quasator.LaguJawa.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", 
                                    item.uri);
                                downloadIntent.putExtra("com.Quasator.LaguJawa.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    // this group was handled
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; unlike download and remove, no
                    // intent fallback exists here.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    // this group was handled
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_PAUSE:
                    // Acts only when the service is playing this playlist and the selected row is
                    // its current track; for any other row the choice does nothing.
                    if (audioService != null && playlist != null &&
                    		playlist.isSameAs(audioService.getPlaylist()) &&
                    		playlist.isCurrentTrack(position)) {
                        // The failed-track counter is reset and auto-resume is turned off before
                        // the command, so the service does not restart playback by itself.
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);
                        Intent startIntent = 
                            new Intent(audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(startIntent);
                    }
                    // this group was handled
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_STOP:
                    if (audioService != null && playlist != null &&
                    		playlist.isSameAs(audioService.getPlaylist()) &&
                    		playlist.isCurrentTrack(position)) {
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);
                        Intent startIntent = 
                            new Intent(audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(startIntent);
                    }
                    // this group was handled
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_RESET_POSITION:
                    // Worked cases: the current track of the list being played gets seekTo(0) and,
                    // if the cache is bound, a cached progress of 0; any other track gets only the
                    // cache update; with no cache service a non-current track is left unchanged.
                    // The adapter is refreshed only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                        		playlist.isCurrentTrack(position)) {
                            audioService.failedTrackCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            // store new position in cache
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            // store new position in cache
                            cacheService.setProgress(playlist.getTrackUri(position), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            // tell adapter item state has changed
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                            	adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // this group was handled
                    result = true;
                    break;
                case CONTEXT_MENU_GROUP_ID_REMOVE:
                    // Deletes the track's cache entry, directly or through a DELETE intent to
                    // AudioCacheService; the playlist itself is not changed here.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            }
                            else {
                                Intent intent = 
                                    new Intent("com.Quasator.LaguJawa.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Quasator.LaguJawa.extra.FROM_URI", 
                                    item.uri);
                                startService(intent);
                            }
                        }
                    }
                    // this group was handled
                    result = true;
                    break;
                default:
                    // Group IDs that belong to other menus are passed to the superclass.
                    return super.onContextItemSelected(menuItem);
            }
        }
        else {
            // menu item position invalid, so nothing to process
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The menu is built only for indexes that are valid in the current playlist.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track position becomes every item's ID so that onContextItemSelected can
                // tell which row the choice refers to.
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // only phones should support ringtones
            if (showRingtoneOption && hasCellularPhone()) {
                // Ringtone entries appear only when hasCellularPhone reports a phone radio;
                // notification and alarm sounds are offered on any device.
                contextMenu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks Audio277562_PlaylistManager to load the saved JSON playlist, passing a maximum age in
     * milliseconds (DateUtils.DAY_IN_MILLIS is 86,400,000). The answer arrives as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long cacheExpirationInMillisecs) {
        Intent intent = 
            new Intent(
                "com.Quasator.LaguJawa." + "Audio277562" + ".PlaylistManager.action.LOAD",
                null,
                this,
                Audio277562_PlaylistManager.class);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
            "Audio277562_playlist.json");
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.MAX_AGE_MILLISECS",
            cacheExpirationInMillisecs);
        startService(intent);
    }
    

    
    
    /**
     * Called from the info task callbacks. The task and pending item are cleared at once so that a
     * save in the meantime does not restart a finished lookup, and the dialog work is posted to
     * mainHandler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a new one and runs onPrepareDialog again.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, result);
                    
                    // set this flag false when dialog canceled
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog copies the fields filled above into the view, because
                    // showingTrackInfo is now true.
                    showDialog(TRACK_INFO_VIEW_DIALOG);
                    
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog text from the item and the lookup result. LookupResult.empty() is compared
     * by reference and counts as no data, so the title is just the item title and the stream
     * statistics are blank.
     */
    private void fillTrackInfo(AudioItem item, LookupResult result) {
        if (result != null && result != LookupResult.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title the item title comes first, then a blank line, then the song
            // title; with separator "\n", "Radio" and "Song" become "Radio\n\nSong".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle =
                        item.title + 
                        separator +
                        separator + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A non-zero status is shown as online. The listener counts and bitrate are formatted
            // into resource strings and joined one per line.
            trackInfoShoutcast = 
                ((result.status != 0 ? 
                    getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + separator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) 
                    + separator + 
                    getString(R.string.metadata_peak_listeners, result.peakListeners) 
                    + separator + 
                    getString(R.string.metadata_max_listeners, result.maxListeners) 
                    + separator + 
                    getString(R.string.metadata_bitrate, result.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year come from any non-null result, including the empty singleton; a
        // null result gives empty strings, which hide those sections.
        trackInfoArtist = result != null ? result.artist : "";
        trackInfoAlbum = result != null ? result.album : "";
        trackInfoYear = result != null ? result.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Context-menu group IDs; onContextItemSelected switches on them, so each value must stay
     * distinct.
     */
    static final private int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    static final private int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    static final private int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    
    static final private int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    
    static final private int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;

    static final private int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 11;
    static final private int CONTEXT_MENU_GROUP_ID_DOWNLOAD_NO_AUTOPLAY = 12;
    static final private int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    static final private int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    static final private int CONTEXT_MENU_GROUP_ID_RESUME = 15;
    static final private int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    static final private int CONTEXT_MENU_GROUP_ID_STOP = 17;
    static final private int CONTEXT_MENU_GROUP_ID_RESET_POSITION = 18;
    static final private int CONTEXT_MENU_GROUP_ID_REMOVE = 19;
    
    
    /**
     * Bundle keys for the instance state written in onSaveInstanceState and read in onCreate.
     */
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    
    private final static String STATUS_TEXT = "StatusText";
    
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    
    /**
     * The item whose info is being looked up. It must be set before GETTING_TRACK_INFO_DIALOG is
     * shown and is saved as a parcelable so a lookup can restart after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when it finishes.
     */
    TrackInfoTask trackInfoTask;
    
    // used to avoid loading metadata from same invalid URL
    volatile String lastBadHtml;
    /**
     * Bundle key under which lastBadHtml is saved.
     */
    private final static String LAST_BAD_7HTML = "LastBad7Html";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Created in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach the
     * text views and the scroll position.
     */
    private View trackInfoView;
    
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String START_ANIMATION_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    
    /**
     * Activity-preferences key holding the first fully visible row, written by
     * savePlaylistPosition and used by refreshTrackList to scroll back.
     */
    private static final String LIST_INDEX_PROPERTY = "listIndex";
    
    private final static int TRACK_INFO_VIEW_DIALOG = 2;
    
    private final static int GETTING_TRACK_INFO_DIALOG = 3;
    
    /**
     * These values serve both as the pending request type and as the runtime-permission request
     * codes, so onRequestPermissionsResult can map a code back to a sound type; they must not
     * clash with REQUEST_CODE_WRITE_SETTINGS (50).
     */
    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_SET_ALARM_SOUND = 3;
    
    /**
     * -1 means no sound request is pending. Both fields are set before a permission or settings
     * prompt and cleared once the request completes or is declined.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * A single Toast reused by showToast, so a new confirmation replaces the previous one instead
     * of queueing behind it.
     */
    private Toast toast = null;
    
    /**
     * Mirror of the text last put in the title view; it is saved across recreation and compared
     * with the no_track string when deciding whether to clear the title.
     */
    private String statusText;
    
    /**
     * Tint for the main controls and texts; applyToolbarColors overwrites this default from the
     * toolbar theme or the swatch colour.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Dimmer tint used for the shuffle and repeat indicators when those modes are off.
     */
    private int iconColor = 0xdfffffff;
    
    /**
     * Feature switches that decide which context-menu and toolbar entries are offered;
     * onCreateOptionsMenu removes the share item when showShareMenuItem is false.
     */
    private boolean showShareOption = true;
    // whether to show the share icon in the action bar
    private boolean showShareMenuItem = true;
    
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    /**
     * Last step before a sound is set. With WRITE_EXTERNAL_STORAGE granted it acts at once;
     * otherwise it asks for the permission, first through an explanation dialog when the system
     * advises one. The pending fields carry the request until onRequestPermissionsResult.
     */
    private void requestStorageForSound(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

       if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both dialog buttons share one listener; only the positive button goes on to the
                // system permission request, with pendingRequestType as request code.
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request file write permission
                                ActivityCompat.requestPermissions(Audio277562.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // considered same as "no"
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // request file write permission
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        }
        else {
            // already have permission
            switch (requestType) {
                // The request type maps one-to-one to a RingtoneManager type.
                case REQUEST_SET_RINGTONE:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            // The request was handled synchronously, so nothing stays pending.
            pendingRequestType = -1;
            pendingTrackIndex = -1;            
        }

    }


    /**
     * The request code is the request type given to requestPermissions, so it selects the sound
     * type; the track comes from pendingTrackIndex. A denial or an empty result array does
     * nothing, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread;
     * showTrackInfo and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler mainHandler = new Handler();


    /**
     * Null or empty text is ignored; otherwise the single shared toast is reused so repeated mode
     * changes replace its text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means "derive the colours from the theme": the accent becomes the contrast
     * colour of the toolbar theme's primary colour. Any other value is used as the accent
     * directly. The indicator colour is a dimmed mix of primary and accent whenever a toolbar
     * theme exists, otherwise equal to the accent.
     */
    private void applyToolbarColors(int swatchBodyTextColor) {
        // There's a good chance playButton, pauseButton, etc. won't be assigned yet
        if (swatchBodyTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceIdAttr(this,
                R.attr.toolbar_theme);

            // Without a toolbar theme the accent keeps its previous value, the field default on
            // first use.
            if (toolbarThemeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
                
                accentColor = ThemeUtils.getContrastColor(primaryColor);
            }
        }
        else {
            accentColor = swatchBodyTextColor;
        }
        
        iconColor = accentColor;

        int toolbarThemeId = ThemeUtils.getResourceIdAttr(this,
            R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
            
            iconColor = ThemeUtils.getDimmedColor(primaryColor, accentColor);
        }

        // Play, pause, prev and next icons and the three text views get the full accent; the
        // shuffle and repeat indicators below get the dimmer icon colour.
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
    

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the track must not be a live stream, and a ringtone additionally needs a phone
     * radio. Only then is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type; each failed check shows a toast.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneManagerType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && ringtoneManagerType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
                        startService(intent);                                
                    }
                }
                else {
                    Toast.makeText(this, 
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }            
        }
        else {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts a RingtoneManager type into the word used in messages; any type other than
     * ringtone, alarm or notification throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneManagerType) {
        String result = null;
        switch (ringtoneManagerType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
        }
        return result;
    }

    /**
     * The view is looked up on first use; if the layout has no such view the text is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    /**
     * On connect: refresh the seek bar, start blinking when this playlist is paused, then
     * reconcile playlists. If the service holds a non-empty list that is the same as ours, its
     * instance is adopted so both sides share one object. If it holds none or an empty one, ours
     * is handed over. A different list is left alone. A pending playOnConnect request then starts
     * track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder)localBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            
            updateSeekBar();
            
            // A connection made while this playlist is paused turns on the blinking time display at
            // once, because no STATE_CHANGED broadcast will arrive for a state that already exists.
            if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // turn on blinking time indicator in case paused
                startBlinking();
            }
            
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.failedTrackCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the service's instance so that row state
                        // follows the list the service changes.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.failedTrackCount = 0;
                    audioService.setAutoResume(false);
                }
                if (playOnConnect) {
                    playTrackAt(0);
                    playOnConnect = false;
                }
            }

            updateModeIcons();
            // The cache sync needs both services, so it may start here or in the cache connection
            // callback.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is kept here; code that needs a live connection checks serviceBound.
            serviceBound = false;
        }
    };

    
    /**
     * On connect the cache service is asked to use this playlist's cache file, then the sync is
     * attempted; on disconnect the bound flag and cacheStore are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder binder = (ServiceBinder)localBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            
            cacheService.requestCache("Audio277562_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    
    /**
     * Each tick the runnable flips the elapsed-time view between visible and invisible; BlinkTimer
     * decides when ticks happen. Nothing toggles until currentTimeView has been looked up.
     */
    private BlinkTimer blinkController = 
        new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * The visibility applied on the next tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Makes the view visible again after stopping, so a tick that hid it does not leave the time
     * hidden. Nothing happens while currentTimeView is still null.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar at 0 and the elapsed time at "0:00" without touching the total time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both indicators are redrawn from the persisted modes, not from any playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The scroll offset is saved only while the info dialog is showing and its scroll view exists;
     * otherwise the key is missing and onCreate falls back to 0. The pending item is stored only
     * while a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7HTML, lastBadHtml);
        
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(START_ANIMATION_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Moves the local current index even without a service. Playback needs a connected service and
     * an item at that adapter position; the playlist is handed to the service, which is then sent
     * a play command carrying TRACK_INDEX.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.failedTrackCount = 0;
                audioService.setAutoResume(false);

                // send intent that will be picked up and executed by
                // audio service onStartCommand()
                Intent intent = 
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", position);
                startService(intent);
                
                // title view will not be current if it has stale text
                // from previous track
                titleView = null;
                
                // Reached when audioService survives a lost connection; the play intent is also
                // used to bind again.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and restarts at the playlist's current index
            // (0 without a playlist).
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.failedTrackCount = 0;
                    Intent intent = 
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Quasator.LaguJawa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local index moves and the rows are redrawn to show the new
                // current track.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast confirming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs once; later showDialog calls reuse them and go straight to
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_VIEW_DIALOG:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // An indeterminate dialog that is shown while an info task runs; the task is started
            // from onPrepareDialog, not here.
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup and destroys the dialog so the next
                        // request builds a new one; without a running task the cancel only
                        // dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * For the info dialog, each section is shown only when its text is non-empty, and the scroll
     * position is restored after layout. For the progress dialog, the lookup for pendingTrackItem
     * is chosen and started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_VIEW_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by the "no title" string instead of hiding the
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is restored only when the description section is shown; the
                        // post defers it until the scroll view has measured its content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore previous scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Live streams use a remote lookup, bundled assets an AssetInfoTask with a file
            // descriptor, and anything else a LocalInfoTask. Each completion calls showTrackInfo.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // If an earlier remote lookup for this URL gave nothing, lastBadHtml equals
                    // the URI and the empty result is shown at once instead of contacting the
                    // stream again.
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        RemoteInfoTask task = new RemoteInfoTask(new TrackInfoTaskCallback() {
                            @Override
                            public void onTaskCompleted(String trackUri, LookupResult metadata) {
                                // a stream whose status page gave no result is not looked up again
                                if (metadata == null || metadata == LookupResult.empty()) {
                                    lastBadHtml = trackUri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                }
                else {
                    this.pendingTrackItem = item;
                    TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
                        @Override
                        public void onTaskCompleted(String trackUri, LookupResult metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio277562/playlist_762363_633959_277562";
                            // The asset path joins folder and file name: folder "a/b" with "x.mp3"
                            // gives "a/b/x.mp3"; a null or empty folder leaves just "x.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // below then shows the dialog with an empty result.
                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (mainHandler != null) {
                                // Posting runs showTrackInfo after this prepare call returns, so
                                // the progress dialog is not removed while it is being prepared.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, LookupResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalInfoTask task = new LocalInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (mainHandler != null) {
                // With no pending item there is nothing to look up; the dialog is removed on a
                // later message rather than during its own prepare call.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon, or removed when sharing
        // from the toolbar is switched off.
        if (showShareMenuItem) {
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
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the AndromoActivity overload of onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list can return to it once the
                // expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat submenu choices are consumed only when a playlist exists; otherwise they
                // fall through to the superclass.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // A prepared service supplies the share text: "listening to" plus its now-playing
                // text (unless that is the no_track string), followed by the URL when the current
                // item is a web URL. Without a prepared service the text comes from the playlist's
                // current item; an empty text falls back to the app title.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppTitle.getTitle(this, appNameResId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle choices set the mode but report false, so the superclass also gets
                // the item.
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes every time the
     * menu is about to show; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if the permission is now granted and a
        // request is pending, the storage step continues; otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageForSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds both services once per start cycle, and registers the audio, ringtone and
     * playlist-manager receivers whose broadcasts drive the screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.Quasator.LaguJawa.audio.action.START", null, this, AudioService.class);
            // The cache service is bound together with the audio service, inside the same guard.
            intent.putExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Quasator.LaguJawa.broadcast.STATE_CHANGED");
            filter.addAction("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED");
            filter.addAction("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED");
            filter.addAction("com.Quasator.LaguJawa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Quasator.LaguJawa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Quasator.LaguJawa.Audio277562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Quasator.LaguJawa.Audio277562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Quasator.LaguJawa.Audio277562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Quasator.LaguJawa.Audio277562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Quasator.LaguJawa.Audio277562.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService can still be set from an earlier cycle, so the seek bar is refreshed before
        // the new connection completes.
        updateSeekBar();
    }

    /**
     * When coming back to an expandable playlist, the manager's saved status decides the next
     * step: EXPANDED triggers a new expansion, SAVED reloads the file with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio277562_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and playback state in the activity's preferences each time
        // the activity leaves the foreground.
        savePlaylistPosition();
        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the pause that follows belongs to a configuration change; onPause clears the
        // flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the cache sync,
     * unbinds both services, unregisters all three receivers and drops cached views so the next
     * onStart starts clean.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio277562_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // Also clears refreshPending, so a spinner request does not survive the stop.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running when the activity is destroyed is cancelled, and blinking is
        // stopped so the timer keeps no reference to this activity's views.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinkController.stop();
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour, and the controls bar keeps its current
        // colour; the text colour is applied in either case.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist, so another
     * list in the service does not disturb this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // note that it is playing even if paused
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (isPlayingCurrentPlaylist) {
                if ("com.Quasator.LaguJawa.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = 
                        intent.getStringExtra("com.Quasator.LaguJawa.extra.STATE");
                    intent.getIntExtra("com.Quasator.LaguJawa.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or names no PlayerState.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                    switch (state) {
                        // Stopped: reset progress, show play, stop blinking, and clear the title
                        // unless it already shows no_track.
                        case Stopped:
                            resetProgress();

                            updatePlayPauseVisibility(false);

                            stopBlinking();
                            
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                   setTrackTitle(""); 
                                }
                            }
                                                        
                            break;
                        // Preparing: show the service's title, show pause, and reset the elapsed
                        // time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseVisibility(true);

                            stopBlinking();
                            
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            
                            setCurrentTime("0:00");
                            
                            break;
                        // Playing: refresh the seek bar, which also schedules progress updates,
                        // show pause and stop blinking.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseVisibility(true);

                            // turn off blinking time indicator now that playing
                            stopBlinking();

                            break;
                        // Paused: show play and let the elapsed time blink.
                        case Paused:
                            updatePlayPauseVisibility(false);

                            // turn on blinking time indicator while paused
                            startBlinking();
                            
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, since each row shows its track's play
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.Quasator.LaguJawa.broadcast.POSITION_CHANGED".equals(action)) {
                    // Positions are applied only while the seek bar is cached, that is between
                    // updateSeekBar and onStop.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.Quasator.LaguJawa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                }
                else if ("com.Quasator.LaguJawa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = 
                        intent.getStringExtra("com.Quasator.LaguJawa.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty one becomes "" when the service
                    // is stopped and the title already holds a real value, so the stopped title
                    // stays blank.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            AudioService.PlayerState serviceState = audioService.getPlayerState();
                             if (serviceState == AudioService.PlayerState.Stopped) {
                            	 // service is stopped; if previously valid value set, preserve it
                                 if (statusText != null) {
                                     if (!statusText.equals(getString(R.string.no_track))) {
                                         nowPlayingText = "";
                                     }
                                 }
                             }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.Quasator.LaguJawa.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.Quasator.LaguJawa.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title; a missing message leaves the
                    // title as it is.
                    String error = intent.getStringExtra("com.Quasator.LaguJawa.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
        
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * One listener serves both buttons, telling them apart by the button constant; a back press or
     * outside touch goes to the cancel listener.
     */
    private void showChoiceDialog(String question, 
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A device without a TelephonyManager is treated as having a phone; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With a refresh item the spinner is shown at once; without one the request is remembered in
     * refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.action_view_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        // stop the progress animation, if any
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }


    /**
     * Gives "" when there is no item or neither title nor URI, the URI when there is no title, and
     * otherwise the title with available details in brackets. For example title "T", artist "A",
     * no album and year "1999" gives "T (A, 1999)", followed by the URL for a web item. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            String uri = item.uri;
            if (title == null || title.length() == 0) {
                if (uri == null || uri.length() == 0) {
                    nowPlaying = "";
                }
                else {
                    nowPlaying = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
        
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
        
                if (item.isWebUrl()) {
                    // append item URL
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
    
        }

        // Wrapped in the listening_to text unless empty, so that callers fall back to the app name.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }

        return nowPlaying;
    }

    /**
     * Off shows the shuffle icon in the dimmer colour; SHUFFLE keeps the current drawable and
     * tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode currentMode)
    {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (currentMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Applies the mode to the local list and the service's list, persists it and confirms it.
     * Local setting is needed when no service is connected.
     */
    private void applyShuffleMode(Playlist.ShuffleMode newMode, String changeText)
    {
        // must be set here in case doesn't have service
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // shuffle the service's copy unless it is the same list as ours
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIcon(newMode);

        // Persisted under PLAYLIST_MODE, where getShuffleMode reads it; commit writes
        // synchronously.
        SharedPreferences prefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        // show confirmation text
        if (changeText != null && changeText.length() > 0) {
            showToast(changeText);
        }
    }


	/**
	 * ONE_TRACK switches to the repeat-one icon; both active modes use the accent, while OFF uses
	 * the dimmer icon colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode currentMode)
	{
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (currentMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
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
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}


	/**
	 * Sets the mode on the service and the local list, then redraws, persists under REPEAT_MODE
	 * and shows the optional confirmation.
	 */
	private void applyRepeatMode(Playlist.RepeatMode newMode, String changeText)
	{
        if (audioService != null) {
        	audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
        	playlist.repeatMode = newMode;
        }
        
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // show confirmation text
        if (changeText != null && changeText.length() > 0) {
            showToast(changeText);
        }
	}

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
        new SeekBar.OnSeekBarChangeListener() {
            // Only user drags matter. The service seeks only when it plays this playlist, but the
            // elapsed-time label follows the thumb in every case.
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // user is dragging seek bar
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));

                }
            }
        
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
   
	/**
	 * A null URL counts as not different, so no remote lookup is made for it.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}


    /**
     * Before API 23 (Build.VERSION_CODES.M) apps need no runtime grant to write system settings.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50, and onActivityResult resumes from there; the negative button or a cancel drops the
     * pending request.
     */
    private void requestWriteSettingsAndSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = 
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(
                        		Uri.parse("package:com.Quasator.LaguJawa"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                // considered same as "no"
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

	/**
	 * Request code for the write-settings screen; it must differ from the sound request types 1 to
	 * 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	

    /**
     * Re-posts itself every 1000 ms while the service is playing, and stops once playback stops or
     * the seek bar is cleared in onStop. A position of -1 (live stream) shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // live stream position is -1
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // schedule next change
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    

    /**
     * Pause is shown only when the service is busy with this playlist; otherwise play is shown.
     */
    private void updatePlayPauseVisibility(boolean isBusy) {
        boolean showPause = isBusy && isPlayingCurrentPlaylist();
        
        if (playButton == null) {
        	playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPause) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Gives the manager an empty playlist carrying only path, type, modes and owner through its
     * static setter, plus the resource IDs of the four track arrays. The manager expands the
     * tracks and saves them to the JSON file. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING,
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = 
            new Intent(
                "com.Quasator.LaguJawa."
                   + "Audio277562" + ".PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio277562_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = 
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio277562/playlist_762363_633959_277562";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio277562_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio277562_track_files);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio277562_track_titles);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio277562_track_descriptions);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio277562_track_types);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
            "Audio277562_playlist.json");
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            true);
        startService(intent);

        startRefreshAnimation();

    }
	

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved first row. A pending playOnConnect starts track 0 if the service is stopped, or paused
     * on some other list.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                	new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio277562));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int startAt = 
                    prefs.getInt(LIST_INDEX_PROPERTY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(startAt);
                }
            }

            if (playOnConnect && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || 
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    // start playback of this playlist as soon as possible
                    playTrackAt(0);
                }
                playOnConnect = false;
            }
        }
        
    }


	/**
	 * Read from shared preferences with OFF as default. valueOf throws on a stored name that is
	 * not a RepeatMode, and the playlist, service and OFF fallbacks are used only if no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
        	result = 
    	        	Playlist.RepeatMode.valueOf(
    	    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
        	if (playlist != null) {
            	result = playlist.repeatMode;
        	}
        	else if (audioService != null) {
        		result = audioService.getRepeatMode();
        	}
        	else {
        		result = Playlist.RepeatMode.OFF;
        	}
        }
		return result;
	}

	/**
	 * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.Quasator.LaguJawa.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
        	result = 
    	        	Playlist.ShuffleMode.valueOf(
    	    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
        	if (playlist != null) {
            	result = playlist.shuffleMode;
        	}
        	else if (audioService != null) {
        		result = audioService.getShuffleMode();
        	}
        	else {
        		result = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
		return result;
	}

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) together with the playlist's
     * player state and current index in the activity's own preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // needed so position can be restored
            int position = 
            		layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PROPERTY, position);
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
     * True only when both exist and the service's playlist is the same list as this activity's,
     * whatever the play state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
    	return audioService != null && playlist != null && 
    			(playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Looks the seek bar up again on every call. With this playlist in the service it is enabled,
     * its maximum is the duration, and the elapsed and total times are filled in, a -1 value
     * showing "0:00". Periodic updates start if playing; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                	seekBar.setMax(audioService.getDuration());
                	// if title is not set, set to service's current title
                	if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
            		}
	                int position = audioService.getCurrentPosition();
	                if (position != -1) {
	                    seekBar.setProgress(position);
	                    setCurrentTime(TimeFormat.format(position));
	                }
	                else {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                }
	                int duration = audioService.getDuration();
	                if (duration != -1) {
	                    setTotalTime(TimeFormat.format(duration));
	                }
	                else {
	                    setTotalTime("0:00");
	                }
	                
	                if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
	                }
    
                }
                else {
                	// An unprepared service gives no duration, so only the thumb is reset.
                	seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                
	            // Also sets play or pause by whether the service is playing right now.
	            updatePlayPauseVisibility(audioService.isPlaying());
        	}
            else {
                // no playlist loaded, so disable seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write the
     * JSON file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = 
            new Intent(
                "com.Quasator.LaguJawa."
                   + "Audio277562" + ".PlaylistManager.action.SAVE",
                null,
                this,
                Audio277562_PlaylistManager.class);
        intent.putExtra("com.Quasator.LaguJawa.PlaylistManager.extra.FILENAME",
			"Audio277562_playlist.json");
        Audio277562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only with a bound cache service, a non-empty URI and a file at the cache path for that
     * URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }



    /**
     * Reconciles cache entries with reality in the background: entries marked downloaded whose
     * file is missing or whose caching is off are reset, queued downloads start when auto-download
     * is on, and play states are corrected from the service. It returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio277562 activity;



        @Override
        protected void onCancelled() {
        }



        @Override
        protected Boolean doInBackground(Object... params) {
            boolean trackListAltered;
            
            // Without a playlist or bound cache service there is nothing to reconcile.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row matches it.
                    AudioItem currentItem = 
                            playingCurrentPlaylist ?
                                activity.audioService.getCurrentItem() :
                                AudioItem.empty();
                                
                    int trackCount = activity.playlist.size();
                    trackListAltered = false;
                    // Cancellation is checked before each track, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        
                        if (audioItem != null) {
                        
                            String fromUri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // Example: a track marked downloaded whose cached file was
                                // deleted, or any downloaded track while caching is disabled, is
                                // marked not downloaded.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(fromUri))) {
                                    activity.cacheService.setDownloadComplete(fromUri, false);
                                    trackListAltered = true;
                                }
                                
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingCurrentPlaylist || !isCurrentAudioItem)) {
                                    activity.cacheService.setStatus(fromUri, 
                                        CacheItem.CacheState.STOPPED);
                                    trackListAltered = true;
                                }
                            }
                            
                            // The current item's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (playingCurrentPlaylist && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        trackListAltered = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        trackListAltered = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    trackListAltered = true;
                                }
                            }
                        }
                    }
                }
                else {
                    
                    // Without the audio service only the downloaded-file check runs.
                    int trackCount = activity.playlist.size();
                    trackListAltered = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.contains(fromUri)
                                    && activity.cacheService.getItem(fromUri).downloaded
                                    && !(cacheEnabled && activity.isCachedFileAvailable(fromUri))) {
                                activity.cacheService.setDownloadComplete(fromUri, false);
                                trackListAltered = true;
                            }
                        }
                    }
                }
            }
            else {
                trackListAltered = false;
            }
           
            return trackListAltered;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task ran to the end and reported a change.
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                // track list altered, so notify adapter that list has changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Gives the service a newly loaded playlist while keeping its place. At both call sites the
     * playlist field already refers to newPlaylist. If the service's list is not identical to it
     * and not the same list, the service is left alone. Otherwise the service's track is located
     * in the new list by index, then by item, then by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logDebugInfo();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // track where service is now
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 no longer holds its current item, so the item is
                    // searched in the new list, then its URI; -1 leaves the new list's index
                    // unchanged.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOfItem(currentItem);
                            if (position == -1) {
                                // find first occurrence by URI
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied whenever the service has a list, so rows show the
                // right state after the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.failedTrackCount = 0;
        }
    }


    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the local one, a
     * missing saved list leads to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.Quasator.LaguJawa.Audio277562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service exists and either
                // has no list or holds one that is the same as the old local list; false without a
                // service or when it plays another list.
                boolean updateService = !(audioService == null || 
                		audioService.getPlaylist() != null && 
                		!audioService.getPlaylist().isSameAs(playlist));

                // Restore repeat/shuffle state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio277562_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                
                    refreshTrackList();
    
                    updateModeIcons();
    
                    // The loaded list is written back through the manager straight away.
                    savePlaylist();
                    
                    if (updateService) {
	                    // transfer current list to service
                        audioService.setPlaylist(playlist);
                        audioService.failedTrackCount = 0;
	                }

                    // The seek bar and blinking are refreshed, since the service may already be
                    // playing or paused on this list.
                    updateSeekBar();
                    
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        // turn on blinking time indicator if paused
                        startBlinking();
                    }

                }
            }
            else if ("com.Quasator.LaguJawa.Audio277562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is built by expanding the resource arrays.
                expandPlaylist();
            }
            else if ("com.Quasator.LaguJawa.Audio277562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, since the
                // expansion request already asked the manager to save; the spinner is stopped even
                // if no playlist came back.
                boolean updateService = !(audioService == null || 
                		audioService.getPlaylist() != null && 
                		!audioService.getPlaylist().isSameAs(playlist));

                // Restore repeat/shuffle state
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio277562_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateModeIcons();

                    if (updateService) {
                       // transfer current list to service
                       audioService.setPlaylist(playlist);
                       audioService.failedTrackCount = 0;
                    }
                }
                
                stopRefreshAnimation();
            }
            else if ("com.Quasator.LaguJawa.Audio277562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do for now
            }
            else if ("com.Quasator.LaguJawa.Audio277562.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.Quasator.LaguJawa.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // Enum.valueOf throws if the STATUS extra names no PlaylistStatus; only
                    // ERROR_EXPANDING changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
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
    
}

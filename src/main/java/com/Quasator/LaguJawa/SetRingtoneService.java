/*
 * Runs each request on the IntentService's worker thread. onHandleIntent reads the three extras
 * and hands them to setRingtone. An IOException from any step becomes the ERROR broadcast in place
 * of RINGTONE_SET. setRingtone works in a fixed order: choose the folder, copy the bytes, replace
 * the media store row, then set the default, so the default changes only after a row was inserted
 * for the written copy.
 */
package com.Quasator.LaguJawa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist's track as the ringtone, notification sound or alarm sound: copies it (an
 * asset of the playlist's folder, or a local file) to the shared Ringtones, Notifications or
 * Alarms folder, registers the copy with the media store, makes it the default of its type, and
 * broadcasts RINGTONE_SET, or ERROR when the track cannot be copied or registered.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Carries a Parcelable AudioItem, read with getParcelableExtra; its uri, title and isAsset()
     * decide what is copied and how it is listed.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.Quasator.LaguJawa.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.Quasator.LaguJawa.SetRingtoneService.AUDIO_FOLDER";
    /**
     * An int of RingtoneManager's TYPE_ constants. A missing extra means TYPE_RINGTONE, and any
     * value other than TYPE_NOTIFICATION or TYPE_ALARM is copied to the Ringtones folder.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Neither broadcast carries extras, so receivers learn only whether the request succeeded.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.Quasator.LaguJawa.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.Quasator.LaguJawa.SetRingtoneService.ERROR";

    /**
     * The name given to super names the IntentService's worker thread.
     */
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try
        {
            setRingtone(item, folder, type);
            action = BROADCAST_RINGTONE_SET;
        } catch (IOException e)
        {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        // Every category on an intent must appear in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to hear these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException
    {
        // Example: TYPE_ALARM picks Alarms, while TYPE_RINGTONE or an unknown type falls through
        // to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored; if the folder cannot be made, opening the
        // FileOutputStream below throws the IOException.
        dir.mkdirs();
        // The copy keeps the track's file name, so a uri of songs/lagu.mp3 becomes lagu.mp3 in the
        // chosen folder, and setting the same track again overwrites that copy.
        File copy = new File(dir, new File(item.uri).getName());

        InputStream in;
        if (item.isAsset())
        {
            // an asset's uri is relative to the playlist's folder, as the screens open it
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else
        {
            in = new FileInputStream(item.uri);
        }
        // The nested try blocks close the output before the input, and close the input even when
        // the output file cannot be opened.
        try
        {
            // If writing fails midway, the partial copy stays on disk but nothing is registered,
            // since the IOException skips the media store steps.
            OutputStream out = new FileOutputStream(copy);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            } finally
            {
                out.close();
            }
        } finally
        {
            in.close();
        }

        String path = copy.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is looked up from the copy's extension, so lagu.mp3 is looked up as mp3.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(copy.getName())));
        // At most one of the three flags is true, and IS_MUSIC is false, so the copy is not listed
        // as a song.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The delete and the insert both use this table URI, chosen by the media store from the
        // copy's path.
        Uri mediaUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // a track set before is registered anew, not twice
        getContentResolver().delete(mediaUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri ringtoneUri = getContentResolver().insert(mediaUri, values);
        // A null URI means no row was made; the thrown IOException turns into the ERROR broadcast
        // and the old default stays.
        if (ringtoneUri == null)
        {
            throw new IOException("The media store did not take " + path);
        }
        // Runs last, so a failed copy or insert never changes the system default for this type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
    }
}

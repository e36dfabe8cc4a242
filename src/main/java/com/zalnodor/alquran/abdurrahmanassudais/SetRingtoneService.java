/*
 * Copies one track, from the app's assets or over the network, into the public Alarms,
 * Notifications or Ringtones folder picked by RINGTONE_TYPE. It registers the copy with the media
 * store and makes the resulting content URI that type's default sound. Each non-null intent ends
 * in one broadcast: RINGTONE_SET, whose action is switched to ERROR with an ERROR_MESSAGE extra if
 * a step throws. From Android Q the file is written through a media store row; earlier it is
 * written straight to the folder and then registered by path.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track (AUDIO_ITEM, an asset under AUDIO_FOLDER or a remote file) the device's default
 * sound of RINGTONE_TYPE, a RingtoneManager type: copies it into the shared storage folder for
 * that type, registered with the media store, and sets it as that type's default. Answers with
 * RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.zalnodor.alquran.abdurrahmanassudais.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // With no AUDIO_ITEM extra, item.uri below throws a NullPointerException, which the catch
        // reports as ERROR.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE; any type other than alarm or notification
        // goes to the Ringtones folder.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent(RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file name is the URI's last segment, "recitations/001.mp3" giving "001.mp3";
            // with no path segment the title is used.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null) name = item.title;
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the name's extension, with "audio/mpeg" when the guess
            // finds none.
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            // The three flags mark the one sound list the entry belongs to, and IS_MUSIC false
            // keeps it out of music listings.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage takes new files through the media store only.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The row is inserted first, and the copy is written through the store's output
                // stream for it.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("The media store refused " + name);
                copy(item, folder, resolver.openOutputStream(uri));
            } else {
                // Before Q the file is written directly, then registered by its DATA path;
                // getContentUriForPath picks the store table that matches the path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException("The media store refused " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            broadcast.setAction(ERROR);
            // Same extra key that FileDownloader uses for its error text.
            broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.ERROR_MESSAGE", e.toString());
        }
        sendBroadcast(broadcast);
    }

    private void copy(AudioItem item, String folder, OutputStream to) throws IOException {
        String path = item.uri;
        // Local tracks are asset paths under the folder: folder "audio" and uri "001.mp3" open
        // "audio/001.mp3"; an empty or null folder uses the uri as is.
        if (!item.isRemote() && folder != null && folder.length() > 0) path = folder + "/" + path;
        // The try-with-resources also closes the caller's output stream, so copy owns it once
        // called.
        try (InputStream in = item.isRemote() ? new URL(path).openStream() : getAssets().open(path);
             OutputStream out = to) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }
}

package com.zalnodor.alquran.abdurrahmanassudais;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's private file named by extra.FILENAME and answers
 * with LOADED (the map in extra.AUDIO_CACHE), CANCELLED when the service was stopped meanwhile,
 * or ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.FILENAME", fileName);
        AudioCacheMap map = new AudioCacheMap();
        try {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                map.readFrom(in);
            } catch (FileNotFoundException e) {
                // nothing saved yet
            }
            if (cancelled) {
                broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheLoader.broadcast.CANCELLED");
            } else {
                broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUDIO_CACHE", map);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}

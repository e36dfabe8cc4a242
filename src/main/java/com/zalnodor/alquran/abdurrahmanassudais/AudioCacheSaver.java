/*
 * Runs on the IntentService worker thread, one request at a time, and reports the outcome with a
 * default-category broadcast that echoes the file name, so a receiver can tell which save it
 * answers.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map in extra.AUDIO_CACHE to the app's private file named by
 * extra.FILENAME and answers with SAVED, CANCELLED when the service was stopped before it
 * wrote, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        try {
            // Checked once, before writing; a stop during the write still ends in SAVED or ERROR.
            if (cancelled) {
                broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheSaver.broadcast.CANCELLED");
            } else {
                // Rebuilt through AudioCacheMap.CREATOR; a missing extra gives null, and the
                // resulting NullPointerException is caught below as ERROR.
                AudioCacheMap map = intent.getParcelableExtra("com.zalnodor.alquran.abdurrahmanassudais.extra.AUDIO_CACHE");
                // MODE_PRIVATE replaces earlier content; try-with-resources flushes and closes the
                // buffer before SAVED is set.
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                    map.writeTo(out);
                }
                broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheSaver.broadcast.SAVED");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast.setAction("com.zalnodor.alquran.abdurrahmanassudais.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}

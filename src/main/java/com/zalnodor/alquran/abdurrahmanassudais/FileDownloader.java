/*
 * Runs HTTP downloads requested by intents one after another on the IntentService worker thread.
 * Each download is reported through broadcasts named BROADCAST plus DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR, all carrying FROM_URI, TO_PATH and AUTOPLAY. Cancelling works through the
 * shared concurrent set. onStartCommand adds the URI at once on the main thread, and the running
 * copy loop checks it between reads. The same CANCEL intent, queued behind the downloads, removes
 * the URI when its turn comes.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH over HTTP, one download at a time, and answers with
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A response whose MIME type is in
 * extra.UNACCEPTABLE_MIME_TYPES is refused. FileDownloader.action.CANCEL with extra.FROM_URI
 * stops that download, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.zalnodor.alquran.abdurrahmanassudais.extra.";
    private static final String BROADCAST = "com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.zalnodor.alquran.abdurrahmanassudais.FileDownloader.action.CANCEL";

    /**
     * URIs cancelled by a CANCEL that has not reached the queue yet; once it does, every download
     * started before it has ended.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, before it waits in the queue, which is why a
     * cancel here can reach a download already running; super then queues the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) cancelled.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By now every download queued before the CANCEL has ended, so clearing the URI keeps
            // a later request for it from being cancelled too.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // Sent before connecting, so a failed connection still yields DOWNLOADING followed by
        // ERROR.
        broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 counts as success; any other code, such as 206 or 404, becomes ERROR.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(fromUri + ": HTTP " + code);
            String mimeType = connection.getContentType();
            // Drops parameters and case: "Text/HTML; charset=UTF-8" becomes "text/html", so the
            // refused list must hold lower-case bare types.
            if (mimeType != null) mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptable != null && unacceptable.contains(mimeType))
                throw new IOException(fromUri + ": unacceptable type " + mimeType);
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // The cancel check comes before every read, so a cancel stops the copy within one
                // 16 KiB chunk, and a queued download of a cancelled URI writes nothing.
                for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcast("CANCELLED", fromUri, toPath, autoplay, null);
            } else {
                broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            }
        } catch (IOException e) {
            // Any IOException removes the partial file before ERROR is sent, including a
            // FileNotFoundException when mkdirs could not create the folder.
            file.delete();
            broadcast("ERROR", fromUri, toPath, autoplay, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(String what, String fromUri, String toPath, boolean autoplay, String error) {
        Intent broadcast = new Intent(BROADCAST + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
        broadcast.putExtra(EXTRA + "TO_PATH", toPath);
        broadcast.putExtra(EXTRA + "AUTOPLAY", autoplay);
        if (error != null) broadcast.putExtra(EXTRA + "ERROR_MESSAGE", error);
        sendBroadcast(broadcast);
    }
}

/*
 * Fetches a Shoutcast v1 server's status line for a live stream in the background and turns it
 * into a ShoutcastInfo. Any network failure or malformed body yields ShoutcastInfo.empty() rather
 * than an exception.
 */
package com.zalnodor.alquran.abdurrahmanassudais;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Executed with a live stream's URI: reads its Shoutcast v1 server's status page 7.html, whose
 * body is "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public ShoutcastInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            // The server answers any client but a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The size check runs before each read, so the body stops near 64 KiB and can
                // overrun it by less than one 4 KiB buffer.
                for (int n; body.size() < 65536 && (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            }
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static ShoutcastInfo parse(String html) {
        // Tags are stripped and the split is capped at seven, so commas stay in the title:
        // "<body>3,1,10,100,5,128,A, B</body>" yields song title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return ShoutcastInfo.empty();
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The status field, the second, is what fills online.
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}

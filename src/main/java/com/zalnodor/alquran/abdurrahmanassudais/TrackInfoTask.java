package com.zalnodor.alquran.abdurrahmanassudais;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches what is known about a track in the background and hands it to its callback on the
 * main thread: ShoutcastInfo.empty() when nothing could be read.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    public interface Callback {
        void fetchCompleted(ShoutcastInfo info);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.fetchCompleted(info);
    }

    interface TagSource {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /**
     * What a track's tags say: its title (after its artist, when known) and bitrate.
     */
    static ShoutcastInfo readTags(TagSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && artist == null && bitrate == null) return ShoutcastInfo.empty();
            ShoutcastInfo info = new ShoutcastInfo();
            info.online = 1;
            info.songTitle = (artist == null) ? String.valueOf(title) : (title == null) ? artist : artist + " - " + title;
            if (bitrate != null) info.bitrate = Integer.parseInt(bitrate) / 1000;
            return info;
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }
}

package com.zalnodor.alquran.abdurrahmanassudais;

import java.util.HashMap;

/**
 * Executed with a track's URI: reads what the track's own tags say.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
    public UrlTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        return readTags(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }
}

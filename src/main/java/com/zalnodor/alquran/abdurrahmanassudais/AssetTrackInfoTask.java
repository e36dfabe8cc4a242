package com.zalnodor.alquran.abdurrahmanassudais;

import android.content.res.AssetFileDescriptor;

/**
 * Executed with an asset track's file descriptor, which it closes: reads what the track's own
 * tags say.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor afd = files[0];
        return readTags(retriever -> {
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        });
    }
}

package com.zalnodor.alquran.abdurrahmanassudais;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The app has no setting for another mode than STREAM.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.STREAM;
    }
}

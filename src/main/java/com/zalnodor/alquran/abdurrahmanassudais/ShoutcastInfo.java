package com.zalnodor.alquran.abdurrahmanassudais;

/**
 * What a stream's server, or a track's own tags, tell about it. empty(), compared by identity,
 * stands for nothing known.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /**
     * Not 0 while the stream is up.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * kbit/s.
     */
    public int bitrate;
    String songTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

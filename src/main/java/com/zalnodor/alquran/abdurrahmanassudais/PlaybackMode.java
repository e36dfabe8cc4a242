package com.zalnodor.alquran.abdurrahmanassudais;

/**
 * How the player gets a track: this app streams it.
 */
public enum PlaybackMode {
    STREAM
}

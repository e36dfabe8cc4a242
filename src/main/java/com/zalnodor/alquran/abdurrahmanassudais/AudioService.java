package com.zalnodor.alquran.abdurrahmanassudais;

public class AudioService {
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }
}

package com.zalnodor.alquran.abdurrahmanassudais;

/**
 * Where the playlist manager stands; stored by name in its SharedPreferences.
 */
public enum ManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

package com.dranotix.lib.sanetime;

/**
 * Chooses the SharedPreferences that SecureTimeStorage writes to.
 */
public enum TimeStoragePolicy {

    /** The app's default SharedPreferences. */
    DEFAULT,

    /** The library's own preferences file, com.dranotix.lib.sanetime.preferences. */
    LIB_PREFERENCES
}

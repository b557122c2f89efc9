package de.jalviria.subliminal.utils;

/**
 * State of mediaplayer
 */
public enum mpState {
    /** mediaplayer is not initialized */
    NOT_INITALIZED,
    /** mediaplayer is initialized */
    INITIALIZED,
    /** mediaplayer is paused */
    PAUSED,
    /** mediaplayer is stopped */
    STOPPED,
    /** mediaplayer is playing */
    PLAYING
}

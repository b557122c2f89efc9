/*
 * Mixed set of constant tags; getPathForObject in Helper switches on MUSIC, MODULE and NO_TYPE.
 */
package de.jalviria.subliminal.utils;

public enum cVal {
    HISTORY,
    FAVORITES,
    PREVIOUS,
    NEXT,
    LOCKED,
    DOWNLOADING,
    MUSIC,
    MODULE,
    COVER,
    NO_TYPE,
    LOGIN,
    RESETPW,
    REGISTER,
    DOWNLOAD_FINISHED,
    DOWNLOAD_FAILED,
    SUBLIMINAL
}

package de.jalviria.subliminal.utils;

/**
 * Which header buttons Main shows.
 */
public enum HeaderVersion {
    HOME,
    PAGE,
    DETAIL,
    SESSION
}

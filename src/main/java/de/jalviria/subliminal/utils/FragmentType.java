package de.jalviria.subliminal.utils;

/**
 * Screens Main shows in its main container.
 */
public enum FragmentType {
    SELECT_MODULE,
    PURCHASE_MODULE,
    PLAYLIST_MODULE,
    PLAY_MODULE,
    MODULE_DETAIL,
    SETTINGS,
    INFO,
    INTRO,
    FAQ,
    SUPPORT
}

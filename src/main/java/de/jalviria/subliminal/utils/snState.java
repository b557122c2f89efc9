package de.jalviria.subliminal.utils;

/**
 * State of sessionnotification
 */
public enum snState {
    /** sessionnotification is empty */
    EMPTY,
    /** sessionnotification is ready to play */
    READY,
    /** is playing at the moment */
    ACTIVE
}

package de.jalviria.subliminal.utils;

/**
 * download types of a module
 */
public enum downloadtype {
    PREVIEW,
    MAIN,
    SUBLIMINAL,
    COVER
}

/*
 * Enum of four constant media labels.
 */
package de.jalviria.subliminal.utils;

public enum Media {
    UP,
    DOWN,
    MAIN,
    BG
}

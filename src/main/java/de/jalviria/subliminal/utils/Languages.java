/*
 * Enum of the two language codes, DE and EN.
 */
package de.jalviria.subliminal.utils;

public enum Languages {
    DE,
    EN
}

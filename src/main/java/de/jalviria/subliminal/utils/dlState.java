package de.jalviria.subliminal.utils;

/**
 * downloadState of a module
 */
public enum dlState {
    IN_PROGRESS,
    FAILED,
    SUCCESS,
    NOT_STARTED
}

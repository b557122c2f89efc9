/*
 * Holds the media content control permission name as a string constant, grouped in a nested
 * permission class.
 */
package de.jalviria.subliminal;

@SuppressWarnings("MissingPermission")
public final class Manifest {
    public final static class permission {
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}

package de.jalviria.subliminal.utils;

/**
 * This enum is used for various flags to communicate between separate parts of
 * this app.
 *
 */
public enum Flags {
	/** the GUI was successfully refreshed by the GUI module */
	CHECK_GUI_REFRESH_SUCCESS,
	/** signals the GUI should be refreshed. */
	REFRESH_VIEWS,
	/**
	 * Inserting or reordering constants here changes their ordinal() values, which matters
	 * wherever a flag is stored or compared by position.
	 */
	CHECK_AVAILABILITY,
	CHECK_DOWNLOAD_STATE,
	DOWNLOAD_REMAINING_FILES,
	CHECK_PURCHASES,
	/** signals there is no new data */
	NO_UPDATE,
	NEW_TRACK,
	RESUME_TRACK,
	SYNCED,
	/** signals the playlist could be changed but nothing more meaningful */
	REFRESH_PLAYLIST_ONLY,
	/** signals the current track should be skipped. */
	AUTO_NEXT_TRACK;
}

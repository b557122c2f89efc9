/*
 * Callback fired when the favorite button of a history list entry is tapped.
 */
package de.jalviria.subliminal.utils;

import android.view.View;

public interface HistoryListListener {
    void onBtnFavorite(int moduleId, int categoryValue, View view);
}

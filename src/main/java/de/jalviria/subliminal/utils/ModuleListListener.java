/*
 * Callbacks through which a module list reports info, play and selection taps; play also passes an
 * optional position.
 */
package de.jalviria.subliminal.utils;

import android.view.View;

import de.jalviria.subliminal.models.Module;

public interface ModuleListListener {
    void onModuleInfo(Module module, View view);
    void onModulePlay(Module module, View view, Integer position);
    void onModuleSelected(Module module, View view);
}

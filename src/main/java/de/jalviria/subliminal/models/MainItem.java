/*
 * Wraps either a module or a background music track and records which one it holds in its cVal
 * type.
 */
package de.jalviria.subliminal.models;

import de.jalviria.subliminal.utils.cVal;

public class MainItem {
    private Module module;
    private MusicTrack bgTrack;
    private cVal type;

    // Constructor
    public MainItem(Module module, MusicTrack bgTrack) {
        // The module wins when both are passed, so bgTrack stays null; with neither passed, type
        // stays null and both getters return null.
        if (module != null) {
            this.type = cVal.MODULE;
            this.module = module;
        } else if (bgTrack != null) {
            this.type = cVal.MUSIC;
            this.bgTrack = bgTrack;
        } else {
            this.type = null;
        }
    }

    public cVal getType() {return type;}
    public Module getModule() {return module;}
    public MusicTrack getBgtrack() {return bgTrack;}
}

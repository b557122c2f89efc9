/*
 * Keeps the playback state of one session: the ordered module playlist, the music track, volumes,
 * player states, a current track index and a count of playthroughs. Each method that replaces or
 * edits the module list calls updateReadyState, so sessionState drops to EMPTY when the list
 * empties and becomes READY when modules arrive. Track navigation wraps around both ends of the
 * list.
 */
package de.jalviria.subliminal.models;

import de.jalviria.subliminal.utils.mpState;
import de.jalviria.subliminal.utils.snState;

import java.util.ArrayList;
import java.util.List;

public class Session {
    Integer id;
    List<Module> moduleList = new ArrayList<>();
    MusicTrack musicTrack;
    float masterVolume;
    float musicVolume;
    boolean audible;
    mpState playerState = mpState.NOT_INITALIZED;
    mpState bgPlayerState = mpState.NOT_INITALIZED;
    snState sessionState;
    int current_track_number = 0;
    int playthroughs = 0;

    public Session(float masterVolume, float musicVolume, boolean audible, MusicTrack musicTrack, snState sessionState, int current_track_number) {
        this.masterVolume = masterVolume;
        this.musicVolume = musicVolume;
        this.audible = audible;
        this.musicTrack = musicTrack;
        this.sessionState = sessionState;
        this.current_track_number = current_track_number;
    }

    /**
     * Sets EMPTY directly because the list is emptied first; volumes, music track, audible flag
     * and playthroughs are kept.
     */
    public void clear() {
        this.moduleList.clear();
        this.current_track_number = 0;
        this.playerState = mpState.NOT_INITALIZED;
        this.bgPlayerState = mpState.NOT_INITALIZED;
        this.sessionState = snState.EMPTY;
    }

    public void addModule(Module module) {
        this.moduleList.add(module);
        updateReadyState();
    }

    /**
     * Matches by id and removes only the first match. The break stops the for-each right after the
     * removal, so the iterator never steps on the changed list. A null id on moduleToRemove
     * throws.
     */
    public void removeModule(Module moduleToRemove) {
        for (Module mod : this.moduleList) {
            if (moduleToRemove.getId().equals(mod.getId())) {
                this.moduleList.remove(mod);
                break;
            }
        }
        updateReadyState();
    }

    public void setMusicTrack(MusicTrack musicTrack) {this.musicTrack = musicTrack;}
    public void setAudible(boolean audible) {this.audible = audible;}
    public boolean getAudible() {return this.audible;}
    public void setMusicVolume(float volume) {this.musicVolume = volume;}
    public float getMusicVolume() {return this.musicVolume;}
    public void setMasterVolume(float volume) {this.masterVolume = volume;}
    public float getMasterVolume() {return this.masterVolume;}
    public Integer getId() {return id;}
    public void setId(int id) {this.id = id;}
    public int getCurrentTrackNumber() {return this.current_track_number;}
    /**
     * The given list itself becomes the session's list, so changes made through the caller's
     * reference show up here.
     */
    public void setModuleList(List<Module> list) {
        this.moduleList = list;
        updateReadyState();
    }
    public void setPlayerState(mpState state) {this.playerState = state;}
    public mpState getPlayerState() {return this.playerState;}
    public void setSessionState(snState state) {this.sessionState = state;}
    public snState getSessionState() {return this.sessionState;}
    public MusicTrack getMusicTrack() {return musicTrack;}
    public void setCurrentTrackNumber(int current_track_number) {this.current_track_number = current_track_number;}

    /**
     * The list must not be empty, or get throws IndexOutOfBoundsException; an out-of-range index
     * is also written back as 0.
     */
    public Module getCurrentModule() {
        // Wrap around when the track number is past the end of the list
        if (current_track_number >= moduleList.size()) {
            current_track_number = 0;
        }
        return moduleList.get(current_track_number);
    }

    public void resetPlaylist() {
        playerState = mpState.NOT_INITALIZED;
        bgPlayerState = mpState.NOT_INITALIZED;
        sessionState = snState.EMPTY;
        // Must follow setting EMPTY: with modules in the list it then promotes the state to READY,
        // otherwise it stays EMPTY.
        updateReadyState();
        current_track_number = 0;
        playthroughs = 0;
    }

    public List<Module> getModuleList() {return this.moduleList;}

    /**
     * Returns a 1-based position by id: for list A, B, C and module B it returns 2. A null or
     * empty list, or an id not found, gives null.
     */
    public Integer getModulePosition(Module module) {

        if (this.moduleList != null && this.moduleList.size() > 0) {
            int pos = 0;
            for (Module mod : this.moduleList) {
                if (mod.getId().equals(module.getId())) {
                    // We found the module
                    return (pos+1);
                } else {
                    pos++;
                }
            }
        }
        return null;
    }

    public Integer getTrackcount() {
        return moduleList.size();
    }

    public Module getPreviousTrack() {
        // Before any playthrough there is no track before the first, so null; after one, stepping
        // back from index 0 wraps to the last module.
        if (current_track_number == 0 && playthroughs == 0) {
            return null;
        } else if (current_track_number == 0 && playthroughs >= 1) {
            return moduleList.get(moduleList.size()-1);
        } else {
            return moduleList.get(current_track_number-1);
        }
    }

    /**
     * Wraps after the last module: index 2 of three modules gives index 0. The stored index is not
     * changed.
     */
    public Module getNextTrack() {
        int next_track_number = current_track_number+1;
        if (next_track_number >= moduleList.size()) {
            next_track_number = 0;
        }
        return moduleList.get(next_track_number);
    }

    public void registerNewPlaythrough() {
        playthroughs++;
    }

    /**
     * Only promotes EMPTY to READY; any other state is left as it is while the list has modules.
     */
    public void updateReadyState() {
        if (moduleList.isEmpty()) {
            this.sessionState = snState.EMPTY;
        } else if (this.sessionState == snState.EMPTY) {
            this.sessionState = snState.READY;
        }
    }
}

/*
 * Plays a session's modules in order on two MediaPlayers: a main track and a subliminal track,
 * loaded from separate download folders under the same file name. An optional looping background
 * music player can play on top. The two module players are started and paused together, and only
 * one of them is audible at a time, chosen by the subliminal flag, so a mode switch only changes
 * volumes. setupQueue must run before startPlayback. From then on, the main track's completion
 * advances through the module list and either stops or loops. Levels come from a master volume
 * times per-channel fader multipliers, and progress, track changes and errors go to the hosting
 * Context as OnInteractionListener.
 */
package de.jalviria.subliminal.managers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import de.jalviria.subliminal.models.MusicTrack;
import de.jalviria.subliminal.models.Session;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.Media;
import de.jalviria.subliminal.utils.cVal;
import de.jalviria.subliminal.utils.downloadtype;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import static android.content.ContentValues.TAG;

public class MainMediaPlayer implements MediaPlayer.OnCompletionListener {
    MediaPlayer track;
    MediaPlayer subTrack;
    MediaPlayer musicTrack;
    Context context;
    private OnInteractionListener mListener;
    Session currentPlaylist;
    MusicTrack currentMusicTrack;
    boolean trackplays=false;
    boolean bgplays=false;
    float trackvolume=0.5f;
    float bgvolume=0.5f;
    float maxvolume=1.0f;
    /**
     * Index into currentPlaylist's module list of the module now loaded; advanced by onCompletion
     * and set back to 0 by setupQueue or when the playlist loops.
     */
    int current_track_number;
    de.jalviria.subliminal.models.Module current_module;
    /**
     * When true, finishing the last module counts a new playthrough and restarts at index 0
     * instead of reporting playlistFinished.
     */
    boolean tracklooping=true;
    float currentTrackLevel=0.5f;
    float currentBgLevel=0.5f;
    float currentMasterVolume=0.5f;
    /**
     * Set by engageMusicTrack; startPlayback starts the background music player only while this is
     * true.
     */
    boolean musicTrackEngaged=false;
    float currentTrackMultiplier=1.0f;
    float currentBgMultiplier=1.0f;
    /**
     * When true the subliminal player carries the track level and the main player is silent; when
     * false the roles are swapped.
     */
    boolean subliminal= false;
    /**
     * Replaced on each setTimer call, because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    Timer progressTimer;
    TimerTask progressTimerTask;

    /**
     * The Context doubles as the callback target, so it must implement OnInteractionListener or
     * construction fails with a RuntimeException.
     */
    public MainMediaPlayer(Context context) {
        this.context = context;
        if (context instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Loads module 0 of the session into both players without starting them; a failure is reported
     * through mediaPlayerError and nothing plays.
     */
    public void setupQueue(Session playlistData){
        currentPlaylist = playlistData;
        current_track_number = 0;
        if(! setCurrentTrack(current_track_number) ){
            mListener.mediaPlayerError("set Current Track failed");
        }
    }

    /**
     * Returns a file Uri for path/filename, or null when either part is null or the file does not
     * exist on disk.
     */
    private Uri getUriFromPath(String path,String filename){
        if( path != null && filename != null){
            File file = new File(path,filename);
            if(!file.exists()){
                if (Constants.LOG_ENABLED) {Log.e(TAG," getUrifrompath .. file doesnt exist !");}
                return null;
            }
            return Uri.fromFile(file);
        }else{
            if (Constants.LOG_ENABLED) {Log.e(TAG," path or filename of uri == null!");}

            return null;
        }

    }

    /**
     * Loads the module at the given index into both players and applies the volumes of the current
     * mode. The main and subliminal files must both exist; if either is missing it returns false
     * before any player is touched. Existing players are reused through reset, setDataSource and a
     * synchronous prepare, while the first call creates them with MediaPlayer.create, which hands
     * them back already prepared.
     */
    private boolean setCurrentTrack( int calledtracknumber ){
        //get the module
        current_module = currentPlaylist.getModuleList().get(calledtracknumber);
        // A null entry in the module list is treated as the end of the playlist, so the listener
        // hears playlistFinished and the caller gets false.
        if(current_module == null) {
            mListener.playlistFinished();
            if (Constants.LOG_ENABLED) {
                Log.e(TAG, " module == null!");
            }
            return false;
        }



        Uri uri = getUriFromPath( context.getFilesDir()   + Helper.getPathForObject(cVal.MODULE,downloadtype.MAIN,false)  , current_module.getFilename() + ".mp3" );
        if(uri == null){
            return false;
        }

        // The subliminal file sits in the SUBLIMINAL folder under the same name as the main file,
        // so module file name f needs f.mp3 in both folders.
        Uri uribg = getUriFromPath( context.getFilesDir() + Helper.getPathForObject(cVal.MODULE,downloadtype.SUBLIMINAL,false), current_module.getFilename() + ".mp3" );

        if(uribg == null){
            return false;
        }

        //check if track is already created so we only set a new datastream to mediaplayer
        if(track!= null ){
            // reset puts the player back into the Idle state that setDataSource requires; a player
            // still holding the previous source would refuse the new one.
            track.reset();
            try{
                this.track.setDataSource(context,uri);
                this.track.prepare();
            }catch (Exception e){
                if (Constants.LOG_ENABLED) {Log.e(TAG,"mediaplayer setdatasource error ! " + e );}
                return false;
            }


        }else {
            track = MediaPlayer.create(context,uri);
        }
        // Only the main track reports completion, so the main file's length decides when the next
        // module starts.
        track.setOnCompletionListener(this);

        if(subTrack!= null){
            subTrack.reset();
            try{
                this.subTrack.setDataSource(context,uribg);
                this.subTrack.prepare();
            }catch (Exception e){
                if (Constants.LOG_ENABLED) {Log.e(TAG,"mediaplayer setdatasource for sub error ! " + e );}
                return false;
            }


        }else {
            subTrack = MediaPlayer.create(context,uribg);
        }


        currentPlaylist.setCurrentTrackNumber(calledtracknumber);
        // In subliminal mode the main track is silenced and the subliminal track takes the track
        // level, e.g. level 0.5 gives main 0.0 and sub 0.5; audible mode is the mirror image.
        track.setVolume(subliminal ? 0.0f : currentTrackLevel, subliminal ? 0.0f : currentTrackLevel);
        subTrack.setVolume(subliminal ? currentTrackLevel : 0.0f, subliminal ? currentTrackLevel : 0.0f);


        // The listener is called after the session's current track number is updated, so it sees
        // the new index.
        mListener.trackChange(currentPlaylist);
        return true;

    }

    /**
     * Runs when the main track ends. While modules remain it loads and starts the next pair; past
     * the last one it reports playlistFinished or, with looping on, restarts from module 0. E.g.
     * with 3 modules, finishing index 2 makes the index 3, which equals the size and enters the
     * end branch.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        current_track_number++;
        if(current_track_number < currentPlaylist.getModuleList().size() ) {
            if(setCurrentTrack(current_track_number))
                {
                    track.start();
                    subTrack.start();
                } else mListener.mediaPlayerError("set Current Track failed");
        }
        else { //the playlist is over
            if(!tracklooping)
            {
                mListener.playlistFinished();
            }
             else { //track looping is on

                currentPlaylist.registerNewPlaythrough();
                current_track_number = 0;
                if(setCurrentTrack(current_track_number)){
                    track.start();
                    subTrack.start();

                }
            }




        }


    }

    /**
     * Builds a fresh Timer and TimerTask for progress reports, since neither can be reused after
     * the cancel calls in pause, reset and destroy. The task runs only once startPlayback
     * schedules it.
     */
    private void setTimer(){
        if(progressTimer!= null){
            progressTimer.cancel();
            progressTimer = new Timer();
        }else {
            progressTimer = new Timer();
        }

        if(progressTimerTask != null){
            progressTimerTask.cancel();
        }

        progressTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Percentage from milliseconds, e.g. position 30000 of duration 120000 gives
                // 3000000 / 120000 = 25. This runs on the Timer's own thread, so the listener is
                // called off the main thread.
                int percentage = track.getCurrentPosition() * 100 / track.getDuration();
                mListener.mediaPlayerProgress(percentage);
            }
        };

    }


    /**
     * Starts both module players together and the background music only if engaged. Progress
     * reports then follow after 500 ms and every 10 s. Does nothing before setupQueue has created
     * the players.
     */
    public void startPlayback(){
        if(track!= null) {
            track.start();
            subTrack.start();
            if(musicTrackEngaged){ musicTrack.start();}
            setTimer();
            progressTimer.scheduleAtFixedRate(progressTimerTask,500,10000);
        }

    }

    /**
     * Each player is paused only while it is playing; cancelling the timer and task means the next
     * startPlayback builds new ones through setTimer.
     */
    public void pausePlayback(){
        if(track!= null && track.isPlaying()){ track.pause();}
        if(subTrack!= null && subTrack.isPlaying()){ subTrack.pause();}
        if(progressTimer!= null) progressTimer.cancel();
        if(progressTimerTask!= null) progressTimerTask.cancel();
        if(musicTrack!= null && musicTrack.isPlaying()){ musicTrack.pause();}

    }

    /**
     * Puts every player back into Idle but keeps the objects, so the next setCurrentTrack or
     * engageMusicTrack reuses them through setDataSource.
     */
    public void reset(){
        if(track != null) track.reset();
        if(subTrack != null) subTrack.reset();
        if(musicTrack != null) musicTrack.reset();
        if(progressTimer!= null) progressTimer.cancel();
        if(progressTimerTask!= null) progressTimerTask.cancel();
    }

    /**
     * Stops, releases and nulls every player to free their native resources; afterwards
     * startPlayback does nothing until setupQueue creates new players.
     */
    public void destroy(){
        if(track != null) {
            track.stop();
            track.reset();
            track.release();
            track = null;
        }

        if(subTrack!=null){
            subTrack.stop();
            subTrack.reset();
            subTrack.release();
            subTrack = null;
        }

        if(musicTrack != null) {
            musicTrack.stop();
            musicTrack.reset();
            musicTrack.release();
            musicTrack = null;
        }
        if(progressTimer!= null) progressTimer.cancel();
        if(progressTimerTask!= null) progressTimerTask.cancel();
    }

    /**
     * Loads a looping background music file, or disengages music when the track is null or has id
     * 0. The player is reused through reset and prepare, or created on first use. Music joins in
     * at once only when the main track is already playing; otherwise startPlayback starts it.
     */
    public boolean engageMusicTrack(MusicTrack mtrack){
        if(mtrack != null && mtrack.getId() != 0) {
            currentMusicTrack = mtrack;
            Log.d("sonus","bgtrack engaged : " + mtrack.getId() +".. " + mtrack.getName());
            Uri uri = getUriFromPath( context.getFilesDir() + Helper.getPathForObject(cVal.MUSIC,downloadtype.MAIN), currentMusicTrack.getFilename() + ".mp3" );
            if(uri == null) return false;
            if(musicTrack!= null ){
                musicTrack.reset();
                try{
                    this.musicTrack.setDataSource(context,uri);
                    this.musicTrack.prepare();

                }catch (Exception e){
                    if (Constants.LOG_ENABLED) {Log.e(TAG,"bgtrack setdatasource error ! " + e );}
                    return false;
                }


            }else {
                musicTrack = MediaPlayer.create(context,uri);
            }
            musicTrack.setLooping(true);
            musicTrack.setVolume(currentBgLevel,currentBgLevel);
            if(track != null && track.isPlaying()) musicTrack.start();

            musicTrackEngaged = true;
            return true;
        }else {
            // Disengaging resets the music player and returns the fader to neutral, so the main
            // track's multiplier is back to 1.0.
            musicTrackEngaged = false;
            if(musicTrack != null){
               musicTrack.reset();
            }
            setFader(0.5f);
            return false;
        }

    }


    /**
     * Stores the master level and recomputes both channel levels through setVolume.
     */
    public void setMasterVolume(float volume){
        currentMasterVolume = volume;
        setVolume();

    }

    public void setFader(float fader){
//        0.5f is neutral: both multipliers end up at 1.0f
        float trackfader = fader*2.0f;
        // Above 0.5 the music side falls and the track side is capped; below 0.5 the reverse. E.g.
        // fader 0.75 gives trackfader 1.5, capped to 1.0, and musicfader 0.5; fader 0.25 gives
        // trackfader 0.5 and musicfader 1.5, capped to 1.0.
        float musicfader = 2.0f - trackfader;
        if (musicfader >1.0f){ musicfader =1.0f;}
        if (trackfader > 1.0f){ trackfader = 1.0f;}

        currentTrackMultiplier = trackfader;
        currentBgMultiplier = musicfader;
        setVolume();

    }

    /**
     * Levels are multiplier times master, e.g. master 0.8 with fader 0.75 gives track 0.8 and
     * music 0.4. The main player is left alone in subliminal mode so it stays silent. The
     * subliminal player is not updated here and gets the new level on the next setCurrentTrack or
     * mode switch.
     */
    private void setVolume(){

        currentTrackLevel  = currentTrackMultiplier * currentMasterVolume ;
        currentBgLevel = currentBgMultiplier * currentMasterVolume;
        if(track!= null && !subliminal) {track.setVolume( currentTrackLevel, currentTrackLevel );}
        if(musicTrack!= null) {musicTrack.setVolume(currentBgLevel, currentBgLevel);}
    }

    /**
     * true silences the main track and makes the subliminal one audible at the track level, false
     * does the reverse. Unlike enableSubliminal and enableAudible, the subliminal flag is left
     * unchanged. Both players must already exist.
     */
    public void setMute(boolean mute){
        if(mute){
            track.setVolume(0.0f,0.0f);
            subTrack.setVolume(currentTrackLevel,currentTrackLevel);
        }else {
            track.setVolume(currentTrackLevel,currentTrackLevel);
            subTrack.setVolume(0.0f,0.0f);
        }

    }

    /**
     * Makes the subliminal player the audible one and records the mode, so later setVolume and
     * setCurrentTrack calls keep the main track silent.
     */
    public void enableSubliminal(){
        subliminal = true;
        track.setVolume(0.0f,0.0f);
        subTrack.setVolume(currentTrackLevel,currentTrackLevel);
    }

    /**
     * Switches back to the main player at the current track level and silences the subliminal one.
     */
    public void enableAudible(){
        subliminal = false;
        track.setVolume(currentTrackLevel,currentTrackLevel);
        subTrack.setVolume(0.0f,0.0f);
    }

    /**
     * Callbacks the host Context receives; mediaPlayerProgress comes from the timer thread, the
     * others from the calling thread or the player's completion callback.
     */
    public interface OnInteractionListener{
        void mediaPlayerError(String error);
        void playlistFinished();
        void mediaPlayerProgress(int percent);
        void trackChange(Session currentSession);
    }


    /**
     * Steps the main or background level by 0.1, clamped to 0 and maxvolume, and shows a Toast for
     * each step and limit. It changes trackvolume and bgvolume, which are separate from the master
     * and fader levels that setVolume uses. E.g. 0.9 + 0.1 reaches maxvolume and is clamped to
     * 1.0.
     */
    private void adjustVolume(Media direction, Media maincategory){
        switch (maincategory){
            case MAIN:
                if(direction == Media.UP){
                    Toast.makeText(context.getApplicationContext(),"track vol up",Toast.LENGTH_SHORT).show() ;
                    trackvolume = trackvolume + 0.1f;
                    if( trackvolume >= maxvolume ){
                        trackvolume = maxvolume;
                        Toast.makeText(context.getApplicationContext()," max volume reached",Toast.LENGTH_SHORT).show() ;
                    }
                    track.setVolume(trackvolume,trackvolume);
                }

                if(direction == Media.DOWN){
                    Toast.makeText(context.getApplicationContext(),"track vol DOWN",Toast.LENGTH_SHORT).show() ;
                    trackvolume = trackvolume - 0.1f;
                    if( trackvolume <= 0f ){
                        trackvolume = 0f;
                        Toast.makeText(context.getApplicationContext()," min volume reached",Toast.LENGTH_SHORT).show() ;
                    }
                    track.setVolume(trackvolume,trackvolume);
                }
                break;
            case BG:
                if(direction == Media.UP){
                    Toast.makeText(context.getApplicationContext(),"bg vol up",Toast.LENGTH_SHORT).show() ;
                    bgvolume = bgvolume + 0.1f;
                    if( bgvolume >= maxvolume ){
                        bgvolume = maxvolume;
                        Toast.makeText(context.getApplicationContext()," max volume reached",Toast.LENGTH_SHORT).show() ;
                    }
                    if(musicTrack != null) musicTrack.setVolume(bgvolume,bgvolume);
                }

                if(direction == Media.DOWN){
                    Toast.makeText(context.getApplicationContext(),"bg vol DOWN",Toast.LENGTH_SHORT).show() ;
                    bgvolume = bgvolume - 0.1f;
                    if( bgvolume <= 0f ){
                        bgvolume = 0f;
                        Toast.makeText(context.getApplicationContext()," min volume reached",Toast.LENGTH_SHORT).show() ;
                    }
                    if(musicTrack != null) musicTrack.setVolume(bgvolume,bgvolume);
                }
                break;
            default:
                break;

        }
    }




}

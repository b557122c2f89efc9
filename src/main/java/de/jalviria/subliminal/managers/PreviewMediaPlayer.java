/*
 * Plays a short preview mp3 for a music track or module, using one MediaPlayer that is created on
 * first use and then reused. engagePreviewTrack finds the file in the PREVIEW download folder for
 * the item type and loads it. startPlayback and pausePlayback drive the player, and reset or
 * destroy end it. playerState keeps a numeric status (0 error or released, 1 idle, 8 ready, 16
 * started, 32 paused). Missing files or items and the end of playback reach the host Context
 * through the listener, and progress is posted on the main looper.
 */
package de.jalviria.subliminal.managers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.jalviria.subliminal.models.MainItem;
import de.jalviria.subliminal.models.MusicTrack;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.downloadtype;

import java.io.File;

import static android.content.ContentValues.TAG;

/**
 * Preview player.
 */
public class PreviewMediaPlayer {

    MediaPlayer track;


    Context context;
    boolean trackplays=false;
    boolean bgplays=false;
    float trackvolume=0.5f;
    float currentTrackLevel=0.5f;
    int playerState=0;


    private OnInteractionListener mListener;

    /** Reports the playback position in percent every half second while the track plays. */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Stops rescheduling itself once the track is no longer playing, so each startPlayback posts
     * it again. Math.max keeps the divisor at least 1 when the duration is 0 or negative; e.g.
     * 45000 of 90000 ms reports 50.
     */
    private final Runnable progressReport = new Runnable() {
        @Override
        public void run() {
            if (track != null && track.isPlaying()) {
                mListener.previewPlayerProgress(track.getCurrentPosition() * 100 / Math.max(1, track.getDuration()));
                progressHandler.postDelayed(this, 500);
            }
        }
    };

    /**
     * The Context must implement OnInteractionListener or construction fails with a
     * RuntimeException.
     */
    public PreviewMediaPlayer(Context context) {
        this.context = context;
        if (context instanceof OnInteractionListener) {
            mListener = (OnInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Returns null when the path or name is null or the file is missing, and in both cases has
     * already told the listener that the preview finished and why.
     */
    private Uri getUriFromPath(String path, String filename){
        if( path != null && filename != null){
            File file = new File(path,filename);
            if(!file.exists()){
                mListener.previewPlayerFinished();
                mListener.mediaPlayerError("file not found from uri");
                return null;
            }
            return Uri.fromFile(file);
        }else{
            mListener.previewPlayerFinished();
            mListener.mediaPlayerError("error geturifrom path");
            return null;
        }

    }



    /**
     * Only MUSIC and MODULE items have previews; any other type ends the preview at once and
     * returns false. The player is reused through reset, setDataSource and a synchronous prepare,
     * or created on the first call.
     */
    public boolean engagePreviewTrack(MainItem item){
//        based on the item type we create a uri that points to the file
        Uri uri;
        switch (item.getType()){
            case MUSIC:
                MusicTrack bgtrack = item.getBgtrack();
                if (bgtrack == null ){
                    mListener.previewPlayerFinished();
                    mListener.mediaPlayerError("MUSIC not found");
                    return false;
                }
                uri = getUriFromPath( context.getFilesDir()  + Helper.getPathForObject(item.getType(), downloadtype.PREVIEW)  , bgtrack.getFilename() + ".mp3" );
                break;
            case MODULE:
                de.jalviria.subliminal.models.Module module = item.getModule();

                if ( module == null ){
                    mListener.previewPlayerFinished();
                    mListener.mediaPlayerError("module not found");
                    return false;
                }

                uri = getUriFromPath( context.getFilesDir() + Helper.getPathForObject(item.getType(), downloadtype.PREVIEW), module.getFilename() + ".mp3" );
                if (uri != null) {
                    Log.d("sonus","Play: " + uri.getPath() );
                }

                break;
            default:
                mListener.previewPlayerFinished();
                return false;
        }

        // getUriFromPath has already notified the listener, so only a log line is added here.
        if(uri == null){
            if (Constants.LOG_ENABLED) {Log.e(TAG,"creating uri from path failed!" );}
            return false;
        }

        //check if track is already created so we only set a new datastream to mediaplayer
        if(track!= null ){
            track.reset();
            try{
                this.track.setDataSource(context,uri);
                this.track.prepare();
                playerState = 8; //ready
            }catch (Exception e){
                mListener.mediaPlayerError(e.toString());
                return false;
            }


        }else {
            track = MediaPlayer.create(context,uri);
            // create gives null for a file it cannot play
            if(track == null) return false;
            // The completion listener and the starting volume are set only when the player is
            // created.
            track.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mListener.previewPlayerFinished();

                }
            });
            track.setVolume(currentTrackLevel,currentTrackLevel);

        }

        return true;

    }

    /**
     * Starts or resumes the loaded track and begins progress reporting; an exception from start
     * sets state 0 and returns false.
     */
    public boolean startPlayback(){
        if(track!= null || playerState <= 1 ) {
            try {
                track.start();
                playerState = 16; //started
                progressHandler.post(progressReport);
                return true;
            }catch (Exception e){
                playerState = 0; //error occured
                return false;
            }

        }else {
            return false;
        }
    }

    /**
     * Pauses the track; progressReport stops on its next run because the track is no longer
     * playing. A failing pause sets state 0.
     */
    public boolean pausePlayback(){
        if(track!= null || playerState <= 1 ){

            try {
                track.pause();
                playerState = 32; //Paused
                return true;
            }catch (Exception e){
                playerState = 0; //error occured
                return false;
            }

        }else {
            return false;
        }


    }



    /**
     * Returns the player to Idle without releasing it and reports 0 percent so progress displays
     * restart; the next engagePreviewTrack reuses it.
     */
    public void reset(){
        if(track != null){
            track.reset();
            playerState = 1; //idle
            mListener.previewPlayerProgress(0);
        }
    }

    /**
     * Frees the player; the next engagePreviewTrack creates a new one with MediaPlayer.create.
     */
    public void destroy(){
        if(track != null) {
            track.reset();
            track.release();
            track = null;
            playerState = 0;
        }
    }

    /**
     * previewPlayerFinished is sent on normal completion and also, together with mediaPlayerError,
     * when a file or item cannot be found.
     */
    public interface OnInteractionListener{
        void previewPlayerFinished();
        void previewPlayerProgress(int percent);
        void mediaPlayerError(String errorString);
    }




}

/*
 * Drives the player screen of a session: it inflates the layout, turns taps and volume-bar drags
 * into calls on the host activity through OnFragmentInteractionListener, and redraws itself from a
 * Session whenever the host calls updatePlayerGui. The host must implement that listener. It is
 * bound in onAttach and released in onDetach, and the public update methods need the views found
 * in onCreateView. Music-track tiles are built on the first update and reused afterwards. The
 * play/pause buttons and the pulsing animation switch only when the session's player state differs
 * from the cached currentPlayerState. Volumes go to the listener as 0..1 floats and sit on the
 * seek bars as 0..100 progress.
 */
package de.jalviria.subliminal.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.models.MusicTrack;
import de.jalviria.subliminal.models.Session;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.DialogLabel;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.MusicTileImageView;
import de.jalviria.subliminal.utils.mpState;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass. Use
 * {@link PlayModule#newInstance} factory method to create an instance of this
 * fragment.
 */
public class PlayModule extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    String LOGTAG = "KyoSubliminal";

    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use the same
     * key for a value to survive.
     */
    private static final String MVOL_POS = "music_volume_pos";
    private static final String VOL_POS = "volume_pos";
    private static final String MTRACK_ID = "music_track_id";

    /**
     * Start volumes as fractions, multiplied by 100 and truncated for the seek bars in
     * initGuiElements; e.g. 0.355 becomes progress 35.
     */
    float volume_pos;
    float music_volume_pos;
    int music_track_id;

    TextView tvCurrentTrack, tvPreviousTrack, tvNextTrack, tvSleepTimerCount;

    ImageButton play, pause, volDown, volUp, musicVolumeDown, musicVolumeUp, subliminalButton, audibleButton, moduleInfoButton, timerButton ;
    SeekBar musicVolume, masterVolume ;

    /**
     * Tiles built by setupMusicTrackSelector; null or empty means the selector has not been built
     * yet, which updatePlayerGui takes as its cue to build it.
     */
    List<MusicTileImageView> musicTrackTiles;
    LinearLayout subInfo, bgtrackselector;

    FrameLayout musicVolumeElement, pauseFrame, pauseFrameRotate;
    ImageView pauseImgR, pauseMiddleImgR, pauseImgG, pauseMiddleImgG;

    /**
     * Last player state applied to the buttons and animation. It starts as INITIALIZED, which
     * matches the layout initGuiElements leaves (play shown, pause gone, animation frame hidden),
     * so nothing is redrawn until the session reports another state.
     */
    mpState currentPlayerState = mpState.INITIALIZED;
    /**
     * Set when play or pause is sent to the listener and cleared whenever changeStatus applies a
     * new state.
     */
    boolean waitingForPlayerResponse = false;

    /**
     * Host activity, set in onAttach and cleared in onDetach; every user action and the end of an
     * empty session go through it.
     */
    private OnFragmentInteractionListener mListener;

    public PlayModule() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PlayModule.
     */
    public static PlayModule newInstance(float volume_pos, float music_volume_pos, int music_track_id) {
        // The values travel in the arguments bundle, so a fragment the framework recreates through
        // the empty constructor still gets them in onCreate.
        PlayModule fragment = new PlayModule();
        Bundle args = new Bundle();
        args.putFloat(VOL_POS, volume_pos);
        args.putFloat(MVOL_POS, music_volume_pos);
        args.putInt(MTRACK_ID, music_track_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields keep 0, so both seek bars start at 0.
        if (getArguments() != null) {
            volume_pos = getArguments().getFloat(VOL_POS);
            music_volume_pos = getArguments().getFloat(MVOL_POS);
            music_track_id = getArguments().getInt(MTRACK_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_play_module, container, false);
        // mListener is already set here because onAttach runs before onCreateView in the fragment
        // lifecycle.
        initGuiElements(v);
        mListener.fadeInPlayModuleFragment();

        return v;
    }

    public boolean setupMusicTrackSelector(List<MusicTrack> musicTrackList, Activity parentView) {
      // The tile list is replaced on each call but bgtrackselector is not cleared, so a second
      // call would add a second row of tiles; updatePlayerGui calls this only while the list is
      // empty.
      musicTrackTiles = new ArrayList<MusicTileImageView>();

      List<MusicTrack> mTrackList = new ArrayList<MusicTrack>();
      mTrackList.addAll(musicTrackList);
      // An empty track list returns false before any tile exists, which makes updatePlayerGui
      // return false as well.
      if (mTrackList.size()==0) return false;

      for (MusicTrack mTrack : mTrackList) {
        try {
          MusicTileImageView mTileView = new MusicTileImageView(parentView, mTrack);
          mTileView.setLayoutParams(new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT,
              ViewGroup.LayoutParams.WRAP_CONTENT));
          mTileView.setCoverImage(mTrack.getCoverimg());
          mTileView.setOnClickListener(this);
          // The view id is the track id plus a fixed offset, and onClick's default branch matches
          // clicks with the same offset, so both places must change together; e.g. track 3 gets id
          // 23423244.
          mTileView.setId(mTrack.getId() + 23423241);

          musicTrackTiles.add(mTileView);
          bgtrackselector.addView(mTileView);
        }  catch (Exception e) {
          return false;
        }

      }
      return true;
    }

    public void engageMusicTrack(MusicTrack musicTrack)  {
      try {
        // Nothing happens until the tiles exist, so a track engaged before the selector is built
        // leaves no selection and no change to the music bar.
        if (musicTrackTiles != null && musicTrackTiles.size() > 0) {
          for (MusicTileImageView mTile : musicTrackTiles) {
            // Each tile is selected only if its track id equals the given track's, so the previous
            // selection is cleared in the same pass.
            if (musicTrack.getId().equals(mTile.getTrackId())) {
              mTile.setSelected(true);
            } else {
              mTile.setSelected(false);
            }
          }

          // Track id 0 dims and disables the music bar and parks it at 50; any other id restores
          // full opacity and enables it without touching its value.
          if (musicTrack.getId() == 0) {
            musicVolumeElement.setAlpha(0.3f);
            musicVolume.setProgress(50);
            musicVolume.setEnabled(false);
          } else {
            musicVolumeElement.setAlpha(1f);
            musicVolume.setEnabled(true);
          }
          
        }
      } catch (Exception e) {}
    }

    /**
     * Finds and wires every control; getActivity() must be non-null here for the font and the
     * drawables.
     */
    private void initGuiElements(View v) {
        timerButton = (ImageButton) v.findViewById(R.id.timerButton);
        timerButton.setOnClickListener(this);

        tvSleepTimerCount = (TextView) v.findViewById(R.id.tvSleepTimerCount);
        tvSleepTimerCount.setVisibility(View.INVISIBLE);

        play = (ImageButton) v.findViewById(R.id.play);
        pause = (ImageButton) v.findViewById(R.id.pause);
        pause.setVisibility(View.GONE);

        pauseImgR = (ImageView) v.findViewById(R.id.pauseImgR);
        pauseImgG = (ImageView) v.findViewById(R.id.pauseImgG);
        pauseMiddleImgG = (ImageView) v.findViewById(R.id.pauseMiddleImgG);
        pauseMiddleImgR = (ImageView) v.findViewById(R.id.pauseMiddleImgR);
        pauseImgR.setAlpha(1f);

        pauseFrame = (FrameLayout) v.findViewById(R.id.pauseFrame);
        pauseFrame.setVisibility(View.INVISIBLE);

        pauseFrameRotate = (FrameLayout) v.findViewById(R.id.pauseFrameRotate);

        subInfo = (LinearLayout) v.findViewById(R.id.subInfo);
        subInfo.setOnClickListener(this);
        subInfo.setVisibility(View.INVISIBLE);

        pause = (ImageButton) v.findViewById(R.id.pause);

        moduleInfoButton = (ImageButton) v.findViewById(R.id.timerButton);
        audibleButton = (ImageButton) v.findViewById(R.id.audibleButton);
        subliminalButton = (ImageButton) v.findViewById(R.id.subliminalButton);

        bgtrackselector = (LinearLayout) v.findViewById(R.id.bgtrackselector);
        tvCurrentTrack = (TextView) v.findViewById(R.id.tvCurrentTrack);
        tvPreviousTrack = (TextView) v.findViewById(R.id.tvPreviousTrack);
        tvNextTrack = (TextView) v.findViewById(R.id.tvNextTrack);

        musicVolumeElement = (FrameLayout) v.findViewById(R.id.musicVolumeElement);
        musicVolume = (SeekBar) v.findViewById(R.id.sbMusicVolume);
        // Progress is set before the listeners are registered below, so these first values are not
        // reported to the host.
        musicVolume.setProgress((int)(music_volume_pos*100));

        masterVolume = (SeekBar) v.findViewById(R.id.sbVolume1);
        masterVolume.setProgress((int)(volume_pos*100));

        musicVolume.setOnSeekBarChangeListener(this);
        masterVolume.setOnSeekBarChangeListener(this);

        // The font is loaded from the app's assets and applied to the three track-name labels
        // only.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/plutoconditaliclight.otf");
        tvCurrentTrack.setTypeface(tf);
        tvPreviousTrack.setTypeface(tf);
        tvNextTrack.setTypeface(tf);


        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        moduleInfoButton.setOnClickListener(this);
        audibleButton.setOnClickListener(this);
        subliminalButton.setOnClickListener(this);

        musicVolumeDown = (ImageButton) v.findViewById(R.id.musicVolumeDown);
        musicVolumeUp = (ImageButton) v.findViewById(R.id.musicVolumeUp);
        volUp = (ImageButton) v.findViewById(R.id.volumeUp);
        volDown = (ImageButton) v.findViewById(R.id.volumeDown);
        volDown.setOnClickListener(this);
        volUp.setOnClickListener(this);
        musicVolumeDown.setOnClickListener(this);
        musicVolumeUp.setOnClickListener(this);

        speech_full = getActivity().getResources().getDrawable(R.drawable.speech_full);
        speech_empty = getActivity().getResources().getDrawable(R.drawable.speech_empty);
        subliminal_empty = getActivity().getResources().getDrawable(R.drawable.subliminal_empty);
        subliminal_full = getActivity().getResources().getDrawable(R.drawable.subliminal_full);

        // The screen starts in audible mode: subliminal info hidden, audibleButton shown.
        changeAudible(true);
    }

    Drawable speech_empty, speech_full, subliminal_empty, subliminal_full ;


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here with a RuntimeException instead
        // of at its first click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Takes the remaining time in seconds, or null to hide the countdown, and always returns true.
     * Example: 3725 gives 3725 % 60 = 5 s, 3725 / 60 = 62, 62 % 60 = 2 min and 62 / 60 = 1 h;
     * hours are not wrapped, so 90000 shows 25 h.
     */
    public boolean setSleepTime(Integer sleepTimer) {
      if (sleepTimer == null) {
        tvSleepTimerCount.setVisibility(View.INVISIBLE);
      } else {
        int seconds = sleepTimer % 60;
        int minutes = (sleepTimer / 60) % 60;
        int hours = (sleepTimer / 60) / 60;

        tvSleepTimerCount.setText(Helper.getCountdownString(hours, minutes, seconds));
        tvSleepTimerCount.setVisibility(View.VISIBLE);
      }
      return true;
    }

    /**
     * Redraws every part of the screen from the session and returns true, or false when it cannot.
     * A missing or empty module list first ends the session through the listener.
     */
    public boolean updatePlayerGui(Session currentSession, List<MusicTrack> musicTrackList, Activity parentView) {

        if (currentSession == null || currentSession.getModuleList() == null || currentSession.getModuleList().size() == 0) {
          mListener.endSession();
          return false;
        }
        // If the track list is empty, setupMusicTrackSelector fails again on every later call, so
        // this method keeps returning false.
        if (musicTrackTiles == null || musicTrackTiles.size() == 0) {
          boolean status = setupMusicTrackSelector(musicTrackList, parentView);
          if (!status) return false;
        }


        // Guards against calls made before onCreateView has found the labels.
        if (tvNextTrack == null || tvPreviousTrack == null) return false;
        try {

            // With one module there is no next track, so its label is hidden.
            if (currentSession.getModuleList() != null && currentSession.getModuleList().size() <= 1)
                tvNextTrack.setVisibility(View.INVISIBLE);
            else tvNextTrack.setVisibility(View.VISIBLE);

            if (currentSession.getCurrentModule().getName() != tvCurrentTrack.getText())
                tvCurrentTrack.setText(currentSession.getCurrentModule().getName());

            if (currentSession.getNextTrack().getName() != tvNextTrack.getText())
                tvNextTrack.setText(currentSession.getNextTrack().getName());

            // A missing previous module shows an empty label instead of throwing.
            de.jalviria.subliminal.models.Module previousModule = currentSession.getPreviousTrack();
            String nextModuleName = "";
            if (previousModule != null) nextModuleName = previousModule.getName();
            if (nextModuleName != tvPreviousTrack.getText())
                tvPreviousTrack.setText(nextModuleName);

            engageMusicTrack(currentSession.getMusicTrack());


            // Session volumes are fractions; values above 1.0 are capped at progress 100, e.g. 1.2
            // gives 120 and then 100.
            int musicVolatoSet = (int) (currentSession.getMusicVolume()*100);
            if (musicVolatoSet > 100) musicVolatoSet = 100;

            int masterVolatoSet = (int) (currentSession.getMasterVolume()*100);
            if (masterVolatoSet > 100) masterVolatoSet = 100;

            // onProgressChanged forwards only the user's drags, so these GUI updates are not echoed
            // back as volume actions.
            musicVolume.setProgress(musicVolatoSet);
            masterVolume.setProgress(masterVolatoSet);

            changeAudible(currentSession.getAudible());

            if (Constants.LOG_ENABLED)
                Log.d("kyo App", "UPDATE GUI : " + currentSession.getPlayerState());
            // Only a change of state redraws the buttons and restarts the animation, so repeated
            // updates during playback do not restart the pulse from its beginning.
            if (currentSession.getPlayerState() != currentPlayerState)
                changeStatus(currentSession.getPlayerState());

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * PLAYING shows pause and starts the animation; PAUSED, INITIALIZED and STOPPED show play and
     * stop it. Any other state leaves the buttons as they are but is still cached.
     */
    private void changeStatus(mpState playerState) {
        switch (playerState) {
            case PLAYING:
                pause.setVisibility(View.VISIBLE);
                play.setVisibility(View.GONE);
                startPlayingAnimation();
                break;
            case PAUSED:
            case INITIALIZED:
            case STOPPED:
                play.setVisibility(View.VISIBLE);
                pause.setVisibility(View.GONE);
                stopPlayingAnimation();
                break;
        }
        currentPlayerState = playerState;
        waitingForPlayerResponse = false;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                // Play is sent only when the cached state is not PLAYING and pause only when it
                // is; that state changes only when updatePlayerGui reports a new one, so taps
                // before the session answers still send the command again.
                if (currentPlayerState != mpState.PLAYING) {
                    waitingForPlayerResponse = true;
                    mListener.playSession();
                }
                break;
            case R.id.pause:
                if (currentPlayerState == mpState.PLAYING) {
                    waitingForPlayerResponse = true;
                    mListener.pauseSession();
                }
                break;
            case R.id.volumeDown:
                // Steps of 8 on the 0..100 scale, clamped: 5 - 8 = -3 gives 0 and 95 + 8 = 103
                // gives 100. The bar is set from code, so onProgressChanged ignores it and the
                // volume is sent here as a fraction.
                int volumeDown = masterVolume.getProgress() - 8;
                if (volumeDown <= 0) volumeDown = 0;
                masterVolume.setProgress(volumeDown);
                mListener.actionSetMasterVolume(volumeDown / ((float) 100));
                break;
            case R.id.volumeUp:
                int volumeUp = masterVolume.getProgress() + 8;
                if (volumeUp >= 100) volumeUp = 100;
                masterVolume.setProgress(volumeUp);
                mListener.actionSetMasterVolume(volumeUp/ ((float) 100));
                break;
            case R.id.musicVolumeDown:
                // Music volume down goes straight to 0 instead of one step.
                musicVolume.setProgress(0);
                mListener.actionSetMusicVolume(0);
                break;
            case R.id.musicVolumeUp:
                int musicVolumeUp = musicVolume.getProgress() + 8;
                if (musicVolumeUp >= 100) musicVolumeUp = 100;
                musicVolume.setProgress(musicVolumeUp);
                mListener.actionSetMusicVolume(musicVolumeUp/ ((float) 100));
                break;
            case R.id.subInfo:
                // The info dialog is requested with session id 0.
                mListener.showInfoDialog(DialogLabel.SUBLIMINAL_INFO, 0);
                break;
            case R.id.audibleButton:
                // The visible button names the current mode: tapping audibleButton switches to
                // subliminal and tapping subliminalButton switches back to audible. The screen
                // changes at once, without waiting for the session.
                mListener.enableSubliminal();
                changeAudible(false);
                break;
            case R.id.subliminalButton:
                mListener.enableAudible();
                changeAudible(true);
                break;
            case R.id.timerButton:
                mListener.openTimerCountDialog();
                break;
            default:
                // There is no break after a match, so every tile is checked; a match is
                // highlighted here and its track reported to the host.
                for (MusicTileImageView mTile : musicTrackTiles) {
                    if (v.getId() == mTile.getTrackId() + 23423241) {
                        if (Constants.LOG_ENABLED) Log.e("KYO", "clicked on item!" + mTile.getTrackId());
                        engageMusicTrack(mTile.getTrack());
                        mListener.MusicTrackSelected(mTile.getTrack());
                    }
                }
        }
    }

    /**
     * true means audible mode (subInfo hidden, audibleButton shown); false shows subInfo and
     * subliminalButton. Exactly one of the two mode buttons is visible after each call.
     */
    private void changeAudible(boolean changeToAudible) {
        if (changeToAudible) {
            subInfo.setVisibility(View.INVISIBLE);
            audibleButton.setVisibility(View.VISIBLE);
            subliminalButton.setVisibility(View.GONE);
        } else {
            subInfo.setVisibility(View.VISIBLE);
            audibleButton.setVisibility(View.GONE);
            subliminalButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Only the user's own drags are forwarded; code that sets the progress sends its value
        // itself, or sends nothing when it only shows the session's value.
        if (!b) return;
        // Progress maps to a fraction, e.g. a drag to 73 sends 0.73.
        float progress = ((float) i / 100);
        switch (seekBar.getId()) {
            case R.id.sbVolume1 :
                mListener.actionSetMasterVolume(progress);
                break;
            case R.id.sbMusicVolume:
                mListener.actionSetMusicVolume(progress);
                break;
        }
    }

    /**
     * Volume is sent on every progress change during a drag, so the start and end of a touch need
     * no handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Red images fade in over 1400 ms, then fade out and back in over 4000 ms steps without end.
     * Green images stay transparent for the first 1400 ms (fillBefore) and then fade in and out on
     * the same 4000 ms period, opposite to red. The whole frame turns once every 6000 ms at
     * constant speed.
     */
    private void startPlayingAnimation() {
        pauseFrame.setVisibility(View.VISIBLE);
        AnimationSet redAnim = new AnimationSet(true);
        AlphaAnimation redA = new AlphaAnimation(1f, 0f);
        AlphaAnimation redB = new AlphaAnimation(0f, 1f);
        redB.setDuration(1400);
        redA.setDuration(4000);
        redA.setRepeatCount(Animation.INFINITE);
        redA.setStartOffset(1400);
        redA.setRepeatMode(Animation.REVERSE);
        redA.setFillAfter(false);
        redAnim.addAnimation(redA);
        redAnim.addAnimation(redB);

        AlphaAnimation greenA = new AlphaAnimation(0f, 1f);
        greenA.setFillBefore(true);
        greenA.setStartOffset(1400);
        greenA.setDuration(4000);
        greenA.setRepeatCount(Animation.INFINITE);
        greenA.setRepeatMode(Animation.REVERSE);
        greenA.setFillAfter(false);

        RotateAnimation rotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(6000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setFillAfter(true);

        // One animation object drives both red images and another both green ones, so each pair
        // stays in step.
        pauseImgR.startAnimation(redAnim);
        pauseMiddleImgR.startAnimation(redAnim);
        pauseImgG.startAnimation(greenA);
        pauseMiddleImgG.startAnimation(greenA);
        pauseFrameRotate.startAnimation(rotate);
    }

    /**
     * Clears all five animations started by startPlayingAnimation and removes the frame from the
     * layout; startPlayingAnimation makes it visible again.
     */
    private void stopPlayingAnimation() {
        pauseImgR.clearAnimation();
        pauseImgG.clearAnimation();
        pauseMiddleImgR.clearAnimation();
        pauseMiddleImgG.clearAnimation();
        pauseFrameRotate.clearAnimation();
        pauseFrame.setVisibility(View.GONE);
    }


    /**
     * Commands from this screen to the host activity; volume arguments are fractions from 0 to 1.
     */
    public interface OnFragmentInteractionListener {

        public void actionSetMasterVolume(float volume);

        public void actionSetMusicVolume(float volume);

        public void playSession();

        public void pauseSession();

        public void enableSubliminal();

        public void enableAudible();

        public void openModulePlaylist();

        public void fadeInPlayModuleFragment();

        public void releaseMediaPlayerInstances();

        public void showInfoDialog(DialogLabel dialogType, int sessionId);

        public void openTimerCountDialog() ;

        public void MusicTrackSelected(MusicTrack mTrack);

        public void endSession() ;
    }

}

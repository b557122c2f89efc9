/*
 * Runs an Android service that plays a session's modules through two players kept at the same
 * position, an audible main track and a subliminal track, over a background-music loop built from
 * two alternating players. Bound clients send numbered Messages to IncomingHandler through the
 * Messenger returned by onBind. Notification taps and swipes arrive as actions in onStartCommand.
 * Both paths lead into initMediaPlayerService, setModuleTrack, startPlayback and pausePlayback,
 * which share the session, the four players, the volume levels and the startPlaybackAfterPause
 * gate, and report status changes as LocalBroadcasts with action KYOPLAYER. A session must arrive
 * by message before play and volume requests take effect; without one, checkSession broadcasts a
 * request code instead.
 */
package de.jalviria.subliminal.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.activities.Main;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.models.MusicTrack;
import de.jalviria.subliminal.models.Session;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.Flags;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.Media;
import de.jalviria.subliminal.utils.cVal;
import de.jalviria.subliminal.utils.downloadtype;
import de.jalviria.subliminal.utils.mpState;
import de.jalviria.subliminal.utils.snState;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * KyoMediaPlayerService ist der MediaPlayer-Dienst einer Session.
 * Die App steuert den Dienst über einen Messenger (siehe IncomingHandler).
 * Der MediaPlayer-Dienst sendet Statusänderungen der Session per LocalBroadcast an die App.
 * Der MediaPlayer-Dienst beinhaltet 4 MediaPlayer-Instanzen: Haupttrack, Subliminal-Track und zwei abwechselnde Hintergrundmusik-Player.
 */
public class KyoMediaPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    // the system notification manager
    NotificationManager notificationManager;

    //Tracks
    MediaPlayer track;
    /**
     * bgTrack and bgTrack2 play the same music file in turn. One is chained to the other with
     * setNextMediaPlayer, and each is reloaded in onCompletion when it finishes, which keeps the
     * music looping without a gap.
     */
    MediaPlayer bgTrack;
    MediaPlayer bgTrack2;
    /**
     * subTrack holds the subliminal version of the current module. startPlayback starts it in both
     * modes and mutes it while the audible track is in use, so both module players stay at the
     * same position for a mode switch.
     */
    MediaPlayer subTrack;

    //current session / playlist
    Session currentPlaylist;

    //current module
    Module current_module;

    //current musictrack
    MusicTrack currentBgTrack;

    // Handle incoming phone calls
    private boolean ongoingCall = false;
    /**
     * Registered in onCreate through callStateListener and detached in releaseService with
     * LISTEN_NONE.
     */
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    //Handle State
    boolean trackplays = false;
    boolean bgplays = false;
    /**
     * sleepTimerActive is true from a non-zero setSleepTimer call until the countdown finishes or
     * is set to 0 or null; while it is true, startPlayback rebuilds the countdown from
     * countdownMillisRemaining.
     */
    boolean sleepTimerActive = false;
    Integer sleepTimerCount = 0;
    /**
     * At most one countdown runs at a time: setSleepTimer cancels the previous instance before
     * creating a new one, and pausePlayback cancels it without clearing countdownMillisRemaining.
     */
    CountDownTimer countDownTimer;
    /**
     * Holds the remaining milliseconds from the last tick, or the full duration when the timer was
     * set while not playing; it becomes 0 when the countdown finishes.
     */
    long countdownMillisRemaining;

    //Handle Volume
    float trackvolume = .8f;
    float bgvolume = .5f;
    float maxvolume = 1f;
    boolean tracklooping = true;

    /**
     * Position in milliseconds from MediaPlayer.getCurrentPosition, saved by pausePlayback and
     * used for the seek on a RESUME_TRACK start; it is reset to 0 whenever new data sources are
     * loaded.
     */
    int resumePosition = 0;
    /**
     * Gate for the delayed automatic start of the next module. onCompletion sets it before
     * scheduling startPlayback with AUTO_NEXT_TRACK. pausePlayback, module selection, session
     * init, the notification play action, killService and releaseInstances clear it, so a pause
     * during the 3 second gap keeps the player stopped.
     */
    boolean startPlaybackAfterPause = false;

    //Handle Audio Focus
    private AudioManager audioManager;

    //Handle Subliminal / Volume
    boolean subliminalEngaged = false;

    /**
     * Counts consecutive failures of initMediaPlayerService to load a module; a success resets it
     * to 0.
     */
    int error_count = 0;

    boolean debug_empty_session = true;

    //Quiet volume: master volume saved before lowering
    Float current_standard_volume;
    /**
     * current_standard_volume stays null until message 313020 stores the master volume before
     * lowering it to 0.1. This flag marks that quiet state, so message 313002 restores the saved
     * level before playing.
     */
    boolean quiet_volume_enabled = false;

    //Notifications

    Notification kyoPlayerNotification;

    // MUSIC
    int musicPlayerInstanceRunning = 1;
    /**
     * musicPlayerInstanceRunning, 1 or 2, tells startMusicPlayer and pauseMusicPlayer which music
     * player is active. The level fields hold the volumes last derived by setVolume.
     * currentMusicVolumePosition is the music factor applied to the master volume.
     */
    float currentTrackLevel = .8f;
    float currentBgLevel = .4f;
    float currentMasterVolume = .8f;
    float currentMusicVolumePosition = 0.5f;

    /**
     * The no-argument Handler constructor binds IncomingHandler to the looper of the thread that
     * constructs the service, so client messages are handled one at a time on that thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());


    /**
     * Only the phone call listener is set up here. The players are created later, by
     * initMediaPlayerInstances, when a session arrives or a released player is needed again.
     */
    @Override
    public void onCreate() {
        registerBecomingNoisyReceiver();
        callStateListener();
    }

    //Send a status update to the app
    private void sendBroadcast(int msg, Integer value) {
        // Each status update is an intent with action KYOPLAYER carrying an int code in extra msg
        // and an Integer in value. A null value is sent as 0, so receivers cannot tell null from
        // 0. LocalBroadcastManager delivers the intent only inside the app process.
        Intent intent = new Intent();
        intent.putExtra("msg", msg);
        intent.putExtra("value", value == null ? Integer.valueOf(0) : value);
        intent.setAction("KYOPLAYER");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d("ContentValues", "Mediaplayer onBufferingUpdate");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without a session nothing is advanced, and checkSession broadcasts 313099.
        if (!checkSession()) {
            return;
        }

        // Both module players report completion here. The next index is the current one plus one.
        // With 3 modules and current index 2, next_track is 3, which reaches the end: without
        // looping the service broadcasts 314003; with looping it registers a new playthrough and
        // restarts at index 0.
        if (mp == track || mp == subTrack) {
            final List<Flags> flagsFinal = new ArrayList<>();
            // With AUTO_NEXT_TRACK, startPlayback returns early unless startPlaybackAfterPause is
            // still true when the timer fires.
            flagsFinal.add(Flags.AUTO_NEXT_TRACK);

            int next_track = currentPlaylist.getCurrentTrackNumber() + 1;
            if (next_track >= currentPlaylist.getModuleList().size()) {
                if (!tracklooping) {
                    sendBroadcast(314003, null);
                } else {
                    currentPlaylist.registerNewPlaythrough();
                    if (setModuleTrack(0)) {
                        startPlaybackAfterPause = true;
                        //Use timer to fake the player pause
                        Timer timer = new Timer();
                        // The 3000 ms delay puts a pause between modules. java.util.Timer runs
                        // startPlayback on its own background thread, not on the handler thread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                startPlayback(flagsFinal);
                            }
                        }, 3000);
                    }
                }
            } else {
                // setModuleTrack loads and prepares both players for the new index and broadcasts
                // the module id; when it returns false, no start is scheduled.
                if (setModuleTrack(next_track)) {
                    startPlaybackAfterPause = true;
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            startPlayback(flagsFinal);
                        }
                    }, 3000);
                }
            }
        }

        // bgTrack has finished and the chained bgTrack2 has taken over, so bgTrack2 becomes the
        // active instance. bgTrack is reset, reloaded with the same music file and chained after
        // bgTrack2, ready for the next handover. A load failure stops the whole service.
        if (mp == bgTrack) {
            //start on player 2 now
            if (currentBgTrack != null) {
                musicPlayerInstanceRunning = 2;
                //Track 1 fertig, jetzt wird Track 1 neu vorbereitet und an Track 2 angehängt
                try {
                    // The URI joins the app files directory, the music folder and the track
                    // filename plus .mp3, the same URI that setBackgroundTrack builds.
                    Uri trackUri = FileManager.getUriFromPath(getApplicationContext().getFilesDir() + Helper.getPathForObject(cVal.MUSIC, downloadtype.MAIN), currentBgTrack.getFilename() + ".mp3");
                    if (trackUri != null) {
                        bgTrack.reset();
                        bgTrack.setDataSource(getApplicationContext(), trackUri);
                        bgTrack.prepare();
                        bgTrack.seekTo(0);
                        // The next player is chained only after it is prepared, and the call goes
                        // to the player that is now playing, so the handover happens without a
                        // gap.
                        bgTrack2.setNextMediaPlayer(bgTrack);
                    }
                } catch (Exception e) {
                    if (Constants.LOG_ENABLED) {
                        Log.e("ContentValues", "mediaplayer setdatasource error ! " + e);
                    }
                    stopSelf();
                }
            }
        }

        // Mirror image of the branch above: bgTrack is active again, and bgTrack2 is reloaded and
        // chained after it.
        if (mp == bgTrack2) {
            //start on player 1 now
            if (currentBgTrack != null) {
                musicPlayerInstanceRunning = 1;
                //Track 2 fertig, jetzt wird Track 2 neu vorbereitet und an Track 1 angehängt
                try {
                    Uri trackUri = FileManager.getUriFromPath(getApplicationContext().getFilesDir() + Helper.getPathForObject(cVal.MUSIC, downloadtype.MAIN), currentBgTrack.getFilename() + ".mp3");
                    if (trackUri != null) {
                        bgTrack2.reset();
                        bgTrack2.setDataSource(getApplicationContext(), trackUri);
                        bgTrack2.prepare();
                        bgTrack2.seekTo(0);
                        bgTrack.setNextMediaPlayer(bgTrack2);
                    }

                } catch (Exception e) {
                    if (Constants.LOG_ENABLED) {
                        Log.e("ContentValues", "mediaplayer setdatasource error ! " + e);
                    }
                    stopSelf();
                }
            }
        }
    }

    /**
     * Returning false makes MediaPlayer call the completion listener as well, so an error on track
     * or subTrack moves to the next module as a normal end would.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("ContentValues", "Mediaplayer onError");
        return false;
    }

    /**
     * This class calls prepare() synchronously, so this callback only logs. The prepare,
     * buffering, seek and info listeners are set on track only.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("ContentValues", "Mediaplayer onPrepared");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d("ContentValues", "Mediaplayer onSeekComplete");
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d("ContentValues", "Mediaplayer onInfo");
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("ContentValues", "Mediaplayer onAudioFocusChange :" + focusChange);
        switch (focusChange) {
            // -3 is AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: another sound may play
            // briefly over this one, so the active module player and both music players drop to
            // 0.1.
            case -3:
                if (currentPlaylist != null && track != null) {
                    //we temporarily have to lose focus, like when another media player is playing / notifications
                    tempLowerVolume(true);
                }
                break;
            case -2:
                //Transient loss of focus is not handled
                break;
            case -1:
                //Loss of audio focus is not handled
                break;
            // 1 is AUDIOFOCUS_GAIN. tempLowerVolume(false) restores currentTrackLevel and
            // currentBgLevel, the levels from the last setVolume.
            case 1:
                //regain audio focus
                if (currentPlaylist != null && track != null) {
                    tempLowerVolume(false);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing here stops and frees all four players, abandons audio focus and detaches the
        // phone listener, so nothing keeps playing or listening after the service ends.
        releaseService();
    }

    //Tries to just release all managers and then refer to Android GC for cleanup
    private void releaseService() {
        // Players are released before focus is abandoned, so nothing is still playing when focus
        // is given up.
        releaseInstances();
        removeAudioFocus();
        if (phoneStateListener != null) {
            if (telephonyManager != null) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }

    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (currentPlaylist != null && track != null && subTrack != null) {
                if (track.isPlaying() || subTrack.isPlaying()) {
                    pausePlayback();
                }
            }
        }
    };


    private void registerBecomingNoisyReceiver() {
    }

    //Handle incoming phone calls
    private void callStateListener() {
        // Get the telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //Starting listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Call events are ignored until a session and a main player exist.
                if (currentPlaylist != null && track != null) {
                    switch (state) {
                        //if at least one call exists or the phone is ringing
                        //pause the MediaPlayer
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        case TelephonyManager.CALL_STATE_RINGING:
                            // ongoingCall is set only when something was actually playing. The
                            // IDLE branch therefore resumes only playback that a call interrupted,
                            // not a session the user had paused.
                            if (track.isPlaying() || subTrack.isPlaying()) {
                                pausePlayback();
                                ongoingCall = true;
                            }
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            // Phone idle. Start playing.
                            if (ongoingCall) {
                                ongoingCall = false;
                                List<Flags> flags = new ArrayList<>();
                                flags.add(Flags.RESUME_TRACK);
                                // RESUME_TRACK seeks both module players back to the
                                // resumePosition that pausePlayback saved when the call began.
                                startPlayback(flags);
                            }
                            break;
                    }
                }
            }
        };
        // Register the listener wit the telephony manager
        // Listen for changes to the device call state.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    @Override
    public IBinder onBind(Intent intent) {
        if (Constants.LOG_ENABLED) {
            Log.d("kyo App", "binding Service");
        }
        // Bound clients talk to the service only through this Messenger binder; replies go to the
        // Messenger in msg.replyTo.
        return mMessenger.getBinder();

    }

    /**
     * onStartCommand wird vom Gerät bei Servicestart oder über aktive Notification-Elemente ausgeführt
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Focus is requested on each start command and the result is ignored here; only the play
        // action below asks again and acts on the answer.
        requestAudioFocus();

        //Service was started by the app
        if (intent.getAction() != null && intent.getAction().equals("de.jalviria.subliminal.action.init_mp_service")) {
            if (Constants.LOG_ENABLED) {
                Log.d("kyo App", "onStartCommand MediaPlayer action INIT_MP_SERVICE");
            }
            // For the init action the service only answers with broadcast 314015; a session is
            // loaded only by message 313001 or 313099 from a bound client.
            sendBroadcast(314015, null);

        }

        //Clicked play in notification which also (re-)starts the mediaplayerservice
        if (intent.getAction() != null && intent.getAction().equals("de.jalviria.subliminal.action.play")) {
            if (Constants.LOG_ENABLED) {
                Log.d("kyo App", "Clicked Play in Notification Widget");
            }

            // A tap on the notification cancels any pending automatic next-module start before it
            // toggles playback.
            startPlaybackAfterPause = false;

            // Without a session the service cannot play, so it launches the Main activity as a new
            // single-top task and broadcasts 313099; a failure to start the activity is ignored.
            if (currentPlaylist == null) {
                if (Constants.LOG_ENABLED) {
                    Log.e("kyo App", "check Session failed! Start App");
                }

                Intent intent_newapp = new Intent(getBaseContext(), Main.class);
                intent_newapp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getApplication().startActivity(intent_newapp);
                    sendBroadcast(313099, null);
                } catch (Exception ignore) {
                }

            } else {

                // The tap toggles playback: STOPPED, INITIALIZED and PAUSED resume from
                // resumePosition, and PLAYING pauses. When audio focus is refused, playback is
                // paused whatever the state.
                mpState currentstate = currentPlaylist.getPlayerState();

                //Make sure we can alter the system audio/media playing
                if (!requestAudioFocus()) {
                    pausePlayback();
                } else if (currentstate == mpState.STOPPED || currentstate == mpState.INITIALIZED
                        || currentstate == mpState.PAUSED) {
                    //The mediaplayer was playing before and has been paused just now
                    //Start resume

                    List<Flags> resumeFlags = new ArrayList<>();
                    resumeFlags.add(Flags.RESUME_TRACK);
                    startPlayback(resumeFlags);
                } else if (currentstate == mpState.PLAYING) {
                    //MediaPlayer is playing right now
                    //tell it to pause
                    pausePlayback();
                }
            }
        }


        //Notification was dismissed
        if (intent.getAction() != null && intent.getAction().equals("de.jalviria.subliminal.action.end_session")) {
            // The notification's delete intent carries this action, so swiping the notification
            // away ends the service.
            killService();
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it; a new
        // instance would start without a session.
        return Service.START_NOT_STICKY;
    }

    private void killService() {
        startPlaybackAfterPause = false;
        if (Constants.LOG_ENABLED) {
            Log.d("kyo App", "Clicked end_session in Notification Widget");
        }
        // Broadcasts 314010 before stopSelf. Once the service is stopped and no client is bound,
        // onDestroy releases the players, focus and phone listener.
        sendBroadcast(314010, null);
        stopSelf();
    }


    /**
     * Handler-Klasse vom MediaPlayer-Dienst, auf die der Client über den Messenger zugreifen kann
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what selects the request and msg.obj carries its argument, cast without checks:
            // a Session for 313001 and 313099, a Float for the volumes, a MusicTrack, a Module, or
            // an Integer for the sleep timer. An object of the wrong type throws
            // ClassCastException on the handler thread.
            switch (msg.what) {

                case 313001:
                    //Beim Start der MediaPlayer-Service Instanz wurde die initiale Session mitgesendet
                    final Session playlist = (Session) msg.obj;
                    if (Constants.LOG_ENABLED) {
                        Log.d("kyo App", "MP Service init session! : number of tracks: " + playlist.getTrackcount());
                    }

                    // Both 313001 and 313099 go through initMediaPlayerService, which replaces the
                    // players and loads the given session at its current track number.
                    initMediaPlayerService(playlist);

                    break;
                case 313099:
                    //Die Session wurde neu geladen und mitgesendet
                    final Session session = (Session) msg.obj;
                    if (Constants.LOG_ENABLED) {
                        Log.d("kyo App", "MP Service RELOAD session  ");
                    }

                    initMediaPlayerService(session);
                    break;

                case 313009:
                    if (Constants.LOG_ENABLED) {
                        Log.d("kyo App", "MP Service MP_REQUEST_SESSION ");
                    }
                    // The reply goes to the client's own Messenger from msg.replyTo, with the same
                    // what code and currentPlaylist as obj; obj is null when no session is loaded.
                    Messenger messenger = msg.replyTo;

                    Message reply = Message.obtain();
                    reply.what = 313009;
                    reply.obj = currentPlaylist;

                    try {
                        if (Constants.LOG_ENABLED) {
                            Log.d("kyo App", "MP Service try sending reply " + reply.what);
                        }
                        messenger.send(reply);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;

                case 313000:
                    if (Constants.LOG_ENABLED) {
                        Log.d("kyo App", "MP Service MP_RELEASE_SESSION! ");
                    }
                    // releaseService also resets the session's playlist and closes the
                    // notification, but it keeps currentPlaylist, so later requests still pass
                    // checkSession.
                    releaseService();
                    break;

                case 313005:
                    //App hat die Hintergrundmusik-Lautstärke geändert

                    if (!checkSession()) {
                        break;
                    }

                    float float_vol_music = (float) msg.obj;
                    setMusicVolume(float_vol_music);

                    break;

                case 313004:
                    //App hat die Master-Lautstärke geändert

                    if (!checkSession()) {
                        break;
                    }

                    float float_vol_master = (float) msg.obj;
                    setMasterVolume(float_vol_master);
                    break;


                case 313002:
                    //App hat Play geklickt
                    if (Constants.LOG_ENABLED) {
                        Log.d("kyo App", "MP Service MP_PLAY  !");
                    }

                    // Play leaves quiet mode first: the master volume saved by 313020 is restored
                    // before the start.
                    if (quiet_volume_enabled && current_standard_volume != null) {
                        quiet_volume_enabled = false;
                        setMasterVolume(current_standard_volume);
                    }

                    List<Flags> flags = new ArrayList<>();
                    flags.add(Flags.RESUME_TRACK);
                    startPlayback(flags);

                    break;
                case 313003:
                    //App hat Play pausiert
                    if (Constants.LOG_ENABLED) {
                        Log.d("kyo App", "MP Service MP_PAUSE  !");
                    }
                    pausePlayback();
                    break;

                case 313006:
                    //App hat Audible aktiviert
                    if (!checkSession()) {
                        break;
                    }
                    if (Constants.LOG_ENABLED) {
                        Log.d("kyo App", "MP Service MP_ENABLE_AUDIBLE  !");
                    }
                    enableAudible();

                    break;

                case 313007:
                    //App hat Subliminal aktiviert
                    if (!checkSession()) {
                        break;
                    }
                    if (Constants.LOG_ENABLED) {
                        Log.d("kyo App", "MP Service MP_ENABLE_SUBLIMINAL  !");
                    }
                    enableSubliminal();

                    break;

                case 313008:
                    //App hat einen Hintergrundsong gesetzt (setBackgroundTrack() siehe unten)

                    if (!checkSession()) {
                        break;
                    }

                    MusicTrack newtrack = (MusicTrack) msg.obj;

                    if (Constants.LOG_ENABLED) {
                        Log.d("kyo App", "MP Service MP_SET_MUSIC_TRACK " + newtrack.getFilename());
                    }

                    // setBackgroundTrack replaces the source of both music players. It starts the
                    // loop at once only when a module player is already playing.
                    setBackgroundTrack(newtrack);
                    break;

                case 313012:
                    //App hat ein Modul der Playlist ausgewählt
                    if (!checkSession()) {
                        break;
                    }
                    startPlaybackAfterPause = false;

                    //Modul aus der Nachricht, das gestartet werden soll
                    Module newmodule = (Module) msg.obj;

                    if (Constants.LOG_ENABLED) {
                        Log.d("kyo App", "MP Service MP_SET_MODULETRACK " + newmodule.getFilename());
                    }

                    List<Flags> newTrackFlags = new ArrayList<>();
                    newTrackFlags.add(Flags.NEW_TRACK);

                    // counter ends as the list index of the module with the same id; for ids a, b,
                    // c and a new module with id c it is 2. When no id matches, module_located
                    // stays false, and the message only clears the pending automatic start.
                    int counter = 0;
                    boolean module_located = false;
                    for (Module m : currentPlaylist.getModuleList()) {
                        //Modul ist bereits in der Playlist
                        if (m.getId().equals(newmodule.getId())) {
                            module_located = true;
                            break;
                        }
                        counter++;
                    }

                    //Das Modul wurde in der Liste gefunden, jetzt starte das Modul
                    if (module_located) {
                        if (Constants.LOG_ENABLED) {
                            Log.d("kyo App", "MP Service Module found, now playing new track" + newmodule.getFilename());
                        }

                        if (setModuleTrack(counter)) {
                            // NEW_TRACK carries no seek: setModuleTrack has just prepared fresh
                            // sources and reset resumePosition, so both players start at 0.
                            startPlayback(newTrackFlags);
                        } else {
                            sendBroadcast(313099, null);
                        }
                    }

                    break;
                case 313041:
                    //App hat eine Veränderung des Ausschalt-Timers durchgeführt

                /*0 oder null deaktiviert den Timer, sonst wird der Countdown (neu) gesetzt */

                    if (!checkSession()) {
                        break;
                    }

                    // Any other value is a duration in seconds, for example 900 for a 15 minute
                    // countdown.
                    Integer currentTimerCount = (Integer) msg.obj;
                    setSleepTimer(currentTimerCount);
                    break;

                case 313020:
                    if (!checkSession()) {
                        break;
                    }

                    // currentMasterVolume is saved before it is lowered to 0.1, so 313021 or a
                    // play request can restore it.
                    current_standard_volume = currentMasterVolume;
                    quiet_volume_enabled = true;
                    setMasterVolume(0.1f);
                    break;

                case 313021:
                    if (!checkSession()) {
                        break;
                    }

                    // Without a saved level there is nothing to restore, and the volume stays as
                    // it is.
                    if (current_standard_volume != null) {
                        float float_vol = current_standard_volume;
                        quiet_volume_enabled = false;
                        setMasterVolume(float_vol);

                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;

            }
            super.handleMessage(msg);
        }
    }

    /**
     * Loads a session from scratch: fresh players, audio focus, the module at the session's
     * current track number, its background music and its volumes. It then sets the states to
     * INITIALIZED and ACTIVE, shows the notification with the play icon and broadcasts 313011.
     * Playback itself does not start here; a later play request starts it.
     */
    private void initMediaPlayerService(Session session) {
        startPlaybackAfterPause = false;
        currentPlaylist = session;
        int trackNumber = session.getCurrentTrackNumber();

        resumePosition = 0;
        // Fresh MediaPlayer instances are created on every session init, and the old ones are
        // released.
        initMediaPlayerInstances();

        requestAudioFocus();
        if (setModuleTrack(trackNumber)) {
            error_count = 0;
            if (Constants.LOG_ENABLED) {
                Log.e("ContentValues", "MPLOG mediaplayer init success ! ");
            }
            // Music and volumes are applied only after the module has loaded into the new players.
            // setMusicVolume and setMasterVolume both end in setVolume, so the final levels
            // combine both values; music 0.5 and master 0.8 give 0.4 for the music players.
            setBackgroundTrack(session.getMusicTrack());

            setMusicVolume(session.getMusicVolume());
            setMasterVolume(session.getMasterVolume());

            session.setPlayerState(mpState.INITIALIZED);
            session.setSessionState(snState.ACTIVE);

            updateNotification(314001);

            sendBroadcast(313011, null);
        } else {
            if (Constants.LOG_ENABLED) {
                Log.e("ContentValues", "MPLOG mediaplayer   error ! " + error_count);
            }
            // After more than 20 consecutive failures, each further 313099 broadcast is delayed by
            // one second. The 21st failure sets error_count to 21 and schedules the broadcast on a
            // Timer. The next success resets the count.
            error_count++;
            if (error_count > 20) {

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendBroadcast(313099, null);
                    }
                }, 1000);
            } else {
                sendBroadcast(313099, null);
            }
        }
    }

    private void initMediaPlayerInstances() {
        resumePosition = 0;
        // Existing players are released before they are replaced, so their native resources are
        // freed.
        if (track != null) track.release();
        if (subTrack != null) subTrack.release();
        if (bgTrack != null) bgTrack.release();
        if (bgTrack2 != null) bgTrack2.release();
        track = new MediaPlayer();
        subTrack = new MediaPlayer();
        bgTrack = new MediaPlayer();
        bgTrack2 = new MediaPlayer();

        // All four players share the completion listener; the error listener is set only on the
        // two module players.
        track.setOnCompletionListener(this);
        subTrack.setOnCompletionListener(this);
        bgTrack.setOnCompletionListener(this);
        bgTrack2.setOnCompletionListener(this);

        track.setOnErrorListener(this);
        subTrack.setOnErrorListener(this);
        track.setOnPreparedListener(this);
        track.setOnBufferingUpdateListener(this);
        track.setOnSeekCompleteListener(this);
        track.setOnInfoListener(this);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // The attributes are set right after construction, before any prepare call, because
        // MediaPlayer applies them only when they are set before preparing.
        track.setAudioAttributes(audioAttributes);
        subTrack.setAudioAttributes(audioAttributes);
        bgTrack.setAudioAttributes(audioAttributes);
        bgTrack2.setAudioAttributes(audioAttributes);
    }

    /**
     * Guard used by the handler cases and by startPlayback, pausePlayback and onCompletion. A
     * failure also broadcasts 313099, so each rejected call emits one broadcast.
     */
    private boolean checkSession() {
        //Check if KyoPlayer has a Session
        if (currentPlaylist == null) {
            sendBroadcast(313099, null);
            return false;
        }
        return true;
    }

    /**
     * Loads the module at track_number into track, the main file, and into subTrack, the
     * subliminal file, and prepares both synchronously. Only indices at or beyond the list size
     * wrap to 0; with 4 modules, index 4 becomes 0. A failure broadcasts 315001 with 104, 105 or
     * 110, or returns false silently when a URI is missing.
     */
    private boolean setModuleTrack(int track_number) {
        if (Constants.LOG_ENABLED) {
            Log.e("ContentValues", "setModuleTracck");
        }

        if (currentPlaylist != null && currentPlaylist.getModuleList().size() > 0) {
            if (Constants.LOG_ENABLED) {
                Log.e("ContentValues", "setModuleTracck after playlist check");
            }
            // Both players are reset before the index is checked. Even a failing call leaves them
            // without a data source. Players released with the session are created anew.
            if (track == null || subTrack == null) initMediaPlayerInstances();
            track.reset();
            subTrack.reset();
            resumePosition = 0;

            if (track_number >= currentPlaylist.getModuleList().size()) {
                track_number = 0;
            }
            current_module = currentPlaylist.getModuleList().get(track_number);
            if (current_module == null) {
                if (Constants.LOG_ENABLED) {
                    Log.e("ContentValues", " module == null!");
                }
                sendBroadcast(315001, 105);
                return false;
            }

            // The main and subliminal files share the module filename but come from different
            // download folders, chosen by downloadtype MAIN and SUBLIMINAL.
            Uri trackUri = FileManager.getUriFromPath(getApplicationContext().getFilesDir() + Helper.getPathForObject(cVal.MODULE, downloadtype.MAIN, false), current_module.getFilename() + ".mp3");
            Uri subTrackUri = FileManager.getUriFromPath(getApplicationContext().getFilesDir() + Helper.getPathForObject(cVal.MODULE, downloadtype.SUBLIMINAL, false), current_module.getFilename() + ".mp3");

            if (trackUri == null || subTrackUri == null) {
                return false;
            }

            try {
                track.setDataSource(getApplicationContext(), trackUri);
                subTrack.setDataSource(getApplicationContext(), subTrackUri);

                track.prepare();
                subTrack.prepare();
            } catch (Exception e) {
                if (Constants.LOG_ENABLED) {
                    Log.e("ContentValues", "mediaplayer setdatasource error ! " + e);
                }
                // A load or prepare failure is reported and then stops the service; the caller
                // still gets false.
                sendBroadcast(315001, 110);
                stopSelf();
                return false;
            }
            // The session's track number changes only after both players are ready, so a failed
            // load keeps the old index.
            currentPlaylist.setCurrentTrackNumber(track_number);
            sendBroadcast(314002, current_module.getId());

            return true;

        } else {
            if (Constants.LOG_ENABLED) {
                Log.e("ContentValues", "DEBUG currentplaylist = null TRIGGERED , executing killService()");
            }

            sendBroadcast(315001, 104);
            return false;
        }
    }

    //set Background track
    private boolean setBackgroundTrack(MusicTrack musicTrack) {

        // MUSIC METHODE NUR AUFRUFEN, WENN DIE SESSION NICHT NULL IST
        if (currentPlaylist == null || musicTrack == null) {
            return false;
        }

        // Both music players get the same file. bgTrack is chained to bgTrack2 so the end of one
        // starts the other, and onCompletion keeps renewing the chain. When the URI is null or
        // loading fails, the method returns false with currentBgTrack already set to the new track
        // but the session's music track unchanged.
        if (bgTrack == null || bgTrack2 == null) initMediaPlayerInstances();
        bgTrack.reset();
        bgTrack2.reset();
        currentBgTrack = musicTrack;
        // the new loop starts on bgTrack, chained to bgTrack2
        musicPlayerInstanceRunning = 1;

        Uri trackUri = FileManager.getUriFromPath(getApplicationContext().getFilesDir() + Helper.getPathForObject(cVal.MUSIC, downloadtype.MAIN), currentBgTrack.getFilename() + ".mp3");

        if (trackUri == null) {
            return false;
        }

        try {
            bgTrack.setDataSource(getApplicationContext(), trackUri);
            bgTrack.prepare();

            bgTrack2.setDataSource(getApplicationContext(), trackUri);
            bgTrack2.prepare();

            bgTrack.setNextMediaPlayer(bgTrack2);
        } catch (Exception e) {
            if (Constants.LOG_ENABLED) {
                Log.e("ContentValues", "bgtrack setdatasource error ! " + e);
            }
            return false;
        }

        // currentBgLevel comes from the last setVolume, so the new music starts at the current
        // mix.
        bgTrack.setVolume(currentBgLevel, currentBgLevel);
        bgTrack2.setVolume(currentBgLevel, currentBgLevel);

        // Music follows the module players: it starts at once only while a module player plays;
        // otherwise startPlayback starts it later.
        if (track.isPlaying() || subTrack.isPlaying()) {
            startMusicPlayer();
        }

        currentPlaylist.setMusicTrack(musicTrack);
        return true;
    }

    private void startMusicPlayer() {
        if (bgTrack != null && bgTrack2 != null) {
            // The active instance starts only when neither music player is playing, so a call
            // during playback cannot start the second copy on top.
            if (!bgTrack.isPlaying() && !bgTrack2.isPlaying()) {
                switch (musicPlayerInstanceRunning) {
                    case 1:
                        bgTrack.start();
                        break;
                    case 2:
                        bgTrack2.start();
                        break;
                }

            }
        }
    }

    private void pauseMusicPlayer() {
        if (bgTrack != null && bgTrack2 != null) {
            if (bgTrack.isPlaying() || bgTrack2.isPlaying()) {
                // Only the instance named by musicPlayerInstanceRunning is paused; the chained
                // idle one stays prepared for the handover.
                switch (musicPlayerInstanceRunning) {
                    case 1:
                        bgTrack.pause();
                        break;
                    case 2:
                        bgTrack2.pause();
                        break;
                }

            }
        }
    }

    private void setMusicPlayerVolume() {
        if (bgTrack != null && bgTrack2 != null) {
            // currentBgLevel is applied only while both music players are idle; during playback
            // setVolume keeps their level current.
            if (!bgTrack.isPlaying() && !bgTrack2.isPlaying()) {
                bgTrack.setVolume(currentBgLevel, currentBgLevel);
                bgTrack2.setVolume(currentBgLevel, currentBgLevel);
            }
        }
    }

    //Start the player, resume flags = dont prepare and reset the mediaplayer but just try a resume
    private void startPlayback(List<Flags> flags) {

        if (!checkSession()) {
            return;
        }

        //if we dont NEED to start the playback, dont
        if (flags != null) {
            // Delayed automatic starts from onCompletion are dropped when startPlaybackAfterPause
            // was cleared in the meantime, for example by a pause or a module selection during the
            // 3 second gap.
            if (flags.contains(Flags.AUTO_NEXT_TRACK) && !startPlaybackAfterPause) {
                return;
            }
        }

        startPlaybackAfterPause = false;
        if (track == null || subTrack == null) {
            initMediaPlayerInstances();
        }
        //And start the player
        if (!track.isPlaying() && !subTrack.isPlaying()) {
            //resume at the saved position
            if (flags != null) {
                // Only RESUME_TRACK seeks. NEW_TRACK and AUTO_NEXT_TRACK start freshly prepared
                // players from 0. Both module players get the same position, so a later mode
                // switch stays in sync.
                if (flags.contains(Flags.RESUME_TRACK)) {
                    track.seekTo(resumePosition);
                    subTrack.seekTo(resumePosition);
                    subTrack.setVolume(currentTrackLevel, currentTrackLevel);
                    track.setVolume(currentTrackLevel, currentTrackLevel);
                    setMusicPlayerVolume();
                }
            }

            //LETS REALLY START THIS
            startMusicPlayer();

            // In subliminal mode only subTrack is started. subTrack is started in both modes, silent
            // in audible mode, so the two players stay on the same position for a later switch.
            if (!subliminalEngaged) {
                subTrack.setVolume(0f, 0f);
                track.start();
            }

            subTrack.start();
            // The session mirrors the mode and volumes at each start, so the app reads current
            // values when it requests the session.
            currentPlaylist.setAudible(!subliminalEngaged);
            currentPlaylist.setMasterVolume(currentMasterVolume);
            currentPlaylist.setMusicVolume(currentMusicVolumePosition);

            //Save it in session and send out the update
            currentPlaylist.setPlayerState(mpState.PLAYING);
            sendBroadcast(314000, null);
            updateNotification(314000);

            // A running sleep timer is rebuilt from the seconds left when playback starts.
            // Automatic next-module starts skip this, because their countdown was never cancelled.
            // For example, 125400 ms left gives setSleepTimer(125).
            if (sleepTimerActive) {
                if (countdownMillisRemaining != 0) {
                    if (flags == null || !flags.contains(Flags.AUTO_NEXT_TRACK)) {
                        setSleepTimer((int) (countdownMillisRemaining / 1000));
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        if (!checkSession()) {
            return;
        }
        startPlaybackAfterPause = false;
        //Mediaplayer is playing, tell it to pause
        if (track != null && track.isPlaying()) {
            track.pause();
            resumePosition = track.getCurrentPosition();
        }
        // subTrack runs in both modes, so its position overwrites the one from track and becomes
        // the value both players resume from.
        if (subTrack != null && subTrack.isPlaying()) {
            subTrack.pause();
            resumePosition = subTrack.getCurrentPosition();
        }

        pauseMusicPlayer();

        // Session state, broadcast 314001 and the notification with the play icon are produced
        // only for an ACTIVE session.
        if (currentPlaylist != null) {
            if (currentPlaylist.getSessionState() == snState.ACTIVE) {
                //Save it in session and send out the update
                currentPlaylist.setAudible(!subliminalEngaged);
                currentPlaylist.setMasterVolume(currentMasterVolume);
                currentPlaylist.setMusicVolume(currentMusicVolumePosition);
                currentPlaylist.setPlayerState(mpState.PAUSED);

                sendBroadcast(314001, null);
                updateNotification(314001);
            }
        }

        // The countdown is cancelled, but countdownMillisRemaining keeps the last tick, so
        // startPlayback can continue it.
        if (sleepTimerActive) {
            if (countdownMillisRemaining != 0) {
                //Playback paused, cancel timer
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        }
    }


    private void resetInstances() {
        if (track != null) {
            track.reset();
        }
        if (subTrack != null) {
            subTrack.reset();
        }
        if (bgTrack != null) {
            bgTrack.reset();
        }
        if (bgTrack2 != null) {
            bgTrack2.reset();
        }
    }

    //tries to just release all managers and then refer to Android GC for cleanup
    private void releaseInstances() {
        // Clearing the gate first makes a pending Timer start return without playing. Each player
        // is stopped if it is playing, then released and set to null; setModuleTrack,
        // setBackgroundTrack and startPlayback check for null and create new players. The method
        // ends by removing the notification and broadcasting 31411.
        startPlaybackAfterPause = false;
        if (currentPlaylist != null) {
            currentPlaylist.resetPlaylist();
        }

        if (track != null) {
            if (track.isPlaying()) {
                track.stop();
            }
            track.release();
            track = null;
        }
        if (subTrack != null) {
            if (subTrack.isPlaying()) {
                subTrack.stop();
            }
            subTrack.release();
            subTrack = null;
        }
        if (bgTrack != null) {
            if (bgTrack.isPlaying()) {
                bgTrack.stop();
            }
            bgTrack.release();
            bgTrack = null;
        }

        if (bgTrack2 != null) {
            if (bgTrack2.isPlaying()) {
                bgTrack2.stop();
            }
            bgTrack2.release();
            bgTrack2 = null;
        }
        closeNotification();
        sendBroadcast(31411, null);
    }

    //Set the Master Volume
    private void setMasterVolume(float masterVolume) {
        // The value is stored in the session and the levels are recomputed by setVolume; without a
        // session the value is dropped.
        if (currentPlaylist == null) {
            return;
        }
        currentMasterVolume = masterVolume;

        currentPlaylist.setMasterVolume(currentMasterVolume);
        setVolume();
    }

    //Set the Music Volume
    private void setMusicVolume(float musicVolume) {
        // The music factor only scales the music players; 0.25 with master 0.8 gives them 0.2.
        if (currentPlaylist == null) {
            return;
        }
        currentMusicVolumePosition = musicVolume;

        currentPlaylist.setMusicVolume(currentMusicVolumePosition);
        setVolume();
    }


    @Deprecated
    //UNUSED REMOVED FADER
    private void setFader(float faderPosition) {
        //Fader position 0..1: bis zur Mitte volle Musiklautstärke, danach linear leiser bis 0
        currentMusicVolumePosition = faderPosition;

        float newposition = 2 - (2 * faderPosition);
        if (newposition > 1) {
            newposition = 1;
        }

        currentMusicVolumePosition = newposition;

        currentPlaylist.setMusicVolume(faderPosition);
        setVolume();
    }

    //set final volumes based on mastervolume and fader data
    private void setVolume() {
        // The main level is the master volume, and the music level is the master volume times the
        // music factor. Master 0.8 and music 0.5 give 0.8 for the active module player and 0.4 for
        // both music players. Only the module player of the current mode is set, so the muted
        // subTrack in audible mode stays at 0.
        currentTrackLevel = currentMasterVolume;
        currentBgLevel = currentMasterVolume * currentMusicVolumePosition;

        if (track != null) {
            if (!subliminalEngaged) {
                track.setVolume(currentTrackLevel, currentTrackLevel);
            }
        }

        if (subTrack != null) {
            if (subliminalEngaged) {
                subTrack.setVolume(currentTrackLevel, currentTrackLevel);
            }
        }

        if (bgTrack != null) {
            bgTrack.setVolume(currentBgLevel, currentBgLevel);
        }

        if (bgTrack2 != null) {
            bgTrack2.setVolume(currentBgLevel, currentBgLevel);
        }
    }

    private void setTempVolume(float level) {
        // Computes levels like setVolume but from a temporary base and stores nothing, so the
        // levels from setVolume survive the fade in finishWithFade.
        float currentbasevolume = level;
        float currentbgvolume = currentMusicVolumePosition * level;

        if (track != null) {
            if (!subliminalEngaged) {
                track.setVolume(currentbasevolume, currentbasevolume);
            }
        }

        if (subTrack != null) {
            if (subliminalEngaged) {
                subTrack.setVolume(currentbasevolume, currentbasevolume);
            }
        }

        if (bgTrack != null) {
            bgTrack.setVolume(currentbgvolume, currentbgvolume);
        }

        if (bgTrack2 != null) {
            bgTrack2.setVolume(currentbgvolume, currentbgvolume);
        }
    }

    private void tempLowerVolume(boolean lower) {
        // Ducking sets 0.1 on the active module player and on both music players; restoring uses
        // the levels stored by the last setVolume.
        if (lower) {
            if (track != null) {
                if (!subliminalEngaged) {
                    track.setVolume(.1f, .1f);
                }
            }
            if (subTrack != null) {
                if (subliminalEngaged) {
                    subTrack.setVolume(.1f, .1f);
                }
            }
            if (bgTrack != null) {
                bgTrack.setVolume(.1f, .1f);
            }
            if (bgTrack2 != null) {
                bgTrack2.setVolume(.1f, .1f);
            }
        } else {
            if (track != null) {
                if (!subliminalEngaged) {
                    track.setVolume(currentTrackLevel, currentTrackLevel);
                }
            }
            if (subTrack != null) {
                if (subliminalEngaged) {
                    subTrack.setVolume(currentTrackLevel, currentTrackLevel);
                }
            }

            if (bgTrack != null) {
                bgTrack.setVolume(currentBgLevel, currentBgLevel);
            }
            if (bgTrack2 != null) {
                bgTrack2.setVolume(currentBgLevel, currentBgLevel);
            }
        }
    }

    private void enableSubliminal() {
        if (currentPlaylist == null) {
            return;
        }

        // A switch during playback hands over the position: track pauses, and subTrack jumps to
        // track's position and plays at the main level. While paused, only the flag and the
        // session change, and the next startPlayback starts subTrack alone.
        subliminalEngaged = true;
        if (track != null && subTrack != null) {
            if (track.isPlaying()) {
                track.pause();
                subTrack.seekTo(track.getCurrentPosition());
                subTrack.setVolume(currentTrackLevel, currentTrackLevel);
                subTrack.start();
            }
        }
        currentPlaylist.setAudible(false);
    }

    private void enableAudible() {
        if (currentPlaylist == null) {
            return;
        }

        // The mirror switch: subTrack pauses and track continues from its position at the main
        // level. subTrack is not restarted silently here, so it stays paused until the next
        // startPlayback.
        subliminalEngaged = false;
        if (track != null && subTrack != null) {
            if (subTrack.isPlaying()) {
                subTrack.pause();
                track.seekTo(subTrack.getCurrentPosition());
                track.setVolume(currentTrackLevel, currentTrackLevel);
                track.start();
            }
        }
        currentPlaylist.setAudible(true);
    }

    private void setTimer() {
    }

    private void setSleepTimer(Integer sleepTimerCount) {
        // The count is in seconds. 600 creates a 600000 ms countdown that ticks each second; each
        // tick stores the remaining milliseconds and broadcasts 314016 with the remaining whole
        // seconds, 599 after the first tick. At the end, finishWithFade runs. When the session is
        // not playing, the duration is only stored, and startPlayback begins the countdown.
        if (sleepTimerCount == null || sleepTimerCount == 0) {
            sleepTimerActive = false;
            this.sleepTimerCount = sleepTimerCount;
            //reset timer
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        } else {
            sleepTimerActive = true;
            //wenn wir im play-state sind, erzeuge einen neuen Countdown
            if (currentPlaylist == null || currentPlaylist.getPlayerState() == mpState.PLAYING) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                countDownTimer = new CountDownTimer(sleepTimerCount * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (Constants.LOG_ENABLED) {
                            Log.d("kyo App", "seconds remaining: " + millisUntilFinished / 1000);
                        }
                        countdownMillisRemaining = millisUntilFinished;
                        sendBroadcast(314016, (int) millisUntilFinished / 1000);
                    }

                    @Override
                    public void onFinish() {
                        countdownMillisRemaining = 0;
                        //Timer has ended, set it back to 0
                        sleepTimerActive = false;
                        finishWithFade();
                    }
                }.start();
            } else {
                //not playing: remember the time, the countdown starts with playback
                countdownMillisRemaining = sleepTimerCount * 1000;
            }

        }
    }

    private void finishWithFade() {
        // Fades over 5 seconds in 100 ms steps. The factor is the remaining fraction: 2500 ms left
        // gives 0.5, which times master 0.8 gives 0.4. setTempVolume leaves the stored levels
        // untouched, so a later resume plays at full level again. At the end the method pauses and
        // broadcasts 314010.
        new CountDownTimer(5000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                float seconds_remaining = (float) millisUntilFinished / 5000;
                if (Constants.LOG_ENABLED) {
                    Log.d("kyo App", "Sleep Timer fade: " + seconds_remaining);
                }

                setTempVolume(seconds_remaining * currentMasterVolume);
            }

            @Override
            public void onFinish() {
                if (Constants.LOG_ENABLED) {
                    Log.d("kyo App", "Sleep Timer FINISHED");
                }
                pausePlayback();
                //ans den view melden, dass der Player geschlossen
                sendBroadcast(314010, null);
            }
        }.start();
    }


    private void adjustVolume(Media direction, Media track) {
        switch (track) {
            case MAIN:
                if (direction == Media.UP) {
                    trackvolume += .1f;
                    if (trackvolume >= maxvolume) {
                        trackvolume = maxvolume;
                    }
                    this.track.setVolume(trackvolume, trackvolume);
                }
                if (direction == Media.DOWN) {
                    trackvolume -= .1f;
                    if (trackvolume <= 0) {
                        trackvolume = 0;
                    }
                    this.track.setVolume(trackvolume, trackvolume);
                }
                break;
            case BG:
                if (direction == Media.UP) {
                    bgvolume += .1f;
                    if (bgvolume >= maxvolume) {
                        bgvolume = maxvolume;
                    }
                    if (this.bgTrack != null) {
                        this.bgTrack.setVolume(bgvolume, bgvolume);
                    }
                    if (this.bgTrack2 != null) {
                        this.bgTrack2.setVolume(bgvolume, bgvolume);
                    }

                }
                if (direction == Media.DOWN) {
                    bgvolume -= .1f;
                    if (bgvolume <= 0) {
                        bgvolume = 0;
                    }
                    if (this.bgTrack != null) {
                        this.bgTrack.setVolume(bgvolume, bgvolume);
                    }
                    if (this.bgTrack2 != null) {
                        this.bgTrack2.setVolume(bgvolume, bgvolume);
                    }
                }
                break;
            default:

                break;
        }

    }

    /**
     * Uses the stream-based requestAudioFocus with permanent gain for STREAM_MUSIC. It returns
     * true only when the system grants focus, and false when the request is refused or throws;
     * later focus changes arrive in onAudioFocusChange.
     */
    private boolean requestAudioFocus() {

        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                //Focus gained
                return true;
            }
        } catch (Exception e) {
            //Could not gain focus
        }


        //Could not gain focus
        return false;
    }

    private boolean removeAudioFocus() {
        // Returns true only when the abandon request is granted; an exception also yields false.
        try {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
        } catch (Exception e) {
            //Could not remove focus
        }

        return false;
    }

    private void updateNotification(int updatestate) {

        // Nothing is shown without a session, because the notification reads the current module.
        if (currentPlaylist == null) {
            return;
        }

        switch (updatestate) {
            case 314000:
                showNotification();

            case 314001:
                showNotification();

                break;
        }
    }

    private void showNotification() {
        if (Constants.LOG_ENABLED) {
            Log.e("kyo App", "show Notification", null);
        }

        // Both layouts get the same content: the full one is used on API 26 and above through
        // setCustomContentView, and the compat one is assigned to contentView below that.
        RemoteViews kyoNotificationView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_kyo_player);
        RemoteViews kyoNotificationViewCompat = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_kyo_player_compat);

        kyoNotificationView.setViewVisibility(R.id.notification_play_btn, View.VISIBLE);
        kyoNotificationViewCompat.setViewVisibility(R.id.notification_play_btn_compat, View.VISIBLE);


        // The current module's cover must be a BitmapDrawable, as the cast requires; the same
        // bitmap goes into both layouts.
        Bitmap cover = ((BitmapDrawable) currentPlaylist.getCurrentModule().getCoverimg()).getBitmap();
        kyoNotificationView.setImageViewBitmap(R.id.status_bar_album_art, cover);
        kyoNotificationViewCompat.setImageViewBitmap(R.id.status_bar_album_art_compat, cover);

        //Open the app when tapping the notification
        Intent lastintent = new Intent(this, Main.class);
        lastintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent backIntent = PendingIntent.getActivity(this, 0, lastintent, 0);

        // When the notification is swiped away, end the session
        Intent killintent = new Intent(this, KyoMediaPlayerService.class);
        killintent.setAction("de.jalviria.subliminal.action.end_session");
        // Swiping the notification sends end_session to onStartCommand, which ends the service.
        // This is possible only while paused, because the playing notification is marked ongoing
        // and no-clear.
        PendingIntent swipeIntent = PendingIntent.getService(this, 3200 , killintent, 0);

        // When tapping play / pause in notification
        Intent playintent = new Intent(this, KyoMediaPlayerService.class);
        playintent.setAction("de.jalviria.subliminal.action.play");
        // The button always sends the play action, and onStartCommand chooses between play and
        // pause from the player state; only the icon differs between the branches below.
        PendingIntent pplayIntent = PendingIntent.getService(this, 0, playintent, 0);

        if (currentPlaylist != null && currentPlaylist.getPlayerState() == mpState.PLAYING) {
            kyoNotificationView.setImageViewResource(R.id.notification_play_btn, R.drawable.pause_white_static);
            kyoNotificationView.setOnClickPendingIntent(R.id.notification_play_btn, pplayIntent);

            kyoNotificationViewCompat.setImageViewResource(R.id.notification_play_btn_compat, R.drawable.pause_white_static);
            kyoNotificationViewCompat.setOnClickPendingIntent(R.id.notification_play_btn_compat, pplayIntent);
        } else {
            kyoNotificationView.setImageViewResource(R.id.notification_play_btn, R.drawable.play_full);
            kyoNotificationView.setOnClickPendingIntent(R.id.notification_play_btn, pplayIntent);

            kyoNotificationViewCompat.setImageViewResource(R.id.notification_play_btn_compat, R.drawable.play_full);
            kyoNotificationViewCompat.setOnClickPendingIntent(R.id.notification_play_btn_compat, pplayIntent);
        }

        kyoNotificationView.setTextViewText(R.id.notification_module_name, currentPlaylist.getCurrentModule().getName());
        kyoNotificationViewCompat.setTextViewText(R.id.notification_module_name_compat, currentPlaylist.getCurrentModule().getName());


        //Build the notification to your needs for SDK >=26
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            kyoPlayerNotification = new Notification.Builder(getApplicationContext(), "Kyo Subliminal Player")
                    .setContentTitle("kyō subliminal")
                    .setCustomContentView(kyoNotificationView)
                    .setSmallIcon(R.drawable.kyo)
                    .setChannelId("Kyo Subliminal Player")
                    .setDeleteIntent(swipeIntent)
                    .build();
            // On API 26 and above the channel is created again on each update; creating an
            // existing channel again leaves the user's settings for it in place.
            notificationManager = createChannel();
        } else {
            kyoPlayerNotification = new Notification.Builder(getApplicationContext())
                    .setContentTitle("kyō subliminal")
                    .setSmallIcon(R.drawable.kyo)
                    .setDefaults(0)
                    .setDeleteIntent(swipeIntent)
                    .build();
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            kyoPlayerNotification.contentView = kyoNotificationViewCompat;
        }

        kyoPlayerNotification.contentIntent = backIntent;

        // Make it sticky if playing
        if (currentPlaylist != null && currentPlaylist.getPlayerState() == mpState.PLAYING) {
            // While playing, the service runs in the foreground with id 3200 and the notification
            // cannot be swiped. When paused, stopForeground(false) leaves the notification in
            // place, and notify with the same id replaces it with a clearable version.
            kyoPlayerNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            startForeground(3200, kyoPlayerNotification);
        } else {
            kyoPlayerNotification.flags = 0;
            stopForeground(false);
            notificationManager.notify(3200, kyoPlayerNotification);
        }
    }
    private void closeNotification() {
        // Removes the foreground notification and also cancels id 3200, which covers the version
        // posted by notify while paused.
        stopForeground(true);

        if (notificationManager != null) {
            notificationManager.cancel(3200);
        }
    }

    //Create the silent player notification channel
    private NotificationManager createChannel() {
        // The channel is silent: no sound, no vibration, no lights and no badge, at default
        // importance.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("Kyo Subliminal Player", "Kyo Subliminal Player", NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.setLightColor(Color.CYAN);
        channel.enableVibration(false);
        channel.setVibrationPattern(new long[]{0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L});
        channel.setSound(null, null);
        channel.setShowBadge(false);
        channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(channel);
        return manager;
    }

}

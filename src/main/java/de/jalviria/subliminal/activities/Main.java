/*
 * Drives the app's one main screen: it swaps fragments into the main, footer-menu, status and
 * full-screen containers and answers the callbacks of the fragments, dialogs and tasks it
 * implements. Shared fields hold the module and music-track caches, the current Session, the
 * download queue and which view is showing. Module data flows from DatabaseManager through
 * refreshAvailableModules, steered by a list of Flags, into the visible list fragment. Playback
 * lives in KyoMediaPlayerService, which is bound here and driven through Messengers; replies
 * arrive in ActivityHandler and as local "KYOPLAYER" broadcasts. Server calls go out as JSON
 * through the async post tasks and come back in apiResponse or apiError.
 */
package de.jalviria.subliminal.activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.adapters.UpdateNewsletterTask;
import de.jalviria.subliminal.dialogs.ChangeEmailDialog;
import de.jalviria.subliminal.dialogs.ShareDialog;
import de.jalviria.subliminal.dialogs.SubscribeNewsletterDialog;
import de.jalviria.subliminal.dialogs.SystemInfoDialog;
import de.jalviria.subliminal.dialogs.TimerDialog;
import de.jalviria.subliminal.fragments.Aboutus;
import de.jalviria.subliminal.fragments.Faq;
import de.jalviria.subliminal.fragments.FooterMenu;
import de.jalviria.subliminal.fragments.GetPremium;
import de.jalviria.subliminal.fragments.Info;
import de.jalviria.subliminal.fragments.Intro;
import de.jalviria.subliminal.fragments.ModuleDetail;
import de.jalviria.subliminal.fragments.ModuleStatus;
import de.jalviria.subliminal.fragments.NavMenu;
import de.jalviria.subliminal.fragments.PlayModule;
import de.jalviria.subliminal.fragments.PlaylistModules;
import de.jalviria.subliminal.fragments.PurchaseModules;
import de.jalviria.subliminal.fragments.SelectModules;
import de.jalviria.subliminal.fragments.Settings;
import de.jalviria.subliminal.fragments.Support;
import de.jalviria.subliminal.managers.AsyncDownloadManager;
import de.jalviria.subliminal.managers.BillingManager;
import de.jalviria.subliminal.managers.DatabaseManager;
import de.jalviria.subliminal.managers.HttpPostAsyncTask;
import de.jalviria.subliminal.managers.KyoMediaPlayerService;
import de.jalviria.subliminal.managers.NewsletterPostAsyncTask;
import de.jalviria.subliminal.managers.PreviewMediaPlayer;
import de.jalviria.subliminal.models.ApiRequest;
import de.jalviria.subliminal.models.ApiResponse;
import de.jalviria.subliminal.models.DownloadObject;
import de.jalviria.subliminal.models.MainItem;
import de.jalviria.subliminal.models.Module;
import de.jalviria.subliminal.models.MusicTrack;
import de.jalviria.subliminal.models.SaleData;
import de.jalviria.subliminal.models.Shareitem;
import de.jalviria.subliminal.models.Session;
import de.jalviria.subliminal.models.User;
import de.jalviria.subliminal.utils.ApiRequestCode;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.DialogLabel;
import de.jalviria.subliminal.utils.Flags;
import de.jalviria.subliminal.utils.FragmentType;
import de.jalviria.subliminal.utils.HeaderVersion;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.cVal;
import de.jalviria.subliminal.utils.dlState;
import de.jalviria.subliminal.utils.downloadtype;
import de.jalviria.subliminal.utils.mpState;
import de.jalviria.subliminal.utils.snState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each listener interface named here resolves to this one activity, so fragments, dialogs,
 * download tasks, billing and both post tasks call back into the same shared fields. Any callback
 * may change currentView, currentPlaylist or availableModules, and the next callback reads them as
 * left.
 */
public class Main extends AppCompatActivity implements BillingManager.OnInteractionListener,
        ModuleDetail.OnFragmentInteractionListener,
        ModuleStatus.OnFragmentInteractionListener,
        PlayModule.OnFragmentInteractionListener,
        PurchaseModules.OnFragmentInteractionListener,
        PlaylistModules.OnFragmentInteractionListener,
        SelectModules.OnFragmentInteractionListener,
        NewsletterPostAsyncTask.OnInteractionListener,
        GetPremium.OnPremiumListener,
        HttpPostAsyncTask.OnInteractionListener,
        Settings.OnSettingsListener,
        Faq.OnInfoListener,
        Intro.OnInfoListener,
        Aboutus.OnFragmentListener,
        UpdateNewsletterTask.OnTaskCompleted,
        Support.OnFragmentInteractionListener,
        SystemInfoDialog.OnDialogInteractionListener,
        SubscribeNewsletterDialog.OnDialogInteractionListener,
        ChangeEmailDialog.OnDialogInteractionListener,
        ShareDialog.OnDialogInteractionListener,
        TimerDialog.OnDialogInteractionListener,
        Info.OnInfoListener,
        PreviewMediaPlayer.OnInteractionListener,
        FooterMenu.OnMenuListener,
        NavMenu.OnMenuListener,
        AsyncDownloadManager.OnInteractionListener,
        View.OnClickListener {

    /**
     * mShouldUnbind becomes true only when bindService accepts the request and is cleared again on
     * unbind, so unbindService is never called for a binding that did not happen.
     * previewPlayerBound is set once the preview player exists and gates its destroy call in
     * onDestroy. The "= false" initializer belongs to previewPlayerBound alone; mShouldUnbind
     * starts false as a default boolean field.
     */
    private boolean mShouldUnbind, previewPlayerBound = false;
    // The helper object
    BillingManager billingManager; //Setup subscription payment

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    KyoMediaPlayerService kyoMediaPlayerService;
    ImageView mainBg;
    ImageView mainBgBlur;
    RelativeLayout mainContainer;
    FrameLayout loaderFrame, bg_curtain;
    FragmentManager fManager = getSupportFragmentManager();
    /**
     * Shared scratch reference. Each show method begins a fresh transaction here, replaces exactly
     * one container and commits with commitAllowingStateLoss, so a commit made after the state was
     * saved does not throw, but that change may be lost if the activity is later restored.
     */
    FragmentTransaction fTransaction;
    /**
     * Opened in onCreate on the "kyopreferences" store. It holds the saved session (volumes,
     * audible flag, music id, session state, track number) and the module selection as a JSON id
     * array. It stays null until that assignment in onCreate runs, which is why getSession must
     * not be reached earlier.
     */
    SharedPreferences sharedPreferences;
    PreviewMediaPlayer previewPlayer;


    String Tag = "kyo App", LOG_TAG = "kyo App", payload = "YOUR_PAYLOAD";
    /**
     * autostartPlaylist is raised by startPlaylist and consumed when the service broadcasts
     * 313011, which then sends exactly one play command. filterVisible and blurVisible record
     * whether the colored curtain and the blur layer are shown, so repeated fade calls return
     * early instead of restarting an animation.
     */
    boolean autostartPlaylist = false, filterVisible = false, blurVisible = false;
    /**
     * Back presses counted on the module-selection screen and reset each time that screen is
     * shown. Trace: the first press shows a toast and makes it 1, the second shows the toast again
     * and makes it 2, the third finds it at 2 and finishes the activity.
     */
    int shutdownCount = 0;

    //all available modules
    List<Module> availableModules = new ArrayList<>();
    //all available music tracks
    List<MusicTrack> availableMusicTracks = new ArrayList<>();
    //current playlist
    Session currentPlaylist = null;
    //current Download-Queue
    List<DownloadObject> currentDownloads = new ArrayList<>();
    MusicTrack currentMusicTrack;

    //Messenger for communicating with service.
    private Messenger mBoundServiceMessenger;
    //Messenger for MP service.
    private final Messenger mActivityMessenger = new Messenger(new ActivityHandler(this));

    // Local Broadcastreceiver for communication with Media player service
    private IntentFilter mIntent;

    /**
     * Cached user row. onCreate loads it, getCurrentUser reloads it only while it is null, and
     * updateCurrentUserData replaces it. Several callbacks read this field directly rather than
     * through the getter, so they rely on onCreate having filled it.
     */
    User currentUser;
    DatabaseManager dbManager;

    boolean activityStart = false, fallbackTest = false;
    /**
     * Counter shared by both delayed GUI retry loops. Each delayed run increments it and stops
     * once it reaches 8, so one loop makes at most seven refresh attempts, 700 ms apart; leaving
     * the screen a loop serves resets it to 0. Because the two loops share it, a player retry and
     * a list retry running together count against the same limit.
     */
    int fallbackTries = 0;

    //current view state, list positions and search filters
    FragmentType currentView;
    /**
     * The screen back navigation returns to. Each show method sets it together with currentView;
     * the playlist screen, for instance, records PLAY_MODULE, so both ibBack and the back key lead
     * from it to the player, and the detail screen records the list it was opened from.
     */
    FragmentType currentParentView;
    /**
     * Index and top offset per list, saved by openModuleInfo when a module detail opens and handed
     * back to that list's updateAvailableModules on return. They start null, and menuItemSelected
     * sets them all to 0 so a footer tap opens each list from the start.
     */
    Integer currentPurchaseListIndex, currentPurchaseListTop;
    Integer currentPlaylistListIndex, currentPlaylistListTop;
    Integer currentSelectListIndex, currentSelectListTop;
    /**
     * Search text per list, stored by newSearchFilter and pushed back into the search bar on each
     * refresh; menuItemSelected clears both to an empty string.
     */
    CharSequence currentPurchaseModulesFilter, currentSelectModulesFilter;

    //***************** GUI References ***********************
    ConstraintLayout mainActivityFrame;
    /**
     * Created once by showMenuFragment and then reused: later calls only pass the new menu number
     * to setupFooterIcons before the same instance is placed into the menu container again.
     */
    FooterMenu menuFragment;
    /**
     * Status bar fragment shown in place of the footer menu for locked or undownloaded modules.
     * REFRESH_VIEWS updates the module detail view only while this reference is non-null.
     */
    ModuleStatus moduleDownloadFragment;
    ModuleDetail moduleDetailFragment;
    PurchaseModules purchaseModulesFragment;
    PlaylistModules playlistModulesFragment;
    SelectModules selectModulesFragment;
    Settings settingsFragment;
    Info infoFragment;
    Intro introFragment;
    PlayModule playModuleFragment;
    Faq faqFragment;
    Support supportFragment;
    SystemInfoDialog systemInfoDialog;
    /**
     * Kept so the time-picker callback in openTimerCountselector can write the chosen number of
     * seconds back into the open timer dialog.
     */
    TimerDialog timerDialog;
    SubscribeNewsletterDialog subscribeNewsletterDialog;
    Aboutus aboutUsFragment;
    GetPremium getPremiumFragment;

    int mTank;


    //BottomNav GUI
    ImageView logo;
    ImageButton ibShowFavorites, ibPlaylist, ibBack, ibFavorite, ibShowHistory;

    FrameLayout fullScreenPopupFrame, statusContainer, menuContainer, header_bg;
    LinearLayout navContainer;
    ImageButton ibShareModule, ibBackSelection;
    RelativeLayout main_header;
    /**
     * Running log of media-service problems, appended with HTML line breaks by initSession and by
     * the broadcast receiver, and attached to every support ticket sent through sendSupportTicket.
     */
    String supportLog;


    /**
     * Returns the cached user, querying DatabaseManager only while the cache is null. After the
     * first load, database changes are not seen here until updateCurrentUserData or another
     * assignment replaces the field.
     */
    private User getCurrentUser() {
        if (currentUser != null) return currentUser;
        currentUser = dbManager.getUserdata();
        return currentUser;
    }

    private void updateCurrentUserData(){
        currentUser = dbManager.getUserdata();
    }

    /**
     * Builds the session from preferences on first use and then keeps it. Later changes live only
     * on this object and reach preferences through saveSessionPreferences or
     * updateCurrentModuleListInPreferences.
     */
    private Session getCurrentPlaylist() {
        if (currentPlaylist != null) return currentPlaylist;
        currentPlaylist = getSession();
        return currentPlaylist;
    }

    /**
     * Rebuilds a Session from the saved preference keys, using defaults when a key is missing:
     * master volume 0.8, music volume 0.5, audible, music id 17, state 0, track 0. Only a stored
     * state of 2 maps to ACTIVE; any other value gives EMPTY.
     */
    private Session getSession() {
        float m_vol, mus_vol;
        boolean audible;
        int tracknumber, sessionstate, musicId;

        audible = sharedPreferences.getBoolean("keyCurrentAudibleStatus", true);
        m_vol = sharedPreferences.getFloat("keyMasterVolume", 0.8F);
        mus_vol = sharedPreferences.getFloat("keyMusicVolume", 0.5F);
        musicId = sharedPreferences.getInt("keyMusicId", 17);
        sessionstate = sharedPreferences.getInt("keyCurrentSessionState", 0);
        tracknumber = sharedPreferences.getInt("keyCurrentModuleTrackNumber", 0);

        snState sState = snState.EMPTY;
        if (sessionstate == 2) sState = snState.ACTIVE;

        // Fallback track used when no loaded track carries the saved id. The loop replaces it with
        // a matching track and, if ids repeat, keeps the last match.
        MusicTrack mTrack = new MusicTrack(17, "", "70_sappheiros_reaching_out", 0, 0);
        for (MusicTrack mt : availableMusicTracks) {
            if (mt.getId().equals(musicId)) mTrack = mt;
        }
        Session newSession = new Session(m_vol, mus_vol, audible, mTrack, sState, tracknumber);

        List<Module> moduleList = getCurrentModuleList(getAvailableModules());

        // The session is forced EMPTY whenever the selection yields no usable modules, even if
        // state 2 was stored. Trace: saved state 2 with a selection whose modules all have status
        // 1 gives an empty list, so the restored session is EMPTY and onCreate shows the selection
        // screen instead of the player.
        if (moduleList != null && moduleList.size() > 0) newSession.setModuleList(moduleList);
        else newSession.setSessionState(snState.EMPTY);

        return newSession;
    }

    /**
     * Lazy cache: a null or empty list triggers a database read, creating the DatabaseManager
     * first if it does not exist yet. An empty database result leaves the list empty, so each
     * later call queries the database again.
     */
    private List<Module> getAvailableModules() {

        if (availableModules == null || availableModules.isEmpty()) {
            if (Constants.LOG_ENABLED)
                Log.d("kyo App", "CODE X1: availableModules restored!!");
            //check if DB is null
            if (dbManager == null) dbManager = new DatabaseManager(this);
            availableModules = dbManager.getAllModules();
        }
        return availableModules;
    }

    private List<MusicTrack> getAvailableMusicTracks() {
        if (availableMusicTracks == null || availableMusicTracks.isEmpty()) {
            if (Constants.LOG_ENABLED)
                Log.d("kyo App", "CODE X1: availableMusicTracks restored!!");
            //check if DB is null
            if (dbManager == null) dbManager = new DatabaseManager(this);
            availableMusicTracks = dbManager.getAllMusicTracks();
        }
        return availableMusicTracks;
    }

    /**
     * Turns the saved JSON id array, such as "[10,310]", into module objects in selection order,
     * keeping only modules with status 3. A parse error keeps the ids read before it. Returns null
     * when no selection was ever stored, but an empty list when one was stored and nothing in it
     * matches.
     */
    private List<Module> getCurrentModuleList(List<Module> availableModules) {
        List<Module> selectedModules = new ArrayList<>();
        String currentModuleSelection = sharedPreferences.getString("keyCurrentModuleSelection", null);
        if (currentModuleSelection != null) {
            List<Integer> selectedModuleIds = new ArrayList<>();
            JSONArray jsarray;
            try {
                jsarray = new JSONArray(currentModuleSelection);
                for (int i = 0; i < jsarray.length(); i++) {
                    selectedModuleIds.add(jsarray.getInt(i));
                }
            } catch (Exception e) {
                if (Constants.LOG_ENABLED)
                    Log.d(Tag, "error: " + e);
            }
            for (int s : selectedModuleIds) {
                for (Module m : availableModules) {
                    if (m.getId().equals(s) && m.getStatusCode() == 3)
                        selectedModules.add(m); //add only fully downloaded/available modules from selection
                }
            }
            if (Constants.LOG_ENABLED)
                Log.d(Tag, "number of modules in selection:" + selectedModules.size());
            return selectedModules;
        }
        return null;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityStart = true;
        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Views are bound first because fadeInMain, the show methods and the header setup further
        // down all touch them.
        initGuiElements();
        dbManager = new DatabaseManager(this);
        currentUser = dbManager.getUserdata();

        // Music tracks are loaded before getCurrentPlaylist runs, because getSession matches the
        // saved music id against this list and otherwise falls back to the default track.
        loadAvailableMusicTracks();
        List<Flags> guiFlags = new ArrayList<>();
        guiFlags.add(Flags.CHECK_PURCHASES);
        guiFlags.add(Flags.CHECK_AVAILABILITY);
        guiFlags.add(Flags.CHECK_DOWNLOAD_STATE);
        // First refresh: reloads modules from the database, asks the server for the user's
        // purchases, clears download flags whose audio files are missing on disk and moves modules
        // with both audio files marked downloaded to status 3. No REFRESH_VIEWS flag is given, so
        // no fragment is touched yet.
        refreshAvailableModules(guiFlags);

        loadCoverImages();

        // Module ids handled at every start. The first three are set to status 3 when both their
        // MAIN and SUBLIMINAL files exist on disk; the last three are raised from status 0 to 1,
        // which makes them candidates for downloadOutstandingModules. Each status write that
        // succeeds triggers its own view refresh.
        Module doctorcon = getModuleFromId(10);
        Module anchor = getModuleFromId(310);
        Module femaleswitch = getModuleFromId(501);
        Module relax = getModuleFromId(13);
        Module energize = getModuleFromId(20);
        Module wellbeing = getModuleFromId(2);

        if (doctorcon != null && checkIfFileExists(doctorcon.getFilename(), cVal.MODULE, downloadtype.MAIN) && checkIfFileExists(doctorcon.getFilename(), cVal.MODULE, downloadtype.SUBLIMINAL))
            updateModuleStatus(doctorcon, 3);
        if (anchor != null && checkIfFileExists(anchor.getFilename(), cVal.MODULE, downloadtype.MAIN) && checkIfFileExists(anchor.getFilename(), cVal.MODULE, downloadtype.SUBLIMINAL))
            updateModuleStatus(anchor, 3);
        if (femaleswitch != null && checkIfFileExists(femaleswitch.getFilename(), cVal.MODULE, downloadtype.MAIN) && checkIfFileExists(femaleswitch.getFilename(), cVal.MODULE, downloadtype.SUBLIMINAL))
            updateModuleStatus(femaleswitch, 3);
        if (relax != null && relax.getStatusCode() == 0) updateModuleStatus(relax, 1);
        if (energize != null && energize.getStatusCode() == 0) updateModuleStatus(energize, 1);
        if (wellbeing != null && wellbeing.getStatusCode() == 0) updateModuleStatus(wellbeing, 1);

        // Must run before getCurrentPlaylist below, since getSession reads every session value
        // from these preferences.
        sharedPreferences = getApplicationContext().getSharedPreferences("kyopreferences", Context.MODE_PRIVATE);

        //Load session-object and playbackstatus
        getCurrentPlaylist();
        // A session saved as active is restored into the player screen. autostartPlaylist stays
        // false, so the service's ready broadcast marks the session active without sending play.
        // If a service messenger were already bound, startMediaPlayerService would stop it and
        // return false, and the session would be ended instead.
        if (currentPlaylist.getSessionState() == snState.ACTIVE) {
            autostartPlaylist = false; //wait till media player service is initialized
            //init mediaplayer-service
            if (startMediaPlayerService()) {
                showPlayModuleFragment();
            } else {
                endSession(); //reset Playlist and remove from preferences
                showSelectModulesFragment();
            }
        } else {
            endSession(); //reset Playlist and remove from preferences
            showSelectModulesFragment();
        }

        getAvailableModules();
        //Show pop-up for new modules
        if (sharedPreferences.getBoolean("keyUpdatedModulesPopup", false)) {
            if (Constants.LOG_ENABLED)
                Log.d("kyo App", "New Modules: new-popup activated");
            showInfoDialog(DialogLabel.UPDATED_MODULES, 0);

            // The flag is cleared right after the dialog is queued, so the updated-modules popup
            // appears once for each time the flag is set.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("keyUpdatedModulesPopup", false);
            editor.apply();
        }

        // Created last; previewPlayerBound lets onDestroy release the preview player only when
        // this construction was reached.
        previewPlayer = new PreviewMediaPlayer(this);
        previewPlayerBound = true;

    }

    /**
     * Looks up the header, loader, curtain and container views and registers this activity as
     * click listener for the header buttons that onClick handles; it ends by starting the delayed
     * fade-in of the main container.
     */
    private void initGuiElements() {
        fullScreenPopupFrame = findViewById(R.id.fullScreenPopupFrame);
        main_header = findViewById(R.id.main_header);
        loaderFrame = findViewById(R.id.loaderFrame);
        bg_curtain = findViewById(R.id.bg_curtain);
        ibPlaylist = findViewById(R.id.ibPlaylist);
        ibPlaylist.setOnClickListener(this);
        ibBack = findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        ibBackSelection = findViewById(R.id.ibBackToSelection);
        ibBackSelection.setOnClickListener(this);
        logo = findViewById(R.id.headerlogo);
        logo.setOnClickListener(this);
        ibShareModule = findViewById(R.id.ibShareModule);
        ibShareModule.setOnClickListener(this);

        mainContainer = findViewById(R.id.main_container);
        navContainer = findViewById(R.id.navContainer);

        menuContainer = (FrameLayout) findViewById(R.id.menu_container);
        statusContainer = (FrameLayout) findViewById(R.id.status_container);
        mainActivityFrame = findViewById(R.id.mainActivityFrame);
        mainBgBlur = findViewById(R.id.main_bg_blur);

        header_bg = findViewById(R.id.header_bg);
        fadeInMain();
    }

    /**
     * The loader overlay appears only for requests started with the flag false;
     * webTransactionEnded hides it for both kinds, so a long-running request never shows it at
     * all.
     */
    @Override
    public void webTransactionStarted(boolean longRunning) {
        if (!longRunning) {
            loaderFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void webTransactionEnded(boolean longRunning) {
        loaderFrame.setVisibility(View.GONE);
    }

    @Override
    public void showHeader(boolean show) {

    }

    private void setupHeaderIcons(HeaderVersion version) {
        // only a module's detail view can be shared
        ibShareModule.setVisibility(currentView == FragmentType.MODULE_DETAIL ? View.VISIBLE : View.GONE);

        // SESSION shows the back-to-selection and playlist buttons, DETAIL shows only the plain
        // back button, and every other version hides all three; the share button was already
        // decided above from currentView.
        switch (version) {
            case SESSION:
                ibBack.setVisibility(View.GONE);
                ibBackSelection.setVisibility(View.VISIBLE);
                ibPlaylist.setVisibility(View.VISIBLE);
                break;

            case DETAIL:
                ibPlaylist.setVisibility(View.GONE);
                ibBack.setVisibility(View.VISIBLE);
                ibBackSelection.setVisibility(View.GONE);
                break;
            default:
                ibBack.setVisibility(View.GONE);
                ibBackSelection.setVisibility(View.GONE);
                ibPlaylist.setVisibility(View.GONE);
                break;
        }
        showHeader(true);
    }

    @Override
    public void openShop() {
        showPurchaseModulesFragment();
    }

    @Override
    public void openModulePlaylist() {
        showPlaylistModulesFragment();
    }

    /**
     * Saves the index and top offset of the list the module came from, so that list can be
     * restored when the user returns. Modules opened from the playlist screen are shown
     * non-selectable, since that list only reflects the running session.
     */
    @Override
    public void openModuleInfo(Module module, FragmentType fragType, int index, int top) {
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", fragType.toString() + " : index:" + index + " , top:" + top);
        boolean selectable = true;

        if (fragType == FragmentType.PURCHASE_MODULE) {
            currentPurchaseListIndex = index;
            currentPurchaseListTop = top;
        }
        if (fragType == FragmentType.PLAYLIST_MODULE) {
            currentPlaylistListIndex = index;
            currentPlaylistListTop = top;
            selectable = false;
        }
        if (fragType == FragmentType.SELECT_MODULE) {
            currentSelectListIndex = index;
            currentSelectListTop = top;
        }

        showModuleDetailFragment(module, fragType, selectable);
    }

    @Override
    public void openTimerCountselector(int currentSleepTime) {


        // Converts seconds to the picker's hours and minutes; leftover seconds are dropped because
        // the picker has none. Trace: 5430 s gives 30 s, 5430 / 60 = 90 minutes, 90 mod 60 = 30
        // minutes and 90 / 60 = 1 hour, so the picker opens at 1:30.
        int currentSeconds = currentSleepTime % 60;
        int currentMinutes = (currentSleepTime / 60) % 60;
        int currentHours = (currentSleepTime / 60) / 60;
        TimePickerDialog tpd = new TimePickerDialog(this,
                TimePickerDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                        if (Constants.LOG_ENABLED)
                            Log.d(LOG_TAG, "selectedHour:" + selectedHour + " .. selectedMinute:" + selectedMinute);
                        // Back to seconds: choosing 1:30 gives 3600 + 1800 = 5400. The value goes
                        // only into the open timer dialog, and nothing is written when that dialog
                        // reference is null.
                        int totalSeconds = selectedHour * 3600 + selectedMinute * 60;
                        if (timerDialog != null) timerDialog.setSleepTime(totalSeconds);
                    }
                }, currentHours, currentMinutes, true);//Yes 24 hour time
        tpd.setTitle(getResources().getString(R.string.timepicker));
        tpd.updateTime(currentHours, currentMinutes);
        tpd.show();

    }

    /**
     * Updates the visible player's display and sends the value, as the message's obj, to the
     * service; when the service is unbound the message is dropped silently.
     */
    @Override
    public void setSleepTimer(Integer sleepTimer) {
        if (playModuleFragment != null && playModuleFragment.isVisible()) {
            playModuleFragment.setSleepTime(sleepTimer);
        }
        sendMessageToMediaPlayerService(313041, 0, 0, sleepTimer);
    }

    @Override
    public void newSearchFilter(CharSequence text, FragmentType parentView) {
        // Only the purchase and selection lists keep a filter; any other parent view changes
        // nothing here but still triggers the refresh. NO_UPDATE re-filters the cached modules
        // without a database read.
        switch (parentView) {
            case PURCHASE_MODULE:
                currentPurchaseModulesFilter = text;
                break;
            case SELECT_MODULE:
                currentSelectModulesFilter = text;
                break;
        }

        List<Flags> guiFlags = new ArrayList<>();
        guiFlags.add(Flags.REFRESH_VIEWS);
        guiFlags.add(Flags.NO_UPDATE);
        refreshAvailableModules(guiFlags);
    }

    /**
     * Each footer tap resets every saved list position and filter, so lists reopen at the top and
     * unfiltered. The modules tap returns to the player while a session is active and to the
     * selection list otherwise; the other taps map one-to-one to their screens.
     */
    @Override
    public void menuItemSelected(int menuId) {
        //reset lists

        currentPurchaseListTop = 0;
        currentPurchaseListIndex = 0;
        currentPlaylistListTop = 0;
        currentPlaylistListIndex = 0;
        currentSelectListTop = 0;
        currentPurchaseModulesFilter = "";
        currentSelectModulesFilter = "";
        currentSelectListIndex = 0;

        switch (menuId) {
            case R.id.ibMenu5:
                showSupportFragment();
                break;
            case R.id.ibMenu4:
                showInfoFragment();
                break;

            case R.id.ibMenu3:
                currentSelectModulesFilter = "";
                if (getCurrentPlaylist().getSessionState() == snState.ACTIVE)
                    showPlayModuleFragment();
                else showSelectModulesFragment();
                break;
            case R.id.ibMenu2:
                currentPurchaseModulesFilter = "";
                showPurchaseModulesFragment();
                break;
            case R.id.ibMenu1:
                showSettingsFragment();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // ibBack from a detail view returns to the list recorded in currentParentView; from any
        // other view only PLAY_MODULE and INFO parents lead somewhere. ibBackToSelection ends the
        // session only when the parent is the player. The share case needs moduleDetailFragment,
        // and setupHeaderIcons shows that button only on the detail view.
        switch (view.getId()) {
            case R.id.ibBack:
                if (currentView == FragmentType.MODULE_DETAIL) {
                    switch (currentParentView) {
                        case PURCHASE_MODULE:
                            showPurchaseModulesFragment();
                            break;
                        case SELECT_MODULE:
                            showSelectModulesFragment();
                            break;
                        case PLAYLIST_MODULE:
                            showPlaylistModulesFragment();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (currentParentView) {
                        case PLAY_MODULE:
                            showPlayModuleFragment();
                            break;
                        case INFO:
                            showInfoFragment();
                            break;
                    }
                }
                break;
            case R.id.ibBackToSelection:

                switch (currentParentView) {
                    case PLAY_MODULE:
                        //user manually ends session and returns to the select modules fragment. Stop MediaPlayer and update session object.
                        endSession();
                        showSelectModulesFragment();
                        break;
                    default:
                        break;
                }

                break;
            case R.id.ibPlaylist:
                openModulePlaylist();
                break;
            case R.id.ibShareModule:
                new ShareDialog(this, getModuleFromId(moduleDetailFragment.getCurrentId())).show();
                break;
        }
    }

    @Override
    public void shareSelected(Shareitem shareitem) {
        // the screenshot in the chosen app's format goes to that app through the FileProvider
        Uri screenshot = createScreenShot(mainActivityFrame, shareitem.getFormat());
        // createScreenShot returns null when writing the image fails, and then nothing is shared.
        if (screenshot == null) return;
        // setPackage limits the share to the app the user picked, and the read-grant flag lets
        // that app open the FileProvider content URI it receives.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(shareitem.getApp());
        share.putExtra(Intent.EXTRA_STREAM, screenshot).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(share);
    }

    @Override
    public void onBackPressed() {
        // Checks run in this order and the first visible fragment wins. On the selection screen
        // the third press exits; on the player screen back ends the session; intro, about-us and
        // FAQ return to the info page; screens without a branch go to the player if a session is
        // active, otherwise end the session and show the selection list.
        if (selectModulesFragment != null && selectModulesFragment.isVisible()) {
            if (shutdownCount >= 2) finish();
            else {
                shutdownCount++;
                Toast.makeText(this, getResources().getString(R.string.shutdownApp), Toast.LENGTH_LONG).show();
            }
        } else if (moduleDetailFragment != null && moduleDetailFragment.isVisible()) {
            switch (currentParentView) {
                case PURCHASE_MODULE:
                    showPurchaseModulesFragment();
                    break;
                case SELECT_MODULE:
                    showSelectModulesFragment();
                    break;
                case PLAYLIST_MODULE:
                    showPlaylistModulesFragment();
                    break;
                default:
                    break;
            }
        } else if (playlistModulesFragment != null && playlistModulesFragment.isVisible()) {
            showPlayModuleFragment();
        } else if (introFragment != null && introFragment.isVisible()) {
            showInfoFragment();
        } else if (aboutUsFragment != null && aboutUsFragment.isVisible()) {
            showInfoFragment();
        } else if (faqFragment != null && faqFragment.isVisible()) {
            showInfoFragment();
        } else if (playModuleFragment != null && playModuleFragment.isVisible()) {
            endSession();
            showSelectModulesFragment();
        } else {
            if (getCurrentPlaylist().getSessionState() == snState.ACTIVE) showPlayModuleFragment();
            else {
                endSession();
                showSelectModulesFragment();
            }
        }
    }


    //******************** Data Handling - API-, RF-, DB- Operations *************************** /


    private boolean moduleLocked(Module module) {
        //check if user-object is null
        if (currentUser == null) return true;
        //if user has premium status
        if (currentUser.getPremiumSubscriptionStatus() == 1) return false;
        //starter modules are always unlocked
        for (int id : Constants.STARTER_MODULES) {
            // getId() is unboxed against the starter id here. Any module not in the starter list
            // stays locked for non-premium users, and every module counts as locked while
            // currentUser is null.
            if (module.getId() == id) return false;
        }
        return true;
    }


    /**
     * Linear search in the module cache, which getAvailableModules reloads from the database when
     * empty; returns null for an id that is not there.
     */
    public Module getModuleFromId(int id) {
        for (Module m : getAvailableModules()) {
            if (id == m.getId()) return m;
        }
        return null;
    }

    /**
     * Unlike getModuleFromId, this reads the field directly and does not reload an empty list, so
     * it returns null until the tracks are loaded.
     */
    public MusicTrack getMusicTrackFromId(int id) {
        for (MusicTrack m : availableMusicTracks) {
            if (id == m.getId()) return m;
        }
        return null;
    }

    /**
     * Rebuilds both caches in their original order. An item without a cover is passed to
     * DatabaseManager.addCoverImage, whose non-null result replaces it, while a null result keeps
     * the original item. The new lists then replace the fields wholesale.
     */
    private void loadCoverImages() {

        List<Module> modifiedModuleList = new ArrayList<>();
        List<MusicTrack> modifiedMusicTracks = new ArrayList<>();

        for (Module m : getAvailableModules()) {
            if (Constants.LOG_ENABLED)
                Log.d(Tag, "checking for coverimage " + m.getFilename());
            Module moduleWithCover = null;

            if (m.getCoverimg() == null) { //no cover image loaded yet, try to add it to the database
                if (Constants.LOG_ENABLED)
                    Log.d(Tag, "coverimage not found " + m.getFilename());
                moduleWithCover = dbManager.addCoverImage(m);
                if (moduleWithCover != null) modifiedModuleList.add(moduleWithCover);
                else {
                    if (Constants.LOG_ENABLED)
                        Log.d(Tag, "downloading missing preview Image for Module " + m.getFilename());
                    modifiedModuleList.add(m);
                }
            } else { //cover image loaded already
                if (Constants.LOG_ENABLED)
                    Log.d(Tag, "coverimage found for " + m.getFilename());
                moduleWithCover = m;
                modifiedModuleList.add(moduleWithCover);
            }

        }
        availableModules = modifiedModuleList; //update local list

        // MUSICTRACKS COVERIMAGES

        for (MusicTrack t : getAvailableMusicTracks()) {

            MusicTrack trackWithCover = null;

            if (t.getCoverimg() == null) { //no cover image loaded yet, try to add it to the database
                trackWithCover = dbManager.addCoverImage(t);
                if (trackWithCover != null) modifiedMusicTracks.add(trackWithCover);
                else {
                    if (Constants.LOG_ENABLED)
                        Log.d(Tag, "load missing preview Images for bg track" + t.getFilename());
                    modifiedMusicTracks.add(t);
                }
            } else { //cover image loaded already
                if (Constants.LOG_ENABLED)
                    Log.d(Tag, "coverimage found for " + t.getFilename());
                trackWithCover = t;
                modifiedMusicTracks.add(trackWithCover);
            }
        }
        availableMusicTracks = modifiedMusicTracks; //update local list
    }

    //availableModules
    private void refreshAvailableModules(List<Flags> guiFlags) {
        // Steps run in a fixed order, each enabled by its flag: load (from the database unless
        // NO_UPDATE), CHECK_PURCHASES, CHECK_AVAILABILITY, CHECK_DOWNLOAD_STATE, REFRESH_VIEWS,
        // DOWNLOAD_REMAINING_FILES. Whichever list results replaces availableModules at the end,
        // so the views and downloads work on the repaired list.
        if (Constants.LOG_ENABLED)
            Log.d(Tag, "refresh/load Modules");
        List<Module> refreshedModules = new ArrayList<>();

        //load Modules from DB or local list (no database-access)
        if (!guiFlags.contains(Flags.NO_UPDATE)) {
            List<Module> dbModules = dbManager.getAllModules();
            // An empty database result falls back to the cache, so a read that returns nothing
            // does not blank the lists.
            if (dbModules.size() != 0) {
                refreshedModules.clear();
                refreshedModules = dbModules;
            } else refreshedModules.addAll(getAvailableModules());
        } else refreshedModules.addAll(getAvailableModules());


        // Only sends the request; the answer is handled later by syncUserPurchases when
        // apiResponse receives it.
        if (guiFlags.contains(Flags.CHECK_PURCHASES)) checkUserPurchases(getCurrentUser());

        //check if file is available
        if (guiFlags.contains(Flags.CHECK_AVAILABILITY)) {

            if (Constants.LOG_ENABLED)
                Log.d("kyo App", "CHECK_AVAILABILITY TAG triggered");

            boolean statusUpdated = false;
            for (Module m : refreshedModules) {
                // A module whose MAIN flag says downloaded but whose mp3 is gone gets that flag
                // cleared and status 1; the SUBLIMINAL file is checked the same way. Trace: status
                // 3, both flags 1, SUBLIMINAL file deleted, so the subliminal flag becomes 0,
                // status becomes 1 and the module is reloaded from the database below.
                if (m.mainModuleAudioAvailable() == 1 && !checkIfFileExists(m.getFilename(), cVal.MODULE, downloadtype.MAIN)) {
                    //file is not on device anymore, update DB
                    dbManager.updateModuleDownloadStatus(m.getId(), downloadtype.MAIN, 0);
                    dbManager.updateModuleStatus(m.getId(), 1);
                    statusUpdated = true;
                }
                if (m.subliminalAudioAvailable() == 1 && !checkIfFileExists(m.getFilename(), cVal.MODULE, downloadtype.SUBLIMINAL)) {
                    //file is not on device anymore, update DB
                    dbManager.updateModuleDownloadStatus(m.getId(), downloadtype.SUBLIMINAL, 0);
                    dbManager.updateModuleStatus(m.getId(), 1);
                    statusUpdated = true;
                }
            }
            if (statusUpdated) {
                List<Module> dbModules = dbManager.getAllModules();
                if (dbModules.size() != 0) {
                    refreshedModules.clear();
                    refreshedModules = dbModules;
                }
            }
        }

        if (guiFlags.contains(Flags.CHECK_DOWNLOAD_STATE)) {

            if (Constants.LOG_ENABLED)
                Log.d("kyo App", "CHECK_DOWNLOAD_STATE TAG triggered");

            boolean statusUpdated = false;
            // Repairs the status when both per-file flags are set: a module with both audio files
            // marked downloaded but a status other than 3 is moved to 3, the value
            // getCurrentModuleList requires before a module can enter a session.
            for (Module m : refreshedModules) {

                //both audio files downloaded
                if (m.mainModuleAudioAvailable() == 1 && m.subliminalAudioAvailable() == 1) {
                    //status code is not correctly updated in DB
                    if (m.getStatusCode() != 3) {
                        statusUpdated = true;
                        dbManager.updateModuleStatus(m.getId(), 3);
                    }
                }
            }
            if (statusUpdated) {
                List<Module> dbModules = dbManager.getAllModules();
                if (dbModules.size() != 0) {
                    refreshedModules.clear();
                    refreshedModules = dbModules;
                }
            }
        }

        // Each view branch below requires a different currentView, so at most one runs and this
        // flag ends up holding its result; with no matching branch it stays false.
        boolean guiUpdateSuccess = false;

        //check if fragment view needs update
        if (guiFlags.contains(Flags.REFRESH_VIEWS)) {
            if (Constants.LOG_ENABLED)
                Log.d(LOG_TAG, "REFRESH VIEWS TAG triggered");


            //detail fragment status update
            if (moduleDetailFragment != null && moduleDownloadFragment != null && currentView == FragmentType.MODULE_DETAIL) {
                if (Constants.LOG_ENABLED)
                    Log.d(LOG_TAG, "REFRESH VIEWS TAG triggered-> moduleDetailFragment");
                moduleDetailFragment.updateStatus(refreshedModules);
                // A status above 0 swaps the status bar for the footer menu, since
                // showMenuFragment hides the status container.
                if (moduleDetailFragment.getModuleStatus() > 0) showMenuFragment(2);
                guiUpdateSuccess = true;
            }

            //purchase fragment update
            if (purchaseModulesFragment != null && currentView == FragmentType.PURCHASE_MODULE && purchaseModulesFragment.isAdded() && !guiFlags.contains(Flags.REFRESH_PLAYLIST_ONLY)) {
                // REFRESH_PLAYLIST_ONLY, sent by ActivityHandler, skips this and the selection
                // branch so only the playlist view is rebuilt after a service reply.
                if (Constants.LOG_ENABLED)
                    Log.d(LOG_TAG, "REFRESH VIEWS TAG triggered-> purchaseModulesFragment");
                purchaseModulesFragment.updateSearchbarText(currentPurchaseModulesFilter);
                guiUpdateSuccess = purchaseModulesFragment.updateAvailableModules(refreshedModules, getCurrentUser(), currentPurchaseModulesFilter, currentPurchaseListIndex, currentPurchaseListTop, this);
            }

            //select fragment update
            if (selectModulesFragment != null && currentView == FragmentType.SELECT_MODULE && !guiFlags.contains(Flags.REFRESH_PLAYLIST_ONLY)) {
                if (Constants.LOG_ENABLED)
                    Log.d(LOG_TAG, "REFRESH VIEWS TAG triggered-> selectModules");
                selectModulesFragment.updateSearchbarText(currentSelectModulesFilter);
                guiUpdateSuccess = selectModulesFragment.updateAvailableModules(refreshedModules, getCurrentPlaylist(), getCurrentUser(), currentSelectModulesFilter, currentSelectListIndex, currentSelectListTop, this);
            }

            //playlist fragment update
            if (playlistModulesFragment != null && currentView == FragmentType.PLAYLIST_MODULE) {
                if (Constants.LOG_ENABLED)
                    Log.d(LOG_TAG, "REFRESH VIEWS TAG triggered-> playlistModules");
                guiUpdateSuccess = playlistModulesFragment.updateAvailableModules(refreshedModules, getCurrentPlaylist(), getCurrentUser(), currentPlaylistListIndex, currentPlaylistListTop, this);
            }

            // When no branch ran or the fragment reported failure, a delayed retry is scheduled
            // through fallbackGuiUpdateList.
            if (guiFlags.contains(Flags.CHECK_GUI_REFRESH_SUCCESS) && !guiUpdateSuccess) {
                fallbackGuiUpdateList();
            }
        }

        //check for automatical downloads
        if (guiFlags.contains(Flags.DOWNLOAD_REMAINING_FILES)) {
            if (Constants.LOG_ENABLED)
                Log.d(LOG_TAG, "DOWNLOAD_REMAINING_FILES TAG triggered");
            // Each call of downloadOutstandingModules scans all modules itself; calling it again
            // for later modules starts nothing twice, because updateDownloadQueue refuses
            // identifiers that are already in progress or finished.
            for (Module m : refreshedModules) {
                if (m.getStatusCode() >= 1 && (m.mainModuleAudioAvailable() != 1 || m.subliminalAudioAvailable() != 1)) {
                    downloadOutstandingModules();
                }
            }
        }

        // In the cache path refreshedModules is a copy made with addAll, so clearing the old list
        // first does not empty the new one.
        availableModules.clear();
        availableModules = refreshedModules; //update local list
    }

    /**
     * Re-runs a list-only refresh 700 ms later, again with CHECK_GUI_REFRESH_SUCCESS, so each
     * failure schedules the next attempt. It stops when the user has left the list and detail
     * screens or when fallbackTries reaches 8.
     */
    private void fallbackGuiUpdateList() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentView != FragmentType.PURCHASE_MODULE && currentView != FragmentType.MODULE_DETAIL && currentView != FragmentType.SELECT_MODULE && currentView != FragmentType.PLAYLIST_MODULE) {
                    if (Constants.LOG_ENABLED)
                        Log.d(LOG_TAG, "GUI FALLBACK Run list Canceled");
                    fallbackTries = 0;
                    return;
                }

                fallbackTries++;
                if (fallbackTries >= 8) {
                    fallbackTries = 0;
                    return;
                }
                if (Constants.LOG_ENABLED)
                    Log.d(LOG_TAG, "GUI FALLBACK Run list GO");

                List<Flags> guiF = new ArrayList<>();
                guiF.add(Flags.REFRESH_VIEWS);
                guiF.add(Flags.NO_UPDATE);
                guiF.add(Flags.CHECK_GUI_REFRESH_SUCCESS);
                refreshAvailableModules(guiF);
            }
        }, 700);
    }

    /**
     * Same delayed retry for the player screen: stops once the view is no longer PLAY_MODULE or
     * after the shared counter reaches 8.
     */
    private void fallbackGuiUpdatePlayer() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentView != FragmentType.PLAY_MODULE) {
                    if (Constants.LOG_ENABLED)
                        Log.d(LOG_TAG, "GUI FALLBACK Run Player Canceled");
                    fallbackTries = 0;
                    return;
                }

                fallbackTries++;
                if (fallbackTries >= 8) {
                    fallbackTries = 0;
                    return;
                }

                if (Constants.LOG_ENABLED)
                    Log.d(LOG_TAG, "GUI FALLBACK Run Player GO");

                updatePlayFragmentGui();
            }
        }, 700);
    }

    /**
     * A null player fragment or a false result from updatePlayerGui counts as failure and starts
     * the delayed retry loop, which calls back into this method.
     */
    private void updatePlayFragmentGui() {

        boolean guiUpdateSuccess = false;
        //check if module play fragment is available for update
        if (playModuleFragment != null)
            guiUpdateSuccess = playModuleFragment.updatePlayerGui(getCurrentPlaylist(), getAvailableMusicTracks(), this);

        if (!guiUpdateSuccess) fallbackGuiUpdatePlayer(); //no success in gui update, try again..

    }

    @Deprecated
    private void downloadCoverImage(Module m, MusicTrack bgTrack) {
        if (m != null) { //module cover image download
            //download cover-image for module
            DownloadObject item = new DownloadObject(m.getId(), cVal.MODULE, downloadtype.COVER, m.getFilename());
            updateDownloadQueue(item, dlState.IN_PROGRESS);
            new AsyncDownloadManager(this).execute(item);

        } else if (bgTrack != null) { //music track cover image download

            DownloadObject item = new DownloadObject(bgTrack.getId(), cVal.MUSIC, downloadtype.COVER, bgTrack.getFilename());
            updateDownloadQueue(item, dlState.IN_PROGRESS);
            new AsyncDownloadManager(this).execute(item);
        }

    }

    //availableMusicTracks
    private void loadAvailableMusicTracks() {
        // Replaces the track cache with a fresh database read, unlike getAvailableMusicTracks,
        // which reads only when the cache is empty.
        if (Constants.LOG_ENABLED)
            Log.d(Tag, "refresh/load MusicTracks");
        availableMusicTracks.clear();
        availableMusicTracks = dbManager.getAllMusicTracks();
    }


    //******************** Module Selection - Operations *************************** /


    @Override
    public void moduleSelected(Module m, FragmentType parentView, int index, int top) {
        if (Constants.LOG_ENABLED)
            Log.d(LOG_TAG, "module selected " + m.getName());
        // From the selection list a tap toggles the module in the playlist; from the playlist
        // screen it sends the module to the service. index and top are not used here.
        if (parentView == FragmentType.SELECT_MODULE) { //select fragment
            moduleAddToPlaylist(m);
        }
        if (parentView == FragmentType.PLAYLIST_MODULE) { //playlist fragment
            ModuleSelected(m);
        }
    }

    @Override
    public void onPurchaseModulesResume() {
        // Puts the stored filter text back into the search bar; the refresh below has no NO_UPDATE
        // flag, so the modules are reloaded from the database before the purchase list is rebuilt.
        if (purchaseModulesFragment != null && purchaseModulesFragment.isVisible()) {
            purchaseModulesFragment.updateSearchbarText(currentPurchaseModulesFilter);
        }
        //update overview availability, change GUI if necessary
        List<Flags> guiF = new ArrayList<>();
        guiF.add(Flags.REFRESH_VIEWS);
        guiF.add(Flags.CHECK_GUI_REFRESH_SUCCESS);
        refreshAvailableModules(guiF);
    }

    public void moduleAddToPlaylist(Module m) {

        // Ensures currentPlaylist is built, since the rest of the method reads the field directly.
        // The module is removed when already present and added otherwise.
        getCurrentPlaylist();

        if (Helper.checkIfModuleInPlaylist(m, currentPlaylist)) {
            if (Constants.LOG_ENABLED)
                Log.d(LOG_TAG, "module remove " + m.getName());
            //remove module from playlist
            currentPlaylist.removeModule(m);
        } else {
            if (Constants.LOG_ENABLED)
                Log.d(LOG_TAG, "module add " + m.getName());
            //add module to playlist
            currentPlaylist.addModule(m);
        }
        // Persists the new id order so a later getSession restores this selection.
        updateCurrentModuleListInPreferences(currentPlaylist);
        //select fragment update
        if (selectModulesFragment != null && selectModulesFragment.isVisible()) {
            selectModulesFragment.updateAvailableModules(getAvailableModules(), currentPlaylist, getCurrentUser(), currentSelectModulesFilter, null, null, this);
        }
        if (Constants.LOG_ENABLED)
            Log.d(LOG_TAG, "module contained in playlist " + currentPlaylist.getModuleList().size());
    }


    @Override
    public void onSelectModulesResume() {
        if (Constants.LOG_ENABLED)
            Log.d(LOG_TAG, "REFRESH onSelectModulesResume() ");
        //update overview availability, check for downloads, change GUI if necessary
        List<Flags> guiF = new ArrayList<>();
        // Besides rebuilding the list, DOWNLOAD_REMAINING_FILES resumes downloads for modules with
        // status 1 or more whose audio is incomplete, each time the selection screen resumes.
        guiF.add(Flags.REFRESH_VIEWS);
        guiF.add(Flags.DOWNLOAD_REMAINING_FILES);
        guiF.add(Flags.CHECK_GUI_REFRESH_SUCCESS);
        refreshAvailableModules(guiF);
    }

    @Override
    public void onPlaylistModulesResume() {
        if (Constants.LOG_ENABLED)
            Log.d(LOG_TAG, "REFRESH onPlaylistModulesResume() ");
        //update overview availability, change GUI if necessary
        List<Flags> guiF = new ArrayList<>();
        // NO_UPDATE rebuilds the playlist from cached modules without a database read.
        guiF.add(Flags.NO_UPDATE);
        guiF.add(Flags.CHECK_GUI_REFRESH_SUCCESS);
        guiF.add(Flags.REFRESH_VIEWS);
        refreshAvailableModules(guiF);
    }

    //******************** Download Manager - Operations *************************** /

    // Checks all available modules for availability state and initiates download;
    public void downloadOutstandingModules() {
        // Only status-1 modules are downloaded. The SUBLIMINAL file is queued before the MAIN
        // file, each only when its flag is not 1, the network is connected and updateDownloadQueue
        // accepts the item; otherwise that file is skipped, with a log line when logging is on.
        for (Module m : getAvailableModules()) {
            if (m.getStatusCode() == 1) {
                //check for subliminal audio availability and start download
                if (m.subliminalAudioAvailable() != 1) {
                    if (isNetworkAvailable()) {
                        //initialize download
                        DownloadObject item = new DownloadObject(m.getId(), cVal.MODULE, downloadtype.SUBLIMINAL, m.getFilename());
                        if (updateDownloadQueue(item, dlState.IN_PROGRESS)) {
                            new AsyncDownloadManager(this).execute(item);
                        } else
                            if (Constants.LOG_ENABLED) Log.e("kyo App", "file is already being downloaded" + item.toString());
                    } else if (Constants.LOG_ENABLED)
                        Log.e("kyo App", "tried to download but no internet connection");
                }
                //check for main audio availability and start download
                if (m.mainModuleAudioAvailable() != 1) {
                    if (isNetworkAvailable()) {
                        //initialize download
                        DownloadObject item = new DownloadObject(m.getId(), cVal.MODULE, downloadtype.MAIN, m.getFilename());
                        if (updateDownloadQueue(item, dlState.IN_PROGRESS)) {
                            new AsyncDownloadManager(this).execute(item);
                        } else
                            if (Constants.LOG_ENABLED) Log.e("kyo App", "file is already being downloaded" + item.toString());
                    } else if (Constants.LOG_ENABLED)
                        Log.e("kyo App", "tried to download but no internet connection");
                }
            }
        }
    }

    @Override
    public void downloadModulePreview(int moduleId, String moduleFilename) {
        if (Constants.LOG_ENABLED)
            Log.e("kyo App", "downloadModulePreview");
        // Unlike the background module downloads, an explicit preview request tells the user when
        // there is no connection.
        if (isNetworkAvailable()) {
            //initialize download
            DownloadObject item = new DownloadObject(moduleId, cVal.MODULE, downloadtype.PREVIEW, moduleFilename);
            if (updateDownloadQueue(item, dlState.IN_PROGRESS)) {
                new AsyncDownloadManager(this).execute(item);
            } else
                if (Constants.LOG_ENABLED) Log.e("kyo App", "file is already being downloaded" + item.toString());
        } else {
            Toast.makeText(this, getResources().getString(R.string.noInternetConnection), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void asyncDownloadError(DownloadObject item) {

        if (Constants.LOG_ENABLED)
            Log.d(LOG_TAG, "download FAILED ! : " + item.getPath() + item.getFilename() + item.getExtension());
        // Only MAIN and SUBLIMINAL failures of module items go to updateDownloadQueue with FAILED;
        // preview and cover failures, and non-module items, change nothing.
        if (item.getType() == cVal.MODULE) {
            switch (item.getDlType()) {
                case PREVIEW:
                    break;
                case COVER:
                    break;
                case MAIN:
                    updateDownloadQueue(item, dlState.FAILED);
                    break;
                case SUBLIMINAL:
                    updateDownloadQueue(item, dlState.FAILED);
                    break;
            }
        }
    }

    @Override
    public void asyncDownloadResponse(DownloadObject item) {

        // Success is judged by the mp3 on disk, not by the callback; a missing file is only
        // logged. For MAIN and SUBLIMINAL the per-file flag is written, and only when that write
        // succeeds does CHECK_DOWNLOAD_STATE move a module with both files to status 3 and refresh
        // the views.
        if (checkIfFileExists(item.getFilename(), item.getType(), item.getDlType())) {
            if (Constants.LOG_ENABLED)
                Log.d(LOG_TAG, "download SUCCESS ! : " + item.getPath() + item.getFilename() + item.getExtension());
            if (item.getType() == cVal.MODULE) {
                switch (item.getDlType()) {
                    case PREVIEW:

                        //preview track successfully downloaded
                        updateDownloadQueue(item, dlState.SUCCESS);

                        // The preview player is enabled only when the detail screen still shows
                        // the module this preview belongs to.
                        if (moduleDetailFragment != null && moduleDetailFragment.isVisible() && moduleDetailFragment.getCurrentId() == item.getId()) {
                            moduleDetailFragment.enablePreviewPlayer(); //enable preview player
                        }
                        break;
                    case COVER:
                        break;
                    case SUBLIMINAL:
                    case MAIN:
                        updateDownloadQueue(item, dlState.SUCCESS);
                        //maybe module is now ready to run (main module && subliminal downloaded)
                        if (dbManager.updateModuleDownloadStatus(item.getId(), item.getDlType(), 1)) {
                            //check and update modules in database, update GUI
                            List<Flags> guiF = new ArrayList<>();
                            guiF.add(Flags.CHECK_DOWNLOAD_STATE);
                            guiF.add(Flags.REFRESH_VIEWS);
                            refreshAvailableModules(guiF);
                        }
                        break;
                }
            }
        } else {
            if (Constants.LOG_ENABLED)
                Log.d(LOG_TAG, "download Failed .. success but file not found ! : " + item.getPath() + item.getFilename() + item.getExtension());
        }
    }


    //add download item to global queue, false if file is already being downloaded
    private boolean updateDownloadQueue(DownloadObject item, dlState newState) {
        // Entries are matched by identifier. An entry that is IN_PROGRESS or SUCCESS blocks the
        // call, which returns false and leaves every state unchanged; any other entry, such as
        // FAILED, is removed and the item is added with the new state. The break after remove
        // stops the for-each before it continues over a modified list.
        for (DownloadObject dl : currentDownloads) {
            if (item.getIdentifier().equals(dl.getIdentifier())) {
                if (dl.getDownloadState() == dlState.IN_PROGRESS || dl.getDownloadState() == dlState.SUCCESS)
                    return false;
                else {
                    currentDownloads.remove(dl);
                    break;
                }
            }
        }
        item.setDownloadState(newState);
        currentDownloads.add(item);
        return true;
    }

    //update DB and modules-List
    private void updateModuleStatus(Module m, int newStatus) {
        // The refresh runs only when the status write reports success; with no NO_UPDATE flag it
        // reloads from the database and rebuilds the visible view.
        if (dbManager.updateModuleStatus(m.getId(), newStatus)) {
            List<Flags> guiF = new ArrayList<>();
            guiF.add(Flags.REFRESH_VIEWS);
            refreshAvailableModules(guiF);
        }
    }

    //add cover image to dbmanager and update available modules list and fragments
    private void coverDownloadComplete(DownloadObject item) {
        Module item_m = getModuleFromId(item.getId());
        Module m = dbManager.addCoverImage(item_m);
        //update modules-list and update views
        if (m != null) {
            List<Flags> guiF = new ArrayList<>();
            guiF.add(Flags.REFRESH_VIEWS);
            refreshAvailableModules(guiF);
        }
    }

    private boolean checkIfFileExists(String filename, cVal val, downloadtype dType) {
        // Path: the app's files directory, then the folder Helper.getPathForObject gives for the
        // object type and download kind, then the filename plus ".mp3".
        File file = new File(new File(getFilesDir(), Helper.getPathForObject(val, dType, false)), filename + ".mp3");
        Log.d(LOG_TAG, "check " + val + " dltype: " + dType + " Exists: : " + file.getAbsolutePath() + " :: " + file.exists());
        return file.exists();
    }

    private void updateCurrentModuleListInPreferences(Session currentPlaylist) {
        // Stores the playlist as a JSON id array such as "[10,310]" under
        // keyCurrentModuleSelection, the key getCurrentModuleList reads. Nothing is written while
        // preferences are not yet opened or the playlist has no module list.
        if (currentPlaylist != null && currentPlaylist.getModuleList() != null && sharedPreferences != null) {
            try {
                List<Integer> playlistModules = new ArrayList<>();
                for (Module m : currentPlaylist.getModuleList()) {
                    playlistModules.add(m.getId());
                }
                JSONArray jsArrPlaylist = new JSONArray(playlistModules);
                if (Constants.LOG_ENABLED)
                    Log.d("kyo App", "module in current selection: " + jsArrPlaylist.toString());
                sharedPreferences.edit().putString("keyCurrentModuleSelection", jsArrPlaylist.toString()).apply();
            } catch (Exception e) {/*error save state*/}
        }
    }


    //******************** Previewplayer - Media Operations *************************** /

    @Override
    public void resetPreviewPlayer() {
        //not implemented
    }

    @Override
    public void setupPreviewPlayer(int moduleId, String moduleFilename) {
        // Looks the module up in the cache; moduleFilename is not used.
        Module m = getModuleFromId(moduleId);
        MainItem item = new MainItem(m, null);
        previewPlayer.engagePreviewTrack(item);
    }

    @Override
    public void togglePreviewPlayer(boolean state) {

        // On a successful start, a bound session gets 0.1F sent with 313020; on a successful
        // pause, the session's master volume is sent with 313021. If the preview player refuses
        // either action, the detail screen's button is reset to its play state.
        if (state) {
            if (previewPlayer.startPlayback()) {

                //check for session
                if (mBoundServiceMessenger != null && currentPlaylist != null) {
                    sendMessageToMediaPlayerService(313020, 0, 0, 0.1F);
                }

            } else {
                if (moduleDetailFragment != null && moduleDetailFragment.isVisible()) {
                    moduleDetailFragment.enablePreviewPlayer(); //Revert player state to play icon
                }
            }
        } else {
            if (previewPlayer.pausePlayback()) {

                if (mBoundServiceMessenger != null && currentPlaylist != null) {
                    sendMessageToMediaPlayerService(313021, 0, 0, getCurrentPlaylist().getMasterVolume());
                }
            } else {
                if (moduleDetailFragment != null && moduleDetailFragment.isVisible()) {
                    moduleDetailFragment.enablePreviewPlayer(); //Revert player state to play icon
                }
            }
        }
    }

    @Override
    public void previewPlayerFinished() {
        //reset preview player
        if (moduleDetailFragment != null && moduleDetailFragment.isVisible()) {
            moduleDetailFragment.setPreviewPlayerStatus(1); //Revert player state to play icon
            moduleDetailFragment.setPreviewProgress(0); //Revert timeline progress
        }
    }

    @Override
    public void previewPlayerProgress(int progress) {
        //update preview player progress
        if (moduleDetailFragment != null && moduleDetailFragment.isVisible()) {
            moduleDetailFragment.setPreviewProgress(progress);
        }
    }

    //******************** Module Playlist - Media Operations *************************** /


    @Override
    public void fadeInPlayModuleFragment() {
        // Called by the player fragment; if updatePlayerGui fails, the update falls back to the
        // 700 ms retry loop.
        if (Constants.LOG_ENABLED)
            Log.d(LOG_TAG, "UPDATE GUI fadeinplaymodule");
        //update GUI
        updatePlayFragmentGui();
    }


    //******************** Kyo Misc Tool - Operations *************************** /


    private Drawable getDrawableFromFilename(String filename) {
        Drawable img = null;
        int iId = getResources().getIdentifier(filename, null, getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            img = getResources().getDrawable(iId, null);
        else img = getResources().getDrawable(iId);
        return img;
    }

    public Drawable getDrawableFromId(int id) {
        Drawable img = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            img = getResources().getDrawable(id, null);
        else img = getResources().getDrawable(id);
        return img;
    }


    /**
     * Renders view v through its drawing cache and scales it to 1080 wide and 1080 tall when
     * orientation is 1, 1920 tall otherwise, whatever the view's own aspect. The JPEG, quality 96,
     * is written to cache/images/image.jpg, replacing the last one. Returns a content URI from the
     * FileProvider authority, which must match a provider declared in the manifest, or null if
     * writing fails.
     */
    public Uri createScreenShot(View v, int orientation) {

        v.setDrawingCacheEnabled(true);

        int v_h = v.getHeight();
        int v_w = v.getWidth();
        int new_width = 1080;
        int new_height = orientation == 1 ? 1080 : 1920;
        Bitmap original = v.getDrawingCache();
        Bitmap scaledBmp = Bitmap.createScaledBitmap(original, new_width, new_height, true);

        // The scaled bitmap is taken before the drawing cache is switched off again.
        v.setDrawingCacheEnabled(false);

        Context context = getApplicationContext();
        try {

            File file = new File(context.getCacheDir(), "images");

            file.mkdirs();
            FileOutputStream fos = new FileOutputStream(file + "/image.jpg");

            scaledBmp.compress(Bitmap.CompressFormat.JPEG, 96, fos);
            fos.close();

            if (Constants.LOG_ENABLED)
                Log.e(LOG_TAG, "made screenshot");

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        File imagePath = new File(context.getCacheDir(), "images");

        return FileProvider.getUriForFile(context, "de.jalviria.android.fileprovider", new File(imagePath, "image.jpg"));
    }

    /**
     * Restarts main app and shows the registration screen after Introduction activity
     */
    public void openRegistration() {
        // Starts Introduction with a startRegistration extra; CLEAR_TOP closes activities above an
        // existing Introduction instance. Unlike registerAccount, this activity is not finished
        // here.
        Intent intent = new Intent(getApplicationContext(), Introduction.class);
        intent.putExtra("startRegistration", true);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }


    //******************** Animation - Operations *************************** /

    /***
     * Make background visible to the user
     */
    public void changeBackground(Integer bg_track, boolean withoutBlur) {


        // bg_track is not used; withoutBlur chooses between fading the blur layer out and fading
        // the main container in.
        if (!withoutBlur) {

            fadeOutBlur();

        } else {

            fadeOutWithoutBlur();
        }
    }

    /**
     * A 400 ms fade from transparent that starts after a 400 ms delay; fillAfter keeps the final
     * opacity, and if starting the animation throws, the container is simply set opaque.
     */
    public void fadeInMain() {
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "bg: fadeInMain vis:");
        final AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(400);
        fadeIn.setStartOffset(400);
        fadeIn.setFillAfter(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mainContainer.startAnimation(fadeIn);
                } catch (Exception e) {
                    mainContainer.setAlpha(1.0F);
                    e.printStackTrace();
                }
            }
        });
    }

    public void fadeInBlur() {
        // Returns early while the blur is already shown. clearAnimation drops whatever animation
        // the layer still holds, such as a held fade-out, before the new fade-in starts.
        if (blurVisible) return;
        blurVisible = true;
        mainBgBlur.setAlpha(1.0F);
        mainBgBlur.clearAnimation();
        final AlphaAnimation fadeInBlur = new AlphaAnimation(0.0F, 1.0F);
        AlphaAnimation fadeInSecond = new AlphaAnimation(0.0F, 1.0F);
        fadeInBlur.setDuration(400);
        fadeInSecond.setDuration(400);
        fadeInBlur.setStartOffset(0);
        fadeInSecond.setStartOffset(0);
        fadeInBlur.setFillAfter(true);
        fadeInSecond.setFillAfter(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mainBgBlur.startAnimation(fadeInBlur);
                } catch (Exception e) {
                    mainBgBlur.setAlpha(1.0F);
                    e.printStackTrace();
                }
            }
        });
    }

    public void fadeOutBlur() {
        // An 800 ms fade of the blur layer to transparent; the view's alpha is left as it is, and
        // fillAfter holds the layer invisible until fadeInBlur clears the animation.
        if (!blurVisible) return;
        blurVisible = false;
        final AlphaAnimation fadeOutBlur = new AlphaAnimation(1.0F, 0.0F);
        AlphaAnimation fadeOutSecond = new AlphaAnimation(1.0F, 0.0F);
        AlphaAnimation fadeInThird = new AlphaAnimation(0.0F, 1.0F);
        fadeOutBlur.setDuration(800);
        fadeOutSecond.setDuration(400);
        fadeInThird.setDuration(800);
        fadeOutBlur.setStartOffset(0);
        fadeOutSecond.setStartOffset(0);
        fadeInThird.setStartOffset(0);
        fadeOutBlur.setFillAfter(true);
        fadeOutSecond.setFillAfter(true);
        fadeInThird.setFillAfter(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mainBgBlur.startAnimation(fadeOutBlur);
                } catch (Exception e) {
                    mainBgBlur.setAlpha(0.0F);
                    e.printStackTrace();
                }
            }
        });
    }

    public void fadeOutWithoutBlur() {
        // Despite the name, this fades the main container in from transparent over 800 ms.
        mainContainer.setAlpha(1.0F);
        final AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(800);
        fadeIn.setStartOffset(0);
        fadeIn.setFillAfter(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mainContainer.startAnimation(fadeIn);
                } catch (Exception e) {
                    mainContainer.setAlpha(1.0F);
                    e.printStackTrace();
                }
            }
        });
    }

    public void fadeInColoredFilter() {
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "bg: fadeInColoredFilter vis:" + filterVisible);
        // The curtain is set fully opaque, and the animation from 0 to 0.5 over 1 s after an 80 ms
        // delay, held by fillAfter, leaves it at half opacity.
        if (filterVisible) return;
        filterVisible = true;
        bg_curtain.setVisibility(View.VISIBLE);
        bg_curtain.setAlpha(1.0F);
        final AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 0.5F);
        fadeIn.setDuration(1000);
        fadeIn.setStartOffset(80);
        fadeIn.setFillAfter(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    bg_curtain.startAnimation(fadeIn);
                } catch (Exception e) {
                    bg_curtain.setAlpha(0.5F);
                    e.printStackTrace();
                }
            }
        });
    }

    public void fadeOutColoredFilter() {
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "bg: fadeOutcoloredFilter vis:" + filterVisible);
        // Hides the curtain at once without animation; clearAnimation removes the held half
        // opacity, so the next fade-in starts from a clean state.
        bg_curtain.setAlpha(0.0F);
        bg_curtain.setVisibility(View.INVISIBLE);
        bg_curtain.clearAnimation();
        filterVisible = false;
    }


    /***
     * Update current view to show selected fragment
     */
    //PLAY MODULE
    private void showPlayModuleFragment() {

        // Only the player screen fades the blur in; each other show method fades it out.
        fadeInBlur();
        //bg fade out
        preExecShowFragment(FragmentType.PLAY_MODULE);
        currentParentView = FragmentType.PLAY_MODULE;
        currentView = FragmentType.PLAY_MODULE;
        showMenuFragment(3);
        navContainer.setVisibility(View.GONE);
        setupHeaderIcons(HeaderVersion.SESSION);
        // A new PlayModule is made on each call, seeded with the session's master volume, music
        // volume and music track id.
        int playlist_track = getCurrentPlaylist().getMusicTrack().getId();
        float playlist_music_vol = getCurrentPlaylist().getMusicVolume();
        playModuleFragment = PlayModule.newInstance(getCurrentPlaylist().getMasterVolume(), playlist_music_vol, playlist_track);
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, playModuleFragment);
        fTransaction.commitAllowingStateLoss();
    }

    //MODULE DETAIL
    private void showModuleDetailFragment(Module m, FragmentType parentView, boolean selectable) {

        fadeOutBlur();

        currentParentView = parentView;
        // currentView is set to MODULE_DETAIL before setupHeaderIcons runs, because that method
        // shows the share button only for this view.
        currentView = FragmentType.MODULE_DETAIL;

        int statusCode = m.getStatusCode();

        // Locked modules and status-0 modules get the status bar instead of the footer menu, with
        // locked deciding its mode; other modules leave the bottom area as it was.
        if (moduleLocked(m)) {
            showModuleDownloadFragment(m, true);
        } else if (statusCode == 0) showModuleDownloadFragment(m, false);

        navContainer.setVisibility(View.GONE);
        // Passing the module lets preExecShowFragment tint the curtain with the module's own color
        // resource.
        preExecShowFragment(FragmentType.MODULE_DETAIL, m);
        setupHeaderIcons(HeaderVersion.DETAIL);


        // Parent view to fragment code: PURCHASE_MODULE gives 991, PLAYLIST_MODULE gives 993, and
        // any other parent, such as SELECT_MODULE, gives 992.
        int fragType = (parentView == FragmentType.PURCHASE_MODULE) ? 991 : 992;
        fragType = (parentView == FragmentType.PLAYLIST_MODULE) ? 993 : fragType;

        int currentPop = getCurrentUser().getPremiumSubscriptionStatus();

        moduleDetailFragment = ModuleDetail.newInstance(m.getId(), fragType, m.getText(), m.getNote(), m.getForm(), m.getDescription(), m.getDuration(), m.getName(), m.getFilename(), m.getStatusCode(), currentPop, selectable);

        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, moduleDetailFragment);
        fTransaction.commitAllowingStateLoss();
    }

    //SELECT MODULES
    private void showSelectModulesFragment() {

        // Opening the selection screen restarts the exit count that onBackPressed uses.
        shutdownCount = 0;
        fadeOutBlur();
        currentParentView = FragmentType.SELECT_MODULE;
        currentView = FragmentType.SELECT_MODULE;
        preExecShowFragment(FragmentType.SELECT_MODULE);
        showMenuFragment(3);
        setupHeaderIcons(HeaderVersion.HOME);

        selectModulesFragment = new SelectModules();
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, selectModulesFragment);
        fTransaction.commitAllowingStateLoss();
    }

    //PLAYLIST MODULES FROM PLAY FRAGMENT
    private void showPlaylistModulesFragment() {

        fadeOutBlur();
        // The parent is PLAY_MODULE, so ibBack and the back key both lead from this list to the
        // player.
        currentParentView = FragmentType.PLAY_MODULE;
        currentView = FragmentType.PLAYLIST_MODULE;
        setupHeaderIcons(HeaderVersion.DETAIL);
        preExecShowFragment(FragmentType.PLAYLIST_MODULE);
        showMenuFragment(3);
        playlistModulesFragment = new PlaylistModules();
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, playlistModulesFragment);
        fTransaction.commitAllowingStateLoss();

    }

    //SHOP FRAGMENT CALL FROM MENU
    @Override
    public void showPurchaseModulesFragment() {

        fadeOutBlur();
        currentParentView = FragmentType.PURCHASE_MODULE;
        currentView = FragmentType.PURCHASE_MODULE;
        showMenuFragment(2);
        preExecShowFragment(FragmentType.PURCHASE_MODULE);
        setupHeaderIcons(HeaderVersion.HOME);
        purchaseModulesFragment = new PurchaseModules();

        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, purchaseModulesFragment);
        fTransaction.commitAllowingStateLoss();
    }

    //INFO BASE
    private void showInfoFragment() {

        fadeOutBlur();
        currentParentView = FragmentType.INFO;
        currentView = FragmentType.INFO;
        navContainer.setVisibility(View.GONE);
        preExecShowFragment(FragmentType.INFO);
        showMenuFragment(4);
        setupHeaderIcons(HeaderVersion.PAGE);
        infoFragment = new Info();
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, infoFragment);
        fTransaction.commitAllowingStateLoss();
    }

    //INTRO FRAGMENT
    @Override
    public void showIntroFragment() {

        fadeOutBlur();
        currentView = FragmentType.INTRO;
        currentParentView = FragmentType.INFO;
        preExecShowFragment(FragmentType.INTRO);
        showMenuFragment(4);
        setupHeaderIcons(HeaderVersion.DETAIL);
        introFragment = new Intro();
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, introFragment);
        fTransaction.commitAllowingStateLoss();
    }

    //Aboutus FRAGMENT
    @Override
    public void showAboutUsFragment() {

        fadeOutBlur();
        // Records the view as INTRO, the same type the intro screen uses, with INFO as parent.
        currentView = FragmentType.INTRO;
        currentParentView = FragmentType.INFO;
        preExecShowFragment(FragmentType.INTRO);
        showMenuFragment(4);
        setupHeaderIcons(HeaderVersion.DETAIL);
        aboutUsFragment = new Aboutus();
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, aboutUsFragment);
        fTransaction.commitAllowingStateLoss();
    }

    //FAQ FRAGMENT
    @Override
    public void showFaqFragment() {

        fadeOutBlur();
        currentView = FragmentType.FAQ;
        currentParentView = FragmentType.INFO;
        preExecShowFragment(FragmentType.FAQ);
        showMenuFragment(4);
        setupHeaderIcons(HeaderVersion.DETAIL);
        faqFragment = new Faq();
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, faqFragment);
        fTransaction.commitAllowingStateLoss();
    }

    //SUPPORT
    private void showSupportFragment() {

        fadeOutBlur();
        currentView = FragmentType.SUPPORT;
        currentParentView = FragmentType.SUPPORT;
        setupHeaderIcons(HeaderVersion.PAGE);
        preExecShowFragment(FragmentType.SUPPORT);
        showMenuFragment(5);
        navContainer.setVisibility(View.GONE);

        User u = getCurrentUser();
        // The user's stored email, if any, is passed to Support.newInstance; it stays null when
        // there is no user.
        String userEmail = null;
        //check if user has entered email before
        if (u != null) userEmail = u.getEmail();

        supportFragment = Support.newInstance(userEmail);
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, supportFragment);
        fTransaction.commitAllowingStateLoss();
    }


    /**
     * Hides the status bar and shows the footer, placing the single menu fragment into its
     * container with the given menu number.
     */
    private void showMenuFragment(Integer currentMenuView) {
        statusContainer.setVisibility(View.GONE);
        menuContainer.setVisibility(View.VISIBLE);
        if (menuFragment != null) {
            if (Constants.LOG_ENABLED)
                Log.d("kyo App", "menu: setupFooterIcons" + currentMenuView);
            menuFragment.setupFooterIcons(currentMenuView);
        } else {
            if (Constants.LOG_ENABLED)
                Log.d("kyo App", "menu: menufragment=null-> new Instance" + currentMenuView);
            menuFragment = FooterMenu.newInstance(currentMenuView);
        }
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.menu_container, menuFragment);
        fTransaction.commitAllowingStateLoss();

    }

    private void showModuleDownloadFragment(Module module, boolean locked) {

        // The inverse of showMenuFragment: hides the footer and shows a fresh ModuleStatus for
        // this module.
        menuContainer.setVisibility(View.GONE);
        statusContainer.setVisibility(View.VISIBLE);
        moduleDownloadFragment = ModuleStatus.newInstance(module.getId(), locked);
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.status_container, moduleDownloadFragment);
        fTransaction.commitAllowingStateLoss();
    }




    //******************** Settings - Operations *************************** /


    //SETTINGS FRAGMENT
    private void showSettingsFragment() {

        fadeOutBlur();
        User u = currentUser;
        currentView = FragmentType.SETTINGS;
        currentParentView = FragmentType.SETTINGS;

        navContainer.setVisibility(View.GONE);
        preExecShowFragment(FragmentType.SETTINGS);
        showMenuFragment(1);
        setupHeaderIcons(HeaderVersion.HOME);

        // Settings receives admin as false on each call. The getter's result is dereferenced
        // directly, so a user must be loaded.
        User current = getCurrentUser();

        String currentEmail = current.getEmail();
        boolean admin = false;
        int currentPop = current.getPremiumSubscriptionStatus();
        int newsletterSubscription = current.getSubscribed();


        settingsFragment = Settings.newInstance(currentEmail, current.getVerified(), admin, currentPop, newsletterSubscription, current.getPremiumSubscriptionVersion());
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.main_container, settingsFragment);
        fTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showGetPremiumFragment() {
        // Both trial flags come from the same monthly SKU entry. billingManager is created in
        // onResume, so this must not run before the first resume.
        boolean statusIntro = billingManager.freeTrialAvailable(Constants.PREMIUM_VERSION.PREMIUM_MONTHLY_SKU[1]);
        boolean statusOpener = billingManager.freeTrialAvailable(Constants.PREMIUM_VERSION.PREMIUM_MONTHLY_SKU[1]);


        fullScreenPopupFrame.setVisibility(View.VISIBLE);
        // The premium fragment is created and added once and then kept; later calls only make its
        // full-screen frame visible again, and closeGetPremium only hides it.
        if (getPremiumFragment == null) {
            getPremiumFragment = GetPremium.newInstance(statusIntro, statusOpener);
            fTransaction = fManager.beginTransaction();
            fTransaction.replace(R.id.fullScreenPopupFrame, getPremiumFragment);
            fTransaction.commitAllowingStateLoss();
        }
        fullScreenPopupFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeGetPremium() {
        if (fullScreenPopupFrame != null) fullScreenPopupFrame.setVisibility(View.GONE);
    }

    @Override
    public void showInfoDialog(final DialogLabel dLabel, int param) {
        Activity activity = this;
        // Posted to the UI thread so callers off that thread can use it; each call builds a new
        // dialog and replaces the stored reference.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                systemInfoDialog = new SystemInfoDialog(activity, dLabel, param);
                systemInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                systemInfoDialog.show();
            }
        });
    }

    @Override
    public void openTimerCountDialog() {
        Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timerDialog = new TimerDialog(activity);
                timerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                timerDialog.show();
            }
        });
    }


    @Override
    public void openNewsletterSubscription() {
        showSubscribeToNewsletterDialog();
    }


    public void showSubscribeToNewsletterDialog() {
        Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                subscribeNewsletterDialog = new SubscribeNewsletterDialog(activity);
                subscribeNewsletterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                subscribeNewsletterDialog.show();
            }
        });
    }

    /***
     * Do stuff before fragment is displayed to the user
     */
    private void preExecShowFragment(FragmentType fToShow) {
        preExecShowFragment(fToShow, null);
    }

    private void preExecShowFragment(FragmentType fToShow, Module m) {

        switch (fToShow) {
            case MODULE_DETAIL:
                // The color resource is looked up by name, "bgc_" plus the module filename, so a
                // filename "abc" needs R.color.bgc_abc. A missing resource (id 0) or any error
                // leaves the curtain unchanged.
                String param = "bgc_" + m.getFilename();
                try {
                    //load module background color

                    int resId = getResources().getIdentifier(param, "color", getPackageName());
                    if (resId != 0) {
                        int col = getResources().getColor(resId);
                        Log.e("KYOLOG", resId + param + col);
                        if (resId != 0) {
                            bg_curtain.setBackgroundColor(col);
                            fadeInColoredFilter();
                        }
                    }
                } catch (Exception e) {
                }
                break;
            default:
                // Every screen except the module detail hides the colored curtain.
                fadeOutColoredFilter();
                break;
        }
    }


    @Override
    public void emailNotValid() {

        Toast.makeText(this, getResources().getString(R.string.email_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void messageTooShort() {
        Toast.makeText(this, getResources().getString(R.string.messageTooShort), Toast.LENGTH_LONG).show();
    }

    @Override
    public void sendSupportTicket(String email, String message) {

        String appVersion;
        User u = getCurrentUser();
        JSONObject json = new JSONObject();

        //Add app version to e-mail
        String vName = "1.0";
        // Fallback version values used when the package lookup fails.
        Integer vCode = 10000;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            vName = pInfo.versionName;
            vCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionCode = "";
        if (vCode != null) versionCode = String.valueOf(vCode);

        appVersion = vName.isEmpty() ? "" : "ky\u014d subliminal " + vName + " (" + versionCode + ")";

        // The mail body is HTML: the user's text, then premium status, app version and the
        // collected supportLog, separated by line-break tags.
        String mail = message + "<br><br>"
                + "premium user: " + u.getPremiumSubscriptionStatus() + "<br>"
                + "app-version: " + appVersion + "<br>"
                + "supportlog: " + supportLog
                + "<br>";


        try {
            JSONObject dataIn = new JSONObject();
            dataIn.put("email", email);
            dataIn.put("userkey", u.getUserkey());
            dataIn.put("user_device_id", Helper.getDeviceId(this));
            dataIn.put("name", u.getName());
            dataIn.put("message", mail);
            dataIn.put("deviceinfo", Helper.getDeviceInfo());
            json.put("data", dataIn);
            json.put("token", "YOUR_API_TOKEN");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Offline requests are not queued; the user gets the no-connection dialog with 503
        // instead.
        if (isNetworkAvailable()) {
            HttpPostAsyncTask task = new HttpPostAsyncTask(json, this, false);
            task.execute(new ApiRequest(ApiRequestCode.NEW_TICKET));
        } else
            showInfoDialog(DialogLabel.NO_CONNECTION, 503);
    }

    @Override
    public void openURL(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(url)));
    }

    @Override
    public void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + "de.jalviria.subliminal");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags open the store listing in a separate task, and NO_HISTORY keeps that
        // activity from staying in history once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            //no store app installed, open the store website
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + "de.jalviria.subliminal")));
        }
    }

    @Override
    public void navItemSelected(cVal val) {
        switch (val) {
            case MODULE:
                showPurchaseModulesFragment();
                break;
            default:
                break;
        }
    }


    /**
     * Finishes this activity and starts Introduction with CLEAR_TOP and no animation, the shared
     * exit path of resetApp and logout.
     */
    private void restartApp() {
        Intent intent = new Intent(getApplicationContext(), Introduction.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }


    //******************** Settings Fragment - Operations *************************** /


    @Override
    public void consumeLifetime() {
    }

    @Override
    public void resetApp() {

        // Clears every stored preference and resets the database, then restarts through
        // Introduction; the loader stays visible until this activity finishes.
        loaderFrame.setVisibility(View.VISIBLE);

        //reset Shared-Preferences
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("kyopreferences", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.clear();
            editor.apply();
        }
        //Reset DB
        dbManager.resetDb();
        restartApp();
    }

    /**
     * Calls logoutUser rather than resetDb, then clears preferences and restarts like resetApp.
     */
    @Override
    public void logout() {
        //Reset User_Table
        dbManager.logoutUser();
        //reset Shared-Preferences
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("kyopreferences", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.clear();
            editor.apply();
        }
        restartApp();
    }

    @Override
    public void openDeleteAccount() {
        showInfoDialog(DialogLabel.DELETE_ACCOUNT, 0);
    }

    @Override
    public void deleteAccount() {

        // On success apiResponse shows a toast and logs out; a 404 error shows the
        // account-not-found dialog.
        User u = getCurrentUser();
        JSONObject json = new JSONObject();
        try {
            JSONObject dataIn = new JSONObject();
            dataIn.put("email", u.getEmail());
            dataIn.put("userkey", u.getUserkey());
            json.put("data", dataIn);
            json.put("token", "YOUR_API_TOKEN");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isNetworkAvailable()) {
            HttpPostAsyncTask task = new HttpPostAsyncTask(json, this, false);
            task.execute(new ApiRequest(ApiRequestCode.DELETE_USER));
        } else
            showInfoDialog(DialogLabel.NO_CONNECTION, 503);
    }

    @Override
    public void registerAccount() {
        Intent intent = new Intent(getApplicationContext(), Introduction.class);
        // Passes the registration request as the intent action here, whereas openRegistration uses
        // an extra.
        intent.setAction("startRegistration");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(intent);
    }

    @Override
    public void requestNewActivationEmail() {

        // Outcomes come back through apiResponse, which shows the sent dialog, and apiError, which
        // gives 422, 404 and 421 each their own toast.
        User u = getCurrentUser();
        JSONObject json = new JSONObject();
        try {
            JSONObject dataIn = new JSONObject();
            dataIn.put("email", u.getEmail());
            dataIn.put("userkey", u.getUserkey());
            json.put("data", dataIn);
            json.put("token", "YOUR_API_TOKEN");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isNetworkAvailable()) {
            HttpPostAsyncTask task = new HttpPostAsyncTask(json, this, false);
            task.execute(new ApiRequest(ApiRequestCode.NEW_VERIFICATION));
        } else
            showInfoDialog(DialogLabel.NO_CONNECTION, 503);
    }


    @Override
    public void updateEmail(String email) {

        // The new email is stored only when the server echoes it back; see updateEmailFromServer.
        User u = getCurrentUser();
        JSONObject json = new JSONObject();
        try {
            JSONObject dataIn = new JSONObject();
            dataIn.put("email", email);
            dataIn.put("userkey", u.getUserkey());
            json.put("data", dataIn);
            json.put("token", "YOUR_API_TOKEN");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isNetworkAvailable()) {
            HttpPostAsyncTask task = new HttpPostAsyncTask(json, this, false);
            task.execute(new ApiRequest(ApiRequestCode.UPDATE_USER));
        } else
            showInfoDialog(DialogLabel.NO_CONNECTION, 503);
    }


    //******************** API-Operations *************************** /

    public void registerNewModulePlay(int moduleId) {



        User u = getCurrentUser();
        // updateModulePlayCount with null returns the count to report, or null, in which case
        // nothing is sent. The request carries hidden 1, is dropped without notice when offline,
        // and the server's answer is written back by syncUserAnalytics.
        Integer playCount = dbManager.updateModulePlayCount(moduleId, null);

        if ( playCount != null) {

            JSONObject json = new JSONObject();
            try {
                if (Constants.LOG_ENABLED)
                    Log.d("kyo App", "new play for user:" + Helper.getDeviceId(this));
                JSONObject dataIn = new JSONObject();
                dataIn.put("userkey", u.getUserkey());
                dataIn.put("user_device_id", Helper.getDeviceId(this));
                dataIn.put("playcount", playCount);
                dataIn.put("module", moduleId);
                json.put("data", dataIn);
                json.put("hidden", 1);
                json.put("token", "YOUR_API_TOKEN");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isNetworkAvailable()) {
                HttpPostAsyncTask task = new HttpPostAsyncTask(json, this, true);
                task.execute(new ApiRequest(ApiRequestCode.NEW_ANALYTICS));
            }
        }
    }

    public void registerNewModuleSale(Module m, Flags guiflag) {

        User u = getCurrentUser();
        JSONObject json = new JSONObject();
        try {

            JSONObject dataIn = new JSONObject();
            dataIn.put("email", u.getEmail());
            dataIn.put("user_device_id", Helper.getDeviceId(this));
            dataIn.put("subscription_status", u.getPremiumSubscriptionStatus());
            dataIn.put("userkey", u.getUserkey());
            // Sales re-registered by syncUserPurchases carry syncedFromDevice 1; a direct purchase
            // passes null and omits the field.
            if (guiflag == Flags.SYNCED) dataIn.put("syncedFromDevice", 1);
            dataIn.put("itemid", m.getId());
            dataIn.put("type", "module");
            json.put("data", dataIn);
            json.put("hidden", 1);
            json.put("token", "YOUR_API_TOKEN");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike the play and purchase-check requests, an offline sale report shows the
        // no-connection dialog.
        if (isNetworkAvailable()) {
            HttpPostAsyncTask task = new HttpPostAsyncTask(json, this, true);
            task.execute(new ApiRequest(ApiRequestCode.NEW_PURCHASE));
        } else
            showInfoDialog(DialogLabel.NO_CONNECTION, 503);
    }

    /**
     * Sent quietly: offline it does nothing, and the answer reaches syncUserPurchases.
     */
    public void checkUserPurchases(User user) {
        JSONObject json = new JSONObject();
        try {

            JSONObject dataIn = new JSONObject();
            dataIn.put("userkey", user.getUserkey());
            dataIn.put("user_device_id", Helper.getDeviceId(this));
            dataIn.put("subscription_status", user.getPremiumSubscriptionStatus());
            json.put("data", dataIn);
            json.put("token", "YOUR_API_TOKEN");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isNetworkAvailable()) {
            HttpPostAsyncTask task = new HttpPostAsyncTask(json, this, true);
            task.execute(new ApiRequest(ApiRequestCode.GET_PURCHASES));
        }
    }

    /**
     * The status argument is not sent; the body carries the status already stored on the current
     * user, so the user must be updated first, as updatePremiumSubscriptionStatus does.
     */
    private void updateSubscriptionStatus(int status, String sku) {

        User u = getCurrentUser();
        JSONObject json = new JSONObject();
        try {

            JSONObject dataIn = new JSONObject();
            dataIn.put("user_device_id", Helper.getDeviceId(this));
            dataIn.put("subscription_status", u.getPremiumSubscriptionStatus());
            dataIn.put("subscription_sku", sku);
            dataIn.put("userkey", u.getUserkey());
            json.put("data", dataIn);
            json.put("hidden", 0);
            json.put("token", "YOUR_API_TOKEN");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (isNetworkAvailable()) {
            HttpPostAsyncTask task = new HttpPostAsyncTask(json, this, false);
            task.execute(new ApiRequest(ApiRequestCode.UPDATE_SUBSCRIPTION));
        } else
            showInfoDialog(DialogLabel.NO_CONNECTION, 503);
    }

    @Override
    public void subscriptionPurchasePending() {

        if (Constants.LOG_ENABLED)
            Toast.makeText(this, "Pending", Toast.LENGTH_SHORT);
        closeGetPremium();
        showInfoDialog(DialogLabel.PENDING, 0);
    }

    @Override
    public void billingProcessError(int code) {
        Log.e(LOG_TAG, "BillingManager Process Error (Code: " + code + ")");

        // Codes in the first group re-run billingManager.initialize(). The second group, and any
        // code not listed, are only logged: 3 (store unavailable) answers again at once, so a
        // retry would only recurse.
        switch (code) {
            case -3:
            case -1:
            case 2:
            case 6:
            case 991:
            case 992:
            case 993:
                billingManager.initialize(); //reset Billing Manager
                break;
            case -2:
            case 1:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                return;
        }
    }

    /**
     * Subscribe User to Newsletterlist service at server api
     *
     * @param newsletterEmail - String Email
     */

    @Override
    public void subscribeUser(String newsletterEmail) {
        // Lowercased before use. isOnline accepts a connecting network, while newsletterSignup
        // then requires a connected one, so a network still connecting ends in the no-internet
        // toast there.
        final String input = newsletterEmail.toLowerCase();

        if (isOnline()) {
            try {
                newsletterSignup(input);

            } catch (Exception e) {
                Toast.makeText(this, getResources().getString(R.string.newsletterSubscribeFailure), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else
            Toast.makeText(this, getResources().getString(R.string.NoInternet), Toast.LENGTH_LONG).show();
    }


    /**
     * Subscribe User to Newsletter List
     *
     * @param email String Email Address
     */

    public void newsletterSignup(String email) {

        User u = getCurrentUser();

        // Sets the email only on the cached user object; it reaches the database when a
        // NEWSLETTER_SIGNUP success calls updateUserdata on currentUser, the same object
        // getCurrentUser returned here.
        u.setEmail(email);

        String languageToLoad = Locale.getDefault().getLanguage();

        JSONObject json = new JSONObject();
        try {
            JSONObject dataIn = new JSONObject();
            dataIn.put("email", email);
            dataIn.put("language", languageToLoad);
            dataIn.put("premium", u.getPremiumSubscriptionStatus());
            dataIn.put("app", "kyo_subliminal_android");
            dataIn.put("name", u.getName());
            json.put("data", dataIn);
            json.put("token", "YOUR_API_TOKEN");

        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (isNetworkAvailable()) {
            NewsletterPostAsyncTask task = new NewsletterPostAsyncTask(json, this, false);
            task.execute(new ApiRequest(ApiRequestCode.NEWSLETTER_SIGNUP));
        } else
            Toast.makeText(this, getResources().getString(R.string.NoInternet) + " - 503", Toast.LENGTH_LONG).show();

    }


    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Counts a connecting network as online, unlike isNetworkAvailable, which requires it to
        // be connected.
        NetworkInfo isActiveNetworkPresent = cm.getActiveNetworkInfo();

        return isActiveNetworkPresent != null && isActiveNetworkPresent.isConnectedOrConnecting();
    }

    @Override
    public void onPremiumNewsletterUpdate(User user) {
        if (Constants.LOG_ENABLED)
            Log.e(Tag, "Newsletter Premium Status updated");
    }

    /**
     * Called when a module purchase was successful
     *
     * @param id module id
     */
    @Override
    public void downloadModule(int id) {

        // Status 1 makes the module a candidate for downloadOutstandingModules, which then queues
        // its two audio files; the sale is reported to the server in between.
        Toast.makeText(this, getResources().getString(R.string.moduleAvailable), Toast.LENGTH_LONG).show();
        Module m = getModuleFromId(id);
        //update module to status with downloadedfiles = 1
        updateModuleStatus(m, 1);
        //register new sale to API
        registerNewModuleSale(m, null);
        //download module files
        downloadOutstandingModules();
    }

    //******************** HttpPostAsyncTask - Operations *************************** /


    @Override
    public void apiResponse(ApiResponse response) {

        // Statuses 202 and 203 are only logged for every request except newsletter signups, which
        // go on to the switch; a 202 answer to UPDATE_USER, for instance, shows no toast at all.
        if (response.getRequest().getRequestCode() != ApiRequestCode.NEWSLETTER_SIGNUP && (response.getStatusCode() == 202 || response.getStatusCode() == 203)) {
            if (Constants.LOG_ENABLED)
                Log.d("kyo App", "API RESPONSE 202: " + response.getResponse());
            return;
        }

        switch (response.getRequest().getRequestCode()) {
            case UPDATE_USER:
                //update local user object
                boolean emailUpdated = updateEmailFromServer(response.getResponse());
                if (emailUpdated) {
                    Toast.makeText(this, getResources().getString(R.string.emailUpdated), Toast.LENGTH_LONG).show();
                    User u = getCurrentUser();
                    if (settingsFragment != null && settingsFragment.isVisible()) {
                        settingsFragment.refresh(u.getEmail(), u.getVerified());
                    }
                } else
                    Toast.makeText(this, getResources().getString(R.string.emailUpdatedFailed), Toast.LENGTH_LONG).show();

                break;

            case NEWSLETTER_SIGNUP:
                //user successfully subscribed to newsletter
                currentUser.setSubscribed(1);
                // The cached user was marked subscribed just before; the dialog appears only when
                // saving succeeds, and an open settings screen is rebuilt to show the change.
                if (dbManager.updateUserdata(currentUser)) {
                    showInfoDialog(DialogLabel.NEWSLETTER_SUCCESS, 0);
                    if (settingsFragment != null && settingsFragment.isVisible())
                        showSettingsFragment();
                }
                if (settingsFragment != null && settingsFragment.isVisible())
                    showSettingsFragment();
                break;

            case DELETE_USER:
                Toast.makeText(this, getResources().getString(R.string.accountDeleted), Toast.LENGTH_LONG).show();
                logout();
                break;
            case NEW_TICKET:
                showInfoDialog(DialogLabel.NEW_TICKET, 200);
                if (supportFragment != null && supportFragment.isVisible())
                    supportFragment.clear();
                break;

            case NEW_ANALYTICS:
                syncUserAnalytics(response.getResponse());
                break;
            case GET_PURCHASES:
                syncUserPurchases(response.getResponse());
                break;
            case NEW_VERIFICATION:
                showInfoDialog(DialogLabel.NEW_VERIFICATION_SENT, 200);
                break;

            default:
                return;
        }
    }

    @Override
    public void apiError(ApiResponse response) {

        // Checked in this order: requests whose errors stay silent, then the server-wide statuses
        // 500, 502 and 504, then 400 for anything but the newsletter, then per-request codes.
        // Trace: a newsletter signup failing with 400 passes all the checks, breaks out of the
        // switch and ends in the subscribe-failure toast.
        ApiRequestCode r = response.getRequest().getRequestCode();

        if (response.getRequest().getRequestCode() == ApiRequestCode.NEW_PURCHASE) {
            return;
        } else if (response.getRequest().getRequestCode() == ApiRequestCode.GET_PURCHASES) {
            //failure sync canceled
            return;
        } else if (response.getRequest().getRequestCode() == ApiRequestCode.NEW_ANALYTICS) {
            //failure sync canceled
            return;
        } else if (response.getRequest().getRequestCode() == ApiRequestCode.GET_USER) {
            //failure sync canceled
            return;
        } else if (response.getRequest().getRequestCode() == ApiRequestCode.UPDATE_SUBSCRIPTION) {
            return;
        }

        if (response.getStatusCode() == 500) {
            showInfoDialog(DialogLabel.SERVER_ERROR, 500);
            return;
        }

        if (response.getStatusCode() == 502) {
            showInfoDialog(DialogLabel.NO_SERVER_CONNECTION, 502);
            return;
        }
        if (response.getStatusCode() == 504) {
            showInfoDialog(DialogLabel.NO_SERVER_CONNECTION, 504);
            return;
        }
        if (response.getStatusCode() == 400 && response.getRequest().getRequestCode() != ApiRequestCode.NEWSLETTER_SIGNUP) {
            Toast.makeText(this, getResources().getString(R.string.emailNotValid) + " - Code: " + response.getStatusCode(), Toast.LENGTH_LONG).show();
            return;
        }

        switch (response.getRequest().getRequestCode()) {
            case UPDATE_USER:
                if (response.getStatusCode() == 404) {
                    showInfoDialog(DialogLabel.ACCOUNT_NOT_FOUND, 404);
                    return;
                }
                showInfoDialog(DialogLabel.MAIN_ERROR, response.getStatusCode());
                return;
            case DELETE_USER:
                if (response.getStatusCode() == 404) {
                    showInfoDialog(DialogLabel.ACCOUNT_NOT_FOUND, 404);
                    return;
                }
                showInfoDialog(DialogLabel.MAIN_ERROR, response.getStatusCode());
                return;
            case NEW_TICKET:
                if (response.getStatusCode() == 404) {
                    showInfoDialog(DialogLabel.TICKET_ERROR, 404);
                    return;
                }
                showInfoDialog(DialogLabel.MAIN_ERROR, response.getStatusCode());
                return;
            case NEW_VERIFICATION:
                if (response.getStatusCode() == 422) {
                    Toast.makeText(this, getResources().getString(R.string.verificationResetWindow), Toast.LENGTH_LONG).show();
                    return;
                } else if (response.getStatusCode() == 404) {
                    Toast.makeText(this, getResources().getString(R.string.verificationRequestFailed) + " - Code: " + response.getStatusCode(), Toast.LENGTH_LONG).show();
                    return;
                } else if (response.getStatusCode() == 421) {
                    Toast.makeText(this, getResources().getString(R.string.alreadyVerified) + " - Code: " + response.getStatusCode(), Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case NEWSLETTER_SIGNUP:
                break;
            default:
                showInfoDialog(DialogLabel.MAIN_ERROR, 500);
                //handle API-Errors
                return;
        }

        Toast.makeText(this, getResources().getString(R.string.newsletterSubscribeFailure), Toast.LENGTH_LONG).show();

    }

    //******************** User/Email Interaction - Operations *************************** /

    private boolean updateEmailFromServer(String response) {

        // Expects a body like {"data":{"email":"..."}}; the email is stored on the user, saved,
        // and the cache reloaded. Any parse or lookup error returns false.
        User u = getCurrentUser();
        String email;
        try {
            JSONObject json = new JSONObject(response);
            JSONObject dataIn = json.getJSONObject("data");
            email = dataIn.getString("email");

            if (email != null) {
                if (Constants.LOG_ENABLED)
                    Log.d("kyo App", "new email updated from server: " + email);
                u.setEmail(email);
                dbManager.updateUserdata(u);
                updateCurrentUserData();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void syncUserPurchases(String response) {
        // Reads the server's data array of sales (itemid, type, userkey, email). Each local module
        // with a status other than 0 that has no "module" sale with its id is then reported as a
        // SYNCED sale. Trace: local modules 13 (status 1) and 20 (status 0) with a server list
        // holding only 10 report only 13. An empty or unreadable server list reports nothing.
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "user purchases: " + response);

        List<SaleData> userPurchases = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response);
            JSONArray dataIn = json.getJSONArray("data");
            for (int i = 0; i < dataIn.length(); i++) {
                JSONObject moduleSale = dataIn.getJSONObject(i);
                SaleData s = new SaleData(moduleSale.getInt("itemid"), moduleSale.getString("type"), moduleSale.getString("userkey"), moduleSale.getString("email"));
                userPurchases.add(s);
            }

        } catch (Exception e) {
            if (Constants.LOG_ENABLED)
                Log.e("kyo App", "Error creating userPurchases List out of API JSON data" + response);
        }

        //check if we have the users purchases on local device
        if (userPurchases.size() > 0) {
            //loop through local modules
            for (Module m : getAvailableModules()) {

                //skip modules with status 0
                if (m.getStatusCode() == 0) continue;

                //loop in user purchases list for each module as a sale
                boolean exists = false;
                for (SaleData s : userPurchases) {
                    if ((s.getType().equals("module") && s.getItemId().equals(m.getId())))
                        exists = true;
                }

                if (!exists)
                    registerNewModuleSale(m, Flags.SYNCED); //no sale found register new sale
            }
        }
        return;
    }

    private void syncUserAnalytics(String response) {
        // Expects one object under data with module and playcount, and stores that count locally.
        Log.d("kyo App", "user purchases: " + response);

        try {
            JSONObject json = new JSONObject(response);
            JSONObject dataIn = json.getJSONObject("data"); //only one module analytics update expected
            Integer moduleId = dataIn.getInt("module");
            Integer playCount = dataIn.getInt("playcount");
            dbManager.updateModulePlayCount(moduleId, playCount); //success/failure ignored

        } catch (Exception e) {
            if (Constants.LOG_ENABLED)
                Log.e("kyo App", "Error updating analytics entry out of API JSON data" + response);
        }
        return;
    }


    private void stopMediaPlayerService() {
        Log.d("kyo App", "stopMediaPlayerService");
        // Stops the service first, then unbinds only if a binding was made.
        Intent intent = new Intent(this, KyoMediaPlayerService.class);
        stopService(intent);
        if (mShouldUnbind) doUnbindService();
    }

    private boolean startMediaPlayerService() {

        // When a messenger is already bound, the service is stopped and false returned, so callers
        // such as startPlaylist and onCreate treat the start as failed on that call. Otherwise
        // binding begins and the session is sent once onServiceConnected fires.
        Log.d("kyo App", "startMediaPlayerService");

        if (mBoundServiceMessenger != null) {
            stopMediaPlayerService();
            return false;
        }
        doBindService();
        return true;
    }

    void doBindService() {
        Log.d("kyo App", "doBinding Service");
        // BIND_AUTO_CREATE creates the service if needed; mShouldUnbind is set only when
        // bindService accepts the request.
        if (mConnection == null) refreshMServiceConnection();
        Intent intent = new Intent(this, KyoMediaPlayerService.class);
        intent.setAction("de.jalviria.subliminal.action.init_mp_service");
        if (bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            mShouldUnbind = true;
        } else {
            Log.e("MY_APP_TAG", "Error: The requested service doesn't " + "exist, or this client isn't allowed access to it.");
        }
    }

    void doUnbindService() {
        Log.d("kyo App", "doUnbinding Service");
        if (mShouldUnbind) {
            Log.d("kyo App", "mShouldUnbind is true");
            // The messenger is cleared here too because onServiceDisconnected is not called for an
            // unbind the client makes itself.
            unbindService(mConnection);
            mBoundServiceMessenger = null;
            mShouldUnbind = false;
        } else {
            mBoundServiceMessenger = null;
        }
    }

    //Class for interacting with the interface of the service.
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iService) {
            Log.d("kyo App", "onServiceConnected");
            // Wraps the service's binder so sendMessageToMediaPlayerService can reach it, then
            // pushes the current session straight away.
            mBoundServiceMessenger = new Messenger(iService);
            //ready to receive commands
            initSession();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("kyo App", "onServiceDisconnected");
            mBoundServiceMessenger = null;
        }
    };

    private void refreshMServiceConnection() {
        // Same callbacks as the field's initial connection, without the log lines.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iService) {
                mBoundServiceMessenger = new Messenger(iService);
                //ready to receive commands
                initSession();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mBoundServiceMessenger = null;
            }
        };
    }

    /**
     * Default method for activity lifecycle
     */

    @Override
    protected void onStart() {
        super.onStart();

        // The failsafe-restart action is read but only logged.
        boolean startFail = getIntent().getAction() != null && getIntent().getAction().equals("de.jalviria.subliminal.action.restart_failsafe");
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "CODE X1: MainOnStart Action:" + startFail);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "CODE X1: Main onStop ");
        // Saves the session each time the activity leaves the foreground, so volumes and state are
        // stored even if the process is later killed.
        saveSessionPreferences();
    }


    /***
     * Default method for activity lifecycle, register receiver to get data via broadcast messages
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered only while resumed; mIntent marks the registration so onPause
        // unregisters exactly once.
        mIntent = new IntentFilter("KYOPLAYER");
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver), mIntent);

        //play module fragment is open
        if (playModuleFragment != null && playModuleFragment.isAdded()) {
            // While the player fragment is added, 313009 is sent; ActivityHandler handles a 313009
            // reply as an updated session.
            sendMessageToMediaPlayerService(313009, 0, 0, null);
        }

        //refresh billing-manager object (subscription model)
        if (billingManager == null) {
            // The billing manager is created and initialized on the first resume; later resumes
            // only re-check purchases.
            billingManager = new BillingManager(this, this);
            billingManager.initialize();
        }
        else billingManager.checkUserPurchases();
    }

    @Override
    protected void onPause() {
        // Remove the listener registration.
        if (mIntent != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            mIntent = null;
        }
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "CODE X1: Main onPause ");
        super.onPause();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "CODE X1: Main onSaveInstanceState ");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "CODE X1: Main onRestoreInstanceState ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Constants.LOG_ENABLED)
            Log.d("kyo App", "CODE X1: Main onDestroy ");
        // Saves the session before stopping the service, then releases the preview player and the
        // billing manager.
        saveSessionPreferences();
        stopMediaPlayerService();
        if (previewPlayerBound) previewPlayer.destroy();
        if (billingManager != null) billingManager.destroy();
    }


    //******************** Session Module Operations *************************** /


    @Override
    public void releaseMediaPlayerInstances() {
        sendMessageToMediaPlayerService(313000, 0, 0, null);
    }


    @Override
    public void startPlaylist() {
        // Set before binding so the service's ready broadcast, 313011, sends the play command
        // once.
        autostartPlaylist = true;
        if (startMediaPlayerService()) {
            if (Constants.LOG_ENABLED)
                Log.d(Tag, "start playlist!");
            showPlayModuleFragment();
        }
    }

    /**
     * Sends the session only when the service is bound and the playlist field exists and is not
     * EMPTY; otherwise the reasons are appended to supportLog, which support tickets carry.
     */
    private void initSession() {
        //init session to service - session module playlist via messenger
        if (mBoundServiceMessenger != null && currentPlaylist != null && currentPlaylist.getSessionState() != snState.EMPTY) {
            sendMessageToMediaPlayerService(313001, 0, 0, getCurrentPlaylist());
        } else {
            supportLog += "<br> MP Service initSession Error:";
            if (mBoundServiceMessenger == null) supportLog += " ServiceMessenger not bound";
            if (currentPlaylist == null) supportLog += " playlist == null";
            else if (currentPlaylist.getSessionState() == snState.EMPTY)
                supportLog += " Session state Empty";
        }
    }


    @Override
    public void endSession() {

        // Order matters: the release message needs the bound messenger, so it goes before the
        // reset and save, and stopMediaPlayerService, which unbinds, comes last. Saving after the
        // reset stores the reset values.
        if (mBoundServiceMessenger != null) releaseMediaPlayerInstances();
        if (currentPlaylist != null) currentPlaylist.resetPlaylist();

        saveSessionPreferences();

        stopMediaPlayerService();
    }

    @Override
    public void playSession() {
        sendMessageToMediaPlayerService(313002, 0, 0, null);
    }

    @Override
    public void pauseSession() {
        sendMessageToMediaPlayerService(313003, 0, 0, null);
    }

    /**
     * Registered in onResume and removed in onPause, so service broadcasts that arrive while the
     * activity is paused are not handled here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The service sends a code under "msg" and a number under "value"; codes not listed
            // below are ignored.
            int resultCode = intent.getIntExtra("msg", 0);
            int value = intent.getIntExtra("value", 0);
            Log.d(LOG_TAG, "MP Service sends message: " + resultCode);
            switch (resultCode) {
                case 313011:
                    if (currentPlaylist != null) {

                        // 313011 marks the session initialized and active and, if startPlaylist
                        // asked for it, sends play once; without a playlist only an error toast
                        // appears.
                        currentPlaylist.setPlayerState(mpState.INITIALIZED);
                        currentPlaylist.setSessionState(snState.ACTIVE);
                        if (autostartPlaylist) {
                            autostartPlaylist = false;
                            playSession();
                        }

                    } else {
                        Toast.makeText(context, getResources().getString(R.string.fatalError), Toast.LENGTH_LONG).show();
                    }
                    break;

                // 313099 resends the session when a playlist exists, otherwise it only notes the
                // problem in supportLog.
                case 313099:
                    if (currentPlaylist != null) {
                        initSession();
                    } else {
                        supportLog += "<br> MP Service Reload session error: Playlist in Main is empty";
                    }
                    break;

                case 314000:

                    // 314000 and 314001 both send 313009 to the service, whose reply
                    // ActivityHandler applies as an updated session.
                    sendMessageToMediaPlayerService(313009, 0, 0, null);

                    break;

                case 314001:

                    sendMessageToMediaPlayerService(313009, 0, 0, null);

                    break;

                case 314002:

                    // 314002 carries a module id in value; 0 is ignored and any other id is
                    // counted as a play through registerNewModulePlay.
                    Integer moduleId = intent.getIntExtra("value", 0);
                    if (moduleId != 0) registerNewModulePlay(moduleId);
                    break;

                // 314003 and 314010 end the session and return to the selection list, the same
                // steps as pressing back on the player.
                case 314003:
                case 314010:

                    //stop session
                    endSession();
                    //return to modules fragment
                    showSelectModulesFragment();

                    break;

                // 314009 goes to mediaPlayerError, which also resets the playlist and saves its
                // module list before ending the session.
                case 314009:
                    //Error in creating a media player in the MP-Service
                    mediaPlayerError("Media Player Error!");
                    break;

                case 314015:
                    initSession();
                    break;

                case 314016:

                    // 314016 passes the sleep time from value to the player, only while that
                    // screen is visible.
                    if (playModuleFragment != null && playModuleFragment.isVisible()) {
                        playModuleFragment.setSleepTime(value);
                    }
                    break;

                case 315001:

                    // 315001 appends the service's error value, the playlist size and the current
                    // track number to supportLog.
                    supportLog += "<br> MP Service Error: Code=" + value + " - ";
                    if (currentPlaylist != null) {
                        supportLog += "session-count: " + currentPlaylist.getModuleList().size();
                        supportLog += "current track: " + currentPlaylist.getCurrentTrackNumber();
                    }
                    break;
            }

        }
    };


    @Override
    public void actionSetMusicVolume(float m_vol) {

        // The new volume lives on the session and is saved to preferences only at the next
        // saveSessionPreferences, for example in onStop.
        getCurrentPlaylist().setMusicVolume(m_vol);

        sendMessageToMediaPlayerService(313005, 0, 0, m_vol);

    }

    private void saveSessionPreferences() {

        // Writes the same keys getSession reads. Only ACTIVE is stored as 2; any other state is
        // stored as 0, which getSession turns into EMPTY. The module selection is not written here
        // but by updateCurrentModuleListInPreferences.
        Session session = getCurrentPlaylist();

        if (sharedPreferences == null || getCurrentPlaylist() == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("keyCurrentAudibleStatus", session.getAudible());
        editor.putFloat("keyMusicVolume", session.getMusicVolume());
        editor.putFloat("keyMasterVolume", session.getMasterVolume());
        //put background track value into shared preferences
        if (session.getMusicTrack() != null)
            editor.putInt("keyMusicId", session.getMusicTrack().getId());

        //put session-state to preferences
        if (session.getSessionState() == snState.ACTIVE)
            editor.putInt("keyCurrentSessionState", 2); //session running
        else
            editor.putInt("keyCurrentSessionState", 0); //no running session

        editor.putInt("keyCurrentModuleTrackNumber", session.getCurrentTrackNumber());

        editor.putFloat("keyMasterVolume", session.getMasterVolume());


        editor.apply();

    }

    @Override
    public void enableSubliminal() {

        // Audible off is saved before the service is told, so a restored session keeps it.
        getCurrentPlaylist().setAudible(false);

        saveSessionPreferences();

        sendMessageToMediaPlayerService(313007, 0, 0, null);

    }

    @Override
    public void enableAudible() {

        getCurrentPlaylist().setAudible(true);

        saveSessionPreferences();

        sendMessageToMediaPlayerService(313006, 0, 0, null);
    }

    @Override
    public void actionSetMasterVolume(float m_vol) {

        // Like the music volume, the master volume is sent at once but saved only with the next
        // saveSessionPreferences.
        getCurrentPlaylist().setMasterVolume(m_vol);

        sendMessageToMediaPlayerService(313004, 0, 0, m_vol);
    }

    @Override
    public void MusicTrackSelected(MusicTrack musicTrack) {

        // The track choice is saved first, then the whole MusicTrack object goes to the service as
        // the message obj.
        getCurrentPlaylist().setMusicTrack(musicTrack);

        saveSessionPreferences();

        sendMessageToMediaPlayerService(313008, 0, 0, musicTrack);

    }


    /**
     * Used for taps on the playlist screen; the service receives the Module object as the message
     * obj.
     */
    private void ModuleSelected(Module module) {

        sendMessageToMediaPlayerService(313012, 0, 0, module);

    }


    /**
     * As an inner class it reads and writes Main's fields directly; the weak reference is only
     * used to hand the activity to updatePlayerGui.
     */
    class ActivityHandler extends Handler {

        private final WeakReference<Main> mActivity;

        public ActivityHandler(Main activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {

            //session reply from the media player service
            if (message.what == 313009) {
                if (Constants.LOG_ENABLED)
                    Log.d("kyo App", "MP Service reply: " + message);
                Session updatedSession = (Session) message.obj;

                if (updatedSession != null) {

                    // The service's session replaces the local one and is saved. The player, if
                    // visible, is redrawn; otherwise an existing playlist fragment gets a
                    // playlist-only refresh with the retry flag.
                    currentPlaylist = updatedSession;
                    saveSessionPreferences();

                    if (playModuleFragment != null && playModuleFragment.isVisible()) {
                        playModuleFragment.updatePlayerGui(getCurrentPlaylist(), getAvailableMusicTracks(), mActivity.get());
                    } else if (playlistModulesFragment != null) {
                        List<Flags> guiF = new ArrayList<>();
                        guiF.add(Flags.REFRESH_VIEWS);
                        guiF.add(Flags.NO_UPDATE);
                        guiF.add(Flags.CHECK_GUI_REFRESH_SUCCESS);
                        guiF.add(Flags.REFRESH_PLAYLIST_ONLY);
                        refreshAvailableModules(guiF);
                    }
                }
            }
        }
    }


    private void sendMessageToMediaPlayerService(int subject, int intvalue, int object, Object sendObject) {

        // Messages sent while unbound are dropped without notice. replyTo routes the service's
        // answers to ActivityHandler, and intvalue and object become arg1 and arg2.
        if (mBoundServiceMessenger != null) {
            try {
                Message msg = Message.obtain(null, subject, intvalue, object);
                if (sendObject != null) msg.obj = sendObject;
                msg.replyTo = mActivityMessenger;
                if (mBoundServiceMessenger != null) mBoundServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void mediaPlayerError(String text) {

        if (Constants.LOG_ENABLED)
            Toast.makeText(this, "Media Player Error!" + text, Toast.LENGTH_LONG).show();

        // Resets the playlist and saves its module list before ending the session, then returns to
        // the selection screen.
        if (currentPlaylist != null) currentPlaylist.resetPlaylist();

        updateCurrentModuleListInPreferences(currentPlaylist);

        //session reset
        endSession();

        showSelectModulesFragment();
    }

    int error_count = 0;

    /**
     * Check current internet connection status
     *
     * @return true if connected
     */

    private boolean isNetworkAvailable() {
        // Requires a connected network; a network that is only connecting counts as unavailable.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //******************* Billing Manager ********************************

    boolean inventoryChecked = false;



    @Override
    public void updatePremiumSubscriptionStatus(int status, String sku) {

        if (Constants.LOG_ENABLED)
            Toast.makeText(this, "updatePremiumstatus", Toast.LENGTH_SHORT);

        // A change is applied only when the status or SKU differs from the stored user, so
        // repeated billing reports of the same state do nothing. A null SKU is stored as an empty
        // string.
        if (currentUser.getPremiumSubscriptionStatus() != status || !currentUser.getPremiumSubscriptionVersion().equals(sku)) {

            //update local user object and Database
            currentUser.setPremiumSubscriptionStatus(status);
            currentUser.setPremiumSubscriptionVersion(sku == null ? "" : sku);
            dbManager.updateUserdata(currentUser);

            // Losing premium clears the playlist, removes the saved track number and selection
            // (putString with null removes the key, so getCurrentModuleList then returns null),
            // ends the session and moves the player and playlist screens back to the selection
            // list.
            if (status == 0) { //paying-status is 0
                //update api
                updateSubscriptionStatus(0, null);
                //clear current playlist
                if (currentPlaylist != null) currentPlaylist.setModuleList(new ArrayList<Module>());
                //reset session - player etc
                sharedPreferences.edit().putInt("keyCurrentModuleTrackNumber", 0).apply();
                sharedPreferences.edit().putString("keyCurrentModuleSelection", null).apply();

                //SESSION RESET
                endSession();
                //return to module selection
                if (currentView == FragmentType.PLAYLIST_MODULE || currentView == FragmentType.PLAY_MODULE)
                    showSelectModulesFragment();

            } else { //paying-status is 1
                //update api
                updateSubscriptionStatus(1, sku);
                //thank you dialog
                showInfoDialog(DialogLabel.THANKYOU_PREMIUM, 0);
            }


            //refresh all fragment-views
            User freshUser = dbManager.getUserdata();
            String email = "";
            if (freshUser.getSubscribed() == 1) email = freshUser.getEmail();
            // The visible screen is rebuilt so it reflects the new status; an open module detail
            // is replaced by the purchase list.
            if (settingsFragment != null && settingsFragment.isVisible()) {
                showSettingsFragment();
            } else if (selectModulesFragment != null && selectModulesFragment.isVisible()) {
                showSelectModulesFragment();
            } else if (purchaseModulesFragment != null && purchaseModulesFragment.isVisible()) {
                showPurchaseModulesFragment();
            } else if (moduleDetailFragment != null && moduleDetailFragment.isVisible()) {
                showPurchaseModulesFragment();
            }
            closeGetPremium();
        }
    }

    void setWaitScreen(boolean set) {
        Toast.makeText(this, getResources().getString(R.string.waiting), Toast.LENGTH_LONG).show();
    }

    void complain(String message) {
        if (Constants.LOG_ENABLED)
            Log.e(LOG_TAG, "**** TrivialDrive Error: " + message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void premiumVersionSelected(String sku) {
        // Creates and initializes the billing manager if a purchase is chosen before the first
        // resume has made one.
        if (billingManager == null) {
            billingManager = new BillingManager(this, this);
            billingManager.initialize();
        }
        billingManager.purchasePremium(sku);
    }

    @Override
    public void onNewsletterUpdated(User user) {
    }

    @Override
    public void onInfoFragmentResume() {
    }

}

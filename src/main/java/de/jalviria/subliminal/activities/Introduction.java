/*
 * Runs the entry sequence that decides whether the user sees the start screen, the login screen,
 * or goes straight on to the main activity. onCreate loads the stored user and the terms-accepted
 * flag, starts data initialization, and picks a fragment, whose choices come back through the
 * listener methods here. Module data is loaded by a DataAsyncTask when the stored dataset version
 * is older than the required one, and dataTransactionEnded then marks initialization complete.
 * openMainActivity leaves only once initializationComplete is set; otherwise it sets
 * appReadyToStart and shows the loader so the data callback can finish the hand-off. Login,
 * registration and password reset post JSON through HttpPostAsyncTask and are answered in
 * apiResponse or apiError, which store the user or show a dialog or toast.
 */
package de.jalviria.subliminal.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.jalviria.subliminal.R;
import de.jalviria.subliminal.dialogs.SystemInfoDialog;
import de.jalviria.subliminal.fragments.Login;
import de.jalviria.subliminal.fragments.SplashFragment;
import de.jalviria.subliminal.fragments.Start;
import de.jalviria.subliminal.managers.DataAsyncTask;
import de.jalviria.subliminal.managers.DatabaseManager;
import de.jalviria.subliminal.managers.HttpPostAsyncTask;
import de.jalviria.subliminal.models.ApiRequest;
import de.jalviria.subliminal.models.ApiResponse;
import de.jalviria.subliminal.models.FileUpdate;
import de.jalviria.subliminal.models.User;
import de.jalviria.subliminal.utils.ApiRequestCode;
import de.jalviria.subliminal.utils.Constants;
import de.jalviria.subliminal.utils.DialogLabel;
import de.jalviria.subliminal.utils.Helper;
import de.jalviria.subliminal.utils.cVal;
import de.jalviria.subliminal.utils.downloadtype;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// start of introduction sequence
public class Introduction extends AppCompatActivity implements
        HttpPostAsyncTask.OnInteractionListener,
        DataAsyncTask.OnInteractionListener,
        Start.OnStartListener,
        Login.OnLoginListener,
        SystemInfoDialog.OnDialogInteractionListener {

    /**
     * Obtained when the activity object is constructed, before onCreate runs; every show method
     * begins a new transaction on it.
     */
    FragmentManager fManager = getSupportFragmentManager();
    /**
     * Holds the latest transaction only; each show method reassigns it before committing.
     */
    FragmentTransaction fTransaction;


    RelativeLayout introContainer;
    ImageView headerlogo;
    RelativeLayout main_header;
    ImageView mainBg;



    /**
     * Loading overlay, shown during short web requests or while openMainActivity waits for data
     * initialization, and hidden when a web request ends.
     */
    FrameLayout loaderFrame;

    Start startFragment;
    Login loginFragment;
    SplashFragment splashFragment;

    /**
     * Three step indicators; updateProgress dims all of them and highlights the one matching the
     * progress index.
     */
    ImageView progress1;
    ImageView progress2;
    ImageView progress3;
    int progress = 1;

    SharedPreferences sharedPreferences;
    /**
     * Set once the module dataset is current, either at once in initializeApp or when
     * DataAsyncTask reports completion.
     */
    boolean initializationComplete = false;
    /**
     * Set when openMainActivity is called before initialization finished, so dataTransactionEnded
     * knows to call it again.
     */
    boolean appReadyToStart = false;

    /**
     * True when the activity was opened to show the login screen; it is passed on to
     * Login.newInstance.
     */
    Boolean registrationAfterUse = false;
    /**
     * Never changed in this class, so Login.newInstance always receives false here.
     */
    Boolean free_module_bought = false;

    SystemInfoDialog systemInfoDialog;
    ImageView mainBgBlur;

    ImageButton ibBack;

    boolean firstStart=false;

    /**
     * Created and initialized in onCreate before initializeApp, which reads the dataset version
     * through it.
     */
    DatabaseManager dbManager;
    /**
     * User read from the database in onCreate; null means no user record exists, and an empty one
     * is then written when the user proceeds.
     */
    User currentUser;
    String LOG_TAG = "kyo App";

    /**
     * The order of steps matters: the database must be initialized before the user and dataset
     * version are read, and the views must be bound before the branch at the end can show the
     * loader.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
        overridePendingTransition(0, 0);
        getWindow().setWindowAnimations(0);

        // Main asks for the login screen through the action or the extra "startRegistration".
        registrationAfterUse = "startRegistration".equals(getIntent().getAction()) || getIntent().getBooleanExtra("startRegistration", false);
        // Preferences file shared with other screens; it holds the terms flag, the pre-update
        // version and the updated-modules popup flag.
        sharedPreferences = getApplicationContext().getSharedPreferences("kyopreferences", Context.MODE_PRIVATE);

        boolean agbAccepted = false;

        if(sharedPreferences!=null){
            agbAccepted = sharedPreferences.getBoolean("keyAgbAccepted", false);
        }

        // initialize database connection manager
        dbManager = new DatabaseManager(this);
        // Must run before getUserdata and before initializeApp, both of which query the database.
        dbManager.initDb();

        currentUser = dbManager.getUserdata();

        Locale.getDefault().getLanguage();
        // start app initialization
        initializeApp();
        // initializeApp only sets flags or starts the background task, so binding views afterwards
        // still happens before openMainActivity can touch loaderFrame below.
        initGuiElements();

        // A login request takes priority; otherwise the start screen appears if the terms were
        // never accepted or no user is stored, and only when both exist does the app go straight
        // to Main.
        if(registrationAfterUse){
            showLoginFragment();
        } else if(!agbAccepted || currentUser == null){

            showStartFragment();
        } else {
            openMainActivity();
        }
    }

    /**
     * Finishes the introduction only when the data is ready; the else branch defers the hand-off
     * until dataTransactionEnded.
     */
    private void openMainActivity(){
        if(initializationComplete) {
            // start main Activity
            Intent i = new Intent(getApplicationContext(), Main.class);
            // CLEAR_TOP removes activities above an existing Main, and the later finish keeps the
            // introduction off the back stack.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);

            overridePendingTransition(0, 0);

            // finish flow introduction
            finish();
        } else {
            appReadyToStart = true;
            loaderFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares the stored dataset version with a required version chosen from the current day, and
     * loads the matching JSON file only when the stored one is older.
     */
    private void initializeApp() {
        int datasetVersion = dbManager.getDatasetVersion(cVal.MODULE);

        // get current day/date
        if(Constants.LOG_ENABLED) Log.d(LOG_TAG, "current day:"+Helper.getCurrentDay());

        Helper.getCurrentDay();

        // the required data version depends on the current day
        int dataVersion = 15001;

        // Both checks run in order, so the later threshold overrides the earlier one. For example,
        // a day value of 18630 gives 15002 and the file "modules_15002.json"; with a stored
        // version of 15001 the load task starts.
        if(Helper.getCurrentDay()>=18621) dataVersion = 15002;
        if(Helper.getCurrentDay()>=18642) dataVersion = 15003;

        String filename = "modules_" + dataVersion + ".json";

        // An equal or higher stored version skips loading entirely, so initialization is complete
        // at once.
        if(datasetVersion < dataVersion){

            new DataAsyncTask(this, dbManager, filename).execute();
        } else {
            // app data available
            initializationComplete = true;
        }
    }

    /**
     * Long-running requests do not show the overlay, while webTransactionEnded hides it for both
     * kinds.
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
    public void dataTransactionStarted() {
    }

    @Override
    public void dataTransactionError() {
    }

    /**
     * A non-zero pre-update version means the app was updated, so the popup flag is raised only
     * when the data task also asks for an update check.
     */
    @Override
    public void dataTransactionEnded(boolean checkForUpdates) {
        if(sharedPreferences!=null && checkForUpdates){
            int preVersion = sharedPreferences.getInt("keyPreUpdateVersion", 0);
            // flag the updated modules popup when the app has been updated
            if (preVersion != 0) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("keyUpdatedModulesPopup", true);
                editor.apply();
            }
        }

        // Runs before initializationComplete is set, so module download states are reset before
        // Main can open.
        checkForAudioFileUpdates();


        initializationComplete = true;

        // Completes a hand-off that openMainActivity deferred because data was still loading.
        if(appReadyToStart){
            openMainActivity();
        }
    }



    /**
     * For each listed update, a module that is not downloaded (version -1) is skipped. An older
     * version gets status 1, both download statuses reset to 0 and the new version stored. For
     * example, module 13 stored at 14000 is reset and set to 14001. Returns true if any module was
     * reset.
     */
    public boolean checkForAudioFileUpdates(){
        boolean hasUpdates = false;

        List<FileUpdate> fileUpdates = getAudioFileUpdates();

        for(FileUpdate fileUpdate:fileUpdates){

            int moduleVersion = dbManager.getModuleVersion(fileUpdate.getItem_id());

            if(Constants.LOG_ENABLED) Log.d(LOG_TAG, "AUDIOUPDATE: checking for audio updates! module id: " + fileUpdate.getItem_id() + " version: " + moduleVersion);

            if(moduleVersion==-1){ // module to be updated is not downloaded on device.
                continue;
            }

            if(moduleVersion< fileUpdate.getVersion()){
                if(Constants.LOG_ENABLED) Log.d(LOG_TAG, "AUDIOUPDATE: files for module with ID " + fileUpdate.getItem_id() + " are out of date -> updating..");
                dbManager.updateModuleStatus(fileUpdate.getItem_id(), 1);
                dbManager.updateModuleDownloadStatus(fileUpdate.getItem_id(), downloadtype.MAIN, 0);
                dbManager.updateModuleDownloadStatus(fileUpdate.getItem_id(), downloadtype.SUBLIMINAL, 0);

                dbManager.updateModuleVersion(fileUpdate.getItem_id(), fileUpdate.getVersion());

                hasUpdates = true;
            } else {
                if(Constants.LOG_ENABLED) Log.d(LOG_TAG, "AUDIOUPDATE: files for module " + fileUpdate.getItem_id() + " are up to date!");
            }
        }

        return hasUpdates;
    }


    /**
     * Builds a fixed list; here it contains a single entry, for module 13 at version 14001.
     */
    private List<FileUpdate> getAudioFileUpdates(){
        List<FileUpdate> fileUpdates = new ArrayList<>();


        int version = 14001;

        fileUpdates.add(new FileUpdate(13, cVal.MODULE, version));


        return fileUpdates;
    }

    /**
     * Saves the terms acceptance, ensures a user row exists, then opens Main, which may wait for
     * data initialization.
     */
    @Override
    public void userAgreeStartApp() {

        if (sharedPreferences!=null) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("keyAgbAccepted",true);
            editor.apply();
        }

        if(currentUser == null) {
            createEmptyUser();
        }

        openMainActivity();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Binds views from the introduction layout; it has to run before updateProgress, the fade
     * methods or openMainActivity use these fields.
     */
    private void initGuiElements(){
        loaderFrame = (FrameLayout)findViewById(R.id.loaderFrameIntroduction);
        introContainer = (RelativeLayout)findViewById(R.id.introduction_container);
        headerlogo = (ImageView)findViewById(R.id.headerlogo);
        main_header = (RelativeLayout) findViewById(R.id.main_header);
        mainBg = (ImageView) findViewById(R.id.main_bg);
        progress1 = (ImageView) findViewById(R.id.progress1);
        progress2 = (ImageView) findViewById(R.id.progress2);
        progress3 = (ImageView) findViewById(R.id.progress3);
    }

    /**
     * Writes a user with empty strings and zero flags; if the database write fails, an error
     * dialog with code 3 is shown instead.
     */
    private void createEmptyUser(){

        User emptyUser = new User("", "", "", "", "", 0, 0);

        // store the empty user in db
        boolean success = dbManager.updateUserdata(emptyUser);

        if(success){
            Log.d("kyō", "success: creating new empty User");
        } else {
            showInfoDialog(DialogLabel.MAIN_ERROR, 3);
        }
    }

    @Override
    public void registerAccount(){

    }

    /**
     * Continues without an account, creating the empty user first when none is stored.
     */
    @Override
    public void noRegistration(){
        if(currentUser == null) {
            createEmptyUser();
        }

        openMainActivity();
    }

    /**
     * Validates the name, then the email, and stops with a toast on the first failure. It then
     * posts a CREATE_USER request, or shows the no-connection dialog with code 503 when offline.
     */
    @Override
    public void attemptRegister(String email, String name, int newsletterSubscribed){

        if (!Helper.checkName(name)) {
            Toast.makeText(this, getResources().getString(R.string.nameNotValid), Toast.LENGTH_LONG).show();
            return;
        }
        if (!Helper.checkEmail(email)) {
            Toast.makeText(this, getResources().getString(R.string.emailNotValid), Toast.LENGTH_LONG).show();
            return;
        }

        // The body has the form {"data": {...}, "token": ...}. If a put fails, the exception is
        // only printed and the request is sent with the fields added so far.
        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("email", email);
            data.put("name", name);
            data.put("subscribed", newsletterSubscribed);
            data.put("language", Helper.getLanguage());
            data.put("device" , Helper.getDeviceInfo());

            params.put("data", data);
            params.put("token", "YOUR_API_TOKEN");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (isNetworkAvailable()) {
            new HttpPostAsyncTask(params, this, false).execute(new ApiRequest(ApiRequestCode.CREATE_USER));
        }else {
            showInfoDialog(DialogLabel.NO_CONNECTION, 503);
        }
    }

    @Override
    public void deleteAccount(){

    }

    /**
     * Checks the email, then posts a PASS_RESET request carrying only that email; when offline,
     * the no-connection dialog with code 503 is shown.
     */
    @Override
    public void passwordReset(String email){

        if ( !Helper.checkEmail(email) ) {
            Toast.makeText(this, getResources().getString(R.string.emailNotValid), Toast.LENGTH_LONG).show();
            return;
        }


        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("email", email);
            params.put("data", data);
            params.put("token", "YOUR_API_TOKEN");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (isNetworkAvailable()) {
            new HttpPostAsyncTask(params, this, false).execute(new ApiRequest(ApiRequestCode.PASS_RESET));
        }else {
            showInfoDialog(DialogLabel.NO_CONNECTION, 503);
        }



    }

    /**
     * Validates the email, then the password, and stops with a toast on the first failure. It then
     * posts a LOGIN request whose data also carries the language.
     */
    @Override
    public void attemptlogin(String email, String password){

        if ( !Helper.checkEmail(email) ) {
            Toast.makeText(this, getResources().getString(R.string.emailNotValid), Toast.LENGTH_LONG).show();
            return;
        }
        if ( !Helper.checkPassword(password) ) {
            Toast.makeText(this, getResources().getString(R.string.wrongPass), Toast.LENGTH_LONG).show();
            return;
        }


        JSONObject params = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("email", email);
            data.put("language", Helper.getLanguage());
            data.put("password", password);
            params.put("data", data);
            params.put("token", "YOUR_API_TOKEN");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (isNetworkAvailable()) {
            new HttpPostAsyncTask(params, this, false).execute(new ApiRequest(ApiRequestCode.LOGIN));
        }else {
            showInfoDialog(DialogLabel.NO_CONNECTION, 503);
        }
    }


    @Override
    public void showPurchaseModulesFragment(){

    }

    /**
     * Hands the URL to any app that can view it through an ACTION_VIEW intent.
     */
    @Override
    public void openURL(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Dims all three indicators to 0.2, then raises the one matching index to 0.75; any index
     * outside 1 to 3 leaves all of them dimmed.
     */
    private void updateProgress(int index){
        progress = index;
        progress1.setAlpha(0.2f);
        progress2.setAlpha(0.2f);
        progress3.setAlpha(0.2f);
        switch (progress){
            case 1: progress1.setAlpha(0.75f); break;
            case 2: progress2.setAlpha(0.75f); break;
            case 3: progress3.setAlpha(0.75f); break;
        }
    }

    /**
     * Parses the response body and reads its "data" object. CREATE_USER and LOGIN both return user
     * fields, which are stored before Main opens. Any parse error or missing key, including a
     * missing userkey on PASS_RESET, ends in the error dialog with code 1.
     */
    @Override
    public void apiResponse(ApiResponse result){
        ApiRequestCode requestCode = result.getRequest().getRequestCode();

        // reading json data
        try {
            JSONObject response = new JSONObject(result.getResponse());
            JSONObject data = response.getJSONObject("data");

            switch (requestCode) {
                case CREATE_USER:
                case LOGIN:
                    String dEmail = data.getString("email");
                    String dID = data.getString("id");
                    String dName = data.getString("name");
                    String dUserkey = data.getString("userkey");
                    String dPassword = data.getString("password");
                    int dSubscribed = data.getInt("subscribed");
                    int dVerified = data.getInt("verified");

                    User user = new User(dEmail, dName, dID, dUserkey, dPassword, dVerified,dSubscribed);

                    // Updating User auth token and email in db
                    boolean success = dbManager.updateUserdata(user);

                    if(success){
                        Log.d("kyō", "success: v : "+dVerified);

                        openMainActivity();
                    } else {
                        // Code 0 marks a failed database write of the returned user.
                        showInfoDialog(DialogLabel.MAIN_ERROR, 0);
                    }
                    break;

                case PASS_RESET:

                    // The value is discarded, but getString throws when the key is absent, which
                    // sends the flow to the error dialog below.
                    data.getString("userkey");

                    // show password reset success dialog with info to check e-mails
                    showInfoDialog(DialogLabel.PASS_RESET_SUCCESS, 0);

                    // return to the login screen
                    if(loginFragment!=null && loginFragment.isVisible()) {
                        loginFragment.changeFragment(cVal.LOGIN);
                    }

                    break;

            }


        } catch (Exception e) {
            showInfoDialog(DialogLabel.MAIN_ERROR, 1);
        }
    }

    /**
     * Checks server-side codes 500, 502 and 504 first, whatever the request. It then checks the
     * codes known for each request type. Any other code falls through to the generic error dialog;
     * for example, LOGIN with 403 leaves the switch and shows MAIN_ERROR with 500.
     */
    @Override
    public void apiError(ApiResponse result){
        ApiRequestCode requestCode = result.getRequest().getRequestCode();
        // internal server error
        if (result.getStatusCode() == 500) {
            showInfoDialog(DialogLabel.SERVER_ERROR, 500);
            return;
        }
        // when server is offline
        if (result.getStatusCode() == 502) {
            showInfoDialog(DialogLabel.NO_SERVER_CONNECTION, 502);
            return;
        }
        // when server is offline
        if (result.getStatusCode() == 504) {
            showInfoDialog(DialogLabel.NO_SERVER_CONNECTION, 504);
            return;
        }

        switch (requestCode) {
            case LOGIN:
                if(result.getStatusCode()==401){
                    Toast.makeText(this, getResources().getString(R.string.wrongPass), Toast.LENGTH_LONG).show();
                    return;
                }
                // when user is not found on server
                if(result.getStatusCode()== 404){
                    Toast.makeText(this, getResources().getString(R.string.noAccountRegistered), Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case CREATE_USER:
                if(result.getStatusCode()==400) {
                    Toast.makeText(this, getResources().getString(R.string.emailNotValid), Toast.LENGTH_LONG).show();
                    return;
                }
                // when the email is already registered
                if(result.getStatusCode()==421){
                    Toast.makeText(this, getResources().getString(R.string.emailRegistered), Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            // As the last case, unmatched PASS_RESET codes simply leave the switch and reach the
            // generic dialog.
            case PASS_RESET:
                if(result.getStatusCode()==400){
                    Toast.makeText(this, getResources().getString(R.string.emailNotValid), Toast.LENGTH_LONG).show();
                    return;
                }

                if(result.getStatusCode()==422){
                    Toast.makeText(this, getResources().getString(R.string.passwordResetWindow), Toast.LENGTH_LONG).show();
                    return;
                }
                // when user is not found on server
                if(result.getStatusCode()==404) {
                    Toast.makeText(this, getResources().getString(R.string.noAccountRegistered), Toast.LENGTH_LONG).show();
                    return;
                }
        }

        // internal server error message
        showInfoDialog(DialogLabel.MAIN_ERROR, 500);
    }

    /**
     * Posts dialog creation to the UI thread, so callers on other threads can use it. The
     * transparent window background lets the dialog layout draw its own shape.
     */
    public void showInfoDialog(DialogLabel dialogLabel, int responseCode){
        final int code = responseCode;
        final DialogLabel label = dialogLabel;
        final Introduction activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                systemInfoDialog = new SystemInfoDialog(activity, label, code);
                systemInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                systemInfoDialog.show();
            }
        });
    }

    /**
     * Marks step 1 and shows the login fragment. commitAllowingStateLoss permits committing after
     * the activity state was saved, at the cost of the change being lost if the state is restored.
     */
    private void showLoginFragment(){
        updateProgress(1);
        loginFragment = Login.newInstance(registrationAfterUse, free_module_bought);
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.introduction_container, loginFragment);
        fTransaction.commitAllowingStateLoss();
    }

    /**
     * Replaces the container content with a new start fragment without changing the progress
     * indicators.
     */
    private void showStartFragment(){
        startFragment = new Start();
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.introduction_container, startFragment);
        fTransaction.commitAllowingStateLoss();
    }

    private void showSplashFragment(){
        splashFragment = new SplashFragment();
        fTransaction = fManager.beginTransaction();
        fTransaction.replace(R.id.introduction_container, splashFragment);
        fTransaction.commitAllowingStateLoss();
    }

    /**
     * Same replacement as showSplashFragment, but the new fragment fades in and the old one fades
     * out.
     */
    private void hideNameFragment(){
        splashFragment = new SplashFragment();
        fTransaction = fManager.beginTransaction();
        // use this to custommize Fragmentanimation in- and out
        fTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        fTransaction.replace(R.id.introduction_container, splashFragment);
        fTransaction.commitAllowingStateLoss();
    }

    @Override
    public void showFaqFragment() {

    }


    /**
     * Hides the login fragment's registration progress, then fades the container in over 1400 ms
     * after a 400 ms delay and the logo in over 400 ms at once. fillAfter keeps both at full
     * opacity when the animations end.
     */
    @Override
    public void fadeInLoginFragment() {
        if(loginFragment!=null) loginFragment.hideRegistrationProgress(true);

        AlphaAnimation introDialogFadeIn = new AlphaAnimation(0.0f , 1.0f );
        AlphaAnimation logoFadeIn = new AlphaAnimation(0.0f , 1.0f );
        AlphaAnimation cancelFadeIn = new AlphaAnimation(0.0f , 1.0f );
        introDialogFadeIn.setDuration(1400);
        cancelFadeIn.setDuration(400);
        logoFadeIn.setDuration(400);
        introDialogFadeIn.setStartOffset(400);
        cancelFadeIn.setStartOffset(0);
        logoFadeIn.setStartOffset(0);
        introDialogFadeIn.setFillAfter(true);
        cancelFadeIn.setFillAfter(true);
        logoFadeIn.setFillAfter(true);

        final AlphaAnimation finalIntroDialogFadeIn = introDialogFadeIn;
        final AlphaAnimation finalLogoFadeIn = logoFadeIn;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                introContainer.startAnimation(finalIntroDialogFadeIn);
                headerlogo.startAnimation(finalLogoFadeIn);
            }
        });
    }

    /**
     * Makes the container visible first so the animation can play, then fades it to transparent
     * over 600 ms; fillAfter keeps it transparent while it stays VISIBLE.
     */
    public void fadeOutMain(){
        introContainer.setVisibility(View.VISIBLE);
        AlphaAnimation introDialogFadeOut = new AlphaAnimation(1.0f , 0.0f );
        introDialogFadeOut.setDuration(600);
        introDialogFadeOut.setStartOffset(0);
        introDialogFadeOut.setFillAfter(true);

        final AlphaAnimation finalIntroDialogFadeOut = introDialogFadeOut;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                introContainer.startAnimation(finalIntroDialogFadeOut);
            }
        });
    }

    /**
     * Returns false when there is no active network or it is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



}
